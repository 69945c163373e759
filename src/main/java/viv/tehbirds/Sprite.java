/*
 * Draws one tile of a sprite sheet centred on a point, with frames laid out across the sheet and
 * colour variants down it. The constructor splits the bitmap into numFrames by numColors equal
 * tiles and works out the milliseconds per frame. The draw methods reuse two Rects, moving the
 * source to the chosen tile and shifting the destination so its centre lands on (x, y).
 */
package viv.tehbirds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

class Sprite
{
	Bitmap bitmap;
	int tileWidth;
	int tileHeight;
	int offsetX;
	int offsetY;
	int fps;
	int numFrames;
	int frameTime;
	int duration;
	
	Rect srcTile;
	Rect dstTile;
	
	Sprite(Bitmap bitmap, int numFrames, int numColors, int fps)
	{
		this.bitmap = bitmap;
		this.tileWidth = this.bitmap.getWidth() / numFrames;
		this.tileHeight = this.bitmap.getHeight() / numColors;
		
		this.offsetX = tileWidth / 2;
		this.offsetY = tileHeight / 2;
	
		this.fps = fps;
		this.numFrames = numFrames;
		// Whole milliseconds per frame: 12 fps gives 83 ms and a duration of 996 ms.
		this.frameTime = 1000 / fps;
		this.duration = frameTime * numFrames;
		
		srcTile = new Rect(0, 0, tileWidth, tileHeight);
		dstTile = new Rect(srcTile);
	}
	
	void drawFrame(Canvas canvas, int color, int index, int x, int y)
	{
		srcTile.offsetTo(index * tileWidth, color * tileHeight);
		dstTile.offsetTo(x - offsetX, y - offsetY);
		canvas.drawBitmap(bitmap, srcTile, dstTile, null);
	}
	
	void drawAnim(Canvas canvas, int color, int gt, int x, int y)
	{	
		int index = (gt/frameTime) % numFrames;

		srcTile.offsetTo(index * tileWidth, color * tileHeight);
		dstTile.offsetTo(x - offsetX, y - offsetY);
		canvas.drawBitmap(bitmap, srcTile, dstTile, null);
	}
	
	void drawAnimRev(Canvas canvas, int color, int gt, int x, int y)
	{	
		// Ping-pong over 2n−2 steps: with 4 frames the indexes run 0,1,2,3,2,1 and then repeat,
		// while a single frame gives a period of 1 and stays on 0.
		int a = Math.max(2 * numFrames - 2, 1);
		int index = (gt/frameTime) % a;

		if(index >= numFrames)
			index = a-index;

		srcTile.offsetTo(index * tileWidth, color * tileHeight);
		dstTile.offsetTo(x - offsetX, y - offsetY);
		canvas.drawBitmap(bitmap, srcTile, dstTile, null);
	}
}
