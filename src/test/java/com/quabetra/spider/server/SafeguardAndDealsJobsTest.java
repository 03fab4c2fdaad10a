/*
 * The Safeguard email screens (remove, replace, switch accounts, cancelling the code step), the
 * winning-deals download and turning stats sync off are driven through the real fragments of
 * MainActivity against the test server. Results are checked both in local Preferences and with
 * calls to the server. launchLinked sets up an account whose email is linked on the server and
 * marked verified on the device. sendFrom submits an email from one panel of SafeguardConnected;
 * then warned checks the refused path, or enterCode types the code the server issued and waits for
 * Success. user reads this account as the server sees it.
 */
package com.quabetra.spider.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.activity.MainActivity;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.data.GameStats;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.fragments.LoadWinningDeals;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.fragments.SafeguardConnected;
import com.quabetra.spider.fragments.SafeguardStep2;
import com.quabetra.spider.fragments.Settings;
import com.quabetra.spider.game.Probe;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Safeguard's connected screen and cancel, the winning-deals download and its failure, stats sync turned off. */
public class SafeguardAndDealsJobsTest extends AppTestBase {
    @Test
    public void removeEmailUnlinksItOnTheServerAndClearsTheLocalStats() {
        // Game type 51 gets played games before launch, so resetting it to zero can be seen.
        GameListCache.getInstance().getItemFromGameType(51).getStats().update(150, 400, 620, 0, true, false);
        launchLinked("old@example.com");
        settingsRow(activity.getString(R.string.settings_player_email)).performClick();
        idle(500);
        View connected = shownFragment(SafeguardConnected.class).requireView();
        assertTrue(((TextView) connected.findViewById(R.id.message)).getText().toString().contains("old@example.com"));
        connected.findViewById(R.id.remove_email).performClick();
        idle(500);
        // Confirms the removal in the Message dialog; the unlink runs after this, hence the wait.
        shownFragment(Message.class).requireView().findViewById(R.id.button1).performClick();
        assertTrue(waitFor(() -> shownFragment(SafeguardConnected.class) == null, 10));
        assertEquals("", Preferences.getMatchPlayEmailAddress());
        assertEquals(0, GameListCache.getInstance().getItemFromGameType(51).getStats().gamesPlayed);
        // The server no longer links the email to this account.
        assertFalse(user().contains("old@example.com"));
    }

    @Test
    public void replaceEmailLinksOnlyAnEmailWithoutAnAccount() {
        // field pulls the new account's userid out of the create_account reply.
        String other = field(call("create_account.json?appkey=k&password=p&createusername=true", null, null), "userid");
        link("taken@example.com", other, "p");
        // The code is kept so the check after the refusal can show that no new code was issued for
        // the taken email.
        String takenCode = server.lastCode("taken@example.com");
        launchLinked("old@example.com");
        String me = Utils.getUserid();
        sendFrom(R.id.replace_email, "taken@example.com");
        warned(R.string.safeguard_replace_email_warning);
        // An unchanged last code means no verify request was sent for the taken email.
        assertEquals(takenCode, server.lastCode("taken@example.com"));

        // After the warning the connected screen is still open, so a free email can be sent from
        // the same panel.
        View connected = shownFragment(SafeguardConnected.class).requireView();
        ((TextView) connected.findViewById(R.id.search)).setText("new@example.com");
        connected.findViewById(R.id.send).performClick();
        enterCode("new@example.com");
        assertEquals("new@example.com", Preferences.getMatchPlayEmailAddress());
        // Replacing the email keeps the same account on the device.
        assertEquals(me, Utils.getUserid());
        assertTrue(user().contains("\"email\":\"new@example.com\""));
    }

    @Test
    public void switchAccountsMovesOnlyToAnEmailThatHasAnAccount() {
        // The whole reply is kept because both its userid and its userName are checked later.
        String other = call("create_account.json?appkey=k&password=p&createusername=true", null, null);
        link("we@example.com", field(other, "userid"), "p");
        launchLinked("old@example.com");
        sendFrom(R.id.switch_accounts, "nobody@example.com");
        warned(R.string.safeguard_switch_account_warning);
        // No code was ever issued for an email that has no account.
        assertNull(server.lastCode("nobody@example.com"));

        View connected = shownFragment(SafeguardConnected.class).requireView();
        ((TextView) connected.findViewById(R.id.search)).setText("we@example.com");
        connected.findViewById(R.id.send).performClick();
        enterCode("we@example.com");
        // After the code is entered the device takes over the other account's id and name.
        assertEquals(field(other, "userid"), Utils.getUserid());
        assertEquals(field(other, "userName"), Utils.getUsername());
        assertEquals("we@example.com", Preferences.getMatchPlayEmailAddress());
    }

