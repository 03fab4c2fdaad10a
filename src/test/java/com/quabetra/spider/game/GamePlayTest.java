/*
 * Plays Spider through MainActivity as a user would. Synthetic touch events go to the game board,
 * buttons and popup rows are clicked, and Probe reads back the columns, stock, waste and counters.
 * A column is written as its cards, bottom first, rank then suit, and a lower-case suit marks a
 * face-down card, as the deal check and the flip after a move show. resume writes a saved game
 * into the preferences and builds a fresh activity on it, so the move tests start from a known
 * layout. After each touch, settle idles the looper until animations have ended.
 */
package com.quabetra.spider.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.activity.MainActivity;
import com.quabetra.spider.data.GameItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The game's jobs, driven through MainActivity: deal, moves, stock, suit completion, win, undo, new game, restart, game list, resume. */
public class GamePlayTest extends AppTestBase {
    /**
     * Thirteen spades from king to ace; cutting the last three characters drops " AS" and leaves
     * king to two.
     */
    private static final String RUN = "KS QS JS TS 9S 8S 7S 6S 5S 4S 3S 2S AS";
    /** Spider 1 Suit columns: a 6-5 run on column 0 may go onto the 7 of column 1; nothing takes the 3 of column 2. */
    private static final String[] POSITION = {"9s 6S 5S", "4s 7S", "3S", "QS", "QS", "QS", "QS", "QS", "QS", "QS"};

    @Test
    public void firstStartDealsSpiderOneSuit() {
        launch();
        assertEquals("Spider 1 Suit", ((TextView) activity.findViewById(R.id.gametitle)).getText().toString());
        assertEquals(10, Probe.columns().size());
        // 4 * 6 + 6 * 5 = 54 dealt cards leave 50 of the 104 in the stock; the score starts at -52
        // a deck.
        int[] sizes = {6, 6, 6, 6, 5, 5, 5, 5, 5, 5};
        // Each column is its size minus one face-down cards, with one face-up card on top.
        for (int i = 0; i < 10; i++) assertTrue(col(i), col(i).matches("(.s ){" + (sizes[i] - 1) + "}.S"));
        assertEquals(50, Probe.game().getStockCount());
        assertEquals(-104, Probe.game().getScore());
    }

    @Test
    public void dragMovesARunAndAnIllegalDropIsRefused() {
        resume(0, POSITION);
        Card three = Probe.columns().get(2).topCard;
        float x = three.getX(), y = three.getY();
        // A queen does not take a 3, so the card returns to its exact start position and the move
        // count stays at the saved game's 2.
        drag(three, Probe.columns().get(3).topCard);
        assertEquals("3S", col(2));
        assertEquals("QS", col(3));
        assertEquals(x, three.getX(), 0);
        assertEquals(y, three.getY(), 0);
        assertEquals(2, Probe.game().getMoves());

        // bottomCard is the face-down 9, so its next card is the 6, which carries the 5 onto the 7
        // of column 1; the 9 left behind turns face up.
        drag(Probe.columns().get(0).bottomCard.nextCard, Probe.columns().get(1).topCard);
        assertEquals("4s 7S 6S 5S", col(1));
        assertEquals("9S", col(0));
        assertEquals(3, Probe.game().getMoves());
    }

    @Test
    public void tapMovesARunAndAnIllegalTapIsRefused() {
        resume(0, POSITION);
        // A tap with no legal target leaves the card and the count unchanged, while a tap on the 6
        // finds the 7 by itself.
        tap(Probe.columns().get(2).topCard);
        assertEquals("3S", col(2));
        assertEquals(2, Probe.game().getMoves());

        tap(Probe.columns().get(0).bottomCard.nextCard);
        assertEquals("4s 7S 6S 5S", col(1));
        assertEquals("9S", col(0));
        assertEquals(3, Probe.game().getMoves());
    }

    @Test
    public void undoButtonRestoresThePreviousPosition() {
        resume(0, POSITION);
        tap(Probe.columns().get(0).bottomCard.nextCard);
        assertEquals("9S", col(0));
        // Undo turns the 9 back face down, as well as returning the run and the move count.
        activity.findViewById(R.id.undo).performClick();
        idle(500);
        assertEquals("9s 6S 5S", col(0));
        assertEquals("4s 7S", col(1));
        assertEquals(2, Probe.game().getMoves());
    }

