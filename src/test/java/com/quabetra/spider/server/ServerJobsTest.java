/*
 * Drives the app's server-backed features through MainActivity: creating the account and storing
 * the app config on first start, linking an email through the two safeguard steps, syncing and
 * resetting stats, paging leaderboards and dealing downloaded winning deals. Every test calls
 * launch(), clicks views, then uses waitFor to poll until the background work shows up in
 * preferences, in the shown fragment or in the server's own replies read back through call. Server
 * state that the app should find, such as other players' accounts, games or verified emails, is
 * posted directly with call before or after launch. The private helpers at the end read rows and
 * text out of the dialogs' list adapters.
 */
package com.quabetra.spider.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.data.GameStats;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.SyncManager;
import com.quabetra.spider.data.WinningDeal;
import com.quabetra.spider.fragments.LeaderboardsFragment;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.fragments.NewGame;
import com.quabetra.spider.fragments.PlayerName;
import com.quabetra.spider.fragments.SafeguardStep1;
import com.quabetra.spider.fragments.SafeguardStep2;
import com.quabetra.spider.fragments.Settings;
import com.quabetra.spider.fragments.SyncStats;
import com.quabetra.spider.game.Probe;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.Arrays;

/** The jobs that talk to the game server, driven from MainActivity against the stand-in. */
public class ServerJobsTest extends AppTestBase {
    /**
     * The stats screen fragment, written out in full because the data package's GameStats,
     * imported above, has the same simple name.
     */
    private static final Class<com.quabetra.spider.fragments.GameStats> STATS = com.quabetra.spider.fragments.GameStats.class;

    @Test
    public void firstStartCreatesTheAccountAndStoresTheAppConfigAndTheNextStartKeepsSyncOn() {
        launch();
        // The default of 0 means the app config was never requested, so a positive value shows the
        // request was made.
        assertTrue(waitFor(() -> !Utils.getUsername().isEmpty() && Utils.getSimplePref("appconfig-lastrequested", 0L) > 0, 10));
        assertFalse(Utils.getUserid().isEmpty() || Utils.getClientId().isEmpty());
        assertTrue(call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId(), null)
                .contains("\"userName\":\"" + Utils.getUsername() + "\""));
        // The card words are stored as one comma-separated string and compared as a whole.
        assertEquals("WELL|PLAYED!,SPIDER|MASTER!,WINNING BIG IN|THE NEW YEAR!", Utils.getSimplePref("cardWords", ""));
        // Dropping the commas and sorting makes the check independent of order, e.g. "3,1,4,2"
        // becomes "3142" and then "1234".
        char[] animations = Utils.getSimplePref("winAnimationSequence", "").replace(",", "").toCharArray();
        Arrays.sort(animations);
        assertEquals("1234", new String(animations));

