package net.jaldanix.SDK;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The screen for video in tests, @Config(shadows = {VideoDisplay.Surface.class,
 * VideoDisplay.Frame.class}): Robolectric gives a SurfaceView no canvas and its Bitmap copies only
 * 4-byte pixels, so no RGB_565 frame could be drawn. Here a laid-out SurfaceView hands out a
 * canvas that records what each picture drew ("rect #colour", "bitmap WxH #centre", "text ...").
 * Frame is for the LEGACY graphics mode (the default); Surface also paints into its picture, which
 * the NATIVE mode (the start runner, AppHost) fills with pixels.
 */
public class VideoDisplay {
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		/** The last picture drawn on the surface. */
		public final List<String> drawn = new ArrayList<>();
		/** What the surface shows, the size of the view. */
		public Bitmap picture;

		private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (!method.getName().equals("lockCanvas"))
						return method.getReturnType() == boolean.class ? false : null;
					int w = realView.getWidth(), h = realView.getHeight();
					if (w == 0)
						return null;
					if (picture == null || picture.getWidth() != w || picture.getHeight() != h)
						picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					return new Recorder(drawn, picture);
				});

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** RGB_565 frames copied into a Bitmap, as a device does. */
	@Implements(Bitmap.class)
	public static class Frame extends ShadowLegacyBitmap {
		@Implementation
		@Override
		protected void copyPixelsFromBuffer(Buffer src) {
			if (realBitmap.getConfig() != Bitmap.Config.RGB_565) {
				super.copyPixelsFromBuffer(src);
				return;
			}
			ByteBuffer in = ((ByteBuffer) src).order(ByteOrder.LITTLE_ENDIAN);
			int w = realBitmap.getWidth(), h = realBitmap.getHeight();
			int[] argb = new int[w * h];
			for (int i = 0; i < argb.length; i++) {
				int p = in.getShort() & 0xFFFF;
				argb[i] = 0xFF000000 | (p >> 11 & 0x1F) << 19 | (p >> 5 & 0x3F) << 10 | (p & 0x1F) << 3;
			}
			setPixels(argb, 0, w, 0, 0, w, h);
		}
	}

	private static class Recorder extends Canvas {
		private final List<String> drawn;

		Recorder(List<String> drawn, Bitmap picture) {
			super(picture);
			this.drawn = drawn;
			drawn.clear();
		}

		@Override
		public void drawRect(float l, float t, float r, float b, Paint p) {
			drawn.add(String.format("rect #%08x", p.getColor()));
			super.drawRect(l, t, r, b, p);
		}

		@Override
		public void drawRect(Rect r, Paint p) {
			drawRect(r.left, r.top, r.right, r.bottom, p);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint p) {
			drawn.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + String.format(" #%08x",
					bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)));
			super.drawBitmap(bitmap, src, dst, p);
		}

		@Override
		public void drawText(String text, float x, float y, Paint p) {
			drawn.add("text " + text);
			super.drawText(text, x, y, p);
		}
	}
}
