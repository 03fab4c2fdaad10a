/*
 * Shows a bottom-anchored dialog for browsing the active game's leaderboards, loaded from the
 * server on background threads. A first list holds a header plus one row per leaderboard. Tapping
 * a row slides in a pull-to-refresh detail list of leaders for the chosen leaderboard and
 * timeframe. An HTML info page can slide in over the first list. The Done button and the server
 * callbacks use which of mInfoView and mRefreshLayout is non-null to know which panel is showing.
 * An empty server result opens a Message popup, and its button closes the whole dialog.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quabetra.spider.AdapterItem;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.adapters.AbsBaseAdapter;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Leaderboard;
import com.quabetra.spider.data.LeaderboardItem;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.AnimationUtils;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.SimpleAnimationListener;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.GetLeaderboard;
import com.quabetra.spider.server.GetLeaderboardsList;
import com.quabetra.spider.server.ServerBase;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

/**
 * Registered as the target fragment of its Message popups, so their button clicks come back
 * through onButtonClicked with the request code the popup was created with.
 */
public class LeaderboardsFragment extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener {

   /**
    * Request codes passed to Message.newInstance, one per popup, so onButtonClicked can tell which
    * popup was answered.
    */
   private static final int    REQUEST_NO_LEADERBOARDS_AVAILABLE      = 100;
   private static final int    REQUEST_NO_MORE_AVAILABLE              = 101;

   private int                 mGameType;
   private String              mGameId;
   private View                mRootView;
   private View                mInfoView;
   private ListView            mLvList;
   private ListView            mLvDetail;
   private SwipeRefreshLayout  mRefreshLayout;

   /**
    * Filled in place by GetLeaderboardsList and read by LbListAdapter.update(), which builds the
    * first list's rows from it.
    */
   private final ArrayList<Leaderboard>  mLeaderboardList      = new ArrayList<>();
   private final LbListAdapter           mAdapter              = new LbListAdapter();

   /**
    * Leaders for the selected leaderboard and timeframe. Paged requests append to it, and
    * LeaderboardAdapter.update() turns it into header, leader and show-more rows.
    */
   private final ArrayList<LeaderboardItem>  mLbItems          = new ArrayList<>();
   private final LeaderboardAdapter          mLbItemsAdapter   = new LeaderboardAdapter();

   private int                 mLbId         = 0;  // id of the selected leaderboard
   private String              mLbStatName;        // name of the selected leaderboard
   private String              mTimeframe    = "alltime"; // "alltime", "week" and "today"

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      // Inflated into the dialog's container and kept, because the info and detail panels are
      // later added to and removed from its R.id.content frame.
      mRootView = inflater.inflate(R.layout.dialog_leaderboards, container);

      TextView btnInfo = mRootView.findViewById(R.id.info);
      btnInfo.setTypeface(FontHelper.getHelveticaNeueMedium());
      btnInfo.setText(R.string.toolbar_info);
      // Opens the info page by hand. The page is built again on each press, and mInfoView then
      // points at the new panel.
      btnInfo.setOnClickListener( v -> {
         QuabetraApp.logEvent("leaderboardInfo", null);
         showLeaderboardInfo();
      });

      TextView btnDone = mRootView.findViewById(R.id.done);
      btnDone.setTypeface(FontHelper.getHelveticaNeueMedium());
      // Done has three roles, checked in this order: close the info page if it is open, else close
      // the detail list, else dismiss the dialog. The info page is checked first, so it closes
      // before an open detail list underneath it.
      btnDone.setOnClickListener( v -> {
         if(mInfoView != null)
            hideLeaderboardInfo();
         else
            if(mRefreshLayout != null)
               hideDetailsInfo();
            else
               // Otherwise done has become a close button
               dismissAllowingStateLoss();
      });

      TextView tvTitle = mRootView.findViewById(R.id.title);
      tvTitle.setTypeface(FontHelper.getHelveticaNeueBold());

      // Leaderboard info is only shown once
      if(!Utils.getSimplePref("leaderboards-info", false))
      {
         // Show it only once
         Utils.setSimplePref("leaderboards-info", true);
         // The pref is set before the page is shown, so the automatic display happens once per
         // install even if showing it fails. The 500 ms delay lets the dialog lay out first.
         QuabetraApp.logEvent("leaderboardInfo", null);
         QuabetraApp.postRunnable( this::showLeaderboardInfo, 500);
      }

