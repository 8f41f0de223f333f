package net.jaldanix.SDK;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The display for SurfaceViews in tests (@Config(shadows = ShadowDrawnSurfaceView.class)):
 * Robolectric's holder gives no canvas, this one hands out a canvas on {@link #picture}, a Bitmap
 * of the view's size, so what the app draws on the surface can be read back.
 */
@Implements(SurfaceView.class)
public class ShadowDrawnSurfaceView extends ShadowSurfaceView {
	public Bitmap picture;

	private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
			new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
				if (method.getName().equals("lockCanvas")) {
					int w = realView.getWidth(), h = realView.getHeight();
					if (w == 0 || h == 0)
						return null;
					if (picture == null || picture.getWidth() != w || picture.getHeight() != h)
						picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					return new Canvas(picture);
				}
				return method.getReturnType() == boolean.class ? false : null;
			});

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
