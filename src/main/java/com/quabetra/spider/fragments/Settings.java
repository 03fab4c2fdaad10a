/*
 * Shows the settings screen as a bottom-anchored dialog whose scrolling list is built by
 * SettingsAdapter from a fixed set of row objects plus any settings the active game supplies. Each
 * row type inflates and binds its own view, value rows report changes through
 * Preferences.notifyChange, and text and dialog rows share one click listener that dispatches on
 * the view tag. Confirmation popups for stats sync and account deletion report back through
 * onButtonClicked, which records what the user agreed to in boolean flags. Those flags are acted
 * on in onDismiss, which notifies the host listener, starts the stats-removal request or
 * broadcasts that the popup closed. A broadcast receiver registered in onCreateView and
 * unregistered in onDismiss rebuilds the list when certain settings change elsewhere.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.applovin.sdk.AppLovinSdk;
import com.quabetra.spider.AdapterItem;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.IValidation;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.adapters.AbsBaseAdapter;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.SettingItem;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.EmailIntentBuilder;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.ShareHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.CreateAccount;
import com.quabetra.spider.server.RemoveAllSolitaireStats;
import com.quabetra.spider.server.ServerBase;

import java.util.ArrayList;

/**
 * Dialog fragment that hosts the settings list. It sets itself as the target fragment of the
 * PlayerName and Message popups it opens, so their results arrive through onNameChanged and
 * onButtonClicked.
 */
public class Settings extends BaseDialogFragment<Settings.SettingsListener> implements PlayerName.PlayerNameChangedListener, Message.MessageButtonListener {
    private static final String TAG = "Settings";
    /**
     * Created in onCreateView and null before then, which is why onResume and the receiver check
     * it.
     */
    private SettingsAdapter mAdapter;
    /**
     * Request codes passed to Message.newInstance and matched in onButtonClicked to tell the three
     * confirmation popups apart.
     */
    private static final int REQUEST_STATS_DISABLE_SYNC = 100;
    private static final int REQUEST_STATS_ENABLE_SYNC = 101;
    private static final int REQUEST_DELETE_MY_ACCOUNT = 102;
    /**
     * Set when the user confirms turning stats sync on; it makes onDismiss call onSyncStats.
     */
    private boolean mSyncStats = false;
    /**
     * Set when the user confirms turning stats sync off. onDismiss then removes server stats, but
     * only if sync was on when this fragment was created.
     */
    private boolean mUnsyncStats = false;
    /**
     * Snapshot of the sync setting taken when the fragment object is constructed. Toggling the
     * switch later does not change it.
     */
    private boolean mSyncEnabled = Preferences.syncPlayerStatsEnabled();
    /**
     * Set by the background-colour row. onDismiss then calls onBackgroundColor instead of sending
     * the popup_closed broadcast.
     */
    private boolean mUpdateBackgroundColor = false;

    /**
     * Host callbacks, read from dialogCallback in onDismiss. Either, both or neither may be called
     * on one dismissal.
     */
    public interface SettingsListener {
        /**
         * Called after dismissal when the background-colour row closed the dialog.
         */
        void onBackgroundColor();

        /**
         * Called after dismissal when the user confirmed enabling stats sync.
         */
        void onSyncStats();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debugging.d(TAG, "onResume(), mSyncEnabled=" + mSyncEnabled);
        // Rebuilds every row so that values changed by sub-dialogs opened from here show up when
        // this fragment resumes. It is skipped before onCreateView has made the adapter.
        if (mAdapter != null) {
            mAdapter.update();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings, container);

