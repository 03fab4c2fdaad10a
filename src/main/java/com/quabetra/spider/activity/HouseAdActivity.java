/*
 * Shows a static message with a close button in the orientation the caller requests. Closing only
 * finishes the activity; nothing is reported back.
 */
package com.quabetra.spider.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.helper.FontHelper;

/**
 * In-house full screen ad, shown between games when no network ad is ready.
 */
public class HouseAdActivity extends AbsBaseActivity {

    @Override
    protected String TAG() {
        return "HouseAdActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller passes its own orientation in the "orientation" extra so the ad does not
        // rotate; without the extra the system chooses.
        setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(R.layout.activity_housead);

        ((TextView) findViewById(R.id.housead_message)).setTypeface(FontHelper.getHelveticaNeueBold());
        TextView close = findViewById(R.id.close);
        close.setTypeface(FontHelper.getHelveticaNeueMedium());
        close.setOnClickListener(v -> finish());
    }
}
