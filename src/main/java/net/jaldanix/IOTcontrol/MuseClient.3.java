package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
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
import java.util.ArrayList;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.eV.DeviceList_Adapter;

/**
 * Control screen for one device. It offers up to 20 digital outputs with ON/OFF buttons, 20
 * digital input indicators, 12 text inputs and 2 text outputs, along with video and login panels
 * for the HermesDDS, IP address and auto-discovery modes.
 */
public class MuseClient extends Activity implements CallBackFun {
	/**
	 * Default port, shared across the whole process. Picking a row in the auto-discovery list
	 * overwrites it with the port parsed from that row, and the new value stays for every later
	 * reader.
	 */
	public static String g_strServerPort = "8013";

	/**
	 * Set to this instance in onCreate, so it always points to the most recently created
	 * MuseClient.
	 */
	static Activity g_activityMuseClient;

	private ProgressDialog clearSDKProgDialog;

	private Button cmdTO1Send, cmdTO2Send;
	private Button cmdON1, cmdON2, cmdON3, cmdON4, cmdON5;
	private Button cmdOFF1, cmdOFF2, cmdOFF3, cmdOFF4, cmdOFF5;
	private Button cmdON6, cmdON7, cmdON8, cmdON9, cmdON10;
	private Button cmdOFF6, cmdOFF7, cmdOFF8, cmdOFF9, cmdOFF10;
	private Button cmdON11, cmdON12, cmdON13, cmdON14, cmdON15;
	private Button cmdOFF11, cmdOFF12, cmdOFF13, cmdOFF14, cmdOFF15;
	private Button cmdON16, cmdON17, cmdON18, cmdON19, cmdON20;
	private Button cmdOFF16, cmdOFF17, cmdOFF18, cmdOFF19, cmdOFF20;

	private ImageView imgDI1, imgDI2, imgDI3, imgDI4, imgDI5;
	private ImageView imgDI6, imgDI7, imgDI8, imgDI9, imgDI10;
	private ImageView imgDI11, imgDI12, imgDI13, imgDI14, imgDI15;
	private ImageView imgDI16, imgDI17, imgDI18, imgDI19, imgDI20;

	private LinearLayout frameTO1, frameTO2, frameDO1, frameDO2, frameDO3,
			frameDO4, frameDO5;
	private LinearLayout frameDO6, frameDO7, frameDO8, frameDO9, frameDO10;
	private LinearLayout frameDO11, frameDO12, frameDO13, frameDO14, frameDO15;
	private LinearLayout frameDO16, frameDO17, frameDO18, frameDO19, frameDO20;
	private LinearLayout frameTI1, frameTI2, frameTI3, frameTI4, frameTI5;
	private LinearLayout frameTI6, frameTI7, frameTI8, frameTI9, frameTI10;
	private LinearLayout frameDI1, frameDI2, frameDI3, frameDI4, frameDI5;
	private LinearLayout frameDI6, frameDI7, frameDI8, frameDI9, frameDI10;
	private LinearLayout frameDI11, frameDI12, frameDI13, frameDI14, frameDI15;
	private LinearLayout frameDI16, frameDI17, frameDI18, frameDI19, frameDI20;
	private LinearLayout frameTI11, frameTI12;
	private LinearLayout frameDIDO1, frameDIDO2, frameDIDO3, frameDIDO4,
			frameDIDO5;
	private LinearLayout frameDIDO6, frameDIDO7, frameDIDO8, frameDIDO9,
			frameDIDO10;
	private LinearLayout frameDIDO11, frameDIDO12, frameDIDO13, frameDIDO14,
			frameDIDO15;
	private LinearLayout frameDIDO16, frameDIDO17, frameDIDO18, frameDIDO19,
			frameDIDO20;

	private Button m_butOK;

	/**
	 * Holds the Owner text from a HermesDDS row; an auto-discovery pick sets it to "".
	 */
	public static String accountString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MuseClient", "onCreate()");

