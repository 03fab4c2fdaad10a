/*
 * Runs a solitaire board whose cards sit in three lists of stacks (tableau, stock and waste), laid
 * out for portrait or landscape. Touches go through touchOnStack to the touchOnTableau and
 * touchOnStock hooks, and dropCard reuses that path by selecting the dragged card and then
 * touching the target stack. An animated deal chains two listeners: mDealComplete flips tableau
 * top cards, then registers mFlipComplete, which fans the stock and may broadcast a deal preview.
 * After an animation, mCheckDisgard moves each face-up 13-card same-suit run headed by a king to a
 * free waste stack.
 */
package com.quabetra.spider.game;

import android.content.Intent;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.AnimationCompleteListener;

import java.util.ArrayList;

public abstract class AbsSpider extends Game {
	/**
	 * List order sets left-to-right tableau placement and the order of staggered auto-flips.
	 */
	ArrayList<Stack> _tableaus = new ArrayList<Stack>();

	/**
	 * getNextStockStack searches this list from the end and getAvailableStockStack from the start.
	 */
	ArrayList<Stack> _stockHolder = new ArrayList<Stack>();

	ArrayList<Stack> _wasteHolder = new ArrayList<Stack>();

	/**
	 * Cleared by touchOnStack whenever a touch lands on a different top card than the one before.
	 */
	ArrayList<Card> mPreviousSelections = new ArrayList<Card>();

	private Card mPreviousCard;

	/**
	 * Holds the delay from the latest addCardToStack call with pos > 0, overwritten on each such
	 * call.
	 */
	protected int duration;

	/**
	 * The preview broadcast is sent only when restarts is 0 and no popup is open; the stock is
	 * fanned in every case.
	 */
	AnimationCompleteListener mFlipComplete = new AnimationCompleteListener() {
		@Override public void onAnimationComplete() {
			Debugging.d(TAG(), "mFlipComplete.onAnimationComplete()");
			slideStockCards();
			if (isDealPreviewEnabled() && restarts == 0) {
				if (Utils.isPopupOpen()) {
					return;
				}
				QuabetraApp.getAppContext().sendBroadcast(
						new Intent("com.quabetra.spider.dealpreview"));
			}
		}
	};

	/**
	 * mFlipComplete is registered only after the flips start, so the stock fans out once the flips
	 * have finished animating.
	 */
	AnimationCompleteListener mDealComplete = new AnimationCompleteListener() {
		@Override public void onAnimationComplete() {
			Debugging.d(TAG(), "mDealComplete.onAnimationComplete()");
			doStackAutoFlip();
			QuabetraApp.addAnimationCompleteListener(mFlipComplete);
		}
	};

	/**
	 * Flips the face-down top card of each tableau, spacing the flips by mulFactor, which runs
	 * from 40 at card speed 100 to 75 at speed 0; speed 60 gives 40 + 14 = 54, so the third stack
	 * flipped waits 108. pos counts only stacks that are flipped, so empty stacks and face-up tops
	 * add no gap.
	 */
	void doStackAutoFlip() {
		final boolean isAnimationEnabled = Preferences.isDealAnimationEnabled();
		final int mulFactor = (40 + (int)(35.0f * (100 - Preferences.getCardSpeed()) / 100.0f));
		int pos = 0;
		for (final Stack stack : _tableaus) {
			if (stack.topCard == null || stack.topCard.face == Card.CARDCLASS_FACE_UP) {
				continue;
			}
			int delay = mulFactor * pos; 
			if (isAnimationEnabled) {
				// The first flipped stack has delay 0 and is flipped at once rather than posted.
				if (delay == 0) {
					stack.doAutoFlip();
				}
				else {
					QuabetraApp.postRunnable(new Runnable() {
						@Override public void run() {
							stack.doAutoFlip();
						}}, delay);
				}
			}
			else {
				stack.topCard.flipToFace(Card.CARDCLASS_FACE_UP);
			}
			++pos;
		}
	}

