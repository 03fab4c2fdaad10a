/*
 * Shows a full-screen welcome dialog that closes when the user taps anywhere on it. Back presses
 * and outside touches are ignored, and the activity behind it is dimmed. The first dismissal marks
 * the welcome as shown and turns on default preferences. Every later dismissal calls
 * QuabetraApp.initializeCardHints instead.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.FontHelper;

public class Tutorial extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_tutorial, container);
        // The root view covers the whole dialog, so a tap anywhere dismisses it.
        rootView.setOnClickListener(v -> dismissAllowingStateLoss());

        // Fonts
        TextView welcome_title = rootView.findViewById(R.id.welcome_title);
        welcome_title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView welcome_msg = rootView.findViewById(R.id.welcome_message);
        welcome_msg.setTypeface(FontHelper.getHelveticaNeueMedium());

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // "welcome-shown" defaults to false, so only the first dismissal takes this branch. It
        // records the welcome and what's-new flags and switches on both autoplay preferences. That
        // first pass does not call initializeCardHints.
        if (!Utils.getSimplePref("welcome-shown", false)) {
            Utils.setSimplePref("welcome-shown", true);
            Utils.setSimplePref("whatsnew-shown-420", true);
            // Autoplay hints are enabled by default the first time
            Utils.setSimplePref("prefAutoplayHint", true);
            // AutoPlayToWin should be enabled by default the first time
            Utils.setSimplePref("prefAutoplayToWin", true);
        }
        else {
            QuabetraApp.initializeCardHints();
        }

        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // The window animation is set on the attributes as the dialog is created, before it is
        // shown.
        dlg.getWindow().getAttributes().windowAnimations = R.style.ScaleDialogAnimation;
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inherited screen-size helpers make the window fill the whole screen.
        int width = getScreenWidth();
        int height = getScreenHeight();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // dimAmount only takes effect together with FLAG_DIM_BEHIND, which darkens whatever lies
        // behind the window to 80 percent.
        wlp.dimAmount = 0.8f;
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Changes to the attributes object apply only after they are written back to the window.
        window.setAttributes(wlp);
        getDialog().getWindow().setLayout(width, height);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        // Block back button
        getDialog().setCancelable(false);
    }
}
