package com.quabetra.spider.game;

import android.content.Context;
import android.widget.Toast;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.view.GameBoard;

/**
 * Seven-column variant played with a single deck. The stock is split into four piles holding 3, 7,
 * 7 and 7 cards (24 in all), and four foundation piles each take one finished 13-card suit.
 */
public class Spiderette extends AbsSpider {
	
	protected String TAG(){
		return "Spiderette";
	}

	@Override
	public int getGameType() {
		return Constants.GAME_SPIDERETTE;
	}

	  @Override
	  public void layoutGame() {
		  Debugging.d(TAG(), "layoutGame()");
	    GameBoard gameBoard = QuabetraApp.getGameBoard();
	    Context context = gameBoard.getContext();

	    // Everything is cleared and nextStackID is reset, so calling layoutGame again rebuilds the
	    // board instead of stacking duplicates.
	    gameBoard.removeAllViews();
	    _tableaus.clear();
	    _stockHolder.clear();
	    _wasteHolder.clear();
	    stacks.clear();
	    nextStackID = 0;
	    
	      tapToPlay = isTapToPlayEnabled();

	    // Setup tableau stacks
	    for (int i = 0; i < 7; i++) {
	      // 7 piles
	      Stack stack = createStackWithPlaceholder(context, Placeholder.PLACEHOLDER_BLANK);
	      _tableaus.add(stack);
	    }
	    // Setup stock stacks
	    Stack stockHolder = createStackWithPlaceholder(context, Placeholder.PLACEHOLDER_NONE);  // one starting pile
	    // Stock piles draw flat, with no vertical offset, and never flip their own cards.
	    stockHolder.faceUpDisplaceY = 0;
	    stockHolder.faceDownDisplaceY = 0;
	    stockHolder.autoFlip = false;
	    stockHolder.fullNumCards = 3;
	    _stockHolder.add(stockHolder);

	    // 3 ending stockpiles
	    for (int i = 0; i < 3; i++) {
	      stockHolder = createStackWithPlaceholder(context, Placeholder.PLACEHOLDER_NONE);
	      stockHolder.faceUpDisplaceY = 0;
	      stockHolder.faceDownDisplaceY = 0;
	      stockHolder.autoFlip = false;
	      stockHolder.fullNumCards = 7;
	      _stockHolder.add(stockHolder);
	    }

	    // Setup waste stacks - one for each suit
	    for (int i = 0; i < 4; i++) {
	      // Only the first foundation shows the X placeholder, so the empty row reads as one
	      // target.
	      Stack wasteHolder = createStackWithPlaceholder(context, (i == 0) ? Placeholder.PLACEHOLDER_X : Placeholder.PLACEHOLDER_NONE);
	      wasteHolder.faceUpDisplaceY = 0;
	      wasteHolder.faceDownDisplaceY = 0;
	      wasteHolder.autoFlip = false;
	      wasteHolder.fullNumCards = 13;
	      _wasteHolder.add(wasteHolder);
	    }

	    // Positions are set only after every stack exists.
	    setStackPositions(false);
	  }
	  
	  protected void initialDeal(){
		  Debugging.d(TAG(), "initialDeal()");

		  // With no deck, nothing is dealt and no sound plays.
		  if (deck == null){
			  Debugging.e(TAG(), "initialDeal(), deck == null");
			  return;
		  }
			  
			Utils.playSound(R.raw.newhand);

		    // Deal delays step up by one per card when animating, otherwise all are zero
			boolean dealAnimate = Preferences.isDealAnimationEnabled();
		    // Columns get 1, 2, 3 ... 7 cards, 28 in all. When animated, the delays run from 1 for
		    // the first card to 28 for the last.
		    int delay = (dealAnimate) ? 1 : 0;

		    // first and second columns
		    Card card = deck.drawTopCard();
		    Stack stack = _tableaus.get(0);
		    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1 : 0;  
		    card = deck.drawTopCard();
		    stack = _tableaus.get(1);
		    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1 : 0;  
		    card = deck.drawTopCard();
		    stack = _tableaus.get(1);
		    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1 : 0;  
		    // 3rd column
		    for (int i=0; i<3; i++){
			    card = deck.drawTopCard();
			    stack = _tableaus.get(2);
			    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1: 0;
		    }
		    // 4th column
		    for (int i=0; i<4; i++){
			    card = deck.drawTopCard();
			    stack = _tableaus.get(3);
			    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1: 0;
		    }
		    // 5th column
		    for (int i=0; i<5; i++){
			    card = deck.drawTopCard();
			    stack = _tableaus.get(4);
			    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1: 0;
		    }
		    // 6th column
		    for (int i=0; i<6; i++){
			    card = deck.drawTopCard();
			    stack = _tableaus.get(5);
			    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1: 0;
		    }
		    // 7th column
		    for (int i=0; i<7; i++){
			    card = deck.drawTopCard();
			    stack = _tableaus.get(6);
			    addCardToStack(card, stack, delay); delay += (dealAnimate) ? 1: 0;
		    }

		    card = deck.drawTopCard();
		    // Everything left after the tableau deal goes into the stock piles.
		    while (card != null) {
		      getAvailableStockStack().addCard(card, false);
		      card = deck.drawTopCard();
		    }
		    
		    // One deck is only used for Spiderette but show "dealt" score
		    subtractDecksFromScore(1);

		    // refresh status bar
		    updateStatusBar();

		    // An animated deal defers the flip to the deal-complete listener. Otherwise the flip
		    // and its completion handler run right away.
		    if (dealAnimate){
		    	QuabetraApp.addAnimationCompleteListener(mDealComplete);
		    }else{
				doStackAutoFlip();
				mFlipComplete.onAnimationComplete();
		    }
	  }
	  
