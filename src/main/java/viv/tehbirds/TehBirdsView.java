/*
 * Hosts the game surface and passes focus, touch and surface lifecycle to TehBirdsThread. init
 * must run before the surface is created, because it builds the thread. surfaceCreated sizes
 * physics from the view and a density-based bird radius, then starts the thread the first time or
 * wakes it after surfaceDestroyed put it to sleep.
 */
package viv.tehbirds;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class TehBirdsView extends SurfaceView implements SurfaceHolder.Callback {

	TehBirdsThread mThread;
	int mDensityDpi;

	/**
	 * Densities other than the three listed scale linearly: 320 dpi gives 40 * 320 / 240, about
	 * 53.3.
	 */
	private float getParticleRadius() {
		float radius = 0;

		switch (mDensityDpi) {
		case DisplayMetrics.DENSITY_HIGH: radius = 40; break;
		case DisplayMetrics.DENSITY_LOW: radius = 20; break;
		case DisplayMetrics.DENSITY_MEDIUM: radius = 26.6f; break;
		// Other densities scale the high density's radius.
		default: radius = 40f * mDensityDpi / DisplayMetrics.DENSITY_HIGH; break;
		}

		return radius;
	}

	public TehBirdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void init(Context context, Handler handler, int densityDpi) {
		mDensityDpi = densityDpi;
		// The mdpi flag is true for every density except high.
		mThread = new TehBirdsThread(getHolder(), context, handler, densityDpi != DisplayMetrics.DENSITY_HIGH);
		setFocusable(true);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mThread.doTouch(event);
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (mThread != null)
			mThread.setFocus(hasWindowFocus);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mThread.mPhysics.setScreenSize(getWidth(), getHeight(), getParticleRadius());
		mThread.mRun = true;
		// A Thread can be started only once, so a recreated surface wakes the sleeping thread
		// instead.
		if (mThread.mSleep) {
			mThread.mSleep = false;
		} else {
			mThread.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The thread keeps looping but idles until the surface returns.
		mThread.mSleep = true;
	}
}
