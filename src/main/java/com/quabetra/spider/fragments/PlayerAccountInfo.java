/*
 * Informational dialog with a title, a message and a single Done button that dismisses it, on the
 * shared dialog_message layout. Unlike NewGame, it neither registers as the popup nor broadcasts
 * on dismissal.
 */
package com.quabetra.spider.fragments;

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

public class PlayerAccountInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    /**
     * Resource ids read in onCreateView; a subclass can assign other texts before the view is
     * built.
     */
    protected int mTitleId = R.string.playeraccount_info_title;
    protected int mMessageId = R.string.playeraccount_info_message;

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup container, Bundle savedInstanceState) {
        View v = lf.inflate(R.layout.dialog_message, container);

        TextView t = v.findViewById(R.id.dialog_title);
        t.setTypeface(FontHelper.getHelveticaNeueBold());
        t.setText(mTitleId);

        t = v.findViewById(R.id.dialog_message);
        t.setTypeface(FontHelper.getHelveticaNeueMedium());
        t.setText(mMessageId);

        t = v.findViewById(R.id.button1);
        t.setTypeface(FontHelper.getHelveticaNeueMedium());
        t.setText(R.string.done);
        t.setOnClickListener(l -> dismissAllowingStateLoss());

        // Set to GONE rather than hidden, so the unused second button takes no room.
        v.findViewById(R.id.button2).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 300 by 340 dip on phones, 400 by 400 on tablet layouts; a tap outside or the back key
        // closes it.
        int w = Utils.getDIP(300);
        int h = Utils.getDIP(340);

        if (Utils.isTabletLayout()) {
            w = Utils.getDIP(400);
            h = Utils.getDIP(400);
        }

        getDialog().getWindow().setLayout(w, h);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

}
