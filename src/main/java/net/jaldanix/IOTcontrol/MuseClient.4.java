package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.SDK.SDKInterface;
import net.jaldanix.eV.Common;

/**
 * Main client screen: it keeps the connection settings in the "MuseClient_Pref" preferences,
 * starts and binds MuseNetworkService1, and auto-logs in once each time it comes to the
 * foreground.
 */
public class MuseClient extends Activity implements CallBackFun {
	private String SETTING_PREF = "MuseClient_Pref";

	public enum layoutType {
		HermesDDS, Local_search, IP_address
	}

	public static layoutType currentLayout;
	static Activity g_activityMuseClient;

	private LinearLayout m_layoutProgressBar;
	private LinearLayout m_layoutProgressBar2;
	private LinearLayout m_layoutByLogin;
	private LinearLayout m_layoutLoginFailed;
	private LinearLayout videoView;
	private FrameLayout videoView2;
	private ProgressDialog initSDKProgDialog;

	private MuseNetworkService1 mns1;

	private int m_nUse;
	private String m_strMuseName;
	private String m_strMuseNameIP;
	private String m_strMuseNamePort;
	private String m_strMuseNamePassword;
	private String m_strIP;
	private String m_strPort;
	private String m_strPassword;
	private String m_strNameMapping_DI;
	private String m_strNameMapping_DO;
	private String m_strNameMapping_TI;
	private String m_strNameMapping_TO;

	private int m_nDI;
	private int m_nDO;
	private int m_nTI;
	private int m_nTO;

	private boolean m_bRetainConnection;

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
	private String SHARED_HISB_HID = "HISB_HID";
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
	private String SHARED_SETTING_RETAIN_CONNECTION = "RETAIN_CONNECTION";

	private String m_strHID = "";
	private String m_strHNAME = "";
	private String m_strHPW = "";

	/**
	 * -1 means no orientation has been chosen yet; it is also the value of
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private int m_nOrientation = -1;
	private boolean m_Backflag = false;

	private final MuseServiceReceiver1 receiver1 = new MuseServiceReceiver1();
	public static String g_strProxyListenIP = "127.0.0.1";

	private boolean m_bExit = true;
	private String tag = "MuseClient";

	private int m_nPage = 0;// 記錄被pause前的頁面

	public boolean m_bLoginStatus = false;
	public boolean logining_flag = false;
	private boolean autoLogin = true;

	private boolean GetInSettings = false; // 進入settings時為true

	// 防止重複autoLogin, 判斷是否只是切換頁面
	private boolean isForeground = false;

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
		m_Backflag = false;
		// The fields must be reloaded before the check below reads them.
		read_conf();
		// Each mode needs its own address: mode 0 uses Name_IP, mode 1 uses IP and mode 2 uses
		// HID. If the chosen one is empty, the whole process is killed rather than just this
		// activity finished.
		if ((m_nUse == 0 && m_strMuseNameIP.equals(""))
				|| (m_nUse == 1 && m_strIP.equals(""))
				|| (m_nUse == 2 && m_strHID.equals(""))) {
			Log.i("MuseClient", "no muse address, exit");
			int nPid = android.os.Process.myPid();
			android.os.Process.killProcess(nPid);
		}
	}

	private Handler handler_InitSDK = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Sent by the init thread in onResume after InitSDK and a fixed 5 second wait, so
			// Login runs on the UI thread.
			if (msg.what == 0) // 表示SDK成功init
			{
				if (initSDKProgDialog.isShowing()) {
					initSDKProgDialog.dismiss();
				}

				Login();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Opening this screen resets the notification counter to 0.
		SharedPreferences.Editor editor = getSharedPreferences(SETTING_PREF, 0)
				.edit();
		editor.putInt(SHARED_MSG_NUM_NOTIFICATION, 0);
		editor.putString("LastActivity", "MuseClientActivity");
		editor.commit();

		try {
			Log.i("MuseClient", "onResume() -- Start MuseNetworkServide1...");
			Intent intent1 = new Intent(this, MuseNetworkService1.class);
			// The service is started as well as bound, so it keeps running after unbindService
			// until stopSelf is called in onDestroy.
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

		// Coming back from settings skips auto-login, and logining_flag keeps its value.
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
			// isForeground is true from the first resume until onStop, so auto-login runs only
			// once per visit to the foreground and not on every page change.
			if (!isForeground) {
				if (autoLogin) {

					load_settings();
					// 比較SHARED_HISB_HID判斷是否開始連線
					SharedPreferences settings = getSharedPreferences(
							SETTING_PREF, 0);
					String strHisbHid = settings
							.getString(SHARED_HISB_HID, "");
					Log.i(tag, "超級檢查,讀出SHARED_HISB_HID=" + strHisbHid);

					// In mode 2 with no stored HISB_HID, the login-failed view is shown and no
					// connection is attempted.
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

						// SDK init runs off the UI thread because of the blocking wait. The proxy
						// address, port and configPath must be set before InitSDK is called.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i("", "檢查 onresume isInit");
								Common.m_pSDK = (SDKInterface) getApplicationContext();

								String m_strCliIP = getString(R.string.sysLOCAL_IP);
								getString(R.string.sysLOCAL_COMM_PORT_UASERVER_eV);

								Common.m_pSDK.m_szLocalProxyIP = m_strCliIP;
								Common.m_pSDK.m_szLocalProxyPort = "6022";
								// sdk config file path
								SDKInterface.configPath = g_activityMuseClient
										.getExternalCacheDir().toString()
										+ "/";
								Common.m_pSDK.InitSDK();

								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Log.i("", "檢查 onresume isInit 結束");

								Message msg = handler.obtainMessage();
								msg.what = 0;
								handler_InitSDK.sendMessage(msg);
							}
						});

						thread.start();
					} else {
						Login();
					}
				} else {
					// Restores the page recorded before the pause. A value other than 0, 1 or 2
					// leaves the layout as it is.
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
		// write_conf does not store Name_IP, Name_Port, Name_Password or RETAIN_CONNECTION, so
		// those keep the values already in preferences.
		write_conf();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);

		// When settings is opened, the connection and views are kept and isForeground stays true,
		// so coming back does not log in again.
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
		save_settings();
		Log.i("MuseClient", "onDestroy()");

		// The receiver is unregistered and the service unbound only when the service connection
		// has set mns1.
		if (mns1 != null){
			unbindService(serviceConnection1); // ---unbind from the service---
			unregisterReceiver(receiver1);
				
			// RETAIN_CONNECTION defaults to true, so the service keeps running unless the user
			// turns it off. When it is off and m_bExit is set, the whole process also ends.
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
		// Decided only once: the first change requests the opposite of the new orientation, and
		// every later change requests that same value again, so the screen stays locked. An
		// orientation that is neither landscape nor portrait leaves it at -1.
		if (m_nOrientation == -1) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		this.setRequestedOrientation(m_nOrientation);
	}

	private void read_conf() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, 0);
		m_nUse = settings.getInt(SHARED_MSG_USE, 0);
		m_strMuseName = settings.getString(SHARED_MSG_NAME, "");
		m_strMuseNameIP = settings.getString(SHARED_MSG_NAME_IP, "");
		// Both port settings default to "8021" when none is stored.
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
	private void write_conf() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, 0);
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
	 * Resets the mode to 0 with an empty Name_IP, so the next onRestart ends the process. Port and
	 * Name_Port are not reset.
	 */
	private void clear_connection_settings() {
		Log.i("MuseClient", "clear_connection_settings()");
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, 0);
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

}
