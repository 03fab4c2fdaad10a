/*
 * Shows a preview popup for a deal. When the arguments carry a winning deal, it shows the deal id
 * and the fewest-moves and shortest-time record; otherwise it shows a generic random-deal message
 * and hides the id row. Done and Redeal both dismiss the popup, and Redeal and the preview
 * checkbox also report to the optional listener held in dialogCallback. While shown, the fragment
 * is registered through Utils.setPopupDialog; onDismiss clears that and broadcasts that the popup
 * closed. onActivityCreated sizes the window after the view is built and uses a shorter height
 * when no deal was passed.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.WinningDeal;
import com.quabetra.spider.helper.FontHelper;

public class DealPreview extends BaseDialogFragment<DealPreview.DealPreviewListener> {
    /**
     * Set in onCreateView from the "winning-deal" argument and read again in onActivityCreated to
     * pick the height, so it must be assigned before sizing runs; null means a random deal.
     */
    private WinningDeal mDeal;

	@Override
	public View onCreateView(LayoutInflater lf, ViewGroup container, Bundle savedInstanceState) {
		View v = lf.inflate(R.layout.dialog_dealpreview, container);

        TextView dlgTitle = (TextView)v.findViewById(R.id.dialog_title);
        dlgTitle.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView btnDone = (TextView)v.findViewById(R.id.done);
        btnDone.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Only dismisses; nothing is reported to the listener.
        btnDone.setOnClickListener( l -> {
            dismissAllowingStateLoss();
        });

        TextView btnRedeal = (TextView)v.findViewById(R.id.redeal);
        btnRedeal.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Dismisses first, then asks the listener for a new deal; with no listener attached it
        // only closes.
        btnRedeal.setOnClickListener(l -> {
            dismissAllowingStateLoss();
            if (dialogCallback!=null)
            	dialogCallback.onRedeal();
        });

        CheckBox cbDealpreview = (CheckBox)v.findViewById(R.id.cb_dealpreview);
        cbDealpreview.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Forwards every toggle, including unchecking, so the listener always sees the current
        // checkbox state.
        cbDealpreview.setOnCheckedChangeListener((buttonView, isChecked) -> {
        	if (dialogCallback!=null) {
        		dialogCallback.onDealPreviewChanged(isChecked);
            }
        });
        // Fallback used only when there are no arguments; when arguments exist, the "game-name"
        // value replaces it.
        String gameName = "FreeCell";
        if (getArguments()!=null) {
            mDeal = getArguments().getParcelable("winning-deal");
            gameName = getArguments().getString("game-name");
        }
        else {
            mDeal = null;
        }
        if (mDeal!=null) {
            // Splits the seconds into an m:ss string; for example, 125 gives 2 minutes and 5
            // seconds, formatted "2:05", and 45 gives "0:45".
            int totalTime = mDeal.getShortestWinningTime();
            int totalMinutes = totalTime / 60;
            int totalSeconds = totalTime - totalMinutes*60;
            StringBuilder time = new StringBuilder();
            if (totalMinutes>0) {
                time.append(totalMinutes);
                time.append(":");
            }
            else {
                time.append("0:");
            }
            // Pads single-digit seconds so 65 seconds reads "1:05", not "1:5".
            if (totalSeconds<10) {
                time.append("0");
            }
            time.append(totalSeconds);

            TextView dealId = (TextView)v.findViewById(R.id.deal_id);
            dealId.setTypeface(FontHelper.getHelveticaNeueMedium());
            // The string resource holds {gamename} and {dealid} placeholders, filled by plain text
            // replacement.
            String dealIdText = getString(R.string.winningdeal_dealid).replace("{gamename}", gameName);
            dealIdText = dealIdText.replace("{dealid}", Integer.toString(mDeal.getDealId()));
            dealId.setText(dealIdText);

            TextView dealMessage = (TextView)v.findViewById(R.id.deal_message);
            dealMessage.setTypeface(FontHelper.getHelveticaNeueMedium());
            // Fills {moves} with the fewest winning moves and {time} with the m:ss text built
            // above.
            String dealMessageText = getString(R.string.winningdeal_preview_message).replace("{moves}", Integer.toString(mDeal.getFewestWinningMoves()));
            dealMessageText = dealMessageText.replace("{time}", time.toString());
            dealMessage.setText(dealMessageText);
        }
        else {
            TextView dealMessage = (TextView)v.findViewById(R.id.deal_message);
            dealMessage.setTypeface(FontHelper.getHelveticaNeueMedium());
            dealMessage.setText(R.string.randomdeal_preview_message);
            // GONE rather than INVISIBLE, so the id row takes no space in the layout.
            View dealId = v.findViewById(R.id.deal_id);
            dealId.setVisibility(View.GONE);
        }
        // Registers this fragment as the current popup; onDismiss resets it to null.
        Utils.setPopupDialog(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Sets the fade animation on the window attributes before the dialog is shown.
		dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the popup registration, then tells the activity the popup closed; the broadcast
		// is skipped if the fragment is no longer attached.
		Utils.setPopupDialog(null);
		if (getActivity()!=null) {
			getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sizes are dp converted to pixels: 320x340 on phones and 480x480 on tablets. A random
		// deal changes only the height, to 300 on phones or 400 on tablets.
		int w = Utils.getDIP(320);
		int h = Utils.getDIP(340);

		if (Utils.isTabletLayout()) {
			w = Utils.getDIP(480);
			h = Utils.getDIP(480);
		}

		if (mDeal==null) {
            h = Utils.isTabletLayout() ? Utils.getDIP(400) : Utils.getDIP(300);
		}

		getDialog().getWindow().setLayout(w, h);
		// A transparent window background means only the layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}

	/**
	 * Callbacks the host supplies to receive redeal requests and checkbox changes.
	 */
	public interface DealPreviewListener {

	    void onRedeal();
        void onDealPreviewChanged(boolean bDealPreview);
    }
}
