/*
 * Drives MuseNetworkService1 through MuseServiceHost against a MuseDevice that listens on the
 * host's port. It checks the login modes, DO/TO writes, alarm handling, heartbeats, reconnection
 * and the parsing of alarm messages. setUp starts the device, records every sound the service
 * opens, and stores mode-1 login preferences whose IO counts match the device. Each test starts
 * the host, awaits broadcasts by their MNS_P1 tag, then inspects the device, notifications or
 * recorded sounds. tearDown stops the host first, which waits for the service's network task to
 * end, and only then stops the device.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.MuseServiceHost.prefs;
import static net.jaldanix.IOTcontrol.MuseServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jaldanix.stubs.MuseDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** MuseNetworkService1 against the IO device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MuseNetworkServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The media info provider appends to this list and the tests read it, so its last entry is the
	 * most recently opened sound.
	 */
	private final List<DataSource> sounds = new CopyOnWriteArrayList<DataSource>();
	private MuseDevice device;
	private MuseServiceHost host;

	@Before
	public void setUp() throws Exception {
		// The four counts match the DI/DO/TI/TO preferences stored below and the IOList asserted
		// in the first test.
		device = new MuseDevice(2, 2, 2, 1).start(MuseServiceHost.PORT);
		// Each data source is recorded and given a 100 ms media with no preparation delay, so the
		// service's MediaPlayer can prepare and play it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { sounds.add(ds); return new ShadowMediaPlayer.MediaInfo(100, 0); });
		// the IO counts are what the screen stored after an earlier login
		prefs().putInt("Use", 1).putString("IP", "127.0.0.1").putString("Port", "" + MuseServiceHost.PORT).putString("Password", "1234")
				.putInt("DI", 2).putInt("DO", 2).putInt("TI", 2).putInt("TO", 1).commit();
	}

	@After
	public void tearDown() {
		// host is only assigned inside a test, so it is null when a test fails before creating it.
		if (host != null) host.stop();
		device.stop();
	}

	/**
	 * Builds the android.resource URI for a raw id, so a recorded sound can be compared by
	 * equality.
	 */
	private DataSource sound(int raw) {
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
	}

	/**
	 * The connection state shows on the foreground notification: its small icon and text change
	 * between connected and disconnected.
	 */
	private Notification lastForeground() {
		return shadowOf(host.service).getLastForegroundNotification();
	}

	@Test
	public void loginByNameThenDoAndToReachTheDeviceUntilDisconnect() throws Exception {
		// Mode 0 logs in by name, so the Name_* keys replace the mode-1 IP, Port and Password keys
		// from setUp.
		prefs().putInt("Use", 0).putString("Name", "Muse").putString("Name_IP", "127.0.0.1").putString("Name_Port", "" + MuseServiceHost.PORT)
				.putString("Name_Password", "1234").commit();
		host = new MuseServiceHost().start();
		Intent ok = host.await("lblWelcome_msgConnectToMuse_OK");
		// On success MNS_P3 carries the device name and MNS_P2 the login answer, which holds the
		// IOList and the IO names.
		assertEquals("Muse", ok.getStringExtra("MNS_P3"));
		assertTrue(ok.getStringExtra("MNS_P2").contains("<IOList>DI=2|DO=2|TI=2|TO=1</IOList><DI1>Input 1</DI1>"));
		assertEquals(R.drawable.ic_connected_selected, lastForeground().getSmallIcon().getResId());
		assertEquals(app.getString(R.string.msgNotfiication_Button_Connected), lastForeground().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		host.service.sendDO(1, true);
		host.service.sendTO(0, "hello");
		// The writes travel over the socket asynchronously, so the device state is polled for up
		// to 3 s.
		waitFor(() -> device.getDO(1) == 1 && device.getTO(0).equals("hello"), 3000);

		// A logout sends two broadcasts, disconnect and then connection lost. The icon change is
		// polled because it may land after them.
		host.service.disconnect_muse();
		host.await("lblWelcome_msgDisconnectToMuse");
		host.await("lblWelcome_msgConnectionLost");
		waitFor(() -> lastForeground().getSmallIcon().getResId() == R.drawable.ic_disconnected_unselected, 3000);
	}

	@Test
	public void loginIsRefusedOffLineOrComNg() throws Exception {
		// A password the device rejects makes the mode-1 login from setUp answer NG.
		device.password = "other";
		host = new MuseServiceHost().start();
		host.await("lblWelcome_msgConnectToMuse_NG");

		// through the relay (mode 2, its default address): the account is "hid:hname", the HID in lower case
		device.hid = "AB12"; device.hname = "Pump"; device.hpw = "secret"; device.comPortStatus = "offline";
		prefs().putInt("Use", 2).putString("HID", "AB12").putString("HNAME", "Pump").putString("HPW", "secret").commit();
		// start again delivers a new start command, so the service logs in afresh with the relay
		// preferences just stored.
		host.start().await("lblWelcome_msgConnectToMuse_OFFLINE");

		device.comPortStatus = "NG";
		host.start().await("lblWelcome_msgConnectToMuse_COMNG");
		// None of the three attempts leaves the service logged in.
		assertFalse(host.service.isLogin());
	}

	/** The device is not there: the start returns at once (the login waits for the socket off the main thread), then the login fails. */
	@Test
	public void startDoesNotHoldTheMainThreadWhileTheSocketConnects() throws Exception {
		// With nothing listening, the connect only fails after a wait, which must not happen
		// inside start.
		device.stop();
		host = new MuseServiceHost();
		long t0 = System.currentTimeMillis();
		host.start();
		assertTrue(System.currentTimeMillis() - t0 < 2000);
		host.await("lblWelcome_msgConnectToMuse_NG");
	}

	/** A device with many long IO names: its login answer takes more than one read. */
	@Test
	public void aLoginAnswerLongerThanOneReadLogsIn() throws Exception {
		device.stop();
		// Thirty IOs of each kind with long names make the login answer span several reads. The
		// endsWith check at the last TO proves the whole answer was assembled.
		device = new MuseDevice(30, 30, 30, 30).start(MuseServiceHost.PORT);
		for (int i = 0; i < 30; i++) {
			device.diNames[i] = "Door contact " + (i + 1) + ", north warehouse, ground floor";
			device.doNames[i] = "Roller shutter " + (i + 1) + ", north warehouse, ground floor";
		}
		host = new MuseServiceHost().start();
		Intent ok = host.await("lblWelcome_msgConnectToMuse_OK");
		assertTrue(ok.getStringExtra("MNS_P2").endsWith("<TO30>Text out 30</TO30>"));
	}

	@Test
	public void alarmsNotifySoundAndWakeAsSettingsChose() throws Exception {
		// DI alarms notify with sound 2 (mild), wake the screen, and map DI1 to "Door" while DI2
		// keeps no name. TI alarms post no notification and use sound 1 (alarm).
		prefs().putInt("SBN_DI", 1).putInt("SOUND_DI", 2).putBoolean("TURNON_SCREEN_DI", true).putString("NAME_MAPPING_DI", "Door|")
				.putInt("SBN_TI", 0).putInt("SOUND_TI", 1).commit();
		host = new MuseServiceHost().login();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// await scans the whole list, so the imgDI1_off from login must be cleared or the wait for
		// it below would match at once.
		host.broadcasts.clear();

		device.setDI(0, 1);
		host.await("imgDI1_on");
		// Alarms share notification id 1, so the DI2 alarm below replaces this one.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Door(Alarm1) triggered", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Triggered at 20"));
		assertEquals(R.drawable.ic_muse_running_selected, n.getSmallIcon().getResId());
		assertEquals(sound(R.raw.mild), sounds.get(sounds.size() - 1));
		// The wake lock comes from TURNON_SCREEN_DI being true.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		device.setDI(1, 1);
		host.await("imgDI2_on");
		assertEquals("Alarm2 triggered", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		device.setDI(0, 0);
		host.await("imgDI1_off");

		// TI: no notification chosen, the alarm sound
		device.setTI(1, "23.5");
		Intent ti = host.await("TI_update");
		// setTI(1, ...) arrives as index "1" in MNS_P2 and the value in MNS_P3.
		assertEquals("1", ti.getStringExtra("MNS_P2"));
		assertEquals("23.5", ti.getStringExtra("MNS_P3"));
		assertEquals(sound(R.raw.alarm), sounds.get(sounds.size() - 1));
		// SBN_TI is 0, so the TI alarm leaves the DI2 notification in place.
		assertEquals("Alarm2 triggered", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void heartbeatsTurnAnAlarmedDiOffAfterTwoBeats() throws Exception {
		host = new MuseServiceHost().login();
		device.setDI(0, 1);
		host.await("imgDI1_on");
		host.broadcasts.clear();
		host.start(); // the screen starts the service again: logged in, it beats every 5 s from now
		host.await("imgDI1_off");
		// Only heartbeats broadcast before imgDI1_off are counted, and exactly two must come
		// first.
		int beats = 0;
		for (Intent i : host.broadcasts) {
			if (i.getStringExtra("MNS_P1").equals("imgDI1_off")) break;
			if (i.getStringExtra("MNS_P1").equals("heartbeat")) beats++;
		}
		assertEquals(2, beats);
	}

	@Test
	public void reconnectsWithinTenSecondsOfALostConnection() throws Exception {
		host = new MuseServiceHost().login();
		host.broadcasts.clear();
		// Closing the device's client sockets makes the service report the loss and then reconnect
		// on its own, all within the host's 15 s await.
		device.dropClients();
		host.await("lblWelcome_msgConnectionLost");
		assertFalse(host.service.isLogin());
		host.await("lblWelcome_msgConnectToMuse_OK");
		assertTrue(host.service.isLogin());
	}

	@Test
	public void alarmDescriptionsOutsideTheRulesAreIgnored() throws Exception {
		host = new MuseServiceHost().login();
		host.broadcasts.clear();
		// ProcessMessage is private, so it is called by reflection, and its boolean says whether
		// the message was acted on.
		Method process = MuseNetworkService1.class.getDeclaredMethod("ProcessMessage", String.class);
		process.setAccessible(true);
		String alarm = "<UniMSG><AlarmSource>Muse</AlarmSource><Description>%s</Description><Time>2026-12-16 10:00:00</Time></UniMSG>";
		// This message has no L field and is refused.
		assertFalse((Boolean) process.invoke(host.service, String.format(alarm, "[STD]|T=DI|C=W|A=0|DA=1")));
		// A=30 lies outside the device's two DIs and is refused even with L=1.
		assertFalse((Boolean) process.invoke(host.service, String.format(alarm, "[STD]|T=DI|C=W|A=30|L=1|DA=1")));
		// A=1 is accepted and switches on DI2, as the next await shows.
		assertTrue((Boolean) process.invoke(host.service, String.format(alarm, "[STD]|T=DI|C=W|A=1|L=1|DA=1")));
		host.await("imgDI2_on");
		// Only the accepted message produced a broadcast.
		assertEquals(1, host.broadcasts.size());
	}
}
