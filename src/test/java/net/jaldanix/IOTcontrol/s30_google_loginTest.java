/*
 * Tests the Google sign-in screen s30, which s10's Register button opens. Before each test a local
 * sign-in server starts on port 443, and it stops after. The redirect helper drives s10 to s30,
 * checks the authorization URL that s30 loaded, and then tells s30's WebViewClient that a redirect
 * address has finished loading. A code in that address must lead to a stored access token and
 * e-mail, and then to s50 with the e-mail filled in. An error in it must clear the stored token
 * and close s30 without opening another screen.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.s10_welcomeTest.await;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.creds;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.follow;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

import net.jaldanix.stubs.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Register with a Google account, from the launcher, against the sign-in stand-in. */
@RunWith(HttpClientTestRunner.class)
public class s30_google_loginTest {
	/**
	 * JUnit 4 builds a new instance for each test, so each test gets its own server object and its
	 * own authorizations.
	 */
	private final GoogleSignIn google = new GoogleSignIn();

	@Before
	public void setUp() throws Exception {
		google.start(443);
	}

	@After
	public void tearDown() {
		google.stop();
	}

	/** s10 Register -> s30 with the authorization page loaded; the page then redirects to url. */
	private static Activity redirect(String url) {
		Activity s10 = launch(null);
		s10.findViewById(R.id.butRegisterHermesDDS).performClick();
		Activity s30 = follow(s10, s30_google_login.class);
		WebView web = s30.findViewById(R.id.GooglePlus);
		// The assert message is the loaded URL, so a failure shows what s30 actually requested.
		// The URL must be the OAuth authorization endpoint asking for a code that comes back to a
		// localhost address.
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://accounts.google.com/o/oauth2/auth?")
				&& page.contains("redirect_uri=http://localhost") && page.contains("response_type=code"));
		// Calling onPageFinished directly plays the browser arriving at url after the user has
		// answered. s30 reads the outcome from that URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return s30;
	}

	@Test
	public void codeGetsTokenAndEmailThenOpensRegistration() throws Exception {
		// The code that google.authorize returns for this address goes into the redirect's code
		// parameter, as a successful answer would put it.
		Activity s30 = redirect("http://localhost/?code=" + google.authorize("bob@example.com"));
		// the token and e-mail are fetched off the UI thread: nothing has opened yet
		assertNull(shadowOf(s30).peekNextStartedActivity());
		// await polls until s30 asks to start an activity, so the token and e-mail checks below
		// run only after the background work has ended.
		await(() -> shadowOf(s30).peekNextStartedActivity() != null);
		assertTrue(creds().read().accessToken.startsWith("ya29."));
		assertEquals("bob@example.com", creds().getGoogleEmail());
		Activity s50 = follow(s30, s50_register_hermesdds.class);
		assertEquals("bob@example.com", ((TextView) s50.findViewById(R.id.editInfo0)).getText().toString());
	}

	@Test
	public void errorClearsTheCredentialsAndCloses() {
		// A token stored before the redirect shows that an error answer actively removes it,
		// rather than the token simply never having been written.
		AccessTokenResponse old = new AccessTokenResponse();
		old.accessToken = "ya29.old";
		creds().write(old);
		Activity s30 = redirect("http://localhost/?error=access_denied");
		assertNull(creds().read().accessToken);
		// A null here means s30 opened no further screen after the error.
		assertNull(shadowOf(s30).getNextStartedActivity());
		assertTrue(s30.isFinishing());
	}
}
