package com.quabetra.spider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameStats;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.WinningDealsCache;
import com.quabetra.spider.fragments.DealPreview;
import com.quabetra.spider.fragments.DealpointsInfo;
import com.quabetra.spider.fragments.HtmlInfo;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.fragments.Settings;
import com.quabetra.spider.fragments.WinningDealPref;
import com.quabetra.spider.game.Card;
import com.quabetra.spider.game.Deck;
import com.quabetra.spider.game.Probe;
import com.quabetra.spider.game.Stack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The board's gestures and buttons, the per-game and winning-deal settings, and the dialogs around a deal and a win. */
public class BoardAndSettingsJobsTest extends AppTestBase {
    @Test
    public void soundButtonMutesAndUnmutesWithItsIcon() {
        launch();
        ImageView sound = activity.findViewById(R.id.sound);
        sound.performClick();
        assertFalse(Preferences.isSoundEnabled());
        assertEquals(R.drawable.button_icon_soundoff, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertTrue(Preferences.isSoundEnabled());
        assertEquals(R.drawable.button_icon_soundon, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressHidesTheToolbarAndTheNextStartKeepsItHidden() throws Exception {
        Utils.setSimplePref("prefLongPressHidesToolbar", true);
        launch();
        View toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, belowTheCards());
        idle(1000);
        touch(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), belowTheCards());
        idle(500);
        assertEquals(0, toolbar.getHeight());
        assertTrue(Utils.getSimplePref("prefToolbarHidden", false));

        controller.pause().stop().destroy();
        Probe.forgetGames();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        assertEquals(0, activity.findViewById(R.id.toolbar).getHeight());
    }

    @Test
    public void idleShowsAHintFrameOnTheMovableRunAndATouchClearsIt() {
        Utils.setSimplePref("welcome-shown", true);
        Utils.setSimplePref("whatsnew-shown-420", true);
        Utils.setSimplePref("savedgame-51", Probe.savedGame(51, 2, 0, "9s 6S 5S", "4s 7S", "3S", "QS", "QS", "QS", "QS", "QS", "QS", "QS"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        assertEquals(0, hintFrames().length);
        ShadowChoreographer.setPaused(true); // frames come with the clock: a shown hint pulses until it is cleared
        idle(Preferences.getHintDelay() * 1000);
        Card six = Probe.columns().get(0).bottomCard.nextCard, frame = hintFrames()[0];
        assertEquals(1, hintFrames().length); // only the 6-5 run can move; the stock is empty
        assertTrue(frame.getX() < six.getX() && frame.getX() + frame.getLayoutParams().width > six.getX() + six.getWidth());
        tap(Probe.columns().get(2).topCard);
        assertEquals(0, hintFrames().length);
        idle(2000); // the cleared frame ends its pulse with the round it is in
        assertEquals(0, android.animation.AnimationHandler.getAnimationCount());
    }

    @Test
    public void doubleTapZoomsOutAndBackAndSavesTheScale() {
        Utils.setSimplePref("prefDoubleTapToZoom", true);
        launch();
        Card card = Probe.columns().get(0).topCard;
        int width = card.getLayoutParams().width;
        doubleTap();
        assertEquals(0.5f, Utils.getSimplePref("prefScale51port", 0f), 0);
        assertEquals(width / 2f, card.getLayoutParams().width, 1);
        doubleTap();
        assertEquals(1f, Utils.getSimplePref("prefScale51port", 0f), 0);
        assertEquals(width, card.getLayoutParams().width);
    }

    @Test
    public void spiderTwoSuitsSettingsChooseTheSuitsOfTheNextGameAndDisableUndo() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        Utils.setSimplePref("activeGameType", 52);
        launch();
        settingsRow("Disable Undo Button").findViewById(R.id.enabled).performClick();
        idle(200);
        assertFalse(activity.findViewById(R.id.undo).isEnabled());

        View suits = settingsRow(activity.getString(R.string.settings_selected_suits));
        suits.findViewById(R.id.selectsuit_3).performClick(); // spades, hearts and clubs: one too many
        View done = shownFragment(Settings.class).requireView().findViewById(R.id.done);
        done.performClick();
        idle(500);
        assertEquals("Please select only 2 suits.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(shownFragment(Settings.class));
        suits.findViewById(R.id.selectsuit_1).performClick(); // hearts and clubs
        done.performClick();
        idle(500);
        assertNull(shownFragment(Settings.class));
        assertEquals("4,2", Utils.getSimplePref("prefSelectedSuits52", ""));
        shownFragment(Message.class).requireView().findViewById(R.id.button1).performClick();
        idle(500);
        assertNull(Utils.getPopupDialog());

        Deck old = Probe.game().getDeck();
        activity.findViewById(R.id.newgame).performClick();
        assertTrue(waitFor(() -> Probe.game().getDeck() != old && dealt() && !QuabetraApp.isAnimating(), 20));
        StringBuilder cards = new StringBuilder();
        for (Stack s : Probe.columns()) cards.append(Probe.cards(s).toUpperCase()).append(' ');
        assertTrue(cards.toString(), cards.toString().matches("(.[HC] )+"));
        assertFalse(activity.findViewById(R.id.undo).isEnabled());
    }

    @Test
    public void winningDealPercentageIsSavedAndShownAndZeroDropsTheCachedDeals() {
        launch();
        assertTrue(waitFor(() -> WinningDealsCache.getInstance(51).hasWinningDeals(), 10));
        settingsRow("prefAllWinningDeals").performClick();
        idle(500);
        SeekBar bar = shownFragment(WinningDealPref.class).requireView().findViewById(R.id.seekbar);
        bar.setProgress(40);
        shownFragment(WinningDealPref.class).requireView().findViewById(R.id.done).performClick();
        idle(500);
        assertEquals(40, Preferences.getWinningDealPercentage());
        assertEquals("40% " + activity.getString(R.string.winningdeal_pref_title), rowTitle("prefAllWinningDeals"));
        assertTrue(WinningDealsCache.getInstance(51).hasWinningDeals());

        settingsRow("prefAllWinningDeals").performClick();
        idle(500);
        ((SeekBar) shownFragment(WinningDealPref.class).requireView().findViewById(R.id.seekbar)).setProgress(0);
        shownFragment(WinningDealPref.class).requireView().findViewById(R.id.done).performClick();
        idle(500);
        assertEquals(activity.getString(R.string.winningdeal_pref_allrandom), rowTitle("prefAllWinningDeals"));
        assertFalse(WinningDealsCache.getInstance(51).hasWinningDeals());
    }

    @Test
    public void aRecycledSliderRowSavesOnlyItsOwnSetting() {
        launch();
        View row = recycle(settingsRow(activity.getString(R.string.settings_card_speed)), activity.getString(R.string.settings_sound_level));
        ((SeekBar) row.findViewById(R.id.seekbar)).setProgress(30);
        assertEquals(50, Utils.getSimplePref("prefCardSpeed", 50));
        assertEquals(30, Utils.getSimplePref("prefSoundLevel", 75));
    }

    @Test
    public void aRecycledDialogRowOpensItsOwnDialog() {
        launch();
        recycle(settingsRow("prefBackgroundColor"), "prefAllWinningDeals").performClick();
        idle(500);
        assertNotNull(shownFragment(WinningDealPref.class));
    }

    @Test
    public void streakProtectorAsksBeforeANewDealCancelKeepsTheGameAndDealDeals() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        launch();
        GameStats stats = Probe.game().getGameItem().getStats();
        stats.curStreakType = 2; // won the last six games
        stats.currentStreak = 6;
        tap(Probe.columns().get(0).topCard);
        Deck played = Probe.game().getDeck();
        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        View box = shownFragment(Message.class).requireView();
        assertEquals("Streak Protector!", ((TextView) box.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(((TextView) box.findViewById(R.id.dialog_message)).getText().toString().contains("6"));
        box.findViewById(R.id.button1).performClick();
        idle(500);
        assertSame(played, Probe.game().getDeck());
        assertFalse(Probe.game().isPaused());

        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        shownFragment(Message.class).requireView().findViewById(R.id.button2).performClick();
        assertTrue(waitFor(() -> Probe.game().getDeck() != played && dealt() && !QuabetraApp.isAnimating(), 20));
        assertEquals(0, Probe.game().getMoves());
    }

    @Test
    public void dealPreviewFollowsADealRedealsAndItsCheckboxTurnsItOff() throws InterruptedException {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        Utils.setSimplePref("welcome-shown", true);
        Utils.setSimplePref("whatsnew-shown-420", true);
        launch();
        assertTrue(waitFor(() -> shownFragment(DealPreview.class) != null, 5));
        Deck first = Probe.game().getDeck();
        shownFragment(DealPreview.class).requireView().findViewById(R.id.redeal).performClick();
        assertTrue(waitFor(() -> Probe.game().getDeck() != first && shownFragment(DealPreview.class) != null, 20));

        View preview = shownFragment(DealPreview.class).requireView();
        preview.findViewById(R.id.cb_dealpreview).performClick();
        preview.findViewById(R.id.done).performClick();
        idle(500);
        assertFalse(Utils.getSimplePref("prefDealPreview", true));
        Deck second = Probe.game().getDeck();
        Thread.sleep(1000); // MainActivity ignores a game start within a second (wall clock) of the last one
        activity.findViewById(R.id.newgame).performClick();
        assertTrue(waitFor(() -> Probe.game().getDeck() != second && dealt() && !QuabetraApp.isAnimating(), 20));
        idle(1000);
        assertNull(shownFragment(DealPreview.class));
    }

    @Test
    public void winningStatsOpenTheDealPointsAndTheFullStatsAndReplayDealsTheSameDeck() {
        Utils.setSimplePref("prefWinningAnimation", false);
        resumeOneMoveFromTheWin();
        tap(Probe.columns().get(1).topCard);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("winning-stats") != null, 20));
        View stats = activity.getSupportFragmentManager().findFragmentByTag("winning-stats").requireView();
        String deck = Probe.game().getDeck().getSignatureAsString();

        stats.findViewById(R.id.dealpoints_info).performClick();
        idle(500);
        View points = shownFragment(DealpointsInfo.class).requireView();
        assertEquals(Integer.toString(Probe.game().getDealpoints()), ((TextView) points.findViewById(R.id.total_text)).getText().toString());
        assertEquals("1040", ((TextView) points.findViewById(R.id.row1_text)).getText().toString()); // 2 decks of 52 cards, 10 each
        stats.findViewById(R.id.tap_here).performClick();
        idle(500);
        assertNotNull(shownFragment(com.quabetra.spider.fragments.GameStats.class));

        stats.findViewById(R.id.replay).performClick();
        assertTrue(waitFor(() -> !Probe.game().isWon() && dealt() && !QuabetraApp.isAnimating(), 20));
        assertEquals(deck, Probe.game().getDeck().getSignatureAsString());
        assertEquals(50, Probe.game().getStockCount());
        assertEquals(0, Probe.game().getMoves());
    }

    @Test
    public void gameListHelpShowsHowToPlay() {
        launch();
        activity.findViewById(R.id.gamelist).performClick();
        idle(500);
        Utils.getPopupDialog().requireView().findViewById(R.id.help).performClick();
        idle(500);
        View help = shownFragment(HtmlInfo.class).requireView();
        assertEquals(activity.getString(R.string.how_to_play), ((TextView) help.findViewById(R.id.title)).getText().toString());
        String page = shadowOf((WebView) help.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2>Choosing a game</h2>") && !page.contains("{css-style}"));
    }

    @Test
    public void landscapeDealLaysTheTableOutInsideTheBoard() {
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        ViewGroup board = QuabetraApp.getGameBoard();
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            assertTrue(i + ": " + v.getX(), v.getX() >= 0 && v.getX() + v.getLayoutParams().width <= board.getWidth());
        }
        for (int i = 1; i < 10; i++) assertTrue(Probe.columns().get(i).topCard.getX() > Probe.columns().get(i - 1).topCard.getX());
    }

    @Test
    public void deleteMyAccountWritesToSupportWithTheUserId() {
        launch();
        assertTrue(waitFor(() -> !Utils.getUsername().isEmpty(), 10));
        settingsRow("deleteAccount").performClick();
        idle(500);
        shownFragment(Message.class).requireView().findViewById(R.id.button2).performClick();
        idle(500);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support%40cardgames.example?"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Validation code: " + Utils.getUserid()));
    }

