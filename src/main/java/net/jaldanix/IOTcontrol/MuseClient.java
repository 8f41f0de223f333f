/*
 * Runs the control screen for one remote device: it logs in through the SDK in Common.m_pSDK,
 * plays the device's video channels and mirrors its digital and text channels. onResume starts and
 * binds MuseNetworkService1. It then either initialises the SDK on a worker thread, whose message
 * to handler_InitSDK calls Login, or calls Login at once. Login fills libUniTask and the static g_
 * fields and starts a PreLoginThread, whose LOGIN ProgressThread reports to handler. On success a
 * ChildThread loads devices and device_handler plays channel 0. Service broadcasts reach
 * MuseServiceReceiver1, which applies channel counts and names through config_ui and turns the
 * output controls on or off.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.SDK.DeviceDetailInfo;
import net.jaldanix.SDK.SDKInterface;
import net.jaldanix.SDK.ServerInfo;
import net.jaldanix.SDK.libUniTask;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

/**
 * Main control screen. It receives SDK callbacks through CallBackFun and drives the network
 * service held in mns1. Several of its actions end by killing the whole process rather than
 * finishing the activity.
 *
 * Control screen for one device. It offers up to 20 digital outputs with ON/OFF buttons, 20
 * digital input indicators, 12 text inputs and 2 text outputs, along with video and login panels
 * for the HermesDDS, IP address and auto-discovery modes.
 *
 * Main client screen: it keeps the connection settings in the "MuseClient_Pref" preferences,
 * starts and binds MuseNetworkService1, and auto-logs in once each time it comes to the
 * foreground.
 *
 * Activity that shows one frame and one label per I/O channel, in four groups: DI and DO with 20
 * slots each, TI with 12 and TO with 2. It also takes SDK callbacks through CallBackFun.
 *
 * Screen showing the state of one device's inputs, driven by broadcasts from MuseNetworkService1.
 */
public class MuseClient extends Activity implements CallBackFun
{
	/**
	 * Tags the job of each ProgressThread. The job's name travels in the F_TYPE bundle entry so
	 * handler can route the result. Setting a running login thread's mType to DONE makes its final
	 * check fail, so it posts nothing.
	 */
	private enum progType{SEARCHING, H_SEARCHING, LOGIN, INVITELIST, DONE};	//進度type
	
	//==========================================================
	// Global enum, variables
	//==========================================================
	// Layout types
	public enum layoutType {HermesDDS, Local_search, IP_address};
	
	private static final boolean D = true;
	/**
	 * Bundle keys shared by ProgressThread, which writes the job name and an interrupt flag, and
	 * handler, which reads them back to choose a branch.
	 */
	private static final String F_INTERRUPT = "INTERRUPT";
	private static final String F_TYPE = "TYPE";
	private static final String TAG = "MuseClient";
	private static final String UNIMSG_EME = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s<Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>";
	private static final String UNIMSG_LOGIN = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><Account>%s</Account><Password>%s</Password></UniMSG>";
	/**
	 * Static, so it outlives this instance. A HermesDDS row click sets it to that row's owner
	 * text, and an auto-discovery row click resets it to "".
	 */
	public static String accountString;
	
	/**
	 * Written by the swipe listener and onResume just before each changeLayout call. It mirrors
	 * m_nPage as a layoutType.
	 */
	public static layoutType currentLayout;
	
	// Thread variabls
	private ProgressThread SearchThread;	// progress bar threads
	/**
	 * HermesDDS_Search interrupts and joins any previous instance before it replaces this field.
	 * handler clears the field once the device list arrives.
	 */
	private ProgressThread H_SearchThread;
	/**
	 * Only PreLoginThread creates this thread. The reset and search buttons set its mType to DONE
	 * before killing the process, so a reply that is still pending is dropped.
	 */
	private ProgressThread LoginThread;
	
	/**
	 * Created on each successful login with type LOADDEVICE. device_handler marks it DONE and
	 * interrupts it once it reports total == 1.
	 */
	private ChildThread m_chldThread;	// timing thread for device detail
	/**
	 * Login keeps at most one of these. If one is still alive, Login only switches its pType and
	 * returns instead of starting a second one.
	 */
	private PreLoginThread preLoginThread;

	/**
	 * ButtonClickListener tells these four image buttons apart by object identity, so each must be
	 * the same instance that findViewById returned in onCreate.
	 */
	private ImageButton m_butResetHermesDDSAccount;

	private ImageButton m_butStop;
	private ImageButton m_butShowVideo;
	private ImageButton m_butSearch;

	private ImageButton m_butSettings;
	/**
	 * Runs Login. With autoLogin false, Login reads the user and password from the two edit boxes
	 * rather than from the saved fields.
	 */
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
	
		
	/**
	 * The channel button that is drawn as pressed. It stays null until the first Play or channel
	 * tap, and both of those swap its background back to btnch before they highlight a new one.
	 */
	private Button m_btnChPressed;
	
	
	/**
	 * Login reads the user ID from this field when autoLogin is false. A row click fills in
	 * "admin" and leaves it editable, or fills in "user" and locks it, depending on the row's
	 * device type.
	 */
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
	/**
	 * Address used for direct connection. It comes from SERVERIP in load_settings, the typed IP,
	 * or a picked auto-discovery row, and Login copies it into g_strServerIP.
	 */
	private String m_strIP_ev;
	/**
	 * Shown from a successful login until device_handler starts playback. m_layoutProgressBar2 is
	 * the login spinner: Login shows it and the LOGIN result hides it.
	 */
	private LinearLayout m_layoutProgressBar;
	private LinearLayout m_layoutProgressBar2;
	private EditText m_editIP;
	private EditText m_edtSvrPort;
	private Button m_UseDirectIP;
	
	/**
	 * Loaded by read_conf with a default of true. onDestroy stops the service, and possibly exits,
	 * only when this is false.
	 */
	private boolean m_bRetainConnection = false;
	private SurfaceView surfaceView;
	/**
	 * Holds the device pickers and receives the swipe listener. videoView2 holds the video
	 * surface, and a successful login swaps it in for this panel.
	 */
	private LinearLayout videoView;
	private FrameLayout videoView2;
	
	//--UI
	private TextView txtTI1;
	/**
	 * Text input slots 1 to 12 are filled by TI_update broadcasts, where the 0-based index in P2
	 * picks the field.
	 */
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
	
	/**
	 * Text entered here goes to the service as text output 0 (txtTO2 as 1) when its Send button is
	 * pressed, and the field is then cleared.
	 */
	private EditText txtTO1;
	private EditText txtTO2;
	
	/**
	 * ON/OFF pair n sends digital output n-1 through listener_onoff. Both buttons stay disabled
	 * until a broadcast calls enable_ui.
	 */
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
	
	/**
	 * A broadcast named imgDIn_off or imgDIn_on switches the lamp for input n to the grey or red
	 * drawable.
	 */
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

	/**
	 * config_ui sets each label from the '|' separated name list, falling back to the numbered
	 * string resource when a name is missing or empty.
	 */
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
	
	/**
	 * Row n holds DI n beside DO n. config_ui shows row n when either count reaches n and removes
	 * it with GONE otherwise, which collapses the unused rows.
	 */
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
	
	/**
	 * config_ui hides the whole DI column with GONE when there are no inputs. Otherwise slots
	 * above the count become INVISIBLE, so each DO keeps its place in the row.
	 */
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
	
	/**
	 * Slots above the DO count become INVISIBLE rather than GONE, keeping the row shared with DI
	 * aligned. Slot 1 has its own rule in config_ui.
	 */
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
	
	/**
	 * TI slots above the count are removed with GONE, so the visible ones close up.
	 */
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
	
	/**
	 * Shown only when the TO count reaches 1 or 2 respectively.
	 */
	private LinearLayout frameTO1;
	private LinearLayout frameTO2;

	/**
	 * Non-cancelable spinners. The init one covers the SDK start in onResume until handler_InitSDK
	 * dismisses it. The clear one stays up from a back press until handler_clearSDK kills the
	 * process.
	 */
	private ProgressDialog initSDKProgDialog;
	private ProgressDialog clearSDKProgDialog;
	
  /**
   * lblWelcome and lblMessage show the connection state and are rewritten by nearly every
   * broadcast and by the output buttons.
   */
  private TextView lblWelcome;
	private TextView lblMessage;
	private TextView m_txtvInfo;
	/**
	 * One list for each picker page. The HermesDDS and auto-discovery lists share the swipe
	 * listener and the row highlight held in pre_view.
	 */
	private ListView m_lvHermesDDS;
	private ListView m_lvIPDirect;
	private ListView m_lvAutoDiscovery;
	
	private ScrollView m_IPAddress_Scroll;

	
	/**
	 * The row last drawn in dark grey. Both lists share it, so a pick in either list turns the
	 * previous row back to black.
	 */
	private View pre_view;
	/**
	 * X position at ACTION_DOWN. On ACTION_UP the horizontal distance from it is compared with
	 * thredshold_W to decide a swipe.
	 */
	private float m_fx0;	// selected point
	private float m_fy0;
	private int screenWidth;
	/**
	 * Set in onCreate to one fifth of the screen width. For example, 1080 px gives 216 px, the
	 * distance a finger must travel for a page change.
	 */
	private int thredshold_W;	// threshold for left/right scroll gesture

	/**
	 * Filled by serviceConnection1 after bindService returns and cleared on disconnect. It is null
	 * until the connection callback has run.
	 */
	private MuseNetworkService1 mns1;
	/**
	 * Default shared preferences, loaded in onCreate before load_settings, which hands them to
	 * SharedPreferencesCredentialStore.
	 */
	private SharedPreferences prefs;
	
	// general variables
	//SharedPreferences keys for saved user input
	private String SETTING_PREF = "MuseClient_Pref";
	/**
	 * Connection mode. In Login, 0 and 1 connect directly and any other value uses HermesDDS. The
	 * address check in onCreate and onRestart tests one field for each of 0, 1 and 2.
	 */
	private String SHARED_MSG_USE = "Use";
	private String SHARED_MSG_NAME = "Name";
	private String SHARED_MSG_NAME_IP = "Name_IP";
	private String SHARED_MSG_NAME_PORT = "Name_Port";
	private String SHARED_MSG_NAME_PASSWORD = "Name_Password";
	/**
	 * This key, like the three HISB keys further down, is only read in this class. Login and the
	 * LOGIN thread read it.
	 */
	private String SHARED_HISB_PASSWORD = "HISB_Password";
	private String SHARED_MSG_IP = "IP";
	private String SHARED_MSG_PORT = "Port";
	private String SHARED_MSG_PASSWORD = "Password";
	private String SHARED_MSG_HID = "HID";
	private String SHARED_MSG_HNAME = "HNAME";
	/**
	 * Owner of the chosen HermesDDS device. An empty value in mode 2 shows the failed-login layout
	 * in onResume and ends the LOGIN thread early.
	 */
	private String SHARED_HISB_HID = "HISB_HID";
	private String SHARED_HISB_HNAME = "HISB_HNAME";
	private String SHARED_HISB_HPW = "HISB_HPW";
	private String SHARED_MSG_HPW = "HPW";
	
	/**
	 * Channel counts per group. read_conf and write_conf keep them, and the IOList in a connect
	 * broadcast replaces them.
	 */
	private String SHARED_MSG_DI = "DI";
	private String SHARED_MSG_DO = "DO";
	private String SHARED_MSG_TI = "TI";
	private String SHARED_MSG_TO = "TO";  
	
	/**
	 * Channel names per group, joined with '|' in slot order. config_ui splits them back by
	 * position.
	 */
	private String SHARED_MSG_NAME_MAPPING_DI = "NAME_MAPPING_DI";
	private String SHARED_MSG_NAME_MAPPING_DO = "NAME_MAPPING_DO";
	private String SHARED_MSG_NAME_MAPPING_TI = "NAME_MAPPING_TI";
	private String SHARED_MSG_NAME_MAPPING_TO = "NAME_MAPPING_TO";
	
	/**
	 * onResume resets this counter to 0 each time the screen comes to the front.
	 */
	private String SHARED_MSG_NUM_NOTIFICATION = "NUM_NOTIFICATION";
	
	private String SHARED_SETTING_SOUND_DI = "SOUND_DI";
	private String SHARED_SETTING_SOUND_TI = "SOUND_TI";
	private String SHARED_SETTING_SHOW_CONNECTION_ICON = "SHOW_CONNECTION_ICON";
	/**
	 * read_conf defaults this to true. Only when it is false does onDestroy stop the service.
	 */
	private String SHARED_SETTING_RETAIN_CONNECTION = "RETAIN_CONNECTION";  
	
	private int DISCOVERY_LOCAL_PORT = 8011;
	private int DISCOVERY_REMOTE_PORT = 8010;  
	private int DISCOVERY_TIMEOUT_MS=1000;

	// menu variables
	private int MANU_SETTINGS = 0;
	private int MANU_KILL = 1;
	private int MANU_ABOUT = 2;


	/**
	 * Current channel counts. They start from preferences and change when a connect broadcast
	 * carries four IOList entries.
	 */
	private int m_nDI;
	private int m_nDO;
	private int m_nTI;
	private int m_nTO;

	/**
	 * Names joined with one '|' after each entry, for example "Door|Lamp|" for two inputs, as the
	 * receiver builds them.
	 */
	private String m_strNameMapping_DI;
	private String m_strNameMapping_DO;
	private String m_strNameMapping_TI;
	private String m_strNameMapping_TO;

	/**
	 * Set true only by the connect-OK broadcast and false by the offline, error and lost
	 * broadcasts. Both click listeners ignore taps while it is false.
	 */
	private boolean m_bLogin = false;
	/**
	 * HermesDDS role ID, name and password from read_conf. A mode 2 login sends m_strHID as
	 * RoleID.
	 */
	private String m_strHID = "";
	private String m_strHNAME = "";
	private String m_strHPW = "";
	
	// Login result message
	public String m_retMsg = "";
	/**
	 * Filled from the NED and COMPortStatus fields of a connect broadcast's XML.
	 */
	private String m_strNED = "";
	private String m_strCOMPortStatus = "";
	private String m_strIOList = "";
	/**
	 * -1 means no orientation has been recorded yet; it is also the value of
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private int m_nOrientation = -1;
	
	/**
	 * Built in onCreate before any button is looked up, because the setOnClickListener calls that
	 * follow hand these instances to the TO and DO buttons.
	 */
	private View.OnClickListener listener_to = null;
	private View.OnClickListener listener_onoff = null;
	
	/**
	 * Analytics tracker set in onCreate, sampling at m_dSampleRate, which is 100.
	 */
	private Tracker m_tracker = null;
	/**
	 * Account and password loaded from the credential store. HermesDDS_Search compares the account
	 * with "" before it searches.
	 */
	private String m_strHermesID;
	private String m_strHermesPwd;
	
	private double m_dSampleRate = 100;
	/**
	 * Owner of the picked row. Login copies it to g_strOwnerID.
	 */
	private String m_strOwner;
	
	/**
	 * ChildThread skips the device load while this is true. onRestart sets it back to false.
	 */
	private boolean m_Backflag = false;
		
	/**
	 * One receiver instance. onResume and the service restart thread both register it for the "IOT
	 * Receiving Service 1" action.
	 */
	private final MuseServiceReceiver1 receiver1 = new MuseServiceReceiver1();
	/**
	 * onDestroy calls System.exit only while this stays true. The reset and search buttons clear
	 * it before they kill the process themselves.
	 */
	private boolean m_bExit = true;
	/**
	 * Process-wide copies that Login writes and save_settings persists, so save_settings stores
	 * whatever the last Login set.
	 */
	public static String g_strHermesID;
	public static String g_strHermesPwd;
	public static String g_strServerIP;
	/**
	 * Kept as a string, like the other address fields, and used as the port unless something
	 * overwrites it. Default port, shared across the whole process. Picking a row in the
	 * auto-discovery list overwrites it with the port parsed from that row, and the new value
	 * stays for every later reader.
	 */
	public static String g_strServerPort = "8013";
	/**
	 * Static reference to the activity, kept for the lifetime of the process. Set to this instance
	 * in onCreate, so it always points to the most recently created MuseClient.
	 */
	static Activity g_activityMuseClient;	// public variable for the object of the main activity
	/**
	 * Static device name, owner, user and password. Login copies them from the instance fields and
	 * save_settings persists them.
	 */
	public static String g_strDeviceName;
	public static String g_strOwnerID;
	private String m_strDeviceName;

	public static String g_strUserID;
	public static String g_strPwd;
	private String m_strUserID = "";
	private String m_strUserPwd = "";

	/**
	 * Connection settings loaded by read_conf. The IP fields and m_strHID are tested for "" to
	 * detect a missing address.
	 */
	private int m_nUse;
	private String m_strMuseName;
	private String m_strMuseNameIP;
	private String m_strMuseNamePort;
	private String m_strMuseNamePassword;
	private String m_strPort;
	private String m_strPassword;
	public static String g_strProxyListenIP = "127.0.0.1";
	public static String g_strProxyListenPort = "6011";
	
	/**
	 * The "Action" extra of the starting intent, or "" when there are no extras. "JustInstalled"
	 * stores the HermesDDS account passed in.
	 */
	private String m_strAction;
	
	// variable for selected HermesDDS device
	private int m_nSelectedHDevice = -1;
	private String m_strIP;

	// indicate current page
	//tag for log
	private String tag = "MuseClient";	// for debug msg
	/**
	 * Kept in the range 0 to 2 by the swipe listener. onResume shows the matching page when it
	 * does not auto-login.
	 */
	private int m_nPage = 0;	// current page; 記錄被pause前的頁面

	// IP Address layout
	public boolean m_bViaIP = true;
	
	/**
	 * Row picked in the auto-discovery list, -1 until the first pick.
	 */
	private int m_nSelectedADDevice = -1;
	
	/**
	 * Product type of each row, by position, parallel to the search lists. The item click
	 * listeners index these with the row position, so both lists must grow in the same order.
	 */
	private ArrayList<String> device_Type_List = null;
	private ArrayList<String> device_Type_List_HDDS = null;
	
	/**
	 * Set when a search is started. The code shown does not read them.
	 */
	private boolean m_bLocalSearched = false;
	private boolean m_bHermesDDSSearched = false;
	
	/**
	 * Set to -1 when the LOGIN thread finds no HermesDDS owner or name. handler only logs it.
	 */
	private int m_nLoginError = 0;	// error occurs when talk to Agent or Login
	public boolean m_bLoginStatus = false;
	
	/**
	 * Written on the UI thread by the LOGIN result and read in a loop by the back-press thread.
	 * volatile makes that write visible to the looping thread.
	 */
	public volatile boolean logining_flag = false;
	
	/**
	 * Set by Play to "Channel" plus the 1-based number. OnFocesPlayView joins it with the device
	 * name.
	 */
	public String m_strTextInfo = "";
	private String szLastClickCh = "0";
	/**
	 * When true, PreLoginThread waits 3 s before it replaces the login thread, then clears it.
	 */
	private boolean LastTimeIsCancel = false;
	/**
	 * When true, PreLoginThread joins the old login thread before it starts a new one.
	 */
	private boolean LastTimeUseDDS = false;
	
	/**
	 * Set by the SDK callback OnGetDeviceList. device_handler starts playback only once it is
	 * true.
	 */
	private boolean m_bGetDeviceList = false;
	
	// -- Device List
	private List<DeviceItem> local_searchList;	// list in the search result
	/**
	 * Adapters are created on first use, by Local_Discovery, HermesDDS_Search or handler, and
	 * reused after that, so later results only need notifyDataSetChanged.
	 */
	private DeviceList_Adapter local_adapter;	// adapters for HermesDDS and local search results

	private List<DeviceItem> hermesDDS_searchList;
	private DeviceList_Adapter hermesDDS_adapter;
	
  private boolean IsImageShow = true; 
  /**
   * True means Login uses the saved user fields, false means the typed ones. A failed login or a
   * reset sets it to false, and a successful login sets it back.
   */
  private boolean autoLogin = true;
  
  private boolean GetInSettings = false; // 進入settings時為true
  /**
   * Cleared on a successful login. Nothing shown reads it.
   */
  private boolean NowLogin = false;
  
