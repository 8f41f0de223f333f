package net.jaldanix.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jaldanix.IOTcontrol.HttpClientTestRunner;
import net.jaldanix.IOTcontrol.MuseClient;
import net.jaldanix.IOTcontrol.MuseServiceHost;
import net.jaldanix.IOTcontrol.R;
import net.jaldanix.SDK.VideoDisplay;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start with Robolectric as the host: starts the stand-ins of stubs/ (the HermesDDS web
 * service with a demo account, the UA server, the Google sign-in service), launches s10_welcome, the
 * launcher (or -Dactivity=...), prints the texts the screen shows and saves a screenshot under target/.
 * For MuseClient it stores the connection an IP choice in s80 leaves (the UA server and the device
 * here, the last video login's user) and waits for the first video frame.
 * Run by the README's start command only (surefire leaves it out of the test run).
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoDisplay.Surface.class)
public class AppHost {
	private final List<SurfaceView> surfaces = new ArrayList<>();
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
		if (cls == MuseClient.class) { // what s80's choice of 127.0.0.1 stores, and a video login before it
			MuseServiceHost.prefs().putInt("Use", 0).putString("Name", "127.0.0.1").putString("Name_IP", "127.0.0.1")
					.putString("Name_Password", device.password).commit();
			RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
					.putString("USERID", "user").putString("USERPWD", "user123").commit();
		}
		MuseServiceHost service = new MuseServiceHost(); // the IO service, for the screens that bind it
		Activity activity = Robolectric.buildActivity(cls, launch.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
		if (org.robolectric.Shadows.shadowOf(activity).peekNextStartedService() != null)
			service.start().await("general_connecting_stop");
		if (cls == MuseClient.class) { // the SDK's start (5 s) and the video login run by themselves
			MuseServiceHost.waitFor(() -> surface(activity.findViewById(R.id.sur_video)).picture != null, 30000);
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the video stand-in's next frames
		}
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + name);
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// a surface's picture is not part of View.draw: painted at its place, then the views above it again
		for (SurfaceView surface : surfaces) {
			if (surface(surface).picture == null)
				continue;
			drawAt(canvas, surface, surface(surface).picture);
			ViewGroup parent = (ViewGroup) surface.getParent();
			for (int i = parent.indexOfChild(surface) + 1; i < parent.getChildCount(); i++)
				if (parent.getChildAt(i).getVisibility() == View.VISIBLE)
					drawAt(canvas, parent.getChildAt(i), null);
		}
		File png = new File("target/screen-" + cls.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: " + png.getAbsolutePath());
	}

	/** Draws the picture, or else the view, at the view's place in the window. */
	private static void drawAt(Canvas canvas, View view, Bitmap picture) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		if (picture != null)
			canvas.drawBitmap(picture, 0, 0, null);
		else
			view.draw(canvas);
		canvas.restore();
	}

	private static VideoDisplay.Surface surface(View surface) {
		return Shadow.extract(surface);
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof SurfaceView)
			surfaces.add((SurfaceView) view);
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
