/*
 * Base for the app's activities. Each one registers itself in Utils as the current activity
 * context on create and on every resume, and unregisters on destroy. It also applies the
 * status-bar preference by toggling the window's full-screen flag, and subclasses must supply
 * TAG().
 */
package com.quabetra.spider.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;

public abstract class AbsBaseActivity extends AppCompatActivity {

    protected abstract String TAG();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setActivityContext(this);
        updateNavigation(Preferences.isStatusBarEnabled());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setActivityContext(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still registered, so destroying an older activity after a newer one
        // resumed does not wipe the newer one.
        if (Utils.getActivityContext() == this) {
            Utils.setActivityContext(null);
        }
        super.onDestroy();
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void updateNavigation(boolean statusBarEnabled) {
        if (statusBarEnabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
