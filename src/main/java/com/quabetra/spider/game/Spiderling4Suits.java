/*
 * A solitaire game on eight tableau columns. layoutGame builds the tableau, stock and waste
 * stacks, and initialDeal fills them from the deck. The drag, tap, hint and tap-to-play overrides
 * share one placement rule: a card may go onto an empty column, or onto a top card for which
 * isKingHigherThan holds against it. Suit only changes the score and which destination is
 * preferred. Moves call undoSave before changing any stack and addCardMove after, and moves onto
 * cards or from the stock register mCheckDisgard to run when animations finish. The inner
 * SelectSuit option row stores the player's chosen suits as a comma list under a preference key
 * that depends on the game type.
 */
package com.quabetra.spider.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.spider.Constants;
import com.quabetra.spider.AdapterItem;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.IValidation;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.fragments.Message;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.view.GameBoard;

public class Spiderling4Suits extends AbsSpider
{
  @Override
  protected String TAG() { return "Spiderling4Suits"; }

  /**
   * This value is also the suffix of the suit-selection preference key that SelectSuit reads and
   * writes.
   */
  @Override
  public int getGameType() { return Constants.GAME_SPIDERLING4SUITS; }

  /********************************************************************************************************
          layout and deal methods
  ********************************************************************************************************/

  @Override
  public void layoutGame()
  {
    Debugging.d(TAG(), "layoutGame()");

    GameBoard gameBoard = QuabetraApp.getGameBoard();
    Context context = gameBoard.getContext();
    // All views, stack lists and the stack ID counter are reset, so calling this again rebuilds
    // the board rather than adding to it.
    gameBoard.removeAllViews();

    _tableaus.clear();
    _stockHolder.clear();
    _wasteHolder.clear();
    stacks.clear();
    nextStackID = 0;

    tapToPlay = isTapToPlayEnabled();

    // Eight tableau columns, each showing a blank placeholder when empty.
    for (int x = 0; x < 8; x++)
    {
      Stack stack = createStackWithPlaceholder(context, Placeholder.PLACEHOLDER_BLANK);
      _tableaus.add(stack);
    }

    // Three stock stacks with zero vertical offsets, so each draws as a single pile, and with
    // autoFlip off, unlike the columns. A fullNumCards of 8 equals the column count, so one stock
    // stack covers one card per column.
    for (int x = 0; x < 3; x++)
    {
      Stack stack = createStackWithPlaceholder(context, Placeholder.PLACEHOLDER_NONE);
      stack.faceUpDisplaceY = 0;
      stack.faceDownDisplaceY = 0;
      stack.autoFlip = false;
      stack.fullNumCards = 8;
      _stockHolder.add(stack);
    }

    // Four waste stacks with the same flat layout; only the first shows the X placeholder, and
    // each has fullNumCards of 13 rather than the stock's 8.
    for (int x = 0; x < 4; x++)
    {
      Stack stack = createStackWithPlaceholder(context, x == 0 ? Placeholder.PLACEHOLDER_X : Placeholder.PLACEHOLDER_NONE);
      stack.faceUpDisplaceY = 0;
      stack.faceDownDisplaceY = 0;
      stack.autoFlip = false;
      stack.fullNumCards = 13;
      _wasteHolder.add(stack);
    }

    // Positions are set only after all fifteen stacks exist.
    setStackPositions(false);
  }

