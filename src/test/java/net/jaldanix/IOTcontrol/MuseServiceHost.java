package net.jaldanix.IOTcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for MuseNetworkService1, which Robolectric does not run by itself: creates the
 * service, hands its binder to the screens that bind it, and records its broadcasts. Binder copies
 * a broadcast intent when it is sent; Robolectric hands the object itself, which the service reuses
 * for every broadcast, so the service's context copies it here.
 */
public class MuseServiceHost {
	public static final int PORT = 8021;
	public final ServiceController<MuseNetworkService1> controller = Robolectric.buildService(MuseNetworkService1.class);
	public final MuseNetworkService1 service = controller.get();
	public final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	private int starts;

	/** The preferences the app shares (MuseClient_Pref). */
	public static SharedPreferences.Editor prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MuseClient_Pref", 0).edit();
	}

	/** Creates the service, as Android does on the first startService / bindService. */
	public MuseServiceHost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a new run: no device seen before (static state of the service outlives a test)
		Field last = MuseNetworkService1.class.getDeclaredField("m_strShowName_Last");
		last.setAccessible(true);
		last.set(null, "");
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(service, new ContextWrapper((Context) base.get(service)) {
			@Override
			public void sendBroadcast(Intent intent) {
				super.sendBroadcast(new Intent(intent));
			}
		});
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(MuseNetworkService1.ACTION));
		controller.create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MuseNetworkService1.class), service.onBind(null));
	}

	/** Delivers a startService call to the service. */
	public MuseServiceHost start() {
		controller.startCommand(0, ++starts);
		return this;
	}

	/** Starts the service and waits for the login and for the answer to its first DI/TI query. */
	public MuseServiceHost login() {
		start();
		await("lblWelcome_msgConnectToMuse_OK");
		await("imgDI1_off");
		return this;
	}

	/** Waits for the service's broadcast whose MNS_P1 is p1 and returns it. */
	public Intent await(final String p1) {
		final Intent[] found = new Intent[1];
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (Intent i : broadcasts)
					if (p1.equals(i.getStringExtra("MNS_P1"))) { found[0] = i; return true; }
				return false;
			}
		}, 15000);
		return found[0];
	}

	/** Logs out, destroys the service and waits for its network task to end. */
	public void stop() {
		service.disconnect_muse();
		controller.destroy();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return MuseNetworkService1.networktask1 == null || MuseNetworkService1.networktask1.getStatus() == AsyncTask.Status.FINISHED;
			}
		}, 5000);
	}

	/** Runs the main looper (where the service's network task reports) until cond holds. */
	public static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