	/**
	 * During an animated deal the layout methods put every stock stack at one spot; this spreads
	 * them. With 4 stock stacks in portrait, dx starts at 1.5 card widths, and the last stack
	 * moves by 1.5, the next by 1.0, then 0.5; stack 0 stays put. In landscape the same walk runs
	 * along y.
	 */
	private void slideStockCards() {
		int dx = (Constants.CARDCLASS_WIDTH / 2) * (_stockHolder.size() - 1);
		int dy = 0;
		if (Utils.isLandscape()) {
			dx = 0;
			dy = (Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * 2) * (_stockHolder.size() - 1);
		}
		try {
			// Brings each stock top card to the front in list order, even when deal animation is
			// off, so later stacks draw over earlier ones.
			for (Stack stack : _stockHolder) {
				if (stack.topCard != null) {
					stack.topCard.bringToFront();
				}
			}
			if (!Preferences.isDealAnimationEnabled()) {
				return;
			}
			for (int i = _stockHolder.size() - 1; i > 0; --i) {
				Stack stack = _stockHolder.get(i);
				stack.setPosition(stack.pos.x + dx, stack.pos.y + dy, false);
				if (Utils.isLandscape()) {
					dy -= Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * 2;
				}
				else {
					dx -= (Constants.CARDCLASS_WIDTH / 2);
				}
			}
		}
		catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	/**
	 * For pos > 0, places the card on the first stock stack and posts the add after pos *
	 * mulFactor, with mulFactor 10 to 20; at speed 50 it is 15, so pos 4 waits 60. pos 0 or below
	 * adds the card at once where it lies. A null card does nothing.
	 */
	void addCardToStack(final Card card, final Stack stack, int pos) {
		if (card == null) {
			return;
		}
		card.bringToFront();
		if (pos > 0) {
			Stack firstStack = _stockHolder.get(0);
			card.setX(firstStack.pos.x);
			card.setY(firstStack.pos.y);
			final int mulFactor = (10 + (int)(10.0f * (100 - Preferences.getCardSpeed()) / 100.0f));
			duration = (pos * mulFactor);
			QuabetraApp.postRunnable(new Runnable() {
				@Override public void run() {
					stack.addCard(card);
				}}, duration);
		}
		else {
			stack.addCard(card);
		}
	}

	/**
	 * Counts every stock card whether face up or face down.
	 */
	@Override public int getStockCount() {
		int stockCount = 0;
		for (Stack stack : _stockHolder) {
			stockCount += stack.getNumCardsWithFace(Card.CARDCLASS_FACE_EITHER);
		}
		return stockCount;
	}

	/**
	 * Fixed at 8, whatever the size of _tableaus.
	 */
	@Override public int getNumTableColumns() {
		return 8;
	}

	/**
	 * Row width is numStacks card widths plus numStacks - 1 gaps; 10 stacks of width 100 with
	 * spacing 10 give 1090. Tablet landscape adds two card widths for the side columns.
	 */
	@Override public int calculateWidth() {
		int width = 0;
		int numStacks = _tableaus.size();
		int spacing = getStackSpacing();
		width = (numStacks * Constants.CARDCLASS_WIDTH + (numStacks - 1) * spacing);
		if (Utils.isTabletLayout() && Utils.isLandscape()) {
			return width + Constants.CARDCLASS_WIDTH * 2;
		}
		return width; 
	}

	protected int getStackSpacing() {
		return Constants.STACK_SPACING; 
	}

	/**
	 * Stock and waste sit in a top row at the two ends of the tableau width, and the tableau row
	 * sits below them. The stock is fanned by half a card only when deal animation is off or a
	 * move has been made; otherwise slideStockCards fans it later.
	 */
	@Override protected void setStackPositionsForPortrait(boolean animate) {
		int numStacks = _tableaus.size();
		int spacing = getStackSpacing();
		int width = (numStacks * Constants.CARDCLASS_WIDTH + (numStacks - 1) * spacing);
		int top = Utils.getDIP(16.0);
		boolean isAnimationEnabled = (Preferences.isDealAnimationEnabled() && moves == 0);
		// A row wider than the screen is clamped to the screen, and the spare space is shared out
		// with integer division: a 1000 screen with 10 stacks 95 wide gives (1000 - 950) / 9 = 5
		// per gap.
		if (width > Utils.getScreenWidth()) {
			width = Utils.getScreenWidth();
			spacing = (width - (numStacks * Constants.CARDCLASS_WIDTH)) / (numStacks - 1);
			if (spacing < 0) {
				spacing = 0;
			}
		}
		if (!isLayoutReversed()) {
			int left = (Utils.getScreenWidth() / 2 - (width / 2));
			for (Stack stack : _wasteHolder) {
				stack.setPosition(left, top, animate);
				left += (Constants.CARDCLASS_WIDTH / 2);
			}
			// Starts far enough left that the last fanned stock stack ends at the row's right
			// edge.
			int xPos = (Utils.getScreenWidth() / 2 + (width / 2) - Constants.CARDCLASS_WIDTH
					- ((_stockHolder.size() - 1) * Constants.CARDCLASS_WIDTH / 2));
			for (Stack stack : _stockHolder) {
				stack.setPosition(xPos, top, animate);
				if (!isAnimationEnabled) {
					xPos += (Constants.CARDCLASS_WIDTH / 2); 
				}
			}
		}
		else {
			int xPos = (Utils.getScreenWidth() / 2 - (width / 2));
			for (Stack stack : _stockHolder) {
				stack.setPosition(xPos, top, animate);
				if (!isAnimationEnabled) {
					xPos += (Constants.CARDCLASS_WIDTH / 2); 
				}
			}
			xPos = (Utils.getScreenWidth() / 2 + (width / 2) - Constants.CARDCLASS_WIDTH
					- ((_wasteHolder.size() - 1) * Constants.CARDCLASS_WIDTH / 2));
			for (Stack stack : _wasteHolder) {
				stack.setPosition(xPos, top, animate);
				xPos += (Constants.CARDCLASS_WIDTH / 2);
			}
		}
		// Tableaus start 16 dip below the first stock stack's card bottom.
		top = _stockHolder.get(0).pos.y + Constants.CARDCLASS_HEIGHT + Utils.getDIP(16.0);
		int left = Utils.getScreenWidth() / 2 - (width / 2);
		for (Stack stack : _tableaus) {
			stack.setPosition(left, top, animate);
			left = stack.pos.x + Constants.CARDCLASS_WIDTH + spacing;
		}
	}

	/**
	 * Puts stock and waste in vertical columns, centred in height, on either side of a tableau row
	 * at GAME_TABLE_TOP_BUFFER. More than 7 tableaus shrink the spacing to 4 dip.
	 */
	@Override protected void setStackPositionsForLandscape(boolean animate) {
		int left, top;
		int numStacks = _tableaus.size();
		int spacing = Constants.STACK_SPACING;
		if (numStacks > 7) {
			spacing = Utils.getDIP(4.0);
		}
		int width = (numStacks * Constants.CARDCLASS_WIDTH + (numStacks - 1) * spacing);
		int height = QuabetraApp.getGameBoard().getBoardHeight();
		boolean isAnimationEnabled = (Preferences.isDealAnimationEnabled() && moves == 0);
		if (!isLayoutReversed()) {
			left = Constants.CARDCLASS_WIDTH;
			if (Utils.isTabletLayout()) {
				left = Constants.STACK_SPACING;
			}
			// Checked after the tablet case, so large layout sets the left margin when both hold;
			// on the right side the tablet branch is chosen first.
			if (Utils.isLargeLayout()) {
				left = (Constants.CARDCLASS_WIDTH / 2);
			}
			top = height / 2 - (Constants.CARDCLASS_HEIGHT / 2);
			for (Stack stack : _wasteHolder) {
				stack.setPosition(left, top, animate);
				top += Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * 2;
			}
			if (Utils.isTabletLayout()) {
				left = Utils.getScreenWidth() - Constants.CARDCLASS_WIDTH
						- Constants.STACK_SPACING;
			}
			else if (Utils.isLargeLayout()) {
				left = Utils.getScreenWidth()
						- (int)(1.5 * Constants.CARDCLASS_WIDTH);
			}
			else {
				left = Utils.getScreenWidth() - (Constants.CARDCLASS_WIDTH * 2);
			}
			top = height / 2 - (Constants.CARDCLASS_HEIGHT / 2);
			for (Stack stack : _stockHolder) {
				stack.setPosition(left, top, animate);
				if (!isAnimationEnabled) {
					top += Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * 2; 
				}
			}
		}
		else {
			left = Constants.CARDCLASS_WIDTH;
			if (Utils.isTabletLayout()) {
				left = Constants.STACK_SPACING;
			}
			if (Utils.isLargeLayout()) {
				left = (Constants.CARDCLASS_WIDTH / 2);
			}
			top = height / 2 - (Constants.CARDCLASS_HEIGHT / 2);
			for (Stack stack : _stockHolder) {
				stack.setPosition(left, top, animate);
				if (!isAnimationEnabled) {
					top += Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * 2; 
				}
			}
			if (Utils.isTabletLayout()) {
				left = Utils.getScreenWidth() - Constants.CARDCLASS_WIDTH
						- Constants.STACK_SPACING;
			}
			else if (Utils.isLargeLayout()) {
				left = Utils.getScreenWidth()
						- (int)(1.5 * Constants.CARDCLASS_WIDTH);
			}
			else {
				left = Utils.getScreenWidth() - (Constants.CARDCLASS_WIDTH * 2);
			}
			top = height / 2 - (Constants.CARDCLASS_HEIGHT / 2);
			for (Stack stack : _wasteHolder) {
				stack.setPosition(left, top, animate);
				top += Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * 2;
			}
		}
		top = Constants.GAME_TABLE_TOP_BUFFER;
		left = Utils.getScreenWidth() / 2 - (width / 2);
		for (Stack stack : _tableaus) {
			stack.setPosition(left, top, animate);
			left = stack.pos.x + Constants.CARDCLASS_WIDTH + spacing;
		}
	}

	/**
	 * Cancels hints and ignores touches while animating. A null topCard (empty stack) leaves
	 * mPreviousCard unchanged. Touches on waste stacks are routed nowhere but can still start the
	 * game.
	 */
	@Override public void touchOnStack(Stack stack, Card topCard) {
		QuabetraApp.cancelCardHints();
		if (QuabetraApp.isAnimating()) {
			return;
		}
		if (topCard != null) {
			if (mPreviousCard != null && !mPreviousCard.equals(topCard)) {
				mPreviousSelections.clear();
			}
			mPreviousCard = topCard;
		}
		if (_tableaus.contains(stack)) {
			touchOnTableau(stack, topCard);
		}
		else if (_stockHolder.contains(stack)) {
			touchOnStock();
		}
		if (!isStarted()) {
			notifyStartGame();
		}
	}

	protected void touchOnTableau(Stack stack, Card topCard) {
		
	}

	protected void touchOnStock() {
		
	}

	/**
	 * Only face-up cards can be dragged, and never from a stock or waste stack or during an
	 * animation.
	 */
	@Override public boolean canBeginDrag(Card card) {
		if (QuabetraApp.isAnimating()) {
			return false;
		}
		if (card == null) {
			return false;
		}
		else if (_stockHolder.contains(card.stack)) {
			return false;
		}
		else if (_wasteHolder.contains(card.stack)) {
			return false;
		}
		else if (card.face == Card.CARDCLASS_FACE_UP) {
			return true;
		}
		return false;
	}

	@Override public void dropCard(Card card, Stack destStack) {
		Debugging.e(TAG(), "dropCard, card=" + card + ", destStack=" + destStack);
		card.setDidMove(true);
		if (!isStarted()) {
			notifyStartGame();
		}
		// The simulated touch runs with tapToPlay off, and the old value is put back after it.
		boolean tempTapToPlay = tapToPlay;
		tapToPlay = false;
		selectCard(card);
		touchOnStack(destStack, destStack.topCard);
		tapToPlay = tempTapToPlay;
	}

	/**
	 * Reports a win only when a non-empty deck exists and every tableau and stock stack is empty;
	 * it returns false during animation.
	 */
	@Override public boolean checkForWin(boolean endIfWon) {
		if (QuabetraApp.isAnimating()) {
			return false;
		}
		if (deck == null || deck.isEmpty()) {
			return false;
		}
		for (Stack stack : _tableaus) {
			if (!stack.isEmpty()) {
				return false;
			}
		}
		for (Stack stack : _stockHolder) {
			if (!stack.isEmpty()) {
				return false;
			}
		}
		if (endIfWon) {
			endGame(true);
		}
		return true;
	}

	/**
	 * Walks the stack bottom to top, adding one for each face-up card that isKingHigherThan the
	 * next card and resetting on a break. The result is the number of links in the run that ends
	 * at the top card: a linked top three gives 2, and a null stack gives 0.
	 */
	protected int getNumCardsInSequence(Stack stack) {
		int count = 0;
		if (stack != null) {
			Card card = stack.bottomCard;
			Card prevCard = null;
			while (card != null) {
				if (prevCard != null && prevCard.face == Card.CARDCLASS_FACE_UP && prevCard.isKingHigherThan(card)) {
					++count;
				}
				else {
					count = 0;
				}
				prevCard = card;
				card = card.nextCard;
			}
		}
		return count;
	}

	/**
	 * True when every pair from firstCard to the top meets isKingHigherThan. Once it turns false
	 * it stays false. A lone card gives true. Suit and face are not checked.
	 */
	protected boolean cardsInSequence(Card firstCard) {
		if (firstCard == null) {
			return false;
		}
		boolean isDescInSequence = true;
		Card card = firstCard;
		while (card.nextCard != null) {
			if (isDescInSequence && card.isKingHigherThan(card.nextCard)) {
				isDescInSequence = true;
			}
			else {
				isDescInSequence = false;
			}
			card = card.nextCard;
		}
		return isDescInSequence;
	}

	/**
	 * Returns the second card of the first pair that fails, which is where the next run begins;
	 * for 9, 8, 5, 4 that is the 5. Returns null once the walk reaches the top.
	 */
	protected Card getLastCardInSequence(Card firstCard) {
		if (firstCard == null) {
			return null;
		}
		boolean isDescInSequence = true;
		Card card = firstCard;
		while (card != null && isDescInSequence) {
			isDescInSequence = card.isKingHigherThan(card.nextCard);
			card = card.nextCard;
		}
		return card;
	}

	/**
	 * Default hook gives false, so tableau hints need a subclass override.
	 */
	protected boolean checkCardForNextPlay(Card card) {
		return false;
	}

	AnimationCompleteListener mCheckDisgard = new AnimationCompleteListener() {
		@Override public void onAnimationComplete() {
			checkForSequenceToDiscard();
		}
	};

	/**
	 * Scans every deck card for a king heading a full run. Each one is moved card by card onto the
	 * next free waste stack with durations 10, 20 and so on, and dealpoints are added per card.
	 * The stack it left is then auto-flipped. With no free waste stack, the run stays.
	 */
	private void checkForSequenceToDiscard() {
		for (int i = 0; i < deck.getNumberCardsInDeck(); ++i) {
			Card card = deck.getCardByIndex(i);
			if (card != null && card.rank == 13 
					&& checkKingForSequenceToDiscard(card)) {
				Stack wasteStack = getNextWasteStack();
				if (wasteStack != null) {
					Utils.playSound(R.raw.cardexit);
					Stack sourceStack = card.stack;
					int duration = 10;
					// The next card is read before each move, so the walk does not use the moved
					// card's links after it joins the waste stack.
					Card nextCard = card.nextCard;
					while (card != null) {
						wasteStack.addCardWithDuration(card, duration);
						addCardToDealpoints();
						duration += 10;
						if (nextCard != null) {
							card = nextCard;
							nextCard = nextCard.nextCard;
						}
						else {
							card = nextCard;
						}
					}
					sourceStack.doAutoFlip();
				}
			}
		}
	}

	// True when a face-up king heads a complete 13-card same-suit descending run on a tableau.
	private boolean checkKingForSequenceToDiscard(Card firstCard) {
		if (firstCard == null) {
			return false;
		}
		else if (firstCard.rank != 13) {
			return false;
		}
		else if (_wasteHolder.contains(firstCard.stack)) {
			return false;
		}
		else if (_stockHolder.contains(firstCard.stack)) {
			return false;
		}
		else if (firstCard.face != Card.CARDCLASS_FACE_UP) {
			return false;
		}
		boolean isDescInSequence = true;
		int count = 1;
		Card card = firstCard;
		// The flag stays false after a break, but counting goes on to the top, so count == 13
		// needs the king to be exactly 13 cards from the top.
		while (card.nextCard != null) {
			if (isDescInSequence && card.isKingHigherThan(card.nextCard) && 
					card.isSameSuitAs(card.nextCard)) {
				isDescInSequence = true;
			}
			else {
				isDescInSequence = false;
			}
			card = card.nextCard;
			++count;
		}
		if (isDescInSequence && count == 13) {
			return true;
		}
		return false;
	}

	/**
	 * While non-empty, hints count as shown and showCardHints does nothing until clearCardHints
	 * empties it.
	 */
	private ArrayList<Card> mHintCards = new ArrayList<Card>();

	/**
	 * Marks at most one card per tableau: the first run start that passes checkCardForNextPlay and
	 * is in sequence to the top. It stops at three; if fewer are found, it adds the top card of
	 * the last non-empty stock stack.
	 */
	@Override public void showCardHints() {
		Debugging.d(TAG(), "showCardHints()");
		if (!mHintCards.isEmpty()) {
			Debugging.w(TAG(), "Hints already shown.");
			return;
		}
		deselectCard();
		for (Stack stack : _tableaus) {
			Card card = stack.getFirstFaceUpCard();
			while (card != null) {
				if (checkCardForNextPlay(card) && cardsInSequence(card)
						&& !cardHintAlreadyExists(card)) {
					card.enableHint();
					mHintCards.add(card);
					break;
				}
				card = getLastCardInSequence(card);
			}
			if (mHintCards.size() == 3) {
				break;
			}
		}
		if (mHintCards.size() < 3) {
			Stack stack = getNextStockStack();
			if (stack != null) {
				stack.topCard.enableHint();
				mHintCards.add(stack.topCard);
			}
		}
	}

	/**
	 * Fills waste stacks in list order; null when all are full.
	 */
	private Stack getNextWasteStack() {
		for (Stack stack : _wasteHolder) {
			if (!stack.isFull()) {
				return stack;
			}
		}
		return null;
	}

	/**
	 * Deals come from the end of the list, so this returns the last non-empty stock stack.
	 */
	Stack getNextStockStack() {
		for (int i = _stockHolder.size() - 1; i >= 0; --i) {
			Stack stack = _stockHolder.get(i);
			if (!stack.isEmpty()) {
				return stack;
			}
		}
		return null;
	}

	Stack getAvailableStockStack() {
		for (Stack stack : _stockHolder) {
			if (!stack.isFull()) {
				return stack;
			}
		}
		return null;
	}

	/**
	 * Compares rank and suit, not identity, so two equal cards from separate deck copies are not
	 * both hinted.
	 */
	private boolean cardHintAlreadyExists(Card card) {
		for (Card hintCard : mHintCards) {
			if (hintCard.rank == card.rank && hintCard.suit == card.suit) {
				return true;
			}
		}
		return false;
	}

	@Override public void clearCardHints() {
		Debugging.d(TAG(), "clearCardHints()");
		for (Card card : mHintCards) {
			card.clearHint();
		}
		mHintCards.clear();
	}

	/**
	 * Sends the bottom card of each non-empty stock stack, then of each tableau stack, to
	 * doAutoplayHack.
	 */
	@Override public void winHackPressed() {
		for (Stack stack : _stockHolder) {
			if (!stack.isEmpty()) {
				doAutoplayHack(stack.bottomCard);
			}
		}
		for (Stack stack : _tableaus) {
			if (!stack.isEmpty()) {
				doAutoplayHack(stack.bottomCard);
			}
		}
	}

	/**
	 * Move, score and dealpoint counters go up even when no waste stack is free and nothing moves.
	 */
	private void doAutoplayHack(Card card) {
		Stack wasteStack = getNextWasteStack();
		if (wasteStack != null) {
			moveCard(card, wasteStack, Card.CARDCLASS_FACE_UP, 0, true);
		}
		deselectCard();
		addCardMove();
		addCardToScore();
		addCardToDealpoints();
	}

}
