/*
 * Generic host that builds a fragment by class name from the launching intent and places it as the
 * whole content view.
 */
package com.quabetra.spider.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Hosts the fragment named in the "classname" extra; the other extras are its arguments.
 */
public class QuabetraActivity extends AbsBaseActivity {

    @Override
    protected String TAG() {
        return "QuabetraActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra("classname"));
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
