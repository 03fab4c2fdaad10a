/*
 * Static helpers shared across the app: typed wrappers over the default SharedPreferences, screen
 * and configuration queries, sound, animation, parsing, formatting and device-info helpers. It
 * also holds two pieces of process-wide state that other classes keep up to date. AbsBaseActivity
 * records the current activity here, and the dialog fragments record the popup that is open. Most
 * helpers resolve resources and preferences through QuabetraApp's application context, so they can
 * be called from anywhere once the app is running.
 */
package com.quabetra.spider;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.EmailIntentBuilder;
import com.quabetra.spider.helper.ExtensionsKt;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

public class Utils {

    /**
     * The popup currently registered as open. BackgroundColor sets it while shown and clears it on
     * dismiss. Message saves the previous value and restores it on dismiss, so nested popups
     * unwind in order.
     */
    private static DialogFragment mPopupDialog;
    /**
     * The most recently created or resumed AbsBaseActivity. It is null before the first one and
     * after that activity is destroyed, and animationsEnabled casts it to Activity.
     */
    private static Context mActivityContext;

    /**
     * Looked up on every call, so all getters and setters share one preference store keyed by the
     * strings passed in.
     */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(QuabetraApp.getAppContext());
    }

    /**
     * Each getter returns def when the key is absent. Reading a key that was stored with another
     * type throws ClassCastException, as SharedPreferences does.
     */
    public static boolean getSimplePref(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static int getSimplePref(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static long getSimplePref(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public static float getSimplePref(String key, float def) {
        return getPrefs().getFloat(key, def);
    }

    public static String getSimplePref(String key, String def) {
        return getPrefs().getString(key, def);
    }

    /**
     * apply() makes the value visible to the next read at once and writes it to disk in the
     * background.
     */
    public static void setSimplePref(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void setSimplePref(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void setSimplePref(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void setSimplePref(String key, float value) {
        getPrefs().edit().putFloat(key, value).apply();
    }

    /**
     * A null value removes the key, so the matching getter falls back to its default again; for
     * example, setUserid(null) makes getUserid() return "".
     */
    public static void setSimplePref(String key, String value) {
        if (value == null) {
            getPrefs().edit().remove(key).apply();
        } else {
            getPrefs().edit().putString(key, value).apply();
        }
    }

    /**
     * A stored "api-endpoint" value overrides the built-in default.
     */
    public static String getApiEndpoint() {
        return getSimplePref("api-endpoint", "https://api.gameapi.example");
    }

    public static String getUserid() {
        return getSimplePref("userid", "");
    }

    public static void setUserid(String userid) {
        setSimplePref("userid", userid);
    }

    public static String getUsername() {
        return getSimplePref("username", "");
    }

    public static void setUsername(String username) {
        setSimplePref("username", username);
    }

    public static String getClientId() {
        return getSimplePref("clientid", "");
    }

    public static void setClientId(String clientId) {
        setSimplePref("clientid", clientId);
    }

    /**
     * False both when no id was ever stored and when an empty string was stored.
     */
    public static boolean hasClientId() {
        return !isNullOrEmpty(getClientId());
    }

    /**
     * Only generates a random UUID string; nothing is stored until the caller passes it to
     * setClientId.
     */
    public static String createClientId() {
        return UUID.randomUUID().toString();
    }

    private static Configuration getConfiguration() {
        return QuabetraApp.getAppContext().getResources().getConfiguration();
    }

    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel; for example, 48
     * dp at density 2.0 gives 96 px and 1.5 dp at density 1.5 gives 2 px.
     */
    public static int getDIP(double dp) {
        return (int) Math.round(dp * QuabetraApp.getAppContext().getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return QuabetraApp.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return QuabetraApp.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getSwDp() {
        return getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Smallest width does not change with rotation, so a device counts as a tablet (600 dp or
     * more) in both orientations.
     */
    public static boolean isTabletLayout() {
        return getSwDp() >= 600;
    }

    /**
     * Matches only the large size bucket exactly, so an xlarge screen returns false here and true
     * from isXLargeLayout.
     */
    public static boolean isLargeLayout() {
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeLayout() {
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isPortrait() {
        return getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setActivityContext(Context context) {
        mActivityContext = context;
    }

    public static Context getActivityContext() {
        return mActivityContext;
    }

    /**
     * With no activity registered this answers true. An unset system animation scale also counts
     * as enabled.
     */
    public static boolean animationsEnabled() {
        try {
            return mActivityContext == null || ExtensionsKt.animationsEnabled((Activity) mActivityContext);
        } catch (Settings.SettingNotFoundException e) {
            return true; // unset system scales default to on
        }
    }

    public static void setPopupDialog(DialogFragment dialog) {
        mPopupDialog = dialog;
    }

    public static DialogFragment getPopupDialog() {
        return mPopupDialog;
    }

    /**
     * Reflects only what the dialogs registered through setPopupDialog, not the fragment manager's
     * actual state.
     */
    public static boolean isPopupOpen() {
        return mPopupDialog != null;
    }

    public static void bounceView(View v) {
        bounceView(v, true);
    }

    /**
     * A tapped view bounces in (press), a view shown to draw attention bounces out.
     */
    public static void bounceView(View v, boolean press) {
        // Scales both axes from 1 to the target and back over 300 ms; a press shrinks to 85%, an
        // attention bounce grows to 130%.
        float scale = press ? 0.85f : 1.3f;
        ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale, 1f)).setDuration(300).start();
    }

    /**
     * Volume is the stored level as a fraction, so level 50 plays at 0.5 on both channels. Nothing
     * plays when sound is off, the level is 0, or MediaPlayer.create returns null. Each player
     * releases itself when playback completes.
     */
    public static void playSound(int rawId) {
        int level = Preferences.getSoundLevel();
        if (!Preferences.isSoundEnabled() || level == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(QuabetraApp.getAppContext(), rawId);
        if (player != null) {
            player.setVolume(level / 100f, level / 100f);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /**
     * lockNow forces a lock regardless of the preference. Otherwise the preference decides between
     * a lock in the current orientation and letting the system choose.
     */
    public static void updateOrientationLock(Activity activity, boolean lockNow) {
        if (lockNow || Preferences.isLockOrientationEnabled()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Any failure while reading package info yields "" rather than an exception.
     */
    public static String getVersionName() {
        try {
            Context context = QuabetraApp.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any failure yields 0, a value no installed build reports.
     */
    public static int getVersionCode() {
        try {
            Context context = QuabetraApp.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(int seconds) {
        // For example, 3725 seconds gives "1:02:05" and 125 seconds gives "2:05". The US locale
        // keeps the digits ASCII whatever the device language.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input is rejected before the platform email pattern is tried.
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String convertStreamToString(InputStream is) {
        // "\A" matches only at the start of input, so the single token is the whole stream; an
        // empty stream has no token and gives "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Both instants are read in the default time zone, and same year plus same day-of-year means
     * the same calendar day.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Leading and trailing spaces are trimmed first. Null input, non-numbers and values out of int
     * range all return 0, because every exception is caught, so 0 is also what a failed parse
     * looks like.
     */
    public static int ParseInteger(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rules as ParseInteger, with long range; failures return 0L.
     */
    public static long ParseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * A single OK button calls listener, which may be null to just close the dialog.
     */
    public static void showAlertPopup(String title, String message, Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * The body carries app version name and code, device maker and model, Android release and API
     * level, and the stored user id, for the email app that EmailIntentBuilder opens.
     */
    public static void sendDeviceLogs(Activity activity) {
        String body = "App Version: " + getVersionName() + " (" + getVersionCode() + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nUser: " + getUserid() + "\n\n";
        EmailIntentBuilder.from(activity)
                .to("support@cardgames.example")
                .subject("Spider device logs")
                .body(body)
                .start();
    }
}
