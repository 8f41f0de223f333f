/*
 * Holds process-wide state as public static fields with their starting values, plus a helper that
 * turns a server XML reply into a warning dialog. showMessage parses the reply with UniXML and
 * reads the msgno and msgtype attributes. For error or warning types it shows an AlertDialog with
 * either a localized text or the raw code.
 */
package net.jaldanix.IOTcontrol;

import android.app.AlertDialog;
import android.content.Context;

import net.jaldanix.SDK.SDKInterface;

public class Common {	
	public static boolean m_bUseIP=false;
	public static boolean m_bAutoLogin=false;
	public static boolean m_bLoginActivity=false;
	public static String m_szLocale = "EN"; 
	public static boolean m_bUserLogout=true;
	public static boolean isConnectionLost=false;
	public static  String m_strProductVer="1.0";
	public static String m_strSessionID="0";
	public static String array_ServerIP[];
	public static int m_nTotalChannels=0;
	public static  String m_strEncodetype="BIG5";
	public static SDKInterface m_pSDK=null;
	public static boolean b_useHermesDDS=false;
	public static String roleID="";


	/**
	 * Returns true only when a dialog was shown. strXML must not be null, and a reply without the
	 * text msgtype is skipped before any parsing.
	 */
	public static boolean showMessage( Context context, String strXML )
	{
		boolean bRetVal = false;
		if( !strXML.isEmpty() && strXML.indexOf("msgtype") >= 0 )
		{
			UniXML vXML = new UniXML(strXML);
			String strMsgNo = vXML.queryAttribute("", "msgno" );
			if( !strMsgNo.isEmpty() )
			{
				String strMsgType = vXML.queryAttribute("", "msgtype" );
				if( strMsgType.equalsIgnoreCase("E") || strMsgType.equalsIgnoreCase("W")  )
				{
					// For example, msgtype W with msgno 0100 gives W0100, which matches none of
					// the cases below and is shown as the raw code.
					strMsgNo = strMsgType + strMsgNo;
					if( strMsgNo.equals("E9901") || strMsgNo.equals("E0520") )
						strMsgNo = context.getString(R.string.E9901);
					else if( strMsgNo.equals("E9902") )
						strMsgNo = context.getString(R.string.E9902);
					else if ((strMsgNo.equals("E0516")))
						strMsgNo = context.getString(R.string.user_expired);

					new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(context.getString(R.string.cWarning))
					.setMessage(strMsgNo)
					.setNeutralButton(android.R.string.ok, null)
					.show();
					bRetVal = true;
				}
			}
		}

		return bRetVal;
	}
}
