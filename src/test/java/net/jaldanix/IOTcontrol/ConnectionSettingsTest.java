/*
 * Drives the two connection-settings screens under Robolectric. Each test starts something that
 * answers UDP discovery: either MuseDiscovery, or a socket bound to MuseDiscovery.PORT on a helper
 * thread. It then opens a screen, presses Find, and checks what the device spinner lists and what
 * pausing writes to the MuseClient_Pref preferences. setUp empties those preferences and stores
 * only an IP; tearDown stops MuseDiscovery and closes the socket so the helper thread can end.
 * find is the shared step: it waits for the search dialog to open and then close, so spinner
 * contents are read only after the search has finished.
 */
package net.jaldanix.IOTcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.atomic.AtomicInteger;

import net.jaldanix.stubs.MuseDiscovery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** SettingsActivity and old_Settings: the connection-settings screens find the device by UDP broadcast and save the chosen way. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
	/**
	 * The same preferences file the screens read and write; clearing it in setUp keeps one test's
	 * saved names out of the next.
	 */
	private SharedPreferences prefs;
	/**
	 * Set only by answer; closing it in tearDown makes the blocked receive throw, which is the
	 * only way the helper thread leaves its loop.
	 */
	private DatagramSocket fakeDevice;
	private Thread fakeDeviceThread;

	@Before
	public void setUp() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MuseClient_Pref", Context.MODE_PRIVATE);
		prefs.edit().clear().putString("IP", "127.0.0.1").commit();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Closing the socket must come before the join: the thread leaves its loop only when
		// receive fails on a closed socket, so joining first would hang.
		MuseDiscovery.stop();
		if (fakeDevice != null) fakeDevice.close();
		if (fakeDeviceThread != null) fakeDeviceThread.join();
	}

	@Test
	public void settingsActivityFindsTheDeviceAndSavesTheChosenWay() throws Exception {
		findChooseAndSave(SettingsActivity.class);
	}

	@Test
	public void oldSettingsFindsTheDeviceAndSavesTheChosenWay() throws Exception {
		findChooseAndSave(old_Settings.class);
	}

	/**
	 * Shared by both screens: discovery answers with one device named Lab IO on port 8021, Find
	 * lists it, the three radio buttons are flipped to show they exclude each other, the password
	 * and ID fields are filled, and pausing saves everything.
	 */
	private void findChooseAndSave(Class<? extends Activity> screen) throws Exception {
		MuseDiscovery.start("Lab IO", 8021);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
		Activity a = c.get();
		Spinner names = a.findViewById(R.id.spnrMuseName);
		RadioButton byName = a.findViewById(R.id.optUseMuseName), byIP = a.findViewById(R.id.optUseIP),
				byHermes = a.findViewById(R.id.optUseHermes);
		// With only IP stored, the screen opens with the by-IP way checked.
		assertTrue(byIP.isChecked());

		find(a);
		// five rounds answered by one device fill one slot
		assertEquals("Lab IO", names.getSelectedItem().toString());
		assertEquals("", names.getAdapter().getItem(1).toString());

		// Each click checks that the previous choice was cleared; ending on byName makes by-name
		// the way that is saved.
		byName.performClick();
		assertFalse(byIP.isChecked());
		byHermes.performClick();
		assertFalse(byName.isChecked());
		byName.performClick();
		assertFalse(byHermes.isChecked());
		((EditText) a.findViewById(R.id.txtMuseNamePassword)).setText("secret");
		((EditText) a.findViewById(R.id.txtHermesID1)).setText("H-7");
		// Pausing is what writes the choices; the asserts below read them back.
		c.pause();

		// Use 0 is what the by-name choice saves, since the click sequence ends on byName.
		assertEquals(0, prefs.getInt("Use", -1));
		assertEquals("Lab IO", prefs.getString("Name", null));
		assertEquals("Lab IO", prefs.getString("Name1", null));
		// The device address is whichever local interface the reply came from, so it is checked
		// against this machine's interfaces rather than a fixed value; Name_IP1 must mirror it.
		String ip = prefs.getString("Name_IP", "");
		assertEquals(ip, prefs.getString("Name_IP1", null));
		assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
		assertEquals("8021", prefs.getString("Name_Port", null));
		assertEquals("secret", prefs.getString("Name_Password", null));
		// IP keeps the setUp value: choosing by name does not overwrite it.
		assertEquals("127.0.0.1", prefs.getString("IP", null));
		assertEquals("H-7", prefs.getString("HID", null));
	}

	/** A Find replaces the saved list; a reply with fewer than ten fields adds nothing. */
	@Test
	public void findDropsSavedNamesAndIgnoresShortReplies() throws Exception {
		// Seeds slot 1 and the selected name, so the spinner opens showing Old IO before Find is
		// pressed.
		prefs.edit().putString("Name1", "Old IO").putString("Name_IP1", "10.201.0.2").putString("Name", "Old IO").commit();
		// answered counts the requests the socket received, which proves the screen broadcast even
		// though its reply never gets listed.
		AtomicInteger answered = answer("JALDANIX_UDP|DISCOVERY|10.201.0.2|8021");
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		Spinner names = c.get().findViewById(R.id.spnrMuseName);
		assertEquals("Old IO", names.getSelectedItem().toString());

		find(c.get());
		assertTrue(answered.get() > 0);
		// All five slots are blank: the saved Old IO was dropped when Find started, not kept
		// beside the new results.
		for (int i = 0; i < 5; i++) assertEquals("", names.getAdapter().getItem(i).toString());
		c.pause();
		// Pausing writes the emptied list back, so the old slot is cleared in storage too.
		assertEquals("", prefs.getString("Name1", null));
		assertEquals("", prefs.getString("Name_IP1", null));
	}

	/** Two devices answering each broadcast are both listed on both screens. */
	@Test
	public void findListsEveryDeviceThatAnswers() throws Exception {
		// Both replies have ten fields with the name last; the socket sends them in this order for
		// every request, and the item order asserted below matches it.
		answer("JALDANIX_UDP|DISCOVERY|10.201.0.2||8021|||||Lab A", "JALDANIX_UDP|DISCOVERY|10.201.0.3||8021|||||Lab B");
		// One socket serves both screens in turn, since it answers every request until tearDown
		// closes it.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(SettingsActivity.class, old_Settings.class)) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			find(a);
			Spinner names = a.findViewById(R.id.spnrMuseName);
			assertEquals("Lab A", names.getAdapter().getItem(0).toString());
			assertEquals("Lab B", names.getAdapter().getItem(1).toString());
		}
	}

	/** A device on the discovery port that answers every request with these replies. */
	private AtomicInteger answer(final String... replies) throws Exception {
		// Binds the discovery port itself, so it cannot run alongside MuseDiscovery; each test
		// uses one or the other.
		fakeDevice = new DatagramSocket(MuseDiscovery.PORT);
		final DatagramSocket dev = fakeDevice;
		final AtomicInteger answered = new AtomicInteger();
		fakeDeviceThread = new Thread() {
			public void run() {
				try {
					// Only the sender's address is used, not the request bytes, so a request
					// longer than 64 bytes being cut short does not matter.
					byte[] buf = new byte[64];
					while (true) {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						dev.receive(in);
						// r.length() counts chars, which equals the byte count from getBytes()
						// here because every reply is ASCII.
						for (String r : replies) dev.send(new DatagramPacket(r.getBytes(), r.length(), in.getSocketAddress()));
						// Counted after the replies go out, so a positive count means at least one
						// full round was answered.
						answered.incrementAndGet();
					}
				} catch (Exception closed) {
				}
			}
		};
		fakeDeviceThread.start();
		return answered;
	}

	/** Clicks Find: the search runs off the UI thread (still on after the click), then lets its dismiss and message through. */
	private static void find(Activity a) throws InterruptedException {
		a.findViewById(R.id.cmdFind).performClick();
		// Running the queued main-thread work brings up the search dialog, while the search itself
		// runs on another thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Polls at most 500 times at 20 ms, about 10 seconds, running posted main-thread tasks
		// each time so the search's dismiss can take effect.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the search is still open after that limit.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
