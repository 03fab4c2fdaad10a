/*
 * Hosts the game board and drives one game at a time: it picks the active game from GameCache,
 * gives it a random or a winning deal, and polls it every 500 ms for a win while it runs. Toolbar
 * buttons, popup dialog fragments and other components send requests back through app-internal
 * broadcast actions handled by mReceiver, or through the listener interfaces the class implements.
 * The game is paused whenever a popup opens and resumed when one reports it closed. The fields
 * mActiveGame, mForceNewDeal and mShowRateAppDialog carry state between the win path, new-game
 * requests and deal loading. A Play Billing client looks up the no-ads product and the user's
 * purchases, acknowledges them, marks the app as paid and releases the ads helper.
 */
package com.quabetra.spider.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameStats;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.SyncManager;
import com.quabetra.spider.data.WinningDeal;
import com.quabetra.spider.data.WinningDealsCache;
import com.quabetra.spider.fragments.BackgroundColor;
import com.quabetra.spider.fragments.DealPreview;
import com.quabetra.spider.fragments.GameList;
import com.quabetra.spider.fragments.GameRules;
import com.quabetra.spider.fragments.LoadWinningDeals;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.fragments.NewGame;
import com.quabetra.spider.fragments.RandomDeal;
import com.quabetra.spider.fragments.RestartGame;
import com.quabetra.spider.fragments.Settings;
import com.quabetra.spider.fragments.SyncStats;
import com.quabetra.spider.fragments.Tutorial;
import com.quabetra.spider.fragments.WhatsNew;
import com.quabetra.spider.fragments.YouWon;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.AdsHelper;
import com.quabetra.spider.helper.AnimationUtils;
import com.quabetra.spider.helper.BitmapHelper;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.AppConfig;
import com.quabetra.spider.server.CreateAccount;
import com.quabetra.spider.server.GetDealRecord;
import com.quabetra.spider.server.GetUser;
import com.quabetra.spider.server.ServerBase;
import com.quabetra.spider.server.SetSyncStats;
import com.quabetra.spider.view.GameBoard;

import java.util.HashMap;
import java.util.List;

/**
 * Implements the callback interfaces of its dialog fragments, so NewGame, DealPreview,
 * RestartGame, Message and Settings can call these methods directly instead of broadcasting.
 */
