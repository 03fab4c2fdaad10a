/*
 * Shows the end-of-game statistics dialog after a win. It reads the active game's stats from the
 * game cache and replaces each stored best with the deck's own per-deal record when that record is
 * nonzero. It fills a current and a best column, then bounces a star in turn for each category
 * where this game ties or beats the best. The new-deal and replay buttons send app broadcasts and
 * dismiss the dialog. The dialog registers itself with Utils.setPopupDialog on creation and clears
 * that in onDismiss, and the saved state keeps the win sound from replaying after recreation.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.FontHelper;

public class WinningStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    private View mRootView;

    /**
     * All view setup runs inside one try. Any Throwable is reported and skips the rest of the
     * setup, but the popup is still registered and mRootView is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            Utils.updateOrientationLock(getActivity(), false);
            mRootView = inflater.inflate(R.layout.dialog_winningstats, container);

            GameCache cache = GameCache.getInstance();
            Game activeGame = cache.getActiveGame();
            // Named in full to keep the data class apart from the GameStats dialog in this package
            // that the tap-here label opens. These stats supply the current-game values and the
            // fallback bests.
            com.quabetra.spider.data.GameStats gstats = activeGame.getGameItem().getStats();
            int shortestWinningTime = gstats.shortestWinTime;
            int fewestWinningMoves = gstats.fewestWinningMoves;
            int bestGameDealpoints = gstats.bestGameDealpoints;
            int bestGameScore = gstats.bestGameScore;
            // Defaults to true, so without a deck the best columns show the stats values rather
            // than "-".
            boolean winningDeal = true;
            if (activeGame != null && activeGame.getDeck() != null) {
                // A zero deck record counts as no record, so the stats value is kept. For example,
                // deck fewest moves 0 and stats 120 shows 120, while deck 95 shows 95.
                if (activeGame.getDeck().getShortestWinningTime() != 0)
                    shortestWinningTime = activeGame.getDeck().getShortestWinningTime();
                if (activeGame.getDeck().getFewestWinningMoves() != 0)
                    fewestWinningMoves = activeGame.getDeck().getFewestWinningMoves();
                if (activeGame.getDeck().getHighestWinningAltScore() != 0)
                    bestGameDealpoints = activeGame.getDeck().getHighestWinningAltScore();
                if (activeGame.getDeck().getHighestWinningScore() != 0)
                    bestGameScore = activeGame.getDeck().getHighestWinningScore();
                // When false, every best column shows "-" and the title shows the random-deal
                // text.
                winningDeal = activeGame.getDeck().isWinningDeal();
            }

            // Init the new deal button
            TextView newdeal = (TextView) mRootView.findViewById(R.id.newdeal);
            newdeal.setTypeface(FontHelper.getHelveticaNeueMedium());
            // The broadcast is sent before dismissing, while getActivity() still returns the host.
            newdeal.setOnClickListener(__ -> {
                getActivity().sendBroadcast(new Intent("com.quabetra.spider.start_new_game"));
                // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
                // if the host state was already saved.
                dismissAllowingStateLoss();
            });

            TextView replay = (TextView) mRootView.findViewById(R.id.replay);
            replay.setTypeface(FontHelper.getHelveticaNeueMedium());
            replay.setOnClickListener(__ -> {
                QuabetraApp.logEvent("winDialogReplayGame", null);
                getActivity().sendBroadcast(new Intent("com.quabetra.spider.replay_game"));
                dismissAllowingStateLoss();
            });

            // Set the title to Helvetica Bold
            ((TextView) mRootView.findViewById(R.id.title)).setTypeface(FontHelper.getHelveticaNeueBold());

            // Fill in value of what deal ID we won
            TextView dealid = (TextView) mRootView.findViewById(R.id.winningstats_dealid);
            dealid.setTypeface(FontHelper.getHelveticaNeueBold());
            // Only a winning deal with a deck gets its deal id in the title.
            if (!winningDeal || activeGame == null || activeGame.getDeck() == null) {
                dealid.setText(R.string.randomdeal_title);
            } else {
                dealid.setText(getString(R.string.winningstats_you_won_deal,
                        activeGame.getDeck().getDealId()));
            }

            // Make sure anyclick doesn't propagate through
            mRootView.setOnClickListener(v -> {
            });

            // Set the bold font for the labels
            ((TextView) mRootView.findViewById(R.id.winningstats_dealstats_label)).setTypeface(FontHelper.getHelveticaNeueBold());
            ((TextView) mRootView.findViewById(R.id.winningstats_current_label)).setTypeface(FontHelper.getHelveticaNeueBold());
            ((TextView) mRootView.findViewById(R.id.winningstats_best_label)).setTypeface(FontHelper.getHelveticaNeueBold());

            ((TextView) mRootView.findViewById(R.id.shortesttime_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView shortesttime_current = (TextView) mRootView.findViewById(R.id.shortesttime_current);
            shortesttime_current.setTypeface(FontHelper.getHelveticaNeueMedium());
            // The current column always shows this game's values from gstats, while the best
            // column shows the merged values.
            shortesttime_current.setText(Utils.formatTime(gstats.curTime));
            TextView shortesttime_best = (TextView) mRootView.findViewById(R.id.shortesttime_best);
            shortesttime_best.setTypeface(FontHelper.getHelveticaNeueMedium());
            if (winningDeal)
                shortesttime_best.setText(Utils.formatTime(shortestWinningTime));
            else
                shortesttime_best.setText("-");

            ((TextView) mRootView.findViewById(R.id.fewestmoves_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView fewestmoves_current = (TextView) mRootView.findViewById(R.id.fewestmoves_current);
            fewestmoves_current.setTypeface(FontHelper.getHelveticaNeueMedium());
            fewestmoves_current.setText(Integer.toString(gstats.curMoves));
            TextView fewestmoves_best = (TextView) mRootView.findViewById(R.id.fewestmoves_best);
            fewestmoves_best.setTypeface(FontHelper.getHelveticaNeueMedium());
            if (winningDeal)
                fewestmoves_best.setText(Integer.toString(fewestWinningMoves));
            else
                fewestmoves_best.setText("-");

            ((TextView) mRootView.findViewById(R.id.dealpoints_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView dealpoints_current = (TextView) mRootView.findViewById(R.id.dealpoints_current);
            dealpoints_current.setTypeface(FontHelper.getHelveticaNeueMedium());
            // "%,d" adds grouping separators for the default locale, for example 12345 becomes
            // "12,345" in English.
            dealpoints_current.setText(String.format("%,d", gstats.curDealpoints));
            TextView dealpoints_best = (TextView) mRootView.findViewById(R.id.dealpoints_best);
            dealpoints_best.setTypeface(FontHelper.getHelveticaNeueMedium());
            if (winningDeal)
                dealpoints_best.setText(String.format("%,d", bestGameDealpoints));
            else
                dealpoints_best.setText("-");

            ((TextView) mRootView.findViewById(R.id.bestscore_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView bestscore_current = (TextView) mRootView.findViewById(R.id.bestscore_current);
            bestscore_current.setTypeface(FontHelper.getHelveticaNeueMedium());
            bestscore_current.setText(String.format("%,d", gstats.curScore));
            TextView bestscore_best = (TextView) mRootView.findViewById(R.id.bestscore_best);
            bestscore_best.setTypeface(FontHelper.getHelveticaNeueMedium());
            if (winningDeal)
                bestscore_best.setText(String.format("%,d", bestGameScore));
            else
                bestscore_best.setText("-");

            ((TextView) mRootView.findViewById(R.id.all_stats_label)).setTypeface(FontHelper.getHelveticaNeueBold());
            ((TextView) mRootView.findViewById(R.id.games_won_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView gamesWon = (TextView) mRootView.findViewById(R.id.games_won);
            gamesWon.setTypeface(FontHelper.getHelveticaNeueMedium());
            gamesWon.setText(String.format("%,d", gstats.gamesWon));
            ((TextView) mRootView.findViewById(R.id.percent_won_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView pctGamesWon = (TextView) mRootView.findViewById(R.id.percent_won);
            pctGamesWon.setTypeface(FontHelper.getHelveticaNeueMedium());
            // Won over played as a percentage with one decimal, for example 7 won of 20 played
            // gives "35.0%".
            pctGamesWon.setText(String.format("%.1f", (float) gstats.gamesWon / (float) gstats.gamesPlayed * 100f) + "%");
            ((TextView) mRootView.findViewById(R.id.current_win_streak_label)).setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView curStreak = (TextView) mRootView.findViewById(R.id.current_win_streak);
            curStreak.setTypeface(FontHelper.getHelveticaNeueMedium());
            curStreak.setText(String.format("%,d", gstats.currentStreak));

            mRootView.findViewById(R.id.dealpoints_info).setOnClickListener(__ -> {
                new DealpointsInfo().show(getActivity().getSupportFragmentManager(), "popup");
            });

            // The "#" is a one-character placeholder that the ImageSpan over range 0 to 1 draws as
            // the game-center icon.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("#");
            // Falls back to a fixed description when there is no active game.
            String desc = activeGame != null ? activeGame.getDesc() : "Spider 1 Suit";
            sb.setSpan(new ImageSpan(getContext(), R.drawable.toolbutton_gamecenter_on), 0, 1, 0);
            sb.append(" Tap for complete ");
            sb.append(desc);
            sb.append(" stats.");
            TextView tv_tapHere = (TextView) mRootView.findViewById(R.id.tap_here);
            tv_tapHere.setTypeface(FontHelper.getHelveticaNeueMedium());
            tv_tapHere.setText(sb);
            tv_tapHere.setOnClickListener(__ -> {
                new GameStats().show(getActivity().getSupportFragmentManager(), "popup");
            });

            // Stars appear one after another, each 500 ms after the previous qualifying one. If
            // only time and score qualify, the time star shows at 500 ms and the score star at
            // 1000 ms.
            int delay = 500;

            int time = gstats.curTime;
            // Ties count as a best. Time and moves win when lower or equal, while dealpoints and
            // score use greater or equal.
            if (time <= shortestWinningTime) {
                QuabetraApp.postRunnable(() -> {
                    View iv = mRootView.findViewById(R.id.shortesttime_star);
                    iv.setVisibility(View.VISIBLE);
                    Utils.bounceView(iv, false);
                }, delay);
                delay += 500;
            }

            if (gstats.curMoves <= fewestWinningMoves) {
                QuabetraApp.postRunnable(() -> {
                    View iv = mRootView.findViewById(R.id.fewestmoves_star);
                    iv.setVisibility(View.VISIBLE);
                    Utils.bounceView(iv, false);
                }, delay);
                delay += 500;
            }

            if (gstats.curDealpoints >= bestGameDealpoints) {
                QuabetraApp.postRunnable(() -> {
                    View iv = mRootView.findViewById(R.id.dealpoints_star);
                    iv.setVisibility(View.VISIBLE);
                    Utils.bounceView(iv, false);
                }, delay);
                delay += 500;
            }

            // No delay increment follows because this is the last star.
            if (gstats.curScore >= bestGameScore) {
                QuabetraApp.postRunnable(() -> {
                    View iv = mRootView.findViewById(R.id.bestscore_star);
                    iv.setVisibility(View.VISIBLE);
                    Utils.bounceView(iv, false);
                }, delay);
            }

            // The sound plays only when enabled in preferences and not already played before a
            // recreation.
            boolean playWinningSound = Preferences.isSoundEnabled();
            if (savedInstanceState != null && savedInstanceState.getBoolean("sound-played"))
                playWinningSound = false;
            if (playWinningSound) {
                Utils.playSound(R.raw.win);
            }
        } catch (Throwable e) {
            Debugging.reportError(e);
        }

        // Runs even after a setup failure, so onDismiss always has a registration to clear.
        Utils.setPopupDialog(this);
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any saved state means this dialog was already shown, so a recreated onCreateView sees
        // the flag and stays silent.
        outState.putBoolean("sound-played", true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Fade in and out instead of the default window animation.
        dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The window fills the screen with a transparent background so the layout draws its
            // own panel.
            int width = getScreenWidth();
            int height = getScreenHeight();
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Neither back nor an outside touch closes it, so only the buttons dismiss the dialog.
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(false);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the registration made in onCreateView before the base dismissal runs.
        Utils.setPopupDialog(null);
        super.onDismiss(dialog);
    }

}
