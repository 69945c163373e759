/*
 * Hosts the game view, plays a looping bird ambience, and offers to submit each finished game's
 * score to Scoreloop. onCreate makes the window fullscreen, initializes Scoreloop, and builds a
 * Handler that turns a game-over message into a dialog. It then initializes the view with that
 * handler and the display density. Menu and key events drive the view's thread directly: new
 * games, pause, vibration, and sound through noiseFromSpeaker. Submission results come back
 * through the RequestControllerObserver callbacks, which close the progress dialog opened on
 * submit. onDestroy stops audio, clears the thread's run flag and joins the thread.
 */
package viv.tehbirds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.scoreloop.android.coreui.HighscoresActivity;
import com.scoreloop.android.coreui.PostScoreActivity;
import com.scoreloop.android.coreui.ProfileActivity;
import com.scoreloop.android.coreui.ScoreloopManager;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

public class TehBirdsActivity extends Activity implements RequestControllerObserver {
	
	private static final String GAME_ID = "YOUR_GAME_ID";
	private static final String GAME_SECRET = "YOUR_GAME_SECRET";
	
	TehBirdsView mView;
	MediaPlayer mMediaPlayer;
	
	/**
	 * Set to 0 just before each submit and to 1 by the first failure callback, so only one failure
	 * alert appears per submit.
	 */
	int mScoreloopHack;
	/**
	 * Created in the submit click and dismissed by either Scoreloop callback, so those callbacks
	 * rely on a submit having happened first.
	 */
	ProgressDialog mProgressDialog;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView further down, because the platform only accepts
        // requestWindowFeature before content is set.
        setFullscreen();
        
        // Initialize Scoreloop with the game credentials
        ScoreloopManager.init(this, GAME_ID, GAME_SECRET);
        // Set the number of games modes in your game
        ScoreloopManager.setNumberOfModes(TehBirdsThread.NUM_MODES);
        
        // Setup the game over handler
        Handler handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		// The message bundle carries three ints under the keys score, time and mode; a
        		// missing key reads as 0.
        		final int score = msg.getData().getInt("score");
        		// Time arrives in milliseconds and becomes whole seconds, which the format below
        		// splits into minutes and seconds; for example 125400 ms gives 125 s, shown as 2
        		// and 5.
        		final int time  = msg.getData().getInt("time") / 1000;
        		final int mode  = msg.getData().getInt("mode");
        		
