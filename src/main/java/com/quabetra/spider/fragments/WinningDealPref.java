/*
 * Lets the user set a percentage from 0 to 100 with a seek bar, and saves each change to
 * "prefWinningDealPercentage" at once. The label reads as all winning deals at 100, all random at
 * 0, or "N% " plus the title in between. Reaching 0 also clears the active game type's
 * winning-deals cache. On dismissal, a nonzero percentage with an empty cache starts
 * RequestWinningDeals on a new thread. Then a "prefAllWinningDeals" change is always sent with the
 * current percentage.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.WinningDealsCache;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.server.RequestWinningDeals;

public class WinningDealPref extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_winningdealpref, container);

        // Fonts
        TextView title = mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView message = mRootView.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView message2 = mRootView.findViewById(R.id.message2);
        message2.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView percentage = mRootView.findViewById(R.id.winningdeal_percentage);
        percentage.setTypeface(FontHelper.getHelveticaNeueMedium());

        // Sets the starting label with the same three cases the listener uses, so a stored 35
        // shows "35% " followed by the title string.
        int percent = Preferences.getWinningDealPercentage();
        if (percent == 100) {
            TextView txt = mRootView.findViewById(R.id.winningdeal_percentage);
            txt.setText(getString(R.string.winningdeal_pref_alldeals));
        }
        else if (percent == 0) {
            TextView txt = mRootView.findViewById(R.id.winningdeal_percentage);
            txt.setText(getString(R.string.winningdeal_pref_allrandom));
        }
        else {
            TextView txt = mRootView.findViewById(R.id.winningdeal_percentage);
            txt.setText(percent + "% " + getString(R.string.winningdeal_pref_title));
        }

        // The listener is attached only after the starting progress is set, so opening the dialog
        // neither rewrites the preference nor clears the cache.
        SeekBar seekBar = mRootView.findViewById(R.id.seekbar);
        seekBar.setProgress(Preferences.getWinningDealPercentage());
        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes on every change, whether or not the user made it, so the stored value
                // always matches the bar.
                Utils.setSimplePref("prefWinningDealPercentage", progress);

                if (progress == 100) {
                    TextView txt = mRootView.findViewById(R.id.winningdeal_percentage);
                    txt.setText(getString(R.string.winningdeal_pref_alldeals));
                }
                else if (progress == 0) {
                    // Even passing through 0 while dragging empties the cached winning deals for
                    // the active game type. If the user then settles above 0, onDismiss finds the
                    // cache empty and fetches the deals again.
                    WinningDealsCache cache = WinningDealsCache.getInstance(GameCache.getInstance().getActiveGameType());
                    cache.clear();

                    TextView txt = mRootView.findViewById(R.id.winningdeal_percentage);
                    txt.setText(getString(R.string.winningdeal_pref_allrandom));
                }
                else {
                    TextView txt = mRootView.findViewById(R.id.winningdeal_percentage);
                    txt.setText(progress + "% " + getString(R.string.winningdeal_pref_title));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mRootView.findViewById(R.id.done).setOnClickListener(view -> dismiss());

        return mRootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        int percentage = Preferences.getWinningDealPercentage();
        // At 0 no fetch is made, because only random deals are wanted.
        if (percentage > 0) {
            int activeGameType = GameCache.getInstance().getActiveGameType();
            // The request runs only when the active game type has no cached winning deals, so an
            // unchanged cache is not fetched twice.
            if (!WinningDealsCache.getInstance(activeGameType).hasWinningDeals()) {
                // No winning deals cached for this game type, request them
                Thread thread = new Thread(new RequestWinningDeals(activeGameType, null));
                thread.start();
            }
        }

        // Sent on every dismissal, even if the percentage did not change.
        Preferences.notifyChange("prefAllWinningDeals", percentage);
        super.onDismiss(dialog);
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

        // Sizes are in dp: 320 by 340 on phones and 480 by 460 in the tablet layout.
        int width = Utils.getDIP(320.0);
        int height = Utils.getDIP(340.0);

        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480.0);
            height = Utils.getDIP(460.0);
        }
        getDialog().getWindow().setLayout(width, height);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog can be closed by the back button or a touch outside, and onDismiss still runs
        // its fetch and notify steps in those cases.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
