package net.jaldanix.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.jaldanix.IOTcontrol.HttpClientTestRunner;
import net.jaldanix.IOTcontrol.MuseServiceHost;
import net.jaldanix.stubs.GoogleSignIn;
import net.jaldanix.stubs.HermesWebService;
import net.jaldanix.stubs.MuseDevice;
import net.jaldanix.stubs.UaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start with Robolectric as the host: starts the stand-ins of stubs/ (the HermesDDS web
 * service with a demo account, the UA server, the Google sign-in service), launches s10_welcome, the
 * launcher (or -Dactivity=...), prints the texts the screen shows and saves a screenshot under target/.
 * Run by the README's start command only (surefire leaves it out of the test run).
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	private final HermesWebService webService = new HermesWebService();
	private final UaServer uaServer = new UaServer();
	private final GoogleSignIn signIn = new GoogleSignIn();
	private final MuseDevice device = new MuseDevice(4, 4, 2, 2);

	@Before
	public void startStandIns() throws Exception {
		webService.addAccount("demo@example.com", "demo123", "Demo");
		webService.addDevice("demo@example.com", 2, "UA-0001", "uaserver", "Office cameras", "", "0", true);
		webService.start(80);
		uaServer.start(8013, 9527);
		signIn.start(443);
		device.start(MuseDevice.PORT);
	}

	@After
	public void stopStandIns() {
		signIn.stop();
		device.stop();
		uaServer.stop();
		webService.stop();
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = System.getProperty("activity", "net.jaldanix.IOTcontrol.s10_welcome");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		MuseServiceHost service = new MuseServiceHost(); // the IO service, for the screens that bind it
		Activity activity = Robolectric.buildActivity(cls, launch.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
		if (org.robolectric.Shadows.shadowOf(activity).peekNextStartedService() != null)
			service.start().await("general_connecting_stop");
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + name);
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + cls.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