  @Override
  protected void initialDeal()
  {
    Debugging.d(TAG(), "initialDeal()");

    // Without a deck, the deal is abandoned before any sound, score or listener change.
    if (deck == null)
    {
      Debugging.e(TAG(), "initialDeal(), deck == null");
      return;
    }

    Utils.playSound(R.raw.newhand);

    // numCards is the stagger slot for each dealt card: with animation on, the cards get 1, 2 and
    // so on up to 28 for the last tableau card; with it off, every card gets 0.
    int numCards = 1;
    boolean anim = Preferences.isDealAnimationEnabled();
    // Columns 0 to 3 get four cards each and columns 4 to 7 get three each, 28 in all, filled one
    // column at a time.
    for (int x = 0; x < 4; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(0);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 4; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(1);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 4; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(2);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 4; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(3);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 3; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(4);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 3; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(5);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 3; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(6);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }
    for (int x = 0; x < 3; x++)
    {
      Card card = deck.drawTopCard();
      Stack stack = _tableaus.get(7);
      addCardToStack(card, stack, anim ? numCards++ : 0);
    }

    // Every remaining card goes to the stock with no animation. A 52-card deck would leave 24
    // cards, exactly filling three stock stacks of 8.
    for (Card card = deck.drawTopCard(); card != null; card = deck.drawTopCard())
    {
      Stack stack = getAvailableStockStack();
      stack.addCard(card, false);
    }

    subtractDecksFromScore(1);

    updateStatusBar();

    // With animation, flipping waits for mDealComplete. Without it, the columns are flipped now
    // and the flip-complete handler is called directly, since no animation will end.
    if (anim)
      QuabetraApp.addAnimationCompleteListener(mDealComplete);
    else
    {
      doStackAutoFlip();
      mFlipComplete.onAnimationComplete();
    }
  }

  /********************************************************************************************************
          game logic methods
  ********************************************************************************************************/

  @Override
  public boolean canBeginDrag(Card card)
  {
    // No drag may start while any animation runs, or from a stock or waste stack.
    if (QuabetraApp.isAnimating())
      return false;

    if (card == null)
      return false;

    if (card.stack == null)
      return false;

    if (_stockHolder.contains(card.stack))
      return false;
    if (_wasteHolder.contains(card.stack))
      return false;

    // Face-down cards never drag and a top card always can. A card with others above it drags only
    // if cardsInSequence accepts the run starting from it.
    return card.face == Card.CARDCLASS_FACE_DOWN ? false : card.nextCard == null ? true : cardsInSequence(card);
  }

  @Override
  public boolean canDropCard(Card card, Stack destStack)
  {
    Debugging.e(TAG(), "canDropCard, card=" + card + ", destStack=" + destStack);

    // card.stack must be non-null here. Only tableau columns accept a drop: an empty one takes any
    // card, and otherwise the top card must pass isKingHigherThan against the dragged card. Suit
    // is not checked, and a drop back onto the card's own stack is refused.
    if (card == null)
      return false;
    if (card.stack.equals(destStack))
      return false;
    Stack stack = null;
    if (_tableaus.contains(destStack) && destStack.isEmpty())
      stack = destStack;
    else if (_tableaus.contains(destStack) && destStack.topCard != null && destStack.topCard.isKingHigherThan(card))
      stack = destStack;
    return stack != null ? true : false;
  }

  /********************************************************************************************************
          card tap methods
  ********************************************************************************************************/

  @Override
  protected void touchOnTableau(Stack stack, Card card)
  {
    // prevCard is the card beneath the selection. If it is face up, matches the selection's suit
    // and passes isKingHigherThan against it, moving the selection away splits a scored same-suit
    // link, so the score is reduced first.
    Card prevCard = selectedCard != null ? selectedCard.stack.getPreviousCard(selectedCard) : null;
    // An empty column accepts the selection whatever its rank; with nothing selected, the tap only
    // clears selection.
    if (stack.isEmpty())
    {
      if (selectedCard != null)
      {
        // undoSave must run before any stack changes so that undo restores the layout from before
        // the move.
        undoSave();
        if (prevCard != null && prevCard.face == Card.CARDCLASS_FACE_UP && prevCard.isSameSuitAs(selectedCard) && prevCard.isKingHigherThan(selectedCard))
          subtractCardFromScore();
        moveSelectedCardToStack(stack);
        addCardMove();
      }
      else
        deselectCard();
    }
    else if (card != null && card.face == Card.CARDCLASS_FACE_DOWN)
      deselectCard();
    else if (selectedCard != null && stack.topCard.isKingHigherThan(selectedCard))
    {
      undoSave();
      if (prevCard != null && prevCard.face == Card.CARDCLASS_FACE_UP && prevCard.isSameSuitAs(selectedCard) && prevCard.isKingHigherThan(selectedCard))
        subtractCardFromScore();
      if (selectedCard.isSameSuitAs(stack.topCard))
        addCardToScore();
      moveSelectedCardToStack(stack);
      addCardMove();
      QuabetraApp.addAnimationCompleteListener(mCheckDisgard);
    }
    else if (card == null)
    {
      // dont' select the card
    }
    else if (card.nextCard == null)
      selectCard(card);
    else if (cardsInSequence(card))
      selectCard(card);
    else
      deselectCard();
  }

