package viv.tehbirds;

import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in starting the game, as Android would do it: media info for the sounds, the
 * activity's life up to visible, then the surface and the window focus.
 */
class TehBirdsHost {

	static ActivityController<TehBirdsActivity> launch() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<TehBirdsActivity> controller = Robolectric.buildActivity(TehBirdsActivity.class).setup();
		SurfaceHolder holder = controller.get().mView.getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowGameSurface.Holder) holder).getCallbacks())
			callback.surfaceCreated(holder);
		controller.windowFocusChanged(true);
		return controller;
	}
}