    @Test
    public void cancelOfTheCodeStepForgetsThePendingEmail() {
        // A pending email set before launch makes the email row open the code step
        // (SafeguardStep2).
        Preferences.setPendingEmailAddress("me@example.com");
        launch();
        settingsRow(activity.getString(R.string.settings_player_email)).performClick();
        idle(500);
        shownFragment(SafeguardStep2.class).requireView().findViewById(R.id.cancel).performClick();
        idle(500);
        View ask = shownFragment(Message.class).requireView();
        // The confirm dialog names the pending email it will forget.
        assertTrue(((TextView) ask.findViewById(R.id.dialog_message)).getText().toString().contains("me@example.com"));
        ask.findViewById(R.id.button1).performClick();
        idle(500);
        assertNull(shownFragment(SafeguardStep2.class));
        assertEquals("", Preferences.getPendingEmailAddress());
    }

    @Test
    public void theCodeStepClosedAtOnceKeepsThePendingEmail() {
        Preferences.setPendingEmailAddress("me@example.com");
        launch();
        settingsRow(activity.getString(R.string.settings_player_email)).performClick();
        idle(100);
        // Closing with done, unlike cancel, asks nothing and leaves the pending email in place.
        shownFragment(SafeguardStep2.class).requireView().findViewById(R.id.done).performClick();
        idle(500);
        assertNull(shownFragment(SafeguardStep2.class));
        assertEquals("me@example.com", Preferences.getPendingEmailAddress());
    }