		setContentView(R.layout.museclient);
		g_activityMuseClient = this;
		// Clicks only act while m_bLogin is true. Send #1 uses TO index 0 and Send #2 uses index
		// 1. The text field is cleared right after sendTO returns, whatever the send did.
		listener_to = new View.OnClickListener() {
			public void onClick(View v) {
				if (m_bLogin) {
					if (v == cmdTO1Send) {
						String strMsg = txtTO1.getText().toString();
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

		// Button numbers start at 1, but the DO index sent starts at 0. For example, cmdON7 sends
		// sendDO(6, true) and shows lblDO7. Before login (m_bLogin false), every click is ignored
		// and no message is shown.
		listener_onoff = new View.OnClickListener() {
			public void onClick(View v) {
				if (m_bLogin) {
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

		// A utm_source parameter takes precedence, and the campaign is then set from the URI path.
		// The referrer parameter is only used when utm_source is absent.
		Intent intent0 = getIntent();
		Uri referralUri = intent0.getData();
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

		// With a default given, getString also returns "" when the key is missing or mapped to
		// null. So m_strAction is never null, and the equals calls below cannot throw.
		Bundle bundle1 = getIntent().getExtras();
		if (bundle1 != null) {
			m_strAction = bundle1.getString("Action", "");
		} else {
			m_strAction = String.valueOf("");
		}

		SharedPreferences settings = getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		// The counter stops at 100. A stored 0 becomes 1, a stored 99 becomes 100, and from 100 on
		// nothing is written. The value logged below is the one after the increment.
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

		// Each address mode needs its own field filled: mode 0 needs m_strMuseNameIP, mode 1 needs
		// m_strIP and mode 2 needs m_strHID. Any other m_nUse value passes this check. If the
		// field for the current mode is empty, the device chooser is started with Action "Revisit"
		// and then this process is killed. startActivity has to come before killProcess, because
		// nothing in this process runs after the kill.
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
		// This runs after the address check above, so that check sees the m_strHID value from
		// read_conf, not the one passed in the extras. bundle1 is never null here, because
		// m_strAction only holds a non-empty value when bundle1 was present.
		if (m_strAction.equals("JustInstalled")) {
			Log.i("MuseClient", "JustInstalled");
			m_strHID = bundle1.getString("HermesDDSID");
			m_strHPW = bundle1.getString("HermesDDSPWD");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("HERMESID", m_strHID);
			editor.putString("HERMESPWD", m_strHPW);
			editor.commit();
		}

		m_butStop = (ImageButton) findViewById(R.id.butStop);
		m_butStop.setOnClickListener(ButtonClickListener);
		// The stop button starts hidden.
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

		// Called only after every DI, DO, TI and TO view above has been looked up. If it or
		// disable_ui touches those views, moving the calls earlier would hand them null fields.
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
		int nWidth = dm.widthPixels;
		screenWidth = nWidth;
		// One fifth of the screen width in pixels, for example 216 on a 1080-pixel-wide display.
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

		// A tap on the video surface shows or hides the view controls.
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
				if (layout_videoPart.getVisibility() == LinearLayout.GONE) {
					layout_videoPart.setVisibility(LinearLayout.VISIBLE);
				} else {
					layout_videoPart.setVisibility(LinearLayout.GONE);
				}
				// The icon is chosen from IsImageShow, not from the visibility set just above, and
				// this listener never changes IsImageShow.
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
				// getCurrentFocus can return null when no view has focus, so the keyboard is
				// hidden only when there is a focused view.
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
		// The IP is taken from m_editIP, but the port field is not read here. The user name field
		// is left editable for any account.
		m_UseDirectIP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
						// Rows must carry a DeviceList_Adapter.DeviceHolder as their tag,
						// otherwise this cast throws.
						DeviceList_Adapter.DeviceHolder holder = (DeviceList_Adapter.DeviceHolder) selectedView
								.getTag();

						// While the login panel is visible, clicks on this list are ignored, so
						// the chosen device cannot change until the panel is hidden. Rows whose
						// Owner text is empty are ignored too.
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
								// device_Type_List_HDDS is read by row position, so it must stay
								// in the same order as the list rows. Types "2" and "7" get an
								// editable "admin" user name; every other type gets a fixed "user"
								// name.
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
								// A device found by auto-discovery has no owner account, so the
								// shared account string is cleared. A HermesDDS pick sets it to
								// the row's Owner text instead.
								accountString = "";
								g_strServerPort = DevName[1];
								m_editIP.setText(m_strIP_ev);
								m_edtSvrPort.setText(g_strServerPort
										.toString());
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
								// device_Type_List is read by row position and must match the
								// auto-discovery rows. Only type "30" gets an editable "admin"
								// user name; every other type is locked to "user".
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

		// Runs after all views are assigned, so any saved values it applies have views to land in.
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

		// Both spinners block cancelling, so the user cannot dismiss them. Their text is a string
		// resource followed by "...".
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

}
