/*
 * Runs the game loop on its own thread. Each pass that isn't sleeping locks the surface canvas,
 * advances the simulation while the window has focus and a game is running, and draws either the
 * title screen or the play field. The surface holder also serves as the lock for game state shared
 * with the UI thread, which calls pause, setFocus, noiseFromSpeaker and doTouch. updatePhysics
 * spawns figures of three or four birds on a timer and steps Physics in fixed 10 ms slices. It
 * turns birds that have been dead past DIE_TIME into fly-away remains and adds their streak score
 * once they pass the top edge. gameOver hands score, time and mode to the handler and returns to
 * the title screen.
 */
package viv.tehbirds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;

import java.util.Random;

class TehBirdsThread extends Thread {

	/**
	 * STATE_READY shows the title screen, and only STATE_RUNNING advances game time.
	 */
	final static int STATE_READY = 0;
	final static int STATE_PAUSE = 1;
	final static int STATE_RUNNING = 2;

	/**
	 * MODE_TA1 and MODE_TA3 end after one and three minutes of game time. In MODE_NEWBIE and
	 * MODE_FULLTHROTTLE any bird can be grabbed, and in the other modes only birds of the newest
	 * figure.
	 */
	final static int MODE_NEWBIE = 0;
	final static int MODE_FULLTHROTTLE = 1;
	final static int MODE_TA1 = 2;
	final static int MODE_TA3 = 3;
	final static int MODE_SURVIVAL = 4;
	final static int NUM_MODES = 5;

	/**
	 * Figure indices for spawn, picked uniformly with random.nextInt(NUM_FIGURES).
	 */
	final static int FIGURE_BOX = 0;
	final static int FIGURE_LINE = 1;
	final static int FIGURE_CORNER = 2;
	final static int NUM_FIGURES = 3;

	final static int NUM_COLORS = 6;
	/**
	 * All times are milliseconds of game time: the starting gap between spawns, how long a dead
	 * bird stays before flying away, and the kill gap that restarts a streak.
	 */
	final static int SPAWN_TIME = 4000;
	final static int DIE_TIME = 1000;
	final static int STREAK_RESET_TIME = 2000;
	final static int ONE_MINUTE = 60000;
	final static int THREE_MINUTES = 180000;
	/**
	 * In full throttle the spawn gap shrinks by 250 ms for every further 16 birds spawned, from
	 * 4000 down to a floor of 1250, because it only shrinks while still above 5 * 250.
	 */
	final static int FULLTHROTTLE_PARTICLES = 16;
	final static int FULLTHROTTLE_TIME = 250;
	/**
	 * Score table indexed by the kill streak. The streak is incremented before indexing, so the
	 * first kill scores 2, the third in a row 5, and from the 26th on each kill scores 101.
	 */
	final static int[] PRIME_NUMBERS = { 1, 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97, 101 };
	
	final static int ONE_FRAME_TIME = 10; // 100 fps
	/**
	 * Caps one update's elapsed time at 100 ms, so a stall runs at most ten physics steps.
	 */
	final static int TEN_FRAMES_TIME = ONE_FRAME_TIME * 10;
	/**
	 * 0.01 seconds of simulated time per step.
	 */
	final static float PHYSICS_TIMESTEP = (float)ONE_FRAME_TIME / 1000;
	final Random random = new Random(System.currentTimeMillis());

	boolean mVibrate = true;
	boolean mSound = true;
	int mMode = MODE_NEWBIE;
	int mState = STATE_READY;
	Physics mPhysics;
	boolean mRun;
	/**
	 * Set when the surface goes away; the thread then idles in 100 ms sleeps instead of ending, so
	 * it can be woken again.
	 */
	boolean mSleep;
	boolean mHasFocus;

	/**
	 * Game clock in ms, advanced only by updatePhysics. mDeltaTime holds elapsed time that physics
	 * steps have not consumed yet.
	 */
	int mCurrentTime;
	int mDeltaTime;
	int mLastSpawnTime;
	int mSpawnTime;
	int mTotalSpawanedParticles;
	int mNextSpawnTimeReduce;
	int mLastKillTime;
	int mKillStreak;
	/**
	 * Number of birds whose BLINK_MASK bit is set.
	 */
	int mNumBlink;
	int mScore;
	/**
	 * Shown score, which climbs by one per drawn frame until it reaches mScore.
	 */
	int mScoreChase;

