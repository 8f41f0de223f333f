/*
 * Runs HermesWebService on port 80 with a single account and logs in through the launcher's button
 * and s20_login_hermesdds. The tests cover the right password, a wrong password, a blank ID and a
 * missing network. The web call answers on its own thread, so results are awaited with the shared
 * looper-idling helper.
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
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import net.jaldanix.stubs.HermesWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login to the HermesDDS account, from the launcher. */
@RunWith(HttpClientTestRunner.class)
public class s20_login_hermesddsTest {
	private final HermesWebService service = new HermesWebService();

	@Before
	public void setUp() throws Exception {
		service.addAccount("ann@example.com", "secret1", "Ann");
		// The service is started after its account is added, so the account exists before any
		// login reaches it.
		service.start(80);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Returns right after the submit click, without waiting for the web answer.
	 */
	private static Activity login(String id, String password) {
		Activity s10 = launch(null);
		s10.findViewById(R.id.butLoginHermesDDS).performClick();
		Activity s20 = follow(s10, s20_login_hermesdds.class);
		((TextView) s20.findViewById(R.id.txtHermesDDSID)).setText(id);
		((TextView) s20.findViewById(R.id.txtHermesDDSPwd)).setText(password);
		s20.findViewById(R.id.butUseHermesDDSAuth).performClick();
		return s20;
	}

	/**
	 * An error shows as a visible red label holding exactly the given text.
	 */
	private static void assertError(Activity s20, String text) {
		TextView error = s20.findViewById(R.id.lblErrorMessage);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(Color.RED, error.getCurrentTextColor());
		assertEquals(text, error.getText().toString());
	}

	@Test
	public void rightPasswordStoresTheAccountAndOpensTheDeviceChoice() throws Exception {
		Activity s20 = login("ann@example.com", "secret1");
		// the web service is asked off the UI thread: nothing has opened when the click returns
		assertNull(shadowOf(s20).peekNextStartedActivity());
		// The activity finishing marks a successful login.
		await(s20::isFinishing);
		assertEquals("ann@example.com", creds().getAccount());
		assertEquals("secret1", creds().getPassword());
		Intent next = shadowOf(s20).getNextStartedActivity();
		assertEquals(s80_choose_device.class.getName(), next.getComponent().getClassName());
		assertEquals("JustInstalled", next.getStringExtra("Action"));
		assertEquals("ann@example.com", next.getStringExtra("HermesDDSID"));
		// The credentials are both stored and passed on as extras to the device choice.
		assertEquals("secret1", next.getStringExtra("HermesDDSPWD"));
		assertTrue(s20.isFinishing());
	}

	@Test
	public void wrongPasswordOrEmptyIdShowsItsMessage() throws Exception {
		Activity s20 = login("ann@example.com", "wrong");
		TextView error = s20.findViewById(R.id.lblErrorMessage);
		// The web service's refusal arrives later, so the label is awaited before its text is
		// checked.
		await(() -> error.getVisibility() == View.VISIBLE);
		assertError(s20, "The password is wrong.");
		// A refused password is not stored.
		assertEquals("", creds().getPassword());

		s20 = login("", "secret1");
		// A blank ID is rejected as soon as it is clicked, with no await, and nothing is opened.
		assertError(s20, s20.getString(R.string.lblHermesIDblank));
		assertNull(shadowOf(s20).getNextStartedActivity());
	}

	@Test
	public void noNetworkAlerts() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info makes the app see no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity s10 = launch(null);
		s10.findViewById(R.id.butLoginHermesDDS).performClick();
		// Without a network the launcher opens nothing and only shows an alert dialog.
		assertNull(shadowOf(s10).getNextStartedActivity());
		assertEquals(s10.getString(R.string.lblNetworkIsNATitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
