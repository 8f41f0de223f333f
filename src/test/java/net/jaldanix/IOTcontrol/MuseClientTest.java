/*
 * Tests MuseClient with UaServer on ports 8013 and 9527, HermesWebService on port 80 holding
 * accounts and devices, and VideoDisplay shadows that record what the video surface draws. setUp
 * binds a real MuseNetworkService1 into the application so MuseClient's bindService reaches it,
 * clears the SDK state and sets UsageCount to 1. tearDown clears any SDK a test created and stops
 * both servers. Screens open from the intent that launch(null) forwards to. Logins and searches
 * run on other threads, so await polls while running the main looper. Several paths kill the
 * process or call System.exit; ShadowProcess and exitStatus observe these without ending the JVM.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.s10_welcomeTest.creds;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.launch;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.museClientPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.jaldanix.SDK.SDKInterface;
import net.jaldanix.SDK.VideoDisplay;
import net.jaldanix.stubs.HermesWebService;
import net.jaldanix.stubs.UaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The main screen (opening, device pages, video login, buttons and menu) against the UA server, Hermes proxy, video and web service stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { VideoDisplay.Surface.class, VideoDisplay.Frame.class })
public class MuseClientTest {
	// The account every test signs in with; setUp gives it password annpass.
	static final String ANN = "ann@example.com";
	// Started on port 80 in setUp; the addDevice and invite calls in each test decide what the
	// device lists return.
	private final HermesWebService web = new HermesWebService();
	private UaServer ua;

	@Before
	public void setUp() throws Exception {
		ua = new UaServer().start(8013, 9527);
		web.addAccount(ANN, "annpass", "Ann");
		web.start(80);
		SDKInterface.isInit = false;
		Common.m_pSDK = null;
		// the network service MuseClient binds to
		MuseNetworkService1 service = Robolectric.buildService(MuseNetworkService1.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, MuseNetworkService1.class), service.onBind(null));
		museClientPref().edit().putInt("UsageCount", 1).commit();
	}

	@After
	public void tearDown() {
		if (Common.m_pSDK != null)
			Common.m_pSDK.ClearSDK();
		ua.stop();
		web.stop();
	}

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);
	}

	/** The screen a later start of the app forwards to. */
	private static Intent fromLauncher() {
		return shadowOf(launch(null)).getNextStartedActivity();
	}

	// Fails after 30 seconds; each pass runs due main-looper tasks so results posted from worker
	// threads reach the views.
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void opensTheChoiceWithoutAddressElseStartsTheSdkAndLogsIn() throws Exception {
		// Use 1 with no IP stored, so the screen cannot connect and sends the user to
		// s80_choose_device with Action Revisit.
		museClientPref().edit().putInt("Use", 1).commit();   // by IP, none stored
		MuseClient client = Robolectric.buildActivity(MuseClient.class, fromLauncher()).create().get();
		Intent choice = shadowOf(client).getNextStartedActivity();
		assertEquals(s80_choose_device.class.getName(), choice.getComponent().getClassName());
		assertEquals("Revisit", choice.getStringExtra("Action"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));   // where a device ends the process

		// as s20 opens s80 after a login: a relay device chosen there opens MuseClient with the account
		web.addDevice(ANN, 8, "AB12", "IO-1", "Board", "", "", true);
		creds().setAccount(ANN);
		creds().setPassword("annpass");
		// The account and password travel as extras; the asserts below show MuseClient saving them
		// as HERMESID and HERMESPWD.
		Intent justInstalled = new Intent().putExtra("Action", "JustInstalled").putExtra("HermesDDSID", ANN)
				.putExtra("HermesDDSPWD", "annpass");
		s80_choose_device s80 = Robolectric.buildActivity(s80_choose_device.class, justInstalled).setup().get();
		((EditText) s80.findViewById(R.id.hisb_pass)).setText("devpass");
		// Picking row 0, the AB12 device, after typing its password; s80 then starts MuseClient,
		// and that intent is replayed below.
		shadowOf(list(s80, R.id.listHermesDDS)).performItemClick(0);
		ActivityController<MuseClient> opened = Robolectric.buildActivity(MuseClient.class,
				shadowOf(s80).getNextStartedActivity()).setup();
		MuseClient logged = opened.get();
		assertEquals(ANN, museClientPref().getString("HERMESID", ""));
		assertEquals("annpass", museClientPref().getString("HERMESPWD", ""));
		ShadowProcess.clearKilledProcesses();
		logged.onBackPressed();   // while the login runs: the app ends once it is over
		await(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(logged.logining_flag);   // as "user", no video password typed yet
		SDKInterface sdk = Common.m_pSDK;
		assertNotNull(sdk.m_pTask);
		assertNotNull(sdk.m_pMedia);
		assertNotNull(sdk.m_pHermesProxy);
		assertEquals("user", sdk.m_szUserID);
		assertEquals("AB12", Common.roleID);   // the device, not the account
		// Pausing saves the picked device's HID and its password as HPW.
		opened.pause();
		assertEquals("AB12", museClientPref().getString("HID", ""));
		assertEquals("devpass", museClientPref().getString("HPW", ""));
	}

	/** A finger moving dx across v. */
	private static void swipe(View v, int dx) {
		// DOWN and UP 100 ms apart, centred on x 150; e.g. dx -200 moves from 250 to 50, a
		// leftward swipe.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150 - dx / 2, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150 + dx / 2, 50, 0));
	}

	private static ListView list(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// populateItems creates the row views so getChildAt and findViewById work on them.
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks a row; returns the user name the login panel shows, "*" added when it can be changed. */
	private static String pick(MuseClient client, ListView list, int position) {
		shadowOf(list).performItemClick(position);
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutByLogin));
		EditText user = (EditText) client.findViewById(R.id.HermesIDEdit);
		// Back closes the login panel before returning, so each pick starts with the panel closed.
		client.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, visibility(client, R.id.layoutByLogin));
		// An enabled field means the user name can be changed, which the "*" marks, e.g. admin*
		// versus user.
		return user.getText() + (user.isEnabled() ? "*" : "");
	}

	@Test
	public void devicePagesListSearchAndPresetTheUser() throws Exception {
		// The false last argument puts Cam-1 after the on-line devices in the list.
		web.addDevice(ANN, 2, ANN, "Cam-1", "Door", "", "", false);
		web.addDevice(ANN, 8, ANN, "IO-1", "Board", "", "", true);
		web.addDevice(ANN, 3, ANN, "Hub", "Hub", "", "", true);   // not a device type: left out
		web.addAccount("bob@example.com", "bobpass", "Bob");
		web.addDevice("bob@example.com", 7, "bob@example.com", "Cam-B", "Gate", "", "", true);
		// Bob invites Ann; accepting in s90_accept_friend below brings Bob's Cam-B into Ann's
		// list, with Bob's mail as its owner.
		web.invite("bob@example.com", ANN);
		creds().setAccount(ANN);
		creds().setPassword("annpass");
		museClientPref().edit().putString("HERMESID", ANN).putInt("Use", 0).putString("Name_IP", "127.0.0.1").commit();
		s90_accept_friend invitations = Robolectric.buildActivity(s90_accept_friend.class).setup().get();
		list(invitations, R.id.listHermesDDS).getChildAt(0).findViewById(R.id.acceptBtn).performClick();
		// The product type the local search reports, which the asserts tie to the editable admin
		// login.
		ua.productType = "30";
		// An active Wi-Fi connection is needed for the local search; the last test shows the page
		// holding only a no-server row without it.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		MuseClient client = Robolectric.buildActivity(MuseClient.class, fromLauncher()).setup().get();
		await(() -> Common.m_pSDK != null && Common.m_pSDK.m_pTask != null);   // the SDK is up; the login goes on
		ListView hermes = (ListView) client.findViewById(R.id.listHermesDDS);
		swipe(hermes, -200);   // to the local search
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutByAutoDiscovery));
		ListView local = (ListView) client.findViewById(R.id.listAutoDiscovery);
		// Waits until the UA server's row, port 8013, has arrived.
		await(() -> ((DeviceItem) local.getItemAtPosition(0)).getPort().equals("8013"));
		shadowOf(local).populateItems();
		String shown = text(local.getChildAt(0), R.id.device_name);
		// Only the 10.201.0.x range and the port are checked, not the exact address.
		assertTrue(shown, shown.matches("10\\.201\\.0\\.\\d+:8013"));
		assertEquals("UA Server", text(local.getChildAt(0), R.id.owner_mail));
		assertEquals("admin*", pick(client, local, 0));   // product type 30
		// Picking a local row copies its address into editIP and its port into the static
		// g_strServerPort.
		assertEquals(shown.split(":")[0], ((EditText) client.findViewById(R.id.editIP)).getText().toString());
		assertEquals("8013", MuseClient.g_strServerPort);

		swipe(local, 200);   // back to the HermesDDS devices: on-line ones first
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutByHermesDDS));
		// Three rows: the type 3 entry never appears.
		await(() -> hermes.getCount() == 3);
		list(client, R.id.listHermesDDS);
		assertEquals("IO-1 Cam-B Cam-1", text(hermes.getChildAt(0), R.id.device_name) + " "
				+ text(hermes.getChildAt(1), R.id.device_name) + " " + text(hermes.getChildAt(2), R.id.device_name));
		assertEquals("bob@example.com", text(hermes.getChildAt(1), R.id.owner_mail));
		assertEquals("user", pick(client, hermes, 0));   // type 8
		assertEquals("admin*", pick(client, hermes, 1));   // type 7
		assertEquals("admin*", pick(client, hermes, 2));   // type 2

		// Two left swipes from the HermesDDS page pass the local page and reach the IP page.
		swipe(hermes, -200);
		swipe(local, -200);   // the IP page
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutByIPAddress));
		// Direct IP opens the login panel with an editable user, and a login then starts.
		client.findViewById(R.id.UseDirectIP).performClick();
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutByLogin));
		assertTrue(client.findViewById(R.id.HermesIDEdit).isEnabled());
		await(() -> client.logining_flag);
	}

	/** What the last picture on the video surface drew, after the stand-in's next frames. */
	private static List<String> frame(Activity activity) {
		// Advances the main looper by 300 ms so new frames are posted before drawn is read.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		return ((VideoDisplay.Surface) Shadow.extract(activity.findViewById(R.id.sur_video))).drawn;
	}

	@Test
	public void videoLoginFailsOnAWrongPasswordThenPlaysTheCameras() throws Exception {
		// a relay device chosen; the automatic login has no video password yet
		web.addDevice(ANN, 2, ANN, "IO-1", "Board", "", "", true);
		creds().setAccount(ANN);
		creds().setPassword("annpass");
		// Setting HISB_HID and HISB_HNAME as well is what starts a login; buttonsAndMenu sets only
		// HID and HNAME and none starts.
		museClientPref().edit().putInt("Use", 2).putString("HID", ANN).putString("HNAME", "IO-1")
				.putString("HISB_HID", ANN).putString("HISB_HNAME", "IO-1").commit();
		MuseClient client = Robolectric.buildActivity(MuseClient.class, fromLauncher()).setup().get();
		await(() -> client.logining_flag);
		// With no video password stored, the first login fails with E9901 and shows the failure
		// layout.
		assertFalse(client.m_bLoginStatus);
		assertEquals(client.getString(R.string.E9901),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutLoginFailed));

		// the user picks the device, types the password and presses OK: through the Hermes proxy, as admin
		ListView hermes = (ListView) client.findViewById(R.id.listHermesDDS);
		// A left swipe followed by a right one returns to the HermesDDS page and reloads its list;
		// the await waits until the reload lists IO-1 again.
		swipe(hermes, -200);
		swipe((ListView) client.findViewById(R.id.listAutoDiscovery), 200);
		await(() -> "IO-1".equals(firstRow(hermes)));
		shadowOf(list(client, R.id.listHermesDDS)).performItemClick(0);
		// A type 2 device presets admin as the user.
		assertEquals("admin", ((EditText) client.findViewById(R.id.HermesIDEdit)).getText().toString());
		((EditText) client.findViewById(R.id.txtUserPwd)).setText("admin123");
		client.findViewById(R.id.butOK).performClick();
		// Done once the login has succeeded and the progress bar is hidden.
		await(() -> client.m_bLoginStatus && visibility(client, R.id.layoutProgressBar) == View.GONE);
		assertEquals(View.GONE, visibility(client, R.id.layoutLoginFailed));
		assertEquals("admin123", preferences().getString("USERPWD", ""));   // the next start logs in by itself
		assertEquals(2, Common.m_pSDK.m_DeviceDetailArray.size());
		// With two channel entries, Ch1 and Ch2 must be enabled, and Ch3 and Ch16 disabled.
		int[] channels = { R.id.Ch1, R.id.Ch2, R.id.Ch3, R.id.Ch16 };
		for (int i = 0; i < channels.length; i++)
			assertEquals("Ch" + (i + 1), i < 2, client.findViewById(channels[i]).isEnabled());
		assertTrue(frame(client).contains("bitmap 320x240 #ff0000f8"));   // CAM1's colour
		client.findViewById(R.id.Ch2).performClick();
		// Choosing Ch2 sets the info text to Channel2 and switches the picture drawn.
		assertEquals("Channel2", client.m_strTextInfo);
		assertTrue(frame(client).contains("bitmap 320x240 #ff00fcf8"));   // CAM2's colour

		SurfaceView video = (SurfaceView) client.findViewById(R.id.sur_video);
		// Each click on the video toggles the control layer: hidden, then shown again.
		video.performClick();
		assertEquals(View.GONE, visibility(client, R.id.layoutViewControl));
		video.performClick();
		assertEquals(View.VISIBLE, visibility(client, R.id.layoutViewControl));
		// butShowVideo hides the whole video view.
		client.findViewById(R.id.butShowVideo).performClick();
		assertEquals(View.GONE, visibility(client, R.id.Vedioview));
	}

	/** Runs what ends the app with System.exit stopped short of ending the JVM; the status it was given. */
	private static int exitStatus(Runnable run) {
		// An array so the anonymous class can write to it; it stays -1 if the run never called
		// exit.
		int[] status = { -1 };
		// The previous manager is restored in finally, whatever the run did.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing stops the exit; the catch below swallows the exception.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			run.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(before);
		}
		return status[0];
	}

	private static void assertStarted(ShadowActivity screen, Class<?> cls) {
		assertEquals(cls.getName(), screen.getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog answer(int button) {
		// Clicks a button on the newest dialog, then runs the main looper so its handler takes
		// effect; returns the dialog so its message can be checked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void buttonsAndMenu() throws Exception {
		// a HermesDDS device named, none picked in s80: no login starts
		museClientPref().edit().putInt("Use", 2).putString("HID", ANN).putString("HNAME", "IO-1").commit();
		MuseClient client = Robolectric.buildActivity(MuseClient.class, fromLauncher()).setup().get();
		ShadowActivity screen = shadowOf(client);
		int pid = Process.myPid();

		// Items are looked up by id: 0 is Settings and 2 is About.
		Menu menu = screen.getOptionsMenu();
		assertTrue(client.onOptionsItemSelected(menu.findItem(2)));   // About
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// About shows the HID/HNAME pair.
		assertTrue(about, about.startsWith("Version 1.0\n\nYour Muse is at: " + ANN + "/IO-1"));
		assertEquals("Settings", menu.findItem(0).getTitle());
		assertTrue(client.onOptionsItemSelected(menu.findItem(0)));
		// The menu's Settings opens old_Settings, while the Settings button opens Settings.
		assertStarted(screen, old_Settings.class);
		client.findViewById(R.id.butSettings).performClick();
		assertStarted(screen, Settings.class);

		client.findViewById(R.id.butSearch).performClick();
		// Search clears HID and sets Use 0 before opening s80_choose_device.
		assertEquals("", museClientPref().getString("HID", null));
		assertEquals(0, museClientPref().getInt("Use", -1));
		assertStarted(screen, s80_choose_device.class);
		assertTrue(ShadowProcess.wasKilled(pid));   // where a device ends the process

		ShadowProcess.clearKilledProcesses();
		client.findViewById(R.id.butResetHermesDDSAccount).performClick();
		// Confirming the reset shows lbl_clearInfo, starts s10_welcome with Action Reset and kills
		// the process.
		assertEquals(client.getString(R.string.lbl_clearInfo), shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage());
		Intent welcome = screen.getNextStartedActivity();
		assertEquals(s10_welcome.class.getName(), welcome.getComponent().getClassName());
		assertEquals("Reset", welcome.getStringExtra("Action"));
		assertTrue(ShadowProcess.wasKilled(pid));

		ShadowProcess.clearKilledProcesses();
		// Back does not kill the process at once, hence the await, and it records
		// MuseClientActivity as LastActivity.
		client.onBackPressed();
		await(() -> ShadowProcess.wasKilled(pid));
		assertEquals("MuseClientActivity", museClientPref().getString("LastActivity", ""));   // saved

		client.findViewById(R.id.butStop).performClick();
		// Answering no keeps the screen open; a second Stop answered yes exits with status 0 and
		// finishes the screen.
		assertEquals(client.getString(R.string.lblStopApp_Message), shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getMessage());
		assertFalse(client.isFinishing());
		client.findViewById(R.id.butStop).performClick();
		assertEquals(0, exitStatus(() -> answer(AlertDialog.BUTTON_POSITIVE)));
		assertTrue(client.isFinishing());
	}

	/** The first row's device; "" while the search thread has emptied the list. */
	private static String firstRow(ListView list) {
		try {
			return ((DeviceItem) list.getItemAtPosition(0)).getDeviceName();
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}

	@Test
	public void pagesShowNoServerFoundOnAnErrorReplyOrOffWifi() throws Exception {
		creds().setAccount(ANN);
		// The wrong password is what makes the device-list request fail.
		creds().setPassword("wrong");
		Common.m_pSDK = (SDKInterface) RuntimeEnvironment.getApplication();   // as a login before left it
		museClientPref().edit().putInt("Use", 0).putString("Name_IP", "127.0.0.1").commit();
		MuseClient client = Robolectric.buildActivity(MuseClient.class, fromLauncher()).create().get();
		String none = client.getString(R.string.lblNoServerFound);
		ListView hermes = (ListView) client.findViewById(R.id.listHermesDDS);
		ListView local = (ListView) client.findViewById(R.id.listAutoDiscovery);
		swipe(hermes, -200);   // on the mobile network: no local search
		// The local page holds a single no-server row.
		assertEquals(1, local.getCount());
		assertEquals(none, firstRow(local));
		swipe(local, 200);   // Member_Device_List answers E00002
		await(() -> none.equals(firstRow(hermes)));
		assertEquals(1, hermes.getCount());
		assertEquals(none, firstRow(hermes));
		list(client, R.id.listHermesDDS);
		shadowOf(hermes).performItemClick(0);   // not a device
		assertEquals(View.GONE, visibility(client, R.id.layoutByLogin));
	}
}
