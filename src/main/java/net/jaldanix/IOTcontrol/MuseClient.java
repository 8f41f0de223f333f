package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.analytics.tracking.android.Tracker;
import java.util.ArrayList;
import java.util.List;

import net.jaldanix.SDK.CallBackFun;

/**
 * Main control screen. It receives SDK callbacks through CallBackFun and drives the network
 * service held in mns1. Several of its actions end by killing the whole process rather than
 * finishing the activity.
 */
public class MuseClient extends Activity implements CallBackFun
{
	/**
	 * Stages a ProgressThread moves through; DONE is the value written to stop the login thread.
	 */
	private enum progType{SEARCHING, H_SEARCHING, LOGIN, INVITELIST, DONE};
	
	public enum layoutType {HermesDDS, Local_search, IP_address};
	
	private static final boolean D = true;
	private static final String F_INTERRUPT = "INTERRUPT";
	private static final String F_TYPE = "TYPE";
	private static final String TAG = "MuseClient";
	/**
	 * Seven %s slots, filled in order by String.format. Values are inserted verbatim, with no XML
	 * escaping.
	 */
	private static final String UNIMSG_EME = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s<Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>";
	/**
	 * Two %s slots, account then password, inserted verbatim with no XML escaping.
	 */
	private static final String UNIMSG_LOGIN = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><Account>%s</Account><Password>%s</Password></UniMSG>";
	public static String accountString;
	
	/**
	 * Static, so it is shared by every instance in the process and survives activity recreation,
	 * but not process death.
	 */
	public static layoutType currentLayout;
	
	private ProgressThread SearchThread;
	private ProgressThread H_SearchThread;
	private ProgressThread LoginThread;
	
	private ChildThread m_chldThread;
	private PreLoginThread preLoginThread;

	private ImageButton m_butResetHermesDDSAccount;

	private ImageButton m_butStop;
	private ImageButton m_butShowVideo;
	private ImageButton m_butSearch;

	private ImageButton m_butSettings;
	private Button m_butOK;
	
	private Button m_btnCh1;
	private Button m_btnCh2;
	private Button m_btnCh3;
	private Button m_btnCh4;
	private Button m_btnCh5;
	private Button m_btnCh6;
	private Button m_btnCh7;
	private Button m_btnCh8;
	private Button m_btnCh9;
	private Button m_btnCh10;
	private Button m_btnCh11;
	private Button m_btnCh12;
	private Button m_btnCh13;
	private Button m_btnCh14;
	private Button m_btnCh15;
	private Button m_btnCh16;
	
		
	private Button m_tempBtnCh;
	
	
	private EditText txt_HermesIDEdit;
	private EditText txt_txtUserPwd;

	private LinearLayout m_layoutByLogin;
	private LinearLayout m_layoutLoginFailed;
	private LinearLayout m_layoutByHermesDDS;
	private LinearLayout m_layoutByIPAddress;
	private LinearLayout m_layoutByAutoDiscovery;

	private LinearLayout m_layoutViewControl;
	private LinearLayout layout_videoPart;
	
	private ProgressDialog m_progressDialogWaiting;
	private String m_strIP_ev;
	private LinearLayout m_layoutProgressBar;
	private LinearLayout m_layoutProgressBar2;
	private EditText m_editIP;
	private EditText m_edtSvrPort;
	private Button m_UseDirectIP;
	
	private boolean m_bRetainConnection = false;
	private SurfaceView surfaceView;
	private LinearLayout videoView;
	private FrameLayout videoView2;
	
	//--UI
	private TextView txtTI1;
	private TextView txtTI2;
	private TextView txtTI3;
	private TextView txtTI4;
	private TextView txtTI5;
	private TextView txtTI6;
	private TextView txtTI7;
	private TextView txtTI8;
	private TextView txtTI9;
	private TextView txtTI10;
	private TextView txtTI11;
	private TextView txtTI12;
	
	private EditText txtTO1;
	private EditText txtTO2;
	
	private Button cmdON1;
	private Button cmdON2;
	private Button cmdON3;
	private Button cmdON4;
	private Button cmdON5;
	private Button cmdON6;
	private Button cmdON7;
	private Button cmdON8;
	private Button cmdON9;
	private Button cmdON10;
	private Button cmdON11;
	private Button cmdON12;
	private Button cmdON13;
	private Button cmdON14;
	private Button cmdON15;
	private Button cmdON16;
	private Button cmdON17;
	private Button cmdON18;
	private Button cmdON19;
	private Button cmdON20;
	
