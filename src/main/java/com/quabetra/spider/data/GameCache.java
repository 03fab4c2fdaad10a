/*
 * Process-wide cache of in-progress games, stored in gamecache.xml with one game element per game.
 * The SAX handler fills mItems from that XML and write serializes the list back.
 * getGameFromGameType hands out the game for a type, dropping an ended one and creating a new one
 * through GameFactory when none is usable. The active game is held in memory, while the active
 * type is kept in a simple preference.
 */
package com.quabetra.spider.data;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.Utils;
import com.quabetra.spider.game.Game;
import com.quabetra.spider.game.GameFactory;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GameCache extends DataCache {

	private static GameCache _SingleInstance;
	private final static Object mLock = new Object();
	private final ArrayList<Game> mItems = new ArrayList<Game>();
	private Game mActiveGame;

	private GameCache() {
		super();
	}

	/**
	 * Lazily creates the single instance under mLock; unlike GameListCache, it loads nothing from
	 * storage here.
	 */
	public static GameCache getInstance() {
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new GameCache();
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

	@Override
	public void onContentParsed(Object obj) {
	}

	public void write() {
		Debugging.d(TAG(), "write()");
		try {
			StringBuilder xml = new StringBuilder();
			xml.append("<gamecache>");
			for (Game game : mItems) {
				// Null entries are skipped rather than written.
				if (game == null) {
					continue;
				}
				xml.append(game.toXmlElement(false));
			}
			xml.append("</gamecache>");
			save(xml.toString().getBytes());
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	@Override
	protected String TAG() {
		return "GameCache";
	}

	@Override
	protected String getFilename() {
		return "gamecache.xml";
	}

	@Override
	public DefaultHandler getParser() {
		return new xmlHandler();
	}

	public int size() {
		return mItems.size();
	}

	public Game getActiveGame() {
		// Built on first use from the stored type; after that, only setActiveGame replaces it.
		if (mActiveGame == null) {
			mActiveGame = getGameFromGameType(getActiveGameType());
		}
		return mActiveGame;
	}

	public void setActiveGame(Game game) {
		mActiveGame = game;
	}

	public void setActiveGameType(int gameId) {
		Utils.setSimplePref("activeGameType", gameId);
	}

	/**
	 * Return the active game type, or game type 51 if no game preference is set.
	 */
	public int getActiveGameType() {
		return Utils.getSimplePref("activeGameType", Constants.GAME_SPIDER1SUIT);
	}

	public Game getGameFromGameType(int gameType) {
		// Also records gameType as the active type, so every lookup changes the preference.
		Utils.setSimplePref("activeGameType", gameType);
		for (Game game : mItems) {
			if (game != null) {
				if (game.getGameType() == gameType) {
					if (game.isEnded()) {
						// The break right after this removal ends the loop before the iterator
						// moves on over the changed list; the ended game is then replaced below by
						// a new one.
						mItems.remove(game);
					} else {
						return game;
					}
					break;
				}
			}
		}
		// If a game wasn't found create and add it
		Game game = GameFactory.gameFromType(gameType);
		mItems.add(game);
		return game;
	}

	class xmlHandler extends DefaultHandler {
		private Game curGame;

		public xmlHandler() {
			super();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Each game element becomes a Game appended to mItems; all other elements are ignored.
			if ("game".equals(localName)) {
				curGame = Game.fromXmlAttributes(attributes);
				mItems.add(curGame);
			}
		}
	}
}
