/*
 * Cache of the game list, stored in gamelist.xml as game elements, each optionally holding a
 * nested gameStats element. getInstance loads the stored list and, if that gives no items, seeds
 * it from the bundled default_gamelist.xml asset, which is parsed and saved so later loads find
 * it. The SAX handler builds GameItem objects in document order, and write serializes them back
 * after changes such as clearAllStats.
 */
package com.quabetra.spider.data;

import android.content.res.AssetManager;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GameListCache extends DataCache {

	private static GameListCache _SingleInstance;
	private final static Object mLock = new Object();
	private final ArrayList<GameItem> mItems = new ArrayList<GameItem>();

	private GameListCache() {
		super();
	}

	/**
	 * Use this instance in order to clear and initialized to other
	 * content.
	 */
	public static GameListCache getTempInstance() {
		// Each call returns a new, empty cache that has not been loaded and is separate from the
		// singleton.
		return new GameListCache();
	}

	public static GameListCache getInstance() {
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new GameListCache();
				_SingleInstance.LoadFromCache();
				// An empty result, such as when no list has been stored yet, falls back to the
				// bundled defaults.
				if (_SingleInstance.size() == 0) _SingleInstance.initialize();
			}
			return _SingleInstance;
		}
	}

	@Override
	protected void onSaveInstance() {
		synchronized (mLock) {
			if (_SingleInstance != null) {
				_SingleInstance = this;
			}
		}
	}
	public void initialize() {
		try {
			AssetManager am = QuabetraApp.getAppContext().getAssets();
			InputStream instream = am.open("default_gamelist.xml");
			String gameListXml = Utils.convertStreamToString(instream);
			// The same bytes are parsed into mItems and saved as the cache content.
			byte[] buffer = gameListXml.getBytes();
			onParseLoadedBytes(buffer);
			save(buffer);
		} catch(Exception e) {
			Debugging.reportError(e);
		}
	}
	
	@Override
	public void onContentParsed(Object obj) {
	}

	public void clearAllStats() {
		for (GameItem item : mItems) {
			// getStats creates any missing stats, so after this every item has stats and write
			// includes them.
			item.getStats().reset(false);
		}
		write();
	}

	public void write() {
		try {
			StringBuilder xml = new StringBuilder();
			xml.append("<gamelist>");
			// An item without stats produces a game element with nothing nested.
			for (GameItem item : mItems) {
				xml.append(item.toXmlElement());
			}
			xml.append("</gamelist>");
			save(xml.toString().getBytes());
		} catch(Exception e) {
			Debugging.reportError(e);
		}
	}
	@Override
	protected String TAG() {
		return "GameListCache";
	}

	@Override
	protected String getFilename() {
		return "gamelist.xml";
	}

	@Override
	public DefaultHandler getParser() {
		return new xmlHandler();
	}

	public void clear() {
		mItems.clear();
	}

	public int size() {
		return mItems.size();
	}

	public GameItem getItem(int index) {
		if (index >= 0 && index < mItems.size()) {
			return mItems.get(index);
		} else {
			return null;
		}
	}

	public GameItem getItemFromGameType(int gameType) {
		// Returns the first item of the type, or null when none matches.
		for (GameItem item : mItems) {
			if(item.getGameType() == gameType) {
				return item;
			}
		}
		return null;
	}
	
	class xmlHandler extends DefaultHandler {
		GameItem curGame;
		public xmlHandler() {
			super();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("game".equals(localName)) {
				curGame = GameItem.fromXmlAttributes(attributes);
				mItems.add(curGame);
			} else if ("gameStats".equals(localName)) {
				if (curGame != null) {
					curGame.parseStats(attributes);
				}
			}
		}
	}
}