	private Button cmdOFF1;
	private Button cmdOFF2;
	private Button cmdOFF3;
	private Button cmdOFF4;
	private Button cmdOFF5;
	private Button cmdOFF6;
	private Button cmdOFF7;
	private Button cmdOFF8;
	private Button cmdOFF9;
	private Button cmdOFF10;
	private Button cmdOFF11;
	private Button cmdOFF12;
	private Button cmdOFF13;
	private Button cmdOFF14;
	private Button cmdOFF15;
	private Button cmdOFF16;
	private Button cmdOFF17;
	private Button cmdOFF18;
	private Button cmdOFF19;
	private Button cmdOFF20;

	private Button cmdTO1Send;
	private Button cmdTO2Send;
	
	private ImageView imgDI1;
	private ImageView imgDI2;
	private ImageView imgDI3;
	private ImageView imgDI4;
	private ImageView imgDI5;
	private ImageView imgDI6;
	private ImageView imgDI7;
	private ImageView imgDI8;
	private ImageView imgDI9;
	private ImageView imgDI10;
	private ImageView imgDI11;
	private ImageView imgDI12;
	private ImageView imgDI13;
	private ImageView imgDI14;
	private ImageView imgDI15;
	private ImageView imgDI16;
	private ImageView imgDI17;
	private ImageView imgDI18;
	private ImageView imgDI19;
	private ImageView imgDI20;

	private TextView lblDI1;
	private TextView lblDI2;
	private TextView lblDI3;
	private TextView lblDI4;
	private TextView lblDI5;
	private TextView lblDI6;
	private TextView lblDI7;
	private TextView lblDI8;
	private TextView lblDI9;
	private TextView lblDI10;
	private TextView lblDI11;
	private TextView lblDI12;
	private TextView lblDI13;
	private TextView lblDI14;
	private TextView lblDI15;
	private TextView lblDI16;
	private TextView lblDI17;
	private TextView lblDI18;
	private TextView lblDI19;
	private TextView lblDI20;
	
	private TextView lblDO1;
	private TextView lblDO2;
	private TextView lblDO3;
	private TextView lblDO4;
	private TextView lblDO5;
	private TextView lblDO6;
	private TextView lblDO7;
	private TextView lblDO8;
	private TextView lblDO9;
	private TextView lblDO10;
	private TextView lblDO11;
	private TextView lblDO12;
	private TextView lblDO13;
	private TextView lblDO14;
	private TextView lblDO15;
	private TextView lblDO16;
	private TextView lblDO17;
	private TextView lblDO18;
	private TextView lblDO19;
	private TextView lblDO20;
	
	private TextView lblTI1;
	private TextView lblTI2;
	private TextView lblTI3;
	private TextView lblTI4;
	private TextView lblTI5;
	private TextView lblTI6;
	private TextView lblTI7;
	private TextView lblTI8;
	private TextView lblTI9;
	private TextView lblTI10;
	private TextView lblTI11;
	private TextView lblTI12;
	
	private TextView lblTO1;
	private TextView lblTO2;
	
	private LinearLayout frameDIDO1;
	private LinearLayout frameDIDO2;
	private LinearLayout frameDIDO3;
	private LinearLayout frameDIDO4;
	private LinearLayout frameDIDO5;
	private LinearLayout frameDIDO6;
	private LinearLayout frameDIDO7;
	private LinearLayout frameDIDO8;
	private LinearLayout frameDIDO9;
	private LinearLayout frameDIDO10;
	private LinearLayout frameDIDO11;
	private LinearLayout frameDIDO12;
	private LinearLayout frameDIDO13;
	private LinearLayout frameDIDO14;
	private LinearLayout frameDIDO15;
	private LinearLayout frameDIDO16;
	private LinearLayout frameDIDO17;
	private LinearLayout frameDIDO18;
	private LinearLayout frameDIDO19;
	private LinearLayout frameDIDO20;
	
	private LinearLayout frameDI1;
	private LinearLayout frameDI2;
	private LinearLayout frameDI3;
	private LinearLayout frameDI4;
	private LinearLayout frameDI5;
	private LinearLayout frameDI6;
	private LinearLayout frameDI7;
	private LinearLayout frameDI8;
	private LinearLayout frameDI9;
	private LinearLayout frameDI10;
	private LinearLayout frameDI11;
	private LinearLayout frameDI12;
	private LinearLayout frameDI13;
	private LinearLayout frameDI14;
	private LinearLayout frameDI15;
	private LinearLayout frameDI16;
	private LinearLayout frameDI17;
	private LinearLayout frameDI18;
	private LinearLayout frameDI19;
	private LinearLayout frameDI20;
	