        		AlertDialog.Builder alert = new AlertDialog.Builder(TehBirdsActivity.this);
        		alert.setCancelable(false)
        		     .setIcon(R.drawable.icon)
        		     .setTitle(R.string.gameover_title)
        		     .setMessage(String.format(getString(R.string.gameover_message), score, time/60, time%60))
        		     .setPositiveButton(
        		    	android.R.string.yes,
        		     	new DialogInterface.OnClickListener() {
        		     		public void onClick(DialogInterface dialog, int id) {
       		     				// The last argument makes the progress dialog indeterminate; it
       		     				// stays up until a callback dismisses it.
       		     				mProgressDialog = ProgressDialog.show(
	     		     				TehBirdsActivity.this,
	     		     				"",
	     		     				getString(R.string.score_message),
	     		     				true
	     		     			);
       		     				
        		     			// Re-arms the failure guard so this submit can show its own
        		     			// failure alert.
        		     			mScoreloopHack = 0;
	   		     				// Passes this activity as the observer, so the result arrives in
	   		     				// requestControllerDidFail or requestControllerDidReceiveResponse.
	   		     				ScoreloopManager.submitScore(score, mode, TehBirdsActivity.this);
        		     		}
        		     	}
        		     )
        		     .setNegativeButton(
        		    	android.R.string.no,
        		    	null
        		     )
        		     .show();
        	}
        };
        
        // Get info from the current display
        DisplayMetrics dm = new DisplayMetrics();
        // The densityDpi read here is handed to the view so it can scale for the screen.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Set the view as our content and initialize it
        setContentView(R.layout.main);
        mView = (TehBirdsView) findViewById(R.id.tehbirdsview);
        // Must precede noiseFromSpeaker below, which dereferences mView.mThread.
        mView.init(this, handler, dm.densityDpi); 
        
        // This will load the audio.
        noiseFromSpeaker(true); 
        
        AdView ad = (AdView)findViewById(R.id.ad);
        ad.setAdListener(new AdListener());
        // Registers the listener before making the ad view visible.
        ad.setVisibility(android.view.View.VISIBLE);
    }
    
    /**
     * Handle lifecycle, eg if the user has received a phone call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only a live, playing player; after sound is turned off the field is null.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
        	mMediaPlayer.pause();
        }
    } 
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Restarts the ambience only when the thread's sound flag is on, so a player left over
    	// while sound is off stays silent.
    	if (mMediaPlayer != null && mView.mThread.mSound == true) {
    		mMediaPlayer.start();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Clean up threads and resources.
    	noiseFromSpeaker(false); 
        // Clearing mRun lets the thread's loop end; join then blocks until it has, and any
        // InterruptedException just repeats the join.
        mView.mThread.mRun = false;
        boolean retry = true;
        while (retry) {
            try {
            	mView.mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Drops the title bar and sets the fullscreen window flag; called from onCreate before any
     * content view exists.
     */
    void setFullscreen() {
    	// Turn off title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Turn on fullscreen.
        getWindow().setFlags(
        	WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }
    
    /**
     * Starts and stops fowl noise from the speakers to provide ambience.
     * @param flag true = start noise. False = stop noise.
     */
    void noiseFromSpeaker(boolean flag) {
    	if (flag) {
    		// Each call with true builds a fresh player from the raw resource and starts it
    		// looping.
    		mMediaPlayer = MediaPlayer.create(this, R.raw.garden_birds01);
    		mMediaPlayer.start();
    		mMediaPlayer.setLooping(true);
        } else {
        	// Sanity check.
    		if (mMediaPlayer != null) {
    			// Stop, then release, then null, so a later check against null shows that no
    			// player exists.
    			mMediaPlayer.stop();
    	        mMediaPlayer.release();
    	        mMediaPlayer = null;
    		}
    	}
    	
    	// Forwards the same flag to the game thread on both paths, keeping its sound state in step
    	// with the activity's player.
    	mView.mThread.noiseFromSpeaker(flag);
    }
    
    /**
     * The Options Menu.
     */
	private static final int MENU_NEWGAME_NEWBIE = Menu.FIRST;
    private static final int MENU_NEWGAME_FULLTHROTTLE = Menu.FIRST+1;
    private static final int MENU_NEWGAME_TA1 = Menu.FIRST+2;
    private static final int MENU_NEWGAME_TA3 = Menu.FIRST+3;
    private static final int MENU_NEWGAME_SURVIVAL = Menu.FIRST+4;
    private static final int MENU_PAUSE = Menu.FIRST+5;
    private static final int MENU_HIGHSCORES = Menu.FIRST+6;
    private static final int MENU_PROFILE = Menu.FIRST+7;
    private static final int MENU_SETTINGS_VIBRATE = Menu.FIRST+8;
    private static final int MENU_SETTINGS_SOUND = Menu.FIRST+9;
    /**
     * Eleven ids follow from Menu.FIRST; the five new-game ids must stay first and in order for
     * the mode arithmetic in onOptionsItemSelected.
     */
    private static final int MENU_INFO = Menu.FIRST+10;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	SubMenu subMenu;
    	
    	// New Game
    	subMenu = menu.addSubMenu(R.string.menu_newgame).setIcon(R.drawable.ic_menu_newgame);
    	subMenu.add(0, MENU_NEWGAME_NEWBIE, 0, R.string.menu_newbie);
    	subMenu.add(0, MENU_NEWGAME_FULLTHROTTLE, 0, R.string.menu_fullthrottle);
    	subMenu.add(0, MENU_NEWGAME_TA1, 0, R.string.menu_ta1);
    	subMenu.add(0, MENU_NEWGAME_TA3, 0, R.string.menu_ta3);
    	subMenu.add(0, MENU_NEWGAME_SURVIVAL, 0, R.string.menu_survival);
    	// Pause Game
    	menu.add(0, MENU_PAUSE, 0, R.string.menu_pause).setIcon(R.drawable.ic_menu_pause);
    	// HighScore
    	menu.add(0, MENU_HIGHSCORES, 0, R.string.menu_highscores).setIcon(R.drawable.ic_menu_highscores);
    	// User Profile (Scoreloop launcher).
    	menu.add(0, MENU_PROFILE, 0, R.string.menu_profile).setIcon(R.drawable.ic_menu_scoreloop);
        // Options (vibrate, sound).
    	subMenu = menu.addSubMenu(R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
    	// The check marks start from the thread's current flags; after that each item keeps its
    	// own checked state, which the handlers read back.
    	subMenu.add(0, MENU_SETTINGS_VIBRATE, 0, R.string.menu_settings_vibrate)
		       .setCheckable(true)
		       .setChecked(mView.mThread.mVibrate);
    	subMenu.add(0, MENU_SETTINGS_SOUND, 0, R.string.menu_settings_sound)
	           .setCheckable(true)
	           .setChecked(mView.mThread.mSound);
    	//Info
    	menu.add(0, MENU_INFO, 0, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case MENU_NEWGAME_NEWBIE: 
	        case MENU_NEWGAME_FULLTHROTTLE:
	        case MENU_NEWGAME_TA1:
	        case MENU_NEWGAME_TA3:
	        case MENU_NEWGAME_SURVIVAL:
	        	// Menu.FIRST is 1, so the five new-game ids 1 to 5 become modes 0 to 4, matching
	        	// setNumberOfModes(NUM_MODES). Keep these constants in order and contiguous.
	        	mView.mThread.newGame(item.getItemId() - Menu.FIRST);
	        	break;
	        case MENU_PAUSE:
	        	// Toggles pause by passing the opposite of the thread's current pause state.
	        	mView.mThread.pause(!mView.mThread.isPause());
	            break;
	        case MENU_HIGHSCORES:
	        	startActivity(new Intent(this, HighscoresActivity.class));
	        	break;
	        case MENU_PROFILE:
	        	startActivity(new Intent(this, ProfileActivity.class));
	    		break;
	        case MENU_SETTINGS_VIBRATE:
	        	// Flips the check mark first, then copies the new state into the thread's vibrate
	        	// flag.
	        	item.setChecked(!item.isChecked());
	        	mView.mThread.mVibrate = item.isChecked();
	        	break;
	        case MENU_SETTINGS_SOUND:
	        	// Goes through noiseFromSpeaker so the player is created or released and the
	        	// thread is told as well.
	        	item.setChecked(!item.isChecked());
	        	noiseFromSpeaker(item.isChecked());
	        	break;
	        case MENU_INFO:
	        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        	alert.setIcon(R.drawable.icon)
	        	     .setTitle(R.string.menu_info)
	        	     .setMessage(R.string.information)
	        	     .setNeutralButton(
	        	    		android.R.string.ok,
	        	    		null
	        		 )
	        	     .show();
	        	break;
        }

        // We have handled the event.
        return true;
    }
    
    // Scoreloop callback class.
    public void requestControllerDidFail(RequestController aRequestController, Exception anException) {
    	if (mScoreloopHack == 0) {
    		mScoreloopHack = 1;
	    	mProgressDialog.dismiss();
	    	
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setIcon(android.R.drawable.ic_dialog_alert)
		 	     .setTitle(android.R.string.dialog_alert_title)
		 	     .setMessage(R.string.score_message_failed)
		 	     .setNeutralButton(
		 	    		android.R.string.ok,
		 	    		null
		 	     )
		 	     .show();
    	}
    }
	
	public void requestControllerDidReceiveResponse(RequestController aRequestController) {
		// On success the dialog closes and the user is asked to share: yes opens
		// PostScoreActivity, no opens HighscoresActivity.
		mProgressDialog.dismiss();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		// Not cancelable, so the user must pick one of the two screens.
		alert.setCancelable(false)
		     .setIcon(R.drawable.icon)
		     .setTitle(R.string.gameover_title)
		     .setMessage(R.string.score_message_share)
		     .setPositiveButton(
		    		 android.R.string.yes,
		    		 new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		     				  startActivity(new Intent(TehBirdsActivity.this, PostScoreActivity.class));
		    			}
		    		 }
		     )
		     .setNegativeButton(
		    		 android.R.string.no,
		    		 new DialogInterface.OnClickListener() {
		    			 public void onClick(DialogInterface dialog, int id) {
		     				 startActivity(new Intent(TehBirdsActivity.this, HighscoresActivity.class));
		    		 	}
		    		 }
		     )
		     .show();
	}

	/**
	 * To handle changes to the keyboard being opened or closed, or the screen change
	 * between portrait and landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    // Only defers to the superclass, so a configuration change that reaches this method has no
	    // extra handling here.
	    super.onConfigurationChanged(newConfig);
	}    
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retval;
    	
    	switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK: {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        	// Back opens a confirm dialog that calls finish only on yes; the method returns
	        	// true so the platform does not also close the activity.
	        	alert.setCancelable(false)
	        	     .setIcon(R.drawable.icon)
	        	     .setTitle(R.string.exit_title)
	        	     .setMessage(R.string.exit_message)
	        	     .setPositiveButton(
	        	    	android.R.string.yes,
	        	     	new DialogInterface.OnClickListener() {
	        	     		public void onClick(DialogInterface dialog, int id) {
	        	     			TehBirdsActivity.this.finish();
	        	     		}
	        	     	}
	        	     )
	        	     .setNegativeButton(
	        	    	android.R.string.no,
	        	    	null
	        	     )
	        	     .show();
	        	retval = true;
	        	break;
	        }
	    	// Returning true consumes the key, so the system search UI never opens over the game.
	    	case KeyEvent.KEYCODE_SEARCH: {
	    		// Swallow the search key.
        		retval = true;
        		break;
        	}
        	default: {
        		// look for standard system support (eg the HOME key) and just
        		// depend on our menu functions for menu (ie. not system menu).
        		retval = super.onKeyDown(keyCode, event);
        		break;
        	}
    	}

        return retval;
    }

    /**
     * Each override just calls the SimpleAdListener version, so ad events behave exactly as in
     * that base class.
     */
    private class AdListener extends SimpleAdListener {
    	@Override
    	public void onReceiveAd(AdView adview) {
    		super.onReceiveAd(adview);
    	}
    	@Override
    	public void onFailedToReceiveAd(AdView adview) {
    		super.onFailedToReceiveAd(adview);
    	}
    	@Override
    	public void onReceiveRefreshedAd(AdView adview) {
    		super.onReceiveRefreshedAd(adview);
    	}
    	@Override
    	public void onFailedToReceiveRefreshedAd(AdView adview) {
    		super.onFailedToReceiveRefreshedAd(adview);
    	}
    } 
}
