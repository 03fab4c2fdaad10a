/*
 * Base ListView adapter that keeps a list of items, an optional filtered view of them and a load
 * state, and manages its attachment to a ListView. Subclasses supply TAG and can override getView,
 * onFilterItems and the update, loadMore and click hooks. Item edits lock on csData. getCount and
 * getItem read from the filtered list whenever one exists and from mItems otherwise, so setFilter
 * decides which list the ListView sees.
 */
package com.quabetra.spider.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;

import java.util.ArrayList;

public abstract class AbsBaseAdapter extends BaseAdapter {

	/**
	 * Lock object taken by every change to mItems made through this class.
	 */
	protected final Object csData = new Object();
	/* Adapter specific filter fields */
	private String mFilter;
	protected String mAdapterId = "";
	protected ListView mListView;
	protected final ArrayList<Object> mItems = new ArrayList<Object>();
	/**
	 * Holds one of the four state constants below; nothing in this class changes it, so subclasses
	 * must set it.
	 */
	protected int mState = NOT_LOADED;	
	
	public static final int NOT_LOADED = 0;
	public static final int NEVER_UPDATED = 1;
	public static final int LOADED = 2;
	public static final int END_OF_DATA = 3;

	public String toString() {
		return TAG() + ":" + mAdapterId;
	}
	
	abstract public String TAG();
	public void update(){}
	public void updateItems(){}
	public void loadMore() {}
	public boolean isStale() { return false; }
	
    /**
     * Detaches this adapter from the list view and drops the reference; errors are reported rather
     * than thrown.
     */
    public void onDestroy() {
		try {
			if (mListView != null) {
				mListView.setAdapter(null);
				mListView = null;
			}
		} catch (Exception e) {
			Debugging.reportError(e);
		}
    }

	/**
	 * The id is the position, so ids change when items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public ListView getListView() { return mListView; }
	
	/**
	* Set up the ListView that this adapter is attached to.
	*/
	public void setListView(ListView lv) {
		// A null view only forgets the current one; it does not detach this adapter from it.
		if (lv == null) {
			mListView = null;
			return;
		}

		// The list view may wrap its adapter in a header adapter,
		// so look at the wrapped one in that case
		ListAdapter adapter = lv.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		
		// Call onDestroy for previous adapter unless
		// requested adapter is the same.
		if ((adapter instanceof AbsBaseAdapter) && adapter != this) {
			((AbsBaseAdapter) adapter).onDestroy();
		}
		
		// This adapter is attached only after any other AbsBaseAdapter has been destroyed, because
		// that adapter's onDestroy sets the list view's adapter to null; when the current adapter
		// is this one, onDestroy is skipped so the reference is kept.
		mListView = lv;
		lv.setAdapter(this);
	}
	
	protected void setReceiverFilters(IntentFilter filters) {}
	
	/**
	* Called when a registered broadcast is received.
	*/
	protected void onBroadcastReceived(Context context, Intent intent) {}
	
	/**
	* Called when a theme change is detected.
	*/
	protected void onThemeChanged() {}

	public boolean handleClick(int position, View view) { return false; }
	
	public boolean isFilterEnabled() {
		return mFilter != null;
	}

	public String getFilterString() {
		return mFilter;
	}
	
	private ArrayList<Object> mFilteredItems;	
	/**
	 * A non-null filter replaces the visible list with the result of onFilterItems; with the
	 * default null result, getCount and getItem keep using mItems. A null filter drops the
	 * filtered list. In both cases the list view is told to refresh.
	 */
	public void setFilter(String filter) {
		mFilter = filter;
		if (filter != null) {
			mFilteredItems = onFilterItems(filter);
		} else {
			if (mFilteredItems != null) {
				mFilteredItems.clear();
				mFilteredItems = null;
			}
		}
		this.notifyDataSetChanged();
	}

	protected ArrayList<Object> onFilterItems(String filter) {
		return null;
	}

	public int getState() {
		return mState;
	}

	public void clear() {
		synchronized(csData) {
			mItems.clear();
		}
	}

	public void insertItem(int position, Object obj) {
		synchronized(csData) {
			mItems.add(position, obj);
		}
	}
	
	public boolean containsItem(Object obj) {
		synchronized(csData) {
			return mItems.contains(obj);
		}
	}
	
	public boolean removeItem(Object obj) {
		synchronized(csData) {
			// contains and remove both use equals, so only the first equal item is removed.
			if (mItems.contains(obj)) {
				mItems.remove(obj);
				return true;
			} else {
				return false;
			}
		}
	}

	public int getCount() {
		if (mFilteredItems != null) {
			return mFilteredItems.size();
		} else {
			return mItems.size();
		}
	}

	/**
	 * Out-of-range positions, such as -1 or a position equal to getCount, return null instead of
	 * throwing.
	 */
	public Object getItem(int position) {
		if (mFilteredItems != null) {
			if (position >= 0 && position < mFilteredItems.size()) {
				return mFilteredItems.get(position);
			} else {
				return null;
			}
		} else {
			if (position >= 0 && position < mItems.size()) {
				return mItems.get(position);
			} else {
				return null;
			}
		}
	}	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// By default use an empty view
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_layout, null);
	}	
}
