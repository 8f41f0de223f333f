/*
 * Tests the web service layer without a network, in four parts. parseFromSOAP turns a SOAP answer
 * into a Bundle, setProperty builds a request from the stored account plus the caller's map,
 * ErrorMapping turns codes into texts, and SharedPreferencesCredentialStore forgets data in two
 * separate ways. The store is the one over the application's default preferences, so values a test
 * writes there are the values that WebServicesApi puts into requests.
 */
package net.jaldanix.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

import java.util.HashMap;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the web service layer that login, registration, the device lists and the invitations rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final SharedPreferencesCredentialStore creds = SharedPreferencesCredentialStore.getInstance(prefs);

	private static SoapObject member(String roleType, String roleId) {
		// A member entry with the two fields that parseFromSOAP copies into a numbered sub-bundle.
		return new SoapObject("", "member").addProperty("roleType", roleType).addProperty("roleId", roleId);
	}

	@Test
	public void answerBecomesBundleWithNumberedMembers() {
		SoapObject result = new SoapObject("", "Member_Device_ListResult").addProperty("errorCode", "I00014")
				.addProperty("memberNickName", "Ann").addProperty("member", member("2", "D-1"))
				.addProperty("member", member("7", "D-2"));
		// parseFromSOAP unwraps the <method>Result property. Repeated member properties become
		// member0, member1 and so on, with their count in memberCount, and roleType comes out as
		// an int.
		Bundle bundle = new WebServicesApi(app, "Member_Device_List").parseFromSOAP("Member_Device_List",
				new SoapObject("", "Member_Device_ListResponse").addProperty("Member_Device_ListResult", result));
		assertEquals("I00014", bundle.getString("errorCode"));
		assertEquals("Ann", bundle.getString("memberNickName"));
		assertEquals(2, bundle.getInt("memberCount"));
		assertEquals(7, bundle.getBundle("member1").getInt("roleType"));
		assertEquals("D-1", bundle.getBundle("member0").getString("roleId"));
	}

	@Test
	public void requestCarriesStoredAccountAndCallersValues() {
		creds.setAccount("ann@example.com");
		creds.setNickName("Ann");
		creds.setclientIp("10.0.0.7");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("password", "md5");
		// setProperty adds account, nickName and clientIp from the store, then the caller's
		// entries. getValue returns the request object that holds them.
		SoapObject data = (SoapObject) new WebServicesApi(app, "Member_App_Action").setProperty(parameters).getValue();
		assertEquals("ann@example.com", data.getProperty("account"));
		assertEquals("Ann", data.getProperty("nickName"));
		assertEquals("10.0.0.7", data.getProperty("clientIp"));
		assertEquals("md5", data.getProperty("password"));

		// With a null map, Member_Invite_List carries the account alone, one property in all, so
		// nickName and clientIp are not added to every request.
		data = (SoapObject) new WebServicesApi(app, "Member_Invite_List").setProperty(null).getValue();
		assertEquals("ann@example.com", data.getProperty("account"));
		assertEquals(1, data.getPropertyCount());
	}

	@Test
	public void codesMapToTheirTexts() {
		assertEquals("Connection failed. Please check the network and try again.",
				ErrorMapping.getErrorCodeString(app, "E00004"));
		assertEquals("This account already exists. Do you want to give it the password you entered?",
				ErrorMapping.getErrorCodeString(app, "W00016"));
		assertEquals("Your account has been created.", ErrorMapping.getErrorCodeString(app, "I00005"));
		// An unknown code comes back as the code itself rather than null.
		assertEquals("E12345", ErrorMapping.getErrorCodeString(app, "E12345"));
	}

	@Test
	public void clearingAccountAndTokenAreSeparate() {
		AccessTokenResponse token = new AccessTokenResponse();
		token.accessToken = "at";
		token.refreshToken = "rt";
		token.expiresIn = 3600L;
		creds.write(token);
		creds.setGoogleEmail("ann@example.com");
		creds.setAccount("ann@example.com");
		creds.setPassword("annpass");

		// clearAccountInfo sets account and password to "" but keeps the Google e-mail and the
		// token.
		creds.clearAccountInfo();
		assertEquals("", creds.getAccount());
		assertEquals("", creds.getPassword());
		assertEquals("ann@example.com", creds.getGoogleEmail());
		assertEquals(Long.valueOf(3600), creds.read().expiresIn);

		creds.setAccount("ann@example.com");
		// clearCredentials sets the token fields to null and resets the verified flag, while the
		// account stays.
		creds.clearCredentials();
		assertNull(creds.read().accessToken);
		assertNull(creds.read().expiresIn);
		assertEquals("ann@example.com", creds.getAccount());
		assertFalse(creds.getVerified());
	}
}