    @Test
    public void stockDealAddsAFaceUpCardToEachColumn() {
        launch();
        List<String> before = cols();
        tapStock();
        // Each column must be its old cards plus exactly one face-up spade; the stock loses one
        // card per column, and the deal counts as one move.
        for (int i = 0; i < 10; i++) assertTrue(col(i), col(i).matches(Pattern.quote(before.get(i)) + " .S"));
        assertEquals(40, Probe.game().getStockCount());
        assertEquals(1, Probe.game().getMoves());
    }

    @Test
    public void completedSuitGoesToTheWaste() {
        // Column 0 is a face-down 5 under a king-to-two run, so tapping the ace of column 1
        // completes the suit.
        resume(0, "5s " + RUN.substring(0, RUN.length() - 3), "AS", "QS");
        tap(Probe.columns().get(1).topCard);
        // This wait only lets the move and its animation finish; the assertions below check the
        // outcome.
        waitFor(() -> !Probe.game()._wasteHolder.get(0).isEmpty() && !QuabetraApp.isAnimating(), 5);
        assertEquals(RUN, Probe.cards(Probe.game()._wasteHolder.get(0)));
        assertEquals("5S", col(0));
        assertEquals("", col(1));
        assertEquals(130, Probe.game().getDealpoints());
    }

