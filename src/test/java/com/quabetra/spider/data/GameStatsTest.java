/*
 * Checks GameStats arithmetic and its server form. The first test feeds four games to update() and
 * checks every derived figure. It then round-trips the object through toJSON and fromJSON and
 * compares its public fields by reflection. The second test posts a lost game to the test server
 * and checks that opening the stats screen puts it into the local stats.
 */
package com.quabetra.spider.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

public class GameStatsTest extends AppTestBase {
    @Test
    public void updateAggregatesTheGamesAndTheServersJsonCarriesThem() throws Exception {
        GameStats s = new GameStats(); // moves, seconds, score, dealpoints, won, used undo
        s.update(50, 100, -40, -5, false, true);
        s.update(100, 300, 600, 10, true, false);
        s.update(80, 200, 700, 20, true, true);
        s.update(90, 250, 650, 15, true, false);
        // Four games, three won: 3 * 100 / 4 = 75; the wins without undo are games two and four.
        assertEquals("4 3 1 75 2", s.gamesPlayed + " " + s.gamesWon + " " + s.gamesLost + " " + s.percentWon + " " + s.winsWithoutUndo);
        assertEquals("3 2 3 1", s.currentStreak + " " + s.curStreakType + " " + s.longestWinStreak + " " + s.longestLossStreak);
        // Times 100 + 300 + 200 + 250 = 850, averaged to 212 (850 / 4, truncated); winning times
        // total 750, averaged to 250.
        assertEquals("850 212 750 250 200 300 80 100", s.totalTimePlayedAll + " " + s.averageGameTime + " " + s.totalTimePlayedWins + " "
                + s.averageWinTime + " " + s.shortestWinTime + " " + s.longestWinTime + " " + s.fewestWinningMoves + " " + s.mostWinningMoves);
        // The running score goes -40, 560, 1260, 1910, so its highest is the last total and its
        // lowest the first; 1910 / 4 = 477 truncated.
        assertEquals("1910 1910 -40 477 700", s.currentRunningScore + " " + s.higestRunningScore + " " + s.lowestRunningScore + " "
                + s.averageGameScore + " " + s.bestGameScore);
        // Dealpoints run -5, 5, 25, 40, and 40 / 4 gives the average of 10.
        assertEquals("40 40 -5 10 20", s.currentRunningDealpoints + " " + s.higestRunningDealpoints + " " + s.lowestRunningDealpoints + " "
                + s.averageGameDealpoints + " " + s.bestGameDealpoints);

        GameStats back = new GameStats();
        back.fromJSON(new JSONObject(s.toJSON(51)), false); // every figure but the last game's comes back
        for (Field f : GameStats.class.getFields()) {
            // matches() needs the whole name, so only the four last-game fields are skipped; the
            // field name is the failure message.
            if (!f.getName().matches("cur(Moves|Score|Dealpoints|Time)")) assertEquals(f.getName(), f.get(s), f.get(back));
        }
    }

    @Test
    public void theStatsScreenTakesTheServersLossesToo() {
        launch();
        assertTrue(waitFor(() -> !Utils.getClientId().isEmpty(), 10));
        call("post_solitaire_games.json?appkey=k", Utils.getUserid(), Utils.getClientId(), "{\"games\":[{\"gameName\":\"Spider1Suit\","
                + "\"signature\":\"x\",\"moves\":90,\"duration\":200,\"score\":-40,\"altScore\":0,\"won\":false,\"usedUndo\":false,\"tm\":1}]}");
        activity.findViewById(R.id.stats).performClick(); // a lost game of another device: sync on, the screen takes the server's stats
        GameStats s = GameListCache.getInstance().getItemFromGameType(51).getStats();
        // s was fetched before the wait, so the test passes only if the screen updates this same
        // GameStats object.
        assertTrue(waitFor(() -> s.gamesPlayed == 1, 10));
        assertEquals(1, s.gamesLost);
    }
}
