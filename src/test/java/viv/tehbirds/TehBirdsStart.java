package viv.tehbirds;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game under Robolectric, lets its thread draw the title screen for a moment and writes
 * that screen to target/screen.png. Run it with: mvn -q test -Dtest=TehBirdsStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TehBirdsStart {

	@Test
	public void start() throws Exception {
		ActivityController<TehBirdsActivity> controller = TehBirdsHost.launch();
		ShadowGameSurface.Holder holder = (ShadowGameSurface.Holder) controller.get().mView.getHolder();
		Thread.sleep(1000);
		synchronized (holder) {
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				holder.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		controller.pause().stop().destroy();
		System.out.println("Title screen written to target/screen.png");
	}
}