	/**
	 * Wall-clock time of the last update. pause puts it 100 ms in the future so paused time is
	 * never counted.
	 */
	long mLastTime;

	Bitmap mBackgroudImage;
	Bitmap mLogo;
	Bitmap mLogoPressMenu;
	Bitmap mGlowDead;
	Bitmap mGlowControl;

	Sprite mBird;
	Sprite mQua;
	Sprite mExplode;

	Sprite mFlyAwayBody;
	Sprite mFlyAwayWings;

	SoundPool mSoundPool;
	int[] mSoundFlyAway = new int[3];

	/**
	 * Half the glow bitmap width, used to center a glow on a bird.
	 */
	float mGlowHalfSize;

	float mTouchX;
	float mTouchY;

	/**
	 * Remains of killed birds flying off, kept in a list of their own outside Physics.
	 */
	Particle mDeadParticlesHead;

	final Context mContext;
	final Handler mHandler;
	final SurfaceHolder mSurfaceHolder;
	final Vibrator mVibrator;

	/**
	 * Loads every bitmap once and builds the sprites. The mdpi flag is passed on to Font.
	 */
	public TehBirdsThread(SurfaceHolder surfaceHolder, Context context, Handler handler, boolean mdpi) {
		// get handles to some important objects
		mSurfaceHolder = surfaceHolder;
		mContext = context;
		mHandler = handler;
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

		mPhysics = new Physics();
		Resources res = context.getResources();
		mBackgroudImage = BitmapFactory.decodeResource(res, R.drawable.back);
		mLogo = BitmapFactory.decodeResource(res, R.drawable.logo);
		mLogoPressMenu = BitmapFactory.decodeResource(res, R.drawable.press);
		Font.setBitmap(BitmapFactory.decodeResource(res, R.drawable.digits), mdpi);
		mGlowDead = BitmapFactory.decodeResource(res, R.drawable.glow_dead);
		mGlowControl = BitmapFactory.decodeResource(res, R.drawable.glow_control);

		mBird = new Sprite(BitmapFactory.decodeResource(res, R.drawable.idle), 3, 6, 8);
		mQua = new Sprite(BitmapFactory.decodeResource(res, R.drawable.qua), 2, 6, 4);
		mExplode = new Sprite(BitmapFactory.decodeResource(res, R.drawable.explode), 10, 1, 30);

		mFlyAwayBody = new Sprite(BitmapFactory.decodeResource(res, R.drawable.flyaway_body), 2, 6, 1);
		mFlyAwayWings = new Sprite(BitmapFactory.decodeResource(res, R.drawable.flyaway_wings), 6, 2, 30);

		mGlowHalfSize = mGlowDead.getWidth() / 2;
	}

