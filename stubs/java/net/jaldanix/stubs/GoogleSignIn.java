// Stand-in for Google's sign-in service, as the app's Google registration calls it over HTTPS:
// the OAuth 2.0 token endpoint of accounts.google.com (/o/oauth2/token, code grant) and, on
// www.googleapis.com, the user info (/oauth2/v1/userinfo) and the Google+ profile
// (/plus/v1/people/me) of the token's account. authorize(email) plays the user's consent on the
// authorization page and gives the one-time code that the page's redirect carries.
// The host names reach it through stubs/hosts; its certificate is the keystore the build makes
// (target/signin.p12), which the run's JVM trusts (javax.net.ssl.trustStore).
package net.jaldanix.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GoogleSignIn {
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;

	/** The user signs in as email and allows the app: returns the code for the redirect. */
	public String authorize(String email) {
		String code = "4/" + newId();
		codes.put(code, email);
		return code;
	}

	/** Serves on 127.0.0.1:port with the key in the JVM's trust store file. */
	public void start(int port) throws Exception {
		start(port, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
	}

	public void start(int port, String keyStoreFile, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		// Under Robolectric Conscrypt is the first provider; the client's side then talks to it.
		SSLContext ssl = Security.getProvider("Conscrypt") != null
				? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/o/oauth2/token", this::token);
		server.createContext("/oauth2/v1/userinfo", this::userInfo);
		server.createContext("/plus/v1/people/me", this::person);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String email = "authorization_code".equals(form.get("grant_type")) && form.get("code") != null
				? codes.remove(form.get("code")) : null;
		if (email == null) {
			reply(ex, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String accessToken = "ya29." + newId();
		tokens.put(accessToken, email);
		reply(ex, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
				+ "\"refresh_token\":\"1/" + newId() + "\"}");
	}

	private void userInfo(HttpExchange ex) throws IOException {
		String email = account(ex);
		if (email != null)
			reply(ex, 200, "{\"id\":\"" + id(email) + "\",\"email\":\"" + email + "\",\"verified_email\":true}");
	}

	private void person(HttpExchange ex) throws IOException {
		String email = account(ex);
		if (email != null)
			reply(ex, 200, "{\"kind\":\"plus#person\",\"id\":\"" + id(email) + "\",\"displayName\":\""
					+ email.split("@")[0] + "\"}");
	}

	/** The account of the request's access token (query access_token or Authorization header), else 401. */
	private String account(HttpExchange ex) throws IOException {
		String token = parse(ex.getRequestURI().getRawQuery()).get("access_token");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (token == null && auth != null)
			token = auth.substring(auth.indexOf(' ') + 1);
		String email = token == null ? null : tokens.get(token);
		if (email == null)
			reply(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		return email;
	}

	private static String id(String email) {
		return Long.toString(email.hashCode() & 0xffffffffL);
	}

	private String newId() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form != null)
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
