/*
 * Keeps the deals for one game type, loaded from binary responses made of 138-byte records, and
 * hands them out one at a time. One shared instance serves the current game type and is replaced
 * when another type is requested; getTempInstance returns an unshared one. The read position is
 * kept in the winningdeal-index-<type> pref, so it outlives the object. When that position reaches
 * the end or is invalid, getNextDeal requests more deals in the background.
 */
package com.quabetra.spider.data;

import android.util.Log;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.Utils;
import com.quabetra.spider.server.HttpRequestListener;
import com.quabetra.spider.server.RequestDealConfig;
import com.quabetra.spider.server.RequestWinningDeals;
import com.quabetra.spider.server.ServerBase;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WinningDealsCache extends DataCache {
	private static final Object mLock = new Object();
	private static WinningDealsCache _SingleInstance;
	/**
	 * Game type of the shared instance; onSaveInstance compares it with each instance's own
	 * mGameType.
	 */
	private static int mCurGameType;
	
	private int mGameType;
	
	private final ArrayList<WinningDeal> mItems = new ArrayList<WinningDeal>();

	private WinningDealsCache() {
	}

	private WinningDealsCache(int gameType) {
		mGameType = gameType;
	}
	
	public static WinningDealsCache getTempInstance(int gameType) {
		return new WinningDealsCache(gameType);
	}

	/**
	 * Switching game type discards the previous shared instance and loads the new type's file.
	 */
	public static WinningDealsCache getInstance(int gameType) {
		synchronized (mLock) {
			if (_SingleInstance == null || gameType != mCurGameType) {
				_SingleInstance = new WinningDealsCache(gameType);
				_SingleInstance.LoadFromCache();
				mCurGameType = gameType;
			}
			return _SingleInstance;
		}
	}
	
	@Override
	protected String getFilename() {
		return "winningdeals-" + mGameType + ".dat";
	}

	@Override
	protected void onSaveInstance() {
		synchronized (mLock) {
			// Only an instance of the current type can become the shared one, so saving a
			// temporary instance of another type leaves the shared one in place.
			if (_SingleInstance != null && mGameType == mCurGameType) {
				_SingleInstance = this;
			}
		}
	}

	public void clear() {
		Debugging.d(TAG(), "clear cache");
		if (mItems.size() > 0) {
			// -1 is out of range, so the next getNextDeal returns null and requests more deals.
			Utils.setSimplePref("winningdeal-index-" + mGameType, -1);
			mItems.clear();
			delete();
		}
	}

	public boolean hasWinningDeals() {
		return mItems.size() != 0;
	}

	public WinningDeal getNextDeal() {
		WinningDeal deal = null;
		int index = Utils.getSimplePref("winningdeal-index-" + mGameType, 0);
		// For example, with 3 deals and a stored index of 2, deal 2 is returned, 3 is stored and a
		// new batch is requested. The next call sees index 3, returns null and takes the else
		// branch.
		if (index >= 0 && index < mItems.size()) {
			deal = mItems.get(index++);
			Utils.setSimplePref("winningdeal-index-" + mGameType, index);
			if (index == mItems.size()) {
				// Last entry handed out. Request more.
				new Thread(new RequestWinningDeals(mGameType, null)).start();
			}
		} else {
			if (Debugging.Enabled) {
				Log.e(TAG(), "getNextDeal() invalid index.");
			}
			long now = System.currentTimeMillis();
			long last = Utils.getSimplePref("last-deal-config", 0L);
			int ttl = Preferences.getWinningDealsTtl();
			// Deals are requested only after the config refresh succeeds; a failed refresh
			// requests nothing.
			if (last == 0 || last + ttl < now) {
				// Deal config has expired. Refresh it, then request more.
				HttpRequestListener requestListener = new HttpRequestListener() {

					@Override
					public void onStartProgress(ServerBase server) {
					}

					@Override
					public void onFinishedProgress(ServerBase server, int responseCode) {
						if (server.isResponseError()) {
						} else {
							new Thread(new RequestWinningDeals(mGameType, null)).start();
						}
					}
				};
				new Thread(new RequestDealConfig(requestListener)).start();
			} else {
				// Just request next batch.
				new Thread(new RequestWinningDeals(mGameType, null)).start();
			}
		}
		return deal;
	}

	private boolean logParsedItems = false;

	public void parseResponse(byte[] bytes, boolean log) throws ParserConfigurationException, SAXException, IOException {
		// The flag stays as set for later parses until the next call changes it.
		logParsedItems = log;
		onParseLoadedBytes(bytes);
	}

	@Override
	protected void onParseLoadedBytes(byte[] bytes) throws ParserConfigurationException, SAXException,
			IOException {
		int count = Preferences.getNumDeals();
		try {
			// Each deal record is 138 bytes long
			int length = 138;
			byte[] data = new byte[length];
			int i = 0;
			// i runs across the whole response, so record 2 is read from bytes 276 to 413. The
			// buffer is reused, which works because fromByteArray copies the values out. A
			// response shorter than count * 138 throws; deals already appended stay, and the error
			// is reported instead of thrown.
			for (int index = 0; index < count; ++index) {
				for (int offset = 0; offset < length; ++offset, ++i) {
					data[offset] = bytes[i];
				}
				WinningDeal deal = WinningDeal.fromByteArray(data);
				mItems.add(deal);
				if (logParsedItems) {
					Debugging.d(TAG(), deal.toString());
				}
			}
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	@Override
	public DefaultHandler getParser() {
		// No SAX handler is needed here, because onParseLoadedBytes decodes the binary records
		// itself.
		return null;
	}

	@Override
	public void onContentParsed(Object content) {
	}

	@Override
	protected String TAG() {
		return "WinningDealsCache";
	}
}