  /**
   * Set by OnFocesPlayView to the channel text plus the device name.
   */
  private String CameraName = "";
	// 防止重複autoLogin, 判斷是否只是切換頁面
	private boolean isForeground = false;
	
	/**
	 * Created during field initialisation on the UI thread, so its messages run there.
	 * initSDKProgDialog exists by then, because onCreate runs before onResume can post.
	 */
	private Handler handler_InitSDK = new Handler(){	    	
    @Override	    
    public void handleMessage(Message msg)
    {
    	// Sent by the init thread in onResume after InitSDK and a fixed 5 second wait, so
    	// Login runs on the UI thread.
    	// Only what == 0 is acted on; any other message is ignored.
    	if(msg.what==0)	// 表示SDK成功init
    	{
    		if(initSDKProgDialog.isShowing())
    		{
    			initSDKProgDialog.dismiss();
    		}
    		Login();
    	}
    }
	};
	
	/**
	 * Reached only from the thread started in onBackPressed, once logining_flag is true. Both
	 * preference files are saved first because killProcess ends the process before onPause or
	 * onDestroy can run.
	 */
	private Handler handler_clearSDK = new Handler(){
	    @Override
	    public void handleMessage(Message msg)
	    {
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
  	// Dispatches on which of the four image buttons was tapped. The stop button is hidden in
  	// onCreate, so it can only be reached if another path makes it visible.
  	public void onClick(View v) 
  	{
  		if(v == m_butResetHermesDDSAccount)
  		{
  			// Asks for confirmation. On OK it clears the saved connection, opens s10_welcome with
  			// Action "Reset", disconnects and stops the service, and kills the process.
  			new AlertDialog.Builder(MuseClient.this)
	    	 .setTitle(getString(R.string.app_name))
	    	 .setMessage(getString(R.string.lbl_clearInfo))
	    	 .setIcon(android.R.drawable.ic_dialog_alert)
	    	 .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
	    	 		@Override
	    	 		public void onClick(DialogInterface arg0, int arg1)
	    	 		{
						clear_connection_settings();
  					
						Intent intent = new Intent();
						intent.setClass(MuseClient.this, s10_welcome.class);
						Bundle bundle = new Bundle();
						bundle.putString("Action", "Reset");
						intent.putExtras(bundle);
						startActivity(intent);
                
						mns1.disconnect_muse();
						mns1.stopSelf();
						// Cleared before the kill, alongside marking the login thread DONE, so
						// that neither exit nor a later login result acts on the discarded
						// session.
						m_bExit = false;
						autoLogin = false;
						
						if(LoginThread != null && LoginThread.isAlive())
	        			{
							// With mType no longer LOGIN, the thread's final check fails and no
							// LOGIN result is posted to handler.
							LoginThread.mType = progType.DONE;
	        			}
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
  			// The dialog's Yes button unbinds, unregisters, stops the service and exits. No does
  			// nothing.
  			AlertDialog alertDialog = getYesNoDialog(getString(R.string.lblStopApp_Title),getString(R.string.lblStopApp_Message));
					    		
				alertDialog.show();

  		}
  		else if(v == m_butSearch)
  		{
  			// Clears only the preferences; m_strHID and m_strHNAME still hold the old values in
  			// memory. Those values go out as the HermesDDSID and HermesDDSPWD extras.
  			clear_connection_settings();				
				
				Intent intent = new Intent();
		    intent.setClass(MuseClient.this, s80_choose_device.class);
		    Bundle bundle1 = new Bundle();
		    bundle1.putString("Action", "Not JustInstalled");
		    bundle1.putString("HermesDDSID", m_strHID);                    
		    bundle1.putString("HermesDDSPWD", m_strHNAME);
		    intent.putExtras(bundle1);
		    startActivity(intent);
		    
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
  			// Marks a trip to Settings, so onStop keeps the SDK and onResume returns without a new
  			// login.
  			GetInSettings = true;
				Intent intent = new Intent();
				intent.setClass(MuseClient.this, Settings.class);
  			startActivity(intent);
  		}
  	}
  };

	/**
	 * bindService returns before this callback runs, so mns1 becomes usable only some time after
	 * onResume.
	 */
	private ServiceConnection serviceConnection1 = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName className, IBinder service) {
		    	mns1 = ((MuseNetworkService1.MuseNetworkBinder) service).getService();
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		    	mns1 = null;
		    }
			};

	// Inner class variables
	private enum progState { RUNNING, DONE };	//進度state

