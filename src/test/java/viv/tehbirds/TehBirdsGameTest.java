package viv.tehbirds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.admob.android.ads.AdView;
import com.scoreloop.android.coreui.HighscoresActivity;
import com.scoreloop.android.coreui.PostScoreActivity;
import com.scoreloop.android.coreui.ProfileActivity;
import com.scoreloop.android.coreui.ScoreloopManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One test a job of shared/JOBS.md, through the game as the program joins it, then the game thread's
 * rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TehBirdsGameTest {

	/**
	 * BACK is the background seen at (5, 5) on the title screen; GLOW_DEAD is read 30 px above a
	 * dying bird and GLOW_CONTROL 30 px below a grabbable one.
	 */
	static final int BACK = 0xff87ceeb, GLOW_DEAD = 0xff800000, GLOW_CONTROL = 0xfffff080;

	ActivityController<TehBirdsActivity> controller;
	TehBirdsActivity activity;
	TehBirdsThread thread;
	ShadowGameSurface.Holder holder;

	@Before
	public void launch() {
		controller = TehBirdsHost.launch();
		activity = controller.get();
		thread = activity.mView.mThread;
		// The cast holds because ShadowGameSurface's getHolder returns its own Holder.
		holder = (ShadowGameSurface.Holder) activity.mView.getHolder();
	}

	@After
	public void close() {
		// Skipped for the tests that already destroyed the activity.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
		thread.mPhysics.reset();
		Particle.freeList(thread.mDeadParticlesHead);
		ScoreloopManager.setNumberOfModes(TehBirdsThread.NUM_MODES);
	}

	/** Stops the real loop, so that the test steps and draws the game itself. */
	void still() throws InterruptedException {
		thread.mRun = false;
		// join waits for the loop's thread to end, so the steps and draws that follow do not race
		// with it.
		thread.join();
		// A loop that has not updated yet has no last time to count from.
		if (thread.mLastTime == 0)
			thread.mLastTime = System.currentTimeMillis();
	}

	/**
	 * Runs the loop's update as run() would, for ms of game time in 100 ms frames: the game's clock
	 * is real time, so each frame sets the last update 100 ms further back.
	 */
	void step(int ms) throws InterruptedException {
		// For example, step(1100) runs 11 frames (t = 0, 100, ..., 1000); an ms that is not a
		// multiple of 100 rounds up a frame.
		still();
		for (int t = 0; t < ms; t += 100) {
			thread.mLastTime -= 100;
			// The same guard as the loop's: without focus, or in any state but running (as when
			// paused), the clock does not move.
			if (thread.mHasFocus && thread.mState == TehBirdsThread.STATE_RUNNING)
				thread.updatePhysics();
		}
	}

	Bitmap draw() throws InterruptedException {
		still();
		// lockCanvas creates the view-sized bitmap on first use and wraps it in a new Canvas, so
		// the returned bitmap holds this frame.
		thread.doDraw(holder.lockCanvas());
		return holder.mBitmap;
	}

	/** The options panel's state in the window, once the menu has been asked for. */
	Object panel() {
		// With false as the second argument, no panel is created, so this is null until the menu
		// has been asked for.
		return ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
			ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
	}

	Menu menu() {
		Object panel = panel();
		return panel == null ? null : ReflectionHelpers.getField(panel, "menu");
	}

	/** A menu choice; the menu is opened with a tap on the title screen first. */
	void select(int id) throws InterruptedException {
		still();
		// On the title screen, a tap release at (0, 0) opens the options menu; later calls reuse
		// the menu already created.
		if (menu() == null)
			touch(MotionEvent.ACTION_UP, 0, 0);
		// The selection handler is called directly with the item, without clicking it in the
		// panel.
		activity.onOptionsItemSelected(menu().findItem(id));
	}

	void touch(int action, float x, float y) {
		// Down and event times are both 0, with no meta state.
		activity.mView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** A Newbie game in which no figure spawns, for birds placed by hand. */
	void quietGame() throws InterruptedException {
		select(Menu.FIRST + TehBirdsThread.MODE_NEWBIE);
		thread.mSpawnTime = Integer.MAX_VALUE;
	}

	Particle bird(float x, int figure, int colour) {
		// Every bird is spawned at y 400, with its figure in the top byte and its colour below it.
		return thread.mPhysics.spawnParticle(x, 400, figure << 24 | colour);
	}

	/** A lone bird that dies now; returns its score once it has become remains. */
	int kill() throws InterruptedException {
		// Figure 0 and colour 0 match nothing else on screen, so the bird dies alone, with its
		// death time set to the game's current time.
		Particle p = bird(100, 0, 0);
		p.flags |= Particle.DEAD_MASK;
		p.time = thread.mCurrentTime;
		// 11 frames of 100 ms; afterwards the same object holds its score in
		// numConstraintsOrScore.
		step(1100);
		return p.numConstraintsOrScore;
	}

	long vibrated() {
		// The total milliseconds of vibration that the shadow has recorded so far.
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	boolean flyAwaySounded() {
		ShadowSoundPool pool = shadowOf(thread.mSoundPool);
		return pool.wasResourcePlayed(R.raw.flyaway0) || pool.wasResourcePlayed(R.raw.flyaway1) || pool.wasResourcePlayed(R.raw.flyaway2);
	}

	AlertDialog gameOver() throws InterruptedException {
		// A one-minute Time Attack game, with its clock set to the full minute so that the next
		// frame ends it.
		select(Menu.FIRST + TehBirdsThread.MODE_TA1);
		thread.mCurrentTime = TehBirdsThread.ONE_MINUTE;
		step(100);
		// idle lets the game-over dialog appear before it is read.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	Class<?> started() {
		// Takes the next started intent off the shadow's queue, so each call sees a given start
		// only once; null when none is left.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
	}

	@Test
	public void startDrawsTitleScreen() throws Exception {
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(activity.mMediaPlayer.isPlaying());
		assertTrue(activity.mMediaPlayer.isLooping());
		int logo = 0, press = 0;
		// Polls for up to 500 x 10 ms while the real thread draws, and reads the logo and prompt
		// pixels only once the background is at (5, 5).
		for (int i = 0; i < 500 && press != Color.WHITE; i++) {
			Thread.sleep(10);
			synchronized (holder) {
				if (holder.mBitmap != null && holder.mBitmap.getPixel(5, 5) == BACK) {
					logo = holder.mBitmap.getPixel(160, 113);
					press = holder.mBitmap.getPixel(160, 302);
				}
			}
		}
		assertEquals(0xffe06010, logo);
		assertEquals(Color.WHITE, press);
		assertTrue(thread.isAlive());

		// Past high density the radius scales too, so the surface can set the screen up.
		RuntimeEnvironment.setQualifiers("xhdpi");
		ActivityController<TehBirdsActivity> xhdpi = TehBirdsHost.launch();
		// 53.3 is twice the 26.6 medium-density radius used in PhysicsTest, within the 0.1
		// tolerance.
		assertEquals(53.3f, xhdpi.get().mView.mThread.mPhysics.mParticleRadius, 0.1f);
		xhdpi.pause().stop().destroy();
	}

	@Test
	public void titleTapOpensMenu() {
		assertNull(menu());
		touch(MotionEvent.ACTION_UP, 100, 100);
		assertTrue((Boolean) ReflectionHelpers.getField(panel(), "isOpen"));
		// Menu.FIRST + 5 is the item that pauses and resumes the game.
		assertNotNull(menu().findItem(Menu.FIRST + 5));
	}

	@Test
	public void newGameInEachModeSpawnsFallingFigures() throws Exception {
		for (int mode = 0; mode < TehBirdsThread.NUM_MODES; mode++) {
			select(Menu.FIRST + mode);
			step(100);
			assertEquals(mode, thread.mMode);
			int n = thread.mPhysics.numParticles();
			// A figure of 3 or 4 birds has spawned after the first frame, starting above the
			// screen (y < 0).
			assertTrue(n == 3 || n == 4);
			Particle p = thread.mPhysics.getParticleHead();
			float y = p.y;
			assertTrue(y < 0);
			step(1000);
			assertTrue(p.y > y);
			int bottom = (int) thread.mPhysics.mScreenHeight - 12;
			Bitmap screen = draw();
			assertEquals(Color.BLACK, screen.getPixel(310, bottom));
			assertEquals(Color.BLACK, screen.getPixel(5, bottom));
			// Only Full Throttle draws 0xff8b0000 at x 4, 24 px above the pixel row checked just
			// before; the other modes show the background there.
			assertEquals(mode == TehBirdsThread.MODE_FULLTHROTTLE ? 0xff8b0000 : BACK, screen.getPixel(4, bottom - 24));
		}
	}

	@Test
	public void dragPullsTheNearestBirdEvenFromItsCentre() throws Exception {
		select(Menu.FIRST + TehBirdsThread.MODE_NEWBIE);
		step(100);
		Particle p = thread.mPhysics.getParticleHead();
		// The touch lands exactly on the bird's centre, where the offset is zero; its position
		// must not become NaN after the next step.
		touch(MotionEvent.ACTION_DOWN, p.x, p.y);
		assertSame(p, thread.mPhysics.mSelectedParticle);
		step(100);
		assertFalse(Float.isNaN(p.x) || Float.isNaN(p.y));
		float x = p.x;
		touch(MotionEvent.ACTION_MOVE, x + 100, p.y);
		step(200);
		// A move 100 px right pulls the bird more than 5 px within two frames.
		assertTrue(p.x > x + 5);
		touch(MotionEvent.ACTION_UP, p.x, p.y);
		assertNull(thread.mPhysics.mSelectedParticle);

		// Time Attack: only the newest figure's birds can be grabbed, and they glow.
		select(Menu.FIRST + TehBirdsThread.MODE_TA1);
		// After 4200 ms in Time Attack more than one figure is on screen, with the newest bird at
		// the head of the list and the oldest at its tail.
		step(4200);
		Particle newest = thread.mPhysics.getParticleHead();
		Particle old = thread.mPhysics.getParticleHead();
		while (old.next != null) old = old.next;
		touch(MotionEvent.ACTION_DOWN, old.x, old.y);
		// A touch on an older figure's bird selects nothing.
		assertNull(thread.mPhysics.mSelectedParticle);
		touch(MotionEvent.ACTION_DOWN, newest.x, newest.y);
		assertSame(newest, thread.mPhysics.mSelectedParticle);
		// The bird is let go before the steps so that it can settle.
		touch(MotionEvent.ACTION_UP, 0, 0);
		step(1000);
		// The newest bird spawned is its figure's lowest or rightmost: below it is only its glow.
		assertEquals(GLOW_CONTROL, draw().getPixel(newest.ix, newest.iy + 30));
	}

	@Test
	public void matchingColoursKillAndScoreOnceTheRemainsLeave() throws Exception {
		quietGame();
		// a, b and c are colour 2 in three figures, 50 px apart, so each touches its neighbour;
		// other, colour 4, touches only c.
		Particle a = bird(100, 0, 2), b = bird(150, 1, 2), c = bird(200, 2, 2), other = bird(250, 3, 4);
		step(100);
		assertNotEquals(0, a.flags & b.flags & c.flags & Particle.DEAD_MASK);
		assertEquals(0, other.flags & Particle.DEAD_MASK);
		assertEquals(GLOW_DEAD, draw().getPixel(b.ix, b.iy - 30));
		// 11 frames later only other is still a live particle; the three dead birds are remains on
		// the dead list.
		step(1100);
		assertEquals(1, thread.mPhysics.numParticles());
		int scores = 0;
		for (Particle p = thread.mDeadParticlesHead; p != null; p = p.next)
			scores += p.numConstraintsOrScore;
		// The three kills of one streak score 2, 3 and 5.
		assertEquals(2 + 3 + 5, scores);
		assertEquals(100, vibrated());
		assertTrue(flyAwaySounded());
		// Scores go into mScore only when the remains leave the dead list, 2000 ms later: 2 + 3 +
		// 5 = 10.
		assertEquals(0, thread.mScore);
		step(2000);
		assertNull(thread.mDeadParticlesHead);
		assertEquals(10, thread.mScore);

		// Remains still on screen don't carry into a new game.
		kill();
		quietGame();
		assertNull(thread.mDeadParticlesHead);
		step(2000);
		assertEquals(0, thread.mScore);
	}

	@Test
	public void fullThrottleSpeedsUpAsBirdsSpawn() throws Exception {
		select(Menu.FIRST + TehBirdsThread.MODE_FULLTHROTTLE);
		// 21 s of Full Throttle spawns more than FULLTHROTTLE_PARTICLES birds, which brings the
		// spawn interval down to its floor.
		step(21000);
		assertTrue(thread.mTotalSpawanedParticles > TehBirdsThread.FULLTHROTTLE_PARTICLES);
		assertEquals(TehBirdsThread.SPAWN_TIME - TehBirdsThread.FULLTHROTTLE_TIME, thread.mSpawnTime);
		assertEquals(0xff006400, draw().getPixel(4, (int) thread.mPhysics.mScreenHeight - 36));
	}

	@Test
	public void gameOverAsksToSubmitThenToShare() throws Exception {
		select(Menu.FIRST + TehBirdsThread.MODE_NEWBIE);
		// A limit of 2 particles is passed by the first figure of 3 or 4 birds, so the game ends
		// within two frames and returns to the ready state.
		thread.mPhysics.mMaxParticles = 2;
		step(200);
		idle();
		AlertDialog over = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(TehBirdsThread.STATE_READY, thread.mState);
		// The negative button closes the game-over dialog without opening another.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(over.isShowing());
		assertSame(over, ShadowDialog.getLatestDialog());

		over = gameOver();
		assertEquals(activity.getString(R.string.gameover_message, 0, 1, 0), shadowOf(over).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		// The progress dialog was shown until the stand-in's answer, which asks to share.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		Dialog progress = shown.get(shown.size() - 2);
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
		assertEquals(activity.getString(R.string.score_message_share), shadowOf((AlertDialog) shown.get(shown.size() - 1)).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		// Agreeing to share starts the score-posting screen.
		assertEquals(PostScoreActivity.class, started());

		gameOver();
		click(AlertDialog.BUTTON_POSITIVE);
		// Declining to share opens the highscores screen instead.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(HighscoresActivity.class, started());

		ScoreloopManager.setNumberOfModes(0);
		gameOver();
		click(AlertDialog.BUTTON_POSITIVE);
		int alerts = ShadowDialog.getShownDialogs().size();
		// The failure has already arrived after the click; a second failure call must not add
		// another dialog.
		activity.requestControllerDidFail(null, new Exception());
		assertEquals(alerts, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.score_message_failed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(started());
	}

	@Test
	public void pausedTimeIsNotPlayTime() throws Exception {
		select(Menu.FIRST + TehBirdsThread.MODE_NEWBIE);
		step(500);
		select(Menu.FIRST + 5);
		assertTrue(thread.isPause());
		int before = thread.mCurrentTime;
		// While paused, ten frames leave the game clock unchanged.
		step(1000);
		assertEquals(before, thread.mCurrentTime);
		select(Menu.FIRST + 5);
		assertFalse(thread.isPause());
		step(100);
		// After resuming, a single frame adds less than 100 ms, so the paused time is not counted.
		assertTrue(thread.mCurrentTime - before < 100);
	}

	@Test
	public void highscoresFromTheMenu() throws Exception {
		select(Menu.FIRST + 6);
		assertEquals(HighscoresActivity.class, started());
	}

	@Test
	public void profileFromTheMenu() throws Exception {
		select(Menu.FIRST + 7);
		assertEquals(ProfileActivity.class, started());
	}

	@Test
	public void vibrateSettingTogglesKillVibration() throws Exception {
		quietGame();
		select(Menu.FIRST + 8);
		// Menu.FIRST + 8 starts checked, so the first selection turns vibration off.
		assertFalse(menu().findItem(Menu.FIRST + 8).isChecked());
		kill();
		assertEquals(0, vibrated());
		select(Menu.FIRST + 8);
		assertTrue(menu().findItem(Menu.FIRST + 8).isChecked());
		kill();
		assertEquals(100, vibrated());
	}

	@Test
	public void soundSettingTogglesAmbienceAndFlyAway() throws Exception {
		quietGame();
		select(Menu.FIRST + 9);
		assertFalse(menu().findItem(Menu.FIRST + 9).isChecked());
		// Turning sound off releases both the music player and the sound pool.
		assertNull(activity.mMediaPlayer);
		assertNull(thread.mSoundPool);
		kill();
		select(Menu.FIRST + 9);
		// Turning sound back on creates a music player that plays; the next kill plays a fly-away
		// sound.
		assertTrue(activity.mMediaPlayer.isPlaying());
		kill();
		assertTrue(flyAwaySounded());
	}

	@Test
	public void infoDialogFromTheMenu() throws Exception {
		select(Menu.FIRST + 10);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(activity.getString(R.string.information), shadowOf(info).getMessage().toString());
	}

	@Test
	public void backAsksBeforeExitAndSearchDoesNothing() {
		// Search is consumed without opening a dialog.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertNull(ShadowDialog.getLatestDialog());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click(AlertDialog.BUTTON_POSITIVE);
		// Only the positive answer to the exit question finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifeCyclePausesMusicSleepsAndStopsTheLoop() throws Exception {
		controller.pause();
		assertFalse(activity.mMediaPlayer.isPlaying());
		controller.resume();
		assertTrue(activity.mMediaPlayer.isPlaying());
		// Losing the surface puts the loop to sleep rather than ending its thread; getting it back
		// wakes it.
		activity.mView.surfaceDestroyed(holder);
		assertTrue(thread.mSleep);
		activity.mView.surfaceCreated(holder);
		assertFalse(thread.mSleep);
		assertTrue(thread.isAlive());
		controller.pause().stop().destroy();
		// Destroying the activity ends the game thread and releases the music player.
		assertFalse(thread.isAlive());
		assertNull(activity.mMediaPlayer);
	}

	@Test
	public void adBannerOverTheGameWithTheGamesListener() {
		AdView ad = activity.findViewById(R.id.ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The banner's bottom edge lines up with the game view's bottom edge.
		assertEquals(activity.mView.getBottom(), ad.getBottom());
		Object listener = ReflectionHelpers.getField(ad, "mListener");
		assertEquals(TehBirdsActivity.class, listener.getClass().getEnclosingClass());
	}

	// The rules that the jobs rest on.

	@Test
	public void killStreakScoresPrimesAndResetsAfterTwoSeconds() throws Exception {
		quietGame();
		// Each kill in a streak scores the next prime, 2 then 3; after STREAK_RESET_TIME without a
		// kill the streak starts again at 2.
		assertEquals(2, kill());
		assertEquals(3, kill());
		step(TehBirdsThread.STREAK_RESET_TIME);
		assertEquals(2, kill());
	}

	@Test
	public void fullThrottleIntervalStopsAtItsFloor() throws Exception {
		for (int mode : new int[] { TehBirdsThread.MODE_NEWBIE, TehBirdsThread.MODE_FULLTHROTTLE }) {
			select(Menu.FIRST + mode);
			thread.mSpawnTime = 1500;
			// With 1000 birds already spawned, only Full Throttle lowers the interval from 1500 to
			// its floor of 1250, the value left after the last pass.
			thread.mTotalSpawanedParticles = 1000;
			step(200);
		}
		assertEquals(1250, thread.mSpawnTime);
		Bitmap screen = draw();
		int y = (int) thread.mPhysics.mScreenHeight - 36;
		// Full Throttle draws 0xff8b0000 at x 4 and 0xff006400 at x 20 on the row 36 px above the
		// screen's bottom.
		assertEquals(0xff8b0000, screen.getPixel(4, y));
		assertEquals(0xff006400, screen.getPixel(20, y));
	}

	@Test
	public void timeAttackEndsAfterItsMinutes() throws Exception {
		for (int mode : new int[] { TehBirdsThread.MODE_TA1, TehBirdsThread.MODE_TA3, TehBirdsThread.MODE_SURVIVAL }) {
			select(Menu.FIRST + mode);
			step(100);
			// The clock is set 100 ms short of the mode's limit: the game is still running after
			// the next frame and has ended after the one after that, except in Survival.
			thread.mCurrentTime = (mode == TehBirdsThread.MODE_TA1 ? TehBirdsThread.ONE_MINUTE : TehBirdsThread.THREE_MINUTES) - 100;
			step(100);
			assertEquals(TehBirdsThread.STATE_RUNNING, thread.mState);
			step(100);
			assertEquals(mode == TehBirdsThread.MODE_SURVIVAL ? TehBirdsThread.STATE_RUNNING : TehBirdsThread.STATE_READY, thread.mState);
			// Shows the game-over dialog before the next mode is chosen.
			idle();
		}
	}
}
