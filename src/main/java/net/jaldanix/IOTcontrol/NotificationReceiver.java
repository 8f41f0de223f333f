/*
 * An Activity whose creation only sets the museclient layout as its content.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.os.Bundle;

public class NotificationReceiver extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.museclient);		
	}
}