  @Override
  protected void touchOnStock()
  {
    // A null stock stack means the tap does nothing: no deselect, no undo entry and no move count.
    Stack stack = getNextStockStack();
    if (stack == null)
      return;
    deselectCard();
    undoSave();

    /**
     * instead of drawing the cards immediately, we schedule each card to draw one at
     * a time.  this gives us a rather nice visual effect :P
     */
    Utils.playSound(R.raw.draw);

    // Cards leave the stock bottom card first, one per column in _tableaus order. Each is flipped
    // face up and gets a delay 10 longer than the last: 10, 20, up to 80 across eight columns. The
    // loop stops early if the stack runs out.
    int duration = 10;
    Card card = stack.bottomCard;
    Card nextCard = card.nextCard;
    for (Stack tableau : _tableaus)
    {
      if (card == null)
        break;
      card.flipAnimatedFromLeftToFace(Card.CARDCLASS_FACE_UP);
      tableau.addCardWithDuration(card, duration);
      duration += 10;
      // nextCard was saved before card was added to a column, so the walk never depends on card's
      // links after it has moved.
      Card afterNext = nextCard != null ? nextCard.nextCard : null;
      card = nextCard;
      nextCard = afterNext;
    }

    QuabetraApp.addAnimationCompleteListener(mCheckDisgard);
    addCardMove();
  }

  /********************************************************************************************************
          hint methods
  ********************************************************************************************************/

  @Override
  protected boolean checkCardForNextPlay(Card card)
  {
    // Reports whether the card has any destination, using the same ranking as doTapToPlay without
    // the tried-list filter, so hints and taps agree.
    if (card == null)
      return false;
    Stack stack = null;
    for (Stack tableau : _tableaus)
    {
      if (tableau.topCard == null)
        continue;
      // Same-suit targets beat other targets, and a longer getNumCardsInSequence breaks ties
      // within a kind. For example, with three passing tops A, B and C where only B matches the
      // card's suit: A is taken first, B replaces it, and C cannot displace B however long its
      // run.
      if (card.isSameSuitAs(tableau.topCard) && tableau.topCard.isKingHigherThan(card))
      {
        if (stack == null || card.isSameSuitAs(stack.topCard) == false)
          stack = tableau;
        else if (getNumCardsInSequence(tableau) > getNumCardsInSequence(stack))
          stack = tableau;
      }
      else if (tableau.topCard.isKingHigherThan(card))
      {
        if (stack == null || (card.isSameSuitAs(stack.topCard) == false && getNumCardsInSequence(tableau) > getNumCardsInSequence(stack)))
          stack = tableau;
      }
    }
    // An empty column is the last resort, tried only when no top card qualifies.
    if (stack == null)
    {
      for (Stack tableau : _tableaus)
      {
        if (!tableau.isEmpty())
          continue;
        stack = tableau;
        break;
      }
    }
    return stack != null ? true : false;
  }

  /********************************************************************************************************
          tap to play methods
  ********************************************************************************************************/

