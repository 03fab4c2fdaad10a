/*
 * Runs one solitaire game of the Spider family. It keeps the counters (moves, score, dealpoints,
 * restarts, undos) and a clock that survives pauses, and it saves the whole game (attributes,
 * deck, stacks) as an XML string in a simple preference keyed by game type. Subclasses supply
 * layout, dealing and move rules by overriding the empty hook methods. Undo snapshots are the same
 * XML kept on a stack. They are written as Base64 items to a private file by queued runnables and
 * read back through SAX handlers, with csLock guarding the undo stack and the restore path.
 * endGame pauses and saves, logs analytics, updates daily counters and per-game stats, then clears
 * the saved game and the undo file.
 */
package com.quabetra.spider.game;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.RandomDeal;
import com.quabetra.spider.helper.RunnableHelper;
import com.quabetra.spider.data.SettingItem;
import com.quabetra.spider.data.SyncItem;
import com.quabetra.spider.data.SyncManager;
import com.quabetra.spider.data.WinningDeal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class Game
{




	/**
	 * Last serialized game. saveGameState and isGameSaved fill it, undoLastMove replaces it with a
	 * popped undo snapshot, and restoreGame parses it back into this object.
	 */
	private String mSavedGameXml;
	/**
	 * Set only by restoreGame. xmlGameHandler passes it to deck.setSignature when a deck element
	 * closes.
	 */
	private Context mContext;
	protected boolean tapToPlay;
	protected boolean isWon;
	/**
	 * Set by winHackPressed. When true, endGame still records stats but does not queue a
	 * player-stats sync.
	 */
	protected boolean isWinHack;
	/**
	 * Static, so it is shared by every Game instance. undoLastMove turns it on while restoring,
	 * which makes moveCard skip flip animations, the growing per-card delay and the auto-flip.
	 */
	public static boolean AnimationsDisabled = false;
	// Game Logic
	protected Card selectedCard;
	/**
	 * Guards the undo stack and the restore path. The background runnables in saveUndos and
	 * deleteUndos lock on it too, so file writes never overlap a push or pop.
	 */
	protected final Object csLock = new Object();
	/**
	 * Each entry is a full toXmlElement(true) snapshot, and the top entry is the most recent.
	 */
	java.util.Stack<String> undos = new java.util.Stack<String>();


	/**
	 * Kept in creation order. getStackById finds a stack by the stackID given in
	 * createStackWithPlaceholder.
	 */
	ArrayList<Stack> stacks = new ArrayList<Stack>();
	protected Deck deck;

	/**
	 * Raw points only. getDealpoints adds the penalties and, for a won game, the bonuses.
	 */
	protected int dealpoints = 0;
	protected int score = 0;
	protected int moves = 0;
	protected int restarts = 0;
	protected int undocount = 0;
	protected int nextStackID = 0;

	private GameItem mGameItem;

	/**
	 * Wall-clock milliseconds when the current running span began. It is 0 when the clock is
	 * stopped.
	 */
	protected long mTimeStarted = 0;
	protected long mElapsedTime = 0; // the total time clocked up before the current start
	protected boolean mIsPaused = false;
	protected boolean mIsEnded = false; // game ended due to win or loss

	protected abstract String TAG();

	public abstract int getGameType();

	/**
	 * Looked up once from GameListCache by game type and cached after that.
	 */
	public GameItem getGameItem()
	{
		if (mGameItem == null)
		{
			mGameItem = GameListCache.getInstance().getItemFromGameType(getGameType());
		}
		return mGameItem;
	}

	/**
	 * Makes a fresh game of the recorded type through GameFactory and copies the stored counters
	 * and flags into it. Subclass-specific attributes go to onParseXmlAttributes.
	 */
	public static Game fromXmlAttributes(Attributes attributes)
	{
		Game game = GameFactory.gameFromType(Integer.parseInt(attributes.getValue("gameType")));
		Debugging.d(game.TAG(), "fromXmlAttributes()");
		game.dealpoints = GameItem.getInt(attributes, "dealpoints");
		game.moves = GameItem.getInt(attributes, "moves");
		game.score = GameItem.getInt(attributes, "score");
		game.restarts = GameItem.getInt(attributes, "restarts");
		game.undocount = GameItem.getInt(attributes, "undocount");
		game.mElapsedTime = GameItem.getInt(attributes, "elapsedTime");
		game.isWon = GameItem.getInt(attributes, "isWon") == 1;
		game.mIsEnded = GameItem.getInt(attributes, "isEnded") == 1;
		game.onParseXmlAttributes(attributes);
		return game;
	}
	/**
	 * getGameType and TAG are called here through loadUndos. They therefore run before subclass
	 * field initializers, so their overrides must not depend on subclass instance fields.
	 */
	public Game()
	{
		QuabetraApp.resetAnimatingObjects();
		loadUndos();
	}
	public int[] getSuitMapping()
	{
		// When no deck is loaded, a fixed default suit order is returned.
		return deck != null ? deck.getSuitMapping() : new int[] { 1, 4, 3, 2 };
	}

	public int getTapSensitivity()
	{
		// Reads the stored sensitivity for this game type, default 16, and converts it with
		// Utils.getDIP.
		return Utils.getDIP(Utils.getSimplePref("prefTapSensitivity" + getGameType(), 16));
	}

	public boolean isWinningDeal()
	{
		return deck != null ? deck.isWinningDeal() : false;
	}

	public Deck getDeck()
	{
		return deck;
	}

	/**
	 * -1 means no stock count is shown. Subclasses with a stock override this.
	 */
	public int getStockCount()
	{
		return -1;
	}

	public String getDesc()
	{
		return getGameNameFromType(getGameType());
	}

	/**
	 * Each preference key ends with the game type, so every variant keeps its own tap and undo
	 * settings.
	 */
	public ArrayList<SettingItem> getSettings()
	{
		ArrayList<SettingItem> items = new ArrayList<SettingItem>();
		items.add(new SettingItem("Tap to Move", "prefTapToPlay" + getGameType(), "boolean", "true"));
		items.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean",
				"false"));
		return items;
	}

	public boolean isTapToPlayEnabled()
	{
		return Utils.getSimplePref("prefTapToPlay" + getGameType(), true);
	}

	public boolean isLayoutReversed()
	{
		return Utils.getSimplePref("prefReverseLayout", false);
	}

	public boolean isUndoDisabled()
	{
		return Utils.getSimplePref("prefDisableUndo" + getGameType(), false);
	}

	public boolean isDealPreviewEnabled()
	{
		return Utils.getSimplePref("prefDealPreview", true);
	}

	/**
	 * Ends the game as a win through the normal endGame path, but isWinHack stops the stats sync.
	 */
	public void winHackPressed()
	{
		isWinHack = true;
		endGame(true);
	}

	public void enabledDealPreview(boolean enabled)
	{
		Utils.setSimplePref("prefDealPreview", !enabled);
	}

	/**
	 * Placeholders are refreshed only when a deck exists, together with the new card set.
	 */
	public void updateCardSet(Context context)
	{
		if (deck != null)
		{
			deck.updateCardSet(context);
			updatePlaceholders(context);
		}
	}

	public void updateCardBack()
	{
		if (deck != null)
			deck.updateCardBack();
	}

	public void updatePlaceholders(Context context)
	{
		for (Stack stack : stacks)
			stack.updatePlaceholder(context);
	}

	public boolean isEnded()
	{
		return mIsEnded;
	}
	/**
	 * A game counts as started if the clock is running now or has run before a pause.
	 */
	public boolean isStarted()
	{
		return mTimeStarted != 0 || mElapsedTime != 0;
	}
	public boolean isPaused()
	{
		return mIsPaused;
	}
	public boolean isWon()
	{
		return isWon;
	}

	/**
	 * Re-parses mSavedGameXml into this game. A parse exception is reported, not thrown, so fields
	 * applied before the failure stay changed.
	 */
	public void restoreGame(Context context)
	{
		synchronized (csLock)
		{
			Debugging.d(TAG(), "restoreGame()");

			mContext = context;
			try
			{
				QuabetraApp.resetAnimatingObjects();
				if (mSavedGameXml != null)
					parseXmlBytes(mSavedGameXml.getBytes());
			}
			catch (Exception e)
			{
				Debugging.reportError(e);
			}
		}
	}
	/**
	 * Starts the clock from zero. Counters are left as they are.
	 */
	public void startGame()
	{
		Debugging.d(TAG(), "startGame()");

		mTimeStarted = System.currentTimeMillis();
		mIsPaused = false;
		mElapsedTime = 0;
	}
	/**
	 * Plays the same deck again from scratch. Unlike restartGame, it also zeroes restarts and
	 * stops the clock (mTimeStarted 0), so time only counts again after startGame.
	 */
	public void replayGame(Context context)
	{
		try
		{
			Debugging.d(TAG(), "replayGame()");
			dealpoints = 0;
			score = 0;
			moves = 0;
			restarts = 0;
			undocount = 0;
			mTimeStarted = 0;
			mElapsedTime = 0;
			mIsEnded = false;
			isWon = false;
			QuabetraApp.resetAnimatingObjects();
			layoutGame();
			loadDeck(context, deck);
			deleteUndos();
		}
		catch (Exception e)
		{
			Debugging.reportError(e);
		}
	}
	/**
	 * Does nothing for a game whose clock has never run. Otherwise it redeals the same deck and
	 * adds one restart, which costs 50 dealpoints through getRestartPenalty.
	 */
	public void restartGame(Context context)
	{
		try
		{
			Debugging.d(TAG(), "restartGame()");
			if (isStarted())
			{
				dealpoints = 0;
				score = 0;
				moves = 0;
				undocount = 0;
				restarts++;
				QuabetraApp.resetAnimatingObjects();
				layoutGame();
				loadDeck(context, deck);
				deleteUndos();
			}
		}
		catch (Exception e)
		{
			Debugging.reportError(e);
		}
	}

	/**
	 * Only a paused game restarts its clock. The time already played stays in mElapsedTime.
	 */
	public void resumeGame()
	{
		if (isPaused())
		{
			mTimeStarted = System.currentTimeMillis();
			mIsPaused = false;
		}
	}
	/**
	 * pauseGameplay must come first, so that the running span is folded into mElapsedTime before
	 * the snapshot is written.
	 */
	public void pauseGame()
	{
		pauseGameplay();
		saveGameState();
		saveUndos();
	}

	/**
	 * toXmlElement(true) returns null when there is no deck or the game has ended. In that case
	 * null is stored, which savedGameExists treats as no saved game.
	 */
	public void saveGameState()
	{
		mSavedGameXml = toXmlElement(true);
		Utils.setSimplePref("savedgame-" + getGameType(), mSavedGameXml);
	}

	/**
	 * Folds the running span into the total. Example: mElapsedTime 60000 and a start 30 s ago give
	 * 90000, then the clock stops.
	 */
	private void pauseGameplay()
	{
		if (isStarted())
		{
			mElapsedTime = getTimeElapsed();
			mTimeStarted = 0;
			mIsPaused = true;
		}
	}
	/**
	 * Only the first call has any effect, because of the mIsEnded guard. mIsEnded is set before
	 * pauseGame, so the snapshot saved there is null.
	 */
	public void endGame(boolean isWon)
	{
		if (!mIsEnded)
		{
			mIsEnded = true;
			this.isWon = isWon;
			if (!isPaused())
				pauseGame();
			// Whole seconds. Integer division drops any fraction.
			long elapsedTime = getTimeElapsed() / 1000;

			HashMap<String, String> paramsArray = new HashMap<String, String>();
			paramsArray.put("result", isWon ? "won" : "lost");
			paramsArray.put("elapsed", Long.toString(elapsedTime));

			QuabetraApp.logEvent(getDesc(), paramsArray);

			// Daily counters, stats and sync are skipped for games that lasted less than one
			// second.
			if (elapsedTime > 0)
			{
				long lastgametime = Utils.getSimplePref("lastgametime", 0L);
				long thisgametime = System.currentTimeMillis();
				// The first game finished on a new day resets all three daily counters before
				// adding to them.
				if (!Utils.isSameDay(thisgametime, lastgametime))
				{
					Utils.setSimplePref("winstoday", 0);
					Utils.setSimplePref("secondsplayedtoday", 0L);
					Utils.setSimplePref("played30min", false);
				}
				long secondsplayedtoday = Utils.getSimplePref("secondsplayedtoday", 0L);
				boolean played30min = Utils.getSimplePref("played30min", false);

				secondsplayedtoday += elapsedTime;

				Utils.setSimplePref("secondsplayedtoday", secondsplayedtoday);
				Utils.setSimplePref("lastgametime", thisgametime);
				// Fires once per day. Example: 1500 s stored plus a 400 s game gives 1900, which
				// is at least 1800, so the event is logged and played30min blocks it for the rest
				// of the day.
				if (played30min == false && secondsplayedtoday >= 1800)
				{
					paramsArray = new HashMap<String, String>();
					paramsArray.put("secondsplayed", Long.toString(secondsplayedtoday));

					QuabetraApp.logFirebaseEvent("thirty_minutes", paramsArray);

					Utils.setSimplePref("played30min", true);
				}

				if (isWon)
				{
					int winstoday = Utils.getSimplePref("winstoday", 0);
					winstoday += 1;
					// Only the exact totals 5, 10 and 20 log an event. The count is stored
					// whatever its value.
					switch (winstoday)
					{
					case 5:
						paramsArray = new HashMap<String, String>();
						paramsArray.put("winstoday", Integer.toString(winstoday));
						QuabetraApp.logFirebaseEvent("five_wins", paramsArray);
						break;
					case 10:
						paramsArray = new HashMap<String, String>();
						paramsArray.put("winstoday", Integer.toString(winstoday));
						QuabetraApp.logFirebaseEvent("ten_wins", paramsArray);
						break;
					case 20:
						paramsArray = new HashMap<String, String>();
						paramsArray.put("winstoday", Integer.toString(winstoday));
						QuabetraApp.logFirebaseEvent("twenty_wins", paramsArray);
						break;
					}
					Utils.setSimplePref("winstoday", winstoday);
				}
				// The last argument tells the stats whether any undo was used in this game.
				getGameItem().getStats().update(moves, (int) elapsedTime, score, getDealpoints(),
						isWon, undocount > 0);
				if (Preferences.syncPlayerStatsEnabled() && !isWinHack)
				{
					SyncManager.getInstance().syncGame(new SyncItem(this));
				}
			}
			// Done for wins and losses alike, so an ended game can't be resumed or undone.
			Utils.setSimplePref("savedgame-" + getGameType(), null);
			deleteUndos();
		}
	}
	/**
	 * Returns 0 before the first start. Otherwise it adds the stored total to the current running
	 * span, if the clock is running.
	 */
	public long getTimeElapsed()
	{
		return isStarted() ? mElapsedTime
				+ (mTimeStarted != 0 ? (System.currentTimeMillis() - mTimeStarted) : 0) : 0;
	}
	void notifyStartGame()
	{
		QuabetraApp.getAppContext().sendBroadcast(new Intent("com.quabetra.spider.start_game"));
	}
	/**
	 * The restored snapshot holds older elapsed time and undo count, so both are saved first and
	 * written back afterwards. Example: undocount 2 with a snapshot holding 1 ends as 3. Because
	 * synchronized is reentrant, restoreGame can take csLock again inside this block.
	 */
	public boolean undoLastMove(Context context)
	{
		synchronized (csLock)
		{
			if (undos.size() > 0)
			{
				AnimationsDisabled = true;
				pauseGameplay();
				long elapsedTime = mElapsedTime;
				int undocount = this.undocount;
				QuabetraApp.resetAnimatingObjects();
				// The layout hook runs before parsing, so the snapshot's cards go into freshly
				// laid out stacks.
				layoutGame();
				mSavedGameXml = undos.pop();
				restoreGame(context);
				this.undocount = undocount + 1;
				this.mElapsedTime = elapsedTime;
				AnimationsDisabled = false;
				resumeGame();
				return true;
			}
			return false;
		}
	}

	/**
	 * Static check against the stored preference, without loading a game.
	 */
	public static boolean savedGameExists(int gametype)
	{
		String savedgame = Utils.getSimplePref("savedgame-" + gametype, null);
		return !Utils.isNullOrEmpty(savedgame);
	}
	/**
	 * Also loads the stored snapshot into mSavedGameXml. Call it before restoreGame.
	 */
	public boolean isGameSaved()
	{
		mSavedGameXml = Utils.getSimplePref("savedgame-" + getGameType(), null);
		return !Utils.isNullOrEmpty(mSavedGameXml);
	}
	/**
	 * A null deck clears the field and nothing is dealt. Otherwise the deal id is recorded per
	 * game type, the deck is reset and the subclass deals.
	 */
	public void loadDeck(Context context, Deck deck)
	{
		this.deck = deck;
		initializeAllowedSuits(); // before deck.reset(context)
		if (deck != null)
		{
			int newDealId = Utils.getSimplePref("lastdealid-" + getGameType(), 0);
			int curDealId = deck.getDealId();
			if (curDealId != newDealId)
			{
				Utils.setSimplePref("lastdealid-" + getGameType(), curDealId);
			}
			deck.reset(context);
			initialDeal();
		}
	}
	public int getNumDecks()
	{
		return 1;
	}
	/**
	 * Example: 200 raw points, 2 undos (-10) and 1 restart (-50) give 140. If the game is won in
	 * 250 s and 125 moves, the time bonus (100) and moves bonus (200) make it 440.
	 */
	public int getDealpoints()
	{
		int dealpoints = this.dealpoints + getUndoPenalty() + getRestartPenalty();
		if (isWon())
		{
			dealpoints += getTimeBonus() + getMovesBonus();
		}
		return dealpoints;
	}
	public int getScore()
	{
		return score;
	}
	public int getMoves()
	{
		return moves;
	}
	public int getUndoCount()
	{
		return undocount;
	}
	public int getRestartCount()
	{
		return restarts;
	}
	public int getUndoPenalty()
	{
		return -undocount * 5;
	}
	public int getRestartPenalty()
	{
		return -restarts * 50;
	}
	/**
	 * 25000 divided by whole seconds. Example: 250 s gives 100. Under one second gives 0, which
	 * avoids division by zero.
	 */
	public int getTimeBonus()
	{
		int timeBonus = 0;
		long elapsedTime = getTimeElapsed() / 1000;
		if (elapsedTime > 0)
		{
			int scaleFactor = 25000;
			timeBonus = (int) (scaleFactor / elapsedTime);
		}
		return timeBonus;
	}
	/**
	 * 25000 divided by the move count. Example: 125 moves gives 200, and 0 moves gives 0.
	 */
	public int getMovesBonus()
	{
		int movesBonus = 0;
		int numMoves = moves;
		if (numMoves > 0)
		{
			int scaleFactor = 25000;
			movesBonus = scaleFactor / numMoves;
		}
		return movesBonus;
	}

	void updateStatusBar()
	{
		QuabetraApp.getAppContext().sendBroadcast(new Intent("com.quabetra.spider.status_updated"));
	}
	public void addCardMove()
	{
		moves++;
	}
	/**
	 * Each card counted toward dealpoints adds 10.
	 */
	void addCardToDealpoints()
	{
		dealpoints += 10;
	}
	void addCardToScore()
	{
		score += 3;
	}
	void subtractCardFromScore()
	{
		score -= 3;
	}
	/**
	 * Takes away 52 points for each deck.
	 */
	void subtractDecksFromScore(int numDecks)
	{
		score -= numDecks * 52;
	}
	/**
	 * A forced layout first resets the vertical card offsets, then places stacks for the current
	 * orientation.
	 */
	public void setStackPositions(boolean forceSet)
	{
		if (forceSet)
			setStackOffsets();

		if (Utils.isPortrait())
			setStackPositionsForPortrait(forceSet);
		else
			setStackPositionsForLandscape(forceSet);
	}
	public double getScaleFactor()
	{
		return 1.0;
	}
	/**
	 * Only nonzero offsets go back to the defaults, so stacks laid out with zero displacement stay
	 * flat.
	 */
	private void setStackOffsets()
	{
		for (Stack stack : stacks)
		{
			if (stack.faceDownDisplaceY != 0)
				stack.faceDownDisplaceY = Stack.DEFAULT_FACE_DOWN_DISPLACE_Y;
			if (stack.faceUpDisplaceY != 0)
				stack.faceUpDisplaceY = Stack.DEFAULT_FACE_UP_DISPLACE_Y;
		}
	}
	public void layoutGame()
	{
	}

	public void touchOnStack(Stack stack, Card card)
	{
	}

	public void showCardHints()
	{
	}

	public void clearCardHints()
	{
	}

	public boolean autoplay()
	{
		return false;
	}

	public boolean canAutoplay()
	{
		return false;
	}

	public boolean canAutoplay(Card card)
	{
		return false;
	}

	public boolean checkCardForAutoplay(Card card)
	{
		return false;
	}

	public int calculateWidth()
	{
		return 0;
	}

	public boolean checkForWin(boolean checkHistory)
	{
		return false;
	}

	protected void setStackPositionsForPortrait(boolean forceSet)
	{
	}

	protected void setStackPositionsForLandscape(boolean forceSet)
	{
	}

	/**
	 * Linear search by stackID. Returns null if no stack has that id.
	 */
	private Stack getStackById(int stackId)
	{
		for (Stack stack : stacks)
		{
			if (stack.stackID == stackId)
				return stack;
		}
		return null;
	}

	/**
	 * Ids are given out in sequence from nextStackID. Saved stack elements are matched by that id,
	 * so the order in which stacks are created decides which saved pile each one receives.
	 */
	Stack createStackWithPlaceholder(Context context, int viewID)
	{
		Stack stack = Stack.initWithPlaceholder(context, viewID);
		stack.stackID = nextStackID;
		stacks.add(stack);
		nextStackID++;
		return stack;
	}

	/**
	 * Call this before a move so the move can be undone. undoCancel removes the snapshot again if
	 * the move doesn't happen.
	 */
	public void undoSave()
	{
		synchronized (csLock)
		{
			Debugging.i(TAG(), "undoSave()");
			String xmlData = toXmlElement(true);
			undos.push(xmlData);
		}
	}
	public void undoCancel()
	{
		synchronized (csLock)
		{
			Debugging.i(TAG(), "undoCancel()");
			if (!undos.isEmpty())
				undos.pop();
		}
	}

	public boolean canBeginDrag(Card card)
	{
		return false;
	}

	public void dropCard(Card card, Stack stack)
	{
	}

	public boolean canDropCard(Card card, Stack stack)
	{
		return false;
	}

	public boolean doTapToPlay()
	{
		return false;
	}

	public void deselectCard()
	{
		if (selectedCard != null)
			selectedCard.deselect();
		selectedCard = null;
	}
	/**
	 * If tap-to-play is on and doTapToPlay returns true, the card is only recorded and nothing is
	 * highlighted. Otherwise the card and every card linked after it are selected, and with
	 * tap-to-play on a failed tap shows the no-move animation.
	 */
	public void selectCard(Card card)
	{
		deselectCard();
		selectedCard = card;
		if (!tapToPlay || !doTapToPlay())
		{
			for (Card c = card; c != null; c = c.nextCard)
			{
				c.select();
			}
			if (tapToPlay && card != null)
			{
				card.noMoveAnimation();
			}
		}
	}
	public void updateTapToPlay()
	{
		tapToPlay = isTapToPlayEnabled();
	}

	/**
	 * Hides every source card except the top one and animates that top card toward the target. It
	 * then moves the whole pile across face down and visible, looping until the source stack has
	 * no topCard.
	 */
	public void redealFromStack(Stack toDealCards, Stack stack, int toFace)
	{
		if (toDealCards.topCard == null)
			return;

		for (Card c = toDealCards.bottomCard; !c.equals(toDealCards.topCard); c = c.nextCard)
			c.setVisibility(View.GONE);

		Utils.playSound(R.raw.newhand);
		Card topCard = toDealCards.topCard;
		topCard.setPostion(stack.pos);
		if (toDealCards.pos.x < stack.pos.x)
			topCard.flipAnimatedFromLeftToFace(toFace);
		else
			topCard.flipAnimatedFromRightToFace(toFace);

		while ((topCard = toDealCards.topCard) != null)
		{
			stack.addCard(topCard);
			topCard.flipToFace(Card.CARDCLASS_FACE_DOWN);
			topCard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Walks the chain from card through nextCard, reading the next link before handing the current
	 * card over. Each add is posted with a growing delay. Example: 3 cards are added at 15, 30 and
	 * 45 ms, delay ends at 60, and the source auto-flip runs at 30 ms. With animations disabled,
	 * every add is posted at 15 ms and the auto-flip is skipped.
	 */
	public void moveCard(final Card card, final Stack stack, int toFace, int facesup,
			boolean autoflip, Object tag)
	{
		if (card == null)
		{
			Debugging.w(TAG(), "moveCard called with null card.");
			return;
		}
		final Stack fromStack = card.stack;
		Card curcard = card;
		Card nextcard = curcard.nextCard;
		int delay = 15;
		while (curcard != null)
		{
			if (!AnimationsDisabled && curcard.face != toFace)
			{
				if (fromStack.pos.x < stack.pos.x)
				{
					curcard.flipAnimatedFromLeftToFace(toFace);
				}
				else
				{
					curcard.flipAnimatedFromRightToFace(toFace);
				}
			}
			if (delay > 0)
			{
				final Card tempcard = curcard;
				QuabetraApp.postRunnable(new Runnable()
				{
					public void run()
					{
						stack.addCard(tempcard);
					}
				}, delay);
			}
			else
			{
				stack.addCard(curcard);
			}
			Card tempnextcard = nextcard != null ? nextcard.nextCard : nextcard;
			curcard = nextcard;
			nextcard = tempnextcard;
			if (!AnimationsDisabled)
				delay += 15;
		}
		if (!AnimationsDisabled && autoflip)
		{
			QuabetraApp.postRunnable(new Runnable()
			{
				public void run()
				{
					fromStack.doAutoFlip();
				}
			}, delay / 2);
		}
	}
	public void moveCard(Card card, Stack stack, int toFace, int facesup, boolean autoflip)
	{
		moveCard(card, stack, toFace, facesup, autoflip, null);
	}
	/**
	 * A null card is ignored. The sound plays only if the target stack allows it and animations
	 * are on. Auto-flip is always requested.
	 */
	public void moveCard(Card card, Stack stack, int toFace)
	{
		if (card != null)
		{
			if (stack.soundsEnabled && !AnimationsDisabled)
				Utils.playSound(R.raw.playcard);
			moveCard(card, stack, toFace, 0, true);
		}
	}
	/**
	 * The card is deselected before it moves and keeps its current face.
	 */
	public void moveSelectedCardToStack(Stack stack)
	{
		Card card = selectedCard;
		if (card != null)
		{
			deselectCard();
			moveCard(card, stack, card.face);
		}
	}

	public int getNumTableColumns()
	{
		return 7;
	}
	/**
	 * Looks up the localized display name. Unknown types return an empty string.
	 */
	public static String getGameNameFromType(int type)
	{
		int stringResId = 0;
		switch (type)
		{
		case Constants.GAME_SPIDER1SUIT:
			stringResId = R.string.game_Spider_1_Suit;
			break;
		case Constants.GAME_SPIDER2SUIT:
			stringResId = R.string.game_Spider_2_Suit;
			break;
		case Constants.GAME_SPIDER3SUIT:
			stringResId = R.string.game_Spider_3_Suit;
			break;
		case Constants.GAME_SPIDER4SUIT:
			stringResId = R.string.game_Spider_4_Suit;
			break;

		case Constants.GAME_SPIDERETTE:
			stringResId = R.string.game_Spiderette;
			break;
		case Constants.GAME_SPIDERLING:
			stringResId = R.string.game_Spiderling_1_Suit;
			break;
		case Constants.GAME_SPIDERLING2SUITS:
			stringResId = R.string.game_Spiderling_2_Suit;
			break;
		case Constants.GAME_SPIDERLING3SUITS:
			stringResId = R.string.game_Spiderling_3_Suit;
			break;
		case Constants.GAME_SPIDERLING4SUITS:
			stringResId = R.string.game_Spiderling_4_Suit;
			break;
		}
		return stringResId != 0 ? QuabetraApp.getAppContext().getString(stringResId)
				: "";
	}


	/**
	 * One undo file for each game type, in app-private storage.
	 */
	private String getUndosFilename()
	{
		return "undos-" + getGameType() + ".xml";
	}
	/**
	 * Reads the whole file into memory and parses it into undos under csLock. Read or parse
	 * errors, including running out of memory, are reported. Snapshots pushed before the error
	 * stay on the stack. Timing is logged only at debug level 4.
	 */
	private void loadUndos()
	{
		Debugging.d(TAG(), "loadUndos()");
		synchronized (csLock)
		{
			long start = System.currentTimeMillis();
			long start2 = 0;
			Context context = QuabetraApp.getAppContext();
			File file = context.getFileStreamPath(getUndosFilename());
			if (file.exists())
			{
				try
				{
					int size = (int) file.length();
					byte[] bytes = new byte[size];
					Debugging.d(TAG(), "byte_count=" + size);
					try (DataInputStream inputstream = new DataInputStream(new FileInputStream(file)))
					{
						inputstream.read(bytes);
					}
					if (Debugging.isEnabled(4))
					{
						start2 = System.currentTimeMillis();
						Debugging.e(TAG(), "read undos cache in " + (start2 - start) + "ms");
					}
					parseUndoBytes(bytes);
				}
				catch (OutOfMemoryError e)
				{
					Debugging.reportError(e);
				}
				catch (Throwable e)
				{
					Debugging.reportError(e);
				}
			}
			if (Debugging.isEnabled(4))
			{
				if (start2 != 0)
					Debugging.e(TAG(),
							"parsed undo data in " + (System.currentTimeMillis() - start2) + "ms");
				Debugging.e(TAG(),
						"finished loading undos in " + (System.currentTimeMillis() - start) + "ms");
			}
		}
	}
	/**
	 * Queued on RunnableHelper, so it writes the undo stack as it is when the runnable runs. Each
	 * snapshot is Base64-encoded inside an item element, so its own XML needs no escaping. An
	 * empty stack deletes the file instead.
	 */
	private void saveUndos()
	{
		Debugging.d(TAG(), "saveUndos()");
		RunnableHelper.getInstance().pushRequest(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (csLock)
				{
					try
					{
						if (!undos.isEmpty())
						{
							StringBuilder sb = new StringBuilder();
							sb.append("<undos>");
							for (String data : undos)
							{
								sb.append("<item>");
								sb.append(Base64.encodeToString(data.getBytes(), Base64.DEFAULT));
								sb.append("</item>");
							}
							sb.append("</undos>");
							byte[] bytes = sb.toString().getBytes();
							Context context = QuabetraApp.getAppContext();
							try (DataOutputStream out = new DataOutputStream(context.openFileOutput(
									getUndosFilename(), Context.MODE_PRIVATE)))
							{
								out.write(bytes);
								out.flush();
							}
						}
						else
						{
							deleteUndos();
						}
					}
					catch (Throwable t)
					{
						Debugging.reportError(t);
					}
				}
			}
		});
	}
	/**
	 * The in-memory stack is cleared and the file deleted inside the queued runnable, under
	 * csLock.
	 */
	private void deleteUndos()
	{
		RunnableHelper.getInstance().pushRequest(() ->
		{
			synchronized (csLock)
			{
				Debugging.d(TAG(), "deleteUndos()");
				undos.clear();
				Context context = QuabetraApp.getAppContext();
				File file = context.getFileStreamPath(getUndosFilename());
				if (file.exists())
				{
					try
					{
						file.delete();
					}
					catch (Throwable t)
					{
						Debugging.reportError(t);
					}
				}
			}
		});
	}

	/**
	 * With serialize false, returns only the attributes as a self-closing element, whatever the
	 * game state. With serialize true, returns null when there is no deck or the game has ended.
	 * Otherwise the deck comes before the stacks, which xmlGameHandler needs so that cards can be
	 * built from the deck.
	 */
	public String toXmlElement(boolean serialize)
	{
		if (!serialize || (deck != null && !mIsEnded))
		{
			StringBuilder sbObj = new StringBuilder();
			sbObj.append("<game");
			sbObj.append(" gameType=\"" + getGameType() + "\"");
			sbObj.append(" moves=\"" + moves + "\"");
			sbObj.append(" score=\"" + score + "\"");
			sbObj.append(" restarts=\"" + restarts + "\"");
			sbObj.append(" undocount=\"" + undocount + "\"");
			sbObj.append(" dealpoints=\"" + dealpoints + "\"");
			sbObj.append(" elapsedTime=\"" + mElapsedTime + "\"");
			sbObj.append(" isWon=\"" + (isWon ? 1 : 0) + "\"");
			sbObj.append(" isEnded=\"" + (mIsEnded ? 1 : 0) + "\"");
			onSaveGameParams(sbObj);
			if (serialize)
			{
				sbObj.append(">");
				if (deck != null)
				{
					sbObj.append(deck.toXmlElement());
				}
				for (Stack stack : stacks)
				{
					sbObj.append(stack.toXmlElement());
				}
				sbObj.append("</game>");
			}
			else
			{
				sbObj.append("/>");
			}
			return sbObj.toString();
		}
		return null;
	}
	/**
	 * Namespace awareness makes the parser fill localName, which the handler compares against. The
	 * handler writes straight into this game's fields.
	 */
	protected void parseXmlBytes(byte[] bytes) throws ParserConfigurationException, SAXException,
			IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xmlReader = sp.getXMLReader();
		xmlGameHandler xmlHandler = new xmlGameHandler();
		xmlReader.setContentHandler(xmlHandler);
		ByteArrayInputStream instream = new ByteArrayInputStream(bytes);
		xmlReader.parse(new InputSource(instream));
	}
	protected void parseUndoBytes(byte[] bytes) throws ParserConfigurationException, SAXException,
			IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xmlReader = sp.getXMLReader();
		xmlUndoHandler xmlHandler = new xmlUndoHandler();
		xmlReader.setContentHandler(xmlHandler);
		ByteArrayInputStream instream = new ByteArrayInputStream(bytes);
		xmlReader.parse(new InputSource(instream));
	}
	protected void onSaveGameParams(StringBuilder sbObj)
	{
	}
	protected void onParseXmlAttributes(Attributes attributes)
	{
	}
	protected void initialDeal()
	{
	}
	protected void initializeAllowedSuits()
	{
	}
	/**
	 * Order-dependent SAX handler. The game element resets the counters, a deck element builds the
	 * deck and collects its text, a stack element picks the current stack, and each card element
	 * is added to that stack.
	 */
	class xmlGameHandler extends DefaultHandler
	{
		private StringBuilder sbToken;
		private Stack curStack;

		public void startElement(String namespaceURI, String localName, String className,
				Attributes atts)
		{
			if ("game".equals(localName))
			{
				moves = GameItem.getInt(atts, "moves");
				score = GameItem.getInt(atts, "score");
				dealpoints = GameItem.getInt(atts, "dealpoints");
				restarts = GameItem.getInt(atts, "restarts");
				undocount = GameItem.getInt(atts, "undocount");
				isWon = GameItem.getInt(atts, "isWon") == 1;
				mIsEnded = GameItem.getInt(atts, "isEnded") == 1;
				mElapsedTime = GameItem.getInt(atts, "elapsedTime");
				// The clock stays stopped after a restore. A started game is marked paused, so
				// resumeGame restarts it.
				mTimeStarted = 0;
				onParseXmlAttributes(atts);
				if (isStarted())
					mIsPaused = true;
			}
			else if ("randomdeal".equals(localName))
			{
				deck = new RandomDeal(atts);
				initializeAllowedSuits();
				sbToken = new StringBuilder();
			}
			else if ("winningdeal".equals(localName))
			{
				deck = new WinningDeal(atts);
				initializeAllowedSuits();
				sbToken = new StringBuilder();
			}
			else if ("stack".equals(localName))
			{
				int stackId = GameItem.getInt(atts, "id");
				curStack = getStackById(stackId);
			}
			else if ("card".equals(localName))
			{
				curStack.addCard(atts, deck);
			}
		}
		public void endElement(String namespaceURI, String localName, String className)
				throws SAXException
		{
			// The signature is the text collected inside the deck element. It is applied only if
			// some text was found.
			if (("randomdeal".equals(localName) || "winningdeal".equals(localName)) && deck != null
					&& sbToken != null && sbToken.length() > 0)
				deck.setSignature(mContext, sbToken.toString());
			// Any end tag stops text collection.
			sbToken = null;
		}
		public void characters(char buffer[], int start, int length)
		{
			if (sbToken != null)
				sbToken.append(buffer, start, length);
		}
	}

	/**
	 * java.util.Stack iterates from bottom to top, which is how saveUndos wrote the items. Pushing
	 * them here in file order therefore rebuilds the same stack with the newest snapshot on top.
	 */
	class xmlUndoHandler extends DefaultHandler
	{
		private StringBuilder sbToken;

		public void startElement(String namespaceURI, String localName, String className,
				Attributes atts)
		{
			if (localName.equals("item"))
			{
				sbToken = new StringBuilder();
			}
		}
		public void endElement(String namespaceURI, String localName, String className)
				throws SAXException
		{
			if (localName.equals("item"))
			{
				if (sbToken != null && sbToken.length() > 0)
				{
					String strData = sbToken.toString();
					String xmlData = new String(Base64.decode(strData, Base64.DEFAULT));
					undos.push(xmlData);
				}
			}
			sbToken = null;
		}
		public void characters(char buffer[], int start, int length)
		{
			if (sbToken != null)
				sbToken.append(buffer, start, length);
		}
	}

	/**
	 * Base file name for each game type. The four-suit game uses plain "Spider", and unknown types
	 * get an empty string.
	 */
	public static String getGameFileNameFromType(int type)
	{
		String fileName = "";
		switch (type)
		{
		case Constants.GAME_SPIDER1SUIT:
			fileName = "Spider1Suit";
			break;
		case Constants.GAME_SPIDER2SUIT:
			fileName = "Spider2Suit";
			break;
		case Constants.GAME_SPIDER3SUIT:
			fileName = "Spider3Suit";
			break;
		case Constants.GAME_SPIDER4SUIT:
			fileName = "Spider";
			break;
		case Constants.GAME_SPIDERETTE:
			fileName = "Spiderette";
			break;
		case Constants.GAME_SPIDERLING:
			fileName = "Spiderling";
			break;
		case Constants.GAME_SPIDERLING2SUITS:
			fileName = "Spiderling2Suits";
			break;
		case Constants.GAME_SPIDERLING3SUITS:
			fileName = "Spiderling3Suits";
			break;
		case Constants.GAME_SPIDERLING4SUITS:
			fileName = "Spiderling4Suits";
			break;
		}
		return fileName;
	}

	/**
	 * True only for the nine Spider and Spiderling types handled in the switches above.
	 */
	public static boolean isSupported(int type)
	{
		switch (type)
		{
		case Constants.GAME_SPIDER1SUIT:
		case Constants.GAME_SPIDER2SUIT:
		case Constants.GAME_SPIDER3SUIT:
		case Constants.GAME_SPIDER4SUIT:
		case Constants.GAME_SPIDERETTE:
		case Constants.GAME_SPIDERLING:
		case Constants.GAME_SPIDERLING2SUITS:
		case Constants.GAME_SPIDERLING3SUITS:
		case Constants.GAME_SPIDERLING4SUITS:
			return true;
		}
		return false;
	}
}
