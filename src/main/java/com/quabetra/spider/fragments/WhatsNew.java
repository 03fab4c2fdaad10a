/*
 * Shows a fixed-size dialog with a title, a message and a Done button, which dismisses it. The
 * dialog fades in and out, and the back button or a touch outside also closes it.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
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

public class WhatsNew extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_whatsnew, container);

        // Fonts
        TextView title = rootView.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView message = rootView.findViewById(R.id.dialog_message);
        // The message uses the same bold face as the title.
        message.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView done = rootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> dismissAllowingStateLoss());

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Width and height are given in dp and converted once below: 320 by 240 on phones, 480 by
        // 450 in the tablet layout.
        int width = 320;
        int height = 240;
        if (Utils.isTabletLayout()) {
            width = 480;
            height = 450;
        }
        getDialog().getWindow().setLayout(Utils.getDIP(width), Utils.getDIP(height));

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the welcome and sync dialogs, this one can be closed with the back button or by
        // touching outside.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