  @Override
  public boolean doTapToPlay()
  {
    // mPreviousSelections holds the top cards of columns already used by earlier taps, so repeated
    // taps cycle through the remaining candidates.
    if (selectedCard == null)
      return false;
    Stack stack = null;
    for (Stack tableau : _tableaus)
    {
      if (tableau.topCard == null)
        continue;
      if (mPreviousSelections.contains(tableau.topCard))
        continue;
      if (selectedCard.isSameSuitAs(tableau.topCard) && tableau.topCard.isKingHigherThan(selectedCard))
      {
        if (stack == null || selectedCard.isSameSuitAs(stack.topCard) == false)
          stack = tableau;
        else if (getNumCardsInSequence(tableau) > getNumCardsInSequence(stack))
          stack = tableau;
      }
      else if (tableau.topCard.isKingHigherThan(selectedCard))
      {
        if (stack == null || (selectedCard.isSameSuitAs(stack.topCard) == false && getNumCardsInSequence(tableau) > getNumCardsInSequence(stack)))
          stack = tableau;
      }
    }
    if (stack == null)
    {
      for (Stack tableau : _tableaus)
      {
        if (!tableau.isEmpty())
          continue;
        stack = tableau;
        break;
      }
    }
    if (stack != null)
    {
      // touchOnTableau performs the move with its scoring and undo handling. For an empty column,
      // topCard is null and its empty-column branch runs.
      mPreviousSelections.add(stack.topCard);
      touchOnTableau(stack, stack.topCard);
      return true;
    }
    // When every candidate has been tried, the list is cleared and the search runs once more. That
    // call cannot recurse again, because the list stays empty unless it finds a move.
    if (mPreviousSelections.isEmpty() == false)
    {
      mPreviousSelections.clear();
      return doTapToPlay();
    }
    // No destination exists at all, so the card plays its no-move animation.
    selectedCard.noMoveAnimation();
    return false;
  }

  /********************************************************************************************************
          option methods
  ********************************************************************************************************/

  class SelectSuit implements AdapterItem, IValidation
  {
    /**
     * The four views map to the stored suit codes 1, 4, 2 and 3. A chosen view is fully opaque and
     * an unchosen one is dimmed to 0.4; alpha is the only record of the choice.
     */
    private View mView;
    private ImageView mSuit1;
    private ImageView mSuit2;
    private ImageView mSuit3;
    private ImageView mSuit4;
    /**
     * The exact number of suits the player must pick.
     */
    private int mSuits;
    private String mDefSetting;

    /**
     * Defaults list codes in view order, so 2 suits lights views 1 and 2. Counts outside 1 to 3
     * leave mDefSetting null.
     */
    SelectSuit(int suits)
    {
      mSuits = suits;
      switch (mSuits)
      {
        case 1:
          mDefSetting = "1";
          break;
        case 2:
          mDefSetting = "1,4";
          break;
        case 3:
          mDefSetting = "1,4,2";
          break;
      }
    }

