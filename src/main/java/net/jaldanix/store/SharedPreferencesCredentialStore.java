/*
 * Reads and writes account and token values under fixed keys of the SharedPreferences it wraps.
 * Each setter commits its own edit at once. String getters return "" when a value is missing,
 * getVerified returns false, and read leaves missing token fields null. getInstance makes a new
 * wrapper on every call, so any instances over the same preferences see the same values.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

/**
 * The account data kept in the SharedPreferences it is given: the HermesDDS account, nickname and
 * password, the Google e-mail and its verified flag, the client IP, and the Google access token.
 */
public class SharedPreferencesCredentialStore {
	/**
	 * The names stored on the device; renaming one loses the value already saved under it.
	 */
	private static final String ACCOUNT = "hermes_account";
	private static final String NICKNAME = "hermes_nickname";
	private static final String PASSWORD = "hermes_password";
	private static final String GOOGLE_EMAIL = "google_email";
	private static final String VERIFIED = "google_verified";
	private static final String CLIENT_IP = "client_ip";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String SCOPE = "scope";

	private final SharedPreferences prefs;

	private SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public static SharedPreferencesCredentialStore getInstance(SharedPreferences prefs) {
		return new SharedPreferencesCredentialStore(prefs);
	}

	public String getAccount() {
		return prefs.getString(ACCOUNT, "");
	}

	public void setAccount(String account) {
		prefs.edit().putString(ACCOUNT, account).commit();
	}

	public String getNickName() {
		return prefs.getString(NICKNAME, "");
	}

	public void setNickName(String nickName) {
		prefs.edit().putString(NICKNAME, nickName).commit();
	}

	public String getPassword() {
		return prefs.getString(PASSWORD, "");
	}

	public void setPassword(String password) {
		prefs.edit().putString(PASSWORD, password).commit();
	}

	public String getGoogleEmail() {
		return prefs.getString(GOOGLE_EMAIL, "");
	}

	public void setGoogleEmail(String email) {
		prefs.edit().putString(GOOGLE_EMAIL, email).commit();
	}

	public boolean getVerified() {
		return prefs.getBoolean(VERIFIED, false);
	}

	public void setVerified(boolean verified) {
		prefs.edit().putBoolean(VERIFIED, verified).commit();
	}

	public String getclientIp() {
		return prefs.getString(CLIENT_IP, "");
	}

	public void setclientIp(String ip) {
		prefs.edit().putString(CLIENT_IP, ip).commit();
	}

	/** Forgets the HermesDDS account, nickname and password. */
	public void clearAccountInfo() {
		// Leaves the e-mail, verified flag, client IP and token in place.
		prefs.edit().remove(ACCOUNT).remove(NICKNAME).remove(PASSWORD).commit();
	}

	/** Forgets the Google access token. */
	public void clearCredentials() {
		prefs.edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(EXPIRES_IN).remove(SCOPE).commit();
	}

	/** The stored Google access token; fields never written are null. */
	public AccessTokenResponse read() {
		AccessTokenResponse response = new AccessTokenResponse();
		response.accessToken = prefs.getString(ACCESS_TOKEN, null);
		response.refreshToken = prefs.getString(REFRESH_TOKEN, null);
		// contains tells a missing value apart from a stored 0, so missing gives null and not 0.
		response.expiresIn = prefs.contains(EXPIRES_IN) ? prefs.getLong(EXPIRES_IN, 0) : null;
		response.scope = prefs.getString(SCOPE, null);
		return response;
	}

	public void write(AccessTokenResponse response) {
		// A null string given to putString removes that key, so read returns null for it
		// afterwards.
		SharedPreferences.Editor editor = prefs.edit().putString(ACCESS_TOKEN, response.accessToken)
				.putString(REFRESH_TOKEN, response.refreshToken).putString(SCOPE, response.scope);
		// Removing the key keeps an earlier expiry from coming back through read.
		if (response.expiresIn == null)
			editor.remove(EXPIRES_IN);
		else
			editor.putLong(EXPIRES_IN, response.expiresIn);
		editor.commit();
	}
}