        // the next start signs in (GetUser takes the account's sync setting): the new account keeps its stats synced
        controller.pause().stop().destroy();
        launch();
        // Only the key's presence is checked: it is absent until the sign-in has stored the
        // account's sync setting.
        assertTrue(waitFor(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(activity).contains("prefSyncStatsEnabled"), 10));
        activity.findViewById(R.id.settings).performClick();
        idle(500);
        assertTrue(((CompoundButton) row(shownFragment(Settings.class), "PlayerAccount").findViewById(R.id.enabled)).isChecked());
        row(shownFragment(Settings.class), "PlayerNamePref").performClick();
        idle(500);
        assertNotNull(shownFragment(PlayerName.class));
    }

    @Test
    public void safeguardLinksTheEmailWithTheIssuedCode() {
        launch();
        // No other account holds this email, so no replace prompt is expected.
        linkEmail("me@example.com", false);
        assertEquals("me@example.com", Preferences.getMatchPlayEmailAddress());
        assertTrue(Preferences.isEmailVerified());
        assertTrue(call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId(), null).contains("\"email\":\"me@example.com\""));
    }

    @Test
    public void safeguardSwitchesToTheAccountHoldingTheEmail() {
        // another device's account holds the email (requests with their own credentials, before the app's)
        String other = call("create_account.json?appkey=k&password=p&createusername=true", null, null, null);
        // The other account's id, which becomes the app's id after the switch.
        String otherId = field(other, "userid");
        // Request and link use the other account's credentials, so the email is verified on that
        // account before the app searches for it.
        call("request_verify.json?appkey=k&email=we%40example.com&clientId=c", otherId, "p", null);
        call("link_email_to_userid.json?appkey=k&clientIds=c&linkId=" + server.lastCode("we@example.com"), otherId, "p", null);
        launch();
        linkEmail("we@example.com", true);
        assertEquals(otherId, Utils.getUserid());
        assertEquals(field(other, "userName"), Utils.getUsername());
        GetUser user = new GetUser(null); // the app's next sign-in is as that account
        // Running the sign-in directly confirms that the switched credentials are accepted by the
        // server.
        user.run();
        assertFalse(user.isResponseError());
        assertEquals(otherId, Utils.getUserid());
        assertEquals("we@example.com", Preferences.getMatchPlayEmailAddress());
    }

    @Test
    public void statsSyncPostsTheStatsAndGamesAndTheStatsScreenShowsTheServersFigures() throws Exception {
        Utils.setSimplePref("prefSyncStatsEnabled", false); // a player with one win and sync off
        // Game type 51 is the one that stats() asks the server for.
        GameListCache.getInstance().getItemFromGameType(51).getStats().update(150, 400, 620, 0, true, false);
        launch();
        activity.findViewById(R.id.settings).performClick();
        idle(500);
        // Turning the account row on shows a Message whose button1 confirms; closing Settings with
        // done then leads to SyncStats.
        row(shownFragment(Settings.class), "PlayerAccount").findViewById(R.id.enabled).performClick();
        idle(500);
        shownFragment(Message.class).requireView().findViewById(R.id.button1).performClick();
        shownFragment(Settings.class).requireView().findViewById(R.id.done).performClick();
        assertTrue(waitFor(() -> shownFragment(SyncStats.class) != null, 10));
        View sync = shownFragment(SyncStats.class).requireView();
        // The first press starts the sync; the second, after the finished title shows, dismisses
        // the screen.
        sync.findViewById(R.id.button).performClick();
        TextView title = sync.findViewById(R.id.title);
        assertTrue(waitFor(() -> title.getText().toString().equals(activity.getString(R.string.statssync_finished_title)), 10));
        sync.findViewById(R.id.button).performClick();
        assertTrue(call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId(), null).contains("\"sbSyncStats\":true"));
        // Each stats() call is a separate request to the server.
        assertTrue(stats().contains("\"totalGamesPlayed\":1") && stats().contains("\"totalWins\":1"));

        // a lost game: a tap starts it, a new game ends it and SyncManager posts it
        tap(Probe.columns().get(0).topCard);
        Thread.sleep(1100); // the game clock is the wall clock; a game counts from one second
        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        // button2 of the NewGame dialog ends the running game, which is what queues it as a loss.
        shownFragment(NewGame.class).requireView().findViewById(R.id.button2).performClick();
        assertTrue(waitFor(() -> SyncManager.getInstance().size() == 0, 10)); // the queue is cleared once the server took it
        // One more game played and no more wins: 2 played, 1 won.
        assertTrue(stats().contains("\"totalGamesPlayed\":2") && stats().contains("\"totalWins\":1"));

        // a won game from another device of the same player: the stats screen shows the server's three games
        call("post_solitaire_games.json?appkey=k", Utils.getUserid(), Utils.getClientId(), "{\"games\":[{\"gameName\":\"Spider1Suit\","
                + "\"signature\":\"x\",\"moves\":90,\"duration\":200,\"score\":600,\"altScore\":0,\"won\":true,\"usedUndo\":false,\"tm\":1}]}");
        activity.findViewById(R.id.stats).performClick();
        idle(500);
        Fragment screen = shownFragment(STATS);
        // 2 games from this device plus the won game just posted for the same user gives 3; wins
        // are 1 + 1 = 2.
        assertTrue(waitFor(() -> "3".equals(stat(screen, R.string.stats_games_played)), 10));
        assertEquals("2", stat(screen, R.string.stats_games_won));

        // reset deletes them on the server
        row(screen, "StatsFooter").findViewById(R.id.reset_stats).performClick();
        // Confirms the reset in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // The screen drops to 0 at once, while the server is only checked by polling on the next
        // line.
        assertEquals("0", stat(screen, R.string.stats_games_played));
        assertTrue(waitFor(() -> stats().equals("{\"success\":true,\"stats\":[]}"), 10));
    }

    @Test
    public void statsResetOfflineAreDeletedOnTheServerAtTheNextStart() throws Exception {
        Utils.setSimplePref("prefHintDelay", 0); // no card hint: its endless pulse would hold the looper while the test waits
        launch();
        // The client id is the password for call, so it must exist before posting.
        assertTrue(waitFor(() -> !Utils.getClientId().isEmpty(), 10));
        call("post_solitaire_games.json?appkey=k", Utils.getUserid(), Utils.getClientId(), "{\"games\":[{\"gameName\":\"Spider1Suit\","
                + "\"signature\":\"x\",\"moves\":90,\"duration\":200,\"score\":600,\"altScore\":0,\"won\":true,\"usedUndo\":false,\"tm\":1}]}");
        // The current network is kept so it can be restored before the restart.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // offline
        activity.findViewById(R.id.stats).performClick();
        idle(500);
        row(shownFragment(STATS), "StatsFooter").findViewById(R.id.reset_stats).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);

        controller.pause().stop().destroy(); // the app restarts online: the queue comes back from its file and is sent
        // Clears SyncManager's static _SingleInstance field, so the restarted app does not reuse
        // the instance that held the offline queue in memory.
        java.lang.reflect.Field f = SyncManager.class.getDeclaredField("_SingleInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Back online before the launch, so the restored queue can be sent.
        shadowOf(cm).setActiveNetworkInfo(network);
        launch();
        assertTrue(waitFor(() -> stats().equals("{\"success\":true,\"stats\":[]}"), 10));
    }

    @Test
    public void leaderboardsListTheBoardsAndPageTheRowsWithThePlayerRanked() {
        for (int wins = 2; wins <= 31; wins++) { // 30 players with more wins than the player
            String id = field(call("create_account.json?appkey=k&password=p&createusername=true", null, null, null), "userid");
            GameStats s = new GameStats();
            // Played equals won, so these accounts rank by wins 2 to 31.
            s.gamesPlayed = s.gamesWon = wins;
            call("post_solitaire_stats.json?appkey=k", id, "p", "{\"stats\":[" + s.toJSON(51) + "]}");
        }
        launch();
        GameStats mine = new GameStats();
        mine.gamesPlayed = mine.gamesWon = 1;
        // One win puts the player below all 30 accounts: rank 30 + 1 = 31.
        call("post_solitaire_stats.json?appkey=k", Utils.getUserid(), Utils.getClientId(), "{\"stats\":[" + mine.toJSON(51) + "]}");
        activity.findViewById(R.id.stats).performClick();
        idle(500);
        shownFragment(STATS).requireView().findViewById(R.id.leaders).performClick();
        idle(500);
        View root = shownFragment(LeaderboardsFragment.class).requireView();
        ListView boards = root.findViewById(R.id.listview_content);
        assertTrue(waitFor(() -> boards.getAdapter().getCount() == 7, 10)); // a header and six boards (1006 is not listed)
        View mostWins = boards.getAdapter().getView(1, null, boards);
        // #31 is the player's rank and (1) their own value on the most-wins board.
        assertEquals("All time: #31 (1)", ((TextView) mostWins.findViewById(R.id.alltime)).getText().toString());

        // Position 1 is the first board after the header.
        boards.performItemClick(mostWins, 1, 0);
        // The rows list sits inside a SwipeRefreshLayout and is found by type.
        ListView rows = find(find(root, SwipeRefreshLayout.class), ListView.class);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 27, 10)); // a header, 25 rows and "show more"
        // The top row holds the highest count, 31 wins.
        assertEquals("31", text(rows, 1, R.id.value));
        // Position 26 is the "show more" row after the header and 25 rows.
        rows.getAdapter().getView(26, null, rows).performClick();
        // 33 = a header, all 31 rows (30 accounts plus the player) and "show more".
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 33, 10));
        // Position 31 is the 31st row, the player, who is ranked last.
        assertEquals(Utils.getUsername(), text(rows, 31, R.id.name));
        assertEquals("31", text(rows, 31, R.id.rank));
    }

    @Test
    public void leaderboardsThatCannotBeLoadedCloseOnlyTheirDialog() {
        launch();
        activity.findViewById(R.id.stats).performClick();
        idle(500);
        // The server stops only after the stats screen is shown, so only the leaderboards request
        // fails.
        server.stop();
        shownFragment(STATS).requireView().findViewById(R.id.leaders).performClick();
        assertTrue(waitFor(() -> shownFragment(Message.class) != null, 10));
        shownFragment(Message.class).requireView().findViewById(R.id.button1).performClick();
        idle(500);
        // Dismissing the error closes the leaderboards but leaves the stats screen and the
        // activity open.
        assertNull(shownFragment(LeaderboardsFragment.class));
        assertNotNull(shownFragment(STATS));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWinningDealIsDownloadedAndDealtAndItsRecordShows() throws Exception {
        launch(); // the winning-deal percentage is 100 by default: the first game is a downloaded winning deal
        // The deals file is stored per game type, here 51.
        byte[] deals = Files.readAllBytes(activity.getFileStreamPath("winningdeals-51.dat").toPath());
        // Each deal takes 138 bytes, so 100 deals make 13800 bytes.
        assertEquals(100 * 138, deals.length); // a range of the server's 250 deals
        // The first record in the file is the deal being played.
        assertEquals(WinningDeal.fromByteArray(deals).getDealId(), Probe.game().getDeck().getDealId());

        // the next deal was won on another device
        WinningDeal next = WinningDeal.fromByteArray(Arrays.copyOfRange(deals, 138, 276));
        String id = field(call("create_account.json?appkey=k&password=p&createusername=true", null, null, null), "userid");
        // Backslashes in the signature are doubled so they survive inside the JSON string.
        call("post_solitaire_games.json?appkey=k", id, "p", "{\"games\":[{\"gameName\":\"Spider1Suit\",\"signature\":\""
                + next.getSignatureAsString().replace("\\", "\\\\") + "\",\"moves\":140,\"duration\":185,\"score\":600,"
                + "\"altScore\":0,\"won\":true,\"usedUndo\":false,\"tm\":1}]}");
        activity.findViewById(R.id.newgame).performClick();
        // The longer wait allows for the next deal and the server's record of it, 140 moves.
        assertTrue(waitFor(() -> dealt() && Probe.game().getDeck().getDealId() == next.getDealId()
                && Probe.game().getDeck().getFewestWinningMoves() == 140, 20));
        assertEquals(next.getSignatureAsString(), Probe.game().getDeck().getSignatureAsString());

        // Tapping the game title opens the winning-deal info.
        activity.findViewById(R.id.gametitle).performClick();
        idle(500);
        View info = shownFragment(com.quabetra.spider.fragments.WinningDeal.class).requireView();
        assertTrue(((TextView) info.findViewById(R.id.deal_id)).getText().toString().contains(Integer.toString(next.getDealId())));
        String record = ((TextView) info.findViewById(R.id.deal_message)).getText().toString();
        // 185 seconds shows as 3:05, since 3 × 60 + 5 = 185; the record text is the assertion's
        // message on failure.
        assertTrue(record, record.contains("140") && record.contains("3:05"));
    }

    /** Settings, the player email row, SafeguardStep1 with the email (and yes to replacing the account), SafeguardStep2 with the code. */
    private void linkEmail(String email, boolean replace) {
        activity.findViewById(R.id.settings).performClick();
        idle(500);
        row(shownFragment(Settings.class), "PlayerEmailPref").performClick();
        idle(500);
        // Step one takes the email in its search field and sends it.
        View step1 = shownFragment(SafeguardStep1.class).requireView();
        ((TextView) step1.findViewById(R.id.search)).setText(email);
        step1.findViewById(R.id.send).performClick();
        // With replace, a Message asks before the app switches to the account that holds the
        // email, and button1 accepts.
        if (replace) {
            assertTrue(waitFor(() -> shownFragment(Message.class) != null, 10));
            shownFragment(Message.class).requireView().findViewById(R.id.button1).performClick();
        }
        assertTrue(waitFor(() -> shownFragment(SafeguardStep2.class) != null, 10));
        // The code the server last issued for this email goes into step two.
        View step2 = shownFragment(SafeguardStep2.class).requireView();
        ((TextView) step2.findViewById(R.id.search)).setText(server.lastCode(email));
        step2.findViewById(R.id.connect).performClick();
        assertTrue(waitFor(() -> shownFragment(Message.class) != null && Preferences.isEmailVerified(), 10)); // verified, then linked
    }

    /**
     * This player's stats for game type 51 as the server returns them, read with the app's own
     * credentials.
     */
    private String stats() {
        return call("get_solitaire_stats.json?appkey=k&gameids=51", Utils.getUserid(), Utils.getClientId(), null);
    }

    /** The view of the row of a dialog's list whose adapter item is of this class. */
    private static View row(Fragment dialog, String itemClass) {
        // Both dialogs and the stats screen keep their rows in a ListView with this id.
        ListView list = dialog.requireView().findViewById(R.id.listview_content);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows are matched by the simple class name of their adapter item; each getView call
            // builds a fresh row view.
            if (a.getItem(i).getClass().getSimpleName().equals(itemClass)) return a.getView(i, null, list);
        }
        // The missing class name becomes the failure message.
        throw new AssertionError(itemClass);
    }

    /** The value the stats screen shows for this title. */
    private String stat(Fragment screen, int title) {
        ListView list = screen.requireView().findViewById(R.id.listview_content);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a value view, such as headers, are skipped.
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.value) != null && activity.getString(title).equals(text(list, i, R.id.text))) return text(list, i, R.id.value);
        }
        // Null when no row has this title, so an assertEquals on it fails.
        return null;
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh view for the row and reads the text of the given child.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks the view itself before its children.
        if (type.isInstance(v)) return type.cast(v);
        // The loop condition also skips views that are not groups, which have no children to
        // search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        // Null when nothing in the tree has this type.
        return null;
    }

    private static void tap(View card) {
        View board = QuabetraApp.getGameBoard();
        // The centre of the card, from its position and half its size.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        // Down at time 0 and up at 50 ms at the same point, so the board sees a tap, not a drag.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the board react before the test moves on.
        idle(1000);
    }

    private static String field(String json, String key) {
        // The greedy leading .* makes this take the last match of the key; only word characters
        // are captured, and when nothing matches the whole JSON comes back unchanged.
        return json.replaceAll(".*\"" + key + "\":\"(\\w+)\".*", "$1");
    }
}
