/*
 * Confirmation dialog for dealing a new game, built on the shared dialog_message layout. Cancel
 * only dismisses, while Deal calls the host's onStartNewGame and then dismisses. While the dialog
 * is open, the fragment is registered through Utils.setPopupDialog. Every dismissal clears that
 * registration and broadcasts popup_closed to the host activity. Size, fade animation, transparent
 * window and cancel-on-touch-outside are all set before the dialog appears.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.FontHelper;

public class NewGame extends BaseDialogFragment<NewGame.NewGameListener> {

    public interface NewGameListener {
        void onStartNewGame();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_message, container);

        TextView title = rootView.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        title.setText(R.string.newgame_title);

        TextView message = rootView.findViewById(R.id.dialog_message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        message.setText(R.string.newgame_message);

        TextView cancel = rootView.findViewById(R.id.button1);
        cancel.setTypeface(FontHelper.getHelveticaNeueMedium());
        cancel.setText(R.string.cancel);
        // Dismissing without the callback still runs onDismiss, so popup_closed is broadcast for
        // Cancel as well.
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());

        TextView deal = rootView.findViewById(R.id.button2);
        deal.setTypeface(FontHelper.getHelveticaNeueMedium());
        deal.setText(R.string.deal);
        deal.setOnClickListener(v -> {
            // ask for the new game before the dismiss's popup_closed resumes the ended game (which would replay it)
            if (dialogCallback != null)
                dialogCallback.onStartNewGame();
            dismissAllowingStateLoss();
        });

        // Recorded as the open popup until onDismiss clears it.
        Utils.setPopupDialog(this);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        // Sent on every way out (Cancel, Deal, the back key or an outside tap), after the
        // registration is cleared; skipped once the fragment has no activity.
        if (getActivity() != null)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 300 by 200 dip on phones, 400 by 260 on tablet layouts.
        int width = Utils.getDIP(300.0);
        int height = Utils.getDIP(200.0);
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(400.0);
            height = Utils.getDIP(260.0);
        }
        getDialog().getWindow().setLayout(width, height);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside or the back key closes the dialog, which also runs onDismiss.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
