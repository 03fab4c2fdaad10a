/*
 * Engine rules for the Spider variants are checked by laying a game out from a saved game that
 * Probe.savedGame builds, then calling the game object's own methods (drag and drop checks, drops,
 * taps, undo, the discard check and saving). Stacks are read back with Probe.cards. Each test
 * calls launch first so the board exists; play writes the saved-game pref and then resume lays the
 * game out and restores it. move and the tap tests idle after acting, so the drop's queued work
 * finishes before the score or cards are read.
 */
package com.quabetra.spider.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The engine rules the jobs rest on, called on the game objects laid out on MainActivity's board. */
public class RulesTest extends AppTestBase {
    @Test
    public void movableRunsAndDropTargetsPerVariant() {
        launch();
        // Spider moves only same-suit runs as one; Spiderling and Spiderette move any descending run (their rules pages say so)
        AbsSpider[] games = {new Spider4Suit(), new Spiderling4Suits(), new Spiderette()};
        // Indexed in step with games: only Spider refuses to lift a run of mixed suits.
        boolean[] mixedRunMoves = {false, true, true};
        for (int i = 0; i < games.length; i++) {
            // Column 0 is a face-down 9h under a same-suit 6S 5S; column 1 has 7H 6D, a descending
            // run of mixed suits; column 2 has 8C under 3H, which is no run. Column 3 has no cards
            // in the saved game.
            AbsSpider g = play(games[i], "9h 6S 5S", "4c 7H 6D", "8C 3H");
            String name = g.getDesc();
            assertTrue(name, g.canBeginDrag(g._tableaus.get(0).bottomCard.nextCard));
            // 7H 6D descends by one with different suits, so it can be lifted only where
            // mixedRunMoves is true.
            assertEquals(name, mixedRunMoves[i], g.canBeginDrag(g._tableaus.get(1).bottomCard.nextCard));
            assertFalse(name, g.canBeginDrag(g._tableaus.get(2).bottomCard));
            // A face-down card is never lifted, even with a valid run on it.
            assertFalse(name, g.canBeginDrag(g._tableaus.get(0).bottomCard));
            assertTrue(name, g.canBeginDrag(g._tableaus.get(2).topCard));

            // 5S onto 6D is one rank lower, and suit does not matter for a drop.
            assertTrue(name, g.canDropCard(g._tableaus.get(0).topCard, g._tableaus.get(1)));
            // 6S onto 6D fails because the ranks are equal.
            assertFalse(name, g.canDropCard(g._tableaus.get(0).bottomCard.nextCard, g._tableaus.get(1)));
            assertFalse(name, g.canDropCard(g._tableaus.get(0).bottomCard.nextCard, g._tableaus.get(2)));
            // Any run may go to an empty column; this passes in Spider too, where the same run
            // cannot be dragged.
            assertTrue(name, g.canDropCard(g._tableaus.get(1).bottomCard.nextCard, g._tableaus.get(3)));
            // Neither the stock nor the waste accepts a dropped card.
            assertFalse(name, g.canDropCard(g._tableaus.get(2).topCard, g._stockHolder.get(0)));
            assertFalse(name, g.canDropCard(g._tableaus.get(2).topCard, g._wasteHolder.get(0)));
        }
    }

