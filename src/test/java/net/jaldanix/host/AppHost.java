package net.jaldanix.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import net.jaldanix.IOTcontrol.s10_welcome;
import net.jaldanix.IOTcontrol.s80_choose_device;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start with Robolectric as the host: starts the stand-ins of stubs/ (the HermesDDS web
 * service with a demo account, the UA server, the Google sign-in service), launches s10_welcome, the
 * launcher (or -Dactivity=...), prints the texts the screen shows and saves a screenshot under target/
 * where Robolectric's native graphics runs (x86_64; pom.xml's apphost.graphicsMode). MuseClient is
 * reached the user's way (s10's Bypass, the address 127.0.0.1 in s80); after the automatic video login
 * fails for want of a password, the user's is typed on the IP page, and the first video frame awaited.
 * Run by the README's start command only (surefire leaves it out of the test run).
 */
@RunWith(HttpClientTestRunner.class)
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
		Intent intent = launch.setClassName(RuntimeEnvironment.getApplication(), name);
		if (cls == MuseClient.class) { // reached the user's way: s10's Bypass, then the address 127.0.0.1 in s80
			Activity s10 = Robolectric.buildActivity(s10_welcome.class,
					launch.setClassName(RuntimeEnvironment.getApplication(), s10_welcome.class.getName())).setup().get();
			Activity s80 = Robolectric.buildActivity(s80_choose_device.class, next(s10, R.id.butBypass)).setup().get();
			((EditText) s80.findViewById(R.id.editIP)).setText("127.0.0.1");
			((EditText) s80.findViewById(R.id.hisb_pass)).setText(device.password);
			intent = next(s80, R.id.btnaddIP);
		}
		MuseServiceHost service = new MuseServiceHost(); // the IO service, for the screens that bind it
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		if (Shadows.shadowOf(activity).peekNextStartedService() != null)
			service.start().await("general_connecting_stop");
		if (cls == MuseClient.class) { // the SDK's start (5 s); the automatic login has no video password yet
			MuseClient client = (MuseClient) activity;
			MuseServiceHost.waitFor(() -> client.logining_flag, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			swipe(activity.findViewById(R.id.listHermesDDS));
			swipe(activity.findViewById(R.id.listAutoDiscovery)); // the IP page
			activity.findViewById(R.id.UseDirectIP).performClick();
			((EditText) activity.findViewById(R.id.HermesIDEdit)).setText("user");
			((EditText) activity.findViewById(R.id.txtUserPwd)).setText("user123");
			activity.findViewById(R.id.butOK).performClick();
			MuseServiceHost.waitFor(() -> surface(client.findViewById(R.id.sur_video)).picture != null, 30000);
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the video stand-in's next frames
		}
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + name);
		print(root, "");
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			System.out.println("=== no screenshot: Robolectric's native graphics has no library for " + System.getProperty("os.arch"));
			return;
		}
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

	/** Presses the button; the screen it opens. */
	private static Intent next(Activity screen, int button) {
		screen.findViewById(button).performClick();
		return Shadows.shadowOf(screen).getNextStartedActivity();
	}

	/** A finger moving left across the page: the next page. */
	private static void swipe(View page) {
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 50, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 50, 0));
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
