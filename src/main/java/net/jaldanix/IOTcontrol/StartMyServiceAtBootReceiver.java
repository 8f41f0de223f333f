/*
 * When a broadcast it is registered for arrives, starts MuseNetworkService1 if the "LastActivity"
 * preference reads "Setting" or "MuseClientActivity".
 */
package net.jaldanix.IOTcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver{

	private String SETTING_PREF = "MuseClient_Pref";
	
	@Override
	public void onReceive(Context context, Intent intent){
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE );
		String strLastActivity = settings.getString("LastActivity", "");
						
		// A missing key reads as "", which matches neither value, so no service is started.
		if(strLastActivity.equals("Setting") || strLastActivity.equals("MuseClientActivity")){
			//start the service
        	Intent intent1 = new Intent(context, MuseNetworkService1.class);
        	context.startService(intent1);
		}
	}
}
