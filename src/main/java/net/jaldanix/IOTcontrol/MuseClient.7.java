package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.SDK.DeviceDetailInfo;
import net.jaldanix.SDK.libUniTask;

public class MuseClient extends Activity implements CallBackFun 
{

	private ProgressDialog clearSDKProgDialog;
	public static String		 g_strHermesID; 
	public static String		 g_strHermesPwd;
	public static String		 g_strPwd;
	public static String	 g_strUserID;
	public static String	 g_strOwnerID;
	public static String	 g_strDeviceName;
	public static String	 g_strServerIP;
	public static String	 g_strServerPort = "8013";
	private EditText txt_HermesIDEdit;
	private EditText txt_txtUserPwd;
	private EditText m_edtSvrPort;
	private LinearLayout m_layoutProgressBar2;
	private LinearLayout videoView;
	private FrameLayout videoView2;
	private SurfaceView surfaceView;
	private LinearLayout m_layoutByLogin;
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
	private String SETTING_PREF = "MuseClient_Pref";
	private String SHARED_MSG_NAME_IP = "Name_IP";
	private String SHARED_HISB_PASSWORD = "HISB_Password";
	private String SHARED_HISB_HID = "HISB_HID";
	private String SHARED_HISB_HNAME ="HISB_HNAME";
	private String SHARED_HISB_HPW ="HISB_HPW";
	private String m_strHID = "";
	private boolean m_Backflag = false;
	private String m_strUserID = "";
	private String m_strUserPwd = "";
	private String m_strHermesID;
	private String m_strMuseNameIP;
	private String m_strMuseNamePort;
	private String m_strOwner;
	private String m_strDeviceName;
	private String m_strIP_ev;
	private int m_nUse;
	private String m_strHermesPwd;
	private String tag = "MuseClient";
	public boolean logining_flag = false;
	public String m_strTextInfo = ""; 
	private String nLastClickCh="0"; 
	private boolean m_bGetDeviceList = false;
	private PreLoginThread preLoginThread;
	private boolean autoLogin=true;
	private String CameraName = "";
	 	
