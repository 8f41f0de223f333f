/*
 * Tests SDKInterface, the application object, against a local UA server that logs in on port 18013
 * and answers searches on port 9527. setUp points the Hermes proxy's relay port at that server,
 * clears isInit so InitSDK runs again, sets Common.m_pSDK, and installs a callback that records
 * each list load and each focus in calls. tearDown calls ClearSDK and restores the relay port. The
 * tests log in, load device and IO lists, send DO and PTZ commands, draw video through
 * VideoDisplay's recording shadows, search for servers, and map error replies to dialogs. The
 * helpers build 400x300 surfaces, read what a surface last drew, advance the main looper and send
 * touches.
 */
package net.jaldanix.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jaldanix.IOTcontrol.Common;
import net.jaldanix.IOTcontrol.R;
import net.jaldanix.stubs.UaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** The SDK's public calls against the UA server, video and Hermes proxy stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { VideoDisplay.Surface.class, VideoDisplay.Frame.class })
public class SdkTest {
	private static final int PORT = 18013, SEARCH_PORT = 9527;
	private UaServer ua;
	private SDKInterface sdk;
	private final List<String> calls = new ArrayList<>();
	// This is read when the instance is built, before setUp changes the static field, so tearDown
	// can restore the original value for later tests.
	private final int relayPort = libHermesProxy.m_nRelayPort;

	@Before
	public void setUp() throws Exception {
		ua = new UaServer().start(PORT, SEARCH_PORT);
		libHermesProxy.m_nRelayPort = PORT;
		// isInit is static. Clearing it lets InitSDK initialise again on the fresh application
		// that Robolectric gives each test.
		SDKInterface.isInit = false;
		sdk = (SDKInterface) RuntimeEnvironment.getApplication();
		Common.m_pSDK = sdk;
		sdk.InitSDK();
		// Each callback appends a word to calls, so tests can check both how many loads ended and
		// in what order.
		sdk.SetCallBack(new CallBackFun() {
			public void OnGetDeviceList() { calls.add("devices"); }
			public void OnGetIOList() { calls.add("io"); }
			public void OnFocesPlayView(DeviceDetailInfo d) { calls.add("focus " + d.m_szOID); }
		});
	}

	@After
	public void tearDown() {
		sdk.ClearSDK();
		ua.stop();
		libHermesProxy.m_nRelayPort = relayPort;
	}

	private void login(String user, String pwd) {
		// LoginViaIP returns 0 on success. The next test shows failures returning the reply's
		// msgno, or -1 when there is no reply.
		assertEquals(0, sdk.LoginViaIP("127.0.0.1", PORT, user, pwd));
	}

	@Test
	public void loginViaIpStoresSessionAndProductInfo() {
		login("admin", "admin123");
		assertFalse(sdk.GetSessionID().isEmpty());
		assertEquals("UA Server", sdk.m_InfoSvr_Name);
		assertEquals("UA-0001", sdk.m_InfoSvr_OID);
		assertEquals("3.1", sdk.m_InfoSvr_Ver);
	}

	@Test
	public void loginErrorRepliesGiveTheirMsgno() {
		// A wrong password and an unknown user both give 9901, and guest gives 516. A port with no
		// server gives -1 because the reply is empty.
		assertEquals(9901, sdk.LoginViaIP("127.0.0.1", PORT, "admin", "wrong"));
		assertEquals(9901, sdk.LoginViaIP("127.0.0.1", PORT, "nobody", "admin123"));
		assertEquals(516, sdk.LoginViaIP("127.0.0.1", PORT, "guest", "guest123"));
		assertEquals(-1, sdk.LoginViaIP("127.0.0.1", PORT + 2, "admin", "admin123"));   // no server: empty reply
	}