    @Test
    public void winningDealsLoadBehindTheSpinnerAndAFailedLoadDealsARandomDeal() throws InterruptedException {
        // The activity is built here, not with launch, so the callbacks below can be registered
        // before the deals load ends.
        controller = Robolectric.buildActivity(MainActivity.class).setup(); // no deals cached yet: the spinner is to show
        activity = controller.get();
        boolean[] spinning = {false};
        // The loader is gone by the time the wait ends, so its dialog and spinner state are
        // recorded when it starts; false limits the callbacks to this manager's own fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                if (f instanceof LoadWinningDeals) {
                    spinning[0] = ((LoadWinningDeals) f).requireDialog().isShowing() && f.requireView().findViewById(R.id.spinner).getAnimation() != null;
                }
            }
        }, false);
        assertTrue(waitFor(() -> shownFragment(LoadWinningDeals.class) == null && dealt(), 20));
        assertTrue(spinning[0]);
        // The deal came from the downloaded winning deals.
        assertTrue(Probe.game().getDeck().isWinningDeal());

        server.stop(); // Spiderette has no deals cached and the server is gone
        // The sleep keeps the next game start from being ignored.
        Thread.sleep(1000); // MainActivity ignores a game start within a second (wall clock) of the last one
        activity.findViewById(R.id.gamelist).performClick();
        idle(500);
        ListView list = Utils.getPopupDialog().requireView().findViewById(R.id.listview_content);
        // Each row is built with a null convertView, and its GameItem tag picks out game type 17.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((GameItem) row.getTag()).getGameType() == 17) row.performClick();
        }
        assertTrue(waitFor(() -> shownFragment(Message.class) != null, 10));
        View error = shownFragment(Message.class).requireView();
        assertEquals(activity.getString(R.string.loadwinningdeals_error_message),
                ((TextView) error.findViewById(R.id.dialog_message)).getText().toString());
        // On failure the loader closes and the error message replaces it.
        assertNull(shownFragment(LoadWinningDeals.class));
        error.findViewById(R.id.button1).performClick();
        assertTrue(waitFor(() -> Probe.game().getGameType() == 17 && dealt(), 10));
        // Confirming the error deals a random deal of type 17 instead.
        assertFalse(Probe.game().getDeck().isWinningDeal());
    }

    @Test
    public void turningStatsSyncOffRemovesThePlayersStatsOnTheServer() {
        launch();
        assertTrue(waitFor(() -> !Utils.getClientId().isEmpty() && !Utils.getUserid().isEmpty(), 10));
        // Stats for game 51 are stored on the server with sync on, so turning sync off has
        // something to remove.
        GameStats s = new GameStats(); // stats this player synced before
        s.gamesPlayed = s.gamesWon = 3;
        // Sync is turned on server-side for this player, with the client id as the password.
        call("sbset_syncstats.json?appkey=k&sbsyncstats=1", Utils.getUserid(), Utils.getClientId());
        post("{\"stats\":[" + s.toJSON(51) + "]}");
        SwitchCompat sync = settingsRow(activity.getString(R.string.settings_sync_stats)).findViewById(R.id.enabled);
        sync.performClick();
        idle(500);
        // Turning sync off asks first; button1 confirms it.
        shownFragment(Message.class).requireView().findViewById(R.id.button1).performClick();
        idle(500);
        assertFalse(sync.isChecked());
        assertFalse(Preferences.syncPlayerStatsEnabled());
        // The change reaches the server after Settings closes, hence the wait on sbSyncStats.
        shownFragment(Settings.class).requireView().findViewById(R.id.done).performClick();
        assertTrue(waitFor(() -> user().contains("\"sbSyncStats\":false"), 10));
        // The server now holds no stats for game 51 for this player.
        assertEquals("{\"success\":true,\"stats\":[]}",
                call("get_solitaire_stats.json?appkey=k&gameids=51", Utils.getUserid(), Utils.getClientId()));
    }

    /** Launches the app with its account's email linked on the server and verified on the device. */
    private void launchLinked(String email) {
        launch();
        // Waits until the first start has created the account and stored its ids.
        assertTrue(waitFor(() -> !Utils.getClientId().isEmpty() && !Utils.getUserid().isEmpty(), 10));
        // The client id serves as this account's password in the server calls.
        link(email, Utils.getUserid(), Utils.getClientId());
        // Only local prefs are set, so the app treats the email as already verified.
        Preferences.setMatchPlayEmailAddress(email);
        Preferences.setEmailVerified(true);
    }

    /** Settings' email row opens SafeguardConnected; this choice's panel sends the email. */
    private void sendFrom(int choice, String email) {
        settingsRow(activity.getString(R.string.settings_player_email)).performClick();
        idle(500);
        View connected = shownFragment(SafeguardConnected.class).requireView();
        connected.findViewById(choice).performClick();
        idle(500);
        ((TextView) connected.findViewById(R.id.search)).setText(email);
        connected.findViewById(R.id.send).performClick();
    }

    /** The warning shows and is closed; no code step opens and no email is pending. */
    private void warned(int warning) {
        assertTrue(waitFor(() -> shownFragment(Message.class) != null, 10));
        View message = shownFragment(Message.class).requireView();
        assertEquals(activity.getString(warning), ((TextView) message.findViewById(R.id.dialog_message)).getText().toString());
        message.findViewById(R.id.button1).performClick();
        idle(500);
        assertNull(shownFragment(SafeguardStep2.class));
        // An empty pending email shows the refused address was never kept.
        assertEquals("", Preferences.getPendingEmailAddress());
    }

    /** The code step opens; the code the server issued links the email and Success shows. */
    private void enterCode(String email) {
        assertTrue(waitFor(() -> shownFragment(SafeguardStep2.class) != null, 10));
        // Opening the code step closes the connected screen.
        assertNull(shownFragment(SafeguardConnected.class));
        View step2 = shownFragment(SafeguardStep2.class).requireView();
        ((TextView) step2.findViewById(R.id.search)).setText(server.lastCode(email));
        step2.findViewById(R.id.connect).performClick();
        // Waits for a Message titled "Success", not just any Message.
        assertTrue(waitFor(() -> shownFragment(Message.class) != null && "Success".contentEquals(
                ((TextView) shownFragment(Message.class).requireView().findViewById(R.id.dialog_title)).getText()), 10));
    }

    /** Links the email to this account on the server, as Safeguard on that account's device does. */
    private void link(String email, String user, String password) {
        // request_verify makes the server issue a code for the email; that code is then used as
        // linkId to link the email with the same client id c.
        call("request_verify.json?appkey=k&email=" + email + "&clientId=c", user, password);
        call("link_email_to_userid.json?appkey=k&clientIds=c&linkId=" + server.lastCode(email), user, password);
    }

    private String user() {
        return call("get_user.json?appkey=k", Utils.getUserid(), Utils.getClientId());
    }

    private static String field(String json, String key) {
        // The whole reply is replaced by the first capture. With {"userid":"42"} and key userid,
        // the result is 42. The greedy ".*" takes the last match. With no match, because the key
        // is absent, the value has non-word characters or the JSON contains newlines, the JSON
        // comes back unchanged.
        return json.replaceAll(".*\"" + key + "\":\"(\\w+)\".*", "$1");
    }

    private String call(String path, String user, String password) {
        // A null body; only post sends one.
        return call(path, user, password, null);
    }

    /** Posts the stats as the app's account, as the multipart part "userfile". */
    private void post(String json) {
        call("post_solitaire_stats.json?appkey=k", Utils.getUserid(), Utils.getClientId(), json);
    }
}
