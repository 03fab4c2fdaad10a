/*
 * Shows a bottom-anchored dialog that lists the active game's statistics in grouped sections, with
 * a leaderboards button, a done button and a reset option. onCreateView takes the stats object,
 * game type and ended flag from the game cache's active game, then builds a StatsAdapter that
 * turns those stats into rows. When stats sync is enabled, a background request merges server
 * stats into the same field and calls the adapter's update again. Resetting stats also goes
 * through that field and update, so both paths refresh the list the same way. Dismissing the
 * dialog sends a popup-closed broadcast unless the game had already ended when it opened.
 */
package com.quabetra.spider.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.spider.AdapterItem;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.adapters.AbsBaseAdapter;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.SyncManager;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.GetSolitaireStats;
import com.quabetra.spider.server.ServerBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    
    /**
     * Assigned near the end of onCreateView; the sync callback and the reset button both call
     * update on it to rebuild every row from mStats.
     */
    private StatsAdapter mAdapter;
    
    /**
     * Stats object taken from the active game's item; the server merge and the reset act on it
     * through this field, and StatsAdapter.update reads it each time it rebuilds.
     */
    private com.quabetra.spider.data.GameStats mStats;
    
    /**
     * Keys the "synced-" timestamp preference and selects which stats are fetched from, and
     * deleted on, the server.
     */
    private int mGameType;
    
    /**
     * Captured once when the view is created and not refreshed; onDismiss reads it to decide
     * whether to send the popup-closed broadcast.
     */
    private boolean mIsEnded;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_stats, container);

        // Read stats from the cache
        mStats = GameCache.getInstance().getActiveGame().getGameItem().getStats();
        // Game type and ended state are read at creation time only, so later changes to the active
        // game are not reflected in this dialog.
        mGameType = GameCache.getInstance().getActiveGame().getGameItem().getGameType();
        mIsEnded = GameCache.getInstance().getActiveGame().isEnded();
        
        // See if the server has more recent stats for this game type
        if (Preferences.syncPlayerStatsEnabled()) {
            // Requests the server copy of this game type's stats; the listener below merges the
            // result into mStats.
            GetSolitaireStats getStats = new GetSolitaireStats(mGameType, new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int responseCode) {
                    // A late reply after the dialog is gone, or while the activity is finishing,
                    // or any server error leaves the local stats, the sync time and the list
                    // untouched.
                    if (getActivity() == null || !isAdded() || getActivity().isFinishing() || server.isResponseError())
                        return;
                    try {
                        GetSolitaireStats request = (GetSolitaireStats) server;
                        // A reply with no stats payload changes nothing, not even the last-synced
                        // time.
                        if (request.getGameStats() != null) {
                            // Remember when the stats were last synced
                            Utils.setSimplePref("synced-" + mGameType, System.currentTimeMillis());
                            
                            // Hopefully we have newer stats from the server...
                            mStats.fromJSON(request.getGameStats(), true);
                            mAdapter.update();
                        }
                    } catch (Exception e) {
                        // Any failure while merging or refreshing is reported here and goes no
                        // further, so a bad reply does not reach the dialog.
                        Debugging.reportError(e);
                    }
                }
            });
            // The request runs on a plain thread that is not tied to the fragment's lifecycle,
            // which is why the callback first checks that the fragment is still attached.
            new Thread(getStats).start();
        }
        
        // Hook up buttons
        TextView leaders = (TextView) view.findViewById(R.id.leaders);
        leaders.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Opens the leaderboards as a separate popup on top; this dialog stays open underneath.
        leaders.setOnClickListener(v -> new LeaderboardsFragment()
                .show(getActivity().getSupportFragmentManager(), "popup"));
        
        TextView done = (TextView) view.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Allowing state loss lets the done button close the dialog even after the activity has
        // saved its state.
        done.setOnClickListener(v -> dismissAllowingStateLoss());
        
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        
        ListView listView = (ListView) view.findViewById(R.id.listview_content);
        // Rows draw their own separators through Header and Footer items, so the list's default
        // divider and its touch highlight are both removed.
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(0));
        mAdapter = new StatsAdapter();
        mAdapter.setListView(listView);
        
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Apply slide animation on windows to move 
        // it up/down from the bottom of the screen
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        
        return dialog;
    }
    
    /**
     * Runs for every way the dialog closes, whether through the done button or the back key.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Send a broadcast to the game screen that
        // we've closed this dialog
        if (getActivity() != null && !mIsEnded)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Compute the dialog size different for each device type and orientation
        int maxWidth = Utils.getDIP(320);
        // Example: in portrait on a phone the window is 320dp wide and the screen height minus
        // 24dp. On an xlarge tablet in portrait it is 480dp wide and the height minus 48dp.
        int maxHeight = getScreenHeight();
        if (Utils.isPortrait())
            maxHeight -= Utils.getDIP(24);
        if (Utils.isTabletLayout()) {
            maxWidth = Utils.getDIP(480);
            if (Utils.isXLargeLayout() && Utils.isPortrait())
                maxHeight -= Utils.getDIP(24);
        }
        
        // Move the dialog to the bottom of the screen and set its width/height
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // Width and height are in pixels after getDIP converts them; the window is pinned to the
        // bottom edge.
        getDialog().getWindow().setLayout(maxWidth, maxHeight);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        // Don't close dialog when touched outside
        getDialog().setCanceledOnTouchOutside(false);
        
        // Implement the back key to close the dialog
        getDialog().setCancelable(true);
    }

    /**
     * The constructor builds the rows right away, so mStats must already be set when the adapter
     * is created, as it is in onCreateView.
     */
    class StatsAdapter extends AbsBaseAdapter {
        
        public StatsAdapter() {
            update();
        }
        
        /**
         * Clears and re-adds every row, creating new item objects, so the views those items cached
         * are dropped and rebuilt. The order is: the title, then each section as a Header, its
         * StatItems and a Footer, and finally the StatsFooter.
         */
        @Override
        public void update() {
            // Clear old items (if any)
            clear();
            
            // Grab some items first
            Game game = GameCache.getInstance().getActiveGame();
            
            // Construct the title item
            mItems.add(new StatsHeader(game.getDesc()));
            
            // Construct all stat sections
            mItems.add(new Header(getString(R.string.stats_plays)));
            // "%,d" adds the default locale's grouping separators, for example 12345 becomes
            // "12,345".
            mItems.add(new StatItem(getString(R.string.stats_games_played), String.format("%,d", mStats.gamesPlayed)));
            mItems.add(new StatItem(getString(R.string.stats_games_won), String.format("%,d", mStats.gamesWon)));
            // Losses are not stored but derived: 10 played with 4 won shows 6 lost.
            mItems.add(new StatItem(getString(R.string.stats_games_lost), String.format("%,d", mStats.gamesPlayed - mStats.gamesWon)));
            // Example: 4 won of 10 played gives 40.0, shown as "40.0%". With zero games played the
            // guard yields 0 and shows "0.0%" rather than dividing by zero.
            mItems.add(new StatItem(getString(R.string.stats_percent_won), String.format("%.1f", mStats.gamesPlayed > 0 ? ((float)mStats.gamesWon / (float)mStats.gamesPlayed) * 100f : 0f) + "%"));
            mItems.add(new StatItem(getString(R.string.stats_wins_without_undo), String.format("%,d", mStats.winsWithoutUndo)));
            mItems.add(new Footer());
            
            mItems.add(new Header(getString(R.string.stats_times)));
            mItems.add(new StatItem(getString(R.string.stats_total_time_played), Utils.formatTime(mStats.totalTimePlayedAll)));
            mItems.add(new StatItem(getString(R.string.stats_average_game_time), Utils.formatTime(mStats.averageGameTime)));
            mItems.add(new StatItem(getString(R.string.stats_average_win_time), Utils.formatTime(mStats.averageWinTime)));
            mItems.add(new StatItem(getString(R.string.stats_shortest_win_time), Utils.formatTime(mStats.shortestWinTime)));
            mItems.add(new StatItem(getString(R.string.stats_longest_win_time), Utils.formatTime(mStats.longestWinTime)));
            mItems.add(new Footer());
            
            mItems.add(new Header(getString(R.string.stats_moves)));
            mItems.add(new StatItem(getString(R.string.stats_fewest_winning_moves), String.format("%,d", mStats.fewestWinningMoves)));
            mItems.add(new StatItem(getString(R.string.stats_most_winning_moves), String.format("%,d", mStats.mostWinningMoves)));
            mItems.add(new Footer());
            
            mItems.add(new Header(getString(R.string.stats_streaks)));
            // The singular is used only when the streak is exactly 1. A streak type of 1 means
            // losses and any other value means wins, so 3 with type 0 shows "3 wins" and 0 shows
            // "0 wins".
            if (mStats.currentStreak == 1) {
                mItems.add(new StatItem(getString(R.string.stats_current_streak), String.format("%,d",
                        mStats.currentStreak) + (mStats.curStreakType == 1 ? " loss" : " win")));
            } else {
                mItems.add(new StatItem(getString(R.string.stats_current_streak), String.format("%,d",
                        mStats.currentStreak) + (mStats.curStreakType == 1 ? " losses" : " wins")));
            }
            mItems.add(new StatItem(getString(R.string.stats_longest_win_streak), String.format("%,d", mStats.longestWinStreak)));
            mItems.add(new StatItem(getString(R.string.stats_longest_loss_streak), String.format("%,d", mStats.longestLossStreak)));
            mItems.add(new Footer());

            mItems.add(new Header(getString(R.string.stats_dealpoints)));
            mItems.add(new StatItem(getString(R.string.stats_total_deal_points), String.format("%,d", mStats.currentRunningDealpoints)));
            mItems.add(new StatItem(getString(R.string.stats_average_deal_points), String.format("%,d", mStats.averageGameDealpoints)));
            mItems.add(new StatItem(getString(R.string.stats_best_deal_points), String.format("%,d", mStats.bestGameDealpoints)));
            mItems.add(new Footer());

            mItems.add(new Header(getString(R.string.stats_scores)));
            mItems.add(new StatItem(getString(R.string.stats_current_running_score), String.format("%,d", mStats.currentRunningScore)));
            mItems.add(new StatItem(getString(R.string.stats_higest_running_score), String.format("%,d", mStats.higestRunningScore)));
            mItems.add(new StatItem(getString(R.string.stats_lowest_running_score), String.format("%,d", mStats.lowestRunningScore)));
            mItems.add(new StatItem(getString(R.string.stats_average_game_score), String.format("%,d", mStats.averageGameScore)));
            mItems.add(new StatItem(getString(R.string.stats_best_game_score), String.format("%,d", mStats.bestGameScore)));
            mItems.add(new Footer());
            
            // The last row carries the sync status message and the reset button.
            mItems.add(new StatsFooter());
            
            // Tells the list to redraw after the rows are rebuilt.
            notifyDataSetChanged();
        }

        @Override
        public String TAG() {
            return "StatsAdapter";
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows that implement AdapterItem build their own views; anything else falls back to
            // the base adapter.
            Object item = getItem(position);
            if (item instanceof AdapterItem)
                return ((AdapterItem)item).getView(convertView, parent);
            return super.getView(position, convertView, parent);
        }
        
    }
    
    /**
     * Inflates its view once and returns that same view every time, ignoring convertView.
     */
    static class Footer implements AdapterItem {

        private View mView;
        
        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                mView = inflater.inflate(R.layout.view_pref_footer, null);
            }
            return mView;
        }
        
    }
    
    /**
     * Section title row; the font and text are applied only on the first inflate, and the cached
     * view is returned after that.
     */
    static class Header implements AdapterItem {

        private View mView;
        
        private final String mTitle;
        
        Header(String title) {
            mTitle = title;
        }
        
        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                mView = inflater.inflate(R.layout.view_stats_header, null);
                TextView title = (TextView) mView.findViewById(R.id.text);
                title.setTypeface(FontHelper.getHelveticaNeueBold());
                title.setText(mTitle);
            }
            return mView;
        }
        
    }

    /**
     * Top title row showing the game description, cached the same way as Header.
     */
    static class StatsHeader implements AdapterItem {

        private View mView;
        
        private final String mTitle;
        
        StatsHeader(String title) {
            mTitle = title;
        }
        
        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                mView = inflater.inflate(R.layout.view_stats_title, null);
                TextView title = (TextView) mView.findViewById(R.id.title);
                title.setTypeface(FontHelper.getHelveticaNeueMedium());
                title.setText(mTitle);
            }
            return mView;
        }
        
    }
    
    /**
     * Not static because it reads mGameType, mStats and mAdapter and calls the fragment's
     * getString and getActivity.
     */
    class StatsFooter implements AdapterItem {

        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // The sync message is worked out only when the view is first inflated. Every update
            // creates a new StatsFooter, so a finished sync or a reset shows a fresh timestamp.
            if (mView == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                mView = inflater.inflate(R.layout.view_stats_footer, null);
                
                // See if we need to display the sync date message
                if (Preferences.syncPlayerStatsEnabled()) {
                    TextView message = (TextView) mView.findViewById(R.id.stats_footer_message);
                    // A stored value of 0 means the stats were never synced. The sync callback
                    // sets this value when a server reply contains stats.
                    long synced = Utils.getSimplePref("synced-" + mGameType, 0L);
                    if (synced != 0) {
                        // Fills the {date} and {time} placeholders in the string resource with the
                        // month-day-year date and the 12-hour time with seconds, in the default
                        // locale.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");
                        Date date = new Date(synced);
                        message.setText(
                                getString(R.string.stats_footer_message_sync).
                                replace("{date}", dateFormat.format(date)).
                                replace("{time}", timeFormat.format(date)));
                    } else
                        message.setText(R.string.stats_footer_message_never);
                    
                    message.setTypeface(FontHelper.getHelveticaNeueMedium());
                }
                
                TextView reset = (TextView) mView.findViewById(R.id.reset_stats);
                reset.setTypeface(FontHelper.getHelveticaNeueMedium());
                reset.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // A confirmation dialog that cannot be cancelled, so only Yes or No closes
                        // it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.popup_resetstats_title);
                        builder.setMessage(R.string.popup_resetstats_message);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.yes), new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clear the statistics for this game
                                // and its entire derivative stats as well
                                if (Preferences.syncPlayerStatsEnabled()) {
                                    // Server-side deletion is asked for only when sync is on; the
                                    // local reset below happens either way.
                                    SyncManager.getInstance().deleteStats(mGameType);
                                }
                                
                                mStats.reset(true);
                                // Rebuilding shows the cleared values at once and also creates a
                                // new StatsFooter.
                                mAdapter.update();
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(getActivity().getString(R.string.no), new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            return mView;
        }

    }
    
    /**
     * Unlike the other row types, this one reuses recycled views. The id view_stat_item marks a
     * view as a stat row, so a recycled view from another row type is replaced rather than reused.
     */
    static class StatItem implements AdapterItem {

        private final String mTitle;
        
        private final String mValue;
        
        public StatItem(String title, String text) {
            mTitle = title;
            mValue = text;
        }
        
        @Override
        public View getView(View convertView, ViewGroup parent) {
            // Fonts are applied only when a view is inflated; a reused view keeps its fonts, and
            // only its two texts are replaced.
            if (convertView == null || convertView.getId() != R.id.view_stat_item) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.view_stats_item, null);
                convertView.setId(R.id.view_stat_item);
                ((TextView)convertView.findViewById(R.id.text)).setTypeface(FontHelper.getHelveticaNeueMedium());
                ((TextView)convertView.findViewById(R.id.value)).setTypeface(FontHelper.getHelveticaNeueMedium());
            }
            ((TextView)convertView.findViewById(R.id.text)).setText(mTitle);
            ((TextView)convertView.findViewById(R.id.value)).setText(mValue);
            return convertView;
        }

    }
    
}
