package com.quabetra.spider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.fragments.BackgroundColor;
import com.quabetra.spider.fragments.GameRules;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.fragments.NewGame;
import com.quabetra.spider.fragments.RandomDeal;
import com.quabetra.spider.fragments.Settings;
import com.quabetra.spider.fragments.Tutorial;
import com.quabetra.spider.fragments.WhatsNew;
import com.quabetra.spider.game.Card;
import com.quabetra.spider.game.Deck;
import com.quabetra.spider.game.Probe;
import com.quabetra.spider.helper.AdsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity's own jobs: settings it applies, deal info, rules and tutorial, rate prompts, remove-ads purchase, ads between games. */
public class MainActivityJobsTest extends AppTestBase {
    @Test
    public void settingsChangesAreAppliedToTheMainScreen() {
        launch();
        // Default settings hide the status bar and the stock count.
        assertTrue(fullscreen());
        assertEquals(View.GONE, activity.findViewById(R.id.stock).getVisibility());
        settingsRow(activity.getString(R.string.settings_status_bar)).findViewById(R.id.enabled).performClick();
        settingsRow(activity.getString(R.string.settings_show_stock_count)).findViewById(R.id.enabled).performClick();
        // Both toggles take effect on the running screen, with no restart.
        idle(500);
        assertFalse(fullscreen());
        TextView stock = activity.findViewById(R.id.stock);
        assertEquals(View.VISIBLE, stock.getVisibility());
        // A fresh deal leaves 50 cards in the stock.
        assertEquals("Stock: 50", stock.getText().toString());
    }

    @Test
    public void titleShowsTheRandomDealInfoAndClosingItResumesTheGame() {
        // A percentage of 0 makes every deal random, so the title opens the random-deal info.
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        launch();
        // The first tap starts the game, so the pause asserted below comes from the info screen.
        tap(0);
        activity.findViewById(R.id.gametitle).performClick();
        idle(500);
        RandomDeal info = shownFragment(RandomDeal.class);
        assertEquals(activity.getString(R.string.randomdeal_preview_message),
                ((TextView) info.requireView().findViewById(R.id.deal_message)).getText().toString());
        assertTrue(Probe.game().isPaused());
        info.requireView().findViewById(R.id.done).performClick();
        idle(500);
        assertNull(shownFragment(RandomDeal.class));
        assertFalse(Probe.game().isPaused());
    }

    @Test
    public void rulesShowTheVariantsPageAndTheTourShowsTheTutorial() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        // Game type 17 loads the Spiderette rules page.
        Utils.setSimplePref("activeGameType", 17);
        launch();
        activity.findViewById(R.id.rules).performClick();
        idle(500);
        GameRules rules = shownFragment(GameRules.class);
        assertEquals("html/rules/Spiderette.html", rules.requireArguments().getString("filename"));
        String page = shadowOf((WebView) rules.requireView().findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        // The style placeholder must already be replaced in the page that is loaded.
        assertTrue(page, page.contains("<h2>Spiderette</h2>") && !page.contains("{css-style}"));
        rules.requireView().findViewById(R.id.alt_button).performClick();
        idle(500);
        assertNull(shownFragment(GameRules.class));
        assertNotNull(shownFragment(Tutorial.class));
    }

    @Test
    public void firstStartShowsTheTutorialAndWhatsNewWaitsForTheNextVersionKey() {
        launch();
        // The tutorial may appear after launch returns, so this polls.
        assertTrue(waitFor(() -> shownFragment(Tutorial.class) != null, 5));
        shownFragment(Tutorial.class).requireView().performClick();
        idle(500);
        // A pause and resume must not bring back the tutorial, nor show What's New while the
        // stored key is set.
        controller.pause().resume();
        idle(500);
        assertNull(shownFragment(Tutorial.class));
        assertNull(shownFragment(WhatsNew.class));
        Utils.setSimplePref("whatsnew-shown-420", (String) null); // a new version's key is not set yet
        controller.pause().resume();
        idle(500);
        assertNotNull(shownFragment(WhatsNew.class));
    }

    @Test
    public void secondWinAsksForARatingAndYesOpensTheStore() {
        winSecondGameAndDealTheNext();
        answer(1);
        answer(1);
        // Two yes answers end at the store page, and no popup may be left open.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quabetra.spider", store.getDataString());
        assertNull(Utils.getPopupDialog());
    }

