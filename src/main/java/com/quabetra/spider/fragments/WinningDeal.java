/*
 * Shows the record for one winning deal, taken from the fragment arguments. A game name under
 * "game-name" and a parcelable deal under "winning-deal" fill the templated deal-id and message
 * texts. When no deal is given, those two texts keep whatever the layout holds. While shown, the
 * dialog is registered with Utils.setPopupDialog, and on dismissal it clears that and broadcasts a
 * popup-closed intent.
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

public class WinningDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_winningdeal, container);

        // Fonts
        TextView title = rootView.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView done = rootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> dismiss());

        // The fragment must be created with an arguments bundle, because both reads assume one
        // exists.
        String gameName = getArguments().getString("game-name");
        com.quabetra.spider.data.WinningDeal deal = getArguments().getParcelable("winning-deal");
        if (deal != null) {
            int seconds = deal.getShortestWinningTime();
            // Converts the shortest time in seconds to m:ss, so 125 gives mins 2 and secs 5, shown
            // as "2:05". 45 gives "0:45", and minutes are not capped, so 3725 gives "62:05".
            int mins = seconds / 60;
            int secs = seconds - (mins * 60);
            StringBuilder buf = new StringBuilder();
            if (mins > 0) {
                buf.append(mins).append(":");
            }
            else {
                buf.append("0:");
            }
            // Pads single-digit seconds so that 5 becomes "05".
            if (secs < 10) {
                buf.append("0");
            }
            buf.append(secs);

            TextView dealid = rootView.findViewById(R.id.deal_id);
            dealid.setTypeface(FontHelper.getHelveticaNeueMedium());
            // Fills the "{gamename}" and "{dealid}" placeholders of the deal-id template.
            String msg = getString(R.string.winningdeal_dealid).replace("{gamename}", gameName);
            msg = msg.replace("{dealid}", Integer.toString(deal.getDealId()));
            dealid.setText(msg);

            TextView details = rootView.findViewById(R.id.deal_message);
            details.setTypeface(FontHelper.getHelveticaNeueMedium());
            // Fills the "{moves}" placeholder with the fewest winning moves and "{time}" with the
            // formatted m:ss string built above.
            msg = getString(R.string.winningdeal_message).replace("{moves}", Integer.toString(deal.getFewestWinningMoves()));
            msg = msg.replace("{time}", buf.toString());
            details.setText(msg);
        }

        // Paired with the null reset in onDismiss.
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
        // The activity can be gone by dismissal time, so the broadcast is sent only when one
        // exists.
        if (getActivity() != null)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes are in dp: 320 by 240 on phones and 480 by 340 in the tablet layout.
        int width = Utils.getDIP(320.0);
        int height = Utils.getDIP(240.0);

        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480.0);
            height = Utils.getDIP(340.0);
        }
        getDialog().getWindow().setLayout(width, height);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
