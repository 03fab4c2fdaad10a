/*
 * Two-deck Spider game on ten columns. layoutGame builds the board's tableau, stock and waste
 * stacks, and initialDeal fills them from the deck. layoutGame must run first, because the deal
 * indexes into _tableaus. The sequence helpers walk a stack's linked cards through nextCard and
 * test each adjacent pair with isKingHigherThan plus a same-suit check. Spider1Suit, Spider2Suit
 * and Spider3Suit reuse all of this and change only the suit mapping.
 */
package com.quabetra.spider.game;

import android.content.Context;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.view.GameBoard;

public class Spider4Suit extends Spiderling4Suits {

    public Spider4Suit() {}

    @Override
    public int getGameType() {
        return Constants.GAME_SPIDER4SUIT;
    }

    @Override
    protected String TAG() {
        return "Spider4Suit";
    }


    @Override
    public int getNumDecks() {
        return 2;
    }

    @Override
    public int getNumTableColumns() {
        return 10;
    }

    @Override
    protected int getStackSpacing() {
        return Utils.getDIP(1.0);
    }

    @Override
    public void layoutGame() {
        Debugging.d(TAG(), "layoutGame()");
        GameBoard board = QuabetraApp.getGameBoard();
        Context ctx = board.getContext();
        // 0 equals Placeholder.PLACEHOLDER_NONE, so these stacks get a placeholder view with no
        // image.
        int noBlankPlaceholder = 0;     // if you pass PLACEHOLDER_BLANK causes blank placeholder in lists

        // Everything from an earlier layout is dropped first, so repeated calls do not pile new
        // views or stacks on top of the old ones.
        board.removeAllViews();
        _tableaus.clear();
        _stockHolder.clear();
        _wasteHolder.clear();
        stacks.clear();
        nextStackID = 0;

        // Read once per layout, so a changed Tap to Move setting takes effect at the next
        // layoutGame.
        tapToPlay = isTapToPlayEnabled();

        for (int i = 0; i < 10; i++) {
            _tableaus.add(createStackWithPlaceholder(ctx, Placeholder.PLACEHOLDER_BLANK));
        }

        // Five stock piles with zero vertical offsets, so their cards lie exactly on top of one
        // another.
        for (int i = 0; i < 5; i++) {
            Stack stack = createStackWithPlaceholder(ctx, noBlankPlaceholder);
            stack.faceUpDisplaceY = 0;
            stack.faceDownDisplaceY = 0;
            stack.autoFlip = false;
            stack.fullNumCards = 10;
            _stockHolder.add(stack);
        }

        // Eight waste piles, also flat. Only the first shows the blank placeholder; the others get
        // placeholders with no image.
        for (int i = 0; i < 8; i++) {
            Stack stack = createStackWithPlaceholder(ctx, (i == 0) ? Placeholder.PLACEHOLDER_BLANK : noBlankPlaceholder);
            stack.faceUpDisplaceY = 0;
            stack.faceDownDisplaceY = 0;
            stack.autoFlip = false;
            stack.fullNumCards = 13;
            _wasteHolder.add(stack);
        }

        setStackPositions(false);
    }

    @Override
    protected void initialDeal() {
        Debugging.d(TAG(), "initialDeal()");

        // Without a deck nothing is dealt and the board keeps its empty stacks.
        if (deck == null) {
            Debugging.e(TAG(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.newhand);

        // animSeq counts every tableau card, so with animation on the 54 cards get orders 1 to 54
        // in deal order; with it off each gets 0.
        int animSeq = 0;
        boolean anim = Preferences.isDealAnimationEnabled();
        int num;
        Card card;

        // Columns 0 to 3 receive six cards each and columns 4 to 9 five each: 24 + 30 = 54 cards,
        // all drawn from the top of the deck.
        for (num = 0; num < 6; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(0);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 6; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(1);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 6; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(2);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 6; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(3);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 5; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(4);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 5; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(5);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 5; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(6);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 5; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(7);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 5; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(8);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        for (num = 0; num < 5; num++) {
            card = deck.drawTopCard();
            Stack stack = _tableaus.get(9);
            if (anim) {
                animSeq++;
            }
            addCardToStack(card, stack, (anim ? animSeq : 0));
        }

        // Every card left after the tableau deal goes to the stock through getAvailableStockStack.
        // For example, 104 cards leave 50, enough for five piles of 10.
        card = deck.drawTopCard();
        while (card != null) {
            Stack stack = getAvailableStockStack();
            stack.addCard(card, false);
            card = deck.drawTopCard();
        }

        subtractDecksFromScore(2);
        updateStatusBar();

        // With animation on, the follow-up steps wait for mDealComplete. Without it, the auto-flip
        // and the flip-complete handler run at once.
        if (anim) {
            QuabetraApp.addAnimationCompleteListener(mDealComplete);

        }
        else {
            doStackAutoFlip();
            mFlipComplete.onAnimationComplete();
        }

    }

    /**
     * Counts qualifying links in the run that ends at the stack's top card. Each pair qualifies
     * when the earlier card is face up, passes isKingHigherThan and has the same suit; a failing
     * pair resets the count. Example: if the last four pairs qualify and the one before does not,
     * the result is 4, one less than the five cards in that run.
     */
    protected int getNumCardsInSequence(Stack stack) {
        if (stack == null) return 0;

        Card card = stack.bottomCard;
        Card lastCard = null;
        int num = 0;
        while (card != null) {
            if (lastCard != null && lastCard.face == Card.CARDCLASS_FACE_UP && lastCard.isKingHigherThan(card) && lastCard.suit == card.suit) {
                num++;
            }
            else {
                num = 0;
            }
            lastCard = card;
            card = card.nextCard;
        }
        return num;
    }

    /**
     * True only when every pair from card to the end of the stack passes the test; once a pair
     * fails, inSequence stays false. A lone card with no nextCard gives true.
     */
    protected boolean cardsInSequence(Card card) {
        if (card == null) return false;

        boolean inSequence = true;
        while (card.nextCard != null) {
            if (inSequence && card.isKingHigherThan(card.nextCard) && card.suit == card.nextCard.suit) {
                inSequence = true;
            }
            else {
                inSequence = false;
            }

            card = card.nextCard;                       // advance to next card
        }
        return inSequence;
    }

    // walks the same-suit run from card; returns the card after the first one that breaks it, or null at the end of the stack
    protected Card getLastCardInSequence(Card card) {
        if (card == null) return null;

        boolean inSequence = true;
        while (card != null && inSequence) {
            if (inSequence && card.isKingHigherThan(card.nextCard) && card.suit == card.nextCard.suit) {
                inSequence = true;
            }
            else {
                inSequence = false;
            }
            card = card.nextCard;                       // advance to next card
        }
        return card;
    }

}