	/**
	 * Turning sound on builds a pool of up to four streams and loads the three fly-away clips.
	 * Turning it off releases the pool.
	 */
	public void noiseFromSpeaker(boolean on) {
		synchronized (mSurfaceHolder) {
			if (on) {
				mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
				mSoundFlyAway[0] = mSoundPool.load(mContext, R.raw.flyaway0, 1);
				mSoundFlyAway[1] = mSoundPool.load(mContext, R.raw.flyaway1, 1);
				mSoundFlyAway[2] = mSoundPool.load(mContext, R.raw.flyaway2, 1);
			} else if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
			}
			mSound = on;
		}
	}

	public void run() {
		while (mRun) {
			// While asleep the surface may be gone, so no canvas is locked.
			if (mSleep) {
				try {
					sleep(100);
				} catch(InterruptedException e) {
				}
				continue;
			}
			Canvas c = null;
			try {
				c = mSurfaceHolder.lockCanvas();
				synchronized (mSurfaceHolder) {
					// Drawing happens on every pass, so the title animation and a paused field
					// keep being drawn; only time and physics stop.
					if (mHasFocus && mState == STATE_RUNNING)
						updatePhysics();
					doDraw(c);
				}
			} finally {
				// Unlocks only when the lock returned a canvas.
				if (c != null)
					mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	void setRunning(boolean b) {
		mRun = b;
	}

	void setFocus(boolean b) {
		synchronized (mSurfaceHolder) {
			mHasFocus = b;
		}
	}

	boolean isPause() {
		synchronized (mSurfaceHolder) {
			return mState == STATE_PAUSE;
		}
	}

	/**
	 * Switches only running to paused and back; calls in any other state do nothing.
	 */
	void pause(boolean b) {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_RUNNING && b) {
				mState = STATE_PAUSE;
			} else if (mState == STATE_PAUSE && !b) {
				mState = STATE_RUNNING;
				// updatePhysics skips while mLastTime is in the future, so after resuming the
				// clock stays frozen for about 100 ms and then measures from there.
				mLastTime = System.currentTimeMillis() + 100;
			}
		}
	}

	void saveState(Bundle bundle) {

	}

	synchronized void restoreState(Bundle bundle) {

	}

	void newGame(int mode) {
		mMode = mode;
		mState = STATE_RUNNING;
		mPhysics.reset();
		// Remains of the last game would score in this one.
		Particle.freeList(mDeadParticlesHead);
		mDeadParticlesHead = null;
		mCurrentTime = 0;
		mDeltaTime = 0;
		// With this start, mCurrentTime - mLastSpawnTime exceeds mSpawnTime as soon as any time
		// has passed, so the first figure appears on the first update.
		mLastSpawnTime = -SPAWN_TIME;
		mSpawnTime = SPAWN_TIME;
		mTotalSpawanedParticles = 0;
		// The first full throttle speed-up comes after more than 16 birds have spawned.
		mNextSpawnTimeReduce = FULLTHROTTLE_PARTICLES;
		mLastKillTime = 0;
		mKillStreak = 0;
		mNumBlink = 0;
		mScoreChase = 0;
		mScore = 0;
	}

	/**
	 * Called from updatePhysics with the lock held. The handler receives the final score, time and
	 * mode.
	 */
	void gameOver() {
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("score", mScore);
		b.putInt("time", mCurrentTime);
		b.putInt("mode", mMode);
		msg.setData(b);
		mHandler.sendMessage(msg);
		mState = STATE_READY;
	}

	void doDraw(Canvas canvas) {
		canvas.drawBitmap(mBackgroudImage, 0, 0, null);
		if (mState == STATE_READY) {

			float x = (mPhysics.mScreenWidth - mLogo.getWidth()) * 0.5f;
			float amplitude = mPhysics.mScreenHeight * 0.1f;
			float y = mPhysics.mParticleRadius + amplitude;
			// The angle goes around once every 8 * 360 = 2880 ms.
			double angle = (System.currentTimeMillis() / 8) % 360 * (Math.PI / 180);
			// The logo bobs by up to half the amplitude, 5% of screen height, around y.
			canvas.drawBitmap(mLogo, x, y + ((float)Math.sin(angle)) * amplitude * 0.5f, null);

			x = (mPhysics.mScreenWidth - mLogoPressMenu.getWidth()) * 0.5f;
			y = mPhysics.mScreenHeight * 0.6f;
			// The press-menu image bobs by half a particle radius with a fixed phase offset from
			// the logo.
			canvas.drawBitmap(mLogoPressMenu, x, y + ((float)Math.sin(10.466666f + angle)) * mPhysics.mParticleRadius * 0.5f, null);

		} else {

			// draw glow
			for (Particle p = mPhysics.getParticleHead(); p != null; p = p.next) {
				// DEAD_MASK marks a dying bird, which gets the dead glow and the qua
				// animation. In the other modes every live bird of the selectable figure glows.
				if ((p.flags & Particle.DEAD_MASK) != 0) {
					canvas.drawBitmap(mGlowDead, p.x - mGlowHalfSize, p.y - mGlowHalfSize, null);
				} else if (mMode != MODE_NEWBIE && mMode != MODE_FULLTHROTTLE && (p.flags & Particle.COLLISION_MASK) == mPhysics.mSelectableMask) {
					canvas.drawBitmap(mGlowControl, p.x - mGlowHalfSize, p.y - mGlowHalfSize, null);
				}
			}

			// In these two modes only the grabbed bird glows, and only while it is alive.
			if ((mMode == MODE_NEWBIE || mMode == MODE_FULLTHROTTLE)
				&& mPhysics.mSelectedParticle != null && (mPhysics.mSelectedParticle.flags & Particle.DEAD_MASK) == 0) {
				canvas.drawBitmap(mGlowControl, mPhysics.mSelectedParticle.x - mGlowHalfSize, mPhysics.mSelectedParticle.y - mGlowHalfSize, null);
			}

			for (Particle p = mPhysics.getParticleHead(); p != null; p = p.next) {
				if ((p.flags & Particle.DEAD_MASK) != 0) {
					mQua.drawAnim(canvas, p.flags & Particle.COLOR_MASK, mCurrentTime - p.time, p.ix, p.iy);
				} else if ((p.flags & Particle.BLINK_MASK) != 0) {
					mBird.drawAnimRev(canvas, p.flags & Particle.COLOR_MASK, mCurrentTime - p.time, p.ix, p.iy);
				} else {
					mBird.drawFrame(canvas, p.flags & Particle.COLOR_MASK, 1, p.ix, p.iy);
				}
			}

			// draw remains
			for (Particle p = mDeadParticlesHead; p != null; p = p.next) {
				// Milliseconds since the bird started flying away, set when it moved to the
				// remains list.
				int t = mCurrentTime - p.time;
				// The direction bit MOVE_MASK becomes 0 or 1 and picks the fly-away frame.
				int index = (p.flags & Particle.MOVE_MASK) >> 22;
				// draw birds
				mFlyAwayBody.drawFrame(canvas, p.flags & Particle.COLOR_MASK, index, p.ix, p.iy);
				mFlyAwayWings.drawAnim(canvas, index, t, p.ix, p.iy);
				// draw explode
				if (t < mExplode.duration) {
					// The explosion plays at the death spot while t is within its duration.
					mExplode.drawAnim(canvas, 0, t, (int)p.oldx, (int)p.oldy);
				}
				// draw score pop up
				if (t < 500) {
					// The score pop-up shows for 500 ms and rises one pixel per 20 ms, so 25
					// pixels in all.
					Font.drawPlus(canvas, p.numConstraintsOrScore, (int)p.oldx + (Font.measurePlus(p.numConstraintsOrScore) >> 1), (int)p.oldy - t / 20);
				}
			}

			int digitsy = (int)mPhysics.mScreenHeight - Font.mHeight;

			// draw score
			if (mScoreChase < mScore)
				mScoreChase++;
			Font.drawDigits(canvas, mScoreChase, (int)mPhysics.mScreenWidth, digitsy);
			// draw time
			Font.drawTime(canvas, mCurrentTime, Font.measureTime(mCurrentTime), digitsy);
			// draw level
			if (mMode == MODE_FULLTHROTTLE) {
				// Level from the spawn gap: 4000 gives level 1, 3000 gives (1000 / 250) + 1 = 5,
				// and the 1250 floor gives 12.
				int level = (SPAWN_TIME - mSpawnTime) / FULLTHROTTLE_TIME + 1;
				Font.drawDigits(canvas, level, Font.measureWidth(level), digitsy - Font.mHeight);
			}
		}
	}

	void updatePhysics() {
		long nowTime = System.currentTimeMillis();
		// Resume delay from pause: game time doesn't move yet.
		if (mLastTime > nowTime)
			return;

		int dt = (int)(nowTime - mLastTime);
		// A 300 ms stall is clamped to 100 ms, which is ten steps.
		if (dt > TEN_FRAMES_TIME) dt = TEN_FRAMES_TIME;
		if (dt < 0) dt = 0;
		mLastTime = nowTime;
		mCurrentTime += dt;
		mDeltaTime += dt;

		// if limit reached then gameover
		if (mPhysics.reachLimit()
			|| (mMode == MODE_TA1 && mCurrentTime > ONE_MINUTE)
			|| (mMode == MODE_TA3 && mCurrentTime > THREE_MINUTES)) {
			gameOver(); 
			return;
		}

		if (mMode == MODE_FULLTHROTTLE) {
			// Cuts the gap once the spawned total passes the threshold, then raises the threshold
			// by 16.
			if (mSpawnTime > FULLTHROTTLE_TIME * 5 && mTotalSpawanedParticles > mNextSpawnTimeReduce) {
				mSpawnTime -= FULLTHROTTLE_TIME;
				mNextSpawnTimeReduce += FULLTHROTTLE_PARTICLES;
			}
		}

		// spawn birds
		if (mCurrentTime - mLastSpawnTime > mSpawnTime) {
			spawn(random.nextInt(NUM_FIGURES));
			mLastSpawnTime = mCurrentTime;
			// A new figure always drops whatever bird is held.
			mPhysics.mSelectedParticle = null;
		}

		// step physics
		while (mDeltaTime >= ONE_FRAME_TIME) {
			if (mPhysics.mSelectedParticle != null) {
				mPhysics.moveParticle(mPhysics.mSelectedParticle, mTouchX, mTouchY);
			}
			mPhysics.timeStep(PHYSICS_TIMESTEP);
			mPhysics.zombie(mCurrentTime);
			mDeltaTime -= ONE_FRAME_TIME;
		}

		// Plays at most one fly-away sound per update, even when several birds leave at once.
		boolean soundFlyAwayPlayed = false;
		Particle p = mPhysics.getParticleHead();
		while (p != null) {
			// next is read first because p may be moved to the remains list, which relinks p.next.
			Particle next = p.next;
			if ((p.flags & Particle.DEAD_MASK) != 0) {
				// blinking and remove
				if ((p.flags & Particle.BLINK_MASK) != 0) {
					p.flags &= ~Particle.BLINK_MASK;
					mNumBlink--;
				}
				// After DIE_TIME the bird leaves the physics world and becomes a remain.
				if (mCurrentTime - p.time > DIE_TIME) {
					mPhysics.removeParticle(p);
					mDeadParticlesHead = Particle.push(mDeadParticlesHead, p);
					// update combo
					if (mCurrentTime - mLastKillTime > STREAK_RESET_TIME) {
						mKillStreak = 0;
					}
					mLastKillTime = mCurrentTime;
					mKillStreak++;
					if (mKillStreak >= PRIME_NUMBERS.length) mKillStreak = PRIME_NUMBERS.length - 1;
					// save position for pop up score
					p.time = mCurrentTime;
					p.oldx = p.x;
					p.oldy = p.y;
					// Birds on the right half fly left and birds on the left half fly right.
					p.flags |= (p.x > mPhysics.mScreenWidth * 0.5f) ? Particle.MOVE_MASK : 0;
					// The score rides on the remain and is added only when it leaves the screen.
					p.numConstraintsOrScore = PRIME_NUMBERS[mKillStreak];
					// play sound effect
					if (mVibrate) {
						mVibrator.vibrate(100);
					}
					if (mSound && !soundFlyAwayPlayed) {
						mSoundPool.play(mSoundFlyAway[random.nextInt(3)], 1, 1, 0, 0, 1);
						soundFlyAwayPlayed = true;
					}
				}
			} else {
				// keep n/5 particles blinking
				if ((p.flags & Particle.BLINK_MASK) != 0) {
					if (mBird.duration < mCurrentTime - p.time) {
						p.flags &= ~Particle.BLINK_MASK;
						mNumBlink--;
					}
				} else if (mPhysics.numParticles() / 5 > mNumBlink) {
					if (random.nextInt(2) == 0) {
						p.flags |= Particle.BLINK_MASK;
						p.time = mCurrentTime;
						mNumBlink++;
					}
				}
			}
			// Drawing uses these integer positions.
			p.ix = (int)p.x;
			p.iy = (int)p.y;
			p = next;
		}

		// update remains
		p = mDeadParticlesHead;
		while (p != null) {
			Particle next = p.next;
			// remove remains if it's positon gone out of screen
			if (p.iy < 0) {
				mScore += p.numConstraintsOrScore;
				mDeadParticlesHead = Particle.remove(mDeadParticlesHead, p);
				Particle.free(p);
			} else {
				// t is in seconds. With radius 40, r = 240, so after 1 s the bird has moved 240 px
				// sideways and 240 px up, plus a sine wobble of 0.3 radius.
				float t = (mCurrentTime - p.time) * 0.001f;
				float r = mPhysics.mParticleRadius * 6;
				if ((p.flags & Particle.MOVE_MASK) != 0) {
					p.x = p.oldx - t * r;
				} else {
					p.x = p.oldx + t * r;
				}
				p.y = p.oldy - t*t*r + ((float)Math.sin(30 * t)) * (mPhysics.mParticleRadius * 0.3f);
				p.ix = (int)p.x;
				p.iy = (int)p.y;
			}
			p = next;
		}
	}

	/**
	 * Builds the figure above the top edge, centered 6 radii from the left and 4 radii above the
	 * screen. The figure count, shifted into bits 24 and up, tags every bird of the figure. Each
	 * color differs only from the one before it, so c0 and c2 may match.
	 */
	void spawn(int figure) {
		final float HALF_SHIFT = mPhysics.mParticleRadius;
		final float SHIFT = HALF_SHIFT * 2;
		float x = HALF_SHIFT * 6;
		float y = (-HALF_SHIFT) * 4;
		int mask = mPhysics.mNumFigures << 24;
		// first color
		int c0 = random.nextInt(NUM_COLORS);
		// second color
		int c1;
		do {
			c1 = random.nextInt(NUM_COLORS);
		} while(c1 == c0);
		// third color
		int c2;
		do {
			c2 = random.nextInt(NUM_COLORS);
		} while(c2 == c1);
		// fouth color
		int c3;
		do {
			c3 = random.nextInt(NUM_COLORS);
		} while(c3 == c2);

		switch (figure) {
		case FIGURE_BOX:
			Particle p0 = mPhysics.spawnParticle(x - HALF_SHIFT, y - HALF_SHIFT, mask | c0);
			Particle p1 = mPhysics.spawnParticle(x + HALF_SHIFT, y - HALF_SHIFT, mask | c1);
			Particle p2 = mPhysics.spawnParticle(x + HALF_SHIFT, y + HALF_SHIFT, mask | c2);
			Particle p3 = mPhysics.spawnParticle(x - HALF_SHIFT, y + HALF_SHIFT, mask | c3);
			mTotalSpawanedParticles += 4;
			mPhysics.spawnConstraint(p0, p1);
			mPhysics.spawnConstraint(p1, p2);
			mPhysics.spawnConstraint(p2, p3);
			mPhysics.spawnConstraint(p3, p0);
			// The two diagonals keep the box from folding; line and corner each get a closed
			// triangle of constraints.
			mPhysics.spawnConstraint(p0, p2);
			mPhysics.spawnConstraint(p1, p3);
			break;
		case FIGURE_LINE:
			Particle p4 = mPhysics.spawnParticle(x, y - SHIFT, mask | c0);
			Particle p5 = mPhysics.spawnParticle(x, y, mask | c1);
			Particle p6 = mPhysics.spawnParticle(x, y + SHIFT, mask | c2);
			mTotalSpawanedParticles += 3;
			mPhysics.spawnConstraint(p4, p5);
			mPhysics.spawnConstraint(p5, p6);
			mPhysics.spawnConstraint(p6, p4);
			break;
		case FIGURE_CORNER:
			Particle p7 = mPhysics.spawnParticle(x, y - SHIFT, mask | c0);
			Particle p8 = mPhysics.spawnParticle(x, y, mask | c1);
			Particle p9 = mPhysics.spawnParticle(x + SHIFT, y, mask | c2);
			mTotalSpawanedParticles += 3;
			mPhysics.spawnConstraint(p7, p8);
			mPhysics.spawnConstraint(p8, p9);
			mPhysics.spawnConstraint(p9, p7);
			break;
		}
		// The tag in mSelectableMask is compared against flags & COLLISION_MASK when drawing glows
		// and when grabbing.
		mPhysics.mNumFigures++;
		// the figure just spawned becomes the selectable one
		mPhysics.mSelectableMask = ((mPhysics.mNumFigures - 1) << 24);
	}

	/**
	 * Down and move record the touch point and grab the nearest allowed bird if none is held. Up
	 * releases it, or opens the options menu on the title screen. Always returns true to consume
	 * the event.
	 */
	boolean doTouch(MotionEvent event) {
		synchronized (mSurfaceHolder) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (mState == STATE_RUNNING) {
					mTouchX = event.getX();
					mTouchY = event.getY();
					if (mPhysics.mSelectedParticle == null) {
						Particle p = mPhysics.getNearestParticle(mTouchX, mTouchY);
						if (mMode == MODE_NEWBIE || mMode == MODE_FULLTHROTTLE ||
							(p != null && (p.flags & Particle.COLLISION_MASK) == mPhysics.mSelectableMask)) {
							mPhysics.mSelectedParticle = p;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mState == STATE_READY) {
					((Activity)mContext).getWindow().openPanel(
						Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
				} else if (mState == STATE_RUNNING) {
					mPhysics.mSelectedParticle = null;
				}
				break;
			}
		}
		try {
			// Sleeping 16 ms after each event slows how fast touch events are handled.
			Thread.sleep(16);
		} catch (InterruptedException e) {
		}
		return true;
	}
}