	private LinearLayout frameDO1;
	private LinearLayout frameDO2;
	private LinearLayout frameDO3;
	private LinearLayout frameDO4;
	private LinearLayout frameDO5;
	private LinearLayout frameDO6;
	private LinearLayout frameDO7;
	private LinearLayout frameDO8;
	private LinearLayout frameDO9;
	private LinearLayout frameDO10;
	private LinearLayout frameDO11;
	private LinearLayout frameDO12;
	private LinearLayout frameDO13;
	private LinearLayout frameDO14;
	private LinearLayout frameDO15;
	private LinearLayout frameDO16;
	private LinearLayout frameDO17;
	private LinearLayout frameDO18;
	private LinearLayout frameDO19;
	private LinearLayout frameDO20;
	
	private LinearLayout frameTI1;
	private LinearLayout frameTI2;
	private LinearLayout frameTI3;
	private LinearLayout frameTI4;
	private LinearLayout frameTI5;
	private LinearLayout frameTI6;
	private LinearLayout frameTI7;
	private LinearLayout frameTI8;
	private LinearLayout frameTI9;
	private LinearLayout frameTI10;
	private LinearLayout frameTI11;
	private LinearLayout frameTI12;
	
	private LinearLayout frameTO1;
	private LinearLayout frameTO2;

	private ProgressDialog initSDKProgDialog;
	private ProgressDialog clearSDKProgDialog;
	
  private TextView lblWelcome;
	private TextView lblMessage;
	private TextView m_txtvInfo;
	private ListView m_lvHermesDDS;
	private ListView m_lvIPDirect;
	private ListView m_lvAutoDiscovery;
	
	private ScrollView m_IPAddress_Scroll;

	
	private View pre_view;
	private float m_fx0;
	private float m_fy0;
	private int screenWidth;
	private int thredshold_W;

	private MuseNetworkService1 mns1;
	private SharedPreferences prefs;
	
	// general variables
	private String SETTING_PREF = "MuseClient_Pref";
	private String SHARED_MSG_USE = "Use";
	private String SHARED_MSG_NAME = "Name";
	private String SHARED_MSG_NAME_IP = "Name_IP";
	private String SHARED_MSG_NAME_PORT = "Name_Port";
	private String SHARED_MSG_NAME_PASSWORD = "Name_Password";
	private String SHARED_HISB_PASSWORD = "HISB_Password";
	private String SHARED_MSG_IP = "IP";
	private String SHARED_MSG_PORT = "Port";
	private String SHARED_MSG_PASSWORD = "Password";
	private String SHARED_MSG_HID = "HID";
	private String SHARED_MSG_HNAME = "HNAME";
	private String SHARED_HISB_HID = "HISB_HID";
	private String SHARED_HISB_HNAME = "HISB_HNAME";
	private String SHARED_HISB_HPW = "HISB_HPW";
	private String SHARED_MSG_HPW = "HPW";
	
	private String SHARED_MSG_DI = "DI";
	private String SHARED_MSG_DO = "DO";
	private String SHARED_MSG_TI = "TI";
	private String SHARED_MSG_TO = "TO";  
	
	private String SHARED_MSG_NAME_MAPPING_DI = "NAME_MAPPING_DI";
	private String SHARED_MSG_NAME_MAPPING_DO = "NAME_MAPPING_DO";
	private String SHARED_MSG_NAME_MAPPING_TI = "NAME_MAPPING_TI";
	private String SHARED_MSG_NAME_MAPPING_TO = "NAME_MAPPING_TO";
	
	private String SHARED_MSG_NUM_NOTIFICATION = "NUM_NOTIFICATION";
	
	private String SHARED_SETTING_SOUND_DI = "SOUND_DI";
	private String SHARED_SETTING_SOUND_TI = "SOUND_TI";
	private String SHARED_SETTING_SHOW_CONNECTION_ICON = "SHOW_CONNECTION_ICON";
	private String SHARED_SETTING_RETAIN_CONNECTION = "RETAIN_CONNECTION";  
	
	/**
	 * Discovery uses separate local and remote ports, with a reply wait of 1000 ms.
	 */
	private int DISCOVERY_LOCAL_PORT = 8011;
	private int DISCOVERY_REMOTE_PORT = 8010;  
	private int DISCOVERY_TIMEOUT_MS=1000;

	// menu variables
	private int MANU_SETTINGS = 0;
	private int MANU_KILL = 1;
	private int MANU_ABOUT = 2;


	private int m_nDI;
	private int m_nDO;
	private int m_nTI;
	private int m_nTO;

