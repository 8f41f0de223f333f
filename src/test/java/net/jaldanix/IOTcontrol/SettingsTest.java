/*
 * Opens Settings over seeded preferences and checks that each control shows them. It then plays
 * the DI preview, turns TI sound and DI notifications on, and restores the default relay address.
 * Finally it leaves with Back and checks the saved preferences and the restart broadcast sent to
 * the service.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.MuseServiceHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loadsPreviewsRestoresSavesAndAsksForARestart() {
		// SBN_DI 0 and SOUND_TI 0 turn the DI notification and TI sound off, while SOUND_DI 2
		// selects the second DI sound.
		prefs().putInt("SBN_DI", 0).putInt("SOUND_DI", 2).putInt("SBN_TI", 1).putInt("SOUND_TI", 0).putBoolean("TURNON_SCREEN_DI", false)
				.putBoolean("TURNON_SCREEN_TI", true).putBoolean("TURNOFF_DI_AUTO", false).putBoolean("SHOW_CONNECTION_ICON", true)
				.putBoolean("RETAIN_CONNECTION", false).putString("MRS_IP", "10.201.0.2").putString("MRS_PORT", "9000").commit();
		// The lambda needs an effectively final holder, so a one-slot array keeps the last played
		// source.
		final DataSource[] played = new DataSource[1];
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played[0] = ds; return new ShadowMediaPlayer.MediaInfo(100, 0); });
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings s = controller.get();
		boolean[] loaded = { checked(s, R.id.cboDIStatsBarNotification), checked(s, R.id.cboDISound), checked(s, R.id.rbSoundDI2),
				checked(s, R.id.cboTIStatsBarNotification), checked(s, R.id.cboTISound), checked(s, R.id.cboDITurnOnScreen),
				checked(s, R.id.cboTITurnOnScreen), checked(s, R.id.cboDITurnOffAutomatically), checked(s, R.id.cboShowConnectionIcon),
				checked(s, R.id.cboKeepConnection) };
		// The order follows the array above. For example, SBN_DI 0 gives the first false, and
		// SOUND_DI 2 checks both cboDISound and rbSoundDI2.
		assertEquals("[false, true, true, true, false, false, true, false, true, false]", java.util.Arrays.toString(loaded));
		// With SOUND_TI 0 the TI preview button is hidden.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.butPlayTI).getVisibility());
		assertEquals("10.201.0.2:9000", text(s, R.id.txtMRSIP) + ":" + text(s, R.id.txtMRSPort));

		// SOUND_DI 2 plays the mild sound.
		s.findViewById(R.id.butPlayDI).performClick();
		assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.mild), played[0]);

		s.findViewById(R.id.cboTISound).performClick(); // TI sound on selects the mild one
		assertTrue(checked(s, R.id.rbSoundTI2));
		s.findViewById(R.id.cboDIStatsBarNotification).performClick();
		s.findViewById(R.id.cmdMRSRestoreDefault).performClick();
		assertEquals("mrs.service.example:8021", text(s, R.id.txtMRSIP) + ":" + text(s, R.id.txtMRSPort));

		s.findViewById(R.id.butBack1).performClick();
		assertTrue(s.isFinishing());
		// The saved values are only read after the whole teardown of the lifecycle has run.
		controller.pause().stop().destroy();
		SharedPreferences p = app.getSharedPreferences("MuseClient_Pref", 0);
		assertEquals(1, p.getInt("SBN_DI", -1));
		// The TI sound turned on above is stored as 2, the mild sound.
		assertEquals(2, p.getInt("SOUND_TI", -1));
		assertFalse(p.getBoolean("TURNOFF_DI_AUTO", true));
		assertEquals("mrs.service.example", p.getString("MRS_IP", ""));
		assertEquals("Setting", p.getString("LastActivity", ""));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast the app sent must be the restart request to the service.
		Intent restart = sent.get(sent.size() - 1);
		assertEquals(MuseNetworkService1.ACTION, restart.getAction());
		assertEquals("general_restart_service", restart.getStringExtra("MNS_P1"));
	}

	private static boolean checked(Settings s, int id) {
		return ((CompoundButton) s.findViewById(id)).isChecked();
	}

	private static String text(Settings s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}
}