	@Test
	public void markupInUserAndPasswordIsSentAsText() {
		// User and password are full of XML markup characters. Login, the lists, SetDO and the DI
		// request all pass only if the SDK sends these values as text inside its XML.
		ua.users.put("R&D <lab>", "a&b<\"c\">'");
		login("R&D <lab>", "a&b<\"c\">'");
		sdk.LoadDeviceList();
		sdk.LoadIOList();
		assertEquals(2, sdk.m_DeviceDetailArray.size());
		sdk.SetDO(sdk.do_list.get(0), true);
		assertTrue(ua.ports.get("DO1").on);
		sdk.GetStartDI();
		// The DI result is checked through the SDK's log, whose line holds the port's XML element.
		assertTrue(ShadowLog.getLogsForTag(SDKInterface.tag).stream().anyMatch(l -> l.msg.contains("<OID>DO1</OID><DevicePort>3</DevicePort><Status>1</Status>")));
	}

	@Test
	public void loadListsParseRepliesAndCallBack() {
		// After a refused login, LoadDeviceList adds no device but still fires the callback, which
		// gives the first "devices" entry in calls.
		sdk.LoginViaIP("127.0.0.1", PORT, "admin", "wrong");
		sdk.LoadDeviceList();   // refused: no device, the callback still comes
		assertEquals(0, sdk.m_DeviceDetailArray.size());
		// A non-ASCII camera name, which the server sends as BIG5, must come through unchanged in
		// m_szDevName.
		ua.cameras.put("CAM3", "\u5927\u9580");   // BIG5 on the wire
		login("admin", "admin123");
		sdk.LoadDeviceList();
		sdk.LoadIOList();
		sdk.LoadIOList();   // afresh: each port once
		assertEquals(3, sdk.m_DeviceDetailArray.size());
		DeviceDetailInfo cam = (DeviceDetailInfo) sdk.m_DeviceDetailArray.get(2);
		assertEquals("\u5927\u9580", cam.m_szDevName);
		assertEquals("CAM3", cam.m_szOID);
		assertEquals("Y", cam.m_ZoomEnabled);
		assertEquals(2, sdk.di_list.size());
		assertEquals("Window sensor", sdk.di_list.get(1).m_istrName);
		assertEquals(1, sdk.di_list.get(1).m_iPos);
		assertEquals(2, sdk.do_list.size());
		assertEquals("DO2", sdk.do_list.get(1).m_ostrOID);
		assertEquals("IODEV1", sdk.do_list.get(1).m_ostrDeviceOID);
		// Two device loads and two IO loads, each ending in exactly one callback, in the order
		// they were called.
		assertEquals(List.of("devices", "devices", "io", "io"), calls);
	}

	@Test
	public void commandsReachTheServer() {
		login("admin", "admin123");
		sdk.LoadDeviceList();
		sdk.LoadIOList();
		sdk.SetDO(sdk.do_list.get(0), true);
		assertTrue(ua.ports.get("DO1").on);
		sdk.SetDO(sdk.do_list.get(0), false);
		assertFalse(ua.ports.get("DO1").on);

		SurfaceView view = surface();
		// Play(1, 0) shows device 1, CAM2 in the server's list, in the single view. After that
		// view is focused, DoPTZ targets CAM2, and the server records camera, direction and speed.
		sdk.SetPlayView(view);
		sdk.Play(1, 0);
		sdk.FocesView(view);
		sdk.DoPTZ("5", "Up");
		assertEquals(List.of("CAM2 Up 5"), ua.ptzCommands);

		// Switching DI2 on at the server must show up in the reply that GetStartDI logs.
		ua.ports.get("DI2").on = true;
		sdk.GetStartDI();
		assertTrue(ShadowLog.getLogsForTag(SDKInterface.tag).stream()
				.anyMatch(l -> l.msg.contains("<OID>DI2</OID><DevicePort>2</DevicePort><Status>1</Status>")));
	}

	@Test
	public void hermesRequestsGoThroughTheLocalProxy() {
		// With m_bViaIP false the SDK takes the Hermes path. m_szServerIP then holds role XML
		// instead of an address, and requests go through the local proxy whose relay port setUp
		// pointed at the UA server.
		sdk.m_bViaIP = false;
		sdk.m_szServerIP = "<UniMSG><RoleID>R1</RoleID><RoleName>IO-1</RoleName></UniMSG>";
		sdk.m_szUserID = "admin";
		sdk.m_szUserPwd = "admin123";
		sdk.LoadIOList();
		assertEquals(2, sdk.do_list.size());
		sdk.SetDO(sdk.do_list.get(1), true);
		assertTrue(ua.ports.get("DO2").on);
	}