	private String m_strNameMapping_DI;
	private String m_strNameMapping_DO;
	private String m_strNameMapping_TI;
	private String m_strNameMapping_TO;

	private boolean m_bLogin = false;
	private String m_strHID = "";
	private String m_strHNAME = "";
	private String m_strHPW = "";
	
	public String m_retMsg = "";
	private String m_strNED = "";
	private String m_strCOMPortStatus = "";
	private String m_strIOList = "";
	/**
	 * -1 means no orientation has been recorded yet.
	 */
	private int m_nOrientation = -1;
	
	private View.OnClickListener listener_to = null;
	private View.OnClickListener listener_onoff = null;
	
	private Tracker m_tracker = null;
	private String m_strHermesID;
	private String m_strHermesPwd;
	
	private double m_dSampleRate = 100;
	private String m_strOwner;
	
	private boolean m_Backflag = false;
		
	/**
	 * Final, so the same receiver instance is used for every registration made by this activity.
	 */
	private final MuseServiceReceiver1 receiver1 = new MuseServiceReceiver1();
	private boolean m_bExit = true;
	public static String g_strHermesID;
	public static String g_strHermesPwd;
	public static String g_strServerIP;
	/**
	 * Kept as a string, like the other address fields, and used as the port unless something
	 * overwrites it.
	 */
	public static String g_strServerPort = "8013";
	/**
	 * Static reference to the activity, kept for the lifetime of the process.
	 */
	static Activity g_activityMuseClient;
	public static String g_strDeviceName;
	public static String g_strOwnerID;
	private String m_strDeviceName;

	public static String g_strUserID;
	public static String g_strPwd;
	private String m_strUserID = "";
	private String m_strUserPwd = "";

	private int m_nUse;
	private String m_strMuseName;
	private String m_strMuseNameIP;
	private String m_strMuseNamePort;
	private String m_strMuseNamePassword;
	private String m_strPort;
	private String m_strPassword;
	/**
	 * Loopback address and port, so this listener is reachable only from the same device.
	 */
	public static String g_strProxyListenIP = "127.0.0.1";
	public static String g_strProxyListenPort = "6011";
	
	private String m_strAction;
	
	// variable for selected HermesDDS device
	private int m_nSelectedHDevice = -1;
	private String m_strIP;

	// indicate current page
	private String tag = "MuseClient";
	private int m_nPage = 0;

	// IP Address layout
	public boolean m_bViaIP = true;
	
	/**
	 * -1 means no auto-discovered device is selected.
	 */
	private int m_nSelectedADDevice = -1;
	
	private ArrayList<String> device_Type_List = null;
	private ArrayList<String> device_Type_List_HDDS = null;
	
	private boolean m_bLocalSearched = false;
	private boolean m_bHermesDDSSearched = false;
	
	private int m_nLoginError = 0;
	public boolean m_bLoginStatus = false;
	
	public boolean logining_flag = false;
	
	public String m_strTextInfo = "";
	private String nLastClickCh = "0";
	private boolean LastTimeIsCancel = false;
	private boolean LastTimeUseDDS = false;
	
	private boolean m_bGetDeviceList = false;
	
	// -- Device List
	private List<net.jaldanix.eV.DeviceItem> local_searchList;
	private net.jaldanix.eV.DeviceList_Adapter local_adapter;

	private List<net.jaldanix.eV.DeviceItem> hermesDDS_searchList;
	private net.jaldanix.eV.DeviceList_Adapter hermesDDS_adapter;
	
  private boolean IsImageShow = true; 
  private boolean autoLogin = true;
  
  private boolean GetInSettings = false;
  private boolean NowLogin = false;
  
  private String CameraName = "";
	private boolean isForeground = false;
	
	/**
	 * This handler is created in a field initializer, so it is bound to the thread that builds the
	 * activity. That is the main thread, which is why handleMessage can dismiss dialogs and start
	 * the login UI.
	 */
	private Handler handler_InitSDK = new Handler(){	    	
    @Override	    
    public void handleMessage(Message msg)
    {
    	// Only what == 0 is acted on; any other message is ignored.
    	if(msg.what==0)
    	{
    		// initSDKProgDialog must be assigned before a message with what 0 is sent, because it
    		// is dereferenced without a null check. The isShowing test avoids dismissing a dialog
    		// that is already gone.
    		if(initSDKProgDialog.isShowing())
    		{
    			initSDKProgDialog.dismiss();
    		}
    		// Login starts only after SDK initialisation has reported completion.
    		Login();
    	}
    }
	};
	
