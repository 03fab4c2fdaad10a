/*
 * One game type's entry in the game list, with its flags, winning-deal settings and optional
 * statistics. It is read from game elements in XML, updated from a JSON deal config, written back
 * by toXmlElement, passed between components as a Parcelable and shown as a list row through
 * getView. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.quabetra.spider.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.spider.AdapterItem;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.helper.FontHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class GameItem implements Parcelable, AdapterItem {
	private GameStats mStats;

	private String mDesc;
	private int mGameType;
	private boolean mEnabled;
	private boolean mFavorite;
	/**
	 * Defaults to true, but fromXmlAttributes sets it to false when the wd attribute is missing.
	 */
	private boolean mEnabledWD = true;
	private int recordSize;
	private int recordCount;
	private String fileName;
	/**
	 * Private, so items come only from fromXmlAttributes or from a Parcel.
	 */
	private GameItem() {
		super();
	}

	public GameItem(Parcel source) {
		mDesc = source.readString();
		mGameType = source.readInt();
		mEnabled = source.readInt() == 1;
		mFavorite = source.readInt() == 1;
		mEnabledWD = source.readInt() == 1;
		recordSize = source.readInt();
		recordCount = source.readInt();
		fileName = source.readString();
	}

	public void parseStats(Attributes attr) {
		mStats = new GameStats(attr);
	}

	public boolean hasStats() {
		return mStats != null;
	}

	/**
	 * Creates empty stats on demand, so callers never get null.
	 */
	public GameStats getStats() {
		if (mStats == null) {
			mStats = new GameStats();
		}
		return mStats;
	}

	public static GameItem fromXmlAttributes(Attributes attr) {
		GameItem item = new GameItem();
		// Missing numeric attributes become -1 and missing flags become false; the description is
		// not read from XML, so getDesc falls back to the type name.
		item.mGameType = getInt(attr, "type");
		item.mEnabled = getBoolean(attr, "enabled");
		item.mFavorite = getBoolean(attr, "fav");
		item.mEnabledWD = getBoolean(attr, "wd");
		item.recordSize = getInt(attr, "rs");
		item.recordCount = getInt(attr, "rc");
		item.fileName = getString(attr, "fn");

		return item;
	}

	public static boolean getBoolean(Attributes attr, String field) {
		String value = attr.getValue(field);
		if (value != null) {
			// Only the exact lowercase text true counts; TRUE or 1 give false.
			return "true".equals(value);
		}
		return false;
	}

	public static String getString(Attributes attr, String field) {
		return attr.getValue(field);
	}

	public static int getInt(Attributes attr, String field) {
		String value = attr.getValue(field);
		if (value != null) {
			return Utils.ParseInteger(value);
		}
		// A negative default marks an absent attribute, unlike getLong, which returns 0.
		return -1;
	}

	public static long getLong(Attributes attr, String field) {
		String value = attr.getValue(field);
		if (value != null) {
			return Utils.ParseLong(value);
		}
		return 0L;
	}

	public int getGameType() {
		return mGameType;
	}

	public String getDesc() {
		// Computed once and then cached; an empty description, as read back from a Parcel, is
		// replaced the same way.
		if (Utils.isNullOrEmpty(mDesc)) {
			// Fall back to the name for the game type
			mDesc = Game.getGameNameFromType(mGameType);
		}
		return mDesc;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isFavorite() {
		// A disabled game never reports as a favorite, even when mFavorite is set.
		return mEnabled && mFavorite;
	}

	public void setFavorited(boolean favorite) {
		mFavorite = favorite;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	/**
	 * All four keys are required, and JSONObject throws JSONException on a missing one; fields
	 * assigned before that key keep their new values.
	 */
	public void parseDealConfig(JSONObject jsonObject) throws JSONException {
		mEnabledWD = jsonObject.getBoolean("enabled");
		recordSize = jsonObject.getInt("recordSize");
		recordCount = jsonObject.getInt("recordCount");
		fileName = jsonObject.getString("fileName");
	}
	
	public boolean areWinningDealsEnabled() {
		return mEnabledWD;
	}
	public int getRecordSize(){
		return recordSize;
	}
	public int getRecordCount(){
		return recordCount;
	}
	public String getFileName(){
		return fileName;
	}
	/**
	 * Attribute names match those read by fromXmlAttributes, and the stats element, if any, is
	 * nested inside so that GameListCache's parser attaches it to this item.
	 */
	public String toXmlElement() {
		StringBuilder xml = new StringBuilder("<game");
		xml.append(" type=\"" + mGameType + "\"");
		xml.append(" fav=\"" + mFavorite + "\"");
		xml.append(" enabled=\"" + mEnabled + "\"");
		xml.append(" wd=\"" + mEnabledWD + "\"");
		xml.append(" rs=\"" + recordSize + "\"");
		xml.append(" rc=\"" + recordCount + "\"");
		xml.append(" fn=\"" + fileName + "\"");
		xml.append(">");		
		if (mStats != null) {
			xml.append(mStats.toXML());
		}
		xml.append("</game>");
		return xml.toString();
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		Context ctx = parent.getContext();
		View view = convertView;
		// convertView is reused only when it was inflated here, which the id check detects; a new
		// view gets its font set once.
		if (view == null || view.getId() != R.id.view_gamelist_item) {
			view = LayoutInflater.from(ctx).inflate(R.layout.view_gamelist_item, null);
			view.setId(R.id.view_gamelist_item);
			TextView text_game = view.findViewById(R.id.text);
			text_game.setTypeface(FontHelper.getHelveticaNeueMedium());
		}
		TextView text_game = view.findViewById(R.id.text);
		text_game.setText(getDesc());
		// The tag lets click handlers get the item back from the row view.
		view.setTag(this);
		return view;
	}	

	public static final Parcelable.Creator<GameItem> CREATOR = new Parcelable.Creator<GameItem>() {
		public GameItem createFromParcel(Parcel source) {
			return new GameItem(source);
		}

		
		public GameItem[] newArray(int size) {
			return new GameItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// An empty string stands for no description; after reading, getDesc treats it the same as
		// null.
		if (!Utils.isNullOrEmpty(mDesc)) {
			dest.writeString(mDesc);
		} else {
			dest.writeString("");
		}
		dest.writeInt(mGameType);
		dest.writeInt(mEnabled ? 1:0);
		dest.writeInt(mFavorite ? 1:0);
		dest.writeInt(mEnabledWD ? 1:0);
		dest.writeInt(recordSize);
		dest.writeInt(recordCount);
		// Must stay last to match the read order in the Parcel constructor.
		dest.writeString(fileName);
	}

}
