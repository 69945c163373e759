/*
 * Draws numbers from a strip bitmap of twelve glyphs, working right to left: each call takes a
 * right edge x, draws to its left and returns the new left edge, so calls can be chained. Indexes
 * 0 to 9 are the digits, 10 is the symbol drawPlus appends and 11 the one drawTime puts between
 * minutes and seconds. The measure methods add up the same glyph widths so a caller can size text
 * before drawing it. setBitmap must come first, since it supplies the strip and its height.
 */
package viv.tehbirds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Font
{
	static Bitmap mDigits;
	static int mHeight;
	
	static int mDigitWidth[] = { 45, 18, 42, 40, 45, 40, 46, 35, 41, 46, 41, 25 };
	
	/**
	 * Left edge of each glyph in the strip; entry i+1 is entry i plus mDigitWidth[i] (0+45=45,
	 * 45+18=63), and the last entry is the end of the strip.
	 */
	static int mDigitOffset[] = { 0, 45, 63, 105, 145, 190, 230, 276, 311, 352, 398, 439, 464 };

	static Rect mSrc = new Rect();
	static Rect mDst = new Rect();
	
	static void setBitmap(Bitmap digits, boolean mdpi)
	{
		// The mHeight guard means a later call neither replaces the bitmap nor halves the tables a
		// second time.
		if(mHeight == 0)
		{ 
			mDigits = digits;
			mHeight = digits.getHeight();
			
			if(mdpi)
			{
				for(int i = 0; i<mDigitWidth.length; i++)
					mDigitWidth[i] >>= 1;

				for(int i = 0; i<mDigitOffset.length; i++)
					mDigitOffset[i] >>= 1;
			}
		}
	}
	
	static int drawSymbol(Canvas canvas, int index, int x, int y)
	{
		mSrc.set(mDigitOffset[index], 0, mDigitOffset[index + 1], mHeight);
		mDst.set(mSrc);
		
		x -= mDigitWidth[index];
		mDst.offsetTo(x, y);
		canvas.drawBitmap(mDigits, mSrc, mDst, null);
		
		return x;
	}
	
	static int drawDigits(Canvas canvas, int score, int x, int y, int numDigits)
	{
		do
		{
			// The do-while draws the lowest digit first, so a score of 0 still draws one "0".
			x = drawSymbol(canvas, score % 10, x, y);
			score /= 10;
			numDigits--;
		}
		while(score > 0);
		
		// Pads with zeros up to numDigits: score 7 with numDigits 2 draws 7, then 0, which reads
		// "07".
		while(numDigits-- > 0)
			x = drawSymbol(canvas, 0, x, y);
		
		return x;
	}

	static int drawDigits(Canvas canvas, int score, int x, int y)
	{
		return drawDigits(canvas, score, x, y, 0);
	}
	
	static int drawPlus(Canvas canvas, int score, int x, int y)
	{
		return drawSymbol(canvas, 10, drawDigits(canvas, score, x, y, 0), y);
	}
	
	static int drawTime(Canvas canvas, int time, int x, int y)
	{
		// Milliseconds to seconds: 125000 gives sec 5 and min 2, which is drawn as "05", then
		// symbol 11, then "02".
		time /= 1000;
		int sec = time % 60;
		int min = time/60;
		x = drawSymbol(canvas, 11, drawDigits(canvas, sec, x, y, 2), y);
		return drawDigits(canvas, min, x, y, 2);
	}
	
	static int measureWidth(int score)
	{
		int w = 0;
		do
		{
			w += mDigitWidth[score % 10];
			score /= 10;
		}
		while(score > 0);
		
		return w;
	}
	
	static int measurePlus(int score)
	{
		return measureWidth(score) + mDigitWidth[10];
	}
	
	static int measureTime(int time)
	{
		time /= 1000;
		int sec = time % 60;
		int min = time/60;
		int w = measureWidth(sec) + measureWidth(min) + mDigitWidth[11];
		
		// leading zero for sec
		if(sec < 10)
			w += mDigitWidth[0];

		// leading zero for min
		if(min < 10)
			w += mDigitWidth[0];

		return w;
	}
}