    private String rowTitle(String tag) {
        return ((TextView) settingsRow(tag).findViewById(R.id.text)).getText().toString();
    }

    /** Shows the Settings row of this tag or title in the given row view, as the list does when it scrolls. */
    private View recycle(View row, String tagOrTitle) {
        ListView list = shownFragment(Settings.class).requireView().findViewById(R.id.listview_content);
        for (int i = 0; ; i++) {
            View fresh = list.getAdapter().getView(i, null, list);
            TextView text = fresh.findViewById(R.id.text);
            if (tagOrTitle.equals(fresh.getTag()) || text != null && tagOrTitle.contentEquals(text.getText())) return list.getAdapter().getView(i, row, list);
        }
    }

    /** The hint frames on the board. */
    private static Card[] hintFrames() {
        ViewGroup board = QuabetraApp.getGameBoard();
        return java.util.stream.IntStream.range(0, board.getChildCount()).mapToObj(board::getChildAt)
                .filter(v -> v instanceof Card && ((Card) v).getDrawable() != null
                        && shadowOf(((Card) v).getDrawable()).getCreatedFromResId() == R.drawable.hint_selection)
                .toArray(Card[]::new);
    }

    /** A point of the board below the columns, where a touch meets no card. */
    private static float[] belowTheCards() {
        View board = QuabetraApp.getGameBoard();
        return new float[] {board.getWidth() / 2f, board.getHeight() - 10};
    }

    private static void touch(int action, long down, long time, float[] at) {
        QuabetraApp.getGameBoard().dispatchTouchEvent(MotionEvent.obtain(down, time, action, at[0], at[1], 0));
    }

    private static void doubleTap() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, belowTheCards());
        touch(MotionEvent.ACTION_UP, t, t + 50, belowTheCards());
        touch(MotionEvent.ACTION_DOWN, t + 150, t + 150, belowTheCards());
        touch(MotionEvent.ACTION_UP, t + 150, t + 200, belowTheCards());
        idle(1000);
    }

    /** Taps near the card's top edge; the first touch on the table starts the game. */
    private static void tap(Card card) {
        float[] at = {card.getX() + card.getWidth() / 2f, card.getY() + 4};
        touch(MotionEvent.ACTION_DOWN, 0, 0, at);
        touch(MotionEvent.ACTION_UP, 0, 50, at);
        idle(500);
        waitFor(() -> !QuabetraApp.isAnimating(), 5);
    }
}
