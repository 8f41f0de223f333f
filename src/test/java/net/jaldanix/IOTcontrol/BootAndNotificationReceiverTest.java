/*
 * Checks that the boot broadcast starts MuseNetworkService1 only for some stored LastActivity
 * values, and that NotificationReceiver inflates a layout containing two expected views. boot
 * stores the value, sends the broadcast, runs the main looper and returns the next started
 * service, or null if none started.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.MuseServiceHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boot receiver and NotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BootAndNotificationReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent boot(String lastActivity) {
		prefs().putString("LastActivity", lastActivity).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		// Receivers run on the main looper; without idling, no service would have been recorded
		// yet.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceOnlyAfterTheIoScreens() {
		assertEquals(MuseNetworkService1.class.getName(), boot("Setting").getComponent().getClassName());
		assertEquals(MuseNetworkService1.class.getName(), boot("MuseClientActivity").getComponent().getClassName());
		// "MainActivity", the value s80_choose_device writes on resume, starts nothing.
		assertNull(boot("MainActivity"));
	}

	@Test
	public void notificationReceiverShowsTheMuseClientLayout() {
		Activity a = Robolectric.buildActivity(NotificationReceiver.class).setup().get();
		assertNotNull(a.findViewById(R.id.lblWelcome));
		assertNotNull(a.findViewById(R.id.imgDI20));
	}
}