	  public boolean canBeginDrag(Card card) {
	    if (QuabetraApp.isAnimating())
	      return false;

	    // Face-down cards and cards on the foundations never move. A run below the card moves only
	    // if it is in sequence.
	    if (_wasteHolder.contains(card.stack) || card.face == Card.CARDCLASS_FACE_DOWN)
	      return false;

	    if (card.nextCard == null)
	      return true;  // last card on pile, allow it

	    // Make sure all cards are in order
	    return cardsInSequence(card);
	  }

	  public boolean canDropCard(final Card srcCard, final Stack destStack) {
		  Debugging.e(TAG(), "canDropCard, card=" + srcCard + ", destStack=" + destStack);
	    // Same stack
	    if (srcCard.stack.equals(destStack))
	      return false;

	    // If the tableau stack is empty, allow the move
	    Stack targetStack = _tableaus.contains(destStack) && destStack.isEmpty() ? destStack : null;
	    // Only tableau columns accept drops. An empty column takes any card; otherwise the top
	    // card must pass isKingHigherThan, and suit is not checked.
	    if (targetStack == null) {
	      // If the top card is next higher than the dragged card
	      targetStack = _tableaus.contains(destStack) && destStack.topCard != null && destStack.topCard.isKingHigherThan(srcCard) ? destStack : null;
	    }

	    return targetStack != null;
	  }

	  protected void touchOnTableau(Stack destStack, Card card){
		  // Captured before the move, while selectedCard still belongs to its old stack.
		  Card selectedCardPrevious = (selectedCard != null) ? selectedCard.stack.getPreviousCard(selectedCard) : null;

		if (destStack.isEmpty()){
			if (selectedCard != null){
				undoSave();
				// Leaving a face-up same-suit card it followed breaks a run and costs a point.
				if (selectedCardPrevious != null && selectedCardPrevious.face == Card.CARDCLASS_FACE_UP && selectedCardPrevious.isSameSuitAs(selectedCard) && selectedCardPrevious.isKingHigherThan(selectedCard))
					subtractCardFromScore();

				moveSelectedCardToStack(destStack);
				addCardMove();
			}else
				deselectCard();
		}else if (card != null){
			if (card.face == Card.CARDCLASS_FACE_DOWN){
				deselectCard();
			}else if (selectedCard != null && destStack.topCard.isKingHigherThan(selectedCard)){
				undoSave();
				if (selectedCardPrevious != null && selectedCardPrevious.face == Card.CARDCLASS_FACE_UP && selectedCardPrevious.isSameSuitAs(selectedCard) && selectedCardPrevious.isKingHigherThan(selectedCard)){
					subtractCardFromScore();
				}else if (selectedCard.isSameSuitAs(destStack.topCard)){
					addCardToScore();
				}

				moveSelectedCardToStack(destStack);
			      addCardMove();

			      QuabetraApp.addAnimationCompleteListener(mCheckDisgard);

			}else if (card.nextCard == null){
				// With no fitting selection, a touch selects the top card, or a deeper card whose
				// run is in sequence.
				selectCard(card);  // select the card on top of stack
			}else if (cardsInSequence(card)){
				selectCard(card);  // select lowest card if order is correct
			}else
				deselectCard();
		}
	}
	  