    @Test
    public void lastSuitWinsAndShowsTheWinningStats() {
        winGame();
        assertTrue(Probe.game().isWon());
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("winning-stats") != null, 60));
        assertEquals(1, Probe.game().getGameItem().getStats().gamesWon);
    }

    @Test
    public void interruptedWinAnimationShowsTheWinningStatsAfterRecreation() {
        winGame();
        Bundle state = new Bundle();
        // The state is saved while the win animation still plays, so the rebuilt activity has to
        // bring back the winning stats itself.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("winning-stats") != null, 2));
    }

    @Test
    public void newGameAsksThenCancelResumesAndDealDealsANewGame() {
        launch();
        tapStock();
        Game old = Probe.game();
        List<String> position = cols();
        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        // button1 cancels: the same Game object stays, with its position unchanged and not paused.
        popupButton(R.id.button1);
        assertSame(old, Probe.game());
        assertEquals(position, cols());
        assertTrue(!old.isPaused());

        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        // button2 confirms, and a new Game with a full stock and no moves replaces the old one.
        popupButton(R.id.button2);
        assertTrue(waitFor(() -> Probe.game() != old && dealt() && !QuabetraApp.isAnimating(), 20));
        assertEquals(50, Probe.game().getStockCount());
        assertEquals(0, Probe.game().getMoves());
    }

    @Test
    public void restartDealsTheSameDeckAgain() {
        launch();
        // Recorded before the stock tap, so the restart must rebuild the first deal, not the later
        // position.
        List<String> deal = cols();
        tapStock();
        activity.findViewById(R.id.restartgame).performClick();
        idle(500);
        popupButton(R.id.button2);
        // The stock check keeps the wait going until the restarted deal has replaced the position
        // after the stock tap.
        assertTrue(waitFor(() -> dealt() && Probe.game().getStockCount() == 50 && !QuabetraApp.isAnimating(), 20));
        assertEquals(deal, cols());
        assertEquals(1, Probe.game().getRestartCount());
        assertEquals(0, Probe.game().getMoves());
    }

    @Test
    public void gameListDealsEachVariant() throws InterruptedException {
        launch();
        // type, columns, cards dealt, stock, score (-52 a deck)
        int[][] variants = {{52, 10, 54, 50, -104}, {53, 10, 54, 50, -104}, {50, 10, 54, 50, -104}, {18, 8, 28, 24, -52},
                {32, 8, 28, 24, -52}, {55, 8, 28, 24, -52}, {41, 8, 28, 24, -52}, {17, 7, 28, 24, -52}, {51, 10, 54, 50, -104}};
        for (int[] v : variants) {
            Thread.sleep(1000); // MainActivity ignores a game start within a second (wall clock) of the last one
            activity.findViewById(R.id.gamelist).performClick();
            idle(500);
            ListView list = Utils.getPopupDialog().requireView().findViewById(R.id.listview_content);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // getView builds each row fresh, and its tag holds its GameItem; only the row of
                // the wanted type is clicked.
                View row = adapter.getView(i, null, list);
                if (((GameItem) row.getTag()).getGameType() == v[0]) row.performClick();
            }
            // The type check makes the wait end only once this variant has replaced the previous
            // game and finished dealing.
            assertTrue("type " + v[0], waitFor(() -> Probe.game().getGameType() == v[0] && dealt() && !QuabetraApp.isAnimating(), 20));
            int dealtCards = 0;
            for (Stack s : Probe.columns()) dealtCards += s.getNumCardsWithFace(3);
            assertEquals(v[1], Probe.columns().size());
            assertEquals(v[2], dealtCards);
            // Dealt cards plus the stock give 54 + 50 = 104 or 28 + 24 = 52, the decks behind each
            // score.
            assertEquals(v[3], Probe.game().getStockCount());
            assertEquals(v[4], Probe.game().getScore());
            assertEquals(Game.getGameNameFromType(v[0]), ((TextView) activity.findViewById(R.id.gametitle)).getText().toString());
        }
    }

    @Test
    public void savedGameComesBackAfterTheActivityIsRecreated() throws Exception {
        launch();
        List<String> deal = cols();
        tapStock();
        List<String> position = cols();
        controller.pause().stop().destroy();
        // The undo file is written asynchronously after destroy, so the test waits for it before
        // dropping the games.
        assertTrue(waitFor(() -> activity.getFileStreamPath("undos-51.xml").exists(), 50));
        // Without forgetGames the rebuilt activity could reuse the game in memory instead of
        // reading the saved one.
        Probe.forgetGames();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1000);
        assertEquals(position, cols());
        assertEquals(1, Probe.game().getMoves());
        // Undo after the rebuild reaches the first deal, so the undo history was saved as well.
        activity.findViewById(R.id.undo).performClick();
        idle(500);
        assertEquals(deal, cols());
    }

    /** Starts MainActivity on a saved Spider 1 Suit game with these stacks (columns 0-9, stock 10-14, waste 15-22), 2 moves made. */
    private void resume(long elapsedMillis, String... stacks) {
        // The 2 is the move count the saved game starts with.
        Utils.setSimplePref("savedgame-51", Probe.savedGame(51, 2, elapsedMillis, stacks));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    /** Plays the last ace of a game with seven suits done, and waits until the win animation plays. */
    private void winGame() {
        resumeOneMoveFromTheWin();
        // the music plays as on a device; the shadow's looping player doubles its messages at each loop, so one loop outlasts
        // the longest win animation (bouncing, 30 s)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowChoreographer.setPaused(true); // animation frames come with the clock, so the win animation takes its time
        // Tapping the ace of column 1 completes the last suit.
        tap(Probe.columns().get(1).topCard);
        // With the choreographer paused, the animation is still playing when this wait ends.
        assertTrue(waitFor(() -> QuabetraApp.getGameBoard().isAnimationPlaying(), 10));
    }

    private static String col(int i) {
        return Probe.cards(Probe.columns().get(i));
    }

    private static List<String> cols() {
        List<String> cols = new ArrayList<>();
        for (Stack s : Probe.columns()) cols.add(Probe.cards(s));
        return cols;
    }

    private void popupButton(int id) {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("popup");
        assertNotNull(popup);
        popup.requireView().findViewById(id).performClick();
        idle(1000);
        assertNull(Utils.getPopupDialog());
    }

    private static void touch(int action, float x, float y) {
        // Every event has down and event time 0 and no meta state; the board gets it as a touch at
        // that point.
        QuabetraApp.getGameBoard().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses near the card's top edge (which stays visible under the cards above it), moves the card onto the target card, lifts. */
    private static void drag(Card card, Card onto) {
        // Presses 4 pixels below the card's top edge and aims at the target card's y plus one
        // face-up displacement, where a card dropped on it sits.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + 4;
        float dx = onto.getX() - card.getX(), dy = onto.getY() + Stack.DEFAULT_FACE_UP_DISPLACE_Y - card.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Four moves, each a further quarter of the distance, before the lift at the target.
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    private static void tap(Card card) {
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + 4;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Taps the middle of the last stock pile. */
    private static void tapStock() {
        Placeholder pile = Probe.game()._stockHolder.get(Probe.game()._stockHolder.size() - 1).placeholder;
        touch(MotionEvent.ACTION_DOWN, pile.getX() + pile.getWidth() / 2f, pile.getY() + pile.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, pile.getX() + pile.getWidth() / 2f, pile.getY() + pile.getHeight() / 2f);
        settle();
    }

    private static void settle() {
        // Idles, waits up to 5 for animations to stop, then idles again for work posted as they
        // finish.
        idle(100);
        waitFor(() -> !QuabetraApp.isAnimating(), 5);
        idle(200);
    }
}
