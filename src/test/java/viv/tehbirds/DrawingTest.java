/*
 * Checks how Font and Sprite pick tiles from their bitmaps without drawing anything: a Canvas
 * subclass keeps only the source rectangle of each drawBitmap call. Those rectangles are then
 * turned back into symbol indices, by their left edge in Font.mDigitOffset, or into sprite frame
 * and row numbers.
 */
package viv.tehbirds;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Font's and Sprite's rules, read off the tiles they draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

	/** Keeps the source rectangle of each tile drawn. */
	static class Recorder extends Canvas {
		/**
		 * Source rectangles in call order, each copied with new Rect(src) so that a Rect the
		 * caller changes after the call does not change what was kept.
		 */
		final List<Rect> tiles = new ArrayList<Rect>();

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// The bitmap, destination and paint are ignored, so nothing reaches a real surface.
			tiles.add(new Rect(src));
		}

		/** Font symbols drawn, left to right. */
		List<Integer> symbols() {
			List<Integer> symbols = new ArrayList<Integer>();
			// Each index is inserted at position 0, which reverses call order, so the list reads
			// left to right when Font draws its symbols from right to left. binarySearch gives a
			// negative index for a left edge that is not in the offset table.
			for (Rect tile : tiles)
				symbols.add(0, Arrays.binarySearch(Font.mDigitOffset, tile.left));
			return symbols;
		}
	}

	@Test
	public void fontDrawsTimeAsMinutesAndSecondsAndPadsDigits() {
		Font.setBitmap(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.digits), true);
		Recorder canvas = new Recorder();
		// drawTime starts at x 200 and returns the x where it stopped, 200 minus the measured
		// width, so the time is drawn leftward from its x.
		assertEquals(200 - Font.measureTime(65000), Font.drawTime(canvas, 65000, 200, 0));
		// 65000 ms is 1 minute 5 seconds: minutes padded to 0,1, then symbol 11 between them, then
		// seconds 0,5.
		assertEquals(Arrays.asList(0, 1, 11, 0, 5), canvas.symbols());
		canvas = new Recorder();
		// Asking for 3 digits pads 7 with two leading zeros.
		Font.drawDigits(canvas, 7, 200, 0, 3);
		assertEquals(Arrays.asList(0, 0, 7), canvas.symbols());
	}

	@Test
	public void spriteAnimatesBackAndForth() {
		// A 40 x 60 bitmap cut into 4 columns and 6 rows gives 10 x 10 tiles, so a frame's left
		// edge divided by 10 is its column.
		Sprite sprite = new Sprite(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888), 4, 6, 10);
		Recorder canvas = new Recorder();
		// Seven draws in row 2, at t = 0, 100, ..., 600; every tile's top is 2 x 10 = 20.
		for (int t = 0; t <= 600; t += 100)
			sprite.drawAnimRev(canvas, 2, t, 0, 0);
		List<Integer> frames = new ArrayList<Integer>();
		for (Rect tile : canvas.tiles) {
			assertEquals(20, tile.top);
			frames.add(tile.left / 10);
		}
		// The column runs up from 0 to 3 over the four frames, then back down to 0.
		assertEquals(Arrays.asList(0, 1, 2, 3, 2, 1, 0), frames);
	}
}
