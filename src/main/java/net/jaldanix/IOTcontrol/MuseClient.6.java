package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MuseClient extends Activity implements CallBackFun {

	private EditText m_edtSvrPort;

	private ListView m_lvIPDirect;
	private ListView m_lvAutoDiscovery;
	private ListView m_lvHermesDDS;
	private LinearLayout m_layoutByIPAddress;
	private LinearLayout m_layoutByAutoDiscovery;
	private LinearLayout m_layoutByHermesDDS;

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

	public static String g_strServerIP;
	public static String g_strServerPort = "8013";

	private String m_strIP;

	private String m_strPort;

	private String m_strMuseName;

	private String m_strMuseNameIP;

	private String m_strMuseNamePort;

	public static String g_strHermesID;
	public static String g_strHermesPwd;
	private String m_strHermesID;
	private String m_strHermesPwd;

	public static String g_strUserID;
	public static String g_strPwd;
	public static String g_strDeviceName;
	private String m_strDeviceName;

	private String m_strHID = "";

	private String m_strHNAME = "";

	private ProgressThread H_SearchThread;
	private ProgressThread SearchThread;

	public static String g_strOwnerID;
	private List<net.jaldanix.eV.DeviceItem> hermesDDS_searchList;
	private net.jaldanix.eV.DeviceList_Adapter hermesDDS_adapter;
	private List<net.jaldanix.eV.DeviceItem> local_searchList;
	private net.jaldanix.eV.DeviceList_Adapter local_adapter;

	private MuseNetworkService1 mns1;
	private final MuseServiceReceiver1 receiver1 = new MuseServiceReceiver1();

	public enum layoutType {
		HermesDDS, Local_search, IP_address
	};

	private String m_strOwner;
	private String m_strUserID = "";
	private String m_strUserPwd = "";
	private String tag = "MuseClient";
	public boolean m_bViaIP = true;
	private SharedPreferences prefs;
	private String m_strIP_ev;

	private ArrayList<String> device_Type_List = null;
	private ArrayList<String> device_Type_List_HDDS = null;
	private int m_nUse;
	private boolean m_bLocalSearched = false;
	private boolean m_bHermesDDSSearched = false;

	private boolean autoLogin = true;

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

	private int MANU_SETTINGS = 0;

	private int MANU_KILL = 1;
	private int MANU_ABOUT = 2;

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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MANU_ABOUT, 0, "About").setShortcut('2', 'A')
				.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
		case 0:
			Integer.toString(item.getItemId());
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

	private void changeLayout(layoutType p_layoutType) {
		switch (p_layoutType) {
		case HermesDDS:
			m_layoutByHermesDDS.setVisibility(View.VISIBLE);
			m_layoutByIPAddress.setVisibility(View.GONE);
			m_layoutByAutoDiscovery.setVisibility(View.GONE);
			m_bViaIP = false;
			net.jaldanix.eV.Common.m_bUseIP = m_bViaIP;
			this.unregisterForContextMenu(m_lvIPDirect);
			if (hermesDDS_searchList == null)
				HermesDDS_Search();
			break;
		case Local_search:
			m_layoutByHermesDDS.setVisibility(View.GONE);
			m_layoutByIPAddress.setVisibility(View.GONE);
			m_layoutByAutoDiscovery.setVisibility(View.VISIBLE);
			m_bViaIP = true;
			net.jaldanix.eV.Common.m_bUseIP = false;
			this.unregisterForContextMenu(m_lvIPDirect);
			if (local_searchList == null)
				Local_Discovery();
			break;
		case IP_address:
			m_layoutByHermesDDS.setVisibility(View.GONE);
			m_layoutByIPAddress.setVisibility(View.VISIBLE);
			m_layoutByAutoDiscovery.setVisibility(View.GONE);
			m_bViaIP = true;
			net.jaldanix.eV.Common.m_bUseIP = true;
			this.registerForContextMenu(m_lvIPDirect);
			break;
		}
	}

	private void Local_Discovery() {
		Log.i("", "Local_Discovery()");
		if (local_searchList != null) {
			local_searchList.clear();
		} else {
			local_searchList = new ArrayList<net.jaldanix.eV.DeviceItem>();
		}
		if (local_adapter == null) {
			local_adapter = new net.jaldanix.eV.DeviceList_Adapter(this,
					R.layout.item_device, local_searchList);
			m_lvAutoDiscovery.setAdapter(local_adapter);
		}

		net.jaldanix.eV.Common.m_pSDK.checkNetwork();
		if (!net.jaldanix.eV.Common.m_pSDK.m_strNetworkType.equals("WiFi")) {
			net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem(
					"", getString(R.string.lblNoServerFound), "");
			local_searchList.add(tempItem);
			local_adapter.notifyDataSetChanged();
		} else {
			net.jaldanix.eV.Common.m_pSDK.m_ServerInfoArray.clear();
			device_Type_List.clear();
			net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem(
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

	private void HermesDDS_Search() {
		if (hermesDDS_searchList != null) {
			hermesDDS_searchList.clear();
		} else {
			hermesDDS_searchList = new ArrayList<net.jaldanix.eV.DeviceItem>();
		}
		if (hermesDDS_adapter == null) {
			hermesDDS_adapter = new net.jaldanix.eV.DeviceList_Adapter(this,
					R.layout.item_device, hermesDDS_searchList);
			m_lvHermesDDS.setAdapter(hermesDDS_adapter);
		}
		net.jaldanix.eV.Common.m_pSDK.checkNetwork();
		if (net.jaldanix.eV.Common.m_pSDK.m_strNetworkType.equals("na")) {
			net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem(
					"", getString(R.string.lblNoServerFound), "");
			hermesDDS_searchList.add(tempItem);
			hermesDDS_adapter.notifyDataSetChanged();
		} else {
			if (m_strHermesID.equalsIgnoreCase("")) {
				net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem(
						"", getString(R.string.lblNoServerFound), "");
				hermesDDS_searchList.add(tempItem);
				hermesDDS_adapter.notifyDataSetChanged();
			} else {
				net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem(
						"", getString(R.string.lblSearching), "");
				hermesDDS_searchList.add(tempItem);
				hermesDDS_adapter.notifyDataSetChanged();
				device_Type_List_HDDS.clear();
				if (H_SearchThread != null) {
					H_SearchThread.interrupt();
					try {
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

	private static enum progType {

		SEARCHING, H_SEARCHING, LOGIN, INVITELIST, DONE
	}

	private static enum progState {
		RUNNING, DONE
	}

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
		net.jaldanix.eV.Common.m_bUseIP = share.getBoolean("INPUTIP", false);
		net.jaldanix.eV.Common.m_bAutoLogin = share.getBoolean("AUTOLOGIN", false);

		m_edtSvrPort.setText(share.getString("SERVERPORT", "8000"));

	}

	private void save_settings() {
		SharedPreferences share = getSharedPreferences("preferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();

		editor.putBoolean("INPUTIP", net.jaldanix.eV.Common.m_bUseIP);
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
			String szMD5Pwd = net.jaldanix.eV.Common.m_pSDK
					.EncodeMD5(m_strHermesPwd);
			properties.put("password", szMD5Pwd);

			request.addProperty(api.setProperty(properties));
		} else if (api.getAPIName().equals("Member_OtherDevice_List")) {
			properties = new HashMap<String, String>();
			String szMD5Pwd = net.jaldanix.eV.Common.m_pSDK
					.EncodeMD5(m_strHermesPwd);
			properties.put("password", szMD5Pwd);

			request.addProperty(api.setProperty(properties));
		} else if (api.getAPIName().equals("Member_Invite_List")) {
			request.addProperty(api.setProperty(null));
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);

		Log.i(tag, "envelope = " + envelope.bodyOut);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
				"http://ap.service.example/Service_Process.asmx");

		try {
			String strSOAPAction = String.valueOf("http://ap.service.example");

			strSOAPAction = strSOAPAction + "/" + api.getAPIName();

			androidHttpTransport.call(strSOAPAction, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		SoapObject result = (SoapObject) envelope.bodyIn;

		if (result == null) {
			bundle.putString("errorCode", "E00004");
		} else {
			bundle = api.parseFromSOAP(api.getAPIName(), result);
		}

		return bundle;

	}
}