    @Test
    public void spideretteDealsOnlyWithoutEmptyColumnsAndDealsItsLastThreeOntoTheFirstColumns() {
        launch();
        // columns 0-6, stock piles 7 (3 cards) and 8-10 (7 cards each)
        Spiderette g = play(new Spiderette(), "KS", "KH", "KD", "KC", "QS", "QH", "", "2s 3s 4s");
        // Column 6 is empty, so this touch must deal nothing: a toast shows, and both the stock
        // and the move count stay as they were.
        g.touchOnStack(g._stockHolder.get(0), null);
        idle(1000);
        assertEquals(activity.getString(R.string.spider_stock_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", Probe.cards(g._tableaus.get(6)));
        assertEquals(3, g.getStockCount());
        assertEquals(0, g.getMoves());

        // With all seven columns filled, the first stock pile's three cards go face up onto
        // columns 0, 1 and 2 in order, so 2S lands on KS. The whole deal counts as one move.
        g = play(new Spiderette(), "KS", "KH", "KD", "KC", "QS", "QH", "QD", "2s 3s 4s");
        g.touchOnStack(g._stockHolder.get(0), null);
        idle(1000);
        String[] expected = {"KS 2S", "KH 3S", "KD 4S", "KC", "QS", "QH", "QD"};
        for (int i = 0; i < 7; i++) assertEquals(expected[i], Probe.cards(g._tableaus.get(i)));
        assertEquals(0, g.getStockCount());
        assertEquals(1, g.getMoves());
    }

    @Test
    public void movesScoreMinusThreeForABrokenSuitLinkAndThreeForLandingOnTheSameSuit() {
        launch();
        for (AbsSpider g : new AbsSpider[] {new Spider4Suit(), new Spiderette()}) {
            // Column 4 has no cards in the saved game and serves as the empty target.
            play(g, "9h 7S 6S", "8c 7H", "4c 6H", "KD 5H");
            // 6S leaves 7S (-3) and lands on 7H, a different suit, so it earns no +3: the total is
            // -3.
            move(g, g._tableaus.get(0).topCard, 1);    // breaks 7S-6S, lands on a heart
            assertEquals(g.getDesc(), -3, g.getScore());
            // 5H onto 6H is the same suit (+3), and it broke nothing because KD is not one rank
            // above 5H, so the total returns to 0.
            move(g, g._tableaus.get(3).topCard, 2);    // lands on 6H
            assertEquals(g.getDesc(), 0, g.getScore());
            // Only the 5H moves, which breaks 6H-5H (-3); an empty column gives no bonus.
            move(g, g._tableaus.get(2).topCard, 4);    // breaks 6H-5H, to an empty column
            assertEquals(g.getDesc(), -3, g.getScore());
            // The 4c stays face down because the 6H above it is still face up.
            assertEquals("4c 6H", Probe.cards(g._tableaus.get(2)));
            assertEquals(3, g.getMoves());
        }
    }

    @Test
    public void aSelectionTappedOntoALowerCardOfTheColumnScoresByTheColumnsTopCard() {
        launch();
        // Tap-to-play is turned off for both variants' game types, so the first tap below only
        // selects the 5H.
        Utils.setSimplePref("prefTapToPlay50", false);
        Utils.setSimplePref("prefTapToPlay17", false);
        for (AbsSpider g : new AbsSpider[] {new Spider4Suit(), new Spiderette()}) {
            play(g, "KD 5H", "8c 7C 6H");
            g.touchOnStack(g._tableaus.get(0), g._tableaus.get(0).topCard);                // selects the 5H
            // The tap hits the 7C, but the 5H lands on the column's top card, 6H: same suit gives
            // +3.
            g.touchOnStack(g._tableaus.get(1), g._tableaus.get(1).bottomCard.nextCard);    // taps the 7C under the 6H
            idle(1000);
            assertEquals(g.getDesc(), "8c 7C 6H 5H", Probe.cards(g._tableaus.get(1)));
            assertEquals(g.getDesc(), 3, g.getScore());
        }
    }

    @Test
    public void undoRestoresPositionAndCountersKeepsTheTimeAndCostsDealpoints() throws InterruptedException {
        launch();
        Spider1Suit g = play(new Spider1Suit(), "9s 6S", "7S");
        // The clock is started so the sleep below is counted in the elapsed time.
        g.startGame();
        // 6S onto 7S is the same suit (+3), and it breaks no link because the 9s under it is face
        // down.
        move(g, g._tableaus.get(0).topCard, 1);
        assertEquals(1, g.getMoves());
        assertEquals(3, g.getScore());
        Thread.sleep(100);

        assertTrue(g.undoLastMove(activity));
        assertEquals("9s 6S", Probe.cards(g._tableaus.get(0)));
        assertEquals("7S", Probe.cards(g._tableaus.get(1)));
        assertEquals(0, g.getMoves());
        assertEquals(0, g.getScore());
        assertEquals(1, g.getUndoCount());
        // One undo costs 5 dealpoints while moves and score return to their earlier values.
        assertEquals(-5, g.getDealpoints());
        assertTrue(g.getTimeElapsed() >= 100);
        // Only one move was recorded, so a second undo fails and is not counted.
        assertFalse(g.undoLastMove(activity));
        assertEquals(1, g.getUndoCount());
    }

    @Test
    public void onlyAFullSameSuitRunFromKingToAceIsDiscarded() {
        launch();
        String clubs = "KC QC JC TC 9C 8C 7C 6C 5C 4C 3C 2C AC", hearts = clubs.replace('C', 'H'), diamonds = clubs.replace('C', 'D');
        // Column 0 is clubs ending in AH, column 1 is clubs from QC (the "KC " is cut off), column
        // 2 is a full heart run covered by 5D, and column 3 has a face-down 4d under a full
        // diamond run. Only the diamonds form a complete same-suit King-to-Ace run at the top of a
        // column.
        Spider4Suit g = play(new Spider4Suit(), clubs.replace("AC", "AH"), clubs.substring(3), hearts + " 5D", "4d " + diamonds);
        // The discard check is triggered directly, as at the end of a move's animation.
        g.mCheckDisgard.onAnimationComplete();
        idle(2000);
        assertEquals(diamonds, Probe.cards(g._wasteHolder.get(0)));
        // With the run gone, the 4D under it is turned face up.
        assertEquals("4D", Probe.cards(g._tableaus.get(3)));
        assertEquals(clubs.replace("AC", "AH"), Probe.cards(g._tableaus.get(0)));
        assertEquals(clubs.substring(3), Probe.cards(g._tableaus.get(1)));
        assertEquals(hearts + " 5D", Probe.cards(g._tableaus.get(2)));
        // Only one run was discarded, so the second waste holder stays empty.
        assertEquals("", Probe.cards(g._wasteHolder.get(1)));
    }

    @Test
    public void savedGameXmlRoundTrip() {
        launch();
        // Sixteen stacks, including empty ones, face-down cards and a full run at id 15, so every
        // id and face state passes through the XML.
        Spider4Suit g = play(new Spider4Suit(), "9h 6S 5H", "4c 7H", "", "", "", "", "", "", "", "", "2d 3c 4s", "", "", "", "",
                "KD QD JD TD 9D 8D 7D 6D 5D 4D 3D 2D AD");
        // The counters are set to non-default values so each one is compared after the reload.
        g.moves = 5;
        g.score = -97;
        g.restarts = 1;
        g.undocount = 2;
        g.dealpoints = 130;
        g.mElapsedTime = 61000;
        g.saveGameState();
        // A fresh instance restored from the pref must produce the same XML as the game that saved
        // it.
        assertEquals(g.toXmlElement(true), resume(new Spider4Suit()).toXmlElement(true));
    }

    /** Lays this game out on the board with exactly these stacks (see Probe.savedGame). */
    private <T extends AbsSpider> T play(T game, String... stacks) {
        // The saved game starts with zero moves and zero elapsed time, and it replaces any earlier
        // save of this game type.
        Utils.setSimplePref("savedgame-" + game.getGameType(), Probe.savedGame(game.getGameType(), 0, 0, stacks));
        return resume(game);
    }

    /** Lays the game out and restores its saved game, as MainActivity resumes it. */
    private <T extends AbsSpider> T resume(T game) {
        game.isGameSaved();
        // layoutGame builds the stacks that restoreGame then fills from the saved game.
        game.layoutGame();
        game.restoreGame(activity);
        return game;
    }

    /** Drops the card (and the cards on it) on the column, as a drag does. */
    private static void move(AbsSpider game, Card card, int column) {
        game.dropCard(card, game._tableaus.get(column));
        idle(1000);
    }
}
