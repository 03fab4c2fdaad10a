/*
 * Shows a blocking dialog that uploads the player's solitaire stats when its button is first
 * tapped and closes when it is tapped again. The first tap swaps in the syncing texts, starts a
 * spinner and runs PostSolitaireStats on a new thread. Its listener then shows either an error or
 * a finished message. mNextClicked picks which of the two tap actions runs, and mCanceled tells a
 * late listener call to leave the views alone. The dialog registers itself with
 * Utils.setPopupDialog while shown, then clears that and broadcasts a popup-closed intent on
 * dismissal.
 */
package com.quabetra.spider.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.PostSolitaireStats;
import com.quabetra.spider.server.ServerBase;

import java.net.HttpURLConnection;

public class SyncStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    private View mRootView;
    /**
     * False until the first tap; after that, every tap of the same button dismisses instead of
     * starting another upload.
     */
    private boolean mNextClicked = false;
    /**
     * Set by the dismissing tap so that a server reply arriving after the dialog closed returns
     * early without touching its views.
     */
    private boolean mCanceled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_syncstats, container);
        boolean soundOn = Preferences.isSoundEnabled();

        final TextView title = mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        final TextView message = mRootView.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());

        final TextView button = mRootView.findViewById(R.id.button);
        button.setSoundEffectsEnabled(soundOn);
        button.setTypeface(FontHelper.getHelveticaNeueMedium());

        button.setOnClickListener(v -> {
            if (!mNextClicked) {
                mNextClicked = true;

                title.setText(R.string.statssync_sync_title);
                message.setText(R.string.statssync_sync_message);
                button.setText(R.string.cancel);

                // Start the spinning image
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
                // Repeats forever; it is never cancelled, and the listener hides it by clearing
                // the spinner's image instead.
                rotation.setRepeatCount(Animation.INFINITE);

                final ImageView spinner = mRootView.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);
                spinner.startAnimation(rotation);

                // The upload runs off the main thread, and only one thread is ever started because
                // mNextClicked is set before this point.
                Thread thread = new Thread(new PostSolitaireStats(new SimpleHttpListener() {
                    @Override
                    public void onFinishedProgress(ServerBase caller, int httpStatus) {
                        if (mCanceled)
                            return;

                        spinner.setImageBitmap(null);
                        if (caller.isResponseError()) {
                            String s = caller.getResponeString();
                            // An error with no response body falls back to the status code, so 500
                            // gives "500: Internal server error" while 404 gives just "404: ".
                            if (TextUtils.isEmpty(s)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(httpStatus).append(": ");
                                if (httpStatus == HttpURLConnection.HTTP_INTERNAL_ERROR)
                                    sb.append("Internal server error");
                                s = sb.toString();
                            }
                            title.setText("Error");
                            message.setText(s);

                            button.setText(R.string.continue_text);
                        }
                        else {
                            title.setText(R.string.statssync_finished_title);
                            // Fills the "{playername}" placeholder of the finished message with
                            // the current username.
                            String msg = getString(R.string.statssync_finished_message).replace("{playername}", Utils.getUsername());
                            message.setText(msg);

                            button.setText(R.string.done);
                        }
                    }
                }));
                thread.start();
            }
            else {
                // Reached by a tap on Cancel while syncing, or on Continue or Done after the
                // result; in every case the pending listener call is silenced.
                if (!mCanceled) {
                    mCanceled = true;
                }

                dismissAllowingStateLoss();
            }
        });

        // Paired with the null reset in onDismiss.
        Utils.setPopupDialog(this);
        return mRootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        // The fragment may already be detached from its activity here, so the broadcast is sent
        // only when an activity exists.
        if (getActivity() != null)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes are in dp: 320 by 360 on phones and 480 by 460 in the tablet layout, converted to
        // pixels by Utils.getDIP.
        int width = Utils.getDIP(320.0);
        int height = Utils.getDIP(360.0);

        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480.0);
            height = Utils.getDIP(460.0);
        }
        getDialog().getWindow().setLayout(width, height);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches and the back button are both disabled, so the dialog's own button is the
        // only way to close it.
        getDialog().setCanceledOnTouchOutside(false);

        // Block back button
        getDialog().setCancelable(false);
    }
}