        final TextView done = (TextView) view.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Done closes the dialog only when every validating row passes. Otherwise the tap is
        // ignored and the dialog stays open.
        done.setOnClickListener(v -> {
            if (isValid()) {
                dismissAllowingStateLoss();
            }
        });

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        final ListView listView = (ListView) view.findViewById(R.id.listview_content);
        // No divider and a transparent selector, so the list draws no lines between rows and no
        // press highlight.
        listView.setClipChildren(false);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter starts empty here. Its rows are filled by update(), which onResume calls.
        mAdapter = new SettingsAdapter();
        mAdapter.setListView(listView);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quabetra.spider.settings_changed");
        // Registered on the activity here and unregistered in onDismiss, so the two calls must
        // stay paired.
        requireActivity().registerReceiver(mReceiver, filter);
        // Swallow the back key while any item fails validation
        requireDialog().setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && !isValid());
        // With no user id yet, an account is created on a background thread. When it finishes, the
        // list is redrawn so that rows showing account data can change.
        if (TextUtils.isEmpty(Utils.getUserid())) {
            new Thread(new CreateAccount(new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int result) {
                    mAdapter.notifyDataSetChanged();
                }
            })).start();
        }
        // Registered as the current popup here and cleared first thing in onDismiss.
        Utils.setPopupDialog(this);
        return view;
    }

    /**
     * Walks every adapter row and fails on the first IValidation row whose isValid returns false.
     * Rows of other types are ignored, and an empty list counts as valid. Both the Done button and
     * the back-key handler use it.
     */
    private boolean isValid() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object item = mAdapter.getItem(i);
            if (item instanceof IValidation) {
                if (!((IValidation) item).isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Callback from the PlayerName popup. It changes only the name shown on the existing row,
     * without rebuilding the list, and does nothing if there is no such row.
     */
    public void onNameChanged(String name) {
        PlayerNamePref player = mAdapter.getPlayerNameItem();
        if (player != null) {
            player.setNewName(name);
        }
    }

    /**
     * Results from the Message popups this fragment targets. For both sync prompts, result 1
     * accepts the switch change and sets a flag for onDismiss. Any other result flips the switch
     * back through enableSwitch, which suppresses a second prompt. For account deletion only
     * result 2 starts the email; other results do nothing.
     */
    public void onButtonClicked(int requestCode, int result) {
        switch (requestCode) {
            case REQUEST_STATS_DISABLE_SYNC:
                if (result == 1) {
                    mAdapter.notifyDataSetChanged();
                    mUnsyncStats = true;
                } else {
                    mAdapter.getPlayerAccountItem().enableSwitch(true);
                }
                break;
            case REQUEST_STATS_ENABLE_SYNC:
                if (result == 1) {
                    mAdapter.notifyDataSetChanged();
                    mSyncStats = true;
                } else {
                    mAdapter.getPlayerAccountItem().enableSwitch(false);
                }
                break;
            case REQUEST_DELETE_MY_ACCOUNT:
                if (result == 2) {
                    deleteMyAccount();
                }
                break;
        }
    }

    /**
     * Clears the popup registration and unregisters the receiver before any host callback runs.
     * The popup_closed broadcast is sent only when an activity is attached and the
     * background-colour row did not close the dialog; in that case onBackgroundColor is called
     * instead.
     */
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);
            if (!mUpdateBackgroundColor) {
                getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
            }
        }
        if (mUpdateBackgroundColor && dialogCallback != null) {
            dialogCallback.onBackgroundColor();
        }
        if (mSyncStats && dialogCallback != null) {
            dialogCallback.onSyncStats();
        }
        // Server stats are removed only if sync was on when the fragment was created and the user
        // then confirmed turning it off. A user who started with sync off and turned it on and
        // back off in one session triggers nothing here.
        if (mUnsyncStats && mSyncEnabled) {
            // Runs on its own thread with a null listener, so its outcome is not reported back to
            // this fragment.
            new Thread(new RemoveAllSolitaireStats(null)).start();
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The slide animation is set on the window in onCreateDialog, before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Width is 320 dip on phones and 480 dip on tablet layouts. Height starts at the full
        // screen height and loses 24 dip in portrait, plus another 24 dip on extra-large portrait
        // layouts. For example, a portrait extra-large tablet gets the screen height minus 48 dip.
        int width = Utils.getDIP(320.0);
        int height = getScreenHeight();

        if (Utils.isPortrait()) {
            height -= Utils.getDIP(24.0);
        }
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480.0);
            if (Utils.isXLargeLayout() && Utils.isPortrait()) {
                height -= Utils.getDIP(24.0);
            }
        }
        // Anchored to the bottom with a transparent window background. Outside taps do not dismiss
        // it, but back still can, subject to the key listener set in onCreateView.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
    }

    /**
     * Shared by every BooleanPref switch. The row item is read back from the switch tag, which
     * BooleanPref.getView sets on each bind. For the status bar preference, the new state is read
     * back from Preferences after the change is reported and applied to navigation at once.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = (btn, checked) -> {
        if (btn.getTag() instanceof BooleanPref) {
            BooleanPref pref = (BooleanPref) btn.getTag();
            pref.notifyChange(checked);
            if (pref.mPrefName.equals("prefStatusBar")) {
                updateNavigation(Preferences.isStatusBarEnabled());
            }
        }
    };

    /**
     * Shared click handler for TextPref and DialogPref rows. It picks the action by the view tag,
     * which is the row's preference key. Any exception, such as ActivityNotFoundException from
     * startActivity, is reported rather than thrown.
     */
    private final View.OnClickListener mOnClickTextPref = view -> {
        try {
            if ("sendLogs".equals(view.getTag())) {
                Utils.sendDeviceLogs(getActivity());
            } else if ("tapToRate".equals(view.getTag())) {
                QuabetraApp.logEvent("ratingDialogDisplayed", null);
                // The store link is built from this app's package name, and QuabetraApp.isAmazon()
                // swaps in a different store link.
                String url = "market://details?id=" + requireActivity().getPackageName();
                if (QuabetraApp.isAmazon()) {
                    url = "http://www.amazon.com/gp/mas/dl/android?p=" + requireActivity().getPackageName();
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // The rated flag is set only after startActivity returns. If the launch throws,
                // the catch below skips it.
                Utils.setSimplePref("prefRatedApp", true);
            } else if ("privacyPolicy".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedPrivacyPolicy", null);
                String url = "http://www.cardgames.example/legalese.html";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if ("contactUs".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedContactUs", null);
                String url = "http://www.cardgames.example/contact.html";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if ("shareThisApp".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedShareThisApp", null);
                ShareHelper.shareApp(getActivity());
            } else if ("removeAds".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedRemoveAds", null);
                requireActivity().sendBroadcast(new Intent("com.quabetra.spider.start_iap"));
            } else if ("prefBackgroundColor".equals(view.getTag())) {
                // The flag is set before dismissing because onDismiss reads it to choose
                // onBackgroundColor over the broadcast.
                mUpdateBackgroundColor = true;
                dismissAllowingStateLoss();
            } else if ("prefAllWinningDeals".equals(view.getTag())) {
                // The winning-deal and card pickers open as separate fragments on the activity's
                // fragment manager, leaving this dialog open underneath.
                new WinningDealPref().show(requireActivity().getSupportFragmentManager(), "winningdeals");
            } else if ("cardFace".equals(view.getTag())) {
                new SelectCardFace().show(requireActivity().getSupportFragmentManager(), "cardface");
            } else if ("cardBack".equals(view.getTag())) {
                new SelectCardBack().show(requireActivity().getSupportFragmentManager(), "cardback");
            } else if ("mediationDebugger".equals(view.getTag())) {
                AppLovinSdk.getInstance(requireActivity()).showMediationDebugger();
            } else if ("deleteAccount".equals(view.getTag())) {
                // The confirmation popup targets this fragment, so its result reaches
                // onButtonClicked with REQUEST_DELETE_MY_ACCOUNT. Its height is 220 dip on phones
                // and 320 dip on tablets. If the new instance has no arguments bundle, nothing is
                // shown.
                Message message = Message.newInstance(REQUEST_DELETE_MY_ACCOUNT);
                Bundle arguments = message.getArguments();
                if (arguments != null) {
                    int height = Utils.isTabletLayout() ? 320 : 220;
                    arguments.putString("message", getString(R.string.delete_account_message));
                    arguments.putString("title", getString(R.string.delete_account_title));
                    arguments.putString("button1-text", getString(R.string.delete_account_button1_text));
                    arguments.putString("button2-text", getString(R.string.delete_account_button2_text));
                    arguments.putInt("height", Utils.getDIP(height));
                    message.setTargetFragment(this, 0);
                    message.show(requireActivity().getSupportFragmentManager(), "deleteAccount");
                }
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    };

    /**
     * Rebuilds the list when the card back or winning-deal setting changes, so, for example, the
     * winning-deals row title shows the new percentage. Other setting names are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String setting = intent.getStringExtra("setting-name");
                if (("prefCardBack".equals(setting) || "prefAllWinningDeals".equals(setting)) && mAdapter != null) {
                    mAdapter.update();
                }
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

    /**
     * Fills the player name, user id and version into the email body template, then opens a
     * prefilled email to the support address. Nothing in this method changes local or server data.
     */
    private void deleteMyAccount() {
        String body = getString(R.string.delete_account_email_body);
        body = body.replace("{playername}", Utils.getUsername());
        body = body.replace("{validationcode}", Utils.getUserid());
        body = body.replace("{version}", Utils.getVersionName());
        EmailIntentBuilder.from(requireActivity())
                .to("support@cardgames.example")
                .subject(getString(R.string.delete_account_email_subject))
                .body(body)
                .start();
    }

    /**
     * Builds a flat row list in this order: an optional game section from the active game, the
     * fixed Customize section, then Other Options. Each section is closed by a Footer, and the
     * Version row comes last.
     */
    class SettingsAdapter extends AbsBaseAdapter {
        @Override
        public void update() {
            String gameModeTitle = "Game Mode";
            // Rows are recreated from scratch on every update, so the views cached inside the old
            // row objects are dropped along with them.
            clear();

            Game game = GameCache.getInstance().getActiveGame();
            if (game != null) {
                final ArrayList<SettingItem> settingItems = game.getSettings();
                // The Game Mode header and its footer appear only when the active game returns at
                // least one setting. Settings with an unrecognised Type add no row.
                if (settingItems.size() > 0) {
                    mItems.add(new Header(gameModeTitle));
                    for (SettingItem item : settingItems) {
                        switch (item.Type) {
                            case "custom":
                                mItems.add(item.mCustomItem);
                                break;
                            case "boolean":
                                mItems.add(new BooleanPref(item.Name, item.Desc, "true".equals(item.Default)));
                                break;
                            case "integer":
                                // Default must be a decimal integer string; otherwise parseInt
                                // throws and update stops partway.
                                mItems.add(new IntegerPref(item.Name, item.Desc, Integer.parseInt(item.Default), item.MaxValue));
                                break;
                            case "dialog":
                                mItems.add(new DialogPref(item.Name, item.Desc));
                                break;
                        }
                    }
                    mItems.add(new Footer());
                }
            }
            mItems.add(new Header("Customize"));
            mItems.add(new PlayerAccount());
            mItems.add(new PlayerNamePref());
            mItems.add(new PlayerEmailPref());
            mItems.add(new Subheader("Graphics and Sounds"));
            mItems.add(new TextPref("cardFace", "Card Face"));
            mItems.add(new TextPref("cardBack", "Card Back"));
            mItems.add(new DialogPref("prefBackgroundColor", getString(R.string.settings_background_color)));
            mItems.add(new IntegerPref("prefCardSpeed", getString(R.string.settings_card_speed), 50, 100));
            mItems.add(new IntegerPref("prefSoundLevel", getString(R.string.settings_sound_level), 75, 100));
            mItems.add(new BooleanPref("prefDealAnimation", getString(R.string.settings_deal_animation), true));
            mItems.add(new BooleanPref("prefWinningAnimation", getString(R.string.settings_winning_animation), true));
            mItems.add(new BooleanPref("prefWinningSounds", getString(R.string.settings_winning_sounds), true));
            mItems.add(new BooleanPref("prefIllegalMoveAnim", getString(R.string.settings_illegal_move_animation), true));
            mItems.add(new BooleanPref("prefIllegalMoveSound", getString(R.string.settings_illegal_move_sound), true));
            mItems.add(new Subheader(getString(R.string.settings_advanced_options)));
            mItems.add(new DialogPref("prefAllWinningDeals", getString(R.string.settings_all_winning_deals)));
            mItems.add(new IntegerPref("prefHintDelay", "Hint Delay:", 17, 100));
            mItems.add(new BooleanPref("prefAutoplayHint", getString(R.string.settings_autoplay_hint), true));
            mItems.add(new BooleanPref("prefDealPreview", "Deal Preview Popup", true));
            mItems.add(new BooleanPref("prefAutoplayToWin", getString(R.string.settings_autoplay_to_win), false));
            mItems.add(new BooleanPref("prefStreakProtector", getString(R.string.settings_streak_protector), true));
            mItems.add(new Subheader(getString(R.string.settings_screen_options)));
            mItems.add(new BooleanPref("prefStatusBar", getString(R.string.settings_status_bar), false));
            mItems.add(new BooleanPref("prefReverseLayout", "Left Handed Layout", false));
            mItems.add(new BooleanPref("prefPinchToZoom", getString(R.string.settings_enable_pinch_to_zoom), false));
            mItems.add(new BooleanPref("prefLongPressHidesToolbar", getString(R.string.settings_long_press_hides), false));
            mItems.add(new BooleanPref("prefLockOrientation", getString(R.string.settings_lock_orientation), false));
            mItems.add(new BooleanPref("prefShowScore", getString(R.string.settings_show_score), true));
            mItems.add(new BooleanPref("prefShowTime", getString(R.string.settings_show_time), true));
            mItems.add(new BooleanPref("prefShowMoves", getString(R.string.settings_show_moves), true));
            mItems.add(new BooleanPref("prefShowStock", getString(R.string.settings_show_stock_count), false));
            mItems.add(new BooleanPref("prefShowIconLabels", getString(R.string.settings_show_icon_labels), true));
            mItems.add(new BooleanPref("prefSwapUndoAndRules", getString(R.string.settings_swap_undo_and_rules), false));
            mItems.add(new Footer());

            mItems.add(new Header("Other Options"));
            mItems.add(new TextPref("shareThisApp", getString(R.string.settings_share_this_app)));
            mItems.add(new TextPref("privacyPolicy", getString(R.string.settings_privacy_policy)));
            // Remove Ads is listed only when both isAmazon() and isPaid() are false.
            if (!QuabetraApp.isAmazon() && !QuabetraApp.isPaid()) {
                mItems.add(new TextPref("removeAds", getString(R.string.settings_remove_ads)));
            }
            mItems.add(new TextPref("tapToRate", getString(R.string.settings_tap_to_rate)));
            mItems.add(new TextPref("contactUs", "Contact Us"));
            // Delete My Account is listed only when both a user id and a username exist, and
            // deleteMyAccount puts both into the email.
            if (!TextUtils.isEmpty(Utils.getUserid()) && !TextUtils.isEmpty(Utils.getUsername())) {
                mItems.add(new TextPref("deleteAccount", "Delete My Account"));
            }
            mItems.add(new Footer());
            mItems.add(new Version());
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof AdapterItem) {
                return ((AdapterItem) item).getView(convertView, parent);
            }
            return super.getView(position, convertView, parent);
        }

        /**
         * Returns the first PlayerNamePref row, or null when the list holds none.
         */
        public PlayerNamePref getPlayerNameItem() {
            for (Object item : mItems) {
                if (item instanceof PlayerNamePref) {
                    return (PlayerNamePref) item;
                }
            }
            return null;
        }

        /**
         * Returns the first PlayerAccount row, or null when the list holds none.
         */
        public PlayerAccount getPlayerAccountItem() {
            for (Object item : mItems) {
                if (item instanceof PlayerAccount) {
                    return (PlayerAccount) item;
                }
            }
            return null;
        }

        @Override
        public String TAG() {
            return "EditListAdapter";
        }
    }

    /**
     * Keeps one view for its whole life and ignores convertView, so this row is never rebound into
     * another row's view.
     */
    class PlayerNamePref implements AdapterItem {
        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_player_name, null);
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                text = (TextView) mView.findViewById(R.id.playername);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                // Taps open the name editor only while stats sync is on.
                mView.setOnClickListener(v -> {
                    if (!Preferences.syncPlayerStatsEnabled()) {
                        return;
                    }
                    try {
                        PlayerName pref = new PlayerName();
                        pref.setTargetFragment(Settings.this, 0);
                        pref.show(requireActivity().getSupportFragmentManager(), "popup");
                    } catch (Exception e) {
                        Debugging.reportError(e);
                    }
                });
            }
            TextView curName = (TextView) mView.findViewById(R.id.playername);
            // The name is refreshed on every bind. The inactive label is shown while sync is off.
            if (Preferences.syncPlayerStatsEnabled()) {
                curName.setText(Utils.getUsername());
            } else {
                curName.setText(R.string.inactive);
            }
            return mView;
        }

        /**
         * Updates the on-screen name only if the view was already built. A row never shown reads
         * the name from Utils at its first bind.
         */
        public void setNewName(String name) {
            if (mView != null) {
                TextView curName = (TextView) mView.findViewById(R.id.playername);
                curName.setText(name);
            }
        }
    }

    /**
     * Like PlayerNamePref, this row keeps its own view and ignores taps while sync is off.
     */
    class PlayerEmailPref implements AdapterItem {
        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_text, null);
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setText(R.string.settings_player_email);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                mView.setOnClickListener(v -> {
                    if (!Preferences.syncPlayerStatsEnabled()) {
                        return;
                    }
                    // A pending address takes priority and opens the second safeguard step. A
                    // confirmed address opens the connected screen. With neither, the flow starts
                    // at step one.
                    if (!TextUtils.isEmpty(Preferences.getPendingEmailAddress())) {
                        new SafeguardStep2().show(requireActivity().getSupportFragmentManager(), "popup");
                    } else if (!TextUtils.isEmpty(Preferences.getMatchPlayEmailAddress())) {
                        new SafeguardConnected().show(requireActivity().getSupportFragmentManager(), "popup");
                    } else {
                        new SafeguardStep1().show(requireActivity().getSupportFragmentManager(), "popup");
                    }
                });
            }
            return mView;
        }
    }

    /**
     * Row whose only behaviour is the shared click handler. Its key is stored as the view tag so
     * mOnClickTextPref can dispatch on it.
     */
    class TextPref implements AdapterItem {
        private final String mPrefName;
        private final String mTitle;
        private View mView;

        TextPref(String pref, String title) {
            mPrefName = pref;
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_text, null);
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                mView.setOnClickListener(mOnClickTextPref);
                mView.setTag(mPrefName);
            }
            TextView text = (TextView) mView.findViewById(R.id.text);
            text.setText(mTitle);
            return mView;
        }
    }

    /**
     * Unlike the cached rows, this one rebinds recycled views. A convertView is reused only if it
     * carries the view_pref_dialog id, so views inflated for other row types are never rebound
     * here.
     */
    class DialogPref implements AdapterItem {
        private final String mPrefName;
        private final String mTitle;

        DialogPref(String pref, String title) {
            mPrefName = pref;
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            String title;
            View view = convertView;
            if (view == null || view.getId() != R.id.view_pref_dialog) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_dialog, null);
                view.setId(R.id.view_pref_dialog);
                TextView text = (TextView) view.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                view.setOnClickListener(mOnClickTextPref);
            }
            // The tag is set on every bind because a recycled view may still carry another
            // DialogPref's key.
            view.setTag(mPrefName);
            title = mTitle;
            // The winning-deals row shows its current value. 100 gives the all-deals text, 0 gives
            // the all-random text, and 40, for example, gives "40% " followed by the winning-deal
            // title.
            if (mPrefName.equals("prefAllWinningDeals")) {
                int value = Preferences.getWinningDealPercentage();
                if (value == 100) {
                    title = getString(R.string.winningdeal_pref_alldeals);
                } else if (value == 0) {
                    title = getString(R.string.winningdeal_pref_allrandom);
                } else {
                    title = value + "% " + getString(R.string.winningdeal_pref_title);
                }
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(title);
            return view;
        }
    }

    /**
     * Seek bar row. Its value is the simple preference named mPrefName, defaulting to mDefault,
     * with a range of 0 to mMaxValue.
     */
    class IntegerPref implements AdapterItem {
        private final String mPrefName;
        private final int mDefault;
        private final int mMaxValue;
        private String mTitle;

        IntegerPref(String pref, String title, int def, int maxValue) {
            mPrefName = pref;
            mTitle = title;
            mDefault = def;
            mMaxValue = maxValue;
            // The hint-delay and corner-radius titles include the current value, so they are
            // computed here and again while dragging.
            if (mPrefName.equals("prefHintDelay")) {
                String str = Integer.toString(Preferences.getHintDelay());
                mTitle = getString(R.string.settings_hint_delay_label).replace("{delay}", str);
            } else if (mPrefName.equals("prefCardCornerRadius")) {
                mTitle = "Card Corner Radius: " + Preferences.getCardCornerRadius();
            }
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused only if it was inflated for an integer row, as its id
            // shows.
            if (view == null || view.getId() != R.id.view_pref_integer) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_integer, null);
                view.setId(R.id.view_pref_integer);
                TextView text = (TextView) view.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
            }
            SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
            seekbar.setMax(mMaxValue);
            // A fresh listener is attached on every bind so that it refers to this row's key, even
            // when the view was recycled from another IntegerPref.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The change is reported first because the hint-delay and corner-radius labels
                    // below are read back through Preferences, not taken from progress.
                    notifyChange(progress);
                    if (mPrefName.equals("prefHintDelay")) {
                        // Zero progress shows the hints-off label instead of a delay.
                        if (progress == 0) {
                            mTitle = getString(R.string.settings_hints_are_off);
                        } else {
                            String str = Integer.toString(Preferences.getHintDelay());
                            mTitle = getString(R.string.settings_hint_delay_label).replace("{delay}", str);
                        }
                        // The row view is reached through the seek bar tag. On a freshly inflated
                        // row the tag is null until setTag runs at the end of getView, so the
                        // label update is skipped then.
                        View view = (View) seekBar.getTag();
                        if (view != null) {
                            TextView text = (TextView) view.findViewById(R.id.text);
                            text.setText(mTitle);
                        }
                    } else if (mPrefName.equals("prefCardCornerRadius")) {
                        mTitle = "Card Corner Radius: " + Preferences.getCardCornerRadius();
                        View view = (View) seekBar.getTag();
                        if (view != null) {
                            TextView text = (TextView) view.findViewById(R.id.text);
                            text.setText(mTitle);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Plays a sample sound once the drag ends, rather than on every progress step.
                    if (mPrefName.equals("prefSoundLevel")) {
                        Utils.playSound(R.raw.win);
                    }
                }
            });
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(mTitle);
            // setProgress runs after the listener is attached, so it may call onProgressChanged
            // with the stored value. notifyChange then finds no difference and reports nothing.
            seekbar.setProgress(Utils.getSimplePref(mPrefName, mDefault));
            seekbar.setTag(view);
            return view;
        }

        /**
         * Reports only real changes. A value equal to what getSimplePref returns, the stored value
         * or mDefault if none is stored, is ignored.
         */
        void notifyChange(int value) {
            if (Utils.getSimplePref(mPrefName, mDefault) != value) {
                Preferences.notifyChange(mPrefName, value);
            }
        }
    }

    /**
     * Switch row. The shared listener is attached once per inflated view and finds this item
     * through the switch tag.
     */
    class BooleanPref implements AdapterItem {
        private final String mPrefName;
        private final String mTitle;
        private final boolean mDefault;

        BooleanPref(String pref, String title, boolean def) {
            mPrefName = pref;
            mTitle = title;
            mDefault = def;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null || view.getId() != R.id.view_pref_boolean) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_boolean, null);
                view.setId(R.id.view_pref_boolean);
                TextView text = (TextView) view.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                SwitchCompat btnSwitch = (SwitchCompat) view.findViewById(R.id.enabled);
                btnSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
            SwitchCompat btnSwitch = (SwitchCompat) view.findViewById(R.id.enabled);
            // The tag must be set before setChecked. If the recycled switch changes state, the
            // shared listener fires and must see this item, and its notifyChange then finds the
            // stored value unchanged.
            btnSwitch.setTag(this);
            btnSwitch.setChecked(Utils.getSimplePref(mPrefName, mDefault));
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(mTitle);
            return view;
        }

        void notifyChange(boolean value) {
            if (Utils.getSimplePref(mPrefName, mDefault) != value) {
                Preferences.notifyChange(mPrefName, value);
            }
        }
    }

    /**
     * Section and decoration rows build their view once, set their text then, and ignore
     * convertView.
     */
    static class Subheader implements AdapterItem {
        private final String mTitle;
        private View mView;

        Subheader(String title) {
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_subheader, null);
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueMedium());
                text.setText(mTitle);
            }
            return mView;
        }
    }

    /**
     * Closing row of each section; it holds no data.
     */
    static class Footer implements AdapterItem {
        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_footer, null);
            }
            return mView;
        }
    }

    /**
     * Top-level section title, styled bold, where Subheader uses medium.
     */
    static class Header implements AdapterItem {
        private final String mTitle;
        private View mView;

        Header(String title) {
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_header, null);
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueBold());
                text.setText(mTitle);
            }
            return mView;
        }
    }

    /**
     * Shows "Version <name> (<code>)", read once when the view is first built.
     */
    static class Version implements AdapterItem {
        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                String str = "Version " + Utils.getVersionName() + " (" + Utils.getVersionCode() + ")";
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_version, null);
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setText(str);
            }
            return mView;
        }
    }

    /**
     * Stats sync switch row. Toggling it writes prefSyncStatsEnabled at once and then asks for
     * confirmation, whose answer returns through onButtonClicked.
     */
    class PlayerAccount implements AdapterItem {
        private View mView;
        /**
         * True only while enableSwitch changes the switch from code, so that change does not open
         * another prompt.
         */
        boolean mIgnoreSyncStatsChanged;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_player_account, null);
                View info = mView.findViewById(R.id.info);
                info.setOnClickListener(v -> {
                    QuabetraApp.logEvent("settingsPlayerAccountInfo", null);
                    new PlayerAccountInfo().show(requireActivity().getSupportFragmentManager(), "popup");
                });
                TextView text = (TextView) mView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());
                SwitchCompat btnSwitch = (SwitchCompat) mView.findViewById(R.id.enabled);
                // The initial state is set before the listener is attached, so it does not trigger
                // a prompt.
                btnSwitch.setChecked(Preferences.syncPlayerStatsEnabled());
                btnSwitch.setOnCheckedChangeListener((btn, checked) -> {
                    // The preference is written before the ignore check, so a revert through
                    // enableSwitch also writes the restored value.
                    Preferences.notifyChange("prefSyncStatsEnabled", checked);
                    if (mIgnoreSyncStatsChanged) {
                        return;
                    }
                    Message message;
                    // The popup is 280 dip high on phones. On tablets it is 360 dip for disabling
                    // and 380 dip for enabling.
                    int height = Utils.getDIP(280.0);
                    if (!checked) {
                        if (Utils.isTabletLayout()) {
                            height = Utils.getDIP(360.0);
                        }
                        message = Message.newInstance(REQUEST_STATS_DISABLE_SYNC);
                        Bundle args = message.getArguments();
                        if (args != null) {
                            args.putString("message", getString(R.string.disable_stats_message));
                            args.putString("title", getString(R.string.disable_stats_title));
                            args.putString("button1-text", getString(R.string.yes));
                            args.putString("button2-text", getString(R.string.no));
                            args.putInt("height", height);
                            message.setTargetFragment(Settings.this, 0);
                            message.show(requireActivity().getSupportFragmentManager(), "message");
                        }
                    } else {
                        if (Utils.isTabletLayout()) {
                            height = Utils.getDIP(380.0);
                        }
                        message = Message.newInstance(REQUEST_STATS_ENABLE_SYNC);
                        Bundle args = message.getArguments();
                        if (args != null) {
                            args.putString("message", getString(R.string.enable_stats_message));
                            args.putString("title", getString(R.string.enable_stats_title));
                            args.putString("button1-text", getString(R.string.yes));
                            args.putString("button2-text", getString(R.string.no));
                            args.putInt("height", height);
                            message.setTargetFragment(Settings.this, 0);
                            message.show(requireActivity().getSupportFragmentManager(), "message");
                        }
                    }
                });
            }
            return mView;
        }

        /**
         * Sets the switch from code with mIgnoreSyncStatsChanged raised, so the listener only
         * stores the value and opens no prompt. Exceptions are caught and printed, not reported.
         */
        public void enableSwitch(Boolean enabled) {
            try {
                Debugging.d(TAG, "enableSwitch(), checked=" + enabled);
                mIgnoreSyncStatsChanged = true;
                SwitchCompat btnSwitch = (SwitchCompat) mView.findViewById(R.id.enabled);
                btnSwitch.setChecked(enabled);
                mIgnoreSyncStatsChanged = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
