/*
 * Exercises MuseClientActivity against a MuseDevice listening on MuseServiceHost.PORT.
 * MuseServiceHost exposes MuseNetworkService1 and records every broadcast the service sends. setUp
 * starts the device and stores Use 1 with an IP, port and password; open then creates the host and
 * the activity, so a test can still change preferences before the screen reads them. Tests call
 * host.start() after the screen is up and poll with waitFor, because the service talks to the
 * device on other threads. tearDown stops host and device, so every test must call open first.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.MuseServiceHost.prefs;
import static net.jaldanix.IOTcontrol.MuseServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.Permission;

import net.jaldanix.stubs.MuseDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** MuseClientActivity, its IO panel, Stop, Settings, Reset and About, with the service and the IO device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MuseClientActivityTest {
	private MuseDevice device;
	private MuseServiceHost host;
	private ActivityController<MuseClientActivity> controller;
	private MuseClientActivity screen;

	@Before
	public void setUp() throws Exception {
		// Four digital inputs, three outputs, one text input and two text outputs, the IOList the
		// IO test checks.
		device = new MuseDevice(4, 3, 1, 2).start(MuseServiceHost.PORT);
		// Use 1 picks the by-IP way, and the port matches the one the device listens on.
		prefs().putInt("Use", 1).putString("IP", "127.0.0.1").putString("Port", "" + MuseServiceHost.PORT).putString("Password", "1234").commit();
	}

	@After
	public void tearDown() {
		host.stop();
		device.stop();
	}

	private void open() throws Exception {
		host = new MuseServiceHost();
		controller = Robolectric.buildActivity(MuseClientActivity.class).setup();
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Counts broadcasts whose first parameter is heartbeat; comparing the count before and after a
	 * wait detects a new beat.
	 */
	private int beats() {
		return (int) host.broadcasts.stream().filter(i -> "heartbeat".equals(i.getStringExtra("MNS_P1"))).count();
	}

	/**
	 * Reads which drawable resource the lamp was built from, e.g. R.drawable.red once an input
	 * reads 1.
	 */
	private int lamp(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withoutAnAddressItOpensTheConnectionSettings() throws Exception {
		// An empty IP alone sends the user to SettingsActivity.
		prefs().putString("IP", "").commit();
		open();
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ioPanelFollowsTheDevice() throws Exception {
		open();
		// The screen starts the service itself, and the DO buttons stay disabled until the device
		// has answered.
		assertEquals(MuseNetworkService1.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
		assertFalse(screen.findViewById(R.id.cmdDO1on).isEnabled());
		host.start();
		waitFor(() -> text(R.id.lblWelcome).equals("Welcome to 127.0.0.1:8021."), 5000);
		// IOList DI=4|DO=3|TI=1|TO=2 shapes the panel
		int[] frames = { R.id.frameDI4, R.id.frameDI5, R.id.frameDO3, R.id.frameDO4, R.id.frameTI1, R.id.frameTI2, R.id.frameTO2 };
		// One row past each count: DI5 and DO4 are INVISIBLE, but TI2 is GONE; e.g. with DI=4,
		// frame DI4 shows and DI5 is hidden.
		int[] shown = { View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < frames.length; i++)
			assertEquals(shown[i], screen.findViewById(frames[i]).getVisibility());

		// Screen rows are numbered from 1 and the device getters from 0, so DO3 on is read back as
		// getDO(2) and TO2 as getTO(1).
		screen.findViewById(R.id.cmdDO3on).performClick();
		((TextView) screen.findViewById(R.id.txtTO2)).setText("pump on");
		screen.findViewById(R.id.cmdTO2Send).performClick();
		// Sending empties the text box at once, before the device has received the text.
		assertEquals("", text(R.id.txtTO2));
		waitFor(() -> device.getDO(2) == 1 && device.getTO(1).equals("pump on"), 3000);

		// setDI(3, 1) is DI4 on the screen, and a value of 1 turns its lamp red.
		device.setDI(3, 1);
		waitFor(() -> lamp(R.id.imgDI4) == R.drawable.red, 3000);
		device.setTI(0, "21.5");
		waitFor(() -> text(R.id.txtTI1).equals("21.5"), 3000);
		// covered for a moment after a heartbeat: the service, already logged in, answers the new start with its OK
		final int beats = beats();
		waitFor(() -> beats() > beats, 20000); // the first beat comes a reconnect check (10 s) and a beat (5 s) after the start
		// Broadcasts before this index are ignored, so only an OK sent after the restart counts.
		final int oks = host.broadcasts.size();
		// Pausing and resuming, then starting again while the service is still logged in.
		controller.pause().resume();
		host.start();
		waitFor(() -> host.broadcasts.subList(oks, host.broadcasts.size()).stream().anyMatch(i -> "lblWelcome_msgConnectToMuse_OK".equals(i.getStringExtra("MNS_P1"))), 3000);
		// After the restart the welcome and the last text input are unchanged, not reset.
		assertEquals("Welcome to 127.0.0.1:8021.", text(R.id.lblWelcome));
		assertEquals("21.5", text(R.id.txtTI1));

		// A disconnect from the service side must reach the screen as the disconnect message and
		// disable both the DO and TO controls.
		host.service.disconnect_muse();
		waitFor(() -> text(R.id.lblMessage).equals(screen.getString(R.string.msgDisconnectToMuse)), 3000);
		assertFalse(screen.findViewById(R.id.cmdDO1on).isEnabled());
		assertFalse(screen.findViewById(R.id.cmdTO1Send).isEnabled());
	}

	@Test
	public void buttonsAndMenu() throws Exception {
		open();
		screen.findViewById(R.id.butSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.getItem(0)); // About
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.0"));

		screen.findViewById(R.id.butStop).performClick();
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.lblStopApp_Message), shadowOf(stop).getMessage().toString());
		// checkExit throwing turns the app's System.exit into an exception the test catches; the
		// empty checkPermission overrides allow everything else, including removing this manager
		// again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if neither the click nor the queued tasks led to an exit.
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it even when an assert fails.
			System.setSecurityManager(null);
		}
		assertTrue(screen.isFinishing());
		// Once exit was attempted, the activity must be finishing and the service must have
		// stopped itself.
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}

	@Test
	public void resetClearsTheAccountThroughTheWelcomeScreen() throws Exception {
		open();
		screen.findViewById(R.id.butResetHermesDDSAccount).performClick();
		// Confirms the reset dialog; its effects only show after the main looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent welcome = shadowOf(screen).getNextStartedActivity();
		assertEquals(s10_welcome.class.getName(), welcome.getComponent().getClassName());
		// s10_welcome learns about the reset through the Action extra, and this screen finishes.
		assertEquals("Reset", welcome.getStringExtra("Action"));
		assertTrue(screen.isFinishing());
	}
}
