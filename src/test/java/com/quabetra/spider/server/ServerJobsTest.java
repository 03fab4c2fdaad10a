package com.quabetra.spider.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.SyncManager;
import com.quabetra.spider.fragments.NewGame;
import com.quabetra.spider.fragments.SyncStats;
import com.quabetra.spider.game.Card;
import com.quabetra.spider.game.Probe;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.fragments.SafeguardStep1;
import com.quabetra.spider.fragments.SafeguardStep2;
import com.quabetra.spider.fragments.Settings;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ServerJobsTest extends AppTestBase {
    @Test
    public void safeguardLinksEmail() throws Exception {
        launch();
        linkEmail("me@example.com", false);
        assertEquals("me@example.com", Preferences.getMatchPlayEmailAddress());
        assertTrue(Preferences.isEmailVerified());
        System.out.println(call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId(), null));
    }

    @Test
    public void safeguardSwitchesToTheAccountHoldingTheEmail() throws Exception {
        String other = call("create_account.json?appkey=k&password=P1&createusername=true", null, null, null);
        String otherId = other.replaceAll(".*\"userid\":\"(\\w+)\".*", "$1"), otherName = other.replaceAll(".*\"userName\":\"(\\w+)\".*", "$1");
        call("request_verify.json?appkey=k&email=we%40example.com&clientId=C1", otherId, "P1", null);
        System.out.println(call("link_email_to_userid.json?appkey=k&linkId=" + server.lastCode("we@example.com") + "&clientIds=C1", otherId, "P1", null));
        launch();
        linkEmail("we@example.com", true);
        assertEquals(otherId, Utils.getUserid());
        assertEquals(otherName, Utils.getUsername());
        System.out.println(call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId(), null));
    }

    @Test
    public void statsSyncPostsStatsAndGamesAndTheStatsScreenShowsTheServers() throws Exception {
        Utils.setSimplePref("prefSyncStatsEnabled", false); // a player with one win, sync off
        GameListCache.getInstance().getItemFromGameType(51).getStats().update(150, 400, 620, 0, true, false);
        launch();
        activity.findViewById(R.id.settings).performClick();
        idle(500);
        row(shown(Settings.class), "PlayerAccount").findViewById(R.id.enabled).performClick();
        idle(500);
        shown(Message.class).requireView().findViewById(R.id.button1).performClick();
        shown(Settings.class).requireView().findViewById(R.id.done).performClick();
        assertTrue(waitFor(() -> shown(SyncStats.class) != null, 10));
        TextView title = shown(SyncStats.class).requireView().findViewById(R.id.title);
        shown(SyncStats.class).requireView().findViewById(R.id.button).performClick();
        assertTrue(waitFor(() -> title.getText().toString().equals(activity.getString(R.string.statssync_finished_title)), 10));
        System.out.println(call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId(), null));
        System.out.println(call("get_solitaire_stats.json?appkey=k&gameids=51", Utils.getUserid(), Utils.getClientId(), null));
        // a lost game: a tap starts it, the new game ends it
        Card top = Probe.columns().get(0).topCard;
        tap(top);
        idle(3000);
        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        shown(NewGame.class).requireView().findViewById(R.id.button2).performClick();
        idle(500);
        System.out.println("queue " + SyncManager.getInstance().size());
        assertTrue(waitFor(() -> SyncManager.getInstance().size() == 0, 10));
        System.out.println(call("get_solitaire_stats.json?appkey=k&gameids=51", Utils.getUserid(), Utils.getClientId(), null));
    }

    /** Taps a card on the game board. */
    private static void tap(View card) {
        View board = QuabetraApp.getGameBoard();
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /** Settings, player email row, SafeguardStep1 with the email (and yes to replacing the account), SafeguardStep2 with the code. */
    private void linkEmail(String email, boolean replace) {
        activity.findViewById(R.id.settings).performClick();
        idle(500);
        row(shown(Settings.class), "PlayerEmailPref").performClick();
        idle(500);
        View step1 = shown(SafeguardStep1.class).requireView();
        ((TextView) step1.findViewById(R.id.search)).setText(email);
        step1.findViewById(R.id.send).performClick();
        if (replace) {
            assertTrue(waitFor(() -> shown(Message.class) != null, 10));
            shown(Message.class).requireView().findViewById(R.id.button1).performClick();
        }
        assertTrue(waitFor(() -> shown(SafeguardStep2.class) != null, 10));
        View step2 = shown(SafeguardStep2.class).requireView();
        ((TextView) step2.findViewById(R.id.search)).setText(server.lastCode(email));
        step2.findViewById(R.id.connect).performClick();
        assertTrue(waitFor(() -> shown(Message.class) != null, 10));
        System.out.println("msg " + ((TextView) shown(Message.class).requireView().findViewById(R.id.dialog_message)).getText());
    }

    private <T> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The view of the row of a dialog's list whose adapter item is of this class. */
    private static View row(Fragment dialog, String itemClass) {
        ListView list = dialog.requireView().findViewById(R.id.listview_content);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).getClass().getSimpleName().equals(itemClass)) return a.getView(i, null, list);
        }
        throw new AssertionError(itemClass);
    }

    /** A request of another device: its own Basic credentials and, for a post, the json as the multipart part "userfile". */
    private String call(String path, String user, String password, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        if (user != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
            c.getOutputStream().write(("\r\n--B\r\nContent-Disposition: form-data; name=\"userfile\"\r\n\r\n" + json + "\r\n--B--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