    @Override
    public View getView(View convertView, ViewGroup parent)
    {
      // The view is inflated once and cached; convertView is ignored, and later calls return the
      // same view with its current choices.
      if (mView == null)
      {
        String defSetting = Utils.getSimplePref("prefSelectedSuits" + getGameType(), mDefSetting);

        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pref_selectedsuits, null);
        mSuit1 = mView.findViewById(R.id.selectsuit_1);
        mSuit2 = mView.findViewById(R.id.selectsuit_2);
        mSuit3 = mView.findViewById(R.id.selectsuit_3);
        mSuit4 = mView.findViewById(R.id.selectsuit_4);

        ((TextView)mView.findViewById(R.id.text)).setTypeface(FontHelper.getHelveticaNeueRegular());

        mSuit1.setAlpha(0.4f);
        mSuit2.setAlpha(0.4f);
        mSuit3.setAlpha(0.4f);
        mSuit4.setAlpha(0.4f);

        // Codes outside 1 to 4 match no case and light no view.
        String[] suits = defSetting.split(",");
        for (String suit : suits)
        {
          switch (suit)
          {
            case "1":
              mSuit1.setAlpha(1f);
              break;
            case "2":
              mSuit3.setAlpha(1f);
              break;
            case "3":
              mSuit4.setAlpha(1f);
              break;
            case "4":
              mSuit2.setAlpha(1f);
              break;
          }
        }

        // findViewById on a view whose own id matches returns that view, so each listener lands on
        // its suit image. A tap toggles between 1 and 0.4 with no count check; the count is
        // enforced in isValid.
        mSuit1.findViewById(R.id.selectsuit_1).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            if (mSuit1.getAlpha() == 1f)
              mSuit1.setAlpha(0.4f);
            else
              mSuit1.setAlpha(1f);
            Utils.bounceView(mSuit1);
          }
        });
        mSuit2.findViewById(R.id.selectsuit_2).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            if (mSuit2.getAlpha() == 1f)
              mSuit2.setAlpha(0.4f);
            else
              mSuit2.setAlpha(1f);
            Utils.bounceView(mSuit2);
          }
        });
        mSuit3.findViewById(R.id.selectsuit_3).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            if (mSuit3.getAlpha() == 1f)
              mSuit3.setAlpha(0.4f);
            else
              mSuit3.setAlpha(1f);
            Utils.bounceView(mSuit3);
          }
        });
        mSuit4.findViewById(R.id.selectsuit_4).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            if (mSuit4.getAlpha() == 1f)
              mSuit4.setAlpha(0.4f);
            else
              mSuit4.setAlpha(1f);
            Utils.bounceView(mSuit4);
          }
        });
      }

      return mView;
    }

    @Override
    public boolean isValid()
    {
      // If the row was never shown, nothing could have changed, so validation passes without
      // saving.
      if (mView == null)
        return true;

      // The board's context must be an AppCompatActivity for the alert and the fragment manager.
      AppCompatActivity activity = (AppCompatActivity) QuabetraApp.getGameBoard().getContext();

      // Codes are appended in view order, so choosing views 1 and 3 gives "1,2". The fixed order
      // makes equal selections equal strings for the comparison below.
      StringBuilder strSettings = new StringBuilder();
      int chosenSuits = 0;

      if (mSuit1.getAlpha() == 1f)
      {
        chosenSuits++;
        if (strSettings.length() > 0)
          strSettings.append(",");
        strSettings.append("1");
      }
      if (mSuit2.getAlpha() == 1f)
      {
        chosenSuits++;
        if (strSettings.length() > 0)
          strSettings.append(",");
        strSettings.append("4");
      }
      if (mSuit3.getAlpha() == 1f)
      {
        chosenSuits++;
        if (strSettings.length() > 0)
          strSettings.append(",");
        strSettings.append("2");
      }
      if (mSuit4.getAlpha() == 1f)
      {
        chosenSuits++;
        if (strSettings.length() > 0)
          strSettings.append(",");
        strSettings.append("3");
      }

      // Too many or too few suits shows an alert and fails validation, leaving the stored choice
      // unchanged.
      if (chosenSuits != mSuits)
      {
        String message = mSuits == 1 ? "Please select only 1 suit." : mSuits == 2 ? "Please select only 2 suits." : mSuits == 3 ? "Please select only 3 suits." : "Please select only ";
        Utils.showAlertPopup(null, message, activity, null);
        return false;
      }

      String selSuits = strSettings.toString();
      String prevSuits = Utils.getSimplePref("prefSelectedSuits" + getGameType(), mDefSetting);
      // Because the defaults follow view order, an untouched 3-suit row rebuilds "1,4,2" and shows
      // no notice.
      if (selSuits.equals(prevSuits) == false)
      {
        Bundle bundle = new Bundle();
        bundle.putString("message", "Your suit selection will take effect when you start a new game");
        bundle.putInt("height", Utils.getDIP(200.0));
        Message message = new Message();
        message.setArguments(bundle);
        message.show(activity.getSupportFragmentManager(), "message");
      }

      // The choice is saved on every successful validation, whether or not it changed.
      Utils.setSimplePref("prefSelectedSuits" + getGameType(), strSettings.toString());
      return true;
    }
  }
}
