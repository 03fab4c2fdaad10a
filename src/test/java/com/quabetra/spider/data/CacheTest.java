/*
 * Checks that the game list and the sync queue outlive their in-memory singletons. Each test
 * changes a cache and lets it write its file. It then clears the singleton through forget and
 * compares what the next getInstance() reads back. The game list is compared as the joined XML of
 * its items. The sync queue is compared by size, after a post that cannot connect and again after
 * posts to the test server succeed.
 */
package com.quabetra.spider.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.Utils;
import com.quabetra.spider.server.GetSolitaireStats;

import org.json.JSONObject;
import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

import java.lang.reflect.Field;
import java.util.Set;

/** The files the game list and the sync queue are kept in. */
public class CacheTest extends AppTestBase {
    @Test
    public void theWrittenGameListIsReadBackWithItsDealConfigAndStats() throws Exception {
        GameListCache list = GameListCache.getInstance(); // the default game list
        // Type 51 is the Spider 1 Suit game; the favourite flag, deal config and stats set below
        // must all survive the write and read.
        GameItem spider = list.getItemFromGameType(51);
        spider.setFavorited(true);
        spider.parseDealConfig(new JSONObject("{\"enabled\":true,\"recordSize\":138,\"recordCount\":250,\"fileName\":\"Spider1Suit.dat\"}"));
        GameStats s = spider.getStats();
        s.gamesPlayed = 3;
        s.gamesWon = 2;
        s.totalTimePlayedAll = 600;
        s.lowestRunningScore = -40;
        list.write();
        // Taken after write(), so the instance read back must match the state that was saved.
        String written = xml(list);
        forget(GameListCache.class);
        assertEquals(written, xml(GameListCache.getInstance()));
    }

    @Test
    public void theSyncQueueIsKeptWhenThePostFailsAndClearedWhenItSucceeds() throws Exception {
        AttributesImpl game = new AttributesImpl();
        for (String[] a : new String[][] {{"gameName", "Spider1Suit"}, {"signature", "AFGt"}, {"moves", "90"}, {"secondsPlayed", "200"},
                {"tm", "1"}, {"won", "true"}}) {
            game.addAttribute("", a[0], a[0], "CDATA", a[1]);
        }
        Utils.setSimplePref("api-endpoint", "http://127.0.0.1:1"); // nothing listens there
        // Snapshot of the live threads, so the join below waits only on threads started by
        // syncGame; unnamed Java threads get default names beginning "Thread-".
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SyncManager.getInstance().syncGame(SyncItem.fromXmlAttributes(game));
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(); // the post
        idle(100); // its listener
        // A queue read back with one item shows that the failed game reached the file, not only
        // memory.
        forget(SyncManager.class); // read the queue back from its file
        assertEquals(1, SyncManager.getInstance().size());

        Utils.setSimplePref("api-endpoint", server.url());
        SyncManager.getInstance().syncGamesToServer();
        assertTrue(waitFor(() -> SyncManager.getInstance().size() == 0, 10));
        forget(SyncManager.class);
        assertEquals(0, SyncManager.getInstance().size());
        // run() is called directly, so the stats request has finished on this thread before the
        // assertion.
        GetSolitaireStats stats = new GetSolitaireStats(51, null);
        stats.run();
        assertEquals(1, stats.getGameStats().getInt("totalWins"));
    }

    private static String xml(GameListCache list) {
        StringBuilder b = new StringBuilder();
        // Items are appended in index order, so a changed order also fails the comparison.
        for (int i = 0; i < list.size(); i++) b.append(list.getItem(i).toXmlElement());
        return b.toString();
    }

    /** Drops the singleton, so the next getInstance() reads its file. */
    private static void forget(Class<?> cache) throws Exception {
        Field f = cache.getDeclaredField("_SingleInstance");
        f.setAccessible(true);
        // The field is static, so the object passed to set is null.
        f.set(null, null);
    }
}
