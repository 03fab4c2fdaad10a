/*
 * Preview notice about random deals, shown in the dialog_winningdeal layout with its deal id view
 * removed. Its Done button dismisses the dialog. Like NewGame, it registers through
 * Utils.setPopupDialog while open. On every dismissal it clears that registration and broadcasts
 * popup_closed to the activity.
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

public class RandomDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_winningdeal, container);

        // Fonts
        TextView title = rootView.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        title.setText(R.string.randomdeal_title);

        TextView done = rootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        // dismiss() still routes through onDismiss, so the broadcast is sent.
        done.setOnClickListener(v -> dismiss());

        // GONE removes the deal id from the layout, leaving the title, message and Done.
        rootView.findViewById(R.id.deal_id).setVisibility(View.GONE);

        TextView details = rootView.findViewById(R.id.deal_message);
        details.setTypeface(FontHelper.getHelveticaNeueMedium());
        details.setText(R.string.randomdeal_preview_message);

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
        // Cleared before broadcasting; no broadcast is sent once the fragment has lost its
        // activity.
        Utils.setPopupDialog(null);
        if (getActivity() != null)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 320 by 240 dip on phones, 480 by 340 on tablet layouts, larger than the other dialogs
        // here.
        int width = Utils.getDIP(320.0);
        int height = Utils.getDIP(240.0);

        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480.0);
            height = Utils.getDIP(340.0);
        }
        getDialog().getWindow().setLayout(width, height);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps and the back key close it, which runs onDismiss.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
