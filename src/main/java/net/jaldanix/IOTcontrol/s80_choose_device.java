/*
 * Lets the user pick which device MuseClient connects to. When an account is stored, onCreate
 * fetches the account's own devices and then the devices shared with it, and shows both in one
 * ListView; m_devices holds each row's device Bundle at the same position. A row click stores Use
 * 2 with the device's roleId and roleName and the typed password. The address button stores Use 0
 * with the typed address. Both paths go through open, which commits the choice, starts MuseClient
 * and finishes this screen. onResume records this screen as the last one shown.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaldanix.SDK.libUniMD5;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Choose the device: lists the HermesDDS account's own and shared devices and takes an address.
 * A choice is stored in MuseClient_Pref the way MuseClient and MuseNetworkService1 read it, and
 * MuseClient opens with the extras this screen was given.
 */
public class s80_choose_device extends Activity {
	private String SETTING_PREF = "MuseClient_Pref";
	/**
	 * Kept parallel to the adapter rows: addDevices appends to both together, so index i here is
	 * the device shown in row i, and onItemClick relies on that.
	 */
	private List<Bundle> m_devices = new ArrayList<Bundle>();
	private EditText m_editIP;
	private EditText m_editPass;
	/**
	 * The stored plain password, hashed in webServiceRequest for each call.
	 */
	private String m_strHermesPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s80_choose_cam);
		// web service calls run on the UI thread
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		Bundle extras = getIntent().getExtras();
		// After a login, copies the account id and password from the extras into HERMESID and
		// HERMESPWD; a missing extra is stored as "".
		if (extras != null && "JustInstalled".equals(extras.getString("Action"))) {
			getSharedPreferences(SETTING_PREF, 0).edit()
					.putString("HERMESID", extras.getString("HermesDDSID", ""))
					.putString("HERMESPWD", extras.getString("HermesDDSPWD", "")).commit();
		}
		m_editIP = (EditText) findViewById(R.id.editIP);
		m_editPass = (EditText) findViewById(R.id.hisb_pass);

		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore
				.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
		m_strHermesPwd = credentialStore.getPassword();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// With no stored account no web call is made and the list stays empty.
		if (!credentialStore.getAccount().equals("")) {
			// Own devices are added before shared ones, which fixes the row order. A reply with
			// any other code, including the E00004 of a failed call, adds no rows.
			addDevices(new WebServicesApi(this, "Member_Device_List"), "I00014", rows);
			addDevices(new WebServicesApi(this, "Member_OtherDevice_List"), "I00015", rows);
		}
		ListView list = (ListView) findViewById(R.id.listHermesDDS);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.s80_listview,
				new String[] { "name", "status" }, new int[] { R.id.item_name, R.id.device_status }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes m_devices directly because both lists were filled in
				// the same order.
				Bundle device = m_devices.get(position);
				String strPass = m_editPass.getText().toString();
				// The H* and HISB_* keys get the same device and password; the password field may
				// be empty.
				open(getSharedPreferences(SETTING_PREF, 0).edit().putInt("Use", 2)
						.putString("HID", device.getString("roleId")).putString("HNAME", device.getString("roleName"))
						.putString("HPW", strPass).putString("HISB_HID", device.getString("roleId"))
						.putString("HISB_HNAME", device.getString("roleName")).putString("HISB_HPW", strPass));
			}
		});

		findViewById(R.id.btnaddIP).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strIP = m_editIP.getText().toString().trim();
				// The text is trimmed first, so an address of only spaces counts as empty: a toast
				// appears and nothing is stored.
				if (strIP.equals("")) {
					Toast.makeText(s80_choose_device.this, R.string.lblError_not_input_address, Toast.LENGTH_SHORT).show();
					return;
				}
				// Use 0 marks an address choice; the address goes into both Name and Name_IP, and
				// the password is stored untrimmed.
				open(getSharedPreferences(SETTING_PREF, 0).edit().putInt("Use", 0).putString("Name", strIP)
						.putString("Name_IP", strIP).putString("Name_Password", m_editPass.getText().toString()));
			}
		});

		findViewById(R.id.butAcceptFriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(s80_choose_device.this, s90_accept_friend.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// s10_welcome sends a later start back here while this is the last screen
		getSharedPreferences(SETTING_PREF, 0).edit().putString("LastActivity", "MainActivity").commit();
	}

	// Stores the choice and opens MuseClient with the extras this screen was given.
	private void open(SharedPreferences.Editor editor) {
		// commit writes synchronously, so MuseClient sees the new values when it starts.
		editor.commit();
		Intent intent = new Intent(this, MuseClient.class);
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		// Finishing removes this screen, so Back from MuseClient does not return to it.
		finish();
	}

	// Adds the devices of a device-list reply (errorCode okCode) to the list, offline ones marked.
	private void addDevices(WebServicesApi api, String okCode, List<Map<String, String>> rows) {
		Bundle bundle = webServiceRequest(api);
		// webServiceRequest never returns null, so only the code has to be checked.
		if (!okCode.equals(bundle.getString("errorCode")))
			return;
		// memberCount comes from parseFromSOAP and counts member0..memberN-1; for example, two
		// devices give 2 and the keys member0 and member1.
		for (int i = 0; i < bundle.getInt("memberCount"); i++) {
			Bundle device = bundle.getBundle("member" + i);
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", device.getString("roleName"));
			// Only a deviceStatus of "0" shows the offline label; any other value, or none, leaves
			// the status blank.
			row.put("status", "0".equals(device.getString("deviceStatus")) ? getString(R.string.msgGreeting_OFFLINE) : "");
			rows.add(row);
			m_devices.add(device);
		}
	}

	private Bundle webServiceRequest(WebServicesApi api) {
		SoapObject request = new SoapObject("http://ap.service.example", api.getAPIName());
		HashMap<String, String> properties = new HashMap<String, String>();
		// The stored password is sent as its lower-case hex MD5, never as plain text; an empty
		// password is hashed as well.
		properties.put("password", new libUniMD5().EncodeMD5(m_strHermesPwd));
		request.addProperty(api.setProperty(properties));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		// Settings for an .asmx service: untyped values and no extra attributes in the request.
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);
		try {
			new HttpTransportSE("http://ap.service.example/Service_Process.asmx")
					.call("http://ap.service.example/" + api.getAPIName(), envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// A server fault arrives as a SoapFault rather than a SoapObject, so it is treated the
		// same as no answer.
		SoapObject result = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		if (result == null) {
			Bundle bundle = new Bundle();
			// A code made up locally for a call that failed, so callers check a single field.
			bundle.putString("errorCode", "E00004");
			return bundle;
		}
		return api.parseFromSOAP(api.getAPIName(), result);
	}
}
