/*
 * One test drives s80_choose_device through a row choice, an address choice and the invitations
 * button. It runs against a HermesWebService holding one account with two devices. The credential
 * store, MuseClient_Pref and the launch path come from s10_welcomeTest.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.s10_welcomeTest.creds;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.launch;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.museClientPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.jaldanix.stubs.HermesWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The device choice against the HermesDDS web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChooseDeviceTest {
	private final HermesWebService service = new HermesWebService();

	@Before
	public void setUp() throws Exception {
		service.addAccount("ann@example.com", "annpass", "Ann");
		service.addDevice("ann@example.com", 2, "ann@example.com", "Cam-1", "Door", "", "", true);
		// The device added with false is the one the list marks offline.
		service.addDevice("ann@example.com", 8, "ann@example.com", "IO-1", "Board", "", "", false);
		service.start(80);
		// A stored account and password make onCreate fetch both device lists.
		creds().setAccount("ann@example.com");
		creds().setPassword("annpass");
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void choiceIsStoredAndMuseClientOpensWithTheExtras() {
		// a later start after s80 was the last screen comes back here
		museClientPref().edit().putInt("UsageCount", 2).putString("LastActivity", "MainActivity").commit();
		s80_choose_device s80 = s10_welcomeTest.follow(launch(null), s80_choose_device.class);
		// onResume writes the same value back.
		assertEquals("MainActivity", museClientPref().getString("LastActivity", ""));
		ListView list = (ListView) s80.findViewById(R.id.listHermesDDS);
		shadowOf(list).populateItems();
		// Two rows: both devices are the account's own, and the shared list adds none.
		assertEquals(2, list.getCount());
		assertEquals("IO-1", ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
		assertEquals(s80.getString(R.string.msgGreeting_OFFLINE),
				((TextView) list.getChildAt(1).findViewById(R.id.device_status)).getText().toString());

		((EditText) s80.findViewById(R.id.hisb_pass)).setText("devpass");
		// Row 1 maps to m_devices index 1, the second device.
		shadowOf(list).performItemClick(1);
		SharedPreferences pref = museClientPref();
		assertEquals(2, pref.getInt("Use", -1));
		for (String key : new String[] { "HID", "HISB_HID" })
			assertEquals("ann@example.com", pref.getString(key, ""));
		for (String key : new String[] { "HNAME", "HISB_HNAME" })
			assertEquals("IO-1", pref.getString(key, ""));
		for (String key : new String[] { "HPW", "HISB_HPW" })
			assertEquals("devpass", pref.getString(key, ""));
		Intent next = shadowOf(s80).getNextStartedActivity();
		assertEquals(MuseClient.class.getName(), next.getComponent().getClassName());
		// The launch extras reach MuseClient unchanged through open.
		assertEquals("Revisit", next.getStringExtra("Action"));
		assertTrue(s80.isFinishing());

		// as s20 opens it after a login: the account is stored; an address is a choice too
		Intent justInstalled = new Intent().putExtra("Action", "JustInstalled")
				.putExtra("HermesDDSID", "ann@example.com").putExtra("HermesDDSPWD", "annpass");
		// The JustInstalled extras are written to MuseClient_Pref during onCreate.
		s80 = Robolectric.buildActivity(s80_choose_device.class, justInstalled).setup().get();
		assertEquals("ann@example.com", pref.getString("HERMESID", ""));
		assertEquals("annpass", pref.getString("HERMESPWD", ""));
		s80.findViewById(R.id.btnaddIP).performClick();
		// An empty address only shows the toast; Use and the address keys are not written.
		assertEquals(s80.getString(R.string.lblError_not_input_address), ShadowToast.getTextOfLatestToast());
		((EditText) s80.findViewById(R.id.editIP)).setText("10.201.0.2");
		s80.findViewById(R.id.btnaddIP).performClick();
		assertEquals(0, pref.getInt("Use", -1));
		assertEquals("10.201.0.2", pref.getString("Name_IP", ""));
		next = shadowOf(s80).getNextStartedActivity();
		// Extras pass through unchanged, just as for the row choice.
		assertEquals("JustInstalled", next.getStringExtra("Action"));
		assertEquals("ann@example.com", next.getStringExtra("HermesDDSID"));

		// Without extras, nothing is copied into MuseClient_Pref on start.
		s80 = Robolectric.buildActivity(s80_choose_device.class).setup().get();
		s80.findViewById(R.id.butAcceptFriend).performClick();
		assertEquals(s90_accept_friend.class.getName(), shadowOf(s80).getNextStartedActivity().getComponent().getClassName());
	}
}
