/*
 * Shows a breakdown of the active game's deal points: the total, a base value, the undo and
 * restart penalties, and the time and move bonuses. Each value is read from the Game returned by
 * GameCache and written as a plain integer into a fixed dialog layout. onActivityCreated then
 * sizes the window for phone or tablet layouts.
 */
package com.quabetra.spider.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.game.Game;

public class DealpointsInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup container, Bundle savedInstanceState) {
        View v = lf.inflate(R.layout.dialog_dealpoints_info, container);

        // Assumes an active game exists; every row below is read from it.
        Game g = GameCache.getInstance().getActiveGame();

        TextView t = (TextView) v.findViewById(R.id.total_text);
        t.setText(Integer.toString(g.getDealpoints()));

        t = (TextView) v.findViewById(R.id.row1_text);
        // The base row is computed here rather than read from the game: decks times 52 cards times
        // 10, so two decks show 1040.
        t.setText(Integer.toString(g.getNumDecks() * 52 * 10));

        t = (TextView) v.findViewById(R.id.row2_text);
        t.setText(Integer.toString(g.getUndoPenalty()));

        t = (TextView) v.findViewById(R.id.row3_text);
        t.setText(Integer.toString(g.getRestartPenalty()));

        t = (TextView) v.findViewById(R.id.row4_text);
        t.setText(Integer.toString(g.getTimeBonus()));

        t = (TextView) v.findViewById(R.id.row5_text);
        t.setText(Integer.toString(g.getMovesBonus()));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 300x376 dp by default and 380x462 on tablets; the large-layout branch sets the same
        // values as the default.
        int w = Utils.getDIP(300);
        int h = Utils.getDIP(376);

        if (Utils.isTabletLayout()) {
            w = Utils.getDIP(380);
            h = Utils.getDIP(462);
        }
        else if (Utils.isLargeLayout()) {
            w = Utils.getDIP(300);
            h = Utils.getDIP(376);
        }

        getDialog().getWindow().setLayout(w, h);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

}