	// Touch listener: swipe left/right to switch between the login pages
	private View.OnTouchListener lsnrMain = new View.OnTouchListener()
	{
		// Works only while the login panel is hidden. Down records the start point, and up
		// compares the horizontal distance with thredshold_W to step m_nPage within 0 to 2.
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean handled = false;
			if (m_layoutByLogin.getVisibility() != View.VISIBLE)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					Log.i(tag, "Down (" + event.getX() + "," + event.getY() + ")");
					m_fx0 = event.getX();
					m_fy0 = event.getY();
					handled = true;
					break;

				case MotionEvent.ACTION_UP:
					Log.i(tag, "Up (" + event.getX() + "," + event.getY() + ")");
					// Every finger lift also hides the soft keyboard and takes focus off the IP
					// field.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editIP.getWindowToken(), 0);
					if (m_editIP.isFocused())
						m_editIP.clearFocus();

					// Finger moved right past the threshold, so the previous page is shown. With a
					// 216 px threshold, down at x=100 and up at x=400 gives 300 > 216, so page 1
					// becomes page 0 (HermesDDS).
					if (event.getX() - m_fx0 > thredshold_W)
					{
						Log.i(tag, "<-- scroll left");
						if (m_nPage > 0)
						{
							m_nPage--;
							if (m_nPage == 0)
							{
								currentLayout = layoutType.HermesDDS;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 1)
							{
								currentLayout = layoutType.Local_search;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 2)
							{
								currentLayout = layoutType.IP_address;
								changeLayout(currentLayout);
							}
						}
					}
					else
					{
						// Finger moved left past the threshold, so the next page is shown. Any
						// smaller move is logged and ignored.
						if (!(m_fx0 - event.getX() > thredshold_W))
						{
							Log.i(tag, "no action");
							break;
						}
						Log.i(tag, "scroll right -->");
						if (m_nPage < 2)
						{
							m_nPage++;
							if (m_nPage == 0)
							{
								currentLayout = layoutType.HermesDDS;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 1)
							{
								currentLayout = layoutType.Local_search;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 2)
							{
								currentLayout = layoutType.IP_address;
								changeLayout(currentLayout);
							}
						}
					}
					handled = true;
					break;

				case MotionEvent.ACTION_CANCEL:
					Log.i(tag, "Cancel");
					handled = true;
					break;

				case MotionEvent.ACTION_OUTSIDE:
					Log.i(tag, "Outside");
					handled = true;
					break;

				default:
					break;
				}
			}
			return handled;
		}
	};

	//==========================================================
	// handler from agents or SDK: login / search / invite devices
	//==========================================================
    // Handler for Search / Login messages
	// Define the Handler that receives messages from the thread and update the progress
	final Handler handler = new Handler()
	{
		// Runs on the UI thread for every ProgressThread result and picks a branch by the job name
		// in F_TYPE.
		@Override
		public void handleMessage(Message msg)
		{
			String prog_Type = msg.getData().getString(F_TYPE);
			boolean b_interrupt = msg.getData().getBoolean(F_INTERRUPT,false);
			Log.d(tag, "f type:"+prog_Type+"f interrupt:"+b_interrupt);
			// Local search finished. The list is rebuilt from the SDK's filtered server array,
			// with one type entry added for each row.
			if (prog_Type.equals(progType.SEARCHING.toString()))
			{
				if (SearchThread != null)
				{
					SearchThread.interrupt();
					SearchThread.mState = progState.DONE;
					SearchThread = null;
				}
				local_searchList.clear();
				if(Common.m_pSDK.m_ServerInfoArray.size()>0)
				{
					Common.m_pSDK.FilterServerInfoArray();
					DeviceItem tempItem;
					for (int i = 0; i < Common.m_pSDK.m_ServerInfoArray.size(); i++)
					{
						ServerInfo pServerInfo;
						pServerInfo = (ServerInfo) Common.m_pSDK.m_ServerInfoArray.get(i);
						String strName;
						// Servers without a name are listed by their IP address.
						if ("".equals(pServerInfo.Name))
							strName = pServerInfo.IP;
						else
							strName = pServerInfo.Name;

						tempItem = new DeviceItem(strName, pServerInfo.IP,pServerInfo.Port);
						local_searchList.add(tempItem);
						device_Type_List.add(pServerInfo.ProductType);
					}
				}
				else
				{
					// Nothing found, so a single placeholder row built from empty strings is shown
					// instead.
					DeviceItem tempItem = new DeviceItem("", getString(R.string.lblNoServerFound), "");
					local_searchList.add(tempItem);
					if (local_adapter != null)
						local_adapter.notifyDataSetChanged();
				}
				if (local_adapter == null)
				{
						local_adapter = new DeviceList_Adapter(
								MuseClient.this, R.layout.item_device,
								local_searchList);
						m_lvAutoDiscovery.setAdapter(local_adapter);
				}
				else
				{
					local_adapter.notifyDataSetChanged();
				}
			}
			else if (prog_Type.equals(progType.H_SEARCHING.toString()))
			{
				if (H_SearchThread != null)
				{
					H_SearchThread.interrupt();
					H_SearchThread.mState = progState.DONE;
					H_SearchThread = null;
				}
				hermesDDS_searchList.clear();
				hermesDDS_searchList.addAll((List<DeviceItem>) msg.obj);
				if (hermesDDS_adapter == null)
				{
					hermesDDS_adapter = new DeviceList_Adapter(MuseClient.this, R.layout.item_device, hermesDDS_searchList);
					m_lvHermesDDS.setAdapter(hermesDDS_adapter);
				}
				hermesDDS_adapter.notifyDataSetChanged();
				if (hermesDDS_searchList.size() == 0)
				{
					DeviceItem tempItem = new DeviceItem("", getString(R.string.lblNoServerFound), "");
					hermesDDS_searchList.add(tempItem);
					hermesDDS_adapter.notifyDataSetChanged();
				}
			}
			else if (prog_Type.equals(progType.LOGIN.toString())) {
				if(LoginThread != null)
				{
					LoginThread.interrupt();
					LoginThread.mState = progState.DONE;
					LoginThread = null;
				}

				Log.d("============","檢查m_nLoginError = "+m_nLoginError);
				if (Common.showMessage(g_activityMuseClient, m_retMsg))
				{
					Log.i(tag, "m_nLoginError=" + m_nLoginError);
					m_bLoginStatus = false;
					m_layoutLoginFailed.setVisibility(View.VISIBLE);		//利用login失敗的layout進行轉移到後台
					m_layoutByLogin.setVisibility(View.GONE);
					m_layoutProgressBar2.setVisibility(View.GONE);				//關閉login progressBar
					// the next OK takes the typed user and password, from the device pages shown again
					autoLogin = false;
					videoView.setVisibility(View.VISIBLE);

					// Releases the task and creates a new one with 0, so the next attempt starts
					// from a new task.
					Common.m_pSDK.m_pTask.ReleaseUniTask();
					Common.m_pSDK.m_pTask.CreateUniTask(0);
				}
				else
				{
					m_bLoginStatus = true;
				}

				// On success: save the login fields, swap the picker for the video view, register
				// this activity for SDK callbacks, and load the device list on a ChildThread.
				if ( m_bLoginStatus ){	//login 成功
					// 儲存帳號訊息
					save_settings();
                    NowLogin= false;
					videoView.setVisibility(View.GONE);						//關閉findDevice

					m_layoutProgressBar2.setVisibility(View.GONE);				//關閉login progressBar
					videoView2.setVisibility(View.VISIBLE);
					Common.m_pSDK.FocesView(surfaceView);
					m_layoutByLogin.setVisibility(View.GONE);
					m_layoutLoginFailed.setVisibility(View.GONE);				// a login typed after a failed one
					m_layoutProgressBar.setVisibility(View.VISIBLE);			//開啟playback progressBar
					Common.m_pSDK.SetCallBack(MuseClient.this);
					Common.m_pSDK.IsShowFPS(false);
					Common.m_pSDK.SetPlayView(surfaceView);
					Common.m_pSDK.SetMultiViewDecodeStatus(true);
					Common.m_pSDK.SetSingleViewDecodeStatus(false);
					// State and type are set before start because run reads them once. A thread
					// left in the DONE state would do nothing.
					m_chldThread = new ChildThread(device_handler);
					m_chldThread.setState(ChildThread.RUNNING);
					m_chldThread.setType(ChildThread.LOADDEVICE);
					// start thread
					m_chldThread.start();
					// 已經登入成功過了
					autoLogin = true;
				}
				// Set on both outcomes. This is what lets the back-press thread's wait loop
				// finish.
				logining_flag = true;
			}
		}
	};

	// Handler for device detail messages
	// Define the Handler that receives messages from the thread and update the progress
	final Handler device_handler = new Handler()
	{
		// what == 1 asks the SDK for a frame-rate check. A total of 1 comes from ChildThread once
		// the device list has loaded.
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				Common.m_pSDK.CheckFPS();
			}
			int total = msg.getData().getInt("total");
			if ((total == 1) && (m_chldThread!=null))
			{
				//Stop thread
				m_chldThread.setState(ChildThread.DONE);
				m_chldThread.interrupt();

				Log.d(tag,"THREAD STOP");
				// 設定疊圖
				SettingUI();
				Log.d(tag,"DeviceNum :"+String.valueOf(Common.m_pSDK.m_DeviceDetailArray.size()));
				// If OnGetDeviceList has not fired yet, playback is skipped and the playback
				// progress bar stays visible.
				if(m_bGetDeviceList)
				{
					// Play
					Play(0);
					Common.m_pSDK.SetMultiViewDecodeStatus(true);
					Common.m_pSDK.SetSingleViewDecodeStatus(false);
					m_layoutProgressBar.setVisibility(View.GONE);				//關閉playback progressBar
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MuseClient", "onCreate()");

		setContentView(R.layout.museclient);
		// Set before any worker thread starts, because the SDK init thread reads this reference to
		// build the config path.
		g_activityMuseClient = this;
		listener_to = new View.OnClickListener() {
			public void onClick(View v) {
				if (m_bLogin) {
					if (v == cmdTO1Send) {
						String strMsg = txtTO1.getText().toString();
						// Text channel index 0 is cmdTO1Send and index 1 is cmdTO2Send. The field
						// is cleared after each send.
						mns1.sendTO(0, strMsg);
						lblMessage.setText("Send Text #1 is sent.");
						txtTO1.setText("");
					} else if (v == cmdTO2Send) {
						String strMsg = txtTO2.getText().toString();
						mns1.sendTO(1, strMsg);
						lblMessage.setText("Send Text #2 is sent.");
						txtTO2.setText("");
					}
				}
			}
		};

		listener_onoff = new View.OnClickListener() {
			public void onClick(View v) {
				if (m_bLogin) {
					// Pair n maps to output index n-1. For example, cmdOFF3 sends sendDO(2, false)
					// and shows the third output label followed by ": OFF".
					if (v == cmdON1) {
						mns1.sendDO(0, true);
						lblMessage.setText(getString(R.string.lblDO1) + ": ON");
					} else if (v == cmdOFF1) {
						mns1.sendDO(0, false);
						lblMessage
								.setText(getString(R.string.lblDO1) + ": OFF");
					} else if (v == cmdON2) {
						mns1.sendDO(1, true);
						lblMessage.setText(getString(R.string.lblDO2) + ": ON");
					} else if (v == cmdOFF2) {
						mns1.sendDO(1, false);
						lblMessage
								.setText(getString(R.string.lblDO2) + ": OFF");
					} else if (v == cmdON3) {
						mns1.sendDO(2, true);
						lblMessage.setText(getString(R.string.lblDO3) + ": ON");
					} else if (v == cmdOFF3) {
						mns1.sendDO(2, false);
						lblMessage
								.setText(getString(R.string.lblDO3) + ": OFF");
					} else if (v == cmdON4) {
						mns1.sendDO(3, true);
						lblMessage.setText(getString(R.string.lblDO4) + ": ON");
					} else if (v == cmdOFF4) {
						mns1.sendDO(3, false);
						lblMessage
								.setText(getString(R.string.lblDO4) + ": OFF");
					} else if (v == cmdON5) {
						mns1.sendDO(4, true);
						lblMessage.setText(getString(R.string.lblDO5) + ": ON");
					} else if (v == cmdOFF5) {
						mns1.sendDO(4, false);
						lblMessage
								.setText(getString(R.string.lblDO5) + ": OFF");
					} else if (v == cmdON6) {
						mns1.sendDO(5, true);
						lblMessage.setText(getString(R.string.lblDO6) + ": ON");
					} else if (v == cmdOFF6) {
						mns1.sendDO(5, false);
						lblMessage
								.setText(getString(R.string.lblDO6) + ": OFF");
					} else if (v == cmdON7) {
						mns1.sendDO(6, true);
						lblMessage.setText(getString(R.string.lblDO7) + ": ON");
					} else if (v == cmdOFF7) {
						mns1.sendDO(6, false);
						lblMessage
								.setText(getString(R.string.lblDO7) + ": OFF");
					} else if (v == cmdON8) {
						mns1.sendDO(7, true);
						lblMessage.setText(getString(R.string.lblDO8) + ": ON");
					} else if (v == cmdOFF8) {
						mns1.sendDO(7, false);
						lblMessage
								.setText(getString(R.string.lblDO8) + ": OFF");
					} else if (v == cmdON9) {
						mns1.sendDO(8, true);
						lblMessage.setText(getString(R.string.lblDO9) + ": ON");
					} else if (v == cmdOFF9) {
						mns1.sendDO(8, false);
						lblMessage
								.setText(getString(R.string.lblDO9) + ": OFF");
					} else if (v == cmdON10) {
						mns1.sendDO(9, true);
						lblMessage.setText(getString(R.string.lblDO10)
								+ ": ON");
					} else if (v == cmdOFF10) {
						mns1.sendDO(9, false);
						lblMessage.setText(getString(R.string.lblDO10)
								+ ": OFF");
					} else if (v == cmdON11) {
						mns1.sendDO(10, true);
						lblMessage.setText(getString(R.string.lblDO11)
								+ ": ON");
					} else if (v == cmdOFF11) {
						mns1.sendDO(10, false);
						lblMessage.setText(getString(R.string.lblDO11)
								+ ": OFF");
					} else if (v == cmdON12) {
						mns1.sendDO(11, true);
						lblMessage.setText(getString(R.string.lblDO12)
								+ ": ON");
					} else if (v == cmdOFF12) {
						mns1.sendDO(11, false);
						lblMessage.setText(getString(R.string.lblDO12)
								+ ": OFF");
					} else if (v == cmdON13) {
						mns1.sendDO(12, true);
						lblMessage.setText(getString(R.string.lblDO13)
								+ ": ON");
					} else if (v == cmdOFF13) {
						mns1.sendDO(12, false);
						lblMessage.setText(getString(R.string.lblDO13)
								+ ": OFF");
					} else if (v == cmdON14) {
						mns1.sendDO(13, true);
						lblMessage.setText(getString(R.string.lblDO14)
								+ ": ON");
					} else if (v == cmdOFF14) {
						mns1.sendDO(13, false);
						lblMessage.setText(getString(R.string.lblDO14)
								+ ": OFF");
					} else if (v == cmdON15) {
						mns1.sendDO(14, true);
						lblMessage.setText(getString(R.string.lblDO15)
								+ ": ON");
					} else if (v == cmdOFF15) {
						mns1.sendDO(14, false);
						lblMessage.setText(getString(R.string.lblDO15)
								+ ": OFF");
					} else if (v == cmdON16) {
						mns1.sendDO(15, true);
						lblMessage.setText(getString(R.string.lblDO16)
								+ ": ON");
					} else if (v == cmdOFF16) {
						mns1.sendDO(15, false);
						lblMessage.setText(getString(R.string.lblDO16)
								+ ": OFF");
					} else if (v == cmdON17) {
						mns1.sendDO(16, true);
						lblMessage.setText(getString(R.string.lblDO17)
								+ ": ON");
					} else if (v == cmdOFF17) {
						mns1.sendDO(16, false);
						lblMessage.setText(getString(R.string.lblDO17)
								+ ": OFF");
					} else if (v == cmdON18) {
						mns1.sendDO(17, true);
						lblMessage.setText(getString(R.string.lblDO18)
								+ ": ON");
					} else if (v == cmdOFF18) {
						mns1.sendDO(17, false);
						lblMessage.setText(getString(R.string.lblDO18)
								+ ": OFF");
					} else if (v == cmdON19) {
						mns1.sendDO(18, true);
						lblMessage.setText(getString(R.string.lblDO19)
								+ ": ON");
					} else if (v == cmdOFF19) {
						mns1.sendDO(18, false);
						lblMessage.setText(getString(R.string.lblDO19)
								+ ": OFF");
					} else if (v == cmdON20) {
						mns1.sendDO(19, true);
						lblMessage.setText(getString(R.string.lblDO20)
								+ ": ON");
					} else if (v == cmdOFF20) {
						mns1.sendDO(19, false);
						lblMessage.setText(getString(R.string.lblDO20)
								+ ": OFF");
					}
				}
			}
		};

		Intent intent0 = getIntent();
		Uri referralUri = intent0.getData();
		// A referral URI with utm_source sets the campaign from its path. Otherwise a "referrer"
		// parameter, if present, sets the referrer.
		if (referralUri != null) {
			String source = referralUri.getQueryParameter("utm_source");
			if (source != null) {
				EasyTracker.getTracker().setCampaign(referralUri.getPath());
			} else {
				String referrer = referralUri.getQueryParameter("referrer");
				if (referrer != null) {
					EasyTracker.getTracker().setReferrer(
							referralUri.getQueryParameter("referrer"));
				}
			}
		}
		EasyTracker.getInstance().setContext(this);
		m_tracker = EasyTracker.getTracker();
		m_tracker.setSampleRate(m_dSampleRate);

		Bundle bundle1 = getIntent().getExtras();
		if (bundle1 != null) {
			m_strAction = bundle1.getString("Action", "");
		} else {
			m_strAction = "";
		}

		SharedPreferences settings = getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		// Counts launches up to 100. A stored 99 becomes 100, and from then on the value is no
		// longer written.
		int nUsageCount = settings.getInt("UsageCount", 0);
		if (nUsageCount < 100) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("UsageCount", ++nUsageCount);
			editor.commit();
		}
		Log.i("MuseClient", "nUsageCount=" + nUsageCount);

		read_conf();
		Log.i("MuseClient", "m_nUse=" + m_nUse + ", m_strMuseNameIP="
				+ m_strMuseNameIP + ", m_strIP=" + m_strIP + ", m_strHID="
				+ m_strHID);

		// Each mode needs its own address: the name IP for 0, the IP for 1 and the HID for 2. For
		// example, mode 2 with an empty HID opens s80_choose_device with Action "Revisit" and
		// kills the process.
		if ((m_nUse == 0 && m_strMuseNameIP.equals(""))
				|| (m_nUse == 1 && m_strIP.equals(""))
				|| (m_nUse == 2 && m_strHID.equals(""))) {
			Log.i("MuseClient", "no muse address, exit");
			Intent intent = new Intent();
			Bundle bundle4 = new Bundle();
			bundle4.putString("Action", "Revisit");
			intent.putExtras(bundle4);
			intent.setClass(this, s80_choose_device.class);
			startActivity(intent);
			int nPid = android.os.Process.myPid();
			android.os.Process.killProcess(nPid);
		}
		// The account in the extras is stored as HERMESID/HERMESPWD only; m_strHID and m_strHPW keep
		// the chosen device from read_conf. bundle1 is never null here, because m_strAction only
		// holds a non-empty value when bundle1 was present.
		if (m_strAction.equals("JustInstalled")) {
			Log.i("MuseClient", "JustInstalled");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("HERMESID", bundle1.getString("HermesDDSID"));
			editor.putString("HERMESPWD", bundle1.getString("HermesDDSPWD"));
			editor.commit();
		}

		m_butStop = (ImageButton) findViewById(R.id.butStop);
		m_butStop.setOnClickListener(ButtonClickListener);
		// Hidden from the start, so the stop dialog cannot be reached from this button unless it
		// is shown again.
		m_butStop.setVisibility(View.GONE);

		m_butResetHermesDDSAccount = (ImageButton) findViewById(R.id.butResetHermesDDSAccount);
		m_butResetHermesDDSAccount.setOnClickListener(ButtonClickListener);

		m_butSearch = (ImageButton) findViewById(R.id.butSearch);
		m_butSearch.setOnClickListener(ButtonClickListener);

		m_butSettings = (ImageButton) findViewById(R.id.butSettings);
		m_butSettings.setOnClickListener(ButtonClickListener);
		m_butSettings.setVisibility(View.VISIBLE);

		lblWelcome = (TextView) findViewById(R.id.lblWelcome);
		lblWelcome.setText(getString(R.string.msgGreeting_NG));

		lblMessage = (TextView) findViewById(R.id.lblMessage);
		lblMessage.setText(R.string.msgConnectToMuse_NG);

		// Text input
		frameTI1 = (LinearLayout) findViewById(R.id.frameTI1);
		lblTI1 = (TextView) findViewById(R.id.lblTI1);
		txtTI1 = (TextView) findViewById(R.id.txtTI1);
		frameTI2 = (LinearLayout) findViewById(R.id.frameTI2);
		lblTI2 = (TextView) findViewById(R.id.lblTI2);
		txtTI2 = (TextView) findViewById(R.id.txtTI2);
		frameTI3 = (LinearLayout) findViewById(R.id.frameTI3);
		lblTI3 = (TextView) findViewById(R.id.lblTI3);
		txtTI3 = (TextView) findViewById(R.id.txtTI3);
		frameTI4 = (LinearLayout) findViewById(R.id.frameTI4);
		lblTI4 = (TextView) findViewById(R.id.lblTI4);
		txtTI4 = (TextView) findViewById(R.id.txtTI4);
		frameTI5 = (LinearLayout) findViewById(R.id.frameTI5);
		lblTI5 = (TextView) findViewById(R.id.lblTI5);
		txtTI5 = (TextView) findViewById(R.id.txtTI5);
		frameTI6 = (LinearLayout) findViewById(R.id.frameTI6);
		lblTI6 = (TextView) findViewById(R.id.lblTI6);
		txtTI6 = (TextView) findViewById(R.id.txtTI6);
		frameTI7 = (LinearLayout) findViewById(R.id.frameTI7);
		lblTI7 = (TextView) findViewById(R.id.lblTI7);
		txtTI7 = (TextView) findViewById(R.id.txtTI7);
		frameTI8 = (LinearLayout) findViewById(R.id.frameTI8);
		lblTI8 = (TextView) findViewById(R.id.lblTI8);
		txtTI8 = (TextView) findViewById(R.id.txtTI8);
		frameTI9 = (LinearLayout) findViewById(R.id.frameTI9);
		lblTI9 = (TextView) findViewById(R.id.lblTI9);
		txtTI9 = (TextView) findViewById(R.id.txtTI9);
		frameTI10 = (LinearLayout) findViewById(R.id.frameTI10);
		lblTI10 = (TextView) findViewById(R.id.lblTI10);
		txtTI10 = (TextView) findViewById(R.id.txtTI10);
		frameTI11 = (LinearLayout) findViewById(R.id.frameTI11);
		lblTI11 = (TextView) findViewById(R.id.lblTI11);
		txtTI11 = (TextView) findViewById(R.id.txtTI11);
		frameTI12 = (LinearLayout) findViewById(R.id.frameTI12);
		lblTI12 = (TextView) findViewById(R.id.lblTI12);
		txtTI12 = (TextView) findViewById(R.id.txtTI12);

		// Text output
		frameTO1 = (LinearLayout) findViewById(R.id.frameTO1);
		lblTO1 = (TextView) findViewById(R.id.lblTO1);
		txtTO1 = (EditText) findViewById(R.id.txtTO1);
		cmdTO1Send = (Button) findViewById(R.id.cmdTO1Send);
		cmdTO1Send.setOnClickListener(listener_to);
		frameTO2 = (LinearLayout) findViewById(R.id.frameTO2);
		lblTO2 = (TextView) findViewById(R.id.lblTO2);
		txtTO2 = (EditText) findViewById(R.id.txtTO2);
		cmdTO2Send = (Button) findViewById(R.id.cmdTO2Send);
		cmdTO2Send.setOnClickListener(listener_to);

		// Digital input / output
		frameDIDO1 = (LinearLayout) findViewById(R.id.frameDIDO1);
		frameDIDO2 = (LinearLayout) findViewById(R.id.frameDIDO2);
		frameDIDO3 = (LinearLayout) findViewById(R.id.frameDIDO3);
		frameDIDO4 = (LinearLayout) findViewById(R.id.frameDIDO4);
		frameDIDO5 = (LinearLayout) findViewById(R.id.frameDIDO5);
		frameDIDO6 = (LinearLayout) findViewById(R.id.frameDIDO6);
		frameDIDO7 = (LinearLayout) findViewById(R.id.frameDIDO7);
		frameDIDO8 = (LinearLayout) findViewById(R.id.frameDIDO8);
		frameDIDO9 = (LinearLayout) findViewById(R.id.frameDIDO9);
		frameDIDO10 = (LinearLayout) findViewById(R.id.frameDIDO10);
		frameDIDO11 = (LinearLayout) findViewById(R.id.frameDIDO11);
		frameDIDO12 = (LinearLayout) findViewById(R.id.frameDIDO12);
		frameDIDO13 = (LinearLayout) findViewById(R.id.frameDIDO13);
		frameDIDO14 = (LinearLayout) findViewById(R.id.frameDIDO14);
		frameDIDO15 = (LinearLayout) findViewById(R.id.frameDIDO15);
		frameDIDO16 = (LinearLayout) findViewById(R.id.frameDIDO16);
		frameDIDO17 = (LinearLayout) findViewById(R.id.frameDIDO17);
		frameDIDO18 = (LinearLayout) findViewById(R.id.frameDIDO18);
		frameDIDO19 = (LinearLayout) findViewById(R.id.frameDIDO19);
		frameDIDO20 = (LinearLayout) findViewById(R.id.frameDIDO20);

		frameDO1 = (LinearLayout) findViewById(R.id.frameDO1);
		lblDO1 = (TextView) findViewById(R.id.lblDO1);
		cmdON1 = (Button) findViewById(R.id.cmdDO1on);
		cmdON1.setOnClickListener(listener_onoff);
		cmdOFF1 = (Button) findViewById(R.id.cmdDO1off);
		cmdOFF1.setOnClickListener(listener_onoff);
		frameDO2 = (LinearLayout) findViewById(R.id.frameDO2);
		lblDO2 = (TextView) findViewById(R.id.lblDO2);
		cmdON2 = (Button) findViewById(R.id.cmdDO2on);
		cmdON2.setOnClickListener(listener_onoff);
		cmdOFF2 = (Button) findViewById(R.id.cmdDO2off);
		cmdOFF2.setOnClickListener(listener_onoff);
		frameDO3 = (LinearLayout) findViewById(R.id.frameDO3);
		lblDO3 = (TextView) findViewById(R.id.lblDO3);
		cmdON3 = (Button) findViewById(R.id.cmdDO3on);
		cmdON3.setOnClickListener(listener_onoff);
		cmdOFF3 = (Button) findViewById(R.id.cmdDO3off);
		cmdOFF3.setOnClickListener(listener_onoff);
		frameDO4 = (LinearLayout) findViewById(R.id.frameDO4);
		lblDO4 = (TextView) findViewById(R.id.lblDO4);
		cmdON4 = (Button) findViewById(R.id.cmdDO4on);
		cmdON4.setOnClickListener(listener_onoff);
		cmdOFF4 = (Button) findViewById(R.id.cmdDO4off);
		cmdOFF4.setOnClickListener(listener_onoff);
		frameDO5 = (LinearLayout) findViewById(R.id.frameDO5);
		lblDO5 = (TextView) findViewById(R.id.lblDO5);
		cmdON5 = (Button) findViewById(R.id.cmdDO5on);
		cmdON5.setOnClickListener(listener_onoff);
		cmdOFF5 = (Button) findViewById(R.id.cmdDO5off);
		cmdOFF5.setOnClickListener(listener_onoff);

		frameDO6 = (LinearLayout) findViewById(R.id.frameDO6);
		lblDO6 = (TextView) findViewById(R.id.lblDO6);
		cmdON6 = (Button) findViewById(R.id.cmdDO6on);
		cmdON6.setOnClickListener(listener_onoff);
		cmdOFF6 = (Button) findViewById(R.id.cmdDO6off);
		cmdOFF6.setOnClickListener(listener_onoff);
		frameDO7 = (LinearLayout) findViewById(R.id.frameDO7);
		lblDO7 = (TextView) findViewById(R.id.lblDO7);
		cmdON7 = (Button) findViewById(R.id.cmdDO7on);
		cmdON7.setOnClickListener(listener_onoff);
		cmdOFF7 = (Button) findViewById(R.id.cmdDO7off);
		cmdOFF7.setOnClickListener(listener_onoff);
		frameDO8 = (LinearLayout) findViewById(R.id.frameDO8);
		lblDO8 = (TextView) findViewById(R.id.lblDO8);
		cmdON8 = (Button) findViewById(R.id.cmdDO8on);
		cmdON8.setOnClickListener(listener_onoff);
		cmdOFF8 = (Button) findViewById(R.id.cmdDO8off);
		cmdOFF8.setOnClickListener(listener_onoff);
		frameDO9 = (LinearLayout) findViewById(R.id.frameDO9);
		lblDO9 = (TextView) findViewById(R.id.lblDO9);
		cmdON9 = (Button) findViewById(R.id.cmdDO9on);
		cmdON9.setOnClickListener(listener_onoff);
		cmdOFF9 = (Button) findViewById(R.id.cmdDO9off);
		cmdOFF9.setOnClickListener(listener_onoff);
		frameDO10 = (LinearLayout) findViewById(R.id.frameDO10);
		lblDO10 = (TextView) findViewById(R.id.lblDO10);
		cmdON10 = (Button) findViewById(R.id.cmdDO10on);
		cmdON10.setOnClickListener(listener_onoff);
		cmdOFF10 = (Button) findViewById(R.id.cmdDO10off);
		cmdOFF10.setOnClickListener(listener_onoff);

		frameDO11 = (LinearLayout) findViewById(R.id.frameDO11);
		lblDO11 = (TextView) findViewById(R.id.lblDO11);
		cmdON11 = (Button) findViewById(R.id.cmdDO11on);
		cmdON11.setOnClickListener(listener_onoff);
		cmdOFF11 = (Button) findViewById(R.id.cmdDO11off);
		cmdOFF11.setOnClickListener(listener_onoff);
		frameDO12 = (LinearLayout) findViewById(R.id.frameDO12);
		lblDO12 = (TextView) findViewById(R.id.lblDO12);
		cmdON12 = (Button) findViewById(R.id.cmdDO12on);
		cmdON12.setOnClickListener(listener_onoff);
		cmdOFF12 = (Button) findViewById(R.id.cmdDO12off);
		cmdOFF12.setOnClickListener(listener_onoff);
		frameDO13 = (LinearLayout) findViewById(R.id.frameDO13);
		lblDO13 = (TextView) findViewById(R.id.lblDO13);
		cmdON13 = (Button) findViewById(R.id.cmdDO13on);
		cmdON13.setOnClickListener(listener_onoff);
		cmdOFF13 = (Button) findViewById(R.id.cmdDO13off);
		cmdOFF13.setOnClickListener(listener_onoff);
		frameDO14 = (LinearLayout) findViewById(R.id.frameDO14);
		lblDO14 = (TextView) findViewById(R.id.lblDO14);
		cmdON14 = (Button) findViewById(R.id.cmdDO14on);
		cmdON14.setOnClickListener(listener_onoff);
		cmdOFF14 = (Button) findViewById(R.id.cmdDO14off);
		cmdOFF14.setOnClickListener(listener_onoff);
		frameDO15 = (LinearLayout) findViewById(R.id.frameDO15);
		lblDO15 = (TextView) findViewById(R.id.lblDO15);
		cmdON15 = (Button) findViewById(R.id.cmdDO15on);
		cmdON15.setOnClickListener(listener_onoff);
		cmdOFF15 = (Button) findViewById(R.id.cmdDO15off);
		cmdOFF15.setOnClickListener(listener_onoff);

		frameDO16 = (LinearLayout) findViewById(R.id.frameDO16);
		lblDO16 = (TextView) findViewById(R.id.lblDO16);
		cmdON16 = (Button) findViewById(R.id.cmdDO16on);
		cmdON16.setOnClickListener(listener_onoff);
		cmdOFF16 = (Button) findViewById(R.id.cmdDO16off);
		cmdOFF16.setOnClickListener(listener_onoff);
		frameDO17 = (LinearLayout) findViewById(R.id.frameDO17);
		lblDO17 = (TextView) findViewById(R.id.lblDO17);
		cmdON17 = (Button) findViewById(R.id.cmdDO17on);
		cmdON17.setOnClickListener(listener_onoff);
		cmdOFF17 = (Button) findViewById(R.id.cmdDO17off);
		cmdOFF17.setOnClickListener(listener_onoff);
		frameDO18 = (LinearLayout) findViewById(R.id.frameDO18);
		lblDO18 = (TextView) findViewById(R.id.lblDO18);
		cmdON18 = (Button) findViewById(R.id.cmdDO18on);
		cmdON18.setOnClickListener(listener_onoff);
		cmdOFF18 = (Button) findViewById(R.id.cmdDO18off);
		cmdOFF18.setOnClickListener(listener_onoff);
		frameDO19 = (LinearLayout) findViewById(R.id.frameDO19);
		lblDO19 = (TextView) findViewById(R.id.lblDO19);
		cmdON19 = (Button) findViewById(R.id.cmdDO19on);
		cmdON19.setOnClickListener(listener_onoff);
		cmdOFF19 = (Button) findViewById(R.id.cmdDO19off);
		cmdOFF19.setOnClickListener(listener_onoff);
		frameDO20 = (LinearLayout) findViewById(R.id.frameDO20);
		lblDO20 = (TextView) findViewById(R.id.lblDO20);
		cmdON20 = (Button) findViewById(R.id.cmdDO20on);
		cmdON20.setOnClickListener(listener_onoff);
		cmdOFF20 = (Button) findViewById(R.id.cmdDO20off);
		cmdOFF20.setOnClickListener(listener_onoff);

		frameDI1 = (LinearLayout) findViewById(R.id.frameDI1);
		lblDI1 = (TextView) findViewById(R.id.lblDI1);
		imgDI1 = (ImageView) findViewById(R.id.imgDI1);
		frameDI2 = (LinearLayout) findViewById(R.id.frameDI2);
		lblDI2 = (TextView) findViewById(R.id.lblDI2);
		imgDI2 = (ImageView) findViewById(R.id.imgDI2);
		frameDI3 = (LinearLayout) findViewById(R.id.frameDI3);
		lblDI3 = (TextView) findViewById(R.id.lblDI3);
		imgDI3 = (ImageView) findViewById(R.id.imgDI3);
		frameDI4 = (LinearLayout) findViewById(R.id.frameDI4);
		lblDI4 = (TextView) findViewById(R.id.lblDI4);
		imgDI4 = (ImageView) findViewById(R.id.imgDI4);
		frameDI5 = (LinearLayout) findViewById(R.id.frameDI5);
		lblDI5 = (TextView) findViewById(R.id.lblDI5);
		imgDI5 = (ImageView) findViewById(R.id.imgDI5);

		frameDI6 = (LinearLayout) findViewById(R.id.frameDI6);
		lblDI6 = (TextView) findViewById(R.id.lblDI6);
		imgDI6 = (ImageView) findViewById(R.id.imgDI6);
		frameDI7 = (LinearLayout) findViewById(R.id.frameDI7);
		lblDI7 = (TextView) findViewById(R.id.lblDI7);
		imgDI7 = (ImageView) findViewById(R.id.imgDI7);
		frameDI8 = (LinearLayout) findViewById(R.id.frameDI8);
		lblDI8 = (TextView) findViewById(R.id.lblDI8);
		imgDI8 = (ImageView) findViewById(R.id.imgDI8);
		frameDI9 = (LinearLayout) findViewById(R.id.frameDI9);
		lblDI9 = (TextView) findViewById(R.id.lblDI9);
		imgDI9 = (ImageView) findViewById(R.id.imgDI9);
		frameDI10 = (LinearLayout) findViewById(R.id.frameDI10);
		lblDI10 = (TextView) findViewById(R.id.lblDI10);
		imgDI10 = (ImageView) findViewById(R.id.imgDI10);

		frameDI11 = (LinearLayout) findViewById(R.id.frameDI11);
		lblDI11 = (TextView) findViewById(R.id.lblDI11);
		imgDI11 = (ImageView) findViewById(R.id.imgDI11);
		frameDI12 = (LinearLayout) findViewById(R.id.frameDI12);
		lblDI12 = (TextView) findViewById(R.id.lblDI12);
		imgDI12 = (ImageView) findViewById(R.id.imgDI12);
		frameDI13 = (LinearLayout) findViewById(R.id.frameDI13);
		lblDI13 = (TextView) findViewById(R.id.lblDI13);
		imgDI13 = (ImageView) findViewById(R.id.imgDI13);
		frameDI14 = (LinearLayout) findViewById(R.id.frameDI14);
		lblDI14 = (TextView) findViewById(R.id.lblDI14);
		imgDI14 = (ImageView) findViewById(R.id.imgDI14);
		frameDI15 = (LinearLayout) findViewById(R.id.frameDI15);
		lblDI15 = (TextView) findViewById(R.id.lblDI15);
		imgDI15 = (ImageView) findViewById(R.id.imgDI15);

		frameDI16 = (LinearLayout) findViewById(R.id.frameDI16);
		lblDI16 = (TextView) findViewById(R.id.lblDI16);
		imgDI16 = (ImageView) findViewById(R.id.imgDI16);
		frameDI17 = (LinearLayout) findViewById(R.id.frameDI17);
		lblDI17 = (TextView) findViewById(R.id.lblDI17);
		imgDI17 = (ImageView) findViewById(R.id.imgDI17);
		frameDI18 = (LinearLayout) findViewById(R.id.frameDI18);
		lblDI18 = (TextView) findViewById(R.id.lblDI18);
		imgDI18 = (ImageView) findViewById(R.id.imgDI18);
		frameDI19 = (LinearLayout) findViewById(R.id.frameDI19);
		lblDI19 = (TextView) findViewById(R.id.lblDI19);
		imgDI19 = (ImageView) findViewById(R.id.imgDI19);
		frameDI20 = (LinearLayout) findViewById(R.id.frameDI20);
		lblDI20 = (TextView) findViewById(R.id.lblDI20);
		imgDI20 = (ImageView) findViewById(R.id.imgDI20);

		// Lays out the channels from the saved counts and names before any connection, then
		// disables the outputs until a broadcast sets m_bLogin.
		config_ui(m_nDI, m_nDO, m_nTI, m_nTO);
		disable_ui();

		m_progressDialogWaiting = new ProgressDialog(this);
		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		videoView = (LinearLayout) findViewById(R.id.layout_VideoView);
		videoView.setOnTouchListener(lsnrMain);
		videoView2 = (FrameLayout) findViewById(R.id.layout_VideoView2);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		thredshold_W = screenWidth / 5;

		m_layoutByHermesDDS = (LinearLayout) findViewById(R.id.layoutByHermesDDS);
		m_layoutByIPAddress = (LinearLayout) findViewById(R.id.layoutByIPAddress);
		m_layoutByAutoDiscovery = (LinearLayout) findViewById(R.id.layoutByAutoDiscovery);

		m_layoutByLogin = (LinearLayout) findViewById(R.id.layoutByLogin);

		// By IP Address
		m_layoutByIPAddress.setOnTouchListener(lsnrMain);
		m_IPAddress_Scroll = (ScrollView) findViewById(R.id.IPAddress_Scroll);
		m_IPAddress_Scroll.setOnTouchListener(lsnrMain);

		m_editIP = (EditText) findViewById(R.id.editIP);
		m_edtSvrPort = (EditText) findViewById(R.id.edtSvrPort);

		m_lvHermesDDS = (ListView) findViewById(R.id.listHermesDDS);
		m_lvAutoDiscovery = (ListView) findViewById(R.id.listAutoDiscovery);
		m_lvIPDirect = (ListView) findViewById(R.id.IPlistView);

		m_btnCh1 = (Button) findViewById(R.id.Ch1);
		m_btnCh2 = (Button) findViewById(R.id.Ch2);
		m_btnCh3 = (Button) findViewById(R.id.Ch3);
		m_btnCh4 = (Button) findViewById(R.id.Ch4);
		m_btnCh5 = (Button) findViewById(R.id.Ch5);
		m_btnCh6 = (Button) findViewById(R.id.Ch6);
		m_btnCh7 = (Button) findViewById(R.id.Ch7);
		m_btnCh8 = (Button) findViewById(R.id.Ch8);
		m_btnCh9 = (Button) findViewById(R.id.Ch9);
		m_btnCh10 = (Button) findViewById(R.id.Ch10);
		m_btnCh11 = (Button) findViewById(R.id.Ch11);
		m_btnCh12 = (Button) findViewById(R.id.Ch12);
		m_btnCh13 = (Button) findViewById(R.id.Ch13);
		m_btnCh14 = (Button) findViewById(R.id.Ch14);
		m_btnCh15 = (Button) findViewById(R.id.Ch15);
		m_btnCh16 = (Button) findViewById(R.id.Ch16);

		// Only channels 1 to 4 are shown
		m_btnCh5.setVisibility(View.GONE);
		m_btnCh6.setVisibility(View.GONE);
		m_btnCh7.setVisibility(View.GONE);
		m_btnCh8.setVisibility(View.GONE);

		m_btnCh9.setVisibility(View.GONE);
		m_btnCh10.setVisibility(View.GONE);
		m_btnCh11.setVisibility(View.GONE);
		m_btnCh12.setVisibility(View.GONE);

		m_btnCh13.setVisibility(View.GONE);
		m_btnCh14.setVisibility(View.GONE);
		m_btnCh15.setVisibility(View.GONE);
		m_btnCh16.setVisibility(View.GONE);

		surfaceView = (SurfaceView) findViewById(R.id.sur_video);

		txt_HermesIDEdit = (EditText) findViewById(R.id.HermesIDEdit);

		txt_txtUserPwd = (EditText) findViewById(R.id.txtUserPwd);

		m_layoutProgressBar = (LinearLayout) findViewById(R.id.layoutProgressBar);
		m_layoutProgressBar2 = (LinearLayout) findViewById(R.id.layoutProgressBar2);
		m_layoutLoginFailed = (LinearLayout) findViewById(R.id.layoutLoginFailed);

		m_layoutViewControl = (LinearLayout) findViewById(R.id.layoutViewControl);

		layout_videoPart = (LinearLayout) findViewById(R.id.Vedioview);

		// Tapping the video surface shows or hides the view control bar.
		surfaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_layoutViewControl.getVisibility() == LinearLayout.GONE) {
					m_layoutViewControl.setVisibility(LinearLayout.VISIBLE);
				} else {
					m_layoutViewControl.setVisibility(LinearLayout.GONE);
				}
			}
		});

		m_butShowVideo = (ImageButton) findViewById(R.id.butShowVideo);
		m_butShowVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows or hides the video part. The icon is chosen from IsImageShow.
				if (layout_videoPart.getVisibility() == LinearLayout.GONE) {
					layout_videoPart.setVisibility(LinearLayout.VISIBLE);
				} else {
					layout_videoPart.setVisibility(LinearLayout.GONE);
				}
				if (IsImageShow) {
					m_butShowVideo
							.setImageResource(R.drawable.ic_watch_video_unselected);
				} else {
					m_butShowVideo
							.setImageResource(R.drawable.ic_watch_video_selected);
				}
			}
		});

		m_butOK = (Button) findViewById(R.id.butOK);
		m_butOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
				}
				Login();
			}
		});

		// use ip directly to evStream
		m_UseDirectIP = (Button) findViewById(R.id.UseDirectIP);
		m_UseDirectIP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Takes the typed IP and opens the login panel. Login reads the port from
				// m_edtSvrPort.
				m_strIP_ev = m_editIP.getText().toString();
				txt_HermesIDEdit.setEnabled(true);
				m_layoutByLogin.setVisibility(LinearLayout.VISIBLE);
			}
		});

		m_lvHermesDDS
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parentView,
							View selectedView, int position, long id) {
						// Ignored while the login panel is open or when the row's owner text is
						// empty, as it is in the placeholder rows.
						DeviceList_Adapter.DeviceHolder holder = (DeviceList_Adapter.DeviceHolder) selectedView
								.getTag();

						if (!(m_layoutByLogin.getVisibility() == View.VISIBLE)) {
							if (holder.Owner.getText().toString()
									.equalsIgnoreCase("")) {
								return;
							} else {
								m_strOwner = holder.owner_string;
								m_strDeviceName = holder.deviceName_string;
								accountString = holder.Owner.getText()
										.toString();
								int pos = holder._position;
								// Reset the background of the previously selected row
								if (m_nSelectedHDevice != -1
										&& pre_view != null) {
									pre_view.setBackgroundColor(Color.BLACK);
									Log.d(tag, "pre_view set to black"
											+ ", m_nSelectedHDevice = "
											+ m_nSelectedHDevice);
								}
								pre_view = selectedView;
								selectedView.setBackgroundColor(Color.DKGRAY);
								m_nSelectedHDevice = position;
								Log.d(tag, "pre_view != view"
										+ ", m_nSelectedHDevice = "
										+ m_nSelectedHDevice);
								// The row position indexes device_Type_List_HDDS. Type "2" or "7"
								// prefills "admin" and leaves it editable; any other type locks
								// the field to "user".
								if (device_Type_List_HDDS.get(position).equals(
										"2")
										|| device_Type_List_HDDS.get(position)
												.equals("7")) {
									txt_HermesIDEdit.setText("admin");
									txt_HermesIDEdit.setEnabled(true);
								} else {
									txt_HermesIDEdit.setText("user");
									txt_HermesIDEdit.setEnabled(false);
								}

								m_layoutByLogin
										.setVisibility(LinearLayout.VISIBLE);
								Log.d(tag, "view : " + selectedView.toString());
								Log.d(tag, "position : " + position);
								Log.d(tag, "pos:" + pos);
								Log.d(tag, m_strOwner);
								Log.d(tag, m_strDeviceName);
							}
						}
					}

				});
		m_lvHermesDDS.setOnTouchListener(lsnrMain);

		m_lvAutoDiscovery
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentView,
							View selectedView, int position, long id) {
						DeviceList_Adapter.DeviceHolder holder = (DeviceList_Adapter.DeviceHolder) selectedView
								.getTag();

						if (!(m_layoutByLogin.getVisibility() == View.VISIBLE)) {
							if (holder.Owner.getText().toString()
									.equalsIgnoreCase("")) {
								return;
							} else {
								m_strOwner = holder.Owner.getText().toString();
								// Remove port string
								String DevName[] = holder.DeviceName.getText()
										.toString().split(":");
								m_strIP_ev = DevName[0];
								Log.i(tag, "檢查,選擇m_strIP_ev=" + m_strIP_ev);
								accountString = "";
								// Overwrites the process-wide port. Login later replaces it again
								// with the text of m_edtSvrPort.
								g_strServerPort = DevName[1];
								m_editIP.setText(m_strIP_ev);
								m_edtSvrPort.setText(g_strServerPort);
								// Reset the background of the previously selected row
								if (m_nSelectedADDevice != -1
										&& pre_view != null) {
									pre_view.setBackgroundColor(Color.BLACK);
									Log.d(tag, "pre_view set to black"
											+ ", m_nSelectedADDevice = "
											+ m_nSelectedADDevice);
								}
								pre_view = selectedView;
								selectedView.setBackgroundColor(Color.DKGRAY);
								m_nSelectedADDevice = position;
								Log.d(tag, "pre_view != view"
										+ ", m_nSelectedADDevice = "
										+ m_nSelectedADDevice);
								// Type "30" prefills "admin" and leaves it editable; any other
								// type locks the field to "user".
								if (device_Type_List.get(position).equals("30")) {
									txt_HermesIDEdit.setText("admin");
									txt_HermesIDEdit.setEnabled(true);
								} else {
									txt_HermesIDEdit.setText("user");
									txt_HermesIDEdit.setEnabled(false);
								}
								m_layoutByLogin
										.setVisibility(LinearLayout.VISIBLE);
							}
						}

					}

				});
		m_lvAutoDiscovery.setOnTouchListener(lsnrMain);

		m_lvIPDirect
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parentView,
							View selectedView, int position, long id) {
						TextView tag = (TextView) selectedView.getTag();
					}
				});

		m_txtvInfo = (TextView) findViewById(R.id.txtInfo);

		// Runs after prefs and m_edtSvrPort are set, because it uses the credential store and
		// writes the saved port into that field.
		load_settings();

		m_butShowVideo
				.setImageResource(R.drawable.ic_watch_video_selected);
		videoView.setVisibility(LinearLayout.VISIBLE);
		videoView2.setVisibility(LinearLayout.GONE);

		m_layoutByLogin.setVisibility(LinearLayout.GONE);
		m_layoutProgressBar.setVisibility(LinearLayout.GONE);
		m_layoutLoginFailed.setVisibility(LinearLayout.GONE);
		// Initial Device type list
		if (device_Type_List == null)
			device_Type_List = new ArrayList<String>();
		if (device_Type_List_HDDS == null)
			device_Type_List_HDDS = new ArrayList<String>();

		// Both spinners are made non-cancelable, so the user cannot dismiss them while the SDK
		// starts or shuts down.
		initSDKProgDialog = new ProgressDialog(this);
		initSDKProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		initSDKProgDialog.setCancelable(false);
		initSDKProgDialog.setMessage(getString(R.string.lblload) + '.' + '.'
				+ '.');

		clearSDKProgDialog = new ProgressDialog(this);
		clearSDKProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		clearSDKProgDialog.setCancelable(false);
		clearSDKProgDialog.setMessage(getString(R.string.lblclose) + '.' + '.'
				+ '.');
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		Log.i("MuseClient", "onStart()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("MuseClient", "onRestart()");
		// Going back to the screen re-enables the device load in ChildThread and rereads the saved
		// connection.
		m_Backflag = false;
		read_conf();
		// Same address check as in onCreate. Here a missing address kills the process without
		// opening another screen.
		if ((m_nUse == 0 && m_strMuseNameIP.equals(""))
				|| (m_nUse == 1 && m_strIP.equals(""))
				|| (m_nUse == 2 && m_strHID.equals(""))) {
			Log.i("MuseClient", "no muse address, exit");
			int nPid = android.os.Process.myPid();
			android.os.Process.killProcess(nPid);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the notification count and records this screen as the last activity each time it
		// comes to the front.
		SharedPreferences.Editor editor = getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE)
				.edit();
		editor.putInt(SHARED_MSG_NUM_NOTIFICATION, 0);
		editor.putString("LastActivity", "MuseClientActivity");
		editor.commit();

		try {
			Log.i("MuseClient", "onResume() -- Start MuseNetworkServide1...");
			Intent intent1 = new Intent(this, MuseNetworkService1.class);
			// The service is started and then bound, so it keeps running after unbinding. Any
			// exception here is logged and skipped.
			startService(intent1);
			IntentFilter filter1 = new IntentFilter(
					"IOT Receiving Service 1");
			registerReceiver(receiver1, filter1);
			bindService(intent1, serviceConnection1, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.i("MuseClient","onResume() -- NetworkServer is not ready, pass.");
			e.printStackTrace();
		}

		Log.i("MuseClient", "onResume() 檢查GetInSettings=" + GetInSettings
				+ ",isForeground=" + isForeground + ",autoLogin" + autoLogin);

		// Coming back from Settings: both branches keep logining_flag as it was, and no login is
		// started.
		if (GetInSettings) // 直接回復繼續
		{
			GetInSettings = false;
			if (logining_flag) {
				logining_flag = true;
			} else {
				logining_flag = false;
			}
		} else {
			logining_flag = false;
			// Runs only on the first resume after onStop, because isForeground stays true until
			// onStop clears it.
			if (!isForeground) {
				if (autoLogin) {

					load_settings();
					// 比較SHARED_HISB_HID判斷是否開始連線
					SharedPreferences settings = getSharedPreferences(
							SETTING_PREF, Context.MODE_PRIVATE);
					String strHisbHid = settings
							.getString(SHARED_HISB_HID, "");
					Log.i(tag, "超級檢查,讀出SHARED_HISB_HID=" + strHisbHid);

					// HermesDDS mode without a saved owner: skip the login and show the failed
					// layout. logining_flag is set so a back press is not held up.
					if (strHisbHid.equals("") && m_nUse == 2) {
						logining_flag = true;
						m_bLoginStatus = false;

			    		videoView.setVisibility(View.GONE);
			    		videoView2.setVisibility(View.GONE);
			    		m_layoutByLogin.setVisibility(View.GONE);
			    		m_layoutLoginFailed.setVisibility(View.VISIBLE);
					} else if (!SDKInterface.isInit) {
						if (!initSDKProgDialog.isShowing()) {
							initSDKProgDialog.show();
							videoView.setVisibility(View.GONE);
							m_layoutByLogin.setVisibility(View.GONE);
							m_layoutProgressBar2.setVisibility(View.VISIBLE);
						}

						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i("", "檢查 onresume isInit");
								// The application object serves as the SDK, so it is cast and
								// stored in Common before the proxy settings are filled in.
								Common.m_pSDK = (SDKInterface) getApplicationContext();

								String strCliIP = getString(R.string.sysLOCAL_IP);
								String strCliPort = getString(R.string.sysLOCAL_COMM_PORT_UASERVER_eV);

								Common.m_pSDK.m_szLocalProxyIP = strCliIP;
								Common.m_pSDK.m_szLocalProxyPort = strCliPort;
								// sdk config file path
								SDKInterface.configPath = g_activityMuseClient
										.getExternalCacheDir().toString()
										+ "/";
								Common.m_pSDK.InitSDK();

								try {
									// The SDK gets a fixed 5 s after InitSDK before Login is
									// posted. No check is made that it is ready.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Log.i("", "檢查 onresume isInit 結束");

								// The message is taken from handler, but sendMessage on
								// handler_InitSDK makes handler_InitSDK its target.
								Message msg = handler.obtainMessage();
								msg.what = 0;
								handler_InitSDK.sendMessage(msg);
							}
						});

						thread.start();
					} else {
						// The SDK is already running, so Login is called at once on the UI thread.
						Login();
					}
				} else {
					// Without auto-login, the picker page saved in m_nPage is shown.
					if (m_nPage == 0) {
						currentLayout = layoutType.HermesDDS;
						changeLayout(currentLayout);
					} else if (m_nPage == 1) {
						currentLayout = layoutType.Local_search;
						changeLayout(currentLayout);
					} else if (m_nPage == 2) {
						currentLayout = layoutType.IP_address;
						changeLayout(currentLayout);
					}
				}
				
				// to prevent autoLogin more than once, isForeground tells whether only the page is changing
				isForeground=true;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("MuseClient", "onPause()");
		// Saves the connection, counts and names each time the screen leaves the front.
		write_conf();
	}

	/**
	 * Unless Settings is opening, the SDK is released, which includes a 1 s sleep on the UI
	 * thread, and the picker view is restored for the next resume.
	 */
	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);

		if (!GetInSettings) // 進入settings時不釋放資源
		{
			ReleaseResource();

			videoView.setVisibility(View.VISIBLE);
			videoView2.setVisibility(View.GONE);
			m_layoutByLogin.setVisibility(View.GONE);
			m_layoutProgressBar.setVisibility(View.GONE);

			// to prevent autoLogin more than once, isForeground tells whether only the page is changing
			isForeground=false;
		}
		super.onStop();
		Log.i("MuseClient", "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the login fields first. The service is unbound only if the binding completed.
		save_settings();
		Log.i("MuseClient", "onDestroy()");

		if (mns1 != null){
			unbindService(serviceConnection1); // ---unbind from the service---
			unregisterReceiver(receiver1);
				
			// With retain-connection off, the service is stopped, and the process exits unless a
			// reset or search cleared m_bExit.
			if (m_bRetainConnection == false)
			{
					mns1.stopSelf(); // ---stop the service---
				
					if (m_bExit){
						System.exit(0);
					}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The first change locks the opposite of the new orientation: landscape locks portrait and
		// portrait locks landscape. Later changes reapply that same lock.
		if (m_nOrientation == -1) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		this.setRequestedOrientation(m_nOrientation);
	}

	/**
	 * Loads the connection, counts and names from the preference file. Ports default to "8021",
	 * counts to 0 and retain-connection to true.
	 */
	private void read_conf() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		m_nUse = settings.getInt(SHARED_MSG_USE, 0);
		m_strMuseName = settings.getString(SHARED_MSG_NAME, "");
		m_strMuseNameIP = settings.getString(SHARED_MSG_NAME_IP, "");
		m_strMuseNamePort = settings.getString(SHARED_MSG_NAME_PORT, "8021");
		m_strMuseNamePassword = settings.getString(SHARED_MSG_NAME_PASSWORD, "");
		m_strIP = settings.getString(SHARED_MSG_IP, "");
		m_strPort = settings.getString(SHARED_MSG_PORT, "8021");
		m_strPassword = settings.getString(SHARED_MSG_PASSWORD, "");
		m_strHID = settings.getString(SHARED_MSG_HID, "");
		m_strHNAME = settings.getString(SHARED_MSG_HNAME, "");
		m_strHPW = settings.getString(SHARED_MSG_HPW, "");

		m_nDI = settings.getInt(SHARED_MSG_DI, 0);
		m_nDO = settings.getInt(SHARED_MSG_DO, 0);
		m_nTI = settings.getInt(SHARED_MSG_TI, 0);
		m_nTO = settings.getInt(SHARED_MSG_TO, 0);

		m_strNameMapping_DI = settings.getString(SHARED_MSG_NAME_MAPPING_DI, "");
		m_strNameMapping_DO = settings.getString(SHARED_MSG_NAME_MAPPING_DO, "");
		m_strNameMapping_TI = settings.getString(SHARED_MSG_NAME_MAPPING_TI, "");
		m_strNameMapping_TO = settings.getString(SHARED_MSG_NAME_MAPPING_TO, "");

		m_bRetainConnection = settings.getBoolean(SHARED_SETTING_RETAIN_CONNECTION, true);
	}
	/**
	 * Writes back only the fields this screen changes. The name IP, port and password, and the
	 * retain flag, are left untouched.
	 */
	private void write_conf() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
			settings.edit()
			.putInt(SHARED_MSG_USE, m_nUse)
			.putString(SHARED_MSG_NAME, m_strMuseName)
			.putString(SHARED_MSG_IP, m_strIP)
			.putString(SHARED_MSG_PORT, m_strPort)
			.putString(SHARED_MSG_PASSWORD, m_strPassword)
			.putString(SHARED_MSG_HID, m_strHID)
			.putString(SHARED_MSG_HNAME, m_strHNAME)
			.putString(SHARED_MSG_HPW, m_strHPW)
	
			.putInt(SHARED_MSG_DI, m_nDI)
			.putInt(SHARED_MSG_DO, m_nDO)
			.putInt(SHARED_MSG_TI, m_nTI)
			.putInt(SHARED_MSG_TO, m_nTO)
	
			.putString(SHARED_MSG_NAME_MAPPING_DI, m_strNameMapping_DI)
			.putString(SHARED_MSG_NAME_MAPPING_DO, m_strNameMapping_DO)
			.putString(SHARED_MSG_NAME_MAPPING_TI, m_strNameMapping_TI)
			.putString(SHARED_MSG_NAME_MAPPING_TO, m_strNameMapping_TO)
			.putString("LastActivity", "MuseClientActivity")
			.commit();
	}

	/**
	 * Clears the saved connection, counts and names, and resets the usage count to 0. Ports and
	 * the HISB keys are kept.
	 */
	private void clear_connection_settings() {
		Log.i("MuseClient", "clear_connection_settings()");
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		settings.edit()
			.putInt("UsageCount", 0)
			.putInt(SHARED_MSG_USE, 0)
			.putString(SHARED_MSG_NAME, "")
			.putString(SHARED_MSG_NAME_IP, "")
			.putString(SHARED_MSG_IP, "")
			.putString(SHARED_MSG_PASSWORD, "")
			.putString(SHARED_MSG_HID, "")
			.putString(SHARED_MSG_HNAME, "")
			.putString(SHARED_MSG_HPW, "")
			.putString("OWNERID", "")
			.putInt(SHARED_MSG_DI, 0)
			.putInt(SHARED_MSG_DO, 0)
			.putInt(SHARED_MSG_TI, 0)
			.putInt(SHARED_MSG_TO, 0)
			.putString(SHARED_MSG_NAME_MAPPING_DI, "")
			.putString(SHARED_MSG_NAME_MAPPING_DO, "")
			.putString(SHARED_MSG_NAME_MAPPING_TI, "")
			.putString(SHARED_MSG_NAME_MAPPING_TO, "")
			.putString("LastActivity", "")
			.commit();
		}

	/**
	 * For each group, slot n is shown when its count is at least n. Its label is the nth '|'
	 * separated name, or the default string when that name is missing or empty.
	 */
	private void config_ui(int v_nDI, int v_nDO, int v_nTI, int v_nTO) {

		String[] arrayTmp;

		Log.i("", "in config_ui(), DI=" + v_nDI +
				", DO=" + v_nDO +
				", TI=" + v_nTI +
				", TO=" + v_nTO );

		/*###################################
		 * TI
		 ###################################*/

		Log.i("MuseClient", "m_strNameMapping_TI=" + m_strNameMapping_TI);

		// The pipe is escaped because split takes a regex. For example, "Door||Lamp|" splits to
		// ["Door", "", "Lamp"] with trailing empties dropped, so TI2 gets the default label.
		arrayTmp = m_strNameMapping_TI.split("\\|");

		if (v_nTI >= 1) {
			frameTI1.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
				lblTI1.setText(arrayTmp[0]);
			} else {
				lblTI1.setText(getString(R.string.lblTI1));
			}
		} else {
			frameTI1.setVisibility(View.GONE);
		}

		if (v_nTI >= 2) {
			frameTI2.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
				lblTI2.setText(arrayTmp[1]);
			} else {
				lblTI2.setText(getString(R.string.lblTI2));
			}
		} else {
			frameTI2.setVisibility(View.GONE);
		}

		if (v_nTI >= 3) {
			frameTI3.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 3 && arrayTmp[2] != null && !arrayTmp[2].equals("")) {
				lblTI3.setText(arrayTmp[2]);
			} else {
				lblTI3.setText(getString(R.string.lblTI3));
			}
		} else {
			frameTI3.setVisibility(View.GONE);
		}

		if (v_nTI >= 4) {
			frameTI4.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 4 && arrayTmp[3] != null && !arrayTmp[3].equals("")) {
				lblTI4.setText(arrayTmp[3]);
			} else {
				lblTI4.setText(getString(R.string.lblTI4));
			}
		} else {
			frameTI4.setVisibility(View.GONE);
		}

		if (v_nTI >= 5) {
			frameTI5.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 5 && arrayTmp[4] != null && !arrayTmp[4].equals("")) {
				lblTI5.setText(arrayTmp[4]);
			} else {
				lblTI5.setText(getString(R.string.lblTI5));
			}
		} else {
			frameTI5.setVisibility(View.GONE);
		}

		if (v_nTI >= 6) {
			frameTI6.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 6 && arrayTmp[5] != null && !arrayTmp[5].equals("")) {
				lblTI6.setText(arrayTmp[5]);
			} else {
				lblTI6.setText(getString(R.string.lblTI6));
			}
		} else {
			frameTI6.setVisibility(View.GONE);
		}

		if (v_nTI >= 7) {
			frameTI7.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 7 && arrayTmp[6] != null && !arrayTmp[6].equals("")) {
				lblTI7.setText(arrayTmp[6]);
			} else {
				lblTI7.setText(getString(R.string.lblTI7));
			}
		} else {
			frameTI7.setVisibility(View.GONE);
		}

		if (v_nTI >= 8) {
			frameTI8.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 8 && arrayTmp[7] != null && !arrayTmp[7].equals("")) {
				lblTI8.setText(arrayTmp[7]);
			} else {
				lblTI8.setText(getString(R.string.lblTI8));
			}
		} else {
			frameTI8.setVisibility(View.GONE);
		}

		if (v_nTI >= 9) {
			frameTI9.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 9 && arrayTmp[8] != null && !arrayTmp[8].equals("")) {
				lblTI9.setText(arrayTmp[8]);
			} else {
				lblTI9.setText(getString(R.string.lblTI9));
			}
		} else {
			frameTI9.setVisibility(View.GONE);
		}

		if (v_nTI >= 10) {
			frameTI10.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 10 && arrayTmp[9] != null && !arrayTmp[9].equals("")) {
				lblTI10.setText(arrayTmp[9]);
			} else {
				lblTI10.setText(getString(R.string.lblTI10));
			}
		} else {
			frameTI10.setVisibility(View.GONE);
		}

		if (v_nTI >= 11) {
			frameTI11.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 11 && arrayTmp[10] != null && !arrayTmp[10].equals("")) {
				lblTI11.setText(arrayTmp[10]);
			} else {
				lblTI11.setText(getString(R.string.lblTI11));
			}
		} else {
			frameTI11.setVisibility(View.GONE);
		}

		if (v_nTI >= 12) {
			frameTI12.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 12 && arrayTmp[11] != null && !arrayTmp[11].equals("")) {
				lblTI12.setText(arrayTmp[11]);
			} else {
				lblTI12.setText(getString(R.string.lblTI12));
			}
		} else {
			frameTI12.setVisibility(View.GONE);
		}

		/*###################################
		 * TO
		 ###################################*/

		Log.i("MuseClient", "m_strNameMapping_TO=" + m_strNameMapping_TO);

		arrayTmp = m_strNameMapping_TO.split("\\|");

		if (v_nTO >= 1) {
			frameTO1.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
				lblTO1.setText(arrayTmp[0]);
			} else {
				lblTO1.setText(getString(R.string.lblTO1));
			}
		} else {
			frameTO1.setVisibility(View.GONE);
		}
		// TO slot 2 sets its label before showing the frame. Slots above the count are removed
		// with GONE.
		if (v_nTO >= 2) {

			if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
				lblTO2.setText(arrayTmp[1]);
			} else {
				lblTO2.setText(getString(R.string.lblTO2));
			}

			frameTO2.setVisibility(View.VISIBLE);
		} else {
			frameTO2.setVisibility(View.GONE);
		}

		/*###################################
		 * DO
		 ###################################*/

		Log.i("MuseClient", "m_strNameMapping_DO=" + m_strNameMapping_DO);

		arrayTmp = m_strNameMapping_DO.split("\\|");
		Log.i("MuseClient", "arrayTmp.length=" + arrayTmp.length);

		// DO1 is also shown when no I/O is present at all
		if (v_nDO < 1 && ((v_nDI == 0 & v_nDO == 0) == false ||
		v_nTO != 0 || v_nTI != 0)) {
			frameDO1.setVisibility( View.INVISIBLE);
		} else {

			frameDO1.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
				lblDO1.setText(arrayTmp[0]);
			} else {
				lblDO1.setText(getString(R.string.lblDO1));
			}
		}

		// DO slots above the count become INVISIBLE rather than GONE, keeping DI n beside DO n in
		// the shared row.
		if (v_nDO >= 2) {
			frameDO2.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
				lblDO2.setText(arrayTmp[1]);
			} else {
				lblDO2.setText(getString(R.string.lblDO2));
			}
		} else {
			frameDO2.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 3) {
			frameDO3.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 3 && arrayTmp[2] != null && !arrayTmp[2].equals("")) {
				lblDO3.setText(arrayTmp[2]);
			} else {
				lblDO3.setText(getString(R.string.lblDO3));
			}
		} else {
			frameDO3.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 4) {

			if (arrayTmp.length >= 4 && arrayTmp[3] != null && !arrayTmp[3].equals("")) {
				lblDO4.setText(arrayTmp[3]);
			} else {
				lblDO4.setText(getString(R.string.lblDO4));
			}

			frameDO4.setVisibility( View.VISIBLE);
		} else {
			frameDO4.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 5) {
			frameDO5.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 5 && arrayTmp[4] != null && !arrayTmp[4].equals("")) {
				lblDO5.setText(arrayTmp[4]);
			} else {
				lblDO5.setText(getString(R.string.lblDO5));
			}
		} else {
			frameDO5.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 6) {
			frameDO6.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 6 && arrayTmp[5] != null && !arrayTmp[5].equals("")) {
				lblDO6.setText(arrayTmp[5]);
			} else {
				lblDO6.setText(getString(R.string.lblDO6));
			}
		} else {
			frameDO6.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 7) {
			frameDO7.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 7 && arrayTmp[6] != null && !arrayTmp[6].equals("")) {
				lblDO7.setText(arrayTmp[6]);
			} else {
				lblDO7.setText(getString(R.string.lblDO7));
			}
		} else {
			frameDO7.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 8) {
			frameDO8.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 8 && arrayTmp[7] != null && !arrayTmp[7].equals("")) {
				lblDO8.setText(arrayTmp[7]);
			} else {
				lblDO8.setText(getString(R.string.lblDO8));
			}
		} else {
			frameDO8.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 9) {
			frameDO9.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 9 && arrayTmp[8] != null && !arrayTmp[8].equals("")) {
				lblDO9.setText(arrayTmp[8]);
			} else {
				lblDO9.setText(getString(R.string.lblDO9));
			}
		} else {
			frameDO9.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 10) {
			frameDO10.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 10 && arrayTmp[9] != null && !arrayTmp[9].equals("")) {
				lblDO10.setText(arrayTmp[9]);
			} else {
				lblDO10.setText(getString(R.string.lblDO10));
			}
		} else {
			frameDO10.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 11) {
			frameDO11.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 11 && arrayTmp[10] != null && !arrayTmp[10].equals("")) {
				lblDO11.setText(arrayTmp[10]);
			} else {
				lblDO11.setText(getString(R.string.lblDO11));
			}
		} else {
			frameDO11.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 12) {
			frameDO12.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 12 && arrayTmp[11] != null && !arrayTmp[11].equals("")) {
				lblDO12.setText(arrayTmp[11]);
			} else {
				lblDO12.setText(getString(R.string.lblDO12));
			}
		} else {
			frameDO12.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 13) {
			frameDO13.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 13 && arrayTmp[12] != null && !arrayTmp[12].equals("")) {
				lblDO13.setText(arrayTmp[12]);
			} else {
				lblDO13.setText(getString(R.string.lblDO13));
			}
		} else {
			frameDO13.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 14) {
			frameDO14.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 14 && arrayTmp[13] != null && !arrayTmp[13].equals("")) {
				lblDO14.setText(arrayTmp[13]);
			} else {
				lblDO14.setText(getString(R.string.lblDO14));
			}
		} else {
			frameDO14.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 15) {
			frameDO15.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 15 && arrayTmp[14] != null && !arrayTmp[14].equals("")) {
				lblDO15.setText(arrayTmp[14]);
			} else {
				lblDO15.setText(getString(R.string.lblDO15));
			}
		} else {
			frameDO15.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 16) {
			frameDO16.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 16 && arrayTmp[15] != null && !arrayTmp[15].equals("")) {
				lblDO16.setText(arrayTmp[15]);
			} else {
				lblDO16.setText(getString(R.string.lblDO16));
			}
		} else {
			frameDO16.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 17) {
			frameDO17.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 17 && arrayTmp[16] != null && !arrayTmp[16].equals("")) {
				lblDO17.setText(arrayTmp[16]);
			} else {
				lblDO17.setText(getString(R.string.lblDO17));
			}
		} else {
			frameDO17.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 18) {
			frameDO18.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 18 && arrayTmp[17] != null && !arrayTmp[17].equals("")) {
				lblDO18.setText(arrayTmp[17]);
			} else {
				lblDO18.setText(getString(R.string.lblDO18));
			}
		} else {
			frameDO18.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 19) {
			frameDO19.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 19 && arrayTmp[18] != null && !arrayTmp[18].equals("")) {
				lblDO19.setText(arrayTmp[18]);
			} else {
				lblDO19.setText(getString(R.string.lblDO19));
			}
		} else {
			frameDO19.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 20) {
			frameDO20.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 20 && arrayTmp[19] != null && !arrayTmp[19].equals("")) {
				lblDO20.setText(arrayTmp[19]);
			} else {
				lblDO20.setText(getString(R.string.lblDO20));
			}
		} else {
			frameDO20.setVisibility(View.INVISIBLE);
		}

		// With no inputs the whole DI column is removed. Otherwise slots above the count become
		// INVISIBLE.
		if (v_nDI == 0) {
			frameDI1.setVisibility(View.GONE);
			frameDI2.setVisibility(View.GONE);
			frameDI3.setVisibility(View.GONE);
			frameDI4.setVisibility(View.GONE);
			frameDI5.setVisibility(View.GONE);
			frameDI6.setVisibility(View.GONE);
			frameDI7.setVisibility(View.GONE);
			frameDI8.setVisibility(View.GONE);
			frameDI9.setVisibility(View.GONE);
			frameDI10.setVisibility(View.GONE);
			frameDI11.setVisibility(View.GONE);
			frameDI12.setVisibility(View.GONE);
			frameDI13.setVisibility(View.GONE);
			frameDI14.setVisibility(View.GONE);
			frameDI15.setVisibility(View.GONE);
			frameDI16.setVisibility(View.GONE);
			frameDI17.setVisibility(View.GONE);
			frameDI18.setVisibility(View.GONE);
			frameDI19.setVisibility(View.GONE);
			frameDI20.setVisibility(View.GONE);
		} else {

			Log.i("MuseClient", "m_strNameMapping_DI=" + m_strNameMapping_DI);

			// The DI names are split only when there are inputs, so arrayTmp still holds the DO
			// names if this branch is skipped.
			arrayTmp = m_strNameMapping_DI.split("\\|");
			Log.i("MuseClient", "arrayTmp.length=" + arrayTmp.length);

			if (v_nDI >= 1) {
				frameDI1.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
					lblDI1.setText(arrayTmp[0]);
				} else {
					lblDI1.setText(getString(R.string.lblDI1));
				}
			} else {
				frameDI1.setVisibility( View.INVISIBLE);
			}

			if (v_nDI >= 2) {
				frameDI2.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
					lblDI2.setText(arrayTmp[1]);
				} else {
					lblDI2.setText(getString(R.string.lblDI2));
				}
			} else {
				frameDI2.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 3) {
				frameDI3.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 3 && arrayTmp[2] != null && !arrayTmp[2].equals("")) {
					lblDI3.setText(arrayTmp[2]);
				} else {
					lblDI3.setText(getString(R.string.lblDI3));
				}
			} else {
				frameDI3.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 4) {
				frameDI4.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 4 && arrayTmp[3] != null && !arrayTmp[3].equals("")) {
					lblDI4.setText(arrayTmp[3]);
				} else {
					lblDI4.setText(getString(R.string.lblDI4));
				}
			} else {
				frameDI4.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 5) {
				frameDI5.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 5 && arrayTmp[4] != null && !arrayTmp[4].equals("")) {
					lblDI5.setText(arrayTmp[4]);
				} else {
					lblDI5.setText(getString(R.string.lblDI5));
				}
			} else {
				frameDI5.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 6) {
				frameDI6.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 6 && arrayTmp[5] != null && !arrayTmp[5].equals("")) {
					lblDI6.setText(arrayTmp[5]);
				} else {
					lblDI6.setText(getString(R.string.lblDI6));
				}
			} else {
				frameDI6.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 7) {
				frameDI7.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 7 && arrayTmp[6] != null && !arrayTmp[6].equals("")) {
					lblDI7.setText(arrayTmp[6]);
				} else {
					lblDI7.setText(getString(R.string.lblDI7));
				}
			} else {
				frameDI7.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 8) {
				frameDI8.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 8 && arrayTmp[7] != null && !arrayTmp[7].equals("")) {
					lblDI8.setText(arrayTmp[7]);
				} else {
					lblDI8.setText(getString(R.string.lblDI8));
				}
			} else {
				frameDI8.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 9) {
				frameDI9.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 9 && arrayTmp[8] != null && !arrayTmp[8].equals("")) {
					lblDI9.setText(arrayTmp[8]);
				} else {
					lblDI9.setText(getString(R.string.lblDI9));
				}
			} else {
				frameDI9.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 10) {
				frameDI10.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 10 && arrayTmp[9] != null && !arrayTmp[9].equals("")) {
					lblDI10.setText(arrayTmp[9]);
				} else {
					lblDI10.setText(getString(R.string.lblDI10));
				}
			} else {
				frameDI10.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 11) {
				frameDI11.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 11 && arrayTmp[10] != null && !arrayTmp[10].equals("")) {
					lblDI11.setText(arrayTmp[10]);
				} else {
					lblDI11.setText(getString(R.string.lblDI11));
				}
			} else {
				frameDI11.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 12) {
				frameDI12.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 12 && arrayTmp[11] != null && !arrayTmp[11].equals("")) {
					lblDI12.setText(arrayTmp[11]);
				} else {
					lblDI12.setText(getString(R.string.lblDI12));
				}
			} else {
				frameDI12.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 13) {
				frameDI13.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 13 && arrayTmp[12] != null && !arrayTmp[12].equals("")) {
					lblDI13.setText(arrayTmp[12]);
				} else {
					lblDI13.setText(getString(R.string.lblDI13));
				}
			} else {
				frameDI13.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 14) {
				frameDI14.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 14 && arrayTmp[13] != null && !arrayTmp[13].equals("")) {
					lblDI14.setText(arrayTmp[13]);
				} else {
					lblDI14.setText(getString(R.string.lblDI14));
				}
			} else {
				frameDI14.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 15) {
				frameDI15.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 15 && arrayTmp[14] != null && !arrayTmp[14].equals("")) {
					lblDI15.setText(arrayTmp[14]);
				} else {
					lblDI15.setText(getString(R.string.lblDI15));
				}
			} else {
				frameDI15.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 16) {
				frameDI16.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 16 && arrayTmp[15] != null && !arrayTmp[15].equals("")) {
					lblDI16.setText(arrayTmp[15]);
				} else {
					lblDI16.setText(getString(R.string.lblDI16));
				}
			} else {
				frameDI16.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 17) {
				frameDI17.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 17 && arrayTmp[16] != null && !arrayTmp[16].equals("")) {
					lblDI17.setText(arrayTmp[16]);
				} else {
					lblDI17.setText(getString(R.string.lblDI17));
				}
			} else {
				frameDI17.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 18) {
				frameDI18.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 18 && arrayTmp[17] != null && !arrayTmp[17].equals("")) {
					lblDI18.setText(arrayTmp[17]);
				} else {
					lblDI18.setText(getString(R.string.lblDI18));
				}
			} else {
				frameDI18.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 19) {
				frameDI19.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 19 && arrayTmp[18] != null && !arrayTmp[18].equals("")) {
					lblDI19.setText(arrayTmp[18]);
				} else {
					lblDI19.setText(getString(R.string.lblDI19));
				}
			} else {
				frameDI19.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 20) {
				frameDI20.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 20 && arrayTmp[19] != null && !arrayTmp[19].equals("")) {
					lblDI20.setText(arrayTmp[19]);
				} else {
					lblDI20.setText(getString(R.string.lblDI20));
				}
			} else {
				frameDI20.setVisibility( View.INVISIBLE);
			}
		}

		// Row n stays when either count reaches n. For example, DI=3 and DO=5 keep rows 2 to 5 and
		// remove rows 6 to 20. Row 1 is not changed here.
		if (v_nDI >= 20 || v_nDO >= 20) {
			frameDIDO20.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO20.setVisibility( View.GONE);
		}
		if (v_nDI >= 19 || v_nDO >= 19) {
			frameDIDO19.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO19.setVisibility( View.GONE);
		}
		if (v_nDI >= 18 || v_nDO >= 18) {
			frameDIDO18.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO18.setVisibility( View.GONE);
		}
		if (v_nDI >= 17 || v_nDO >= 17) {
			frameDIDO17.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO17.setVisibility( View.GONE);
		}
		if (v_nDI >= 16 || v_nDO >= 16) {
			frameDIDO16.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO16.setVisibility( View.GONE);
		}
		if (v_nDI >= 15 || v_nDO >= 15) {
			frameDIDO15.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO15.setVisibility( View.GONE);
		}
		if (v_nDI >= 14 || v_nDO >= 14) {
			frameDIDO14.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO14.setVisibility( View.GONE);
		}
		if (v_nDI >= 13 || v_nDO >= 13) {
			frameDIDO13.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO13.setVisibility( View.GONE);
		}
		if (v_nDI >= 12 || v_nDO >= 12) {
			frameDIDO12.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO12.setVisibility( View.GONE);
		}
		if (v_nDI >= 11 || v_nDO >= 11) {
			frameDIDO11.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO11.setVisibility( View.GONE);
		}
		if (v_nDI >= 10 || v_nDO >= 10) {
			frameDIDO10.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO10.setVisibility( View.GONE);
		}
		if (v_nDI >= 9 || v_nDO >= 9) {
			frameDIDO9.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO9.setVisibility( View.GONE);
		}
		if (v_nDI >= 8 || v_nDO >= 8) {
			frameDIDO8.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO8.setVisibility( View.GONE);
		}
		if (v_nDI >= 7 || v_nDO >= 7) {
			frameDIDO7.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO7.setVisibility( View.GONE);
		}
		if (v_nDI >= 6 || v_nDO >= 6) {
			frameDIDO6.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO6.setVisibility( View.GONE);
		}
		if (v_nDI >= 5 || v_nDO >= 5) {
			frameDIDO5.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO5.setVisibility( View.GONE);
		}
		if (v_nDI >= 4 || v_nDO >= 4) {
			frameDIDO4.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO4.setVisibility( View.GONE);
		}
		if (v_nDI >= 3 || v_nDO >= 3) {
			frameDIDO3.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO3.setVisibility( View.GONE);
		}
		if (v_nDI >= 2 || v_nDO >= 2) {
			frameDIDO2.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO2.setVisibility( View.GONE);
		}
	}

	/**
	 * Enables all 20 ON/OFF pairs and both text outputs, whatever the counts. Hidden slots stay
	 * hidden.
	 */
	private void enable_ui() {
		cmdON1.setEnabled(true);
		cmdOFF1.setEnabled(true);
		cmdON2.setEnabled(true);
		cmdOFF2.setEnabled(true);

		cmdON3.setEnabled(true);
		cmdOFF3.setEnabled(true);
		cmdON4.setEnabled(true);
		cmdOFF4.setEnabled(true);

		cmdON5.setEnabled(true);
		cmdOFF5.setEnabled(true);
		cmdON6.setEnabled(true);
		cmdOFF6.setEnabled(true);
		cmdON7.setEnabled(true);
		cmdOFF7.setEnabled(true);
		cmdON8.setEnabled(true);
		cmdOFF8.setEnabled(true);
		cmdON9.setEnabled(true);
		cmdOFF9.setEnabled(true);
		cmdON10.setEnabled(true);
		cmdOFF10.setEnabled(true);

		cmdON11.setEnabled(true);
		cmdOFF11.setEnabled(true);
		cmdON12.setEnabled(true);
		cmdOFF12.setEnabled(true);

		cmdON13.setEnabled(true);
		cmdOFF13.setEnabled(true);
		cmdON14.setEnabled(true);
		cmdOFF14.setEnabled(true);
		cmdON15.setEnabled(true);
		cmdOFF15.setEnabled(true);
		cmdON16.setEnabled(true);
		cmdOFF16.setEnabled(true);
		cmdON17.setEnabled(true);
		cmdOFF17.setEnabled(true);
		cmdON18.setEnabled(true);
		cmdOFF18.setEnabled(true);
		cmdON19.setEnabled(true);
		cmdOFF19.setEnabled(true);
		cmdON20.setEnabled(true);
		cmdOFF20.setEnabled(true);

		txtTO1.setEnabled(true);
		txtTO2.setEnabled(true);
		cmdTO1Send.setEnabled(true);
		cmdTO2Send.setEnabled(true);
	}

	/**
	 * Disables every output control. onCreate calls it, and so does each broadcast that sets
	 * bDisableUI.
	 */
	private void disable_ui() {
		cmdON1.setEnabled(false);
		cmdOFF1.setEnabled(false);

		cmdON2.setEnabled(false);
		cmdOFF2.setEnabled(false);

		cmdON3.setEnabled(false);
		cmdOFF3.setEnabled(false);

		cmdON4.setEnabled(false);
		cmdOFF4.setEnabled(false);

		cmdON5.setEnabled(false);
		cmdOFF5.setEnabled(false);

		cmdON6.setEnabled(false);
		cmdOFF6.setEnabled(false);

		cmdON7.setEnabled(false);
		cmdOFF7.setEnabled(false);

		cmdON8.setEnabled(false);
		cmdOFF8.setEnabled(false);

		cmdON9.setEnabled(false);
		cmdOFF9.setEnabled(false);

		cmdON10.setEnabled(false);
		cmdOFF10.setEnabled(false);

		cmdON11.setEnabled(false);
		cmdOFF11.setEnabled(false);

		cmdON12.setEnabled(false);
		cmdOFF12.setEnabled(false);

		cmdON13.setEnabled(false);
		cmdOFF13.setEnabled(false);

		cmdON14.setEnabled(false);
		cmdOFF14.setEnabled(false);

		cmdON15.setEnabled(false);
		cmdOFF15.setEnabled(false);

		cmdON16.setEnabled(false);
		cmdOFF16.setEnabled(false);

		cmdON17.setEnabled(false);
		cmdOFF17.setEnabled(false);

		cmdON18.setEnabled(false);
		cmdOFF18.setEnabled(false);

		cmdON19.setEnabled(false);
		cmdOFF19.setEnabled(false);

		cmdON20.setEnabled(false);
		cmdOFF20.setEnabled(false);

		txtTO1.setEnabled(false);
		txtTO2.setEnabled(false);
		cmdTO1Send.setEnabled(false);
		cmdTO2Send.setEnabled(false);

	}

	// Returns the text between <field> and </field>, or "" if not found
	private String getXmlValue(String v_strIn, String v_strFieldName) {

		int startIndex = v_strIn.indexOf("<" + v_strFieldName + ">");
		int endIndex = v_strIn.indexOf("</" + v_strFieldName + ">");
		String strReturn = "";

		if (startIndex != -1 && endIndex != -1 && startIndex <= endIndex) {
			strReturn = v_strIn.substring(
					startIndex + "<".length() + v_strFieldName.length() + ">"
							.length(), endIndex);
		}

		return strReturn;
	}

	/**
	 * Adds only the settings and about items, both in group 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MANU_SETTINGS, 0, "Settings");
		menu.add(0, MANU_ABOUT, 0, "About").setShortcut('2', 'A')
				.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	/**
	 * Group 0 covers this screen's items. Settings opens old_Settings, and About shows the version
	 * plus the device address for the current mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
		case 0:
			item.getTitle().toString();
			if (item.getItemId() == MANU_SETTINGS) {
				Intent intent = new Intent();
				intent.setClass(this, old_Settings.class);
				startActivity(intent);
			} else if (item.getItemId() == MANU_KILL) {
				AlertDialog alertDialog = getYesNoDialog("Stop APP",
						"Stop this APP and do not receive any alarm?");
				alertDialog.show();
			} else if (item.getItemId() == MANU_ABOUT) {
				try {
					PackageInfo packageInfo = getPackageManager()
							.getPackageInfo(getPackageName(), 0);
					String myVerName = packageInfo.versionName;
					String aboutText = "Version " + myVerName;
					// Mode 0 shows name and IP:port, mode 1 shows IP:port, and any other mode
					// shows HID/name.
					if (m_nUse == 0) {
						aboutText += "\n\nYour Muse is at: " + m_strMuseName
								+ " (" + m_strMuseNameIP + ":"
								+ m_strMuseNamePort + ")";
					} else if (m_nUse == 1) {
						aboutText += "\n\nYour Muse is at: " + m_strIP + ":"
								+ m_strPort;
					} else {
						aboutText += "\n\nYour Muse is at: " + m_strHID + "/"
								+ m_strHNAME;
					}
					aboutText += "\n\nCopyright (c) 2012 Example Technology Corp.\nAll Rights Reserved.";
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.app_name))
							.setIcon(R.drawable.icon).setMessage(aboutText)
							.setPositiveButton("OK", null).show();
				} catch (Exception e) {
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.app_name))
							.setIcon(R.drawable.icon)
							.setMessage(
									"Copyright (c) 2012 Example Technology Corp.")
							.setPositiveButton("OK", null).show();
				}
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unused")
	private void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this).setTitle(Title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * Yes unbinds, unregisters the receiver, stops the service, finishes and exits the process. No
	 * only closes the dialog.
	 */
	private AlertDialog getYesNoDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setPositiveButton(getString(R.string.lblYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						unbindService(serviceConnection1);
						unregisterReceiver(receiver1);
						mns1.stopSelf();
						finish();
						System.exit(0);
					}
				});

		builder.setNegativeButton(getString(R.string.lblNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		return builder.create();
	}

	@SuppressWarnings("unused")
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (MuseNetworkService1.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows one picker page and sets Common.m_bUseIP: false for HermesDDS and local search, true
	 * for the IP page. Each search runs only the first time its list is null, and only the IP
	 * page's list gets a context menu.
	 */
	private void changeLayout(layoutType p_layoutType) {
		switch (p_layoutType) {
		case HermesDDS:
			m_layoutByHermesDDS.setVisibility(View.VISIBLE);
			m_layoutByIPAddress.setVisibility(View.GONE);
			m_layoutByAutoDiscovery.setVisibility(View.GONE);
			m_bViaIP = false;
			Common.m_bUseIP = m_bViaIP;
			this.unregisterForContextMenu(m_lvIPDirect);
			if (hermesDDS_searchList == null)
				HermesDDS_Search();
			break;
		case Local_search:
			m_layoutByHermesDDS.setVisibility(View.GONE);
			m_layoutByIPAddress.setVisibility(View.GONE);
			m_layoutByAutoDiscovery.setVisibility(View.VISIBLE);
			m_bViaIP = true;
			Common.m_bUseIP = false;
			this.unregisterForContextMenu(m_lvIPDirect);
			if (local_searchList == null)
				Local_Discovery();
			break;
		case IP_address:
			m_layoutByHermesDDS.setVisibility(View.GONE);
			m_layoutByIPAddress.setVisibility(View.VISIBLE);
			m_layoutByAutoDiscovery.setVisibility(View.GONE);
			m_bViaIP = true;
			Common.m_bUseIP = true;
			this.registerForContextMenu(m_lvIPDirect);
			break;
		}
	}

	/**
	 * Clears or creates the list and adapter. Without WiFi it shows the placeholder; otherwise it
	 * starts a SEARCHING ProgressThread whose result handler shows.
	 */
	private void Local_Discovery() {
		Log.i("", "Local_Discovery()");
		if (local_searchList != null) {
			local_searchList.clear();
		} else {
			local_searchList = new ArrayList<DeviceItem>();
		}
		if (local_adapter == null) {
			local_adapter = new DeviceList_Adapter(this,
					R.layout.item_device, local_searchList);
			m_lvAutoDiscovery.setAdapter(local_adapter);
		}

		Common.m_pSDK.checkNetwork();
		if (!Common.m_pSDK.m_strNetworkType.equals("WiFi")) {
			DeviceItem tempItem = new DeviceItem(
					"", getString(R.string.lblNoServerFound), "");
			local_searchList.add(tempItem);
			local_adapter.notifyDataSetChanged();
		} else {
			// The SDK's server array and the type list are emptied first, so handler sees only
			// this search's servers and types.
			Common.m_pSDK.m_ServerInfoArray.clear();
			device_Type_List.clear();
			DeviceItem tempItem = new DeviceItem(
					"", getString(R.string.lblSearching), "");
			local_searchList.add(tempItem);
			local_adapter.notifyDataSetChanged();
			if (SearchThread != null) {
				SearchThread.interrupt();
				SearchThread = null;
			}
			SearchThread = ConstructThread(SearchThread, progType.SEARCHING);
			SearchThread.start();
			m_bLocalSearched = true;
		}
	}

	/**
	 * Shows the placeholder with no network ("na") or no saved account. Otherwise it clears the
	 * type list and starts an H_SEARCHING thread.
	 */
	private void HermesDDS_Search() {
		if (hermesDDS_searchList != null) {
			hermesDDS_searchList.clear();
		} else {
			hermesDDS_searchList = new ArrayList<DeviceItem>();
		}
		if (hermesDDS_adapter == null) {
			hermesDDS_adapter = new DeviceList_Adapter(this,
					R.layout.item_device, hermesDDS_searchList);
			m_lvHermesDDS.setAdapter(hermesDDS_adapter);
		}
		Common.m_pSDK.checkNetwork();
		if (Common.m_pSDK.m_strNetworkType.equals("na")) {
			DeviceItem tempItem = new DeviceItem(
					"", getString(R.string.lblNoServerFound), "");
			hermesDDS_searchList.add(tempItem);
			hermesDDS_adapter.notifyDataSetChanged();
		} else {
			if (m_strHermesID.equalsIgnoreCase("")) {
				DeviceItem tempItem = new DeviceItem(
						"", getString(R.string.lblNoServerFound), "");
				hermesDDS_searchList.add(tempItem);
				hermesDDS_adapter.notifyDataSetChanged();
			} else {
				DeviceItem tempItem = new DeviceItem(
						"", getString(R.string.lblSearching), "");
				hermesDDS_searchList.add(tempItem);
				hermesDDS_adapter.notifyDataSetChanged();
				device_Type_List_HDDS.clear();
				if (H_SearchThread != null) {
					H_SearchThread.interrupt();
					try {
						// join blocks the UI thread until the old search thread returns.
						H_SearchThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					H_SearchThread = null;
				}
				H_SearchThread = ConstructThread(H_SearchThread,
						progType.H_SEARCHING);
				H_SearchThread.start();
				m_bHermesDDSSearched = true;
			}
		}
	}

	/**
	 * The passed thread is ignored and a new one, reporting to handler in state RUNNING, is
	 * returned, so callers must keep the return value.
	 */
	private ProgressThread ConstructThread(ProgressThread thread, progType type) {
		thread = new ProgressThread(handler);
		thread.mState = progState.RUNNING;
		thread.mType = type;
		return thread;
	}

	@SuppressWarnings("unused")
	private void load_settings() {

		SharedPreferences share = getSharedPreferences("preferences",
				MODE_PRIVATE);
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore
				.getInstance(this.prefs);
		m_strIP_ev = (share.getString("SERVERIP", "")
				.equalsIgnoreCase("")) ? "" : share.getString("SERVERIP", "");

		m_strHermesID = (credentialStore.getAccount()).equals("") ? ""
				: credentialStore.getAccount();

		m_strHermesPwd = (credentialStore.getPassword()).equals("") ? ""
				: credentialStore.getPassword();

		m_strDeviceName = (share.getString("HERMESDEVICENAME", "")
				.equalsIgnoreCase("")) ? "" : share.getString(
				"HERMESDEVICENAME", "");

		m_strOwner = (share.getString("OWNERID", "").equalsIgnoreCase("")) ? ""
				: share.getString("OWNERID", "");

		m_strUserID = share.getString("USERID", "").equalsIgnoreCase("") ? "user"
				: share.getString("USERID", "");
		m_strUserPwd = (share.getString("USERPWD", "").equalsIgnoreCase("")) ? ""
				: share.getString("USERPWD", "");

		m_bViaIP = share.getBoolean("VIAIP", true);
		Common.m_bUseIP = share.getBoolean("INPUTIP", false);
		Common.m_bAutoLogin = share.getBoolean("AUTOLOGIN", false);

		m_edtSvrPort.setText(share.getString("SERVERPORT", "8000"));

	}

	/**
	 * Persists the static g_ fields and the flags into "preferences". The values come from the
	 * last Login, not from the edit boxes.
	 */
	private void save_settings() {
		SharedPreferences share = getSharedPreferences("preferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();

		editor.putBoolean("INPUTIP", Common.m_bUseIP);
		editor.putBoolean("AUTOLOGIN", this.autoLogin);
		editor.putBoolean("VIAIP", this.m_bViaIP);
		editor.putString("SERVERIP", g_strServerIP);
		editor.putString("SERVERPORT", g_strServerPort);
		editor.putString("HERMESID", g_strHermesID);
		editor.putString("HERMESPWD", g_strHermesPwd);
		Log.d(tag, "In save");
		editor.putString("HERMESDEVICENAME", g_strDeviceName);
		editor.putString("OWNERID", g_strOwnerID);
		editor.putString("USERID", g_strUserID);
		editor.putString("USERPWD", g_strPwd);

		editor.commit();
	}

	// 显示对话框 not button
	private void showAlertDialog_nb(Context context, String title,
			String message, int icon, int strid,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title)
				.setMessage(message).setNeutralButton(strid, listener).show();

	}

	/**
	 * Sends a SOAP 1.1 call named after the API. The device list calls add the MD5 of the
	 * HermesDDS password, and the plan call adds planType "0". It blocks on the network, so it
	 * runs on the search thread. A failed call or a non-object body gives errorCode "E00004".
	 */
	private Bundle webServiceRequest(WebServicesApi api) {

		String strServiceName = api.getAPIName();
		SoapObject request = new SoapObject("http://ap.service.example", strServiceName);

		HashMap<String, String> properties = null;
		Bundle bundle = new Bundle();
		if (api.getAPIName().equals("Member_App_Plan")) {
			properties = new HashMap<String, String>();
			properties.put("planType", "0");

			request.addProperty(api.setProperty(properties));

		} else if (api.getAPIName().equals("Member_Device_List")) {
			properties = new HashMap<String, String>();
			String szMD5Pwd = Common.m_pSDK
					.EncodeMD5(m_strHermesPwd);
			properties.put("password", szMD5Pwd);

			request.addProperty(api.setProperty(properties));
		} else if (api.getAPIName().equals("Member_OtherDevice_List")) {
			properties = new HashMap<String, String>();
			String szMD5Pwd = Common.m_pSDK
					.EncodeMD5(m_strHermesPwd);
			properties.put("password", szMD5Pwd);

			request.addProperty(api.setProperty(properties));
		} else if (api.getAPIName().equals("Member_Invite_List")) {
			request.addProperty(api.setProperty(null));
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// dotNet and implicitTypes are switched on and adornments off on the envelope before it is
		// sent.
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);

		Log.i(tag, "envelope = " + envelope.bodyOut);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
				"http://ap.service.example/Service_Process.asmx");

		try {
			String strSOAPAction = "http://ap.service.example";

			strSOAPAction = strSOAPAction + "/" + api.getAPIName();

			androidHttpTransport.call(strSOAPAction, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		SoapObject result = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;

		if (result == null) {
			bundle.putString("errorCode", "E00004");
		} else {
			bundle = api.parseFromSOAP(api.getAPIName(), result);
		}

		return bundle;

	} 
	

    
	/**
	 * While the login panel is open, Back closes it and returns false without calling super. Other
	 * keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean rValue = false;
		if ((msg.getKeyCode() == KeyEvent.KEYCODE_BACK) &&(m_layoutByLogin.getVisibility() == View.VISIBLE)) {
			m_layoutByLogin.setVisibility(View.GONE);
		} else {
			//didn't handling event, pass to super handler.
			rValue = super.onKeyDown(keyCode, msg);
		}
		return rValue;
	}//end boolean onKeyDown 

	/**
	 * Shows the closing spinner, then a worker thread spins until logining_flag is true and posts
	 * to handler_clearSDK, which saves and kills the process. A login that never reports keeps it
	 * waiting.
	 */
	@Override
	public void onBackPressed()
	{
		Log.d("MuseClient", "檢查 onBackPressed Called");
		if (!clearSDKProgDialog.isShowing())
			clearSDKProgDialog.show();
		// wait until logining_flag is set, then let handler_clearSDK release the SDK
		Runnable runClearSDKThread = new Runnable()
		{
			public void run()
			{
				while(!logining_flag)
				{
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 0;
				handler_clearSDK.sendMessage(msg);
			}
		};

		Thread thread2 = new Thread(runClearSDKThread);
		thread2.start();
	}

	/**
	 * SDK callback. Combines the current channel text with the focused device's name, for example
	 * "Channel1:" plus the name. A null device is ignored.
	 */
	public void OnFocesPlayView(DeviceDetailInfo pDevice)
	{
		if(pDevice == null)
			return;
		
		CameraName = m_strTextInfo +":"+ pDevice.m_szDevName;
	}	// end OnFocesPlayView
	
	/**
	 * SDK callback. The flag lets device_handler start playback once the list has loaded.
	 */
	public void OnGetDeviceList()
	{
		m_bGetDeviceList = true;	
	}	//end OnGetDeviceList
	
	public void OnGetIOList()
	{

	}		//end OnGetIOList
	    
	/**
	 * Channel is 0-based. Play(0) sets "Channel1", calls the SDK with (0, 0), and highlights Ch1.
	 * Channels 0 to 15 map to the sixteen buttons, and any other number plays without a highlight.
	 */
	private void Play(int Channel)
	{
		Log.d( tag , "Start to Play Channel "+String.valueOf(Channel+1)+"." );
		m_strTextInfo = "Channel"+String.valueOf(Channel+1);
		Common.m_pSDK.Play(Channel, 0); 
		if(videoView2.getVisibility() == View.VISIBLE) 
			Common.m_pSDK.FocesView(surfaceView);  
		//設定按鈕
		if(m_btnChPressed!=null)
			m_btnChPressed.setBackgroundResource(R.drawable.btnch); 
		//依照頻道號碼設定表現在按鈕上
		if(Channel==0)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch1)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==1)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch2)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==2)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch3)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==3)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch4)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==4)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch5)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==5)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch6)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==6)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch7)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==7)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch8)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==8)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch9)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==9)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch10)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==10)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch11)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==11)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch12)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==12)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch13)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==13)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch14)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==14)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch15)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==15)
		{
			m_btnChPressed=((Button)findViewById(R.id.Ch16)); 
			m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed);
		}
	    
	}	//end Play
	
	/**
	 * The view's tag holds the 1-based channel number. For example, tag "3" plays index 2. Tapping
	 * the highlighted button again replays the channel without changing szLastClickCh.
	 */
	public void onChannelClick(View v)
	{
	   	int nNumber;
    	String szChNumber;
    	if(m_btnChPressed==null)
    	{
    	 	this.m_btnChPressed=((Button)findViewById(v.getId())); 
    		this.m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed); 
    	} 
    	else
    	{
    		if(this.m_btnChPressed.getId()!=v.getId())  
    		{
            	if(this.m_btnChPressed!=null) 
            		this.m_btnChPressed.setBackgroundResource(R.drawable.btnch); 
            	this.m_btnChPressed=((Button)findViewById(v.getId())); 
            	this.m_btnChPressed.setBackgroundResource(R.drawable.btnch_pressed); 
	    		szChNumber=v.getTag().toString();
				Log.d( tag , "Channel : "+szChNumber+" Clicked");
				// szLastClickCh changes only when a different button is pressed, not on the first
				// click.
				szLastClickCh=szChNumber; 
    		} 
    	}
    	Log.d( tag , v.getTag().toString()+" Play");
		nNumber=Integer.parseInt(v.getTag().toString())-1;
	    Play(nNumber);
	 	
	} 
	
	/**
	 * Copies credentials and the server address into libUniTask and the SDK, switches to the login
	 * spinner, and hands the request to PreLoginThread. Nothing is sent on the UI thread.
	 */
	private void Login()
	{

		Log.i(tag,"in login");
		String strServerIP;
		int nServerPort;
			
		if(autoLogin==false)
		{//使用者自己輸入
			m_strUserID = txt_HermesIDEdit.getText().toString().trim();	
			m_strUserPwd = txt_txtUserPwd.getText().toString();	
		}		

		// Modes 0 and 1 connect directly. Any other mode goes through HermesDDS.
		if (m_nUse == 0 || m_nUse == 1){
			Common.b_useHermesDDS = false;
		}else {
			Common.b_useHermesDDS = true;
		}					
		Log.i(tag, "檢查b_useHermesDDS=" + Common.b_useHermesDDS + ",m_strMuseNamePort=" + m_strMuseNamePort);
		
		SharedPreferences settings = MuseClient.this.getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        // Restore preferences
        Log.i(tag,"超級檢查,讀出SHARED_HISB_HID="+settings.getString(SHARED_HISB_HID, ""));
        String device_HDDSowner = settings.getString(SHARED_HISB_HID, ""); 
        String device_HDDSname = settings.getString(SHARED_HISB_HNAME, "");
        String device_HDDSpw = settings.getString(SHARED_HISB_HPW, "");
        
        String device_hIP = settings.getString(SHARED_MSG_NAME_IP, "");  
		String device_hPwd = settings.getString(SHARED_HISB_PASSWORD, "");  
		
		if (! Common.b_useHermesDDS)
		{
			Common.roleID = "";
			strServerIP = m_strMuseNameIP;
			nServerPort = 8013;
			libUniTask.m_strServerIP = strServerIP;
			libUniTask.m_nPort = nServerPort;
			Common.m_pSDK.m_bViaIP = true;
		}
		else
		{		
			// HermesDDS mode puts an XML document with role, name, login ID and MD5 password into
			// the server IP field, with port 8000.
			UniXML vXml = new UniXML();
			vXml.addNode(null, "RoleID",m_strHID ); 
			vXml.addNode(null, "RoleName", device_HDDSname); 
			vXml.addNode(null, "LoginRoleID", m_strHermesID);
			vXml.addNode(null, "LoginPwd",Common.m_pSDK.m_pTask.EncodeMD5(m_strHermesPwd));  //需使用libUniTask MD5加密
			Common.roleID = m_strHID;
			strServerIP = vXml.getXML();
			
			nServerPort = 8000;
			libUniTask.m_strServerIP = strServerIP;
			libUniTask.m_nPort = nServerPort;
			Common.m_pSDK.m_bViaIP = false;
		}
		Log.i(tag, "檢查2 pass");
		
		
		libUniTask.m_strUser = m_strUserID;
		libUniTask.m_strPwd = m_strUserPwd;

		// 把值存起來
		g_strHermesID = m_strHermesID; 
		g_strHermesPwd = m_strHermesPwd;
		Log.d(tag, "Get Login, m_strHermesPwd = ***");
		Log.d(tag, "Get Login, Pass = ***");
		g_strPwd = m_strUserPwd;
		g_strUserID = m_strUserID;
		g_strOwnerID = m_strOwner;
		g_strDeviceName = m_strDeviceName;
		g_strServerIP = m_strIP_ev;
		// The typed port replaces any port set by a discovery row.
		g_strServerPort = m_edtSvrPort.getText().toString().trim();
		
		Common.m_pSDK.m_szServerIP = libUniTask.m_strServerIP;
		Common.m_pSDK.m_nServerPort = libUniTask.m_nPort;
		Common.m_pSDK.m_szUserID = libUniTask.m_strUser;
		Common.m_pSDK.m_szUserPwd = libUniTask.m_strPwd;
		Common.m_pSDK.g_strHermesID = g_strHermesID;
		Common.m_pSDK.g_strDeviceName = device_HDDSname;
		Common.m_pSDK.g_strHermesPwdMD5 = Common.m_pSDK.m_pTask.EncodeMD5(g_strHermesPwd);
		Common.m_pSDK.g_strOwnerID = device_HDDSowner;
		
		Log.i(tag,"檢查Common.m_pSDK.m_szServerIP="+Common.m_pSDK.m_szServerIP+
				",m_nServerPort="+Common.m_pSDK.m_nServerPort+
				",m_szUserID="+Common.m_pSDK.m_szUserID+
				",m_szUserPwd=***"+
				",g_strHermesID="+Common.m_pSDK.g_strHermesID+
				",g_strDeviceName="+Common.m_pSDK.g_strDeviceName+
				",g_strHermesPwdMD5=***"+
				",g_strOwnerID="+Common.m_pSDK.g_strOwnerID);	
		Log.i(tag, "檢查3 pass");
		
		videoView.setVisibility(View.GONE);
		m_layoutByLogin.setVisibility(View.GONE);
		m_layoutProgressBar2.setVisibility(View.VISIBLE);
		// A live thread only has its pType switched, and no second thread starts.
		if(preLoginThread!=null)
		{
			if(preLoginThread.isAlive())
			{
				// the running thread picks up the new type itself
				preLoginThread.pType = progType.LOGIN;
				return;
			}
			Log.e(tag,"preLoginThread.isAlive = " + preLoginThread.isAlive());
		}
		Log.i(tag, "檢查4 pass");
		preLoginThread = new PreLoginThread();
		preLoginThread.pType = progType.LOGIN;
		preLoginThread.start();
		
	}	//end Login
	
    /**
     * Clears the SDK, asks for garbage collection, and sleeps 1 s on the caller's thread, which is
     * the UI thread when onStop calls it.
     */
    public void ReleaseResource() 
    {   
    	Common.m_pSDK.ClearSDK();
		
		Log.v(tag, "Release UniTask");  		
		System.gc(); 
		try
		{
			Thread.sleep(1000);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
    } 
    
	 /**
	  * Button n is enabled in white when the device array has at least n entries, and disabled in
	  * dark grey otherwise. For example, 3 devices enable Ch1 to Ch3; Ch5 to Ch16 stay hidden in
	  * any case.
	  */
	 public void SettingUI()
	 {
		 int White = Color.WHITE;
		 int DKGray = Color.DKGRAY;

		 if(Common.m_pSDK.m_DeviceDetailArray.size()>0) 
		 {	// after OnGetDeviceList 

			 m_btnCh1.setEnabled(true); 
			 m_btnCh1.setTextColor(White);
			 m_btnCh1.setFocusable(true);
		 }
		 else 
		 {
			 m_btnCh1.setEnabled(false); 
			 m_btnCh1.setTextColor(DKGray);
			 m_btnCh1.setFocusable(false);
		 }

		 if(Common.m_pSDK.m_DeviceDetailArray.size()>1)
		 {
			 m_btnCh2.setEnabled(true); 
			 m_btnCh2.setTextColor(White);
			 m_btnCh2.setFocusable(true);
		 }
		 else 
		 {
			 m_btnCh2.setEnabled(false); 
			 m_btnCh2.setTextColor(DKGray);
			 m_btnCh2.setFocusable(false);
		 }

		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>2)
		 {
			 m_btnCh3.setEnabled(true); 
			 m_btnCh3.setTextColor(White);
			 m_btnCh3.setFocusable(true);
		 } 
		 else
		 {
			 m_btnCh3.setEnabled(false); 
			 m_btnCh3.setTextColor(DKGray);
			 m_btnCh3.setFocusable(false);
		 }

		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>3)
		 { 
			 m_btnCh4.setEnabled(true); 
			 m_btnCh4.setTextColor(White);
			 m_btnCh4.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh4.setEnabled(false); 
			 m_btnCh4.setTextColor(DKGray);
			 m_btnCh4.setFocusable(false);
		 }
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>4)
		 {
			 m_btnCh5.setEnabled(true); 
			 m_btnCh5.setTextColor(White);
			 m_btnCh5.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh5.setEnabled(false); 
			 m_btnCh5.setTextColor(DKGray);
			 m_btnCh5.setFocusable(false);
		 }
		 
		 

		 if(Common.m_pSDK.m_DeviceDetailArray.size()>5)
		 {
			 m_btnCh6.setEnabled(true); 
			 m_btnCh6.setTextColor(White);
			 m_btnCh6.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh6.setEnabled(false); 
			 m_btnCh6.setTextColor(DKGray);
			 m_btnCh6.setFocusable(false);
		 }

		 if(Common.m_pSDK.m_DeviceDetailArray.size()>6)
		 {
			 m_btnCh7.setEnabled(true); 
			 m_btnCh7.setTextColor(White);
			 m_btnCh7.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh7.setEnabled(false); 
			 m_btnCh7.setTextColor(DKGray);
			 m_btnCh7.setFocusable(false);
		 }
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>7)
		 {
			 m_btnCh8.setEnabled(true); 
			 m_btnCh8.setTextColor(White);
			 m_btnCh8.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh8.setEnabled(false); 
			 m_btnCh8.setTextColor(DKGray);
			 m_btnCh8.setFocusable(false);
		 }
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>8)
		 {
			 m_btnCh9.setEnabled(true); 
			 m_btnCh9.setTextColor(White);
			 m_btnCh9.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh9.setEnabled(false); 
			 m_btnCh9.setTextColor(DKGray);
			 m_btnCh9.setFocusable(false);
		 }
		 
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>9)
		 {
			 m_btnCh10.setEnabled(true); 
			 m_btnCh10.setTextColor(White);
			 m_btnCh10.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh10.setEnabled(false); 
			 m_btnCh10.setTextColor(DKGray);
			 m_btnCh10.setFocusable(false);
		 }
		 
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>10)
		 {
			 m_btnCh11.setEnabled(true); 
			 m_btnCh11.setTextColor(White);
			 m_btnCh11.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh11.setEnabled(false); 
			 m_btnCh11.setTextColor(DKGray);
			 m_btnCh11.setFocusable(false);
		 }
		 
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>11)
		 {
			 m_btnCh12.setEnabled(true); 
			 m_btnCh12.setTextColor(White);
			 m_btnCh12.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh12.setEnabled(false); 
			 m_btnCh12.setTextColor(DKGray);
			 m_btnCh12.setFocusable(false);
		 }
		 
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>12)
		 {
			 m_btnCh13.setEnabled(true); 
			 m_btnCh13.setTextColor(White);
			 m_btnCh13.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh13.setEnabled(false); 
			 m_btnCh13.setTextColor(DKGray);
			 m_btnCh13.setFocusable(false);
		 }
		 
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>13)
		 {
			 m_btnCh14.setEnabled(true); 
			 m_btnCh14.setTextColor(White);
			 m_btnCh14.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh14.setEnabled(false); 
			 m_btnCh14.setTextColor(DKGray);
			 m_btnCh14.setFocusable(false);
		 }
		 
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>14)
		 {
			 m_btnCh15.setEnabled(true); 
			 m_btnCh15.setTextColor(White);
			 m_btnCh15.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh15.setEnabled(false); 
			 m_btnCh15.setTextColor(DKGray);
			 m_btnCh15.setFocusable(false);
		 }
		 
		 if(Common.m_pSDK.m_DeviceDetailArray.size()>15)
		 {
			 m_btnCh16.setEnabled(true); 
			 m_btnCh16.setTextColor(White);
			 m_btnCh16.setFocusable(true);
		 }
		 else
		 {
			 m_btnCh16.setEnabled(false); 
			 m_btnCh16.setTextColor(DKGray);
			 m_btnCh16.setFocusable(false);
		 }
			 
		 Log.i("","channel button configured.");
		 
	 }	//end SettingUI

	/**
	 * One-shot worker. Only LOADDEVICE is handled: it loads the device list and posts total = 1 to
	 * the handler it was given. RUNNING and LOADVIDEO share the value 1, but they are set through
	 * different methods.
	 */
	private class ChildThread extends Thread
	{
		static final int LOADDEVICE = 0;
		static final int LOADVIDEO = 1;
		static final int LOADDO = 2;
		static final int LOADDI = 3;
		static final int RUNNING = 1;
		static final int DONE = 0;
		
		Handler mHandler;
		int mState;
		int mType;
		int total;

		ChildThread(Handler h)
		{
			this.mHandler = h;
		}

		/**
		 * Created when the thread object is built on the UI thread. A what = 0 message interrupts
		 * the thread unless MAIN_INTERRUPT is false.
		 */
		private Handler myThreadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						boolean isInterrupt = msg.getData().getBoolean("MAIN_INTERRUPT", true);
						if(isInterrupt)
						{
							ChildThread.this.interrupt();
						}
						break;
				}
			}
		};

		public void run()
		{
			Message m = this.mHandler.obtainMessage();
			Bundle b = new Bundle();

			if(mState == RUNNING)
			{
				if(mType == LOADDEVICE)
				{
					// Skipped while m_Backflag is set. In that case nothing is posted and
					// device_handler never sees total = 1.
					if(!m_Backflag)
					{
						Log.d(tag, "--Load Device appendLog--");
						Common.m_pSDK.appendLog("I : Load Device Thread Running");
						Log.d(tag, "--Load Device START--");
						Common.m_pSDK.LoadDeviceList();
						Log.d(tag, "--Load Device END--");
						total = 1;

						b.putInt("total", total);
						m = this.mHandler.obtainMessage();
						m.setData(b);
						this.mHandler.sendMessage(m);
					}
				}
			}
		}

		public void setState(int state)
		{
			mState = state;
		}

		public void setType(int type)
		{
			mType = type;
		}

		public Handler getHandler()
		{
			return myThreadHandler;
		}

	}	//end ChildThread class

	/**
	 * P1 names the event, P2 and P3 carry its data. After the branch, the enable and disable flags
	 * decide which of enable_ui and disable_ui runs.
	 */
	private class MuseServiceReceiver1 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean bEnableUI = false;
			boolean bDisableUI = false;

			String strAction = intent.getStringExtra("MNS_P1");
			String strP2 = intent.getStringExtra("MNS_P2");
			String strP3 = intent.getStringExtra("MNS_P3");

			Log.i("MuseClient", "Received, P1=" + strAction + ", P2=" + strP2
					+ ", P3=" + strP3);

			// Connected: show the greeting with P3, allow output taps, and rebuild the channel
			// layout from the XML in P2 when it is present.
			if (strAction.equals("lblWelcome_msgConnectToMuse_OK")) {
				lblWelcome.setText(getString(R.string.msgGreeting_OK) + " "
						+ strP3);
				lblMessage
						.setText(getString(R.string.msgConnectToMuse_OK));

				m_bLogin = true;
				bEnableUI = true;

				if (strP2 != null && !strP2.equals("")) {
					// When NED reads "Translator", the value of the Translator field is used
					// instead.
					m_strNED = getXmlValue(strP2, "NED");
					if (m_strNED.equals("Translator")) {
						m_strNED = getXmlValue(strP2, "Translator");
					}
					Log.i("", "m_strNED=" + m_strNED);

					m_strCOMPortStatus = getXmlValue(strP2, "COMPortStatus");
					Log.i("", "m_strCOMPortStatus=" + m_strCOMPortStatus);

					String strIOList = getXmlValue(strP2, "IOList");
					Log.i("", "m_strCOMPortStatus=" + m_strCOMPortStatus);
					// Expects four '|' parts in DI, DO, TI, TO order, each written as name=number.
					// For example, "DI=4|DO=2|TI=1|TO=0" gives 4, 2, 1, 0. With fewer parts the
					// counts keep their previous values.
					String[] arrayTmp = strIOList.split("\\|");

					Log.i("", "arrayTmp len=" + arrayTmp.length);

					if (arrayTmp.length > 3) {
						String strTmp;
						String[] subStrs;
						strTmp = arrayTmp[0];
						subStrs = strTmp.split("=");
						m_nDI = Integer.parseInt(subStrs[1]);

						strTmp = arrayTmp[1];
						subStrs = strTmp.split("=");
						m_nDO = Integer.parseInt(subStrs[1]);

						strTmp = arrayTmp[2];
						subStrs = strTmp.split("=");
						m_nTI = Integer.parseInt(subStrs[1]);

						strTmp = arrayTmp[3];
						subStrs = strTmp.split("=");
						m_nTO = Integer.parseInt(subStrs[1]);
					}

					int i;
					String strTmp;
					Log.i("MuseClient", "DI=" + m_nDI + ", DO=" + m_nDO + ", TI="
							+ m_nTI + ", TO=" + m_nTO);

					// Rebuilds each name list from the fields DI1, DI2 and so on. For example, two
					// inputs with only <DI1>Door</DI1> give "Door||".
					m_strNameMapping_DI = "";
					for (i = 0; i < m_nDI; i++) {
						strTmp = getXmlValue(strP2, "DI" + (i + 1));
						m_strNameMapping_DI += strTmp + "|";
					}
					m_strNameMapping_DO = "";
					for (i = 0; i < m_nDO; i++) {
						strTmp = getXmlValue(strP2, "DO" + (i + 1));
						m_strNameMapping_DO += strTmp + "|";
					}
					m_strNameMapping_TI = "";
					for (i = 0; i < m_nTI; i++) {
						strTmp = getXmlValue(strP2, "TI" + (i + 1));
						m_strNameMapping_TI += strTmp + "|";
					}
					m_strNameMapping_TO = "";
					for (i = 0; i < m_nTO; i++) {
						strTmp = getXmlValue(strP2, "TO" + (i + 1));
						m_strNameMapping_TO += strTmp + "|";
					}

					Log.i("", "config_ui()... before, DI=" + m_nDI + ", DO="
							+ m_nDO + ", TI=" + m_nTI + ", TO=" + m_nTO);
					// Applies the new layout now. write_conf saves the new counts and names at the
					// next onPause.
					config_ui(m_nDI, m_nDO, m_nTI, m_nTO);
					Log.i("", "config_ui()... after");
				}

			} else if (strAction.equals("lblWelcome_msgConnectToMuse_OFFLINE")) {
				lblWelcome.setText(getString(R.string.msgGreeting_OFFLINE));
				lblMessage.setText(getString(R.string.msgConnectToMuse_NG));

				m_bLogin = false;
				bDisableUI = true;
			} else if (strAction.equals("lblWelcome_msgConnectToMuse_COMNG")) {
				lblWelcome.setText(getString(R.string.msgGreeting_COMNG));
				lblMessage.setText(getString(R.string.msgConnectToMuse_NG));

				m_bLogin = false;
				bDisableUI = true;
			} else if (strAction.equals("lblWelcome_msgConnectToMuse_NG")) {
				// Shows the "off" greeting when the current mode has no address, and the error
				// greeting otherwise.
				if ((m_nUse == 1 && m_strIP.equals(""))
						|| (m_nUse == 0 && m_strMuseName.equals(""))
						|| (m_nUse == 2 && m_strHID.equals(""))) {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText("");
				} else {
					lblWelcome.setText(getString(R.string.msgGreeting_NG));
					lblMessage.setText(getString(R.string.msgConnectToMuse_NG));
				}
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("lblWelcome_msgDisconnectToMuse")) {
				if ((m_nUse == 1 && m_strIP.equals(""))
						|| (m_nUse == 0 && m_strMuseName.equals(""))
						|| (m_nUse == 2 && m_strHID.equals(""))) {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText("");
				} else {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage
							.setText(getString(R.string.msgDisconnectToMuse));
				}
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("lblWelcome_msgConnectionLost")) {
				lblMessage.setText(getString(R.string.msgDisconnectToMuse));
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("general_disable_UI")) {
				bDisableUI = true;
			} else if (strAction.equals("general_enable_UI")) {
				bEnableUI = true;
			} else if (strAction.equals("imgDI1_off")) {
				imgDI1.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI1_on")) {
				imgDI1.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI2_off")) {
				imgDI2.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI2_on")) {
				imgDI2.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI3_off")) {
				imgDI3.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI3_on")) {
				imgDI3.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI4_off")) {
				imgDI4.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI4_on")) {
				imgDI4.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI5_off")) {
				imgDI5.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI5_on")) {
				imgDI5.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI6_off")) {
				imgDI6.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI6_on")) {
				imgDI6.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI7_off")) {
				imgDI7.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI7_on")) {
				imgDI7.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI8_off")) {
				imgDI8.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI8_on")) {
				imgDI8.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI9_off")) {
				imgDI9.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI9_on")) {
				imgDI9.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI10_off")) {
				imgDI10.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI10_on")) {
				imgDI10.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI11_off")) {
				imgDI11.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI11_on")) {
				imgDI11.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI12_off")) {
				imgDI12.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI12_on")) {
				imgDI12.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI13_off")) {
				imgDI13.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI13_on")) {
				imgDI13.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI14_off")) {
				imgDI14.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI14_on")) {
				imgDI14.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI15_off")) {
				imgDI15.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI15_on")) {
				imgDI15.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI16_off")) {
				imgDI16.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI16_on")) {
				imgDI16.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI17_off")) {
				imgDI17.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI17_on")) {
				imgDI17.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI18_off")) {
				imgDI18.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI18_on")) {
				imgDI18.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI19_off")) {
				imgDI19.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI19_on")) {
				imgDI19.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI20_off")) {
				imgDI20.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI20_on")) {
				imgDI20.setImageResource(R.drawable.red);
				bEnableUI = true;
			}

			else if (strAction.equals("TI_update")) {
				if (strP2.equals("0")) {
					txtTI1.setText(strP3);
				} else if (strP2.equals("1")) {
					txtTI2.setText(strP3);
				} else if (strP2.equals("2")) {
					txtTI3.setText(strP3);
				} else if (strP2.equals("3")) {
					txtTI4.setText(strP3);
				} else if (strP2.equals("4")) {
					txtTI5.setText(strP3);
				} else if (strP2.equals("5")) {
					txtTI6.setText(strP3);
				} else if (strP2.equals("6")) {
					txtTI7.setText(strP3);
				} else if (strP2.equals("7")) {
					txtTI8.setText(strP3);
				} else if (strP2.equals("8")) {
					txtTI9.setText(strP3);
				} else if (strP2.equals("9")) {
					txtTI10.setText(strP3);
				} else if (strP2.equals("10")) {
					txtTI11.setText(strP3);
				} else if (strP2.equals("11")) {
					txtTI12.setText(strP3);
				}
			} else if (strAction.equals("heartbeat")) {
				if (m_bLogin == true) {
					lblWelcome.setText(getString(R.string.msgGreeting_OK) + " "
							+ strP3);
					lblMessage
							.setText(getString(R.string.msgConnectToMuse_OK));
					bEnableUI = true;
				} else {
					bDisableUI = true;
				}
			} else if (strAction.equals("general_connecting_start")) {
				bDisableUI = true;
				lblMessage.setText(getString(R.string.msgConnecting));
			} else if (strAction.equals("general_connecting_stop")) {
				// Nothing to do when connecting stops.
			} else if (strAction.equals("general_restart_service")) {
				Log.i("MuseClient", "action=general_restart_service-1");

				mns1.disconnect_muse();
				mns1.stopSelf();

				Log.i("MuseClient", "action=general_restart_service-2");

				// Restart the network service after a short delay
				new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);

							Log.i("MuseClient", "action=general_restart_service-3");

							Intent i1 = new Intent(MuseClient.this,
									MuseNetworkService1.class);
							startService(i1);

							IntentFilter filter1 = new IntentFilter(
									"IOT Receiving Service 1");
							registerReceiver(receiver1, filter1);
							bindService(i1, serviceConnection1,
									BIND_AUTO_CREATE);

							Log.i("MuseClient", "action=general_restart_service-4");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.i("MuseClient", "action=general_restart_service-5");
					}
				}.start();
			}

			// Enable is applied before disable. Each branch sets at most one of the two flags.
			if (bEnableUI == true) {
				Log.i("MuseClient", "enable UI");
				enable_ui();
			}

			if (bDisableUI == true) {
				Log.i("MuseClient", "disable UI");
				disable_ui();
			}
		}

	}

	/**
	 * Stops any previous login thread, first marking it DONE so it cannot post, then starts a new
	 * LOGIN ProgressThread if pType is still LOGIN.
	 */
	private class PreLoginThread extends Thread implements Runnable {
		progType pType = progType.LOGIN;

		@Override
		public void run() {
			Log.e(tag, "Stoping 1");

			if (LastTimeIsCancel) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.i(tag, "Sleep is interrupted.");
					e.printStackTrace();
				}
			}
			Log.e(tag, "Stoping 2");

			if (null != LoginThread) {
				LoginThread.interrupt();
				LoginThread.mType = progType.DONE;
				// The old thread is joined only when LastTimeUseDDS is set. Otherwise the new one
				// starts while the old one may still be running.
				if (LastTimeUseDDS) {
					try {
						LoginThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.e(tag, "Stoping 3");
				LoginThread = null;
			}
			Log.e(tag, "Stoping 4");

			LastTimeIsCancel = false;
			if (pType == progType.LOGIN) {
				LoginThread = ConstructThread(LoginThread, pType);
				LoginThread.start();
			}
		}

	}

	//Thread:progressThread
	private class ProgressThread extends Thread implements Runnable
	{
		/**
		 * Read again after the login request, so a change to DONE from another thread stops the
		 * result from being posted.
		 */
		public progType mType;
		public progState mState;
		Handler mHandler;

		// Constructor
		ProgressThread(Handler h)
		{
			mHandler = h;
		}

		// Invoked when the thread starts; the result is reported to the Handler.
		@Override
		public void run()
		{
			Log.e(tag, "thread start :" + mType);
			if(mState == progState.RUNNING)
			{
				if(mType == progType.SEARCHING)
				{
                	// Runs the SDK server search, then posts SEARCHING. handler then reads the
                	// SDK's server array.
                	Common.m_pSDK.StartSearchServer(0);

                	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString(F_TYPE, mType.name());
					b.putBoolean(F_INTERRUPT, false);
					msg.setData(b);
					mHandler.sendMessage(msg);
					Log.d("THREAD","-----");
				}
				else if(mType == progType.LOGIN)
				{
					Log.d(tag,"Login Thread");
					Log.i(tag, "1:LoginThread is interrupt = "+isInterrupted());
					Log.i(tag, "LoginThread.mType = "+LoginThread.mType.toString());
					try
					{
						// Fixed 10 s wait before the login request.
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						interrupt();	// keeps the cancel for the check below
					}
					
					SharedPreferences settings = getSharedPreferences(SETTING_PREF, Activity.MODE_PRIVATE);
					// Defaults to 2 here, while read_conf defaults the same key to 0.
					int nUse = settings.getInt(SHARED_MSG_USE, 2);
					Log.i(tag, "超級檢查2,讀出SHARED_HISB_HID="+settings.getString(SHARED_HISB_HID, ""));
					String device_HDDSowner = settings.getString(SHARED_HISB_HID, "");
					String device_HDDSname = settings.getString(SHARED_HISB_HNAME, "");
					settings.getString(SHARED_HISB_HPW, "");
					settings.getString(SHARED_MSG_NAME_IP, "");
					settings.getString(SHARED_HISB_PASSWORD, "");
					if(nUse ==1)//IP address
					{
						settings.getString(SHARED_MSG_IP, "");
					}
					Log.i(tag, "2:LoginThread is interrupt = "+isInterrupted());
					Log.i(tag, "LoginThread.mType = "+LoginThread.mType.toString());
					
					// HermesDDS mode needs a saved owner and name. Without them the result is
					// posted without a request, and m_retMsg keeps its previous value.
					if(nUse != 0 && nUse != 1)//未設定
					{
						if(device_HDDSowner.equals("") || device_HDDSname.equals(""))
						{
							m_nLoginError = -1;
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString(F_TYPE, mType.name());
							b.putBoolean(F_INTERRUPT, false);
							msg.setData(b);
							mHandler.sendMessage(msg);
							return;
						}
						Common.m_pSDK.EncodeMD5(g_strHermesPwd);
						Log.d(tag,"In Login");
						Log.i(tag,"Login VIA HERMESDDS");
					}
					else
					{
						Log.i(tag,"Login VIA IP");
					}
					
					try
					{
						UniXML vXml = new UniXML();
						vXml.addNode(null, "UserID", libUniTask.m_strUser);
						vXml.addNode(null, "Pwd", Common.m_pSDK.EncodeMD5(libUniTask.m_strPwd));
						// An exception leaves m_retMsg unchanged from the previous attempt.
						m_retMsg = Common.m_pSDK.m_pTask.SubmitRequest("Login", vXml.getXML());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					Log.i(tag, "1");
					Log.i(tag, "LoginThread is interrupt = "+isInterrupted());
					Log.i(tag, "LoginThread.mType = "+LoginThread.mType.toString());
					// Posts only if the thread was not interrupted and no one changed mType to
					// DONE.
					if(!isInterrupted() && mType == progType.LOGIN)
					{
						Log.i(tag, "2");
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString(F_TYPE, mType.name());
						b.putBoolean(F_INTERRUPT, false);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				}
				else if (mType == progType.H_SEARCHING)
				{
					// Merges two web lists of devices with role types 1, 2, 4, 7 or 8. Devices
					// with status "0" are appended; others are inserted at avalible_pos. For
					// example, statuses 0, 1, 0, 1 give the order 2, 4, 1, 3.
					Bundle bundle;
					int avalible_pos = 0;
					// filled off the UI thread; the handler hands the rows to the list's adapter
					List<DeviceItem> hermesDDS_searchList = new ArrayList<DeviceItem>();
					
					//Member_Device_List 
					if(!isInterrupted()) // 沒被打斷才進來
					{
						WebServicesApi ws_MDL = new WebServicesApi(MuseClient.this, "Member_Device_List");
						bundle = webServiceRequest(ws_MDL);
						
						// Only this error code is read as a usable reply. Any other code leaves
						// the list unchanged.
						if(bundle.getString("errorCode").equals("I00014"))
						{
							int memberCount = bundle.getInt("memberCount");
							
							if(memberCount > 0) {
								for(int i =0 ; i < memberCount ; i++){
									Bundle b = bundle.getBundle("member"+String.valueOf(i)); //單一裝置數據bundle空間
									int nType = b.getInt("roleType");
									if(nType ==1 || nType ==2 || nType ==4 || nType==7 || nType==8)
									{
										DeviceItem item = new DeviceItem(
												b.getString("roleId"),
												b.getString("roleName"),
												"",
												bundle.getString("memberNickName"),
												b.getString("deviceStatus"),				
												b.getString("oid"), //OID
												b.getString("nickName"),//裝置暱稱
												b.getString("specialId"),
												b.getString("specialIndex"),
												"Member_Device_List");
										
										//status "0" goes to the end, others are inserted at the front
										if(b.getString("deviceStatus").equals("0"))
										{
											hermesDDS_searchList.add(item);//member_device
											// The type goes in at the same index as the row,
											// keeping device_Type_List_HDDS aligned with the list
											// for the item click listener.
											device_Type_List_HDDS.add(String.valueOf(nType));
										}
										else
										{
											hermesDDS_searchList.add(avalible_pos, item);//member_device
											device_Type_List_HDDS.add(avalible_pos,String.valueOf(nType));
											avalible_pos ++ ; 
										}
										
									}
									
								}
							}
						}
					}
					if(!isInterrupted())
					{
						//Member_OtherDevice_List
						WebServicesApi ws_MODL = new WebServicesApi(MuseClient.this, "Member_OtherDevice_List");
						bundle = webServiceRequest(ws_MODL);
						
						// The other-device list is accepted only with this code and follows the
						// same ordering.
						if(bundle.getString("errorCode").equals("I00015"))
						{
							int memberCount = bundle.getInt("memberCount");
							
							if(memberCount > 0)
							{
								for(int i =0 ; i < memberCount ; i++){
									Bundle b = bundle.getBundle("member"+String.valueOf(i)); //單一裝置數據bundle空間
									int nType = b.getInt("roleType");
									if(nType ==1 || nType ==2 || nType ==4 || nType==7 || nType==8)
									{
										DeviceItem item = new DeviceItem(
												b.getString("roleId"),
												b.getString("roleName"),
												"",
												b.getString("memberNickName"),
												b.getString("deviceStatus"),				
												b.getString("oid"), //OID
												b.getString("nickName"),//裝置暱稱
												b.getString("specialId"),
												b.getString("specialIndex"),
												"Member_OtherDevice_List");
										//status "0" goes to the end, others are inserted at the front
										if(b.getString("deviceStatus").equals("0"))
										{
											hermesDDS_searchList.add(item);//member_device
											device_Type_List_HDDS.add(String.valueOf(nType));
										}
										else
										{
											hermesDDS_searchList.add(avalible_pos, item);//member_device
											device_Type_List_HDDS.add(avalible_pos,String.valueOf(nType));
											avalible_pos ++ ; 
										}
									}									
								} //for loop
							}
						}
					}
					
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString(F_TYPE, mType.name());
					b.putBoolean(F_INTERRUPT, false);
					msg.setData(b);
					// The list built here reaches the UI thread in msg.obj. handler copies it into
					// the adapter's list.
					msg.obj = hermesDDS_searchList;
					mHandler.sendMessage(msg);
				}
			}
		}
	}
    
}	//end MuseClient class