	private Handler handler_clearSDK = new Handler(){
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	// Same contract as handler_InitSDK: clearSDKProgDialog must exist before what 0
	    	// arrives.
	    	if(msg.what==0)
	    	{
	    		if(clearSDKProgDialog.isShowing())
	    		{
	    			clearSDKProgDialog.dismiss();
	    		}		    		
	    		
	    		//---Save data
				  write_conf();
					save_settings();
					int nPid = android.os.Process.myPid();
	        android.os.Process.killProcess(nPid);	
	    	}
	    }
	};

	// onClickListener for all buttons
  private android.view.View.OnClickListener ButtonClickListener = new android.view.View.OnClickListener() 
  {
  	public void onClick(View v) 
  	{
  		// Reset needs confirmation; the cancel button has a null listener, so it only closes the
  		// dialog.
  		if(v == m_butResetHermesDDSAccount)
  		{
  			new AlertDialog.Builder(MuseClient.this)
	    	 .setTitle(getString(R.string.app_name))
	    	 .setMessage(getString(R.string.lbl_clearInfo))
	    	 .setIcon(android.R.drawable.ic_dialog_alert)
	    	 .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
	    	 		@Override
	    	 		public void onClick(DialogInterface arg0, int arg1)
	    	 		{
						// The sequence is: clear the stored connection, ask for the welcome
						// screen, stop the service, then kill the process. The service and the
						// process are shut down only after the new screen has been requested.
						clear_connection_settings();
  					
						Intent intent = new Intent();
						intent.setClass(MuseClient.this, s10_welcome.class);
						Bundle bundle = new Bundle();
						bundle.putString("Action", "Reset");
						intent.putExtras(bundle);
						startActivity(intent);
                
						// mns1 is null until onServiceConnected runs and again after
						// onServiceDisconnected. This dereference assumes the service is bound at
						// that moment.
						mns1.disconnect_muse();
						mns1.stopSelf();
						m_bExit = false;
						autoLogin = false;
						
						// LoginThread may be null if no login was ever started, so it is only
						// flagged when it exists and is still running.
						if(LoginThread != null && LoginThread.isAlive())
	        			{
							LoginThread.mType = progType.DONE;
	        			}
	        			// killProcess ends every thread, including the login thread just marked
	        			// DONE. Statics such as g_strHermesID are lost with it.
	        			int nPid = android.os.Process.myPid();
	        			android.os.Process.killProcess(nPid);
	    	 		}
					}
	    	 )
	    	 .setNeutralButton(getString(android.R.string.cancel), null)
	    	 .show();
  		}
  		else if(v == m_butStop)
  		{
  			AlertDialog alertDialog = getYesNoDialog(getString(R.string.lblStopApp_Title),getString(R.string.lblStopApp_Message));
					    		
				alertDialog.show();

  		}
  		else if(v == m_butSearch)
  		{
  			// Unlike reset, search clears the stored connection immediately, with no confirmation
  			// dialog.
  			clear_connection_settings();				
				
				Intent intent = new Intent();
		    intent.setClass(MuseClient.this, s80_choose_device.class);
		    Bundle bundle1 = new Bundle();
		    bundle1.putString("Action", "Not JustInstalled");
		    bundle1.putString("HermesDDSID", m_strHID);                    
		    bundle1.putString("HermesDDSPWD", m_strHNAME);
		    startActivity(intent);
		    
		    // Same precondition as in the reset path: mns1 must be bound here.
		    mns1.disconnect_muse();
		    mns1.stopSelf();
		    m_bExit = false;
		    autoLogin = false;
		    
				if(LoginThread != null && LoginThread.isAlive())
				{
					LoginThread.mType = progType.DONE;
				}
				int nPid = android.os.Process.myPid();
				android.os.Process.killProcess(nPid);
  		}
  		else if(v == m_butSettings)
  		{
  			// Set before startActivity, so the flag is already true by the time this activity is
  			// paused.
  			GetInSettings = true;
				Intent intent = new Intent();
				intent.setClass(MuseClient.this, Settings.class);
  			startActivity(intent);
  		}
  	}
  };

	private ServiceConnection serviceConnection1 = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName className, IBinder service) {
		    	// This cast only holds for a local bind, where the IBinder is the service's own
		    	// MuseNetworkBinder. A binder from another process would fail the cast.
		    	mns1 = ((MuseNetworkService1.MuseNetworkBinder) service).getService();
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		    	// Cleared so that later calls cannot reach a service that is no longer connected.
		    	mns1 = null;
		    }
			};
	
}