	@Test
	public void videoViewsDrawFocusAndSwitchFullScreen() {
		login("admin", "admin123");
		sdk.LoadDeviceList();
		SurfaceView a = surface(), b = surface(), full = surface();
		sdk.SetPlayView(a);
		sdk.SetPlayView(b);
		sdk.Play(0, 0);
		sdk.Play(1, 1);
		// One second of looper time lets frames arrive, so CheckFPS counts 10 per second for view
		// a.
		idle(1000);
		sdk.CheckFPS();
		PlayView pa = (PlayView) sdk.m_PlayViewArray.get(0), pb = (PlayView) sdk.m_PlayViewArray.get(1);
		assertEquals(10, pa.m_nFPS);

		// FocesView returns 0 for a view that was given to SetPlayView and -1 for any other view.
		// The callback gets the focused view's device, CAM2.
		assertEquals(0, sdk.FocesView(b));
		assertEquals("focus CAM2", calls.get(1));
		idle(200);
		// the picture, then the FPS box in the focus colour
		assertEquals(List.of("rect #ff000000", "bitmap 320x240 #ff0000f8", "rect #ffffff00", "text 10fps"), drawn(a));
		assertEquals("rect #ffffffff", drawn(b).get(2));
		assertTrue(pb.m_bPlaySound);
		assertFalse(pa.m_bPlaySound);
		assertEquals(-1, sdk.FocesView(surface()));

		sdk.SetFullSurfaceView(full);
		// Single view mode shows the full-screen surface and hides the other views. The full
		// surface then draws b's camera, whose centre pixel differs from a's.
		assertEquals(0, sdk.SetSingleViewMode(b));
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(View.INVISIBLE, a.getVisibility());
		idle(200);
		assertEquals(List.of("rect #ff000000", "bitmap 320x240 #ff00fcf8", "rect #ffffff00", "text 10fps"), drawn(full));
		// Two taps 300 ms apart form a double tap, which leaves full screen and makes both views
		// visible again.
		tap(full);
		idle(300);
		tap(full);   // double tap: back to the views
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, a.getVisibility());
		assertEquals(View.VISIBLE, b.getVisibility());
		// The first CheckFPS starts a fresh count after full screen. One second later, view a
		// reaching 10 again shows that it resumed playing.
		sdk.CheckFPS();
		idle(1000);
		sdk.CheckFPS();
		assertEquals(10, pa.m_nFPS);   // the view paused in full screen plays again

