/*
 * Shows a sliding popup that lists the game variants from GameListCache accepted by
 * Game.isSupported. A help button opens the how-to-play HTML page in an HtmlInfo dialog. Tapping a
 * row logs the choice, broadcasts a start-new-game intent carrying the chosen GameItem and closes
 * the popup. The adapter fills itself on construction and attaches the fragment's click listener
 * to each AdapterItem row it returns. Registration with Utils.setPopupDialog, the close broadcast
 * and the window sizing follow the same pattern as the other popups.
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
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.spider.AdapterItem;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.adapters.AbsBaseAdapter;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.FontHelper;

import java.util.HashMap;

public class GameList extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup container, Bundle savedInstanceState) {
        View v = lf.inflate(R.layout.dialog_gamelist, container);
        TextView t = (TextView) v.findViewById(R.id.dialog_title);
        t.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView btnHelp = (TextView)v.findViewById(R.id.help);
        btnHelp.setTypeface(FontHelper.getHelveticaNeueMedium());
        btnHelp.setOnClickListener( l-> {
            // Arguments the HtmlInfo dialog receives: the asset path of the page and its title
            // text.
            Bundle args = new Bundle();
            args.putString("filename", "html/howtoplay/HowToPlaySpider.html");
            args.putString("title", getString(R.string.how_to_play));
            // Logged with no parameters.
            QuabetraApp.logEvent("helpSelectionScreen", null);
            HtmlInfo dlg = new HtmlInfo();
            dlg.setArguments(args);
            // Shown through the activity's fragment manager rather than as a child of this dialog;
            // this popup is not dismissed by the help tap, so it stays open underneath.
            dlg.show(getActivity().getSupportFragmentManager(), "help");
        });

        ListView lv = (ListView)v.findViewById(R.id.listview_content);
        // The adapter's items are loaded in its constructor, so they exist before setListView is
        // called; no reference to the adapter is kept.
        new GameListAdapter().setListView(lv);
        Utils.setPopupDialog(this);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        if (getActivity()!=null) {
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        }
        super.onDismiss(dialog);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Uses the slide animation, unlike the fade used by the info popups.
        dlg.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 320x520 dp by default and 480x760 on tablets. Large layouts keep the 320 width with 540
        // height in portrait; in landscape on large or normal layouts, the height is the screen
        // height minus 30 dp.
        int w = Utils.getDIP(320);
        int h = Utils.getDIP(520);

        if (Utils.isTabletLayout()) {
            w = Utils.getDIP(480);
            h = Utils.getDIP(760);
        } else if (Utils.isLargeLayout()) {
            if (!Utils.isLandscape()) {
                h = Utils.getDIP(540);
            } else {
                h = getScreenHeight() - Utils.getDIP(30);
            }
        } else {
            if (Utils.isLandscape()) {
                h = getScreenHeight() - Utils.getDIP(30);
            }
        }
        getDialog().getWindow().setLayout(w, h);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

    /**
     * Shared by all rows; the GameItem is read back from the row view's tag, and rows whose tag is
     * not a GameItem are ignored.
     */
    View.OnClickListener mOnClickGame = v -> {
        // Errors while logging, broadcasting or dismissing are reported and not rethrown, so a
        // failed tap does not crash.
        try {
            if (v.getTag() instanceof GameItem) {
                GameItem item = (GameItem)v.getTag();
                HashMap<String, String> params = new HashMap<>();
                // The item's description goes into the analytics event under the "game" key.
                params.put("game", item.getDesc());
                QuabetraApp.logEvent("gameSelected", params);

                // The broadcast carries the chosen item in its "gameitem" extra, and the popup
                // closes after sending it.
                Intent intStartGame = new Intent("com.quabetra.spider.start_new_game");
                intStartGame.putExtra("gameitem", item);
                getActivity().sendBroadcast(intStartGame);

                dismiss();
            }
        }
        catch (Exception e) {
            Debugging.reportError(e);
        }
    };

    /**
     * Declared as an inner class so getView can reach the fragment's mOnClickGame listener.
     */
    class GameListAdapter extends AbsBaseAdapter {

        public GameListAdapter() {
            update();
        }

        @Override
        public void update() {
            // Clears first so repeated update calls rebuild the list rather than appending
            // duplicates.
            clear();

            //add all supported games
            int totGames = GameListCache.getInstance().size();
            // Walks the cache by index and keeps only supported game types in cache order; an
            // empty cache yields an empty list.
            for (int i=0; i<totGames; i++) {
                GameItem gi = GameListCache.getInstance().getItem(i);
                if (Game.isSupported(gi.getGameType())) {
                    mItems.add(gi);
                }
            }
            // Notifies the attached list that the item set has changed.
            notifyDataSetChanged();
        }

        @Override
        public String TAG() {
            return "GameListAdapter";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // AdapterItem rows build their own view and get the shared click listener; other items
            // fall back to the base adapter's view with no listener.
            Object item = getItem(position);
            if (item instanceof AdapterItem) {
                View v = ((AdapterItem)item).getView(convertView, parent);
                v.setOnClickListener(mOnClickGame);
                return v;
            }
            return super.getView(position, convertView, parent);
        }

    }

}