	  protected void touchOnStock(){
		  Stack stackStock = getNextStockStack();
		  // Null means every stock pile has been dealt.
		  if (stackStock == null)
			  return;
		  
		  // Disallow clicking if any column is empty
			for(Stack stack : _tableaus){
				if (stack.isEmpty()){ 
					Toast.makeText(QuabetraApp.getAppContext(), R.string.spider_stock_message, Toast.LENGTH_LONG).show();
					return;
				}
			}

			deselectCard();
      		undoSave();
		    Utils.playSound(R.raw.draw);

		    // Deals from the bottom of the pile, one card per column left to right. Delays are 10,
		    // 20 ... 70. The 3-card pile fills only the first three columns.
		    Card card = stackStock.bottomCard;  // get the next cards
			// Read ahead so the walk does not follow the card's links after it joins a column.
			Card nextCard = card.nextCard;  // get the next cards
		    int delay = 10;
			for(Stack stack : _tableaus){
			    if (card == null) break;
			    card.flipAnimatedFromLeftToFace(Card.CARDCLASS_FACE_UP);
			    stack.addCardWithDuration(card, delay); delay += 10;
			    card = nextCard;
				nextCard = (nextCard != null) ? nextCard.nextCard : nextCard;
			}
		    
		    addCardMove();
			
			QuabetraApp.addAnimationCompleteListener(mCheckDisgard);
	  }

	  /**
	   * A same-suit fit beats any other-suit fit. Within each group, the column with the longest
	   * run wins, and ties keep the leftmost. Empty columns are used only when no column fits.
	   */
	  public boolean doTapToPlay() {
		if (selectedCard == null)
			return false;
		
		// Tap to play is different from the suit and spiders games. Here we have
		// to keep track of a selection in case there is a tie.
		Stack selectedStack = null;
		for(Stack stack : _tableaus){
			// Skip columns that can't take the card or aren't a better target.
			if (stack.topCard == null ||
				((selectedCard.isSameSuitAs(stack.topCard) && stack.topCard.isKingHigherThan(selectedCard))
					? (selectedStack != null && selectedCard.isSameSuitAs(selectedStack.topCard) && getNumCardsInSequence(stack) <= getNumCardsInSequence(selectedStack))
					: (!stack.topCard.isKingHigherThan(selectedCard) || 
	    			(selectedStack != null && selectedCard.isSameSuitAs(selectedStack.topCard)) ||
	    			(selectedStack != null && getNumCardsInSequence(stack) <= getNumCardsInSequence(selectedStack))))){
	        	continue;
	    	}
	    	selectedStack = stack;
	    }
		if (selectedStack == null){
			for(Stack stack : _tableaus){
				if (stack.isEmpty()){
					selectedStack = stack;
					break;
				}
			}
		}
		if (selectedStack != null){
			touchOnTableau(selectedStack, selectedStack.topCard);
			return true;
		}else{
			// No valid plays.
			selectedCard.noMoveAnimation();
			return false;
		}
	  }

	/**
	 * Same choice as doTapToPlay, but nothing is moved. Returns true if any fitting or empty
	 * column exists.
	 */
	protected boolean checkCardForNextPlay(Card card) {
		if (card == null)
			return false;
		// Tap to play is different from the suit and spiders games. Here we have
		// to keep track of a selection in case there is a tie.
		Stack selectedStack = null;
		for(Stack stack : _tableaus){
			// Skip columns that can't take the card or aren't a better target.
			if (stack.topCard == null ||
					((card.isSameSuitAs(stack.topCard) && stack.topCard.isKingHigherThan(card))
						? (selectedStack != null && card.isSameSuitAs(selectedStack.topCard) && getNumCardsInSequence(stack) <= getNumCardsInSequence(selectedStack))
						: (!stack.topCard.isKingHigherThan(card) || 
			    		(selectedStack != null && card.isSameSuitAs(selectedStack.topCard)) ||
			    		(selectedStack != null && getNumCardsInSequence(stack) <= getNumCardsInSequence(selectedStack))))){
			        	continue;
			    	}
			    	selectedStack = stack;
		}
		if (selectedStack == null){
			for(Stack stack : _tableaus){
				if (stack.isEmpty()){
					selectedStack = stack;
					break;
				}
			}
		}
		return (selectedStack != null);
	}

	 public int getNumTableColumns(){
	  	 // Must match the seven tableaus built in layoutGame.
	  	 return 7;
	 }
	 
}
