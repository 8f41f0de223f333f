/*
 * Runs MuseClient's IO panel through MuseNetworkService1 in MuseServiceHost against a MuseDevice
 * given names and a relay identity. setUp picks Use 2 with an HID, HNAME and HPW matching the
 * device and clears the SDK state; tearDown clears any SDK the run created, so each test starts
 * without one. The test follows one connection: row labels and visibility from the IOList,
 * commands in both directions, then a dropped link and two restarts that report the device's
 * comPortStatus.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.MuseServiceHost.prefs;
import static net.jaldanix.IOTcontrol.MuseServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.jaldanix.SDK.SDKInterface;
import net.jaldanix.stubs.MuseDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MuseClient's IO panel driven by MuseNetworkService1 and the IO device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MuseClientIoPanelTest {
	private MuseDevice device;
	private MuseServiceHost host;
	private MuseClient client;

	@Before
	public void setUp() throws Exception {
		// Three DI, two DO, one TI and two TO.
		device = new MuseDevice(3, 2, 1, 2).start(MuseServiceHost.PORT);
		// Only DI1 gets a name; the other rows fall back to labels such as Input 2.
		device.diNames[0] = "Door";
		device.hid = "AB12"; device.hname = "Pump"; device.hpw = "secret";
		// through the relay server (its default address); with no HermesDDS device (HISB_HID) no video login starts
		prefs().putInt("Use", 2).putString("HID", "AB12").putString("HNAME", "Pump").putString("HPW", "secret").putInt("UsageCount", 1).commit();
		// Reset so the screen sets up the SDK afresh.
		SDKInterface.isInit = false;
		Common.m_pSDK = null;
	}

	@After
	public void tearDown() {
		host.stop();
		device.stop();
		if (Common.m_pSDK != null) Common.m_pSDK.ClearSDK();
		Common.m_pSDK = null;
	}

	private String text(int id) {
		return ((TextView) client.findViewById(id)).getText().toString();
	}

	private void waitForText(int id, int string) {
		// Matches on the start of the text, so anything the screen appends after the resource
		// string still passes.
		waitFor(() -> text(id).startsWith(client.getString(string)), 5000);
	}

	@Test
	public void ioPanelFollowsTheDeviceAndShowsWhyItStopped() throws Exception {
		host = new MuseServiceHost();
		client = Robolectric.buildActivity(MuseClient.class).setup().get();
		host.start();
		// Through the relay, the welcome shows HID/HNAME instead of an address.
		waitFor(() -> text(R.id.lblWelcome).equals("Welcome to AB12/Pump"), 5000);
		// IOList DI=3|DO=2|TI=1|TO=2 and the device's names label the rows
		assertEquals("Door|Input 2|Output 2|Text in 1|Text out 2",
				text(R.id.lblDI1) + "|" + text(R.id.lblDI2) + "|" + text(R.id.lblDO2) + "|" + text(R.id.lblTI1) + "|" + text(R.id.lblTO2));
		int[] frames = { R.id.frameDI3, R.id.frameDI4, R.id.frameDO2, R.id.frameDO3, R.id.frameTI2, R.id.frameTO2 };
		// One row past each count: DI4 and DO3 are INVISIBLE, while TI2 is GONE.
		int[] shown = { View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < frames.length; i++)
			assertEquals(shown[i], client.findViewById(frames[i]).getVisibility());

		// DO2 and TO1 on the screen are getDO(1) and getTO(0) on the device.
		client.findViewById(R.id.cmdDO2on).performClick();
		((TextView) client.findViewById(R.id.txtTO1)).setText("open");
		client.findViewById(R.id.cmdTO1Send).performClick();
		waitFor(() -> device.getDO(1) == 1 && device.getTO(0).equals("open"), 3000);
		device.setDI(0, 1);
		waitFor(() -> shadowOf(((ImageView) client.findViewById(R.id.imgDI1)).getDrawable()).getCreatedFromResId() == R.drawable.red, 3000);
		device.setTI(0, "7 C");
		waitFor(() -> text(R.id.txtTI1).equals("7 C"), 3000);

		// Dropping the device's clients must reach the screen as the disconnect message and
		// disable DO.
		device.dropClients();
		waitForText(R.id.lblMessage, R.string.msgDisconnectToMuse);
		assertFalse(client.findViewById(R.id.cmdDO1on).isEnabled());
		// Each restart logs in again, and the welcome reflects the comPortStatus the device now
		// reports: NG, then offline.
		device.comPortStatus = "NG";
		host.start();
		waitForText(R.id.lblWelcome, R.string.msgGreeting_COMNG);
		device.comPortStatus = "offline";
		host.start();
		waitForText(R.id.lblWelcome, R.string.msgGreeting_OFFLINE);
		// TO sending stays disabled in the offline state.
		assertFalse(client.findViewById(R.id.cmdTO1Send).isEnabled());
	}
}
