/*
 * Shows a full-screen win splash and plays the spider win sound, then after 3 seconds a posted
 * runnable moves on and dismisses the splash. If the game is no longer active, it marks the board
 * animation as interrupted. Otherwise it runs a board winning animation when that is enabled, or
 * opens the winning stats directly. Tapping the splash cancels the pending runnable and goes
 * straight to stats. The runnable is also removed in onDestroyView, so it cannot fire against a
 * torn-down view.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.activity.AbsBaseActivity;
import com.quabetra.spider.data.Preferences;

public class YouWon extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    private static final String TAG = "YouWon";

    /**
     * A field, so the same instance can be posted in onCreateView and removed on tap or destroy.
     */
    private final Runnable mShowAnimationRunnable = () -> {
        try {
            if (!QuabetraApp.isGameActive()) {
                Debugging.d(TAG, "Game not active. Ignore animation...");
                QuabetraApp.getGameBoard().setAnimationInterrupted();
            } else if (Preferences.isWinningAnimationEnabled()) {
                // Used when no sequence preference is set.
                int animationid = 1;

                // Cycles through a comma-separated list of animation ids, storing the next index
                // and wrapping to 0 after the last. With "3,1,2" and a stored index of 2, this
                // uses 2 and stores 0, so the next win uses 3.
                String sequence = Utils.getSimplePref("winAnimationSequence", null);
                if (!Utils.isNullOrEmpty(sequence)) {
                    String[] strSequence = sequence.split(",");
                    int animationSequenceIndex = Utils.getSimplePref("animationIndex", 0);
                    if (animationSequenceIndex < strSequence.length - 1) {
                        Utils.setSimplePref("animationIndex", animationSequenceIndex + 1);
                    } else {
                        Utils.setSimplePref("animationIndex", 0);
                    }
                    animationid = Utils.ParseInteger(strSequence[animationSequenceIndex]);
                }

                QuabetraApp.getGameBoard().doWinningAnimation(animationid);
            } else {
                QuabetraApp.doWinningStats((AbsBaseActivity) getActivity());
            }
            // Dismisses in all three branches, unless an exception was reported first.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_youwon, container);
        view.setOnClickListener(__ -> {
            try {
                // Removing the pending runnable first stops it from also starting an animation or
                // a second stats dialog.
                QuabetraApp.removeRunnable(mShowAnimationRunnable);
                dismissAllowingStateLoss();
                QuabetraApp.doWinningStats((AbsBaseActivity) getActivity());
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        });
        // Posting once per view creation also restarts the 3-second wait when the view is
        // recreated.
        QuabetraApp.postRunnable(mShowAnimationRunnable, 3000);
        Utils.playSound(R.raw.win_spider);
        return view;
    }

    @Override
    public void onDestroyView() {
        QuabetraApp.removeRunnable(mShowAnimationRunnable);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            int width = getScreenWidth();
            int height = getScreenHeight();
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
            // The splash can't be cancelled by back or an outside touch, only by a tap or the
            // timed runnable.
            getDialog().setCancelable(false);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

}
