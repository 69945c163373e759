package viv.tehbirds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's drawing surface: Robolectric's own holder returns null from lockCanvas, so this one
 * keeps the callbacks and locks a Canvas over a Bitmap of the view's size.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

	final Holder mHolder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	class Holder extends FakeSurfaceHolder {
		Bitmap mBitmap;

		@Override
		public Canvas lockCanvas() {
			if (mBitmap == null)
				mBitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(mBitmap);
		}
	}
}
