/*
 * Lets the user pick how to reach a device: by a name found on the LAN through UDP broadcast
 * discovery, by a typed IP and port, or by the Hermes ID, name and password fields. onCreate calls
 * read_conf to load every setting from the "MuseClient_Pref" preferences into fields, then fills
 * the views from those fields. onPause copies the views back into the fields and write_conf saves
 * all of them. The five-slot name, IP and port arrays back the spinner; discoverMuse refills them
 * on a worker thread and refreshes the spinner through runOnUiThread. lsnrSpnr copies the chosen
 * slot into the m_strMuseName* fields that get saved.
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

public class SettingsActivity extends Activity {

    private String tag = "Muse_Settings";	//for debug purpose
    
    private TextView lblMessage;
    private RadioButton m_optUseMuseName;
    /**
     * Both fields are set from the same view id, so they hold the same spinner; onPause reads it
     * through m_spnrMuseName and the rest of the class uses spnrMuseName.
     */
    private Spinner m_spnrMuseName; private Spinner spnrMuseName;
    private EditText m_txtMuseNamePassword;
    private Button m_btnFind;

    private RadioButton m_optUseIP;
    private EditText m_txtIP;
    private EditText m_txtPort;
    private EditText m_txtPassword;

    private RadioButton m_optUseHermes;
    private EditText m_txtHID;
    private EditText m_txtHNAME;
    private EditText m_txtHPW;
    
    private Button m_btnTest;
    private Button m_btnDisconnect;
    private Button m_butBack1;
    private Button m_butBack2;

    
    /**
     * Each discovery round binds a new socket to local port 8011 and broadcasts to port 8010, so
     * device replies must be addressed to 8011 to be read.
     */
    private int DISCOVERY_LOCAL_PORT = 8011;
    private int DISCOVERY_REMOTE_PORT = 8010;
    private int DISCOVERY_TIMEOUT_MS = 1000;
    
        
    /**
     * StartMyServiceAtBootReceiver reads the same preferences file name.
     */
    private String SETTING_PREF = "MuseClient_Pref";
    
    private String SHARED_MSG_USE = "Use";	//0:Use Muse name, 1:use Muse IP, 2:use Hermes
    
    /**
     * The Name keys hold the device currently chosen from discovery; Name1..Name5 hold the five
     * spinner slots, with slot i stored under suffix i+1.
     */
    private String SHARED_MSG_NAME = "Name";
    private String SHARED_MSG_NAME_IP = "Name_IP";
    private String SHARED_MSG_NAME_PORT = "Name_Port";
    private String SHARED_MSG_NAME_PASSWORD = "Name_Password";
    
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
    private String SHARED_MSG_NAME_IP5= "Name_IP5";
    private String SHARED_MSG_NAME_PORT5= "Name_Port5";
    
    private String SHARED_MSG_IP = "IP";
    private String SHARED_MSG_PORT = "Port";
    private String SHARED_MSG_PASSWORD = "Password";
    
    private String SHARED_MSG_HID = "HID";
    private String SHARED_MSG_HNAME = "HNAME";
    private String SHARED_MSG_HPW = "HPW";
    
    /**
     * These four values pass through unchanged: read_conf loads them and write_conf writes them
     * back, and nothing else in this class alters them.
     */
    private String SHARED_MSG_DI = "DI";
    private String SHARED_MSG_DO = "DO";
    private String SHARED_MSG_TI = "TI";
    private String SHARED_MSG_TO = "TO";

    
    /**
     * 0, 1 or 2 matches which radio button is checked; if none is checked in onPause, the previous
     * value is kept.
     */
    private int m_nUse;
    private boolean m_bUseMuseName;
    private boolean m_bUseIP;
    private boolean m_bUseHermes;
    
    private String m_strMuseName;
    private String m_strMuseNameIP;
    private String m_strMuseNamePort;
    private String m_strMuseNamePassword;
    public ArrayAdapter<CharSequence> m_aaMuseName;	
    /**
     * Parallel arrays: slot i of each array describes the same device, and the spinner adapter
     * shows m_astrMuseName.
     */
    private CharSequence m_astrMuseName[] = new CharSequence[5];	
    private CharSequence m_astrIP[] = new CharSequence[5];
    private CharSequence m_astrPort[] = new CharSequence[5];
    private CharSequence m_astrPassword[] = new CharSequence[5];
    
    
    private String m_strIP;
    private String m_strPort;
    private String m_strPassword;
    
    private String m_strHID;
    private String m_strHNAME;
    private String m_strHPW;
    
    private int m_nDI;
    private int m_nDO;
    private int m_nTI;
    private int m_nTO;
    
    
    /**
     * -1 means no orientation has been locked yet.
     */
    private int m_nOrientation = -1;	//used by onConfigurationChanged

    /**
     * A new dialog is made for each discoverMuse call, and the worker thread dismisses it after
     * the last round.
     */
    ProgressDialog m_progressDialog;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);			
        setContentView(R.layout.activity_settings);
        
        // Every slot starts as "" so the later equals and toString calls never see null; read_conf
        // then overwrites the name, IP and port slots, but not the password slots.
        for(int i=0; i<5; i++){
        	m_astrMuseName[i]="";
        	m_astrIP[i]="";
        	m_astrPort[i]="";
        	m_astrPassword[i]="";    	
        }
        
        // Must run before the views are built, because the selection loop below and the setText
        // calls read the fields it loads.
        read_conf();
        
        m_butBack1 = (Button)findViewById(R.id.butBack1);
        m_butBack1.setOnClickListener(btnListener);
        m_butBack2 = (Button)findViewById(R.id.butBack2);
        m_butBack2.setOnClickListener(btnListener);

        //Title
        lblMessage = (TextView)findViewById(R.id.lblMessage);
        lblMessage.setText(R.string.lblSettingsWelcome);
        
        //Detect Muse on network by name
        m_optUseMuseName = (RadioButton)findViewById(R.id.optUseMuseName);
        m_spnrMuseName = (Spinner)findViewById(R.id.spnrMuseName);
        m_txtMuseNamePassword = (EditText)findViewById(R.id.txtMuseNamePassword);

        m_btnFind = (Button)findViewById(R.id.cmdFind);
        m_btnFind.setOnClickListener(btnListener);
        // The adapter is built after read_conf, so the spinner lists the saved slot names.
        m_aaMuseName = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, m_astrMuseName);

        m_aaMuseName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        spnrMuseName = (Spinner)findViewById(R.id.spnrMuseName);
        spnrMuseName.setAdapter(m_aaMuseName);
        
        // Picks the slot whose name equals the saved selection; for example, a saved Name "A" with
        // Name2 also "A" selects position 1. If nothing matches, no selection is set here.
        for(int i=0; i<5; i++){
        	if( m_strMuseName.equals(m_astrMuseName[i]) ){
        		spnrMuseName.setSelection(i);
        		m_aaMuseName.notifyDataSetChanged();	//for spinner
        		break;
        	}
        }
        spnrMuseName.setOnItemSelectedListener(lsnrSpnr);



        //Detect Muse on network by IP
        m_optUseIP = (RadioButton)findViewById(R.id.optUseIP);
        m_txtIP = (EditText)findViewById(R.id.txtIP);
        m_txtPort = (EditText)findViewById(R.id.txtPort);
        m_txtPassword = (EditText)findViewById(R.id.txtPassword);
        
        //Connect Muse by Hermes
        m_optUseHermes = (RadioButton)findViewById(R.id.optUseHermes);
        m_txtHID = (EditText)findViewById(R.id.txtHermesID1);
        m_txtHNAME = (EditText)findViewById(R.id.txtHermesDeviceName1);
        m_txtHPW = (EditText)findViewById(R.id.txtMuseUserPassword1);
        
        m_btnTest = (Button)findViewById(R.id.cmdTest);
        m_btnTest.setOnClickListener(btnListener);
        m_btnTest.setVisibility(View.GONE);			//invisible test

        m_btnDisconnect = (Button)findViewById(R.id.cmdDisconnect);
        m_btnDisconnect.setOnClickListener(btnListener);
        m_btnDisconnect.setVisibility(View.GONE);	//invisible disconnect
        

        //assign value 
        m_optUseMuseName.setChecked( m_nUse==0 );
        m_optUseMuseName.setOnCheckedChangeListener(lsnrRadioButton);       	//attach listener last time
        m_txtMuseNamePassword.setText(m_strMuseNamePassword);

        m_optUseIP.setChecked( m_nUse==1 );
        m_optUseIP.setOnCheckedChangeListener(lsnrRadioButton);       			//attach listener last time        
        m_txtIP.setText(m_strIP);
        m_txtPort.setText(m_strPort);        
        m_txtPassword.setText(m_strPassword);

        m_optUseHermes.setChecked( m_nUse==2 );
        m_optUseHermes.setOnCheckedChangeListener(lsnrRadioButton);       		//attach listener last time
        m_txtHID.setText(m_strHID);
        m_txtHNAME.setText(m_strHNAME);
        m_txtHPW.setText(m_strHPW);
        
    }

    
    /**
     * Buttons are told apart by identity. Back calls finish(), which leads to onPause and so to
     * the settings being saved.
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {
    	public void onClick(View v){
    		if( v==m_btnTest || v==m_btnDisconnect){
    			
    		}else if( v==m_btnFind ){
    			discoverMuse();
    		    
    		}else if( v==m_butBack1 || v==m_butBack2){
    			finish();		
    		    
    		}
    	}
    };

    /**
     * Checking one option unchecks the other two. Those setChecked(false) calls re-enter this
     * listener with isChecked false, which does nothing, so there is no loop.
     */
    private CompoundButton.OnCheckedChangeListener lsnrRadioButton = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){

        	if( buttonView==m_optUseMuseName ){
        		if(isChecked){
            		m_optUseIP.setChecked(false);
            		m_optUseHermes.setChecked(false);
        		}

        	}else if( buttonView==m_optUseIP ){
        		if(isChecked){
        			m_optUseMuseName.setChecked(false);
        			m_optUseHermes.setChecked(false);
        		}
        		
        	}else if( buttonView==m_optUseHermes  ){
        		if(isChecked){
        			m_optUseMuseName.setChecked(false);
        			m_optUseIP.setChecked(false);
        		}
        	}
        }
    };


    /**
     * A blank slot clears the name, IP, port and password fields. A filled slot copies its name,
     * IP and port; for example, choosing position 2 sets m_strMuseNameIP to m_astrIP[2].
     */
    private AdapterView.OnItemSelectedListener lsnrSpnr = new AdapterView.OnItemSelectedListener(){
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
    		if( parent.getSelectedItem().toString().equals("")){
    			m_strMuseName = "";
    			m_strMuseNameIP = "";
    			m_strMuseNamePort = "";
    			m_strMuseNamePassword="";
    		}else{
    			m_strMuseName = m_astrMuseName[spnrMuseName.getSelectedItemPosition()].toString();
    			m_strMuseNameIP = m_astrIP[spnrMuseName.getSelectedItemPosition()].toString();
    			m_strMuseNamePort = m_astrPort[spnrMuseName.getSelectedItemPosition()].toString();
    			//not change password when switch item
    		}
    		// Rewrites the password box from the field: "" after a blank slot, otherwise the last
    		// saved or loaded password, replacing any text typed since.
    		m_txtMuseNamePassword.setText(m_strMuseNamePassword);
    	}

    	public void onNothingSelected(AdapterView<?> parent){
    	}
    };
    
    
    
    

    /**
     * On the first call, locks to the orientation opposite the one the resources now report; for
     * example, landscape locks portrait. Later calls request that same value again. If the
     * orientation is neither landscape nor portrait, -1 (unspecified) is requested.
     */
    public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		if( m_nOrientation==-1 ){
			if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}else if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}		
		setRequestedOrientation(m_nOrientation);
		
	}
    

    
    //Activity LifeCycle CallBack ... start
    @Override
    public void onStart() {
    	Log.d(tag, "onStart");
    	super.onStart();
    }
    
    @Override
    public void onResume() {
    	Log.d(tag, "onResume");
    	super.onResume();
    }    

    @Override
    public void onPause() {
    	Log.d(tag, "onPause");
    	super.onPause();
    	
    	// The activity saves only here: the views are copied into the fields first, then
    	// write_conf persists them.
    	m_bUseMuseName = m_optUseMuseName.isChecked();
    	m_bUseIP = m_optUseIP.isChecked();
    	m_bUseHermes = m_optUseHermes.isChecked();
    	
    	if( m_bUseMuseName )
    		m_nUse = 0;
    	else if( m_bUseIP )
    		m_nUse = 1;
    	else if( m_bUseHermes )
    		m_nUse = 2;
    	
    	// -1 is AdapterView.INVALID_POSITION, meaning nothing is selected.
    	if( m_spnrMuseName.getSelectedItemPosition()==-1 ){
    		m_strMuseName = "";
    	}else{
    		// Only the name is read from the spinner; the IP and port saved with it are whatever
    		// lsnrSpnr set last.
    		m_strMuseName = m_spnrMuseName.getSelectedItem().toString();
    	}
    	m_strMuseNamePassword = m_txtMuseNamePassword.getText().toString();
    	
    	m_strIP = m_txtIP.getText().toString();
    	m_strPort = m_txtPort.getText().toString();
    	m_strPassword = m_txtPassword.getText().toString();
    	
    	m_strHID = m_txtHID.getText().toString();
    	m_strHNAME = m_txtHNAME.getText().toString();
    	m_strHPW = m_txtHPW.getText().toString();
    	
    	write_conf();
    	   	
    }    

    @Override
    public void onStop() {
    	Log.d(tag, "onStop");
    	super.onStop();
    }    

    @Override
    public void onDestroy() {
    	Log.d(tag, "onDestroy");
    	super.onDestroy();
    }    
    
    @Override
    public void onRestart() {
    	Log.d(tag, "onRestart");
    	super.onRestart();
    }        
    //Activity LifeCycle CallBack ... end    
    
    

	private void read_conf(){
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE );
		
		// With no stored value the default is 1, so the IP option is checked on first run.
		m_nUse = settings.getInt(SHARED_MSG_USE, 1);
		m_bUseMuseName = (m_nUse==0);
		m_bUseIP = (m_nUse==1);
		m_bUseHermes = (m_nUse==2);
		Log.i("", "m_nUse="+m_nUse);
		
		m_strMuseName = settings.getString(SHARED_MSG_NAME, "");
		m_strMuseNameIP = settings.getString(SHARED_MSG_NAME_IP, "");
		// Every port key defaults to "8021" when absent.
		m_strMuseNamePort = settings.getString(SHARED_MSG_NAME_PORT, "8021");
		m_strMuseNamePassword = settings.getString(SHARED_MSG_NAME_PASSWORD, "");
		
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
		m_strPassword = settings.getString(SHARED_MSG_PASSWORD, "");
		
		m_strHID = settings.getString(SHARED_MSG_HID, "");
		m_strHNAME = settings.getString(SHARED_MSG_HNAME, "");
		m_strHPW = settings.getString(SHARED_MSG_HPW, "");
		
		m_nDI = settings.getInt(SHARED_MSG_DI, 0);
		m_nDO = settings.getInt(SHARED_MSG_DO, 0);
		m_nTI = settings.getInt(SHARED_MSG_TI, 0);
		m_nTO = settings.getInt(SHARED_MSG_TO, 0);
	}
	
	private void write_conf(){
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE );
		
		// Every key is written on each save, and commit writes synchronously on the calling
		// thread. The toString calls rely on every slot being non-null, which the initialisation
		// in onCreate, the read_conf defaults and the split results all ensure.
		settings.edit().putInt(SHARED_MSG_USE, m_nUse).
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
						putInt(SHARED_MSG_TO, m_nTO).commit();
	}
    
	
	/**
	 * nIconOption 0 gives the alert icon, 1 the info icon, and any other value no icon. The dialog
	 * is only created; the caller shows it.
	 */
	private AlertDialog getAlertDialog(String strTitle, String strMessage, int nIconOption){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(strTitle);
	    builder.setMessage(strMessage);

	    if( nIconOption==0 ){
		    builder.setIcon(android.R.drawable.ic_dialog_alert);
		    
	    }else if( nIconOption==1){
	    	builder.setIcon(android.R.drawable.ic_dialog_info);
	    }
		    
	    AlertDialog alertDialog = builder.create();	  
	    
	    return alertDialog;
	}	 
	
	
	/**
	 * Runs five broadcast rounds on a thread of its own. Each round waits 100 ms and then reads
	 * replies until none comes for DISCOVERY_TIMEOUT_MS (1000 ms), so about 5.5 s. The method
	 * always returns true.
	 */
	public boolean discoverMuse(){

	    // Runs on the UI thread, since the Find button's click listener calls it.
	    m_progressDialog = new ProgressDialog(this);
	    m_progressDialog.setMessage("Searching...");
	    m_progressDialog.show();
		m_progressDialog.getWindow().setLayout(200, 400);	
	    
	    
	    //create handler
	    final Handler handler = new discoverMuse_dialogHandler();
	    
	    
	    //create thread to process discover
	    new Thread() {
		    // Searches off the UI thread, hands each reply to the spinner on the UI thread, then
		    // dismisses the progress dialog and posts what=3, which the handler handles as a
		    // no-op.
		    public void run() {
		    	super.run();

	    // One variable serves all five rounds. Each round opens its own socket and closes it at
	    // the end, so port 8011 is free to bind again in the next round.
	    DatagramSocket socket = null;

		int i;
	    // Clears the slots so the new results replace the previous list; the spinner is not
	    // refreshed until the first valid reply arrives.
	    for(i=0; i<5; i++){
	    	m_astrMuseName[i]="";
	    	m_astrIP[i]="";
	    	m_astrPort[i]="";
	    	m_astrPassword[i]="";
	    }
	
	    //send discover datagram
		String strDiscovery = "JALDANIX_UDP|"+"DISCOVERY";		
		String strReceived;
		// Index of the last filled slot, where -1 means none. It spans all five rounds, so a
		// device that answers in several rounds is matched by IP instead of being added again.
		int nCount = -1;
	    for(i=0; i<5; i++){
	    	try{
	    		//open socket
	    		Log.i("discoverMuse","try open UDP"+DISCOVERY_LOCAL_PORT);
	            socket = new DatagramSocket( DISCOVERY_LOCAL_PORT );
	            socket.setBroadcast(true);
	            // Each receive blocks for at most 1000 ms before throwing SocketTimeoutException.
	            socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);

	            //send broadcast
	            DatagramPacket packet;
				packet = new DatagramPacket( strDiscovery.getBytes(), strDiscovery.length(), getBroadcastAddress(), DISCOVERY_REMOTE_PORT );	            
			    socket.send(packet);	    		

				//receveive broadcast packet
				try { Thread.sleep(100); 
				} catch (InterruptedException e) { e.printStackTrace();  }	
				
				// Every reply of the round is read, until none comes within the timeout. A reply
				// longer than 2048 bytes is truncated.
				while(true){
				byte[] buf = new byte[ 2048 ];				
				DatagramPacket replyPacket = new DatagramPacket( buf, buf.length);				
				// Only a timeout ends the reply loop; any other IOException goes to the outer
				// catch and ends the round.
				try { socket.receive(replyPacket); } catch (SocketTimeoutException e) { break; }
	        	int nBytes = replyPacket.getLength();
	        	
	        	strReceived = new String(replyPacket.getData(), 0, nBytes);	//only the reply's bytes
				
				Log.i("discoverMuse", "#"+(i+1)+", received="+strReceived);
	        	

	        	//decode
	            String[] arrayTmp;
				// Replies are '|'-separated. Field 2 is the IP, field 4 the port and field 9 the
				// name, so a reply of fewer than 10 fields is skipped.
				arrayTmp = strReceived.split("\\|");// convert to string array
				Log.i("", "arrayTmp len="+arrayTmp.length);
				// String.split drops trailing empty strings, so a reply whose last fields are
				// empty counts fewer fields; "a|b|c" gives 3 fields and is skipped.
				if( arrayTmp.length < 10 ){
					Log.e("discoverMuse", "Unexpected reply ignored, fields="+arrayTmp.length);
					continue;
				}
				Log.i("", "Muse="+arrayTmp[9]+", IP="+arrayTmp[2]+", Port="+arrayTmp[4]);
				
				//verify if duplicated
				boolean bFound=false;			
				// Checks the IP against all five slots; for example, a reply carrying an IP
				// already stored in slot 1 adds nothing.
				for(int j=0; j<5; j++){
					if( m_astrIP[j].equals(arrayTmp[2]) ){
						bFound=true;
						break;
					}
				}
			    
				//put them into string array
				Log.i("", "1");
				if(bFound==false){
					Log.i("", "New Muse found.");					
					// A sixth distinct IP raises nCount to 5, fails the test, and is only logged.
					if( ++nCount<5){
						m_astrMuseName[nCount] = arrayTmp[9];
						m_astrIP[nCount] = arrayTmp[2];
						m_astrPort[nCount] = arrayTmp[4];
					}else{
						Log.e("", "To many Muse! "+(arrayTmp[9]+"{"+arrayTmp[2]+":"+arrayTmp[4]+")" + " is ignored."));
					}
			    }

	
				// Resets the selection to slot 0 after every reply, whether or not it added a
				// device. Slot 0 may hold another device now, and setSelection(0) does not call
				// the listener when slot 0 was already selected, so it is called here.
				runOnUiThread(new Runnable() { public void run() {
				spnrMuseName.setSelection(0);
				
				m_aaMuseName.notifyDataSetChanged();	//for spinner
				// Calls the listener directly with position 0, so slot 0's name, IP and port are
				// copied into the m_strMuseName* fields.
				lsnrSpnr.onItemSelected(spnrMuseName, null, 0, 0);
				}});
				}
				
		    	//socket
		    	socket.close();	//don't forget release
				socket=null;
	    	} catch (IOException e) {
	            // A failure to bind, to send or to read ends just this round; the loop goes on to
	            // the next one.
	            Log.e("discoverMuse", "IOException, " + e.getMessage());
	            if (socket!=null){
	            	socket.close();	//don't forget release
	            	socket=null;
	            }
	        }	//try catch	    	
	    }
		
		    	// Runs after all five rounds, whether they found devices or not.
		    	m_progressDialog.dismiss();
		    	
		    	// what=3 matches the empty end-of-discovery case in discoverMuse_dialogHandler.
		    	Message message = new Message();
				message.what = 3;
		    	handler.sendMessage(message);
		    }
	    }.start();

	    return true;
	}
	
	
	/**
	 * Builds the all-ones IPv4 address, the limited broadcast address for the local network.
	 */
	private InetAddress getBroadcastAddress() throws IOException {
	    byte[] quads={(byte) (255), (byte) (255), (byte) (255), (byte) (255)};
		        
	    return InetAddress.getByAddress(quads);
	}    


	//dialog handler for discoverMuse
    class discoverMuse_dialogHandler extends Handler{
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		
    		switch( msg.what){
				case 1:
					AlertDialog alertDialog = getAlertDialog("Bluetooth", "Can not connect to your switch, is it power on?", 0);
				    alertDialog.show();
				    break;

				case 2:
					alertDialog = getAlertDialog("Bluetooth", "Can not open your switch.", 0);
				    alertDialog.show();
				    break;
				    
				case 3://Discovery end;
					
					break;
    		}
    	}
    }
}