    @Test
    public void notReallyAsksForFeedbackAndYesWritesAnEmail() {
        winSecondGameAndDealTheNext();
        answer(2);
        answer(1);
        // The email intent comes wrapped in a chooser, under EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@apps.example", mail.getDataString());
        assertEquals(activity.getString(R.string.rateapp_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(Utils.getPopupDialog());
    }

    @Test
    public void removeAdsPaysOnlyAfterAPurchase() throws Exception {
        launch();
        // The ads helper exists only while unpaid; paying drops it again, as asserted below.
        assertTrue(waitFor(() -> AdsHelper.Companion.getInstance() != null, 10));
        assertFalse(QuabetraApp.isPaid());
        settingsRow("removeAds").performClick(); // nothing bought: the stand-in's flow is cancelled
        idle(500);
        assertFalse(QuabetraApp.isPaid());
        // Makes the next purchase flow succeed with the no-ads product.
        BillingClient.testPurchase("com.quabetra.spider.noads");
        settingsRow("removeAds").performClick();
        idle(500);
        assertTrue(QuabetraApp.isPaid());
        assertTrue(Utils.getSimplePref("noads", false));
        assertNull(AdsHelper.Companion.getInstance());
        // The client is private, so it is read by reflection; renaming the field breaks this test.
        Field field = MainActivity.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        List<Purchase> owned = new ArrayList<>();
        ((BillingClient) field.get(activity)).queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (result, list) -> owned.addAll(list));
        idle(100);
        // The purchase must also be acknowledged, not just recorded as paid.
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void unpaidNewGameShowsTheHouseAdAndClosingItDealsTheNextGame() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        String[] columns = new String[10];
        Arrays.fill(columns, "9s 5S");
        Utils.setSimplePref("savedgame-51", Probe.savedGame(51, 2, 60000, columns)); // played for a minute
        launch();
        assertTrue(waitFor(() -> AdsHelper.Companion.getInstance() != null, 10));
        Deck played = Probe.game().getDeck();
        activity.findViewById(R.id.newgame).performClick();
        idle(500);
        // Confirming the new game opens the house ad instead of dealing at once.
        shownFragment(NewGame.class).requireView().findViewById(R.id.button2).performClick();
        idle(1000);
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(HouseAdActivity.class.getName(), ad.getComponent().getClassName());
        // The main activity is paused while the ad activity runs, as on a device.
        controller.pause();
        ActivityController<HouseAdActivity> house = Robolectric.buildActivity(HouseAdActivity.class, ad).setup();
        house.get().findViewById(R.id.close).performClick();
        assertTrue(house.get().isFinishing());
        house.pause().stop().destroy();
        controller.resume();
        // Closing the ad and resuming must deal a different deck, with a full stock of 50 and no
        // moves.
        assertTrue(waitFor(() -> Probe.game().getDeck() != played && dealt() && !QuabetraApp.isAnimating(), 20));
        assertEquals(50, Probe.game().getStockCount());
        assertEquals(0, Probe.game().getMoves());
    }

    @Test
    public void messageAnswerGoesToItsTargetFragmentNotTheActivity() {
        launch();
        SwitchCompat sync = settingsRow(activity.getString(R.string.settings_sync_stats)).findViewById(R.id.enabled);
        sync.performClick();
        idle(500);
        answer(2); // "No" to turning the account off: request code 100, which for MainActivity means "rate: not really"
        // The switch and the preference stay on, and Settings is still the popup.
        assertTrue(sync.isChecked());
        assertTrue(Preferences.syncPlayerStatsEnabled());
        assertNull(shownFragment(Message.class));
        assertSame(shownFragment(Settings.class), Utils.getPopupDialog());
    }

    @Test
    public void eachBackgroundThumbnailIsTheTableBackgroundItSets() {
        launch();
        settingsRow("prefBackgroundColor").performClick();
        idle(500);
        ViewGroup thumbs = shownFragment(BackgroundColor.class).requireView().findViewById(R.id.backgrounds);
        ImageView table = activity.findViewById(R.id.app_background);
        for (int i = 0; i < 12; i++) { // 12, the photo, opens the picture picker
            thumbs.getChildAt(i).performClick();
            idle(100);
            // Compares source resource ids, so the thumbnail and the table must be built from the
            // same drawable.
            assertEquals("index " + i, shadowOf(((ImageView) thumbs.getChildAt(i)).getDrawable()).getCreatedFromResId(),
                    shadowOf(table.getDrawable()).getCreatedFromResId());
        }
    }

    private boolean fullscreen() {
        // The status bar setting shows up only as FLAG_FULLSCREEN on the window.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** Wins a saved game one move from the end (the player's second win), then deals the next one from the winning stats. */
    private void winSecondGameAndDealTheNext() {
        // One stored win makes this the second, which brings the rate prompt.
        Utils.setSimplePref("prefTotalWins", 1);
        // With the winning animation off, the stats screen is reached without playing it.
        Utils.setSimplePref("prefWinningAnimation", false);
        resumeOneMoveFromTheWin();
        tap(1);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("winning-stats") != null, 20));
        assertNull(shownFragment(Message.class)); // asked when the next game starts
        activity.getSupportFragmentManager().findFragmentByTag("winning-stats").requireView().findViewById(R.id.newdeal).performClick();
        idle(1000);
    }

    /** Clicks button 1 or 2 of the message box shown. */
    private void answer(int button) {
        shownFragment(Message.class).requireView().findViewById(button == 1 ? R.id.button1 : R.id.button2).performClick();
        idle(500);
    }

    /** Taps the top card of a column; the first touch on the table starts the game. */
    private static void tap(int column) {
        Card card = Probe.columns().get(column).topCard;
        // Horizontal centre of the card, 4 px below its top edge, so the touch lands on the card.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + 4;
        // Down and then up 50 ms later at the same point reads as a tap, not a drag.
        QuabetraApp.getGameBoard().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        QuabetraApp.getGameBoard().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
        // Waits up to 5 for animations to end; a timeout is not checked here.
        waitFor(() -> !QuabetraApp.isAnimating(), 5);
    }
}
