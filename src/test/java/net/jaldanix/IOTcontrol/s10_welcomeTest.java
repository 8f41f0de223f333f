/*
 * Tests the launcher s10_welcome: the first run, later runs routed by UsageCount and LastActivity,
 * the Reset extra and the Bypass button. The static helpers launch, follow, creds, museClientPref
 * and await are shared with s20_login_hermesddsTest. launch opens the launcher with an optional
 * Action extra, follow opens the activity it started, and await idles the main looper until a
 * condition holds.
 */
package net.jaldanix.IOTcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.function.BooleanSupplier;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher: first run, later runs, Reset and Bypass. */
@RunWith(HttpClientTestRunner.class)
public class s10_welcomeTest {
	/**
	 * The preference file the app and the service share.
	 */
	static final String PREF = "MuseClient_Pref";

	/** The launcher activity as the app's start opens it, with the extras given. */
	static Activity launch(String action) {
		Context app = RuntimeEnvironment.getApplication();
		// Builds the same intent the package manager gives the launcher. A null action adds no
		// Action extra.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (action != null)
			intent.putExtra("Action", action);
		// setup() runs the lifecycle through resume, so everything the launcher does on opening
		// has already happened.
		return Robolectric.buildActivity(s10_welcome.class, intent).setup().get();
	}

	/** The activity started by from, opened as Android would. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the intent, so a second call sees the next one or null.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	static SharedPreferencesCredentialStore creds() {
		// Account and password live in the default shared preferences, apart from MuseClient_Pref.
		return SharedPreferencesCredentialStore
				.getInstance(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	static SharedPreferences museClientPref() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PREF, 0);
	}

	/** Runs the main looper until shown holds: the web calls answer from threads of their own. */
	static void await(BooleanSupplier shown) throws InterruptedException {
		// Each pass checks the condition, fails after 10 s, idles the main looper, then sleeps 50
		// ms.
		for (long end = System.currentTimeMillis() + 10000; !shown.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Consumes the next started intent and checks both its target class and its Action extra.
	 */
	static void assertStarted(Activity from, Class<?> cls, String action) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		assertEquals(action, next.getStringExtra("Action"));
	}

	@Test
	public void firstRunShowsTheChoicesAndStoresTheClientIp() {
		Activity s10 = launch(null);
		assertFalse(s10.isFinishing());
		for (int id : new int[] { R.id.butLoginHermesDDS, R.id.butRegisterHermesDDS, R.id.butBypass })
			assertEquals(View.VISIBLE, s10.findViewById(id).getVisibility());
		String ip = creds().getclientIp();
		// The stored client IP must be a dotted quad that is not a loopback address.
		assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
		assertEquals("s10_welcome", museClientPref().getString("LastActivity", ""));
	}

	@Test
	public void laterRunForwardsByLastActivity() {
		// A UsageCount of 3 with no LastActivity forwards to MuseClient and finishes the launcher.
		museClientPref().edit().putInt("UsageCount", 3).commit();
		Activity s10 = launch(null);
		assertTrue(s10.isFinishing());
		assertStarted(s10, MuseClient.class, "Revisit");

		// With LastActivity set to MainActivity, the launcher forwards to s80_choose_device
		// instead.
		museClientPref().edit().putString("LastActivity", "MainActivity").commit();
		s10 = launch(null);
		assertStarted(s10, s80_choose_device.class, "Revisit");
	}

	@Test
	public void resetClearsTheAccountAndShowsTheWelcome() {
		museClientPref().edit().putInt("UsageCount", 3).putString("HERMESID", "ann@example.com").commit();
		creds().setAccount("ann@example.com");
		creds().setPassword("secret1");
		// Reset clears the account, the password, HERMESID and UsageCount, and keeps the launcher
		// open.
		Activity s10 = launch("Reset");
		assertFalse(s10.isFinishing());
		assertEquals(null, shadowOf(s10).getNextStartedActivity());
		assertEquals("", creds().getAccount());
		assertEquals("", creds().getPassword());
		assertEquals("", museClientPref().getString("HERMESID", null));
		assertEquals(0, museClientPref().getInt("UsageCount", -1));
	}

	@Test
	public void bypassClearsTheAccountAndOpensTheDeviceChoice() {
		creds().setAccount("ann@example.com");
		Activity s10 = launch(null);
		// Bypass empties the stored account and passes an empty HermesDDSID to s80_choose_device
		// with the JustInstalled action.
		s10.findViewById(R.id.butBypass).performClick();
		assertEquals("", creds().getAccount());
		Intent next = shadowOf(s10).getNextStartedActivity();
		assertEquals(s80_choose_device.class.getName(), next.getComponent().getClassName());
		assertEquals("JustInstalled", next.getStringExtra("Action"));
		assertEquals("", next.getStringExtra("HermesDDSID"));
		assertTrue(s10.isFinishing());
	}
}
