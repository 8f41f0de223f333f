/*
 * Loads the native UniMD5 library once, when the class is initialized, and exposes its
 * PasswordEncode function; a load failure is only logged.
 */
package net.jaldanix.IOTcontrol;

import android.util.Log;

public class MD5Encode {
	final static String m_TAG ="MD5Encode";
	static{
			try {
				Log.i(m_TAG,"LoadLibrary   libUniMD5  Start" );
				System.loadLibrary("UniMD5");
				Log.i(m_TAG,"LoadLibrary   libUniMD5  Succefuly");

			}catch (UnsatisfiedLinkError e) {
				Log.i(m_TAG,"LoadLibrary   libUniMD5  Error");
			}
	}

	public static native String PasswordEncode(String input,String KeyStr); 
	
}
