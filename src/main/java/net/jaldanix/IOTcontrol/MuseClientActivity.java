/*
 * Shows a control panel for a remote IO server and relays the user's actions to a bound
 * MuseNetworkService1, which reports back through broadcasts. Connection settings and the DI, DO,
 * TI and TO row counts come from a private SharedPreferences file. Those counts decide which rows
 * config_ui shows, and every control starts disabled. In onResume the service is started,
 * receiver1 is registered and the service is bound; m_mns1 is filled later, in onServiceConnected.
 * Broadcasts carrying MNS_P1..MNS_P3 extras set m_bLogin, update labels and indicator images, and
 * enable or disable the controls. Clicks call sendTO or sendDO only while m_bLogin is true, and
 * onPause writes the in-memory settings back.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class MuseClientActivity extends Activity {

	/**
	 * Compile-time switch for the lifecycle logs; being constant true, every "if (D)" Log call
	 * runs.
	 */
	private static final boolean D = true;
	private static final String TAG = "MuseClient";

	/**
	 * Name of the private preferences file used by read_conf, write_conf and the usage counter in
	 * onCreate; the SHARED_MSG_* strings below are its keys.
	 */
	private String SETTING_PREF = "MuseClient_Pref";
	private String SHARED_MSG_USE = "Use";
	private String SHARED_MSG_NAME = "Name";
	private String SHARED_MSG_NAME_IP = "Name_IP";
	private String SHARED_MSG_NAME_PORT = "Name_Port";
	private String SHARED_MSG_NAME_PASSWORD = "Name_Password";
	private String SHARED_MSG_IP = "IP";
	private String SHARED_MSG_PORT = "Port";
	private String SHARED_MSG_PASSWORD = "Password";
	private String SHARED_MSG_HID = "HID";
	private String SHARED_MSG_HNAME = "HNAME";
	private String SHARED_MSG_HPW = "HPW";
	private String SHARED_MSG_DI = "DI";
	private String SHARED_MSG_DO = "DO";
	private String SHARED_MSG_TI = "TI";
	private String SHARED_MSG_TO = "TO";
	
	private int DISCOVERY_LOCAL_PORT = 8011;
	private int DISCOVERY_REMOTE_PORT = 8010;
	private int DISCOVERY_TIMEOUT_MS = 1000;
	
	/**
	 * Item IDs matched against MenuItem.getItemId() in onOptionsItemSelected; all three share
	 * group 0.
	 */
	private int MANU_SETTINGS = 0;
	private int MANU_KILL = 1;
	private int MANU_ABOUT = 2;

	private String m_strMuseName;
	private String m_strMuseNameIP;
	private String m_strMuseNamePort;
	private String m_strMuseNamePassword;
	private String m_strIP;	
	private String m_strPort;
	private String m_strPassword;
	private String m_strHID;
	private String m_strHNAME;
	private String m_strHPW;
	private int m_nUse;		// 0:Name, 1:IP address, 2:HID
	/**
	 * Row counts for DI, DO, TI and TO. read_conf loads them, the IOList in a connect-OK broadcast
	 * replaces them, and write_conf saves them. config_ui shows the first n rows of each kind, so
	 * counts above 10 for DI/DO or above 2 for TI/TO simply show every row.
	 */
	private int m_nDI;
	private int m_nDO;
	private int m_nTI;
	private int m_nTO;
	/**
	 * True only between a connect-OK broadcast and a later offline, NG or disconnect broadcast;
	 * while false, both click listeners ignore clicks.
	 */
	private boolean m_bLogin = false;
	
	private String m_strAction;
	/**
	 * Filled from the XML in the connect-OK broadcast's P2 extra; they start empty so they are
	 * never null before login.
	 */
	private String m_strNED = "";
	private String m_strCOMPortStatus = "";
	private String m_strIOList = "";
	
	/**
	 * -1 means no orientation has been chosen yet; onConfigurationChanged picks a value once and
	 * reapplies it on every later change.
	 */
	private int m_nOrientation = -1;
	
	/**
	 * XML message templates whose %s slots take values in the order the elements appear.
	 */
	private static final String UNIMSG_EME = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s<Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>";
	private static final String UNIMSG_LOGIN = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><Account>%s</Account><Password>%s</Password></UniMSG>";
	
	private LinearLayout frameTI1;
	private LinearLayout frameTI2;
	private LinearLayout frameTO1;
	private LinearLayout frameTO2;	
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
	
	private Button cmdTO1Send;
	private Button cmdTO2Send;
	private Button cmdON1;
	private Button cmdOFF1;
	private Button cmdON2;
	private Button cmdOFF2;
	private Button cmdON3;
	private Button cmdOFF3;
	private Button cmdON4;
	private Button cmdOFF4;
	private Button cmdON5;
	private Button cmdOFF5;
	private Button cmdON6;
	private Button cmdOFF6;
	private Button cmdON7;
	private Button cmdOFF7;
	private Button cmdON8;
	private Button cmdOFF8;
	private Button cmdON9;
	private Button cmdOFF9;
	private Button cmdON10;
	private Button cmdOFF10;

	private EditText txtTO1;
	private EditText txtTO2;
	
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
	
	private TextView txtTI1;
	private TextView txtTI2;
	private TextView lblWelcome;
	private TextView lblMessage;
	
	private ImageButton m_butStop;
	private ImageButton m_butResetHermesDDSAccount;
	private ImageButton m_butSettings;
	
	/**
	 * Each listener is shared by a whole group of buttons and tells them apart by comparing the
	 * clicked View reference with the button fields.
	 */
	private View.OnClickListener listener_to = null;
	private View.OnClickListener listener_onoff = null;

	/**
	 * The bound service. It stays null until onServiceConnected runs.
	 */
	private MuseNetworkService1 m_mns1;
    
	/**
	 * One dialog instance, created in onCreate and reused each time the receiver gets a connecting
	 * start or stop broadcast.
	 */
	private ProgressDialog m_progressDialogWaiting;

    /**
     * Steps run in this order: read the launch extras, update the usage counter, load settings,
     * bind views, lay out rows, disable controls, then open settings if the chosen connection mode
     * has no value. read_conf must come before the view setup because the counts it loads decide
     * visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.i(TAG, "onCreate()");
        setContentView(R.layout.main);  
        
        // Send button #1 maps to index 0 of sendTO and #2 to index 1; the field is cleared after
        // the call returns so the same text is not sent twice by accident.
        listener_to = new View.OnClickListener(){
		public void onClick(View v) {
			if (m_bLogin){
				//MuseClient_To1_Button clicked.
				String strMsg = "";
				if (v == cmdTO1Send){
					strMsg = txtTO1.getText().toString(); 
					// Send out the socket to MuseServer.
					m_mns1.sendTO(0, strMsg);
					lblMessage.setText("Send Text #1 is sent.");
					txtTO1.setText("");
				} else if (v == cmdTO2Send){
					strMsg = txtTO2.getText().toString();
					// Send out the socket to MuseServer.
					m_mns1.sendTO(1, strMsg);
					lblMessage.setText("Send Text #2 is sent.");
					txtTO2.setText("");
				}
			}
		   }
		};

        listener_onoff = new View.OnClickListener(){
		public void onClick(View v) {
			// Row n's ON and OFF buttons call sendDO(n - 1, true) or sendDO(n - 1, false). For
			// example, cmdOFF3 sends sendDO(2, false) and shows "DO-3: OFF".
			if (m_bLogin){
				//MuseClient_OnOff_Button clicked.
				if (v == cmdON1){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(0, true);
					lblMessage.setText("DO-1: ON");
				} else if (v == cmdOFF1){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(0, false);
					lblMessage.setText("DO-1: OFF");
				} else if (v == cmdON2){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(1, true);
					lblMessage.setText("DO-2: ON");
				} else if (v == cmdOFF2){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(1, false);
					lblMessage.setText("DO-2: OFF");
				} else if (v == cmdON3){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(2, true);
					lblMessage.setText("DO-3: ON");
				} else if (v == cmdOFF3){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(2, false);
					lblMessage.setText("DO-3: OFF");
				} else if (v == cmdON4){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(3, true);
					lblMessage.setText("DO-4: ON");
				} else if (v == cmdOFF4){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(3, false);
					lblMessage.setText("DO-4: OFF");
				} else if (v == cmdON5){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(4, true);
					lblMessage.setText("DO-5: ON");
				} else if (v == cmdOFF5){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(4, false);
					lblMessage.setText("DO-5: OFF");
				} else if (v == cmdON6){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(5, true);
					lblMessage.setText("DO-6: ON");
				} else if (v == cmdOFF6){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(5, false);
					lblMessage.setText("DO-6: OFF");
				} else if (v == cmdON7){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(6, true);
					lblMessage.setText("DO-7: ON");
				} else if (v == cmdOFF7){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(6, false);
					lblMessage.setText("DO-7: OFF");
				} else if (v == cmdON8){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(7, true);
					lblMessage.setText("DO-8: ON");
				} else if (v == cmdOFF8){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(7, false);
					lblMessage.setText("DO-8: OFF");
				} else if (v == cmdON9){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(8, true);
					lblMessage.setText("DO-9: ON");
				} else if (v == cmdOFF9){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(8, false);
					lblMessage.setText("DO-9: OFF");
				} else if (v == cmdON10){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(9, true);
					lblMessage.setText("DO-10: ON");
				} else if (v == cmdOFF10){
					// Send out the socket to MuseServer.
					m_mns1.sendDO(9, false);
					lblMessage.setText("DO-10: OFF");
				}
			}
		   }
		};
	    	    
        // Google Analytics 
        Intent intent0 = getIntent();
        Uri uri = intent0.getData();
        if (uri != null) {
            if (uri.getQueryParameter("utm_source") != null) {
                EasyTracker.getTracker().setCampaign(uri.getPath());
            } else if (uri.getQueryParameter("referrer") != null) {
                EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
            }
        }
        EasyTracker.getInstance().setContext(this);     
        m_tracker = EasyTracker.getTracker();           
        // m_dSampleRate is declared at the end of the class, but field initializers run before
        // onCreate, so the value here is already 100.
        m_tracker.setSampleRate(m_dSampleRate);

		// getString with a default gives "" when the key is missing, so the equals check below
		// never sees null from this path.
		Bundle bundle1 = getIntent().getExtras();
		if(bundle1 != null)	{
			m_strAction = bundle1.getString("Action","");
		} else {
			m_strAction = "";
		}	
		
		// Check UsageCount
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		// The counter rises once per onCreate and stops at 100. A stored 99 is written back as
		// 100; a stored 100 is left as is and logged as 100.
		int nUsageCount = 0;
		nUsageCount = settings.getInt("UsageCount", 0);
		if (nUsageCount < 100){
			SharedPreferences.Editor editor = settings.edit();
			nUsageCount++;
			editor.putInt("UsageCount", nUsageCount);
			editor.commit();
		}
		
		Log.i(TAG, "nUsageCount=" + nUsageCount);
		
		read_conf();			
		
		// m_strAction can only be "JustInstalled" when bundle1 was non-null, so the getString
		// calls here are on a real Bundle. The IDs are stored under HERMESID/HERMESPWD, not under
		// the HID/HPW keys read_conf uses; write_conf copies the in-memory m_strHID and m_strHPW
		// to HID/HPW on the next onPause.
		if (m_strAction.equals("JustInstalled")) {
			Log.i(TAG, "JustInstalled");
			m_strHID = bundle1.getString("HermesDDSID");
			m_strHPW = bundle1.getString("HermesDDSPWD");
	
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("HERMESID", m_strHID);
			editor.putString("HERMESPWD", m_strHPW);
			editor.commit();
		}
		
		m_butStop = (ImageButton)findViewById(R.id.butStop);
		m_butStop.setOnClickListener(ButtonClickListener);
		m_butResetHermesDDSAccount = (ImageButton)findViewById(R.id.butResetHermesDDSAccount);
		m_butResetHermesDDSAccount.setOnClickListener(ButtonClickListener);
		// The reset button starts hidden, so its branch in ButtonClickListener runs only if the
		// button is made visible.
		m_butResetHermesDDSAccount.setVisibility(View.GONE);
		m_butSettings = (ImageButton)findViewById(R.id.butSettings);
		m_butSettings.setOnClickListener(ButtonClickListener);

		lblWelcome = (TextView)findViewById(R.id.lblWelcome); 
		lblWelcome.setText(getString(R.string.msgGreeting_NG));		
		lblMessage = (TextView)findViewById(R.id.lblMessage); 
		lblMessage.setText(R.string.msgConnectToMuse_NG);
		
		// Text Information
        frameTI1 = (LinearLayout)findViewById(R.id.frameTI1);
        txtTI1 = (TextView)findViewById(R.id.txtTI1);	
        frameTI2 = (LinearLayout)findViewById(R.id.frameTI2);
        txtTI2 = (TextView)findViewById(R.id.txtTI2);	
        // Hides the text rows early; config_ui, called after every view is bound, applies the same
        // rule again together with the DO and DI rows.
        if (m_nTI < 1)
        	frameTI1.setVisibility(View.GONE);
        if (m_nTI < 2)        
        	frameTI2.setVisibility(View.GONE);		
        
        // Text Output
        frameTO1 = (LinearLayout)findViewById(R.id.frameTO1);
        txtTO1 = (EditText)findViewById(R.id.txtTO1);
        cmdTO1Send = (Button)findViewById(R.id.cmdTO1Send);
        frameTO2 = (LinearLayout)findViewById(R.id.frameTO2);
        cmdTO1Send.setOnClickListener(listener_to);
        txtTO2 = (EditText)findViewById(R.id.txtTO2);
        cmdTO2Send = (Button)findViewById(R.id.cmdTO2Send);
        cmdTO2Send.setOnClickListener(listener_to);
        if (m_nTO < 1)
        	frameTO1.setVisibility(View.GONE);
        if (m_nTO < 2)        
        	frameTO2.setVisibility(View.GONE);   
        
		// DO
        frameDO1 = (LinearLayout)findViewById(R.id.frameDO1);
        cmdON1 = (Button)findViewById(R.id.cmdDO1on);
        cmdON1.setOnClickListener(listener_onoff);
        cmdOFF1 = (Button)findViewById(R.id.cmdDO1off);
		cmdOFF1.setOnClickListener(listener_onoff);
        frameDO2 = (LinearLayout)findViewById(R.id.frameDO2);
        cmdON2 = (Button)findViewById(R.id.cmdDO2on);
		cmdON2.setOnClickListener(listener_onoff);
        cmdOFF2 = (Button)findViewById(R.id.cmdDO2off);
		cmdOFF2.setOnClickListener(listener_onoff);
        frameDO3 = (LinearLayout)findViewById(R.id.frameDO3);
        cmdON3 = (Button)findViewById(R.id.cmdDO3on);
		cmdON3.setOnClickListener(listener_onoff);
        cmdOFF3 = (Button)findViewById(R.id.cmdDO3off);
		cmdOFF3.setOnClickListener(listener_onoff);
 		frameDO4 = (LinearLayout)findViewById(R.id.frameDO4);
        cmdON4 = (Button)findViewById(R.id.cmdDO4on);
		cmdON4.setOnClickListener(listener_onoff);
        cmdOFF4 = (Button)findViewById(R.id.cmdDO4off);
		cmdOFF4.setOnClickListener(listener_onoff);
       
 		frameDO5 = (LinearLayout)findViewById(R.id.frameDO5);
        cmdON5 = (Button)findViewById(R.id.cmdDO5on);
		cmdON5.setOnClickListener(listener_onoff);
        cmdOFF5 = (Button)findViewById(R.id.cmdDO5off);
		cmdOFF5.setOnClickListener(listener_onoff);
		frameDO6 = (LinearLayout)findViewById(R.id.frameDO6);
        cmdON6 = (Button)findViewById(R.id.cmdDO6on);
		cmdON6.setOnClickListener(listener_onoff);
        cmdOFF6 = (Button)findViewById(R.id.cmdDO6off);
		cmdOFF6.setOnClickListener(listener_onoff);
		frameDO7 = (LinearLayout)findViewById(R.id.frameDO7);
        cmdON7 = (Button)findViewById(R.id.cmdDO7on);
		cmdON7.setOnClickListener(listener_onoff);
        cmdOFF7 = (Button)findViewById(R.id.cmdDO7off);
		cmdOFF7.setOnClickListener(listener_onoff);
		frameDO8 = (LinearLayout)findViewById(R.id.frameDO8);
        cmdON8 = (Button)findViewById(R.id.cmdDO8on);
		cmdON8.setOnClickListener(listener_onoff);
        cmdOFF8 = (Button)findViewById(R.id.cmdDO8off);
		cmdOFF8.setOnClickListener(listener_onoff);
		frameDO9 = (LinearLayout)findViewById(R.id.frameDO9);
        cmdON9 = (Button)findViewById(R.id.cmdDO9on);
		cmdON9.setOnClickListener(listener_onoff);
        cmdOFF9 = (Button)findViewById(R.id.cmdDO9off);
		cmdOFF9.setOnClickListener(listener_onoff);
		frameDO10 = (LinearLayout)findViewById(R.id.frameDO10);
        cmdON10 = (Button)findViewById(R.id.cmdDO10on);
		cmdON10.setOnClickListener(listener_onoff);
        cmdOFF10 = (Button)findViewById(R.id.cmdDO10off);
		cmdOFF10.setOnClickListener(listener_onoff);

		// DI
 		frameDI1 = (LinearLayout)findViewById(R.id.frameDI1);
        imgDI1 = (ImageView)findViewById(R.id.imgDI1);
		frameDI2 = (LinearLayout)findViewById(R.id.frameDI2);
        imgDI2 = (ImageView)findViewById(R.id.imgDI2);
		frameDI3 = (LinearLayout)findViewById(R.id.frameDI3);
        imgDI3 = (ImageView)findViewById(R.id.imgDI3);
		frameDI4 = (LinearLayout)findViewById(R.id.frameDI4);
        imgDI4 = (ImageView)findViewById(R.id.imgDI4);
		frameDI5 = (LinearLayout)findViewById(R.id.frameDI5);
        imgDI5 = (ImageView)findViewById(R.id.imgDI5);
		frameDI6 = (LinearLayout)findViewById(R.id.frameDI6);
        imgDI6 = (ImageView)findViewById(R.id.imgDI6);
		frameDI7 = (LinearLayout)findViewById(R.id.frameDI7);
        imgDI7 = (ImageView)findViewById(R.id.imgDI7);
 		frameDI8 = (LinearLayout)findViewById(R.id.frameDI8);
        imgDI8 = (ImageView)findViewById(R.id.imgDI8);
		frameDI9 = (LinearLayout)findViewById(R.id.frameDI9);
        imgDI9 = (ImageView)findViewById(R.id.imgDI9);
		frameDI10 = (LinearLayout)findViewById(R.id.frameDI10);
        imgDI10 = (ImageView)findViewById(R.id.imgDI10);	
		
		// Rows follow the saved counts, but every control stays disabled until a connect-OK or
		// general_enable_UI broadcast calls enable_ui.
		config_ui(m_nDI, m_nDO, m_nTI, m_nTO);
		disable_ui();
		
		m_progressDialogWaiting = new ProgressDialog(this);
				
		// Opens SettingsActivity when the mode chosen by m_nUse (0 name, 1 IP, 2 HID) has an empty
		// value. For example, m_nUse = 1 with an empty IP opens settings even if a name is saved;
		// a value outside 0 to 2 never opens it.
		if (((m_nUse == 1) && (m_strIP.equals(""))) || 
				((m_nUse == 0) && (m_strMuseName.equals(""))) || 
				((m_nUse == 2) && (m_strHID.equals(""))))  {
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);     
		} 
    }

    /**
     * activityStart here pairs with activityStop in onStop.
     */
    @Override
	protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        if (D) Log.i(TAG, "onStart()");       
    }
        
    /**
     * Reloads preferences, so values written while this activity was stopped are in memory before
     * onResume reconnects.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (D) Log.i(TAG, "onRestart()");
        read_conf();           
		// When the service is not in the middle of connecting, it is fully torn down: disconnect,
		// unbind, unregister, stop. onResume can then start, register and bind it fresh. Any
		// exception, such as m_mns1 still being null or the receiver not being registered, is only
		// logged.
		try {
			// Only when offline, the indicator will be removed. 
			if (!m_mns1.isConnecting())
			{
				if (D) Log.i("", "onRestart() -- disconnecting to Muse ...");
				m_mns1.disconnect_muse();
				unbindService(serviceConnection1);
				unregisterReceiver(receiver1);
				m_mns1.stopSelf();
				if (D) Log.i("", "onRestart() -- MuseNetworkService1.stopSelf()");
			}
		} catch (Exception e) {
			if (D) Log.w(TAG, "Stop MuseNetworkService1 has error.");
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (D) Log.i(TAG, "onResume()");
			// startService comes before bindService so the service keeps running after this
			// activity unbinds. The receiver listens for the "IOT Receiving Service 1" action. On
			// API 33 and later the flag form is used, and RECEIVER_NOT_EXPORTED limits it to
			// broadcasts from this app.
			try {     
				if (D) Log.i(TAG, "onResume() -- Start MuseNetworkServide1...");
				Intent intent = new Intent(this,MuseNetworkService1.class);
				startService(intent);
				IntentFilter filter1 = new IntentFilter("IOT Receiving Service 1");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(receiver1, filter1, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(receiver1, filter1);
				}
				bindService(intent,serviceConnection1, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				if (D) Log.i(TAG, "onResume() -- NetworkServer is not ready, pass.");
			}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (D) Log.i(TAG, "onPause()");
        // Saves the in-memory settings, including DI/DO/TI/TO counts replaced by the last login
        // broadcast, so the next read_conf restores the same layout.
        write_conf();
    }
 	
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
        if (D) Log.i(TAG, "onStop()");
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Log.i(TAG, "onDestroy()");
        // Releases the binding and the receiver before System.exit(0) ends the process.
        unbindService(serviceConnection1);
        unregisterReceiver(receiver1);
        System.exit(0);
    }

    /**
     * This callback runs only for configuration changes the activity handles itself. On the first
     * change it locks the screen to the opposite of the new orientation: turning to landscape
     * locks portrait, and later calls reapply portrait. If the orientation is neither,
     * m_nOrientation stays -1, which is SCREEN_ORIENTATION_UNSPECIFIED.
     */
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// On the first change, lock the screen to the opposite of the new orientation.
    	if (m_nOrientation == -1){
	    	if( this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)  
	    	{  
	    		m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    	}   
	    	else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)  
	    	{  
	    		m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	}
    	}
    	this.setRequestedOrientation(m_nOrientation);
    }

	/**
	 * Missing keys fall back to port "8021", empty strings, mode 0 and zero counts. NAME_IP,
	 * NAME_PORT and NAME_PASSWORD are read here but write_conf does not write them, so only other
	 * writers of this file change them.
	 */
	private void read_conf() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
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
	}

	/**
	 * Writes twelve keys in one synchronous commit; a null string value removes its key, as
	 * SharedPreferences.Editor does for putString(key, null).
	 */
	private void write_conf(){
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		settings.edit().putInt(SHARED_MSG_USE, m_nUse)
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
						.commit();
	}

	/**
	 * TI and TO rows beyond the count use GONE, so they take no space. DO rows beyond the count
	 * use INVISIBLE and keep their place; DI rows do the same, but all of them are GONE when the
	 * DI count is 0. Example: DI=3, DO=2, TI=0, TO=1 shows TO1, DO1-2 and DI1-3, hides TI1-2 and
	 * TO2, and leaves DO3-10 and DI4-10 as blank space.
	 */
	private void config_ui(int v_nDI, int v_nDO, int v_nTI, int v_nTO)
	{
		if (v_nTI >= 1)
			frameTI1.setVisibility(View.VISIBLE);
		else
			frameTI1.setVisibility(View.GONE);
		
		if (v_nTI >= 2)
			frameTI2.setVisibility(View.VISIBLE);
		else
			frameTI2.setVisibility(View.GONE);
		
		if (v_nTO >= 1)
			frameTO1.setVisibility(View.VISIBLE);
		else
			frameTO1.setVisibility(View.GONE);
		
		if (v_nTO >= 2)
			frameTO2.setVisibility(View.VISIBLE);
		else
			frameTO2.setVisibility(View.GONE);
		
		if (v_nDO >= 1)
			frameDO1.setVisibility(View.VISIBLE);
		else{
			// With every count at 0, DO1 stays visible so the screen is not left empty; the
			// non-short-circuit & gives the same result as && on these booleans.
			if ((v_nDI == 0) & (v_nDO == 0) & (v_nTO == 0) & (v_nTI == 0))			
				frameDO1.setVisibility(View.VISIBLE);
			else
				frameDO1.setVisibility(View.INVISIBLE);
		}
		
		if (v_nDO >= 2)
			frameDO2.setVisibility(View.VISIBLE);
		else
			frameDO2.setVisibility(View.INVISIBLE);
		
		if (v_nDO >= 3)
			frameDO3.setVisibility(View.VISIBLE);
		else
			frameDO3.setVisibility(View.INVISIBLE);
		
		if (v_nDO >= 4)
			frameDO4.setVisibility(View.VISIBLE);
		else
			frameDO4.setVisibility(View.INVISIBLE);

		if (v_nDO >= 5)
			frameDO5.setVisibility(View.VISIBLE);
		else
			frameDO5.setVisibility(View.INVISIBLE);
		
		if (v_nDO >= 6)
			frameDO6.setVisibility(View.VISIBLE);
		else
			frameDO6.setVisibility(View.INVISIBLE);
		
		if (v_nDO >= 7)
			frameDO7.setVisibility(View.VISIBLE);
		else
			frameDO7.setVisibility(View.INVISIBLE);
		
		if (v_nDO >= 8)
			frameDO8.setVisibility(View.VISIBLE);
		else
			frameDO8.setVisibility(View.INVISIBLE);

		if (v_nDO >= 9)
			frameDO9.setVisibility(View.VISIBLE);
		else
			frameDO9.setVisibility(View.INVISIBLE);
		
		if (v_nDO >= 10)
			frameDO10.setVisibility(View.VISIBLE);
		else
			frameDO10.setVisibility(View.INVISIBLE);
		
		// DI
		if (v_nDI == 0){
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
			
		} else {
 			// Inside this branch v_nDI is non-zero, so for any positive count DI1 is always
 			// visible.
 			if (v_nDI >= 1)
				frameDI1.setVisibility(View.VISIBLE);				
			else
				frameDI1.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 2)
				frameDI2.setVisibility(View.VISIBLE);
			else
				frameDI2.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 3)
				frameDI3.setVisibility(View.VISIBLE);
			else
				frameDI3.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 4)
				frameDI4.setVisibility(View.VISIBLE);
			else
				frameDI4.setVisibility(View.INVISIBLE);

			if (v_nDI >= 5)
				frameDI5.setVisibility(View.VISIBLE);
			else
				frameDI5.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 6)
				frameDI6.setVisibility(View.VISIBLE);
			else
				frameDI6.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 7)
				frameDI7.setVisibility(View.VISIBLE);
			else
				frameDI7.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 8)
				frameDI8.setVisibility(View.VISIBLE);
			else
				frameDI8.setVisibility(View.INVISIBLE);

			if (v_nDI >= 9)
				frameDI9.setVisibility(View.VISIBLE);
			else
				frameDI9.setVisibility(View.INVISIBLE);
			
			if (v_nDI >= 10)
				frameDI10.setVisibility(View.VISIBLE);
			else
				frameDI10.setVisibility(View.INVISIBLE);
		}
		
	}
  	
	/**
	 * Enables all 24 controls (10 ON, 10 OFF, 2 text fields, 2 send buttons), whatever their
	 * visibility; hidden rows stay hidden.
	 */
	private void enable_ui(){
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
		txtTO1.setEnabled(true);
		txtTO2.setEnabled(true);
		cmdTO1Send.setEnabled(true);
		cmdTO2Send.setEnabled(true);
	}

	/**
	 * Mirror of enable_ui for the same 24 controls. Called at startup and by the receiver, so
	 * controls are unusable while m_bLogin is false.
	 */
	private void disable_ui(){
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
		txtTO1.setEnabled(false);
		txtTO2.setEnabled(false);
		cmdTO1Send.setEnabled(false);
		cmdTO2Send.setEnabled(false);
	}
	
	/**
	 * Takes the text between the last opening tag and the last closing tag of the field. For
	 * example, "<a><NED>X</NED></a>" with field NED gives "X". A missing opening tag gives "". An
	 * opening tag with no closing tag makes lastIndexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getXmlValue(String v_strIn, String v_strFieldName){
		String strTarget = "";
		if (v_strIn.lastIndexOf("<"+v_strFieldName+">") == -1)
			return "";
		
		strTarget = v_strIn.substring(v_strIn.lastIndexOf("<"+v_strFieldName+">")+("<"+v_strFieldName+">").length(), v_strIn.lastIndexOf("</"+v_strFieldName+">"));

		return strTarget;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Only the About item is added; '2' is its numeric shortcut and 'A' its alphabetic one.
	    super.onCreateOptionsMenu(menu);
	    // add menu item - 0:group ID; 1:item ID; 2:order; 3:title name
    	menu.add(0, MANU_ABOUT, 0, "About").setShortcut('2', 'A').setIcon(android.R.drawable.ic_menu_info_details);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean isDealed = false;
	    // Test if it's the action commands for Menu ...
	    switch (item.getGroupId()) {
	    case 0:
	        String msg = Integer.toString(item.getItemId()) + ": "
	                + item.getTitle().toString();
	        if (item.getItemId() == MANU_SETTINGS) {
			    Intent intent = new Intent();
			    intent.setClass(this, SettingsActivity.class);
			    startActivity(intent);      
			} else if (item.getItemId() == MANU_KILL) {
				AlertDialog ad = getYesNoDialog("Stop APP","Stop this APP and do not receive any alarm?");
	    		ad.show();
	    	} else if (item.getItemId() == MANU_ABOUT) {
				// The version comes from PackageManager; if that lookup throws, the same dialog is
				// shown without the version line.
				try{
			        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);  
			        String myVerName = packageInfo.versionName;
					new AlertDialog.Builder(this)
		    			.setTitle(getString(R.string.app_name))
		    			.setIcon(R.drawable.icon)
		    			.setMessage("Version " + myVerName + "\n\n" + "Copyright (c) 2012 Sample Devices Ltd.\nAll Rights Reserved.")
		    			.setPositiveButton("OK", null)
		    			.show();
				} catch (Exception e) {
					new AlertDialog.Builder(this)
		    			.setTitle(getString(R.string.app_name))
		    			.setIcon(R.drawable.icon)
		    			.setMessage("Copyright (c) 2012 Sample Devices Ltd.")
		    			.setPositiveButton("OK", null)
		    			.show();
				}
	        }
	        isDealed = true; // 完成处理
	        break;
	    }

	    if (!isDealed) {
	        isDealed = super.onOptionsItemSelected(item);
	    }
	    return isDealed;
	}
	
	private void showAlertDialog(String Title, String message){
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}
	
	
	/**
	 * Builds the stop confirmation used by the menu and by m_butStop. Stop unbinds, unregisters
	 * the receiver, stops the service through the bound reference, finishes the activity and exits
	 * the process. Cancel only closes the dialog.
	 */
	private AlertDialog getYesNoDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("Stop", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface, int i){
				unbindService(serviceConnection1);
				unregisterReceiver(receiver1);
				m_mns1.stopSelf();
				finish();
				System.exit(0);
		}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface, int i){
		}
		});
		
		return builder.create();
	}
	

	/**
	 * As a field initializer this listener exists before onCreate, which hands it to the three
	 * image buttons. Reset asks for confirmation, opens s10_welcome with Action "Reset" and
	 * finishes this activity. Settings opens SettingsActivity without finishing, so returning from
	 * it goes through onRestart and onResume.
	 */
	private View.OnClickListener ButtonClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (v == m_butResetHermesDDSAccount)
			{
				new AlertDialog.Builder(MuseClientActivity.this)
				.setTitle(getString(R.string.app_name))				
				.setMessage(getString(R.string.lbl_clearInfo))		
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							    Intent intent = new Intent();
							    intent.setClass(MuseClientActivity.this, s10_welcome.class);							    
								Bundle bundle = new Bundle();
								bundle.putString("Action", "Reset");
								intent.putExtras(bundle);
							    startActivity(intent);		
					    		finish();
							}
						}).setNeutralButton(getString(android.R.string.cancel), null).show();
			}
			else if (v == m_butStop){
				AlertDialog ad = getYesNoDialog(getString(R.string.lblStopApp_Title),getString(R.string.lblStopApp_Message));
	    		ad.show();
			}
			else if (v == m_butSettings){
			    Intent intent = new Intent();
			    intent.setClass(MuseClientActivity.this, SettingsActivity.class);
			    startActivity(intent);                                      
			}
		}
	};

	/**
	 * A single final instance, so the object registered in onResume is the same one unregistered
	 * in onRestart, onDestroy and the stop dialog.
	 */
	private final MuseServiceReceiver1 receiver1 = new MuseServiceReceiver1();
	private class MuseServiceReceiver1 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			// The enable and disable flags are applied after the dispatch; disable runs last, so
			// if both were ever set the controls would end up disabled.
			boolean bEnableUI = false;
			boolean bDisableUI = false;
			String strAction = intent.getStringExtra("MNS_P1");
			String strP2 = intent.getStringExtra("MNS_P2");	
			String strP3 = intent.getStringExtra("MNS_P3");
			
			Log.i("MusServiceReceiver1", "Received, P1=" + strAction + ", P2=" + strP2 + ", P3=" + strP3);
		
			if (strAction.equals("lblWelcome_msgConnectToMuse_OK")){
				// Display the welcome message.
				lblWelcome.setText(getString(R.string.msgGreeting_OK) + " " + strP3 + ".");
				lblMessage.setText(getString(R.string.msgConnectToMuse_OK));
				m_bLogin = true;
				bEnableUI = true;
				
				// Get the IO configuration.
				if (!strP2.equals(""))
				{
					m_strNED = getXmlValue(strP2, "NED");
					if (m_strNED.equals("Translator"))
						m_strNED = getXmlValue(strP2, "Translator");
					m_strCOMPortStatus = getXmlValue(strP2, "COMPortStatus");				
					String[] arrayTmp = getXmlValue(strP2, "IOList").split("\\|");
					m_nDI = Integer.parseInt(arrayTmp[0].split("=")[1]);
					m_nDO = Integer.parseInt(arrayTmp[1].split("=")[1]);
					m_nTI = Integer.parseInt(arrayTmp[2].split("=")[1]);
					m_nTO = Integer.parseInt(arrayTmp[3].split("=")[1]);
					Log.i("", "DI="+m_nDI+", DO="+m_nDO+", TI="+m_nTI+", TO="+m_nTO);
					config_ui(m_nDI, m_nDO, m_nTI, m_nTO);
				}
			
			} else if (strAction.equals("lblWelcome_msgConnectToMuse_OFFLINE")) {
				lblWelcome.setText(getString(R.string.msgGreeting_OFFLINE));
				lblMessage.setText(getString(R.string.msgConnectToMuse_NG));
				m_bLogin = false;
				bDisableUI = true;
			} else if (strAction.equals("lblWelcome_msgConnectToMuse_NG")) { 
				// Uses the same empty-value test as onCreate. When the chosen mode has nothing
				// configured, the "off" greeting appears with a blank message instead of a
				// connection failure.
				if (((m_nUse == 1) && (m_strIP.equals(""))) || 
						((m_nUse == 0) && (m_strMuseName.equals(""))) || 
						((m_nUse == 2) && (m_strHID.equals(""))))  {								
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText("");
				} else {
					lblWelcome.setText(getString(R.string.msgGreeting_NG));
					lblMessage.setText(getString(R.string.msgConnectToMuse_NG));
				}
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("lblWelcome_msgDisconnectToMuse")) {
				// Both branches show the "off" greeting and differ only in the message: blank when
				// nothing is configured, otherwise the disconnect text.
				if (((m_nUse == 1) && (m_strIP.equals(""))) || 
						((m_nUse == 0) && (m_strMuseName.equals(""))) || 
						((m_nUse == 2) && (m_strHID.equals(""))))  {								
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText("");
				}
				else {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText(R.string.msgDisconnectToMuse);
				}
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("general_disable_UI")) {
				bDisableUI = true;
			} else if (strAction.equals("general_enable_UI")) {
				bEnableUI = true;
			} else if (strAction.equals("imgDI1_off")) {
				imgDI1.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI1_on")) {
				imgDI1.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI2_off")) {
				imgDI2.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI2_on")) {
				imgDI2.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI3_off")) {
				imgDI3.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI3_on")) {
				imgDI3.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI4_off")) {
				imgDI4.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI4_on")) {
				imgDI4.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI5_off")) {
				imgDI5.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI5_on")) {
				imgDI5.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI6_off")) {
				imgDI6.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI6_on")) {
				imgDI6.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI7_off")) {
				imgDI7.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI7_on")) {
				imgDI7.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI8_off")) {
				imgDI8.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI8_on")) {
				imgDI8.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI9_off")) {
				imgDI9.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI9_on")) {
				imgDI9.setImageResource(R.drawable.red);
			} else if (strAction.equals("imgDI10_off")) {
				imgDI10.setImageResource(R.drawable.grey);
			} else if (strAction.equals("imgDI10_on")) {
				imgDI10.setImageResource(R.drawable.red);
			} else if (strAction.equals("TI_update")) {
				// P2 picks the text row ("0" for TI1, "1" for TI2) and P3 is the text shown; any
				// other P2 is ignored.
				if (strP2.equals("0"))
					txtTI1.setText(strP3);
				else if (strP2.equals("1"))
					txtTI2.setText(strP3);
			} else if (strAction.equals("heartbeat")) {
				// While logged in, each heartbeat refreshes the greeting with P3 and re-enables
				// the controls; otherwise it only keeps them disabled.
				if (m_bLogin){
					lblWelcome.setText(getString(R.string.msgGreeting_OK) + " " + strP3 + ".");
					lblMessage.setText(getString(R.string.msgConnectToMuse_OK));
					bEnableUI = true;
				} else {
					bDisableUI = true;
				}		
			} else if (strAction.equals("general_connecting_start")) {
				// Controls are disabled while connecting; the dialog stays up until a
				// general_connecting_stop broadcast dismisses it.
				bDisableUI = true;
				m_progressDialogWaiting.setMessage(getString(R.string.msgConnecting));
				m_progressDialogWaiting.show();
			} else if (strAction.equals("general_connecting_stop")) {
				m_progressDialogWaiting.dismiss();				
			}
			
			if (bEnableUI){
				Log.i("", "enable UI");
				enable_ui();
			}
			if (bDisableUI){
				Log.i("", "disable UI");
				disable_ui();
			}						
		
		}//End of 	public void onReceive(Context context, Intent intent)
	}//End of 	private class MuseServiceReceiver1 extends BroadcastReceiver
		
	/**
	 * bindService returns at once, and onServiceConnected runs later on the main thread. The cast
	 * to MuseNetworkBinder works only when the service runs in this process. onServiceDisconnected
	 * fires when the service's process is lost, not on unbindService, so m_mns1 keeps its value
	 * after a normal unbind.
	 */
	private ServiceConnection serviceConnection1 = new ServiceConnection(){	
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			m_mns1 = ((MuseNetworkService1.MuseNetworkBinder) service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			m_mns1 = null;		
		}
	};
 	
    // -- Google Analytics
    private Tracker m_tracker = null;
    /**
     * Passed to setSampleRate in onCreate.
     */
    private double m_dSampleRate = 100;

}
