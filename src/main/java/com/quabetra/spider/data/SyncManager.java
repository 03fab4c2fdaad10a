/*
 * Queues finished games and stats resets that still have to reach the server, keeps that queue in
 * an XML cache file, and sends it when the device is online. syncGame and deleteStats either act
 * at once or add to the queue. syncGamesToServer posts a snapshot on a background thread, and its
 * success callback removes only the snapshotted entries. write rewrites the whole file after each
 * change, and xmlHandler turns the file's elements back into the two lists.
 */
package com.quabetra.spider.data;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.DeleteSolitaireStats;
import com.quabetra.spider.server.PostSolitaireGames;
import com.quabetra.spider.server.ServerBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SyncManager extends DataCache {
	private static final Object mLock = new Object();
	private static SyncManager _SingleInstance;

	private SyncManager() {
	}

	/**
	 * Creates the shared instance lazily under mLock and fills it from the cache file only on that
	 * first creation.
	 */
	public static SyncManager getInstance() {
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new SyncManager();
				_SingleInstance.LoadFromCache();
			}
			return _SingleInstance;
		}
	}

	@Override
	protected void onSaveInstance() {
		synchronized (mLock) {
			// Swaps in this instance only when a shared one already exists, so saving never
			// creates the singleton.
			if (_SingleInstance != null) {
				_SingleInstance = this;
			}
		}
	}

	private final ArrayList<SyncItem> mItems = new ArrayList<SyncItem>();
	private final ArrayList<String> mDelete = new ArrayList<String>();

	public void clear() {
		Debugging.d(TAG(), "clear()");
		if (mItems.size() > 0 || mDelete.size() > 0) {
			mItems.clear();
			mDelete.clear();
			write();
		}
	}

	/**
	 * Online, the reset is sent at once on its own thread and the synced-<gameType> pref is zeroed
	 * without waiting for the result. Offline, the type is queued as a string and persisted.
	 */
	public void deleteStats(int gameType) {
		if (Utils.isOnline(QuabetraApp.getAppContext())) {
			new Thread(new DeleteSolitaireStats(gameType, null)).start();
			Utils.setSimplePref("synced-" + gameType, 0L);
		} else {
			mDelete.add(Integer.toString(gameType));
			write(); // sent before the next games post
		}
	}

	public void syncGame(SyncItem item) {
		Debugging.d(TAG(), "syncGame()");
		mItems.add(item);
		write();
		if (Utils.isOnline(QuabetraApp.getAppContext())) {
			syncGamesToServer();
		}
	}

	public boolean needsSync() {
		return mItems.size() > 0 || mDelete.size() > 0;
	}

	public void syncGamesToServer() {
		Debugging.w(TAG(), "SyncManager.syncGamesToServer()");
		if (Utils.isOnline(QuabetraApp.getAppContext())) {
			// Snapshots are taken so the callback removes exactly what was sent, since toJSON
			// below reads the same mItems contents. An error response leaves both lists intact for
			// the next attempt.
			final ArrayList<SyncItem> sent = new ArrayList<SyncItem>(mItems);
			final ArrayList<String> deletes = new ArrayList<String>(mDelete);
			final PostSolitaireGames post = new PostSolitaireGames(toJSON(), new SimpleHttpListener() {

				@Override
				public void onFinishedProgress(ServerBase server, final int responseCode) {
					if (server.isResponseError()) {
					} else {
						mItems.removeAll(sent); // games queued meanwhile wait for the next post
						mDelete.removeAll(deletes);
						write();
					}
				}
			});
			new Thread(new Runnable() {
				public void run() {
					for (String gameType : deletes) { // stats reset while offline go before the games
						// run() is called directly rather than on a new thread, so each delete
						// finishes before the next one and before post.run().
						new DeleteSolitaireStats(Integer.parseInt(gameType), null).run();
						Utils.setSimplePref("synced-" + gameType, 0L);
					}
					post.run();
				}
			}).start();
		}
	}

	/**
	 * Writes the whole queue as one syncCache document, games first, then deleteStats elements.
	 * Errors are reported, not thrown, so the in-memory lists stay as they are.
	 */
	public void write() {
		Debugging.d(TAG(), "write()");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<syncCache>");
			for (SyncItem item : mItems) {
				sb.append(item.toXmlElement());
			}
			for (String gameType : mDelete) {
				sb.append("<deleteStats gameType=\"" + gameType + "\"/>");
			}
			sb.append("</syncCache>");
			save(sb.toString().getBytes());
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	class xmlHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) {
			// Each syncItem element adds one SyncItem and each deleteStats element re-queues its
			// gameType attribute; other elements are ignored.
			if ("syncItem".equals(localName)) {
				mItems.add(SyncItem.fromXmlAttributes(attributes));
			} else if ("deleteStats".equals(localName)) {
				mDelete.add(attributes.getValue("gameType"));
			}
		}
	}

	@Override
	public DefaultHandler getParser() {
		return new xmlHandler();
	}

	@Override
	public void onContentParsed(Object content) {
	}

	@Override
	protected String TAG() {
		return "SyncManager";
	}

	@Override
	protected String getFilename() {
		return "synccache.xml";
	}

	/**
	 * Counts queued games only; pending stat deletions are not included, unlike needsSync.
	 */
	public int size() {
		return mItems.size();
	}

	/**
	 * Games are joined with ", ". Two items give {"app":"quabetra-free", "userId":"<id>",
	 * "games":[A, B]}, and none give "games":[].
	 */
	public String toJSON() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"app\":\"");
		sb.append("quabetra-free");
		sb.append("\", ");
		sb.append("\"userId\":\"");
		sb.append(Utils.getUserid());
		sb.append("\", ");
		sb.append("\"games\":[");
		int i = 0;
		for (SyncItem item : mItems) {
			if (i++ > 0) {
				sb.append(", ");
			}
			sb.append(item.toJSON());
		}
		sb.append("]}");
		return sb.toString();
	}
}