      // Game type and file name are fixed for the dialog's life and are sent with every
      // leaderboard request.
      mGameType = GameCache.getInstance().getActiveGameType();
      mGameId   = Game.getGameFileNameFromType(mGameType);

      // Get a list of available leaderboards for the current game
      new Thread( new GetLeaderboardsList(mGameId, new SimpleHttpListener()
      {
         @Override
         public void onFinishedProgress(ServerBase server, int responseCode)
         {
            // The response can arrive after the dialog has been dismissed or detached, so results
            // are dropped unless the fragment is still attached to an activity.
            if(getActivity() != null && isAdded())
            {
               GetLeaderboardsList request = (GetLeaderboardsList) server;
               // Fills the shared list the adapter reads. mAdapter.update() then rebuilds the rows
               // from it.
               request.getLeaderboards(mLeaderboardList);

               // No leaderboards found
               if(mLeaderboardList.size() == 0)
               {
                  // Popup height in dp is 220 on phones and 260 on tablet layouts, converted to
                  // pixels by Utils.getDIP.
                  int height = Utils.getDIP(220);
                  if(Utils.isTabletLayout())
                     height = Utils.getDIP(260);

                  // Answering this popup dismisses the leaderboards dialog, because no
                  // leaderboards exist to browse.
                  Message msg = Message.newInstance(REQUEST_NO_LEADERBOARDS_AVAILABLE);
                  Bundle args = msg.getArguments();
                  if(args != null)
                  {
                     args.putString("message",  getString(R.string.leaderboards_warning));
                     args.putInt("height",   height);

                     msg.setTargetFragment(LeaderboardsFragment.this, 0);
                     msg.show(getActivity().getSupportFragmentManager(), "popup");
                  }
               }
               else
                  mAdapter.update();
            }
         }
      })).start();

      // Configure the main list view
      mLvList = mRootView.findViewById(R.id.listview_content);
      // A null divider and a transparent selector keep row spacing and press feedback to the row
      // layouts themselves.
      mLvList.setDivider(null);
      mLvList.setSelector(new ColorDrawable(Color.TRANSPARENT));

      // Assign an adapter
      mLvList.setAdapter(mAdapter);
      // Position 0 is always the LbListHeader row. Rows come from the adapter's items and not from
      // mLeaderboardList, because leaderboard 1006 is skipped and the two indexes can differ.
      mLvList.setOnItemClickListener((adapterView, view, position, id) -> {
         // Ignore the header
         if(position > 0)
         {
            try
            {
               LbListItem item = (LbListItem) mAdapter.getItem(position);
               mLbId          = item.getStatId();
               mLbStatName    = item.getStatName();
               // Every newly opened leaderboard starts at the all-time timeframe, whatever was
               // chosen for the last one.
               mTimeframe     = "alltime";

               // Get a list of all time leaders
               mLbItems.clear();
               // Emptying the list and refreshing the adapter leaves only the header and show-more
               // rows, so the previous leaderboard's leaders do not flash before the new request
               // returns.
               mLbItemsAdapter.update();

               // Add a pull to refresh layout
               mRefreshLayout = new SwipeRefreshLayout(getContext());

               // Configure the item list
               mLvDetail = new ListView(getContext());
               // A fresh SwipeRefreshLayout and ListView are built on each tap. They are reused
               // only through the shared mLbItemsAdapter, and hideDetailsInfo removes them again.
               mLvDetail.setCacheColorHint(0);
               mLvDetail.setDividerHeight(0);
               mLvDetail.setBackgroundResource(R.drawable.slideup_background);
               mLvDetail.setAdapter(mLbItemsAdapter);

               // Add the list view to the pull to refresh layout
               mRefreshLayout.addView(mLvDetail);

               // Refresh listener to update the list
               mRefreshLayout.setOnRefreshListener(() -> requestMoreLeaders(0));

               // Add pull to refresh
               FrameLayout content = mRootView.findViewById(R.id.content);
               // Adding to the content frame stacks the detail panel over the first list. The
               // slide animations below then move each panel in or out.
               content.addView(mRefreshLayout);

               // The first list slides out over 500 ms while the detail list slides in over 300
               // ms. The info button fades only after the detail list has arrived.
               AnimationUtils.slideOutToLeft(mLvList, null, 500);
               AnimationUtils.slideInFromRight(mLvDetail, new SimpleAnimationListener(){
                  @Override
                  public void onAnimationEnd(Animation animation)
                  {
                     AnimationUtils.fadeOut(mRootView.findViewById(R.id.info), null, 300);
                  }
               }, 300);

               // Offset 0 loads the first page and makes the callback replace the list instead of
               // appending to it.
               requestMoreLeaders(0);
            }
            catch (Exception e)
            {
               // Any failure while building the detail panel is only printed, and the first list
               // stays as it was.
               e.printStackTrace();
            }
         }
      });