		// SetMultiViewMode leaves single view mode the way the double tap does, and it also clears
		// a's full-screen flag.
		sdk.SetSingleViewMode(a);
		sdk.SetMultiViewMode();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, b.getVisibility());
		assertFalse(pa.m_bFullScreen);
	}

	@Test
	public void searchFindsServersFiltersAndStops() throws Exception {
		// A second server on PORT + 1 answers on the same search port, so each one-port search
		// gets two replies.
		UaServer second = new UaServer().start(PORT + 1, SEARCH_PORT);
		second.name = "Second";
		try {
			sdk.StartSearchServer(SEARCH_PORT);
			sdk.StartSearchServer(SEARCH_PORT);
		} finally {
			second.stop();
		}
		// The array keeps the replies of every search, four after two searches.
		// FilterServerInfoArray cuts them to one per server.
		assertEquals(4, sdk.m_ServerInfoArray.size());   // two replies in each search
		sdk.FilterServerInfoArray();
		assertEquals(2, sdk.m_ServerInfoArray.size());
		ServerInfo found = (ServerInfo) sdk.m_ServerInfoArray.stream()
				.filter(i -> ((ServerInfo) i).Port.equals(String.valueOf(PORT))).findFirst().get();
		assertEquals("UA Server", found.Name);
		assertEquals("2", found.ProductType);
		assertTrue(found.IP.startsWith("10.201.0."));

		// The stop comes from another thread after 300 ms. The 1.4 s bound is below even one
		// port's 1.5 s wait, so passing proves the all-ports search ended early.
		new Thread(() -> {
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			sdk.StopSearchServer();
		}).start();
		long start = System.nanoTime();
		sdk.StartSearchServer(sdk.nSrch_ALL);   // three ports, each waited for 1.5 s unless stopped
		assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(1400));

		// Wi-Fi on the second address besides the LAN one: a one-port search keeps the replies on both
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("10.201.0.2"));
		shadowOf(sdk.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		sdk.m_ServerInfoArray.clear();
		sdk.StartSearchServer(SEARCH_PORT);
		assertEquals(2, sdk.m_ServerInfoArray.size());
	}

	@Test
	public void loginProxyIsZeroOnlyForStatus100() {
		// LoginProxy needs the Hermes ID, the device name and the MD5 of the password. The test
		// name ties its return of 0 to a status 100 answer from the proxy.
		sdk.g_strHermesID = "hermes1";
		sdk.g_strDeviceName = "IO-1";
		sdk.g_strHermesPwdMD5 = sdk.EncodeMD5("secret");
		HMLoginThread proxyLogin = new HMLoginThread(sdk);
		assertEquals(0, proxyLogin.LoginProxy());
		// A second call on the same object must also succeed, so a first login must not block a
		// repeat.
		assertEquals(0, proxyLogin.LoginProxy());   // again on the same object
		sdk.g_strDeviceName = "";
		// An empty device name gives -1, and so does a login after the proxy server has stopped.
		assertEquals(-1, new HMLoginThread(sdk).LoginProxy());
		sdk.m_pHermesProxy.StopServer();
		assertEquals(-1, new HMLoginThread(sdk).LoginProxy());
	}

	@Test
	public void showMessageMapsErrorReplies() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// SubmitRequest uses libUniTask's static server and port, set here to the UA server, to
		// obtain a real error reply for a bad password.
		libUniTask.m_strServerIP = "127.0.0.1";
		libUniTask.m_nPort = PORT;
		String reply = sdk.m_pTask.SubmitRequest("Login", "<UniMSG><UserID>admin</UserID><Pwd>" + sdk.EncodeMD5("bad") + "</Pwd></UniMSG>");
		// The real bad-password reply and msgno 0520 both show the E9901 text. A W reply with no
		// mapped text shows its type letter and number.
		assertDialog(activity, reply, activity.getString(R.string.E9901));
		assertDialog(activity, "<UniMSG msgtype=\"E\" msgno=\"0520\"/>", activity.getString(R.string.E9901));
		assertDialog(activity, "<UniMSG msgtype=\"E\" msgno=\"9902\"/>", activity.getString(R.string.E9902));
		assertDialog(activity, "<UniMSG msgtype=\"E\" msgno=\"0516\"/>", activity.getString(R.string.user_expired));
		assertDialog(activity, "<UniMSG msgtype=\"W\" msgno=\"0042\"/>", "W0042");
		// After the reset, an information reply and a plain answer must both return false and
		// leave no dialog behind.
		ShadowAlertDialog.reset();
		assertFalse(Common.showMessage(activity, "<UniMSG msgtype=\"I\" msgno=\"0001\"/>"));
		assertFalse(Common.showMessage(activity, "<UniMSG><LOGIN>OK</LOGIN></UniMSG>"));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void assertDialog(Activity activity, String xml, String text) {
		// showMessage returns true when it has shown a dialog, and each dialog checked here must
		// carry the cWarning title.
		assertTrue(Common.showMessage(activity, xml));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.cWarning), dialog.getTitle().toString());
		assertEquals(text, dialog.getMessage().toString());
	}

	private static SurfaceView surface() {
		SurfaceView v = new SurfaceView(RuntimeEnvironment.getApplication());
		// VideoDisplay.Surface hands out no canvas while the width is 0, so each surface is laid
		// out at 400x300 first.
		v.layout(0, 0, 400, 300);
		return v;
	}

	private static List<String> drawn(SurfaceView v) {
		// Each new canvas clears the list, so it holds only the draw calls of the most recent
		// picture.
		return ((VideoDisplay.Surface) Shadow.extract(v)).drawn;
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, and two of these 300 ms apart make the double tap used above.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}
}