public class MainActivity extends AbsBaseActivity
        implements NewGame.NewGameListener, DealPreview.DealPreviewListener,
        RestartGame.RestartGameListener, Message.MessageButtonListener,
        Settings.SettingsListener {

    private static final String TAG = "MainActivity";
    /**
     * Timestamp of the last replay or new-game broadcast that allowThisAction let through. It is
     * static, so the one-second throttle still holds across activity recreation.
     */
    private static long mLastActionTS;

    /**
     * Request codes are passed to Message.newInstance and come back in onButtonClicked, which uses
     * them to tell which prompt a button press belongs to.
     */
    private static final int REQUEST_RATE_APP = 100;
    private static final int REQUEST_PROVIDE_FEEDBACK = 101;
    private static final int REQUEST_RATE_PROMPT = 102;
    private static final int REQUEST_STREAK_PROTECTOR = 103;

    /**
     * Built in onCreate. It stays null if building it throws, because that exception is caught and
     * only printed.
     */
    private BillingClient billingClient;
    /**
     * The game being shown. It is null before onResume selects one, and it is set back to null
     * when selectGame shows an ad in place of starting a game.
     */
    private Game mActiveGame;
    /**
     * Set by showWin once the win count and rating conditions are met. selectGame then skips its
     * ad, the next start_new_game broadcast shows the rate prompt, and showRateAppPrompt clears
     * the flag.
     */
    private boolean mShowRateAppDialog;
    /**
     * Set before a start_new_game broadcast, or when a game is won, to ask for a fresh deal. The
     * start_new_game handler loads a random deal if selectGame left the game without a deck, then
     * clears the flag.
     */
    private boolean mForceNewDeal;

    /**
     * Status bar views cached once in onCreate. updateStatusBar casts all of them except the
     * container to TextView.
     */
    private View mStatusbar;
    private View mMoves;
    private View mScore;
    private View mTime;
    private View mStock;
    private TextView mGameTitleTextView;

    /**
     * Content heights of the toolbar and title bar, measured by updateToolbarSettings and also
     * pushed to QuabetraApp.
     */
    private int mToolbarHeight;
    private int mTitlebarHeight;

    /**
     * Details of the no-ads product, filled in by the product details query after billing setup.
     * While it is null, the start_iap action does nothing.
     */
    private ProductDetails productDetails = null;

    /**
     * Called by the billing library when a purchase flow ends. Only an OK result with a non-null
     * list is handled. Each purchase that includes the no-ads product marks the app as paid, is
     * acknowledged and releases the ads helper.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        Debugging.d(TAG, "BILLING: onPurchasesUpdated() responseCode=" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains("com.quabetra.spider.noads")) {
                    Debugging.d(TAG, "BILLING: Purchase successful. SKU_NO_ADS");
                    QuabetraApp.logEvent("purchaseComplete", null);
                    QuabetraApp.setIsPaid(true);
                    handlePurchase(purchase);
                    releaseAdsHelper();
                }
            }
        }
    };

    /**
     * Acknowledgement results are only logged, so a failed acknowledgement has no further effect
     * here.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult ->
            Debugging.d(TAG, "BILLING: onAcknowledgePurchaseResponse() billingResult=" + billingResult.getResponseCode());

    /**
     * Gives the class log tag to callers. The billing callbacks copy it into a local TAG before
     * their lambdas run.
     */
    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Builds the screen, wires the buttons, registers the broadcast receiver and applies saved
     * display preferences. It then starts account and ad setup on a background thread and starts
     * the billing connection. The order matters: the board is registered with QuabetraApp before
     * its state is restored, and the views are cached before initializeSettings touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debugging.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The board is made globally reachable before anything else, because onSaveInstanceState,
        // onPause and other components reach it through QuabetraApp.
        GameBoard gameboard = findViewById(R.id.gameboard);
        QuabetraApp.setGameBoard(gameboard);
        // A non-null bundle means the activity is being recreated, so the board reloads what
        // saveInstanceState stored.
        if (savedInstanceState != null) gameboard.restoreInstanceState(savedInstanceState);

        mGameTitleTextView = findViewById(R.id.gametitle);
        // The title view is null-checked, so a layout without it is tolerated. setGameTitle checks
        // it the same way.
        if (mGameTitleTextView != null) {
            mGameTitleTextView.setTypeface(FontHelper.getHelveticaNeueMedium());
            mGameTitleTextView.setOnClickListener(mOnClickInfo);
        }

        // select new game
        findViewById(R.id.gamelist).setOnClickListener(v -> {
            // Taps are ignored while a board animation plays. Every toolbar and title bar button
            // uses this same guard.
            if (buttonsDisabled()) return;
            QuabetraApp.logEvent("titlebarBack", null);
            // The game list opens under the shared "popup" tag and the game is paused while it is
            // shown.
            GameList popup = new GameList();
            popup.show(getSupportFragmentManager(), "popup");
            pauseGame();
        });

        // sound
        final ImageView img = findViewById(R.id.sound);
        // The icon is set from the saved preference so that it matches the sound state at start.
        img.setImageResource(Preferences.isSoundEnabled()
                ? R.drawable.button_icon_soundon
                : R.drawable.button_icon_soundoff);
        findViewById(R.id.sound).setOnClickListener(v -> {
            if (buttonsDisabled()) return;
            // Flips the saved setting. Only the mute direction is logged.
            boolean soundEnabled = !Preferences.isSoundEnabled();
            if (!soundEnabled) {
                QuabetraApp.logEvent("titlebarMute", null);
            }
            img.setImageResource(soundEnabled
                    ? R.drawable.button_icon_soundon
                    : R.drawable.button_icon_soundoff);
            Preferences.setSoundEnabled(soundEnabled);
        });

        mMoves = findViewById(R.id.moves);
        mScore = findViewById(R.id.score);
        mTime = findViewById(R.id.time);
        mStock = findViewById(R.id.stock);
        mStatusbar = findViewById(R.id.statusbar);

        // The normal and swapped ("_rev") toolbar variants share the same listeners, so swapping
        // positions never changes what a button does.
        findViewById(R.id.newgame).setOnClickListener(mOnClickNewGame);
        findViewById(R.id.restartgame).setOnClickListener(mOnClickRestartGame);
        findViewById(R.id.rules).setOnClickListener(mOnClickRules);
        findViewById(R.id.rules_rev).setOnClickListener(mOnClickRules);
        findViewById(R.id.stats).setOnClickListener(mOnClickStats);
        findViewById(R.id.settings).setOnClickListener(mOnClickSettings);
        findViewById(R.id.undo).setOnClickListener(mOnClickUndo);
        findViewById(R.id.undo_rev).setOnClickListener(mOnClickUndo);

        // add receivers
        IntentFilter filter = new IntentFilter();
        // Each action here has its own branch in mReceiver. The receiver is registered as not
        // exported, so it hears broadcasts sent inside this app, including the ones this class
        // sends itself. It is unregistered in onDestroy.
        filter.addAction("com.quabetra.spider.start_game");
        filter.addAction("com.quabetra.spider.start_new_game");
        filter.addAction("com.quabetra.spider.replay_game");
        filter.addAction("com.quabetra.spider.show_tutorial");
        filter.addAction("com.quabetra.spider.show_rules");
        filter.addAction("com.quabetra.spider.update_bkgnd_color");
        filter.addAction("com.quabetra.spider.popup_closed");
        filter.addAction("com.quabetra.spider.dealsloaded");
        filter.addAction("com.quabetra.spider.status_updated");
        filter.addAction("com.quabetra.spider.random_deal");
        filter.addAction("com.quabetra.spider.start_iap");
        filter.addAction("com.quabetra.spider.settings_changed");
        filter.addAction("com.quabetra.spider.dealpreview");
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Restores the background using the darken flag that updateBackground last saved.
        updateBackground(Utils.getSimplePref("darken-background", false));

        // see if user prefers toolbar to be hidden
        if (Preferences.isToolbarHidden()) {
            // The toolbar is collapsed by setting its height to zero rather than by hiding it. The
            // long-press handler and updateToolbarSettings treat a height of zero as the hidden
            // state and animate from it.
            View toolbar = findViewById(R.id.toolbar);
            toolbar.getLayoutParams().height = 0;
            toolbar.requestLayout();
        }

        // initializeSettings measures the toolbar with unspecified size specs, so it gets the full
        // content height even after the toolbar was collapsed above.
        initializeSettings();

        // A missing client id means the account has not been created yet. CreateAccount runs on a
        // new thread, and when it finishes the EU check decides whether analytics start and
        // whether an ads helper is created for unpaid users.
        if (!Utils.hasClientId()) {
            new Thread(new CreateAccount(new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int responseCode) {
                    QuabetraApp.checkEuUser(() -> {
                        if (!QuabetraApp.isEuUser()) {
                            QuabetraApp.initializeFabricFlurry();
                        }
                        if (!QuabetraApp.isPaid()) {
                            AdsHelper.Companion.makeInstance(MainActivity.this);
                        }
                    });
                }
            })).start();
        } else if (Utils.isOnline(this)) {
            // With an existing account, the user record is only fetched when online. Offline,
            // neither branch runs, so no ads helper is created here. After the fetch, stats are
            // synced if syncing is enabled and needed, and the pending sync data is cleared if
            // syncing is disabled.
            new Thread(new GetUser(new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int responseCode) {
                    QuabetraApp.checkEuUser(() -> {
                        if (!QuabetraApp.isEuUser()) {
                            QuabetraApp.initializeFabricFlurry();
                        }
                        if (!QuabetraApp.isPaid()) {
                            AdsHelper.Companion.makeInstance(MainActivity.this);
                        }
                    });
                    if (Preferences.syncPlayerStatsEnabled()) {
                        if (SyncManager.getInstance().needsSync()) {
                            SyncManager.getInstance().syncGamesToServer();
                        }
                    } else {
                        SyncManager.getInstance().clear();
                    }
                }
            })).start();
        }

        // Billing setup is asynchronous. If setup succeeds, the no-ads in-app product is looked
        // up, and only after that lookup returns does checkForPurchases run. A failed setup leaves
        // productDetails null and skips the purchase check.
        try {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    final String TAG = TAG();
                    Debugging.d(TAG, "BILLING: onBillingSetupFinished() , responseCode=" + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A one-element list: only the no-ads in-app product is requested.
                        List<QueryProductDetailsParams.Product> productList = List.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("com.quabetra.spider.noads")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build());
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(productList)
                                        .build();
                        billingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                (billingResult1, productDetailsList) -> {
                                    Debugging.d(TAG, "BILLING: onProductDetailsResponse(), responseCode=" + billingResult1.getResponseCode());
                                    // Keeps the details whose id matches the no-ads product. If
                                    // the list has no match, productDetails stays null.
                                    for (ProductDetails details : productDetailsList) {
                                        if (details.getProductId().equals("com.quabetra.spider.noads")) {
                                            Debugging.d(TAG, "BILLING: SKU_NO_ADS=" + details);
                                            productDetails = details;
                                        }
                                    }
                                    checkForPurchases();
                                }
                        );
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Debugging.d(TAG, "BILLING: onBillingServiceDisconnected()");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final View.OnLongClickListener winHackLongClick1 = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mActiveGame != null && mActiveGame.isStarted()) {
                mActiveGame.winHackPressed();
            }
            return true;
        }
    };

    private final View.OnLongClickListener winHackLongClick2 = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mActiveGame != null && mActiveGame.isStarted()) {
                mActiveGame.winHackPressed();
            }
            return true;
        }
    };

    /**
     * Queries the in-app purchases the user owns and decides the paid state from them. Any
     * purchase in the PURCHASED state counts and is acknowledged, whatever its product; the
     * product check only decides whether it is logged. Pending and unspecified purchases do not
     * count. With no purchased item the app is marked unpaid, so this result replaces any earlier
     * paid flag.
     */
    private void checkForPurchases() {
        final String TAG = TAG();
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchasesList) -> {
                    Debugging.d(TAG, "BILLING: queryPurchases() responseCode=" + billingResult.getResponseCode());
                    boolean isPaidUser = false;
                    for (Purchase purchase : purchasesList) {
                        if (purchase.getProducts().contains("com.quabetra.spider.noads")) {
                            Debugging.d(TAG, "BILLING: purchase=" + purchase.getProducts());
                        }
                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PURCHASED:
                                isPaidUser = true;
                                handlePurchase(purchase);
                                break;

                            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                Debugging.d(TAG, "BILLING: purchase is unspecifed");
                                break;
                        }
                    }
                    // Paid users also lose the ads helper here, which matches what the purchase
                    // listener does after a new purchase.
                    if (isPaidUser) {
                        Debugging.d(TAG, "BILLING: paidUser");
                        QuabetraApp.logEvent("paidUser", null);
                        QuabetraApp.setIsPaid(true);
                        releaseAdsHelper();
                    } else {
                        Debugging.d(TAG, "BILLING: adSupported user");
                        QuabetraApp.setIsPaid(false);
                    }
                }
        );
    }

    /**
     * Acknowledges a purchase by its token if it has not been acknowledged yet. The result goes to
     * acknowledgePurchaseResponseListener, which only logs it.
     */
    private void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            Debugging.d(TAG(), "BILLING: acknowledgePurchase()");
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        } else {
            Debugging.d(TAG(), "BILLING: purchase already acknowledged");
        }
    }

    /**
     * Releases the shared ads helper instance. It is called after a purchase, after a paid check
     * and in onDestroy.
     */
    private void releaseAdsHelper() {
        Debugging.d(TAG(), "ADS: releaseAdsHelper()");
        AdsHelper.Companion.releaseInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Debugging.d(TAG, "onSaveInstanceState() called");
        QuabetraApp.getGameBoard().saveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Marks the game active and selects a game if none is loaded. It gives that game a deal if it
     * has none, shows What's New when due, and then either finishes an interrupted win or resumes
     * play. Errors are reported rather than thrown, so a failure in any step leaves the activity
     * running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Debugging.d(TAG, "onResume()");
        QuabetraApp.setGameActive(true);
        try {
            if (mActiveGame == null) {
                int activeGameType = GameCache.getInstance().getActiveGameType();
                // -1 means no active game type was cached. The event is logged and one-suit Spider
                // is used as the fallback.
                if (activeGameType == -1) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("from", "onResume");
                    QuabetraApp.logEvent("gameTypeIsNull", params);
                    activeGameType = Constants.GAME_SPIDER1SUIT;
                }
                // false means no new game is forced, so a saved game is restored and no ad is
                // shown.
                selectGame(activeGameType, false);
                // A game without a deck needs a first deal. With a winning-deal percentage above
                // zero, the LoadWinningDeals popup is shown after 500 ms; otherwise a random deal
                // is loaded at once.
                if (mActiveGame.getDeck() == null) {
                    final int gameType = mActiveGame.getGameType();
                    if (Preferences.getWinningDealPercentage() > 0) {
                        QuabetraApp.postRunnable(() -> {
                            try {
                                // The check runs when the runnable fires, so that if the activity
                                // started finishing or paused during the 500 ms delay, no popup is
                                // added.
                                if (isFinishing() == false && QuabetraApp.isGameActive()) {
                                    Bundle args = new Bundle();
                                    args.putInt("gametype", gameType);
                                    LoadWinningDeals loadingDeals = new LoadWinningDeals();
                                    loadingDeals.setArguments(args);
                                    showFragment(loadingDeals, false);
                                }
                            } catch (Exception e) {
                                Debugging.reportError(e);
                            }
                        }, 500);
                    } else {
                        loadRandomDeal();
                    }
                } else if (mActiveGame.getGameItem().getStats().gamesPlayed > 1) {
                    // A player with more than one game played is treated as past the tutorial, so
                    // the welcome flag is set and the tutorial is not offered later.
                    if (!Utils.getSimplePref("welcome-shown", false)) {
                        Debugging.e(TAG, "Tutorial never shown, setting welcome-shown to true");
                        Utils.setSimplePref("welcome-shown", true);
                    }
                }
            }

            // show whats new
            if (Utils.getSimplePref("welcome-shown", false)) {
                // What's New is only offered after the welcome tutorial has been shown, and only
                // until showWhatsNew sets its flag.
                if (Utils.getSimplePref("whatsnew-shown-420", false) == false) {
                    showWhatsNew();
                }
            }

            // if the win animation was interrupted, finish the win
            if (QuabetraApp.getGameBoard().animationInterrupted()) {
                // A win animation cut off by leaving the app is finished here: the board is reset
                // and the winning stats are recorded instead of resuming.
                Debugging.d(TAG, "animationInterrupted(), call doWinningStats");
                QuabetraApp.getGameBoard().reset();
                QuabetraApp.doWinningStats(this);
            } else if (Utils.isPopupOpen() == false) {
                // With a popup open the game stays paused. It resumes when the popup_closed
                // broadcast arrives.
                Utils.updateOrientationLock(this, false);
                resumeGame();
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    @Override
    protected void onPause() {
        Debugging.d(TAG, "onPause()");
        // While a popup is open, the game was already paused when the popup appeared, so the
        // active flag, board pause and cache write are all skipped.
        if (Utils.isPopupOpen() == false) {
            QuabetraApp.setGameActive(false);
            QuabetraApp.getGameBoard().onPause();
            pauseGame();
            // The game cache is written on each pause that passes the popup check, so progress
            // persists if the process is killed.
            GameCache.getInstance().write();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Debugging.d(TAG, "onDestroy()");
        // Unregistering a receiver that is not registered throws, which is why failures here are
        // swallowed before super.onDestroy.
        try {
            releaseAdsHelper();
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // ignore error
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the popup is displayed, then forward this request to the popup.
        Debugging.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results started from inside an open popup are handed to that popup rather than to the
        // activity's fragments.
        if (Utils.isPopupOpen()) {
            Utils.getPopupDialog().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True while the board plays an animation. Every button handler and the long-press handler
     * return early then.
     */
    private boolean buttonsDisabled() {
        return QuabetraApp.getGameBoard().isAnimationPlaying();
    }

    /**
     * Counts every new deal, random or winning. The returned total is the denominator of the
     * winning-deal ratio in updateWinningDeal.
     */
    private int incrementTotalGames() {
        // used for % pref
        int totalGames = Utils.getSimplePref("total-games", 0);
        totalGames++;
        Utils.setSimplePref("total-games", totalGames);
        return totalGames;
    }

    /**
     * Counts deals taken from the winning-deal cache, the numerator of that ratio.
     */
    private void incrementTotalWinningDeals() {
        int totalDeals = Utils.getSimplePref("total-winningdeals", 0);
        totalDeals++;
        Utils.setSimplePref("total-winningdeals", totalDeals);
    }

    private int getTotalWinningDeals() {
        return Utils.getSimplePref("total-winningdeals", 0);
    }

    /**
     * Loads a new random deal into the active game and counts it as a game. Asking the cache for
     * its next deal when it is empty is meant to start filling it; the returned deal is discarded.
     * Nothing happens when no game is selected.
     */
    private void loadRandomDeal() {
        Debugging.d(TAG, "loadRandomDeal()");
        try {
            if (mActiveGame != null) {
                mActiveGame.loadDeck(this, new com.quabetra.spider.data.RandomDeal(this, mActiveGame));
                incrementTotalGames();

                // create a winning deal if none are cached yet
                final int gameType = mActiveGame.getGameType();
                if (WinningDealsCache.getInstance(gameType).hasWinningDeals() == false) {
                    WinningDealsCache.getInstance(gameType).getNextDeal();
                }
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Gives the active game its deal after selection. A saved game is restored, and its record is
     * fetched if it is a winning deal. Without a saved game, a deal from the winning-deal cache or
     * a random deal is chosen by ratio. If there is no saved game and the cache is empty, no deck
     * is loaded here, so callers must load a random deal themselves.
     */
    private void updateWinningDeal() {
        Debugging.d(TAG, "updateWinningDeal()");
        try {
            if (mActiveGame != null) {
                int gameType = mActiveGame.getGameType();

                if (mActiveGame.isGameSaved()) {
                    mActiveGame.restoreGame(this);
                    if (mActiveGame.getDeck().isWinningDeal()) {
                        requestDealRecord();
                    }
                    if (WinningDealsCache.getInstance(gameType).hasWinningDeals() == false) {
                        WinningDealsCache.getInstance(gameType).getNextDeal();
                    }
                } else if (WinningDealsCache.getInstance(gameType).hasWinningDeals()) {
                    // The ratio is worked in floats to avoid integer division. With the preference
                    // at 40: games 10 after the increment and 3 winning deals give 30, so a
                    // winning deal is used and the count goes to 4. Then 11 and 4 give 36.4, still
                    // a winning deal. Then 12 and 5 give 41.7, which is above 40, so a random deal
                    // is used.
                    float totalGames = incrementTotalGames();
                    float totalDeals = getTotalWinningDeals();
                    float pctgWinningDeals = Preferences.getWinningDealPercentage();
                    float wdPctg = totalDeals / totalGames * 100f;
                    Debugging.d(TAG, "pctgWinningDeals=" + pctgWinningDeals);
                    Debugging.d(TAG, "wdPctg=" + wdPctg);
                    // A ratio equal to the preference still selects a winning deal.
                    boolean useWinningDeal = wdPctg <= pctgWinningDeals;

                    Debugging.d(TAG, "useWinningDeal=" + useWinningDeal);
                    if (useWinningDeal) {
                        mActiveGame.loadDeck(this, WinningDealsCache.getInstance(gameType).getNextDeal());
                        incrementTotalWinningDeals();
                        // A winning deal has a server-side record, so it is requested as soon as
                        // the deck is loaded.
                        requestDealRecord();
                    } else {
                        mActiveGame.loadDeck(this, new com.quabetra.spider.data.RandomDeal(this, mActiveGame));
                    }
                }
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Makes the given game type the active game, or shows an ad instead when a new game is
     * requested for an unpaid user and an ads helper exists. In the ad case mActiveGame becomes
     * null and only the game type is stored. Otherwise the board constants are scaled, the game is
     * laid out, registered in GameCache, given its deal, and the status bar, undo buttons and
     * title are refreshed.
     */
    private void selectGame(int gameType, boolean startNewGame) {
        try {
            Debugging.d(TAG, "selectGame()");

            boolean gameSelected = false;

            // if user won and we havent prompted the rating dialog, do not start the new game
            if (mShowRateAppDialog) {
                // A pending rate-app prompt turns off the new-game path, so no ad is shown in
                // front of that prompt.
                startNewGame = false;
            }

            // if startnewgame is still true, show an ad instead of starting the game
            if (startNewGame && QuabetraApp.isPaid() == false) {
                // Paid users, or users without an ads helper, fall through and get the game
                // selected directly.
                AdsHelper adsHelper = AdsHelper.Companion.getInstance();
                if (adsHelper != null) {
                    adsHelper.showAd();
                    gameSelected = true;
                    mActiveGame = null;
                }
            }

            if (gameSelected == false) {
                mActiveGame = GameCache.getInstance().getGameFromGameType(gameType);
                if (mActiveGame != null) {
                    // update the scale factor for the number of table columns
                    GameBoard.initializeConstants(mActiveGame.getNumTableColumns());
                    // Uses the smaller of the user's scale and the game's own maximum. For
                    // example, a preference of 1.2 with a game maximum of 1.0 scales by 1.0, and
                    // 0.9 scales by 0.9.
                    double newScale = Preferences.getScaleFactor();
                    double maxScale = mActiveGame.getScaleFactor();
                    GameBoard.scaleConstants((newScale < maxScale) ? newScale : maxScale);
                    // A restored game counts its card re-insertion as one move through
                    // addCardMove.
                    if (mActiveGame.isGameSaved()) {
                        // count the inserts of restore cards
                        mActiveGame.addCardMove();
                    }
                    mActiveGame.layoutGame();

                    GameCache.getInstance().setActiveGame(mActiveGame);
                    QuabetraApp.initializeCardHints();

                    // The deal is chosen after the game is registered as active and hints are set
                    // up, and before the status bar is refreshed, so the status bar shows the new
                    // deal's counts.
                    updateWinningDeal();
                    updateStatusBar();
                    updateUndoPref();

                    setGameTitle(mActiveGame.getDesc());
                }
            } else {
                GameCache.getInstance().setActiveGameType(gameType);
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Shows the undo button in its normal or swapped position and dims both variants to 40%
     * opacity when undo is disabled. Both variants get the same enabled state, so a later swap
     * keeps it. It needs mActiveGame to be non-null.
     */
    private void updateUndoPref() {
        boolean swapUndoAndRulesEnabled = Preferences.isSwapUndoAndRulesEnabled();
        boolean isUndoDisabled = mActiveGame.isUndoDisabled();

        View viewUndo = findViewById(R.id.undo);
        View viewUndoRev = findViewById(R.id.undo_rev);

        if (swapUndoAndRulesEnabled) {
            viewUndoRev.setVisibility(View.VISIBLE);
            viewUndo.setVisibility(View.GONE);
        } else {
            viewUndo.setVisibility(View.VISIBLE);
            viewUndoRev.setVisibility(View.GONE);
        }

        if (isUndoDisabled) {
            viewUndo.setEnabled(false);
            viewUndo.setAlpha(0.40f);
            viewUndoRev.setEnabled(false);
            viewUndoRev.setAlpha(0.40f);
        } else {
            viewUndo.setEnabled(true);
            viewUndo.setAlpha(1.0f);
            viewUndoRev.setEnabled(true);
            viewUndoRev.setAlpha(1.0f);
        }
    }

    /**
     * Poll loop for a running game. It re-posts itself every 500 ms until the game ends or is won.
     * On a win it ends the game and calls showWin, which stops the loop. pauseGame removes it from
     * the queue, and startGame, restartGame and resumeGame each post it again.
     */
    private final Runnable mGameInProgress = new Runnable() {
        @Override
        public void run() {
            try {
                if (mActiveGame != null) {
                    if (mActiveGame.isEnded() == false) {
                        // The status bar is refreshed on every tick, which keeps the displayed
                        // time and moves current.
                        boolean won = mActiveGame.checkForWin(true);
                        updateStatusBar();
                        if (won) {
                            mActiveGame.endGame(true);
                            showWin();
                        } else {
                            // keep processing game in progress
                            QuabetraApp.postRunnable(this, 500);
                        }
                    }
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * Starts the active game and begins the 500 ms poll loop. It is reached through the start_game
     * broadcast.
     */
    private void startGame() {
        Debugging.d(TAG, "startGame()");
        if (mActiveGame != null) {
            mActiveGame.startGame();
            QuabetraApp.postRunnable(mGameInProgress, 500);
        }
    }

    /**
     * Restarts only a paused game. The RestartGame dialog is shown with pausing enabled, so the
     * game is normally paused by the time this confirm callback runs. Hints are set up again in
     * either case.
     */
    private void restartGame() {
        Debugging.d(TAG, "restartGame()");
        if (mActiveGame != null) {
            if (mActiveGame.isPaused()) {
                mActiveGame.restartGame(this);
                QuabetraApp.postRunnable(mGameInProgress, 500);
            }
            QuabetraApp.initializeCardHints();
        }
    }

    private void resumeGame() {
        Debugging.d(TAG, "resumeGame()");
        if (mActiveGame != null) {
            // The loop is posted only when the game was paused, so a second resume without a pause
            // does not add a second poll loop.
            if (mActiveGame.isPaused()) {
                // replay the game if it has already ended
                if (mActiveGame.isEnded()) {
                    // An ended game is replayed before resuming, so coming back to a finished game
                    // starts that deal over.
                    mActiveGame.replayGame(this);
                }
                mActiveGame.resumeGame();
                QuabetraApp.postRunnable(mGameInProgress, 500);
            }
            QuabetraApp.initializeCardHints();
        }
    }

    /**
     * Pauses the game, stops the poll loop and cancels hints. Popups, the game list and activity
     * pause all go through here.
     */
    private void pauseGame() {
        Debugging.d(TAG, "pauseGame()");
        if (mActiveGame != null) {
            mActiveGame.pauseGame();
            QuabetraApp.removeRunnable(mGameInProgress);
            QuabetraApp.cancelCardHints();
        }
    }

    /**
     * Checks the app config, then sizes the toolbar and fills the status bar. It runs once from
     * onCreate, before any game is selected, so the status bar shows zeros at first.
     */
    private void initializeSettings() {
        Debugging.d(TAG, "initializeSettings()");
        AppConfig.checkAppConfig();

        updateToolbarSettings();
        updateStatusBar();
    }

    /**
     * Fetches the server record for a winning deal on a new thread and applies its stats to the
     * deck. The deck is captured in a local, so the result updates the deal that was requested
     * even if another deal is loaded meanwhile.
     */
    private void requestDealRecord() {
        Debugging.d(TAG, "requestDealRecord()");
        if (mActiveGame == null) {
            Debugging.e(TAG, "requestDealRecord(), mActiveGame == null");
            return;
        }

        if (mActiveGame.getDeck() != null && mActiveGame.isWinningDeal()) {
            final com.quabetra.spider.game.Deck deck = mActiveGame.getDeck();
            new Thread(new GetDealRecord(deck.getDealId(), new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int responseCode) {
                    GetDealRecord dealRecord = (GetDealRecord) server;
                    String dealSigRecieved = dealRecord.mSignature;
                    String dealSigCalculated = deck.getSignatureAsString();
                    // The record is accepted only when the server signature is non-empty and is a
                    // prefix of the signature computed locally from the deck. Any other case is
                    // logged as a mismatch and ignored.
                    if (TextUtils.isEmpty(dealRecord.mSignature) == false && dealSigCalculated.startsWith(dealSigRecieved)) {
                        deck.updateDealStats(dealRecord);
                    } else {
                        Debugging.e(TAG, "Deal signatures DO NOT MATCH");
                    }
                }
            })).start();
        }
    }

    private void setGameTitle(String gameTitle) {
        try {
            if (mGameTitleTextView != null) {
                mGameTitleTextView.setText(gameTitle);
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Opens the rules of the active game in a GameRules popup and pauses the game. The asset path
     * is built by putting the game's file name into the template.
     */
    View.OnClickListener mOnClickRules = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonsDisabled()) return;

            try {
                if (mActiveGame != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("game", mActiveGame.getDesc());
                    QuabetraApp.logEvent("navbarRules", params);

                    final String url = "html/rules/{filename}.html";
                    String rulesFile = Game.getGameFileNameFromType(mActiveGame.getGameType());

                    Bundle bundle = new Bundle();
                    bundle.putString("filename", url.replace("{filename}", rulesFile));
                    bundle.putString("title", getString(R.string.rules));

                    GameRules gameRules = new GameRules();
                    gameRules.setArguments(bundle);
                    gameRules.show(getSupportFragmentManager(), "popup");
                    pauseGame();
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * The title tap shows deal information: a winning deal opens its details, passing the deck as
     * a Parcelable; any other deal opens the RandomDeal popup. The game is paused in both cases.
     */
    View.OnClickListener mOnClickInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonsDisabled()) return;

            try {
                if (mActiveGame != null) {
                    if (buttonsDisabled()) return;
                    if (mActiveGame != null) {
                        if (mActiveGame.isWinningDeal()) {
                            // The cast relies on isWinningDeal being true only when the deck is a
                            // WinningDeal.
                            WinningDeal deck = (WinningDeal) mActiveGame.getDeck();
                            QuabetraApp.logEvent("navbarInfo", null);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("winning-deal", deck);
                            bundle.putString("game-name", mActiveGame.getDesc());

                            com.quabetra.spider.fragments.WinningDeal winningDeal =
                                    new com.quabetra.spider.fragments.WinningDeal();
                            winningDeal.setArguments(bundle);
                            winningDeal.show(getSupportFragmentManager(), "popup");
                            pauseGame();
                        } else {
                            QuabetraApp.logEvent("navbarInfo", null);
                            new RandomDeal().show(getSupportFragmentManager(), "popup");
                            pauseGame();
                        }
                    }
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * The restart confirmation appears only once the game has started. It is shown with pausing
     * enabled, so the game waits for the answer.
     */
    View.OnClickListener mOnClickRestartGame = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonsDisabled()) return;

            try {
                if (mActiveGame != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("game", mActiveGame.getDesc());
                    QuabetraApp.logEvent("navbarRestart", params);

                    if (mActiveGame.isStarted()) {
                        showFragment(new RestartGame(), true);
                    }
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * Handles the New Game button. An unstarted or missing game is dealt again at once, with no
     * dialog. A started game asks first: either through the streak protector, when enabled and the
     * current streak is more than 5, or through the NewGame dialog. The game is paused in both
     * cases.
     */
    View.OnClickListener mOnClickNewGame = v -> {
        if (buttonsDisabled()) return;

        try {
            if (mActiveGame == null) {
                Log.e(TAG, "mActiveGame IS NULL!");
            }
            // The title comes from the cached game type rather than mActiveGame, which can be null
            // here.
            String gameTitle = Game.getGameNameFromType(GameCache.getInstance().getActiveGameType());
            HashMap<String, String> params = new HashMap<>();
            params.put("game", gameTitle);
            QuabetraApp.logEvent("navbarNew", params);
            QuabetraApp.logFirebaseEvent("New Game", params);
            // Nothing has been played yet, so the game is ended as not won and a fresh deal is
            // forced through the start_new_game broadcast.
            if (mActiveGame == null || mActiveGame.isStarted() == false) {
                QuabetraApp.logEvent("redealNothingPlayed", params);
                if (mActiveGame != null) {
                    mActiveGame.endGame(false);
                }
                mForceNewDeal = true;
                sendBroadcast(new Intent("com.quabetra.spider.start_new_game"));
            } else {
                GameItem gameitem = mActiveGame.getGameItem();
                GameStats stats = gameitem.getStats();
                // The streak protector needs three things: the preference on, a streak type of 2
                // and a current streak above 5. For example, a streak of 6 shows the warning and a
                // streak of 5 goes straight to the NewGame dialog.
                if (Preferences.isStreakProtectorEnabled() && stats.curStreakType == 2 && stats.currentStreak > 5) {
                    int height;
                    if (Utils.isXLargeLayout()) {
                        height = 340;
                    } else if (Utils.isLargeLayout()) {
                        height = 280;
                    } else {
                        height = 220;
                    }
                    // The dialog height depends on screen size (340, 280 or 220 dp) and is
                    // converted to pixels. Button 2 is the Deal button, which onButtonClicked
                    // handles under this request code.
                    Message streakProtector = Message.newInstance(REQUEST_STREAK_PROTECTOR);
                    String message = getString(R.string.dialog_streakprotector_message)
                            .replace("{count}", Integer.toString(stats.currentStreak));
                    Bundle bundle = streakProtector.getArguments();
                    if (bundle != null) {
                        bundle.putString("title", "Streak Protector!");
                        bundle.putString("message", message);
                        bundle.putString("button1-text", getString(R.string.cancel));
                        bundle.putString("button2-text", getString(R.string.deal));
                        bundle.putInt("height", Utils.getDIP(height));
                        showFragment(streakProtector, false);
                    }
                } else {
                    showFragment(new NewGame(), false);
                }
                // Paused directly, because the dialogs above are shown without the pause option.
                pauseGame();
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    };

    /**
     * Opens the stats popup for the active game, with pausing enabled.
     */
    View.OnClickListener mOnClickStats = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonsDisabled()) return;

            try {
                if (mActiveGame != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("game", mActiveGame.getDesc());
                    QuabetraApp.logEvent("navbarStats", params);
                    showFragment(new com.quabetra.spider.fragments.GameStats(), true);
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * Settings opens even without an active game. Changes come back through the settings_changed
     * broadcast.
     */
    View.OnClickListener mOnClickSettings = v -> {
        if (buttonsDisabled()) return;

        try {
            QuabetraApp.logEvent("titlebarSettings", null);
            showFragment(new Settings(), true);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    };

    /**
     * Undoes the last move. Hints are cancelled and the selection is cleared before the undo, then
     * hints are set up again for the new layout.
     */
    View.OnClickListener mOnClickUndo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonsDisabled()) return;

            try {
                if (mActiveGame != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("game", mActiveGame.getDesc());
                    QuabetraApp.logEvent("navbarUndo", params);

                    QuabetraApp.cancelCardHints();
                    mActiveGame.deselectCard();
                    mActiveGame.undoLastMove(MainActivity.this);
                    QuabetraApp.initializeCardHints();
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * Applies the toolbar preferences: button order, icon labels, measured heights and the
     * long-press toggle. It runs at start and whenever one of those settings changes, so each step
     * must work both the first time and again.
     */
    private void updateToolbarSettings() {
        Debugging.d(TAG, "updateToolbarSettings()");

        // swap undo and rules
        boolean swapUndoAndRulesEnabled = Preferences.isSwapUndoAndRulesEnabled();
        View viewUndo = findViewById(R.id.undo);
        View viewUndoRev = findViewById(R.id.undo_rev);
        View viewRules = findViewById(R.id.rules);
        View viewRulesRev = findViewById(R.id.rules_rev);
        if (swapUndoAndRulesEnabled) {
            viewUndoRev.setVisibility(View.VISIBLE);
            viewUndo.setVisibility(View.GONE);
            viewRulesRev.setVisibility(View.VISIBLE);
            viewRules.setVisibility(View.GONE);
        } else {
            viewUndo.setVisibility(View.VISIBLE);
            viewUndoRev.setVisibility(View.GONE);
            viewRules.setVisibility(View.VISIBLE);
            viewRulesRev.setVisibility(View.GONE);
        }

        // icon labels
        boolean showIconLabels = Preferences.isShowIconLabelsEnabled();
        // One visibility value is applied to all eight labels, both swapped and normal, so the
        // hidden variants stay consistent too.
        int viewFlags = (showIconLabels ? View.VISIBLE : View.GONE);
        TextView newGameLabel = findViewById(R.id.newgame_label);
        newGameLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        newGameLabel.setVisibility(viewFlags);
        TextView restartGameLabel = findViewById(R.id.restartgame_label);
        restartGameLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        restartGameLabel.setVisibility(viewFlags);
        TextView rulesLabel = findViewById(R.id.rules_label);
        rulesLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        rulesLabel.setVisibility(viewFlags);
        TextView rulesRevLabel = findViewById(R.id.rules_rev_label);
        rulesRevLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        rulesRevLabel.setVisibility(viewFlags);
        TextView undoLabel = findViewById(R.id.undo_label);
        undoLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        undoLabel.setVisibility(viewFlags);
        TextView undoRevLabel = findViewById(R.id.undo_rev_label);
        undoRevLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        undoRevLabel.setVisibility(viewFlags);
        TextView settingsLabel = findViewById(R.id.settings_label);
        settingsLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        settingsLabel.setVisibility(viewFlags);
        TextView statsLabel = findViewById(R.id.stats_label);
        statsLabel.setTypeface(FontHelper.getHelveticaNeueMedium());
        statsLabel.setVisibility(viewFlags);

        final View toolbar = findViewById(R.id.toolbar);
        // Measuring with unspecified specs gives the content height regardless of the current
        // layout height. That is the full height used to show the toolbar again.
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mToolbarHeight = toolbar.getMeasuredHeight();
        QuabetraApp.setToolbarHeight(mToolbarHeight);

        final View titlebar = findViewById(R.id.titlebar);
        titlebar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mTitlebarHeight = titlebar.getMeasuredHeight();
        QuabetraApp.setTitlebarHeight(mTitlebarHeight);

        // animate a visible toolbar to its newly measured height
        int currentHeight = toolbar.getHeight();
        // A toolbar at height zero is hidden and stays hidden. Only a visible toolbar whose
        // measured height changed, for example after labels were turned on, is animated to the new
        // height.
        if (currentHeight > 0 && currentHeight != mToolbarHeight) {
            AnimationUtils.adjustHeight(toolbar, currentHeight, mToolbarHeight, null);
        }

        boolean longPressHidesToolbar = Preferences.isLongPressHidesToolbarEnabled();
        if (longPressHidesToolbar) {
            // Long-pressing the board toggles the toolbar between zero and its measured height and
            // saves the choice. Returning false leaves the event unconsumed.
            findViewById(R.id.gameboard).setOnLongClickListener(view -> {
                if (buttonsDisabled()) return false;

                int curHeight = toolbar.getHeight();
                if (curHeight == 0) {
                    AnimationUtils.adjustHeight(toolbar, 0, mToolbarHeight, null);
                    Preferences.setToolbarHidden(false);
                } else {
                    AnimationUtils.adjustHeight(toolbar, mToolbarHeight, 0, null);
                    Preferences.setToolbarHidden(true);
                }

                // In landscape the board is laid out again and the game restored so cards fit the
                // new available height. Portrait only animates the toolbar.
                if (Utils.isLandscape()) {
                    if (mActiveGame != null) {
                        mActiveGame.pauseGame();
                        mActiveGame.layoutGame();
                        mActiveGame.restoreGame(MainActivity.this);
                        mActiveGame.resumeGame();
                    }
                }
                return false;
            });
        }    // show toolbar if user disables long press to hide option
        else {
            // With the feature off, a hidden toolbar would have no way back, so the preference is
            // cleared and a collapsed toolbar is animated open.
            Preferences.setToolbarHidden(false);
            findViewById(R.id.gameboard).setOnLongClickListener(null);

            currentHeight = toolbar.getHeight();
            if (currentHeight == 0) {
                AnimationUtils.adjustHeight(toolbar, 0, mToolbarHeight, null);
            }
        }
    }

    public int getTitlebarHeight() {
        return mTitlebarHeight;
    }

    public int getToolbarHeight() {
        return mToolbarHeight;
    }

    /**
     * Both flags are set when the popup is shown, so What's New appears once no matter how it is
     * dismissed, and the next sync is marked as an initial one.
     */
    private void showWhatsNew() {
        WhatsNew whatsnew = new WhatsNew();
        whatsnew.show(getSupportFragmentManager(), "popup");
        Utils.setSimplePref("whatsnew-shown-420", true);
        Utils.setSimplePref("initial-sync-required", true);
    }

    /**
     * Shows the first rating question, sized by screen class. prefRatedApp is set as soon as the
     * prompt shows, so showWin never asks again, and the pending flag is cleared. If the message
     * has no arguments bundle, nothing is shown and the flag stays set.
     */
    private void showRateAppPrompt() {
        Message popup = Message.newInstance(REQUEST_RATE_APP);
        Bundle bundle = popup.getArguments();
        if (bundle != null) {
            int heightInDP, button2WidthDP;
            if (Utils.isXLargeLayout()) {
                heightInDP = 260;
                button2WidthDP = 140;
            } else if (Utils.isLargeLayout()) {
                heightInDP = 260;
                button2WidthDP = 160;
            } else {
                heightInDP = 180;
                button2WidthDP = 110;
            }
            bundle.putString("message", getString(R.string.rateapp_prompt_title));
            bundle.putString("button2-text", getString(R.string.rateapp_not_really));
            bundle.putString("button1-text", getString(R.string.rateapp_yes));
            bundle.putInt("button2-width", Utils.getDIP(button2WidthDP));
            bundle.putInt("height", Utils.getDIP(heightInDP));
            Utils.setSimplePref("prefRatedApp", true);
            showFragment(popup, false);
            mShowRateAppDialog = false;
        }
    }

    /**
     * The follow-up to answering "not really": it offers to send feedback. Large and extra-large
     * screens share one size.
     */
    private void showProvideFeedbackPrompt() {
        Message popup = Message.newInstance(REQUEST_PROVIDE_FEEDBACK);
        Bundle bundle = popup.getArguments();
        if (bundle != null) {
            int heightInDP, button2WidthDP;
            if (Utils.isXLargeLayout() || Utils.isLargeLayout()) {
                heightInDP = 280;
                button2WidthDP = 160;
            } else {
                heightInDP = 200;
                button2WidthDP = 110;
            }
            bundle.putString("message", getString(R.string.rateapp_feedback_title));
            bundle.putString("button2-text", getString(R.string.rateapp_nothanks));
            bundle.putString("button1-text", getString(R.string.rateapp_oksure));
            bundle.putInt("button2-width", Utils.getDIP(button2WidthDP));
            bundle.putInt("height", Utils.getDIP(heightInDP));
            showFragment(popup, false);
        }
    }

    /**
     * The follow-up to answering yes: it offers to open the store page for a rating.
     */
    private void showRatingPrompt() {
        Message popup = Message.newInstance(REQUEST_RATE_PROMPT);
        Bundle bundle = popup.getArguments();
        if (bundle != null) {
            int heightInDP, button2WidthDP;
            if (Utils.isXLargeLayout() || Utils.isLargeLayout()) {
                heightInDP = 280;
                button2WidthDP = 160;
            } else {
                heightInDP = 200;
                button2WidthDP = 110;
            }
            bundle.putString("message", getString(R.string.rateapp_rating_title));
            bundle.putString("button2-text", getString(R.string.rateapp_nothanks));
            bundle.putString("button1-text", getString(R.string.rateapp_oksure));
            bundle.putInt("button2-width", Utils.getDIP(button2WidthDP));
            bundle.putInt("height", Utils.getDIP(heightInDP));
            showFragment(popup, false);
        }
    }

    /**
     * Shows each status item its preference enables and counts them. The container is shown when
     * at least one item is visible and hidden when none are, and its visibility is changed only
     * when it differs. Without an active game all values show as zero.
     */
    private void updateStatusBar() {
        int moves, score, stock;
        long time;
        int visibleCount = 0;

        if (mActiveGame != null) {
            moves = mActiveGame.getMoves();
            score = mActiveGame.getScore();
        } else {
            moves = 0;
            score = 0;
        }

        if (Preferences.isShowMovesEnabled()) {
            String statusText = getString(R.string.statbar_moves)
                    .replace("{moves}", Integer.toString(moves));
            ((TextView) mMoves).setText(statusText);
            ((TextView) mMoves).setTypeface(FontHelper.getHelveticaNeueMedium());
            mMoves.setVisibility(View.VISIBLE);
            ++visibleCount;
        } else {
            mMoves.setVisibility(View.GONE);
        }

        if (Preferences.isShowScoreEnabled()) {
            String statusText = getString(R.string.statbar_score)
                    .replace("{score}", Integer.toString(score));
            ((TextView) mScore).setText(statusText);
            ((TextView) mScore).setTypeface(FontHelper.getHelveticaNeueMedium());
            mScore.setVisibility(View.VISIBLE);
            ++visibleCount;
        } else {
            mScore.setVisibility(View.GONE);
        }

        if (Preferences.isShowTimeEnabled()) {
            if (mActiveGame != null) {
                // Elapsed time is kept in milliseconds. It is converted to whole seconds for
                // formatting, so 65400 ms shows as 65 seconds.
                time = mActiveGame.getTimeElapsed() / 1000;
            } else {
                time = 0;
            }
            String statusText = getString(R.string.statbar_time)
                    .replace("{time}", Utils.formatTime((int) time));
            ((TextView) mTime).setText(statusText);
            ((TextView) mTime).setTypeface(FontHelper.getHelveticaNeueMedium());
            mTime.setVisibility(View.VISIBLE);
            ++visibleCount;
        } else {
            mTime.setVisibility(View.GONE);
        }

        if (mActiveGame != null) {
            stock = mActiveGame.getStockCount();
        } else {
            stock = 0;
        }

        // A negative stock count hides the stock item even when its preference is on.
        if (Preferences.isShowStockEnabled() && stock >= 0) {
            String statusText = getString(R.string.statbar_stock)
                    .replace("{stock}", mActiveGame != null ? Integer.toString(stock) : "0");
            ((TextView) mStock).setText(statusText);
            ((TextView) mStock).setTypeface(FontHelper.getHelveticaNeueMedium());
            mStock.setVisibility(View.VISIBLE);
            ++visibleCount;
        } else {
            mStock.setVisibility(View.GONE);
        }

        boolean statusbarVisibility = mStatusbar.getVisibility() == View.VISIBLE;
        if (visibleCount > 0) {
            if (statusbarVisibility == false) {
                mStatusbar.setVisibility(View.VISIBLE);
            }
        } else if (statusbarVisibility) {
            mStatusbar.setVisibility(View.GONE);
        }
    }

    /**
     * Throttles replay and new-game broadcasts to one per second. Rejected calls do not move the
     * timestamp, so the window counts from the last accepted action: accepted at 5000 ms, rejected
     * at 5600 ms (diff 600), accepted again at 6100.
     */
    private boolean allowThisAction() {
        long currTS = System.currentTimeMillis();
        long diff = currTS - mLastActionTS;
        if (diff < 1000) {
            Debugging.e(TAG, "allowThisAction() is false, diff=" + diff);
            return false;
        }
        mLastActionTS = currTS;
        return true;
    }

    /**
     * Maps the saved background index to a drawable. Index 0 and any unknown index keep the green
     * default. Index 12 returns -1 when a custom photo bitmap exists, a value updateBackground
     * reads as "use the photo", and the blank photo drawable when none is set.
     */
    private int getBackgroundColorResourceId() {
        int result = R.drawable.background_green;
        switch (Preferences.getBackgroundColorIndex()) {
            case 1:
                result = R.drawable.background_blue;
                break;
            case 2:
                result = R.drawable.background_purple;
                break;
            case 3:
                result = R.drawable.background_red;
                break;
            case 4:
                result = R.drawable.background_brown;
                break;
            case 5:
                result = R.drawable.background_gray;
                break;
            case 6:
                result = R.drawable.background_hillside;
                break;
            case 7:
                result = R.drawable.background_seagulls;
                break;
            case 8:
                result = R.drawable.background_butterflies;
                break;
            case 9:
                result = R.drawable.background_sunset;
                break;
            case 10:
                result = R.drawable.background_africa;
                break;
            case 11:
                result = R.drawable.background_space;
                break;
            case 12:
                result = (BitmapHelper.getPhotoAppBackground() == null)
                        ? R.drawable.photo_blank
                        : -1;
                break;
        }
        return result;
    }

    /**
     * Chooses the toolbar drawable. Indices 7 to 11 pair with the plain colours 1 to 5, and 12
     * shares gray with them. Indices 0 and 6, and any index not listed, get green.
     */
    private int getToolbarColorResourceId() {
        int resId = R.drawable.toolbar_bg_brown;
        switch (Preferences.getBackgroundColorIndex()) {
            default:
                resId = R.drawable.toolbar_bg_green;
                break;
            case 1:
            case 7:
                resId = R.drawable.toolbar_bg_blue;
                break;
            case 2:
            case 8:
                resId = R.drawable.toolbar_bg_purple;
                break;
            case 3:
            case 9:
                resId = R.drawable.toolbar_bg_red;
                break;
            case 4:
            case 10:
                resId = R.drawable.toolbar_bg_brown;
                break;
            case 5:
            case 11:
            case 12:
                resId = R.drawable.toolbar_bg_gray;
                break;
        }
        return resId;
    }

    /**
     * Same grouping as the toolbar, except that indices 5, 11 and 12 use the charcoal title bar.
     */
    private int getTitlebarColorResourceId() {
        int result = R.drawable.titlebar_bg_brown;
        switch (Preferences.getBackgroundColorIndex()) {
            default:
                result = R.drawable.titlebar_bg_green;
                break;
            case 1:
            case 7:
                result = R.drawable.titlebar_bg_blue;
                break;
            case 2:
            case 8:
                result = R.drawable.titlebar_bg_purple;
                break;
            case 3:
            case 9:
                result = R.drawable.titlebar_bg_red;
                break;
            case 4:
            case 10:
                result = R.drawable.titlebar_bg_brown;
                break;
            case 5:
            case 11:
            case 12:
                result = R.drawable.titlebar_bg_charcoal;
                break;
        }
        return result;
    }

    /**
     * Applies the background drawable or photo, the matching bar drawables, the darkening overlay
     * and the opacities. It then saves the darken flag so that onCreate and the update_bkgnd_color
     * broadcast reapply the same choice. Any Throwable, including one from decoding a bitmap, is
     * reported instead of crashing.
     */
    private void updateBackground(boolean darkenBackground) {
        try {
            final View toolbar = findViewById(R.id.toolbar);
            final View titlebar = findViewById(R.id.titlebar);
            final ImageView background = findViewById(R.id.app_background);

            float opacityToolbarTitlebar = 1.0f;
            float opacityToolbarText = 1.0f;
            int backgroundResId = getBackgroundColorResourceId();
            int toolbarResId = getToolbarColorResourceId();
            int titlebarResId = getTitlebarColorResourceId();

            toolbar.setBackgroundResource(toolbarResId);
            titlebar.setBackgroundResource(titlebarResId);

            // -1 means the user's photo is used as background
            if (backgroundResId == -1) {
                background.setImageBitmap(BitmapHelper.getPhotoAppBackground());
            } else {
                background.setImageResource(backgroundResId);
            }

            findViewById(R.id.app_background_overlay).setVisibility(
                    darkenBackground ? View.VISIBLE : View.GONE);

            // Opacity depends on the chosen background. A photo or the blank placeholder gets 75%
            // bars and text. The Africa image gets 70% text. Space gets 70% for both. The four
            // other picture backgrounds keep full opacity. Plain colours keep full bars with 40%
            // status text.
            switch (backgroundResId) {
                case -1:
                case R.drawable.photo_blank:
                    opacityToolbarTitlebar = 0.75f;
                    opacityToolbarText = 0.75f;
                    break;
                case R.drawable.background_africa:
                    opacityToolbarText = 0.7f;
                    break;
                case R.drawable.background_space:
                    opacityToolbarTitlebar = 0.7f;
                    opacityToolbarText = 0.7f;
                    break;
                case R.drawable.background_butterflies:
                case R.drawable.background_hillside:
                case R.drawable.background_seagulls:
                case R.drawable.background_sunset:
                    break;
                default:
                    opacityToolbarText = 0.4f;
                    break;
            }

            toolbar.setAlpha(opacityToolbarTitlebar);
            titlebar.setAlpha(opacityToolbarTitlebar);
            TextView moves = findViewById(R.id.moves);
            TextView score = findViewById(R.id.score);
            TextView time = findViewById(R.id.time);
            TextView stock = findViewById(R.id.stock);
            moves.setAlpha(opacityToolbarText);
            score.setAlpha(opacityToolbarText);
            time.setAlpha(opacityToolbarText);
            stock.setAlpha(opacityToolbarText);

            Utils.setSimplePref("darken-background", darkenBackground);
        } catch (Throwable e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Adds a dialog fragment under the shared "popup" tag and pauses the game first when asked.
     */
    private void showFragment(final DialogFragment fragment, boolean pauseGame) {
        try {
            // pause game when a menu is 'popped' up.
            if (pauseGame) {
                pauseGame();
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(fragment, "popup");
            // Committing while allowing state loss avoids an exception when this runs after the
            // activity saved its state, for example from a delayed broadcast. The dialog may then
            // be lost if the activity is recreated.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * The win dialog uses its own "youwon" tag and does not pause, because the game has already
     * ended.
     */
    private void showYouWon() {
        try {
            Debugging.d(TAG(), "showYouWon()");
            final YouWon youWon = new YouWon();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(youWon, "youwon");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Runs once when the poll loop detects a win. Orientation is locked while the win dialog
     * shows, hints stop, and the next game is set to get a fresh deal.
     */
    private void showWin() {
        Utils.updateOrientationLock(this, true);
        QuabetraApp.cancelCardHints();
        // force a new deal for winning game
        mForceNewDeal = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("game", mActiveGame.getDesc());
        QuabetraApp.logFirebaseEvent("Won Game", params);
        // Counts wins across games. From the second win on, while the app has not been rated and
        // the device is online, the rate prompt is queued. For example, the first win leaves the
        // flag unset and the second win sets it.
        int prefWins = Utils.getSimplePref("prefTotalWins", 0);
        prefWins++;
        Utils.setSimplePref("prefTotalWins", prefWins);
        if (prefWins >= 2
                && Utils.getSimplePref("prefRatedApp", false) == false
                && Utils.isOnline(this)) {
            mShowRateAppDialog = true;   // shown when the next game is started
        }
        showYouWon();
    }

    ////////////////////////////////////////
    // Broadcast Receiver
    ////////////////////////////////////////
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Dispatches every app-internal action registered in onCreate. Dynamically registered
        // receivers are called on the main thread, so these branches can touch views and fragments
        // directly. Any exception is reported, so one failing branch does not crash the app.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Debugging.d(TAG, "mReceiver.onReceive(), action=" + action);

                if ("com.quabetra.spider.start_game".equals(action)) {
                    startGame();
                } else if ("com.quabetra.spider.dealsloaded".equals(action)) {
                    // Winning deals have finished loading, so a deal is chosen now. First-time
                    // players are sent the tutorial 100 ms later through its own broadcast.
                    updateWinningDeal();
                    if (Utils.getSimplePref("welcome-shown", false) == false) {
                        QuabetraApp.postRunnable(() -> {
                            try {
                                Intent tutorialIntent = new Intent("com.quabetra.spider.show_tutorial");
                                sendBroadcast(tutorialIntent);
                            } catch (Exception e) {
                                Debugging.reportError(e);
                            }
                        }, 100);
                    }
                } else if ("com.quabetra.spider.random_deal".equals(action)) {
                    // Used when winning deals could not be loaded or a random deal was chosen.
                    // Offline starts are logged with the airplane-mode state, and first-time
                    // players get the tutorial as in the branch above.
                    loadRandomDeal();

                    // track when user cannot access internet
                    if (Utils.isOnline(MainActivity.this) == false) {
                        HashMap<String, String> params = new HashMap<>();
                        if (mActiveGame != null) {
                            params.put("game", mActiveGame.getDesc());
                        }
                        params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                        QuabetraApp.logEvent("newGameNoInternet", params);
                    }
                    if (Utils.getSimplePref("welcome-shown", false) == false) {
                        QuabetraApp.postRunnable(() -> {
                            try {
                                Intent tutorialIntent = new Intent("com.quabetra.spider.show_tutorial");
                                sendBroadcast(tutorialIntent);
                            } catch (Exception e) {
                                Debugging.reportError(e);
                            }
                        }, 100);
                    }
                } else if ("com.quabetra.spider.popup_closed".equals(action)) {
                    Debugging.d(TAG, "Constants.ACTION_POPUP_CLOSED received");
                    // The background colour picker is kept under its own "background" tag, so it
                    // is dismissed here alongside the closing popup before play resumes.
                    Fragment frag = getSupportFragmentManager().findFragmentByTag("background");
                    if (frag != null) {
                        DialogFragment background = (DialogFragment) frag;
                        background.dismissAllowingStateLoss();
                    }
                    resumeGame();
                } else if ("com.quabetra.spider.status_updated".equals(action)) {
                    updateStatusBar();
                } else if ("com.quabetra.spider.replay_game".equals(action)) {
                    // Replays the current deal from the start. An ad is shown after each replay
                    // whenever an ads helper exists.
                    if (allowThisAction() == false) return;
                    Utils.updateOrientationLock(MainActivity.this, false);
                    if (mActiveGame != null) {
                        mActiveGame.replayGame(MainActivity.this);

                        AdsHelper adsHelper = AdsHelper.Companion.getInstance();
                        if (adsHelper != null) {
                            adsHelper.showAd();
                        }

                        // track when user cannot access internet
                        if (Utils.isOnline(MainActivity.this) == false) {
                            HashMap<String, String> params = new HashMap<>();
                            if (mActiveGame != null) {
                                params.put("game", mActiveGame.getDesc());
                            }
                            params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                            QuabetraApp.logEvent("replayGameNoInternet", params);
                        }
                    }
                } else if ("com.quabetra.spider.start_new_game".equals(action)) {
                    // Starts a new game or switches game type. A game that ran under 10 seconds
                    // and was not won does not count as a new game, so selectGame gets no ad and
                    // no rate-prompt suppression from it. Switching to a type with a saved game
                    // resumes that game instead.
                    if (allowThisAction() == false) return;

                    boolean startNewGame = true;

                    // Present when the game list chose a game type. Without it, the current game's
                    // type is used again.
                    GameItem gameitem = intent.getParcelableExtra("gameitem");
                    int gameType = -1;

                    Utils.updateOrientationLock(MainActivity.this, false);
                    if (mActiveGame != null) {
                        // do this regardless of startNewGame
                        pauseGame();

                        long elapsedTime = mActiveGame.getTimeElapsed() / 1000;
                        // For example, a game abandoned after 7 seconds gives false, while 12
                        // seconds or a won game gives true.
                        startNewGame = elapsedTime >= 10 || mActiveGame.isWon();
                        gameType = mActiveGame.getGameType();
                    }

                    if (gameitem != null) {
                        gameType = gameitem.getGameType();
                        // A type with no saved game and no cached winning deals has to load them
                        // first when the winning-deal percentage is above zero. The loader popup
                        // is shown after 500 ms, and the deal is chosen later by the dealsloaded
                        // branch.
                        if (Game.savedGameExists(gameType) == false &&
                                WinningDealsCache.getInstance(gameType).hasWinningDeals() == false &&
                                Preferences.getWinningDealPercentage() > 0) {
                            QuabetraApp.postRunnable(() -> {
                                try {
                                    if (QuabetraApp.isGameActive()) {
                                        Bundle args = new Bundle();
                                        args.putInt("gametype", gameitem.getGameType());
                                        LoadWinningDeals loadingDeals = new LoadWinningDeals();
                                        loadingDeals.setArguments(args);
                                        loadingDeals.show(getSupportFragmentManager(), "popup");
                                    }
                                } catch (Exception e) {
                                    Debugging.reportError(e);
                                }
                            }, 500);

                            startNewGame = false;   // suspends creating a new deal for game until deals loaded
                        } else {
                            // Every other case from the game list asks for a fresh deal, which
                            // loadRandomDeal supplies below if selection leaves the game without a
                            // deck.
                            mForceNewDeal = true;
                        }

                        if (Game.savedGameExists(gameType)) {
                            startNewGame = false;
                        }
                    }

                    // -1 means there was neither an active game nor a chosen game item. The event
                    // is logged and one-suit Spider is used.
                    if (gameType == -1) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("from", "ACTION_START_NEW_GAME");
                        QuabetraApp.logEvent("gameTypeIsNull", params);
                        gameType = Constants.GAME_SPIDER1SUIT;
                    }

                    selectGame(gameType, startNewGame);

                    // Covers a game that selectGame left without a deck when a fresh deal was
                    // requested. If selectGame showed an ad instead, mActiveGame is null and no
                    // deal is loaded here.
                    if (mActiveGame != null && mActiveGame.getDeck() == null && mForceNewDeal) {
                        loadRandomDeal();
                    }

                    // track when user cannot access internet
                    if (Utils.isOnline(MainActivity.this) == false) {
                        HashMap<String, String> params = new HashMap<>();
                        if (mActiveGame != null) {
                            params.put("game", mActiveGame.getDesc());
                        }
                        params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                        QuabetraApp.logEvent("newGameNoInternet", params);
                    }

                    // show rate app prompt if a won game requested it
                    if (mShowRateAppDialog) {
                        showRateAppPrompt();
                    }

                    // The request is used up whether or not a deal was loaded, so a later
                    // selection does not inherit it.
                    mForceNewDeal = false;
                } else if ("com.quabetra.spider.show_tutorial".equals(action)) {
                    // The tutorial is shown only while the activity is in the foreground, since
                    // the broadcast is often posted after a delay.
                    if (QuabetraApp.isGameActive()) {
                        Tutorial tutorial = new Tutorial();
                        tutorial.show(getSupportFragmentManager(), "tutorial");
                    }
                } else if ("com.quabetra.spider.show_rules".equals(action)) {
                    // Same as the rules button, without the animation guard, so other components
                    // can open the rules.
                    if (mActiveGame != null) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("game", mActiveGame.getDesc());
                        QuabetraApp.logEvent("navbarRules", params);

                        final String url = "html/rules/{filename}.html";
                        String rulesFile = Game.getGameFileNameFromType(mActiveGame.getGameType());

                        Bundle bundle = new Bundle();
                        bundle.putString("filename", url.replace("{filename}", rulesFile));
                        bundle.putString("title", getString(R.string.rules));

                        GameRules gameRules = new GameRules();
                        gameRules.setArguments(bundle);
                        gameRules.show(getSupportFragmentManager(), "popup");
                        pauseGame();
                    }
                } else if ("com.quabetra.spider.settings_changed".equals(action)) {
                    // The changed setting's name decides what is refreshed. Some names are matched
                    // exactly and others by prefix.
                    String prefType = intent.getStringExtra("setting-name");
                    Debugging.d(TAG, "INTENT_EXTRA_SETTING_NAME=" + prefType);
                    if (prefType.equals("prefShowScore") ||
                            prefType.equals("prefShowTime") ||
                            prefType.equals("prefShowMoves") ||
                            prefType.equals("prefShowStock")) {
                        updateStatusBar();
                    } else if (prefType.equals("prefShowIconLabels") ||
                            prefType.equals("prefSwapUndoAndRules") ||
                            prefType.equals("prefLongPressHidesToolbar")) {
                        updateToolbarSettings();
                    } else if (prefType.equals("prefCardSet")) {
                        selectGame(mActiveGame.getGameType(), false);
                    } else if (prefType.equals("prefCardBack")) {
                        if (mActiveGame != null) {
                            mActiveGame.updateCardBack();
                        }
                    } else if (prefType.startsWith("prefReverseLayout")) {
                        // Changing the layout direction moves the stacks to their new positions
                        // and resets any objects still animating.
                        if (mActiveGame != null) {
                            mActiveGame.setStackPositions(false);
                        }
                        QuabetraApp.resetAnimatingObjects();
                    } else if (prefType.startsWith("prefTapToPlay")) {
                        if (mActiveGame != null) {
                            mActiveGame.updateTapToPlay();
                        }
                    } else if (prefType.startsWith("prefDisableUndo")) {
                        updateUndoPref();
                    } else if (prefType.startsWith("prefLockOrientation")) {
                        Utils.updateOrientationLock(MainActivity.this, false);
                    } else if (prefType.startsWith("prefStatusBar")) {
                        updateNavigation(Preferences.isStatusBarEnabled());
                    } else if (prefType.equals("prefCardCornerRadius")) {
                        if (mActiveGame != null) {
                            // The corner radius is drawn into the card bitmaps, so the cached back
                            // image and face images are cleared before the set and back are
                            // applied again.
                            BitmapHelper.getInstance().clearBackImage();
                            BitmapHelper.getInstance().clearFrontImageCache();
                            mActiveGame.updateCardSet(MainActivity.this);
                            mActiveGame.updateCardBack();
                        }
                    }
                } else if ("com.quabetra.spider.update_bkgnd_color".equals(action)) {
                    // Reapplies the background using the saved darken flag, after the colour
                    // picker changed the index.
                    boolean darkenBackground = Utils.getSimplePref("darken-background", false);
                    updateBackground(darkenBackground);
                } else if ("com.quabetra.spider.dealpreview".equals(action)) {
                    // The deal preview is skipped while finishing, while another popup is open, or
                    // before the welcome tutorial has been shown, and each case is logged. A
                    // winning deal passes its deck and game name. A random deal gets no arguments.
                    if (isFinishing()) {
                        Debugging.w(TAG, "isFinishing, do not display DealPreview.");
                    } else if (Utils.isPopupOpen()) {
                        Debugging.w(TAG, "Another popup is open, do not display DealPreview.");
                    } else if (Utils.getSimplePref("welcome-shown", false) == false) {
                        Debugging.w(TAG, "Welcome tutorial not shown.");
                    } else if (mActiveGame != null) {
                        final DealPreview dealPreview = new DealPreview();
                        if (mActiveGame.isWinningDeal()) {
                            WinningDeal deck = (WinningDeal) mActiveGame.getDeck();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("winning-deal", deck);
                            bundle.putString("game-name", mActiveGame.getDesc());
                            dealPreview.setArguments(bundle);
                        }
                        showFragment(dealPreview, true);
                    }
                } else if ("com.quabetra.spider.start_iap".equals(action)) {
                    // Launches the purchase flow for the no-ads product once its details are
                    // loaded. The outcome arrives in purchasesUpdatedListener, not here.
                    if (productDetails != null) {
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                        Debugging.d(TAG(), "BILLING: launchBillingFlow responseCode=" + billingResult.getResponseCode());
                    }
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    ////////////////////////////////////////////
    // START DEALPREVIEW LISTENER CALLBACKS
    ////////////////////////////////////////////
    @Override
    public void onDealPreviewChanged(boolean alwaysShow) {
        // Passes the preview checkbox choice on to the game.
        if (mActiveGame != null) {
            mActiveGame.enabledDealPreview(alwaysShow);
        }
    }

    ////////////////////////////////////////////
    // START NEWGAME LISTENER CALLBACKS
    ////////////////////////////////////////////
    @Override
    public void onRedeal() {
        // Ends the current game as not won, forces a fresh deal and sends start_new_game after 250
        // ms. Does nothing when no game is active.
        if (mActiveGame != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("game", mActiveGame.getDesc());
            QuabetraApp.logEvent("redealNothingPlayed", params);
            mForceNewDeal = true;
            mActiveGame.endGame(false);
            QuabetraApp.postRunnable(() -> {
                sendBroadcast(new Intent("com.quabetra.spider.start_new_game"));
            }, 250);
        }
    }

    /**
     * Confirms a new game from the NewGame dialog. The game is ended as not won and a fresh deal
     * is forced before the broadcast is sent.
     */
    @Override
    public void onStartNewGame() {
        if (mActiveGame != null) {
            mActiveGame.endGame(false);
        }
        mForceNewDeal = true;
        sendBroadcast(new Intent("com.quabetra.spider.start_new_game"));
    }


    ////////////////////////////////////////////
    // START RESTARTGAME LISTENER CALLBACKS
    ////////////////////////////////////////////
    @Override
    public void onRestartGame() {
        // Reached from the RestartGame confirmation. restartGame acts only if the game is paused.
        restartGame();
    }


    ////////////////////////////////////////////
    // SETTINGS CALLBACK
    ////////////////////////////////////////////
    @Override
    public void onSyncStats() {
        // Uploads stats on a new thread and shows the SyncStats popup when the server reports no
        // error.
        SetSyncStats syncStats = new SetSyncStats(true, new SimpleHttpListener() {
            @Override
            public void onFinishedProgress(ServerBase server, int responseCode) {
                if (server.isResponseError() == false) {
                    SyncStats popup = new SyncStats();
                    popup.show(getSupportFragmentManager(), "popup");
                }
            }
        });
        new Thread(syncStats).start();
    }

    /**
     * Replaces any existing colour picker in the same transaction and puts it on the back stack.
     * Showing the dialog with the transaction commits it.
     */
    @Override
    public void onBackgroundColor() {
        QuabetraApp.postRunnable(() -> {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment frag = getSupportFragmentManager().findFragmentByTag("background");
            if (frag != null) {
                ft.remove(frag);
            }

            ft.addToBackStack(null);
            BackgroundColor backgroundColor = new BackgroundColor();
            backgroundColor.show(ft, "background");
        });
    }

    ////////////////////////////////////////////
    // MESSAGE CALLBACK/LISTENER
    ////////////////////////////////////////////
    @Override
    public void onButtonClicked(int requestCode, int buttonId) {
        // Button ids are 1 and 2 and match the "button1-text" and "button2-text" arguments given
        // to each Message. Other ids, and request codes not listed, do nothing.
        switch (requestCode) {
            case REQUEST_STREAK_PROTECTOR:
                // Button 2 is the Deal button, so the streak is given up: the game ends as not won
                // and a fresh deal is started.
                if (buttonId == 2) {
                    // selected 'NEW DEAL'
                    if (mActiveGame != null) {
                        mActiveGame.endGame(false);
                    }
                    mForceNewDeal = true;
                    sendBroadcast(new Intent("com.quabetra.spider.start_new_game"));
                }
                break;
            case REQUEST_RATE_APP:
                try {
                    // Yes leads to the rating prompt and the other button to the feedback prompt.
                    // Both appear as new Message popups.
                    if (buttonId == 1) {
                        showRatingPrompt();
                    } else if (buttonId == 2) {
                        showProvideFeedbackPrompt();
                    }
                } catch (Exception e) {
                    Debugging.reportError(e);
                }
                break;
            case REQUEST_PROVIDE_FEEDBACK:
                if (buttonId == 1) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:feedback@apps.example")); // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rateapp_feedback_subject));
                        // The body starts with the app version and device model, so feedback
                        // arrives with that context.
                        intent.putExtra(Intent.EXTRA_TEXT, "App Version: " + Utils.getVersionName() + "\nDevice: " + Build.MODEL + "\n\n");
                        startActivity(Intent.createChooser(intent, getString(R.string.rateapp_provide_feedback)));
                    } catch (Exception e) {
                        Debugging.reportError(e);
                    }
                }
                break;
            case REQUEST_RATE_PROMPT:
                if (buttonId == 1) {
                    try {
                        QuabetraApp.logEvent("ratingDialogDisplayed", null);
                        QuabetraApp.logFirebaseEvent("best_rate", null);
                        // Opens the store listing for this package through the market scheme. If
                        // no app handles it, the exception is reported.
                        String url = "market://details?id=" + getPackageName();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Debugging.reportError(e);
                    }
                }
                break;
        }
    }
}