      return mRootView;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      // Sets the dialog window's enter and exit animation style before the dialog is shown.
      dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
      return dialog;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      int width;
      // Size rules: the height starts as the screen height, minus 24 dp in portrait and another 24
      // dp on xlarge portrait layouts. The width is 480 dp on tablet layouts and 320 dp otherwise.
      // An xlarge tablet in portrait gets a 480 dp width and the screen height minus 48 dp.
      int height = getScreenHeight();

      if(Utils.isPortrait())
         height -= Utils.getDIP(24);

      if(Utils.isTabletLayout())
      {
         width = Utils.getDIP(480);

         if(Utils.isXLargeLayout() && Utils.isPortrait())
            height -= Utils.getDIP(24);
      }

      else
         width = Utils.getDIP(320);

      // Bottom gravity plus the reduced height leaves a strip at the top. The transparent
      // background lets the layout's own drawable show.
      getDialog().getWindow().setGravity(Gravity.BOTTOM);
      getDialog().getWindow().setLayout(width, height);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      // Don't cancel if the user touches outside of the dialog bounds
      getDialog().setCanceledOnTouchOutside(false);
      // Back still closes the dialog, while touches outside it do not.
      getDialog().setCancelable(true);
   }

   /**
    * Builds the info panel from an HTML asset, adds it to the content frame over the list, and
    * stores it in mInfoView so Done closes it. Any error, including a missing asset, is reported
    * and no panel appears.
    */
   private void showLeaderboardInfo()
   {
      try
      {
         InputStream inputStream;
         // Tablet and large layouts use the wider page variant, and all other layouts use the
         // phone page.
         String file = Utils.isTabletLayout() || Utils.isLargeLayout() ? "html/info/info_leaderboards_ipad.html" : "html/info/info_leaderboards.html";

         inputStream = QuabetraApp.getAppContext().getAssets().open(file);
         String html = Utils.convertStreamToString(inputStream);
         // The page may contain a {playername} placeholder, which is replaced by the current user
         // name before display.
         html = html.replace("{playername}", Utils.getUsername());

         int dp8  = Utils.getDIP(8);
         int dp12 = Utils.getDIP(12);

         FrameLayout container = new FrameLayout(getContext());
         container.setBackgroundResource(R.drawable.slideup_background);
         container.setPadding(dp12, dp12, dp12, dp12);

         RelativeLayout overlay = new RelativeLayout(getContext());
         overlay.setBackgroundResource(R.drawable.bg_color_picker);
         container.addView(overlay);

         WebView wvInfo = new WebView(getContext());
         // The page is loaded from a string, so the base URL, MIME type and encoding are passed
         // directly. A background of color 0 makes the WebView transparent over the overlay
         // drawable.
         wvInfo.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
         wvInfo.setBackgroundColor(0);
         wvInfo.setPadding(dp12, 0, dp12, 0);
         overlay.addView(wvInfo, -1);

         // Setting mInfoView here is what switches the Done button to closing this panel.
         mInfoView = container;
         FrameLayout content = mRootView.findViewById(R.id.content);
         content.addView(container);

         AnimationUtils.slideOutToLeft(mLvList, null, 500);
         AnimationUtils.slideInFromRight(mInfoView, new SimpleAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation)
            {
               AnimationUtils.fadeOut(mRootView.findViewById(R.id.info), null, 300);
            }
         }, 300);

      }
      catch (Throwable e)
      {
         Debugging.reportError(e);
      }
   }

   /**
    * Reverses showLeaderboardInfo. mInfoView is cleared only in the animation end callback, so
    * Done keeps targeting the info panel until it has been removed.
    */
   private void hideLeaderboardInfo()
   {
      AnimationUtils.slideInFromLeft(mLvList, null, -0.6f, 300);
      AnimationUtils.slideOutToRight(mInfoView, new SimpleAnimationListener(){
         @Override
         public void onAnimationEnd(Animation animation)
         {
            FrameLayout container = mRootView.findViewById(R.id.content);
            container.removeView(mInfoView);

            AnimationUtils.fadeIn(mRootView.findViewById(R.id.info), null, 300);
            mInfoView = null;
         }
      }, 300);
   }

   /**
    * Reverses the leaderboard row tap. mRefreshLayout is cleared after the slide-out, which makes
    * late leader responses be ignored from then on.
    */
   private void hideDetailsInfo()
   {
      AnimationUtils.slideInFromLeft(mLvList, null, -0.6f, 300);
      AnimationUtils.slideOutToRight(mRefreshLayout, new SimpleAnimationListener(){
         @Override
         public void onAnimationEnd(Animation animation)
         {
            FrameLayout container = mRootView.findViewById(R.id.content);
            container.removeView(mRefreshLayout);

            AnimationUtils.fadeIn(mRootView.findViewById(R.id.info), null, 300);
            mRefreshLayout = null;
         }
      }, 300);
   }

   /**
    * Loads one page of leaders for mLbId and mTimeframe starting at offset. An offset of 0
    * replaces mLbItems, and any other offset appends to it. It shows the refresh spinner, so it
    * needs mRefreshLayout to be set when called.
    */
   private void requestMoreLeaders(int offset)
   {
      mRefreshLayout.setRefreshing(true);

      new Thread(new GetLeaderboard(mGameId, mTimeframe, mLbId, offset, new SimpleHttpListener()
      {
         @Override
         public void onFinishedProgress(ServerBase server, int responseCode)
         {
            // The null check on mRefreshLayout drops responses that arrive after the detail list
            // was closed.
            if(getActivity() != null && isAdded() && mRefreshLayout != null)
            {
               mRefreshLayout.setRefreshing(false);

               GetLeaderboard request = (GetLeaderboard) server;

               // With offset 0 (a new leaderboard, a timeframe change or a pull-to-refresh) old
               // rows are discarded. A show-more request with offset 25 keeps the first 25 and
               // adds the new ones after them.
               if(offset == 0)
                  mLbItems.clear();

               request.getLeaderboards(mLbItems);

               // No leaders found
               if(mLbItems.size() == 0)
               {
                  // The check counts all loaded leaders, not just this page. The popup therefore
                  // appears when nothing at all is loaded, and answering it closes the whole
                  // dialog.
                  Message msg = Message.newInstance(REQUEST_NO_MORE_AVAILABLE);
                  Bundle args = msg.getArguments();
                  if(args != null)
                  {
                     args.putString("message",  getString(R.string.leaderboards_warning));
                     args.putInt("height",   Utils.getDIP(220));

                     msg.setTargetFragment(LeaderboardsFragment.this, 0);
                     msg.show(getActivity().getSupportFragmentManager(), "popup");
                  }
               }
               else
                  mLbItemsAdapter.update();
            }
         }
      })).start();
   }

   @Override
   public void onButtonClicked(int messageId, int button)
   {
      // Both popups end in the same way, by dismissing the leaderboards dialog.
      if(messageId == REQUEST_NO_LEADERBOARDS_AVAILABLE)
         dismissAllowingStateLoss();
      else
         if(messageId == REQUEST_NO_MORE_AVAILABLE)
            dismissAllowingStateLoss();

   }

   //====================================================================================================
   private class LeaderboardAdapter extends AbsBaseAdapter
   {
      /**
       * Builds its rows at construction, when mLbItems is still empty, so the detail list starts
       * with just a header and a show-more row.
       */
      LeaderboardAdapter()
      {
         // Populate the list
         update();
      }

      @Override
      public String TAG()
      {
         return "LeaderboardAdapter";
      }

      /**
       * Rows are always ordered as the header at position 0, then one row per loaded leader, then
       * the show-more row last. For 3 leaders that is 5 rows.
       */
      public void update()
      {
         clear();

         int numItems = mLbItems.size();

         // Add the header
         mItems.add(new LbLeaderHeader());

         for(int i = 0; i < numItems; i++)
            mItems.add(new LbLeaderItem(mLbItems.get(i)));

         mItems.add(new LbShowMore());
         notifyDataSetChanged();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // Rows that are AdapterItem objects draw themselves. Anything else falls back to the base
         // adapter's view.
         Object obj = getItem(position);

         if(obj instanceof AdapterItem)
            return ((AdapterItem) obj).getView(convertView, parent);
            
         return super.getView(position, convertView, parent);
      }
   }

   //====================================================================================================
   private class LbListAdapter extends AbsBaseAdapter
   {
      /**
       * Built before any server response arrives, so it first holds only a header with no
       * leaderboard.
       */
      LbListAdapter()
      {
         // Populate the list
         update();
      }

      @Override
      public String TAG()
      {
         return "LbListAdapter";
      }

      /**
       * The header uses the first leaderboard's update time, or null when the list is empty.
       * Leaderboard rows follow, skipping id 1006, so the rows can number one fewer than the
       * leaderboards.
       */
      public void update()
      {
         clear();

         try
         {
            int numItems = mLeaderboardList.size();
            // With 4 leaderboards, one of them id 1006, this yields the header plus 3 rows.
            if(numItems > 0)
               mItems.add(new LbListHeader(mLeaderboardList.get(0)));
            else
               mItems.add(new LbListHeader(null));

            for(int i = 0; i < numItems; i++)
            {
               Leaderboard lb = mLeaderboardList.get(i);

               // Leaderboard 1006 is not listed
               if(lb.getId() != 1006)
                  mItems.add(new LbListItem(mLeaderboardList.get(i)));
            }
         }
         catch (Exception e)
         {
            Debugging.reportError(e);
         }

         notifyDataSetChanged();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         Object obj = getItem(position);

         if(obj instanceof AdapterItem)
            return ((AdapterItem) obj).getView(convertView, parent);
            
         return super.getView(position, convertView, parent);
      }
   }

   //====================================================================================================
   private class LbShowMore implements AdapterItem
   {
      /**
       * The show-more row keeps its own view and ignores convertView. The same view comes back
       * each time and is only inflated once per row object.
       */
      private View mView;

      @Override
      public View getView(View convertView, ViewGroup parent)
      {
         if(mView == null)
         {
            LayoutInflater inf = LayoutInflater.from(getContext());
            mView = inf.inflate(R.layout.view_lb_showmore, null);
         }

         mView.setClickable(true);
         // The offset is read at click time, so it equals the number of leaders loaded so far and
         // the next page starts right after them.
         mView.setOnClickListener( v -> {
            requestMoreLeaders(mLbItems.size());
         });

         return mView;
      }
   }

   //====================================================================================================
   private class LbLeaderItem implements AdapterItem
   {
      LeaderboardItem mItem;

      /**
       * Wraps one server leader entry. Each rebuild in LeaderboardAdapter.update() creates a new
       * wrapper.
       */
      LbLeaderItem(LeaderboardItem item)
      {
         mItem = item;
      }

      @Override
      public View getView(View convertView, ViewGroup parent)
      {
         View view = convertView;

         // A recycled view is reused only if it carries the item id, so a header or show-more view
         // is never filled in as a leader row.
         if(view == null || view.getId() != R.id.view_lb_item)
         {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_lb_detail_item, null);
            view.setId(R.id.view_lb_item);
         }

         try
         {
            TextView name = view.findViewById(R.id.name);
            name.setTypeface(FontHelper.getHelveticaNeueBold());
            name.setText(mItem.getUserName());

            TextView rank = view.findViewById(R.id.rank);
            rank.setTypeface(FontHelper.getHelveticaNeueMedium());
            // The %,d format adds locale grouping, so a rank of 12345 shows as 12,345 in English
            // locales.
            rank.setText(String.format("%,d", mItem.getRank()));

            TextView value = view.findViewById(R.id.value);
            value.setTypeface(FontHelper.getHelveticaNeueMedium());
            value.setText(String.format("%,d", mItem.getValue()));

            SimpleDateFormat fmtDate = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm:ss aa");

            // Seconds to msec
            long seconds = mItem.getDate();
            // The server date is in seconds, so a value of 1,000 becomes 1,000,000 ms for Date.
            Date date = new Date(seconds * 1000);

            TextView dateView = view.findViewById(R.id.date);
            dateView.setTypeface(FontHelper.getHelveticaNeueMedium());
            dateView.setText(getString(R.string.lb_user_item_date).replace("{date}", fmtDate.format(date)).replace("{time}", fmtTime.format(date)));
         }
         catch (Exception ex)
         {
            Debugging.reportError(ex);
         }

         return view;
      }
   }

   //====================================================================================================
   private class LbLeaderHeader implements AdapterItem
   {
      @Override
      public View getView(View convertView, ViewGroup parent)
      {
         View view = convertView;

         // The radio group is wired up only when a view is inflated. A recycled header keeps its
         // listener and only has its texts refreshed.
         if(view == null || view.getId() != R.id.view_lb_header)
         {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_lb_detail_header, null);
            view.setId(R.id.view_lb_header);

            // Setup the button group
            RadioButton allTime  = view.findViewById(R.id.alltime);
            RadioButton thisWeek = view.findViewById(R.id.thisweek);
            RadioButton thisDay  = view.findViewById(R.id.today);

            allTime.setTextColor(0xffffffff);
            thisWeek.setTextColor(0xffffffff);
            thisDay.setTextColor(0xffffffff);

            RadioGroup group = view.findViewById(R.id.list_button_group);
            // On each change all three buttons are reset to white and the chosen one is tinted, so
            // exactly one looks selected.
            group.setOnCheckedChangeListener((radioGroup, id) -> {

               allTime.setTextColor(0xffffffff);
               thisWeek.setTextColor(0xffffffff);
               thisDay.setTextColor(0xffffffff);

               // A request is made only when the timeframe really changes. Re-selecting the
               // current one, or the restore call below, sets the same value and so skips the
               // reload.
               boolean change = false;
               if(id == R.id.alltime)
               {
                  change = !mTimeframe.equals("alltime");
                  mTimeframe = "alltime";
                  allTime.setTextColor(getResources().getColor(R.color.stats_background_brown));
               }
               else if(id == R.id.thisweek)
               {
                  change = !mTimeframe.equals("week");
                  mTimeframe = "week";
                  thisWeek.setTextColor(getResources().getColor(R.color.stats_background_brown));
               }
               else if(id == R.id.today)
               {
                  change = !mTimeframe.equals("today");
                  mTimeframe = "today";
                  thisDay.setTextColor(getResources().getColor(R.color.stats_background_brown));
               }

               // A new timeframe reloads from offset 0, which replaces the loaded leaders.
               if(change)
                  requestMoreLeaders(0);
            });

            // Restore any saved button selection
            switch(mTimeframe)
            {
               // Checking the saved button runs the listener above, which tints it. Because
               // mTimeframe already matches, no request is made.
               case "alltime":   group.check(R.id.alltime);     break;
               case "week":      group.check(R.id.thisweek);    break;
               case "today":     group.check(R.id.today);       break;
            }
         }

         // Show the game and stat name with bolding
         TextView gameName = view.findViewById(R.id.gamename);
         gameName.setTypeface(FontHelper.getHelveticaNeueBold());
         gameName.setText(Game.getGameNameFromType(mGameType));

         TextView statName = view.findViewById(R.id.statname);
         statName.setTypeface(FontHelper.getHelveticaNeueMedium());
         statName.setText(mLbStatName);

         return view;
      }
   }

   //====================================================================================================
   private class LbListHeader implements AdapterItem
   {
      Leaderboard mItem;

      LbListHeader(Leaderboard item)
      {
         mItem = item;
      }

      @Override
      public View getView(View convertView, ViewGroup parent)
      {
         View view = convertView;

         // This shares its id with the detail header, but each layout lives in its own list view,
         // so the two are never recycled into each other.
         if(view == null || view.getId() != R.id.view_lb_header)
         {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_lb_list_header, null);
            view.setId(R.id.view_lb_header);
         }

         try
         {
            TextView gameName = view.findViewById(R.id.gamename);
            gameName.setTypeface(FontHelper.getHelveticaNeueMedium());
            gameName.setText(Game.getGameNameFromType(mGameType));

            // The timestamp to use is the updated value from the list
            if(mItem != null)
            {
               SimpleDateFormat fmtDate = new SimpleDateFormat("MMM dd, yyyy");
               SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm aa");

               // The update time is in seconds and is scaled to milliseconds, as for leader dates.
               // With no leaderboard the updated label is left as the layout has it.
               long seconds = mItem.getUpdatedAt();
               Date date = new Date(seconds * 1000);

               TextView updated = view.findViewById(R.id.updated);
               updated.setTypeface(FontHelper.getHelveticaNeueMedium());
               updated.setText(getString(R.string.lb_last_updated).replace("{date}", fmtDate.format(date)).replace("{time}", fmtTime.format(date)));
            }
         }
         catch (Exception ex)
         {
            Debugging.reportError(ex);
         }

         return view;
      }
   }

   //====================================================================================================
   private class LbListItem implements AdapterItem
   {
      Leaderboard mItem;

      LbListItem(Leaderboard item)
      {
         mItem = item;
      }

      /**
       * Read by the row tap handler to choose which leaderboard the detail list requests and which
       * name its header shows.
       */
      String getStatName() throws JSONException
      {
         return mItem.getName();
      }

      int getStatId() throws JSONException
      {
         return mItem.getId();
      }

      @Override
      public View getView(View convertView, ViewGroup parent)
      {
         View view = convertView;

         if(view == null || view.getId() != R.id.view_lb_item)
         {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_lb_list_item, null);
            view.setId(R.id.view_lb_item);
         }

         try
         {
            ImageView icon = view.findViewById(R.id.icon);
            // Ids 1006 and 1007 share an icon. Any other id keeps whatever image the inflated or
            // recycled view already held.
            switch(mItem.getId())
            {
               case 1001:  icon.setImageResource(R.drawable.lb_mostwins); break;
               case 1002:  icon.setImageResource(R.drawable.lb_mostwinswithoutundo); break;
               case 1003:  icon.setImageResource(R.drawable.lb_fewestwinningmoves); break;
               case 1004:  icon.setImageResource(R.drawable.lb_shortestwinningtime); break;
               case 1005:  icon.setImageResource(R.drawable.lb_longestwinningstreak); break;
               case 1006:  icon.setImageResource(R.drawable.lb_highestrunningscore); break;
               case 1007:  icon.setImageResource(R.drawable.lb_highestrunningscore); break;
            }

            TextView name = view.findViewById(R.id.name);
            name.setTypeface(FontHelper.getHelveticaNeueBold());
            name.setText(mItem.getName());

            TextView today = view.findViewById(R.id.today);
            today.setTypeface(FontHelper.getHelveticaNeueMedium());

            // A rank of Integer.MAX_VALUE means not ranked, and shows a fixed string. Otherwise
            // the {rank} and {value} placeholders are filled with grouped numbers. The week and
            // all-time lines below follow the same rule.
            if(mItem.getTodayRank() == Integer.MAX_VALUE)
               today.setText(R.string.lb_not_ranked_today);
            else
               today.setText(getString(R.string.lb_ranked_today)
               .replace("{rank}",  String.format("%,d", mItem.getTodayRank()))
               .replace("{value}", String.format("%,d", mItem.getTodayValue())));

            TextView thisWeek = view.findViewById(R.id.thisweek);
            thisWeek.setTypeface(FontHelper.getHelveticaNeueMedium());

            if(mItem.getThisWeekRank() == Integer.MAX_VALUE)
               thisWeek.setText(R.string.lb_not_ranked_thisweek);
            else
               thisWeek.setText(getString(R.string.lb_ranked_thisweek)
               .replace("{rank}",  String.format("%,d", mItem.getThisWeekRank()))
               .replace("{value}", String.format("%,d", mItem.getThisWeekValue())));

            TextView allTime = view.findViewById(R.id.alltime);
            allTime.setTypeface(FontHelper.getHelveticaNeueMedium());

            if(mItem.getAllTimeRank() == Integer.MAX_VALUE)
               allTime.setText(R.string.lb_not_ranked_alltime);
            else
               allTime.setText(getString(R.string.lb_ranked_alltime)
               .replace("{rank}",  String.format("%,d", mItem.getAllTimeRank()))
               .replace("{value}", String.format("%,d", mItem.getAllTimeValue())));

         }
         catch (Exception ex)
         {
            Debugging.reportError(ex);
         }

         return view;
      }
   }
}
