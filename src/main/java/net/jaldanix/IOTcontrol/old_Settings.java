/*
 * Edits the connection settings kept in the SharedPreferences file "MuseClient_Pref", which offers
 * three modes stored as the int "Use": 0 picks a saved name from a five-entry spinner, 1 uses a
 * typed IP, port and password, and 2 uses three Hermes text fields. onCreate loads every key into
 * fields through read_conf, builds the views from them and restores the mode's radio button.
 * onPause reads the views back into the same fields and commits them through write_conf. The Find
 * button runs a UDP broadcast search on a background thread that refills the five-slot name, IP
 * and port arrays; the spinner's adapter wraps the name array directly.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class old_Settings extends Activity {

	/**
	 * Only the lifecycle logs use this tag; the other log calls use "" or "discoverMuse".
	 */
	private String tag = "Muse_Settings";
	
    /**
     * The discovery socket binds this port in every round, so replies must be sent back to it to
     * be received.
     */
    private int DISCOVERY_LOCAL_PORT = 8011;
    // port to send the discovery packet
    private int DISCOVERY_REMOTE_PORT = 8010;
    // timeout on receive of discovery response
    private int DISCOVERY_TIMEOUT_MS = 1000;
    
	/**
	 * read_conf and write_conf must use the same file name and keys, or saved values are not found
	 * on the next load.
	 */
	private String SETTING_PREF = "MuseClient_Pref";
	
	/**
	 * Holds the mode index: 0 name list, 1 direct IP, 2 Hermes.
	 */
	private String SHARED_MSG_USE = "Use";
	private String SHARED_MSG_NAME = "Name";
	private String SHARED_MSG_NAME_IP = "Name_IP";
	private String SHARED_MSG_NAME_PORT = "Name_Port";
	private String SHARED_MSG_NAME_PASSWORD = "Name_Password";
	/**
	 * The numbered keys 1 to 5 map to array slots 0 to 4, so "Name3" is slot 2.
	 */
	private String SHARED_MSG_NAME1 = "Name1";
	private String SHARED_MSG_NAME_IP1 = "Name_IP1";
	private String SHARED_MSG_NAME_PORT1 = "Name_Port1";
	private String SHARED_MSG_NAME2 = "Name2";
	private String SHARED_MSG_NAME_IP2 = "Name_IP2";
	private String SHARED_MSG_NAME_PORT2 = "Name_Port2";
	private String SHARED_MSG_NAME3 = "Name3";
	private String SHARED_MSG_NAME_IP3 = "Name_IP3";
	private String SHARED_MSG_NAME_PORT3 = "Name_Port3";
	private String SHARED_MSG_NAME4 = "Name4";
	private String SHARED_MSG_NAME_IP4 = "Name_IP4";
	private String SHARED_MSG_NAME_PORT4 = "Name_Port4";
	private String SHARED_MSG_NAME5 = "Name5";
	private String SHARED_MSG_NAME_IP5 = "Name_IP5";
	private String SHARED_MSG_NAME_PORT5 = "Name_Port5";
	
	/**
	 * Keys for the fields of the direct IP mode.
	 */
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
	
	/**
	 * Five slots each, indexed alike, so slot i of all four arrays describes one device; the
	 * adapter shows all five, with empty slots as blank entries. m_astrPassword is never loaded or
	 * saved here, only cleared.
	 */
	private CharSequence[] m_astrMuseName=new CharSequence[5];
	private CharSequence[] m_astrIP=new CharSequence[5];
	private CharSequence[] m_astrPort=new CharSequence[5];
	private CharSequence[] m_astrPassword=new CharSequence[5];
	/**
	 * -1 means no orientation has been recorded yet; it is also the value of
	 * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private int m_nOrientation=-1;
	
	/**
	 * spnrMuseName and m_spnrMuseName are both looked up from R.id.spnrMuseName; the adapter and
	 * lsnrSpnr use the first and onPause uses the second.
	 */
	private Spinner spnrMuseName;
	public ArrayAdapter<CharSequence> m_aaMuseName;

	private TextView lblMessage;
	private Button m_butBack1, m_butBack2;
	private RadioButton m_optUseMuseName, m_optUseIP, m_optUseHermes; 
	private Spinner m_spnrMuseName;
	private Button m_btnTest, m_btnFind, m_btnDisconnect;
	private EditText m_txtMuseNamePassword,m_txtIP,m_txtPort,m_txtPassword,m_txtHID,m_txtHNAME,m_txtHPW;
		
	
	private int m_nUse;
	/**
	 * m_strMuseNameIP and m_strMuseNamePort are never read from a view; only read_conf and
	 * lsnrSpnr set them, and onPause saves them as they are.
	 */
	private String m_strMuseName, m_strMuseNameIP, m_strMuseNamePort, m_strMuseNamePassword;
	private String m_strIP, m_strPort, m_strPassword, m_strHID, m_strHNAME, m_strHPW;
	/**
	 * Mirrors of m_nUse, recomputed in read_conf and again in onPause from the radio buttons.
	 */
	private boolean m_bUseMuseName, m_bUseIP, m_bUseHermes;
	
	/**
	 * Loaded by read_conf and written back unchanged by write_conf; nothing else in this class
	 * touches them.
	 */
	private int m_nDI,m_nDO,m_nTI,m_nTO;
	
	private View.OnClickListener btnListener = new View.OnClickListener() 
    {
        public void onClick(View view) 
        {   
       		// Test and Disconnect are hidden in onCreate and do nothing when clicked.
       		if (view==m_btnTest || view==m_btnDisconnect)
			{
			}
       		else if (view==m_btnFind)
			{
				// search MUSE
				discoverMuse();
			}
			else if (view==m_butBack1 || view==m_butBack2)
			{
				// Leaving this way still saves, because finish leads to onPause, which calls
				// write_conf.
				finish();
			}
        }
    };
    
    /**
     * Keeps the three radio buttons mutually exclusive by hand: checking one unchecks the other
     * two.
     */
    private CompoundButton.OnCheckedChangeListener lsnrRadioButton = new CompoundButton.OnCheckedChangeListener() 
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
        	if (buttonView==m_optUseMuseName)
			{
				if(isChecked)
				{
					// Each setChecked(false) calls this listener again with isChecked false, which
					// does nothing, so the calls cannot loop.
					m_optUseIP.setChecked(false);
					m_optUseHermes.setChecked(false);
				}
			}
        	else if (buttonView==m_optUseIP)
			{	
        		if(isChecked)
        		{
        			m_optUseMuseName.setChecked(false);
        			m_optUseHermes.setChecked(false);
        		}
			}
        	else if (buttonView==m_optUseHermes)
        	{
        		if (isChecked)
        		{
        			m_optUseMuseName.setChecked(false);
        			m_optUseIP.setChecked(false);
        		}
        	}
        	
        }
    };
    
    private AdapterView.OnItemSelectedListener lsnrSpnr = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent,
                View view, int position, long id) {
        	
        	// An empty slot clears the name, IP, port and password; for example, choosing a blank
        	// entry leaves the password field empty.
        	if (parent.getSelectedItem().toString().equals("")) {
        		
        		// Set Muse Name to ""
        		m_strMuseName = "";
        		m_strMuseNameIP = "";
        		m_strMuseNamePort = "";
        		m_strMuseNamePassword = "";
        		
        	} else {
        		
        		// Set Muse Name to aStrMuseName[nSelected]
        		m_strMuseName = m_astrMuseName[spnrMuseName.getSelectedItemPosition()].toString();
        		
        		// Set Muse IP to aStrMuseIP[nSelected]
        		m_strMuseNameIP = m_astrIP[spnrMuseName.getSelectedItemPosition()].toString();
        		
        		// Set Muse Port to aStrMusePort[nSelected]
        		m_strMuseNamePort = m_astrPort[spnrMuseName.getSelectedItemPosition()].toString();
        	}
        	// Set Muse's passwd for this position
    		m_txtMuseNamePassword.setText(m_strMuseNamePassword);
    		
        }

        public void onNothingSelected(AdapterView<?> parent) 
        {

        }
    }; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.old_settings);
        
        // Clears all slots first; read_conf then overwrites the names, IPs and ports, while the
        // passwords stay "".
        for (int i=0; i<5; i++)
        {
        	m_astrMuseName[i]="";
        	m_astrIP[i]="";
        	m_astrPort[i]="";
        	m_astrPassword[i]="";
        }
 
        // Must run before the adapter is built and the views are filled, since both read the
        // fields it loads.
        read_conf();


        
        m_butBack1 = (Button) findViewById(R.id.butBack1);
        m_butBack1.setOnClickListener(btnListener);
        m_butBack2 = (Button) findViewById(R.id.butBack2);
        m_butBack2.setOnClickListener(btnListener);
        
        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblMessage.setText(R.string.lblSettingsWelcome);

        // About Muse Name
        m_optUseMuseName = (RadioButton)findViewById(R.id.optUseMuseName);
        m_spnrMuseName = (Spinner)findViewById(R.id.spnrMuseName);
        m_txtMuseNamePassword = (EditText)findViewById(R.id.txtMuseNamePassword);
        m_btnFind = (Button)findViewById(R.id.cmdFind);
        m_btnFind.setOnClickListener(btnListener);
        
		// Fill in m_astrMuseName into spnrMuseName
		m_aaMuseName = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, m_astrMuseName);
		m_aaMuseName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnrMuseName = (Spinner) findViewById(R.id.spnrMuseName);
		// Because the adapter holds m_astrMuseName itself, later writes into that array reach the
		// spinner once notifyDataSetChanged runs.
		spnrMuseName.setAdapter(m_aaMuseName);

		// Select last Muse Name
		for (int i=0; i<5; i++)
		{
			// Selects the first slot equal to the stored name; with a stored name of "" and slot 0
			// empty, slot 0 is chosen. If no slot matches, the spinner stays at its default
			// position.
			if (m_strMuseName.equals(m_astrMuseName[i]))
			{
				spnrMuseName.setSelection(i);
				m_aaMuseName.notifyDataSetChanged();
				break;
			}
		}
		// Attached after the saved selection is restored.
		spnrMuseName.setOnItemSelectedListener(lsnrSpnr);
		       
		// About Use IP
		m_optUseIP = (RadioButton)findViewById(R.id.optUseIP);
		m_txtIP = (EditText)findViewById(R.id.txtIP);
		m_txtPort = (EditText)findViewById(R.id.txtPort);
		m_txtPassword = (EditText)findViewById(R.id.txtPassword);
		
		// About Hermes
		m_optUseHermes = (RadioButton)findViewById(R.id.optUseHermes);
		m_txtHID = (EditText)findViewById(R.id.txtHermesID1);
		m_txtHNAME = (EditText)findViewById(R.id.txtHermesDeviceName1);
		m_txtHPW = (EditText)findViewById(R.id.txtMuseUserPassword1);
        
		m_btnTest = (Button)findViewById(R.id.cmdTest);
		m_btnTest.setOnClickListener(btnListener);
		m_btnTest.setVisibility(View.GONE);
        m_btnDisconnect = (Button)findViewById(R.id.cmdDisconnect);
        m_btnDisconnect.setOnClickListener(btnListener);
        m_btnDisconnect.setVisibility(View.GONE);
        
    	// Use Muse Name
    	m_optUseMuseName.setChecked(m_nUse==0);
    	// Each button gets its state before its listener is attached, so restoring m_nUse does not
    	// uncheck the others. Exactly one button is checked for a stored 0, 1 or 2, and none for
    	// any other value.
    	m_optUseMuseName.setOnCheckedChangeListener(lsnrRadioButton);
    	m_txtMuseNamePassword.setText(m_strMuseNamePassword);
    	
    	// Use IP
    	m_optUseIP.setChecked(m_nUse==1);
    	m_optUseIP.setOnCheckedChangeListener(lsnrRadioButton);
    	m_txtIP.setText(m_strIP);
    	m_txtPort.setText(m_strPort);
    	m_txtPassword.setText(m_strPassword);
    	
    	// Use Hermes
    	m_optUseHermes.setChecked(m_nUse==2);
    	m_optUseHermes.setOnCheckedChangeListener(lsnrRadioButton);
    	m_txtHID.setText(m_strHID);
    	m_txtHNAME.setText(m_strHNAME);
    	m_txtHPW.setText(m_strHPW);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Android calls this only for changes the manifest declares as handled by the activity.
		super.onConfigurationChanged(newConfig);
				
		// Lock the orientation the activity was first shown in
		if (m_nOrientation == -1)
		{
	        // Reads the configuration that is in effect when this method first runs and keeps it
	        // in m_nOrientation for all later calls.
	        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
	        {
	        	m_nOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        }	        	
	        else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
	        {
	        	m_nOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        }
		}		
		
	    // If neither landscape nor portrait was matched, -1 is passed, which requests an
	    // unspecified orientation.
	    setRequestedOrientation(m_nOrientation);
	}
	
	@Override
	public void onStart()
	{
	    // The lifecycle overrides from here to onRestart only log, except onPause.
	    Log.d(tag, "onStart");
	    
	    super.onStart();
	}
	
	@Override
	public void onResume()
	{
	    Log.d(tag, "onResume");
	    
	    super.onResume();
	}
	
	@Override
	public void onPause()
	{
	    Log.d(tag, "onPause");
	    
	    super.onPause();
	    
	    // Copies the screen state back into the fields that write_conf saves.
	    m_bUseMuseName=m_optUseMuseName.isChecked();
	    m_bUseIP=m_optUseIP.isChecked();
	    m_bUseHermes=m_optUseHermes.isChecked();
	    
	    // If no button is checked, m_nUse keeps the value it already had.
	    if (m_bUseMuseName)
	    	m_nUse=0;
	    else if (m_bUseIP)
	    	m_nUse=1;
	    else if (m_bUseHermes)
	    	m_nUse=2;
	    
	    // Position -1 means nothing is selected, which is stored as an empty name.
	    if(m_spnrMuseName.getSelectedItemPosition() == -1)
	    	m_strMuseName="";
	    else m_strMuseName=m_spnrMuseName.getSelectedItem().toString();
	    
	    m_strMuseNamePassword=m_txtMuseNamePassword.getText().toString();
	    
	    m_strIP=m_txtIP.getText().toString();
	    m_strPort=m_txtPort.getText().toString();
	    m_strPassword=m_txtPassword.getText().toString();
	    
	    m_strHID=m_txtHID.getText().toString();
	    m_strHNAME=m_txtHNAME.getText().toString();
	    m_strHPW=m_txtHPW.getText().toString();
	    
	    // commit writes synchronously, so the values are on disk before the pause finishes.
	    write_conf();
	}
	
	@Override
	public void onStop()
	{
	    Log.d(tag, "onStop");
	    
	    super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
	    Log.d(tag, "onDestroy");
	    
	    super.onDestroy();
	}
	
	@Override
	public void onRestart()
	{
	    Log.d(tag, "onRestart");
	    
	    super.onRestart();
	}
	
    private void read_conf()
    {
        SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        // The default of 1 starts a fresh install in direct IP mode.
        m_nUse=settings.getInt(SHARED_MSG_USE, 1);
        m_bUseMuseName = (m_nUse==0);
        m_bUseIP = (m_nUse==1);
        m_bUseHermes = (m_nUse==2);
		Log.i("", "m_nUse="+m_nUse);
        
		m_strMuseName = settings.getString(SHARED_MSG_NAME, "");
		m_strMuseNameIP = settings.getString(SHARED_MSG_NAME_IP, "");
		// Missing keys give port "8021" and password "12345" here and in the blocks below.
		m_strMuseNamePort = settings.getString(SHARED_MSG_NAME_PORT, "8021");
		m_strMuseNamePassword = settings.getString(SHARED_MSG_NAME_PASSWORD, "12345");
		
		m_astrMuseName[0] = settings.getString(SHARED_MSG_NAME1, "");
		m_astrIP[0] = settings.getString(SHARED_MSG_NAME_IP1, "");
		m_astrPort[0] = settings.getString(SHARED_MSG_NAME_PORT1, "8021");
		m_astrMuseName[1] = settings.getString(SHARED_MSG_NAME2, "");
		m_astrIP[1] = settings.getString(SHARED_MSG_NAME_IP2, "");
		m_astrPort[1] = settings.getString(SHARED_MSG_NAME_PORT2, "8021");
		m_astrMuseName[2] = settings.getString(SHARED_MSG_NAME3, "");
		m_astrIP[2] = settings.getString(SHARED_MSG_NAME_IP3, "");
		m_astrPort[2] = settings.getString(SHARED_MSG_NAME_PORT3, "8021");
		m_astrMuseName[3] = settings.getString(SHARED_MSG_NAME4, "");
		m_astrIP[3] = settings.getString(SHARED_MSG_NAME_IP4, "");
		m_astrPort[3] = settings.getString(SHARED_MSG_NAME_PORT4, "8021");
		m_astrMuseName[4] = settings.getString(SHARED_MSG_NAME5, "");
		m_astrIP[4] = settings.getString(SHARED_MSG_NAME_IP5, "");
		m_astrPort[4] = settings.getString(SHARED_MSG_NAME_PORT5, "8021");
		
		m_strIP = settings.getString(SHARED_MSG_IP, "192.168.1.99");
		m_strPort = settings.getString(SHARED_MSG_PORT, "8021");
		m_strPassword = settings.getString(SHARED_MSG_PASSWORD, "12345");
		
		m_strHID = settings.getString(SHARED_MSG_HID, "");
		m_strHNAME = settings.getString(SHARED_MSG_HNAME, "");
		m_strHPW = settings.getString(SHARED_MSG_HPW, "");		
		
		m_nDI = settings.getInt(SHARED_MSG_DI, 0);
		m_nDO = settings.getInt(SHARED_MSG_DO, 0);
		m_nTI = settings.getInt(SHARED_MSG_TI, 0);
		m_nTO = settings.getInt(SHARED_MSG_TO, 0);
    }


    
    private void write_conf()
    {
        SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes every key that read_conf reads, using the same names, in one commit.
        editor.putInt(SHARED_MSG_USE, m_nUse).
    		putString(SHARED_MSG_NAME, m_strMuseName).
    		putString(SHARED_MSG_NAME_IP, m_strMuseNameIP).
    		putString(SHARED_MSG_NAME_PORT, m_strMuseNamePort).
    		putString(SHARED_MSG_NAME_PASSWORD, m_strMuseNamePassword).
    	
    		putString(SHARED_MSG_NAME1, m_astrMuseName[0].toString()).
    		putString(SHARED_MSG_NAME_IP1, m_astrIP[0].toString()).
    		putString(SHARED_MSG_NAME_PORT1, m_astrPort[0].toString()).
    		putString(SHARED_MSG_NAME2, m_astrMuseName[1].toString()).
    		putString(SHARED_MSG_NAME_IP2, m_astrIP[1].toString()).
    		putString(SHARED_MSG_NAME_PORT2, m_astrPort[1].toString()).
    		putString(SHARED_MSG_NAME3, m_astrMuseName[2].toString()).
    		putString(SHARED_MSG_NAME_IP3, m_astrIP[2].toString()).
    		putString(SHARED_MSG_NAME_PORT3, m_astrPort[2].toString()).
    		putString(SHARED_MSG_NAME4, m_astrMuseName[3].toString()).
    		putString(SHARED_MSG_NAME_IP4, m_astrIP[3].toString()).
    		putString(SHARED_MSG_NAME_PORT4, m_astrPort[3].toString()).
    		putString(SHARED_MSG_NAME5, m_astrMuseName[4].toString()).
    		putString(SHARED_MSG_NAME_IP5, m_astrIP[4].toString()).
    		putString(SHARED_MSG_NAME_PORT5, m_astrPort[4].toString()).
    		
    		putString(SHARED_MSG_IP, m_strIP).
    		putString(SHARED_MSG_PORT, m_strPort).
    		putString(SHARED_MSG_PASSWORD, m_strPassword).
    		
    		putString(SHARED_MSG_HID, m_strHID).
    		putString(SHARED_MSG_HNAME, m_strHNAME).
    		putString(SHARED_MSG_HPW, m_strHPW).
    		
    		putInt(SHARED_MSG_DI, m_nDI).
			putInt(SHARED_MSG_DO, m_nDO).
			putInt(SHARED_MSG_TI, m_nTI).
			putInt(SHARED_MSG_TO, m_nTO).
	        commit();
    }


	/**
	 * nIconOption 0 gives the alert icon, 1 the info icon, and any other value no icon.
	 */
	private AlertDialog getAlertDialog(String title , String message , int nIconOption){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        if(nIconOption==0)
        	builder.setIcon(android.R.drawable.ic_dialog_alert);
        else if(nIconOption==1)
        	builder.setIcon(android.R.drawable.ic_dialog_info);
        return builder.create();
        
    }


	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates it;
	 * discoverMuse creates it on the UI thread, so handleMessage runs there.
	 */
	class discoverMuse_dialogHandler extends Handler{
		public discoverMuse_dialogHandler() {
			
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// What 1 and 2 each show a dialog with the alert icon; any other value does nothing.
			switch (msg.what) {
			case 1:
				AlertDialog alertDialog = getAlertDialog("Bluetooth", "Can not connect to your switch, is it power on?", 0);
				alertDialog.show();
				break;
				
			case 2:
				AlertDialog alertDialog2 = getAlertDialog("Bluetooth", "Can not open your switch.", 0);
				alertDialog2.show();
				break;
			default:
				break;
			}
		}
	} // end of discoverMuse_dialogHandler
	
	ProgressDialog m_progressDialog;
	
	/**
	 * Starts the search and returns true at once, before any reply has arrived.
	 */
	public boolean discoverMuse() {
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setMessage("Searching...");
		m_progressDialog.show();
		// The size is in pixels.
		m_progressDialog.getWindow().setLayout(200, 400);
		
		final Handler handler = new discoverMuse_dialogHandler();
		// This thread searches off the UI thread and hands each reply to the spinner on the UI
		// thread, then dismisses the progress dialog and posts what=3. That value matches no
		// case in discoverMuse_dialogHandler, so nothing is shown.
		final Thread threadDiscoveryMuse = new Thread() {
			public void run() {
				super.run();

		int i,j,nCount;
		String strDiscovery="JALDANIX_UDP|DISCOVERY";
		DatagramSocket socket=null;
		int nDiscovery=5;	// number of discovery

		// Clears the arrays shared with the adapter, so devices that stopped answering disappear
		// from the list.
		for (i=0; i<5; i++)
		{
			m_astrMuseName[i]="";
			m_astrIP[i]="";
			m_astrPort[i]="";
			m_astrPassword[i]="";
		}
		
		// Starts at -1 so that the first new device is stored in slot 0.
		nCount=-1;
		// Five broadcast rounds, every reply of a round read. Replies are deduplicated by IP, so the
		// same device answering in several rounds takes only one slot.
		for (i=0; i < nDiscovery; i++) {
			try {
			
				Log.i("discoverMuse", "try open UDP" + DISCOVERY_LOCAL_PORT);
				// The socket is closed at the end of each round, so the next round can bind the
				// same port again; if binding fails, the IOException below skips that round.
				socket=new DatagramSocket(DISCOVERY_LOCAL_PORT);
				socket.setBroadcast(true);
				// Each round reads until no reply comes for 1000 ms, after the 100 ms sleep. All five
				// rounds run on this thread, so a search takes about 5.5 s without holding the UI.
				socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);

		        //Send a broadcast UDP packet containing the request
				DatagramPacket packet = new DatagramPacket(strDiscovery.getBytes(),
						strDiscovery.length(),
                        getBroadcastAddress(),
                        DISCOVERY_REMOTE_PORT);
				// The request goes to port 8010 at the address from getBroadcastAddress.
				socket.send(packet);

		        //wait for the UDP responses (until one times out) and read every reply
	            try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				// Each pass reads one reply; the only way out is a receive timeout or an
				// IOException.
				while (true) {
				// A reply longer than 2048 bytes is cut to the buffer size.
				byte[] buf = new byte[2048];
	            DatagramPacket replyPacket = new DatagramPacket(buf, buf.length);
				// Only a timeout ends the round normally; any other IOException jumps to the outer
				// catch, closes the socket and moves to the next round.
				try {socket.receive(replyPacket);} catch (SocketTimeoutException e) {break;}
				int nBytes=replyPacket.getLength();
				// Decodes the bytes with the platform default charset.
				String strReceived = new String(replyPacket.getData(), 0, nBytes);
				Log.i("discoverMuse", "#"+(i+1)+", received="+strReceived);
				
                // The reply must have at least ten '|' fields: field 9 is read as the name, field
                // 2 as the IP and field 4 as the port, and the other fields are not used.
                String[] arrayTmp = strReceived.split("\\|");
                Log.i("", "arrayTmp len="+arrayTmp.length);
				if (arrayTmp.length < 10)
				{
					Log.e("discoverMuse", "Incomplete reply ignored.");
					continue;
				}
				Log.i("", "Muse="+arrayTmp[9]+", IP="+arrayTmp[2]+", Port="+arrayTmp[4]);
				
				boolean bFound;
				bFound=false;
				// Looks at all five IP slots, so a device that was already stored in this search
				// is matched whichever round it answered in.
				for (j=0; j<5; j++)
				{
					if (m_astrIP[j].equals(arrayTmp[2]))
					{
						bFound=true;
						break;
					}
					else
					{
						bFound=false;
					}
				}
				Log.i("", "1");
				if (!bFound)
				{
					Log.i("", "New Muse found.");
					// For example, the sixth new IP makes nCount 5, so it is logged and dropped;
					// nCount goes on counting after that.
					nCount++;
					if (nCount<5)
					{
						m_astrMuseName[nCount]=arrayTmp[9];
						m_astrIP[nCount]=arrayTmp[2];
						m_astrPort[nCount]=arrayTmp[4];
					}
					else
					{
						Log.e("", "To many Muse! "+arrayTmp[9]+"{"+arrayTmp[2]+":"+arrayTmp[4]+") is ignored.");
					}
				}
				
				// The adapter wraps m_astrMuseName itself, so in-place writes to the array appear
				// only after notifyDataSetChanged. Slot 0 may hold another device now, and
				// setSelection(0) does not call the listener when slot 0 was already selected.
				runOnUiThread(new Runnable() { public void run() {
				// Posted after every reply, duplicates included. Calling the listener directly
				// makes the name, IP and port fields take slot 0's current values.
				spnrMuseName.setSelection(0);
				m_aaMuseName.notifyDataSetChanged();
				lsnrSpnr.onItemSelected(spnrMuseName, null, 0, 0);
				}});
				}
				
				// Closes the socket so the local port is free for the next round.
				socket.close();
				socket=null;
				
			} catch (IOException e) {
				// The socket may still be null if creating or binding it failed.
				Log.e("discoverMuse", "IOException, "+e.getMessage());
				if (socket!=null)
				{
					socket.close();
					socket=null;
				}
			}
		}
		
				// Runs once, after all five rounds.
				m_progressDialog.dismiss();
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}
			
		};
		threadDiscoveryMuse.start();
		
		return true;
	}
	
	private InetAddress getBroadcastAddress() throws IOException {
        byte[] quads = new byte[4];

        quads[0] = (byte)-1;
        quads[1] = (byte)-1;
        quads[2] = (byte)-1;
        quads[3] = (byte)-1;

        return InetAddress.getByAddress(quads);
    }
		

}
