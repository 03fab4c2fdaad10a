/*
 * Shows a modal spinner while it downloads winning deals for the "gametype" argument, first
 * refreshing the deal configuration when it is missing or stale. Each request runs on its own
 * thread and reports back to onFinishedProgress, which chains the configuration step into the
 * deals request. When the deals arrive it sends the dealsloaded broadcast and dismisses itself. On
 * a server error it shows a Message dialog targeting this fragment and dismisses itself; clicking
 * a button in that message sends the random_deal broadcast.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.server.HttpRequestListener;
import com.quabetra.spider.server.RequestDealConfig;
import com.quabetra.spider.server.RequestWinningDeals;
import com.quabetra.spider.server.ServerBase;

public class LoadWinningDeals extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener, HttpRequestListener {
    
    /**
     * Read once from the arguments and used for the deals request, whether it starts directly or
     * after the configuration step.
     */
    private int mGameType;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pick up arguments
        mGameType = getArguments().getInt("gametype");
        
        // Inflate XML views
        View view = inflater.inflate(R.layout.dialog_loadwinningdeals, container);
        
        // Customize the fonts
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        
        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setTypeface(FontHelper.getHelveticaNeueMedium());
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());
        
        // Start the spinning animation
        Animation rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
        // The spinner turns until the dialog is dismissed.
        rotationAnimation.setRepeatCount(Animation.INFINITE);
        view.findViewById(R.id.spinner).startAnimation(rotationAnimation);
        
        // See if we need to download a new deal config by looking
        // at the stored time between now and the TTL setting
        long now = System.currentTimeMillis();
        long lastDealConfig = Utils.getSimplePref("last-deal-config", 0L);
        int ttl = Preferences.getWinningDealsTtl();
        // Example: a configuration stored at time 1,000,000 with a ttl of 3,600,000 is fetched
        // again once the millisecond clock passes 4,600,000. A stored value of 0 means it was
        // never fetched.
        if (lastDealConfig == 0 || lastDealConfig + ttl < now) {
            // This download happens in background
            RequestDealConfig dealConfig = new RequestDealConfig(this);
            new Thread(dealConfig).start();
        } else {
            RequestWinningDeals winningDeals = new RequestWinningDeals(mGameType, this);
            new Thread(winningDeals).start();
        }
        
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // Apply fade animation on windows show and hide
        dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        
        return dialog;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Make the window size independed on screen orientation
        int maxWidth = Utils.getDIP(320);
        int maxHeight = Utils.getDIP(280);
        // Fixed at 320 by 280dp whatever the orientation. Because it cannot be cancelled, the only
        // ways out are the Cancel button, an error or finished loading.
        getDialog().getWindow().setLayout(maxWidth, maxHeight);
        
        // Set background to a transparent shade
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // Don't close dialog when touched outside
        getDialog().setCanceledOnTouchOutside(false);
        
        // Don't let the back key close the dialog
        getDialog().setCancelable(false);
    }
    
    @Override
    public void onFinishedProgress(ServerBase server, int responseCode) {
        // Replies that arrive after the dialog is gone are ignored.
        if (getActivity() == null || !isAdded())
            return;
        if (server.isResponseError()) {
            if (getActivity() != null) {
                // The error text goes into the message's arguments, and this fragment is set as
                // its target so that onButtonClicked receives its button clicks.
                Message message = Message.newInstance(0);
                Bundle args = message.getArguments();
                // If the message has no argument bundle, no error is shown, but this dialog is
                // still dismissed.
                if (args != null) {
                    args.putString("message", getString(R.string.loadwinningdeals_error_message));
                    message.setTargetFragment(LoadWinningDeals.this, 0);
                    message.show(getActivity().getSupportFragmentManager(), "message");
                }
            }
            dismissAllowingStateLoss();
            return;
        }

        /***
         * Sequence is as follows
         * 
         * 1. Download deal configuration -> set preference and call next step 
         * 2. Download winning deals -> broadcast that the deals are loaded and close this popup
         */
        if (server instanceof RequestDealConfig) {
            // The timestamp is saved only after a successful configuration download, so a failed
            // one is tried again on the next open.
            Utils.setSimplePref("last-deal-config", System.currentTimeMillis());
            // Step two starts on another thread and comes back to this method as a
            // RequestWinningDeals reply.
            new Thread(new RequestWinningDeals(mGameType, this)).start();
        } else if (server instanceof RequestWinningDeals) {
            if (getActivity() != null) {
                // The game screen learns through this broadcast that new deals are ready; the
                // dialog closes only after it is sent.
                getActivity().sendBroadcast(new Intent("com.quabetra.spider.dealsloaded"));
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * No work is done when a request starts; the spinner is already running from onCreateView.
     */
    @Override
    public void onStartProgress(ServerBase server) {
    }
    
    /**
     * The button id and index are ignored, so any button in the error message asks for a random
     * deal.
     */
    @Override
    public void onButtonClicked(int id, int buttonIndex) {
        // Uses the application context because this fragment dismisses itself right after showing
        // the error.
        QuabetraApp.getAppContext().sendBroadcast(new Intent("com.quabetra.spider.random_deal"));
    }
    
}