	private enum progType {SEARCHING, H_SEARCHING, LOGIN, INVITELIST, DONE}; 
	

    
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean rValue = false;
		// With the login panel visible, Back only hides the panel and goes no further; every other
		// key, and Back with the panel hidden, goes to the default handling.
		if ((msg.getKeyCode() == KeyEvent.KEYCODE_BACK) &&(m_layoutByLogin.getVisibility() == View.VISIBLE)) {
			m_layoutByLogin.setVisibility(View.GONE);
		} else {
			//didn't handling event, pass to super handler.
			rValue = super.onKeyDown(keyCode, msg);
		}
		return rValue;
	}//end boolean onKeyDown 

	@Override
	public void onBackPressed()
	{
		Log.d("MuseClient", "檢查 onBackPressed Called");
		// The dialog is shown only if it is not already showing, so repeated back presses do not
		// show it twice.
		if (!clearSDKProgDialog.isShowing())
			clearSDKProgDialog.show();
		// wait until logining_flag is set, then let handler_clearSDK release the SDK
		Runnable runClearSDKThread = new Runnable()
		{
			public void run()
			{
				// This loop runs on its own thread, so the wait does not block the UI thread; the
				// dialog stays on screen until the release handler runs.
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

	public void OnFocesPlayView(DeviceDetailInfo pDevice)
	{
		if(pDevice == null)
			return;
		
		// Uses whatever label the last Play set. For example, after Play(2) this gives "Channel3:"
		// followed by the device name. A null device is ignored.
		CameraName = m_strTextInfo +":"+ pDevice.m_szDevName;
	}	// end OnFocesPlayView
	
	public void OnGetDeviceList()
	{
		m_bGetDeviceList = true;	
	}	//end OnGetDeviceList
	
	public void OnGetIOList()
	{

	}		//end OnGetIOList
	    
	private void Play(int Channel)
	{
		// Channel is zero-based, while the log, the label and the buttons are one-based. For
		// example, Channel 2 shows "Channel3" and highlights Ch3.
		Log.d( tag , "Start to Play Channel "+String.valueOf(Channel+1)+"." );
		m_strTextInfo = "Channel"+String.valueOf(Channel+1);
		net.jaldanix.eV.Common.m_pSDK.Play(Channel, 0); 
		// The SDK is told about the surface only while the second video frame is visible.
		if(videoView2.getVisibility() == View.VISIBLE) 
			net.jaldanix.eV.Common.m_pSDK.FocesView(surfaceView);  
		//設定按鈕
		if(m_tempBtnCh!=null)
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch); 
		//依照頻道號碼設定表現在按鈕上
		if(Channel==0)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch1)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==1)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch2)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==2)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch3)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==3)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch4)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==4)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch5)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==5)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch6)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==6)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch7)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==7)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch8)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==8)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch9)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==9)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch10)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==10)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch11)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==11)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch12)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==12)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch13)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==13)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch14)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==14)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch15)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
		else if(Channel==15)
		{
			m_tempBtnCh=((Button)findViewById(R.id.Ch16)); 
			m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed);
		}
	    
	}	//end Play
	
	public void onChannelClick(View v)
	{
	   	int nNumber;
    	String szChNumber;
    	if(m_tempBtnCh==null)
    	{
    	 	this.m_tempBtnCh=((Button)findViewById(v.getId())); 
    		this.m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed); 
    	} 
    	else
    	{
    		if(this.m_tempBtnCh.getId()!=v.getId())  
    		{
            	if(this.m_tempBtnCh!=null) 
            		this.m_tempBtnCh.setBackgroundResource(R.drawable.btnch); 
            	this.m_tempBtnCh=((Button)findViewById(v.getId())); 
            	this.m_tempBtnCh.setBackgroundResource(R.drawable.btnch_pressed); 
	    		szChNumber=v.getTag().toString();
				Log.d( tag , "Channel : "+szChNumber+" Clicked");
				// nLastClickCh changes only when a different button is pressed, not on the first
				// click.
				nLastClickCh=szChNumber; 
    		} 
    	}
    	Log.d( tag , v.getTag().toString()+" Play");
		// The view tag must hold the one-based channel number as text, e.g. "3" gives Play(2); a
		// tag that is not a number throws NumberFormatException.
		nNumber=Integer.parseInt(v.getTag().toString())-1;
	    Play(nNumber);
	 	
	} 
	
	private void Login()
	{

		Log.i(tag,"in login");
		String m_strIP;
		int m_nPort;
			
		if(autoLogin==false)
		{//使用者自己輸入
			// Only the user ID is trimmed; the password is taken exactly as typed, so leading or
			// trailing spaces stay part of it.
			m_strUserID = txt_HermesIDEdit.getText().toString().trim();	
			m_strUserPwd = txt_txtUserPwd.getText().toString();	
		}		

		if (m_nUse == (int)0 || m_nUse == (int)1){
			net.jaldanix.eV.Common.b_useHermesDDS = false;
		}else {
			net.jaldanix.eV.Common.b_useHermesDDS = true;
		}					
		Log.i(tag, "檢查b_useHermesDDS=" + net.jaldanix.eV.Common.b_useHermesDDS + ",m_strMuseNamePort=" + m_strMuseNamePort);
		
		SharedPreferences settings = MuseClient.this.getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        // Restore preferences
        Log.i(tag,"超級檢查,讀出SHARED_HISB_HID="+settings.getString(SHARED_HISB_HID, ""));
        // Keys missing from the preferences read as empty strings, so the DDS login then sends an
        // empty RoleName and owner.
        String device_HDDSowner = settings.getString(SHARED_HISB_HID, ""); 
        String device_HDDSname = settings.getString(SHARED_HISB_HNAME, "");
        String device_HDDSpw = settings.getString(SHARED_HISB_HPW, "");
        
        String device_hIP = settings.getString(SHARED_MSG_NAME_IP, "");  
		String device_hPwd = settings.getString(SHARED_HISB_PASSWORD, "");  
		
		if (! net.jaldanix.eV.Common.b_useHermesDDS)
		{
			net.jaldanix.eV.Common.roleID = "";
			m_strIP = m_strMuseNameIP;
			// Direct path: m_nUse 0 or 1 connects to the typed address on fixed port 8013 and
			// clears the role ID.
			m_nPort = 8013;
			libUniTask.m_strServerIP = m_strIP;
			libUniTask.m_nPort = m_nPort;
			net.jaldanix.eV.Common.m_pSDK.m_bViaIP = true;
		}
		else
		{		
			// DDS path: the SDK's "server IP" field carries this XML document instead of an
			// address, and the port is fixed at 8000.
			UniXML vXml = new UniXML();
			vXml.addNode(null, "RoleID",m_strHID ); 
			vXml.addNode(null, "RoleName", device_HDDSname); 
			vXml.addNode(null, "LoginRoleID", m_strHermesID);
			// The Hermes password is never sent as typed; only its EncodeMD5 form goes into the
			// XML and into g_strHermesPwdMD5.
			vXml.addNode(null, "LoginPwd",net.jaldanix.eV.Common.m_pSDK.m_pTask.EncodeMD5(m_strHermesPwd));  //需使用libUniTask MD5加密
			net.jaldanix.eV.Common.roleID = m_strHID;
			m_strIP = vXml.getXML();
			
			m_nPort = 8000;
			libUniTask.m_strServerIP = m_strIP;
			libUniTask.m_nPort = m_nPort;
			net.jaldanix.eV.Common.m_pSDK.m_bViaIP = false;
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
		// This field only fills g_strServerPort; the port handed to the SDK stays the fixed 8013
		// or 8000 chosen above.
		g_strServerPort = m_edtSvrPort.getText().toString().trim();
		
		net.jaldanix.eV.Common.m_pSDK.m_szServerIP = libUniTask.m_strServerIP;
		net.jaldanix.eV.Common.m_pSDK.m_nServerPort = libUniTask.m_nPort;
		net.jaldanix.eV.Common.m_pSDK.m_szUserID = libUniTask.m_strUser;
		net.jaldanix.eV.Common.m_pSDK.m_szUserPwd = libUniTask.m_strPwd;
		net.jaldanix.eV.Common.m_pSDK.g_strHermesID = g_strHermesID;
		net.jaldanix.eV.Common.m_pSDK.g_strDeviceName = device_HDDSname;
		net.jaldanix.eV.Common.m_pSDK.g_strHermesPwdMD5 = net.jaldanix.eV.Common.m_pSDK.m_pTask.EncodeMD5(g_strHermesPwd);
		net.jaldanix.eV.Common.m_pSDK.g_strOwnerID = device_HDDSowner;
		
		Log.i(tag,"檢查Common.m_pSDK.m_szServerIP="+net.jaldanix.eV.Common.m_pSDK.m_szServerIP+
				",m_nServerPort="+net.jaldanix.eV.Common.m_pSDK.m_nServerPort+
				",m_szUserID="+net.jaldanix.eV.Common.m_pSDK.m_szUserID+
				",m_szUserPwd=***"+
				",g_strHermesID="+net.jaldanix.eV.Common.m_pSDK.g_strHermesID+
				",g_strDeviceName="+net.jaldanix.eV.Common.m_pSDK.g_strDeviceName+
				",g_strHermesPwdMD5=***"+
				",g_strOwnerID="+net.jaldanix.eV.Common.m_pSDK.g_strOwnerID);	
		Log.i(tag, "檢查3 pass");
		
		// Swap to the progress view before the worker starts, so the login panel cannot be used
		// while the login runs.
		videoView.setVisibility(View.GONE);
		m_layoutByLogin.setVisibility(View.GONE);
		m_layoutProgressBar2.setVisibility(View.VISIBLE);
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
		// A Java Thread can be started only once, so each login that finds no live thread creates
		// a new one.
		preLoginThread = new PreLoginThread();
		preLoginThread.pType = progType.LOGIN;
		preLoginThread.start();
		
	}	//end Login
	
    public void ReleaseResource() 
    {   
    	net.jaldanix.eV.Common.m_pSDK.ClearSDK();
		
		Log.v(tag, "Release UniTask");  		
		System.gc(); 
		try
		{
			// The caller is blocked for about one second after the SDK is cleared.
			Thread.sleep(1000);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
    } 
    
	 public void SettingUI()
	 {
		 // Opaque ARGB colours: white for usable channels, dark grey for disabled ones.
		 int White = 0xFFFFFFFF;
		 int DKGray = 0xFF444444;

		 // Button N is enabled only when at least N devices are listed. For example, 3 devices
		 // enable Ch1-Ch3 and grey out Ch4-Ch16; devices past the sixteenth get no button.
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>0) 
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

		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>1)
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

		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>2)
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

		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>3)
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
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>4)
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
		 
		 

		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>5)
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

		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>6)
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
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>7)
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
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>8)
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
		 
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>9)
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
		 
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>10)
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
		 
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>11)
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
		 
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>12)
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
		 
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>13)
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
		 
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>14)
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
		 
		 if(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()>15)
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
	 * One-shot worker: it acts only if setState(RUNNING) and setType were called before start().
	 */
	private class ChildThread extends Thread
	{
		static final int LOADDEVICE = 0;
		static final int LOADVIDEO = 1;
		static final int LOADDO = 2;
		static final int LOADDI = 3;
		/**
		 * RUNNING and DONE are state values; they share numbers with the type constants, but the
		 * two sets are never compared with each other.
		 */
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
		 * Built while the outer thread constructs this object, so it handles messages on that
		 * thread's Looper, not on this worker.
		 */
		private Handler myThreadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						// If the flag is absent it counts as true, so a bare what=0 message
						// interrupts the worker.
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
					// Once m_Backflag is set, the device list is not loaded and no reply message
					// is sent.
					if(!m_Backflag)
					{
						Log.d(tag, "--Load Device appendLog--");
						net.jaldanix.eV.Common.m_pSDK.appendLog("I : Load Device Thread Running");
						Log.d(tag, "--Load Device START--");
						net.jaldanix.eV.Common.m_pSDK.LoadDeviceList();
						Log.d(tag, "--Load Device END--");
						total = 1;

						// The reply keeps what=0 and carries only "total"=1 in its bundle.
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
    
}	//end MuseClient class
