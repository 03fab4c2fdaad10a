/*
 * Serves as the Application object and a store of process-wide static state: the app context, a
 * Handler made in onCreate, the current GameBoard, the paid and EU flags, and a count of running
 * animations. onCreate sets the context and handler, enables logging from a resource, restores the
 * paid flag and loads any saved photo bitmaps. Animation code increments and decrements the
 * counter. When the counter returns to zero, the one-shot completion listeners fire, the board is
 * laid out again and the card-hint timer restarts. Analytics calls to Firebase and Flurry are
 * skipped for EU users, and that flag is set only after checkEuUser's background request finishes.
 */
package com.quabetra.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quabetra.spider.activity.AbsBaseActivity;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.fragments.WinningStats;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.AnimationCompleteListener;
import com.quabetra.spider.helper.BitmapHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.CheckEuUser;
import com.quabetra.spider.server.ServerBase;
import com.quabetra.spider.view.GameBoard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QuabetraApp extends MultiDexApplication {

    private static final String TAG = "QuabetraApp";
    public static final String SKU_NO_ADS = "com.quabetra.spider.noads";
    
	private static GameBoard mBoard;
	private static int mTitlebarHeight;
	private static int mToolbarHeight;
	private static boolean mIsEuUser = false;
	private static int mEuCode;
	private static boolean mIsPaid = false;
	private static int mAnimationCount = 0;
	private static boolean mIsGameActive = false;
	/**
	 * Null until onCreate runs, so static helpers that use it must not be called before then.
	 */
	private static Context context;
	/**
	 * Created in onCreate, so posted runnables run on the thread that ran onCreate. The post and
	 * remove helpers do nothing while it is null.
	 */
	protected static Handler mHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = this;
		mHandler = new Handler();
		
		FirebaseApp.initializeApp(this);
		try {
			// If the resource lookup throws, the exception is printed and Enabled keeps its
			// default of false.
			Debugging.Enabled = getResources().getBoolean(R.bool.logs_enabled);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (Utils.getSimplePref("noads", false)) {
			// setIsPaid(true) writes the same preference again, which is harmless.
			setIsPaid( true );
		}
		
		// load photo stuff if available
		for ( int i=6; i<=12; i++ ) {
			// Photo card backs are looked for in slots 6 through 12 inclusive, which is seven
			// files.
			loadCardBackPhoto(i);
		}
		// Opened from the app's private files directory, and it is applied only if the file
		// exists.
		File f = getFileStreamPath("app_background.png");
		if ( f.exists() ) {
			Options opts = new Options();
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
			BitmapHelper.setPhotoAppBackground(b);
		}
		
	}
	
	private void loadCardBackPhoto(int cardback) {
		// Slot 6, for example, reads "cardback6.png". When the file is missing, the slot is left
		// untouched.
		File f = getFileStreamPath("cardback"+cardback+".png");
		if ( f.exists() ) {
			Options opts = new Options();
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
			BitmapHelper.setPhotoCardBack(cardback, b);
		}
	}
	
	public static void initializeFabricFlurry() {
		Debugging.d(TAG, "initializeFabricFlurry()");
		String flurryKey;
		if ( Utils.isTabletLayout() ) {
			// can be a different app key for tablets
			flurryKey = "FLURRY_TABLET_API_KEY"; 
		} else {
			// Tablet layouts and phone layouts use different analytics keys.
			flurryKey = "FLURRY_PHONE_API_KEY";
		}
		// Flurry is told to opt out of data sale and to log only when debugging is on. It keeps
		// the same session if the app returns within 10000 ms.
		new FlurryAgent.Builder()
			.withDataSaleOptOut(true)
			.withLogEnabled(Debugging.Enabled)
			.withContinueSessionMillis(10000)
			.build(QuabetraApp.context, flurryKey);
	}
	
	public static void logFirebaseEvent(String eventName, HashMap<String,String> data ) {
		if ( QuabetraApp.isEuUser() ) {
			return;
		}
		
       	try {
	       	// A null map is replaced, but a non-null map from the caller is changed in place,
	       	// because the locale key is added to it.
	       	if ( data == null ) {
				data = new HashMap<String,String>();
			}
			// The "locale" key always holds the device's country code and overwrites any "locale"
			// entry the caller supplied.
			data.put("locale", context.getResources().getConfiguration().locale.getCountry());

			Bundle bundle = new Bundle();
			Iterator<String> it = data.keySet().iterator();
			while ( it.hasNext() ) {
				String key = it.next();
				// Each entry is copied into the Bundle as a string parameter of the event.
				bundle.putString(key, data.get(key));
			}
			
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
       	} catch (Exception ex) {
       		// Analytics failures are reported and swallowed, so logging can never break the
       		// calling flow.
       		Debugging.reportError(ex);
       	}
    }
	
	public static void logEvent(String eventName, Map<String, String> eventdata) {
		if ( QuabetraApp.isEuUser() ) {
			return;
		}
		
       	try {
	       	if ( eventdata != null ) {
	    	   // Spaces are stripped from the event name, so "New Game" is logged as "NewGame".
	    	   FlurryAgent.logEvent(eventName.replace(" ", ""), eventdata);
	       	} else {
	       	   FlurryAgent.logEvent(eventName.replace(" ", ""));
	       	}
       	} catch (Exception ex) {
       		Debugging.reportError(ex);
       	}
   }
    
	public static String getMatchPlayAppId() {
		return getAppContext().getString(R.string.matchplay_appid_google);
	}
	
	public static void setGameActive(boolean value) {
		mIsGameActive = value;
	}
	
	public static boolean isGameActive() {
		return mIsGameActive;
	}
	
	/**
	 * Only true is persisted. Passing false clears the in-memory flag but leaves the "noads"
	 * preference set, so the next onCreate restores paid status.
	 */
	public static void setIsPaid(boolean value) {
		if ( value == true ) {
			Utils.setSimplePref("noads", true);
		}
		mIsPaid = value;
	}
	
	public static boolean isPaid() {
		return mIsPaid;
	}
	
	public static boolean isEuUser() {
		return mIsEuUser;
	}
	
	public static int getEuCode() {
		return mEuCode;
	}
	 
    public static void setGameBoard(GameBoard v) {
    	mBoard = v;
    }
    
    public static GameBoard getGameBoard() {
    	return mBoard;
    }
    
    public static void setToolbarHeight(int h) {
    	mToolbarHeight = h;
    }
    
    public static int getToolbarHeight() {
    	return mToolbarHeight;
    }
    
    public static void setTitlebarHeight(int h) {
    	mTitlebarHeight = h;
    }
    
    public static int getTitlebarHeight() {
    	return mTitlebarHeight;
    }
    
    public static boolean isAmazon() {
    	// Always false in this build.
    	return false;
    }
    
    public static Context getAppContext() {
        return QuabetraApp.context;
    }
    
    public static void postRunnable(Runnable runnable) {
		if (mHandler != null) {
			mHandler.post( runnable );
		}
	}

	public static void postRunnable(Runnable runnable, int delay) {
		if (mHandler != null) {
			mHandler.postDelayed(runnable, delay);
		}
	}

	public static void removeRunnable(Runnable runnable) {
		if (mHandler != null) {
			mHandler.removeCallbacks(runnable);
		}
	}
    
    /*
     * Used to avoid multiple actions while still animating previous actions
     */
    public static boolean isAnimating() {
    	// Any count above zero means an animation is still running.
    	return ( mAnimationCount > 0 );
	}

	public static int getAnimatingCount() {
    	return mAnimationCount;
	}

	public static void resetAnimatingObjects() {
		mAnimationCount = 0;
	}

	/**
	 * Each increment should be matched by exactly one call to decrementAnimatingObjects, or the
	 * zero-count actions never run.
	 */
	public static int incrementAnimatingObjects() {
		return ++mAnimationCount;
	}

	public static int decrementAnimatingObjects() {
		
		// The count is clamped at zero. A surplus decrement from 0 goes to -1, is reset to 0, and
		// still triggers the completion steps below.
		if (--mAnimationCount < 0) {
			Debugging.d(TAG, "decrementAnimatingObjects(), mAnimationCount<0  =" + mAnimationCount);
			mAnimationCount = 0;
		}
		
		if (mAnimationCount==0) {
			Debugging.d(TAG, "decrementAnimatingObjects(), mAnimationCount == 0");
			notifyAnimationComplete();
			// This assumes a GameBoard has been registered by the time the count reaches zero.
			getGameBoard().requestLayout();
			initializeCardHints();
		}
		return mAnimationCount;
	}

    public static void initializeCardHints() {
    	Debugging.d(TAG, "initializeCardHints()");
    	// Hints stay off until the welcome tutorial has been marked as shown.
    	if ( !Utils.getSimplePref( "welcome-shown", false ) ) {
    		Debugging.w(TAG, "Welcome tutorial not shown.");
    		return;
    	}
    	// Any pending hint runnable is cancelled first, so at most one is ever queued.
    	cancelCardHints();
    	if (Preferences.getHintDelay() > 0) {
    		// The delay preference is in seconds; a value of 5, for example, posts after 5000 ms.
    		// A value of zero or less disables hints.
    		postRunnable(mHintRunnable, Preferences.getHintDelay() * 1000); // seconds
    	}
	}

	public static void cancelCardHints() {
		Debugging.d(TAG, "cancelCardHints()");
		removeRunnable(mHintRunnable);
		try {
			Game game = GameCache.getInstance().getActiveGame();
			if (game != null) {
				game.clearCardHints();
			}
		} catch (Exception ex) {
			Debugging.reportError(ex);
		}
	}

	/**
	 * A single shared instance, so removeCallbacks in cancelCardHints can find and cancel exactly
	 * what was posted.
	 */
	private static final Runnable mHintRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Debugging.d(TAG, "mHintRunnable.run()");
				Game game = GameCache.getInstance().getActiveGame();
				if (game != null) {
					game.showCardHints();
				}
			} catch (Exception ex) {
				Debugging.reportError(ex);
			}
		}
	};
	
	// animation complete stuff
	private static final ArrayList<AnimationCompleteListener> mAnimCompleteListeners = new ArrayList<>();

	public static void addAnimationCompleteListener( AnimationCompleteListener listener ) {
		synchronized (mAnimCompleteListeners) {
			// A listener already in the list, judged by equals, is not added a second time.
			if ( !mAnimCompleteListeners.contains( listener ) ) {
				mAnimCompleteListeners.add(listener);
			}
		}
	}
	
	public static void notifyAnimationComplete() {
		synchronized (mAnimCompleteListeners) {
			// The listeners are copied and the list is cleared before any callback runs, so each
			// listener fires once. The lock is reentrant, so a listener that registers again
			// during its callback lands in the fresh list for the next completion.
			ArrayList<AnimationCompleteListener> listeners = new ArrayList<AnimationCompleteListener>();
			listeners.addAll(mAnimCompleteListeners);
			mAnimCompleteListeners.clear();
			for ( AnimationCompleteListener listener : listeners ) {
				try {
					listener.onAnimationComplete();
				} catch (Throwable ex) {
					// A failing listener is logged and does not stop the remaining ones.
					Debugging.e(TAG, ex.toString());
				}
			}
		}
	}
	
	public interface CheckEuUserCallback {
		void onCheckComplete();
	}
	
	public static void checkEuUser( final CheckEuUserCallback callback ) {
		// The request runs on a new thread, so the callback below runs on that background thread,
		// not on the Handler's thread.
		Thread httpThread = new Thread(new CheckEuUser(new SimpleHttpListener() {
			@Override
			public void onFinishedProgress(ServerBase server, int responseCode) {
				CheckEuUser user = (CheckEuUser)server;
				// Both EU fields are stored before the callback runs, so the callback sees the
				// updated values.
				mIsEuUser = user.isEuUser();
				mEuCode = user.getEuCode();
				if ( callback != null ) {
					callback.onCheckComplete();
				}
			};
		}));
		httpThread.start();	
	}
	
    public static void doWinningStats( AbsBaseActivity activity ) {
    	Debugging.d("QuabetraApp", "doWinningStats() called");
    	
    	// Nothing happens unless a game is active and an activity is supplied.
    	if ( QuabetraApp.isGameActive() && activity != null ) {
    		// The tag lookup stops a second stats fragment from being added while one is already
    		// present.
    		if ( activity.getSupportFragmentManager().findFragmentByTag("winning-stats") == null ) {
    			
    			FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
    			trans.add( new WinningStats(), "winning-stats" );
    			// Committing this way lets the transaction go through even after the activity has
    			// saved its state, though the fragment may then be missing if that state is
    			// restored.
    			trans.commitAllowingStateLoss();
    		} else {
    			Debugging.d("QuabetraApp", "doWinningStats() fragment already shown");
    		}
    	}
    }
    
}
