package net.jaldanix.WebServices;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One call of the HermesDDS account web service: the method's name, its one parameter
 * ("memberData": the stored account, and for Member_App_Action / Member_App_Up the stored nickname
 * and client IP, plus the caller's values) and the Bundle made of its answer.
 */
public class WebServicesApi {
	private final Context m_context;
	private final String m_strAPIName;

	public WebServicesApi(Context context, String apiName) {
		m_context = context;
		m_strAPIName = apiName;
	}

	public String getAPIName() {
		return m_strAPIName;
	}

	/** What request.addProperty takes; parameters may be null. */
	public PropertyInfo setProperty(HashMap<String, String> parameters) {
		SharedPreferencesCredentialStore creds = SharedPreferencesCredentialStore
				.getInstance(PreferenceManager.getDefaultSharedPreferences(m_context));
		SoapObject data = new SoapObject("", "memberData");
		data.addProperty("account", creds.getAccount());
		if (m_strAPIName.equals("Member_App_Action") || m_strAPIName.equals("Member_App_Up")) {
			data.addProperty("nickName", creds.getNickName());
			data.addProperty("clientIp", creds.getclientIp());
		}
		if (parameters != null)
			for (Map.Entry<String, String> parameter : parameters.entrySet())
				data.addProperty(parameter.getKey(), parameter.getValue());
		PropertyInfo property = new PropertyInfo();
		property.setName("memberData");
		property.setValue(data);
		return property;
	}

	/**
	 * The answer's <apiName>Result: its simple values (errorCode, memberNickName, ...) as strings,
	 * each complex "member" as Bundle member0..memberN (roleType as int, the rest as strings), and
	 * their number as memberCount.
	 */
	public Bundle parseFromSOAP(String apiName, SoapObject response) {
		SoapObject result = (SoapObject) response.getProperty(apiName + "Result");
		Bundle bundle = new Bundle();
		int memberCount = 0;
		for (int i = 0; i < result.getPropertyCount(); i++) {
			PropertyInfo property = result.getPropertyInfo(i);
			if (property.getValue() instanceof SoapObject)
				bundle.putBundle("member" + memberCount++, toBundle((SoapObject) property.getValue()));
			else
				bundle.putString(property.getName(), property.getValue().toString());
		}
		bundle.putInt("memberCount", memberCount);
		return bundle;
	}

	private static Bundle toBundle(SoapObject member) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < member.getPropertyCount(); i++) {
			PropertyInfo property = member.getPropertyInfo(i);
			String value = property.getValue().toString();
			if (property.getName().equals("roleType"))
				bundle.putInt("roleType", Integer.parseInt(value));
			else
				bundle.putString(property.getName(), value);
		}
		return bundle;
	}
}
