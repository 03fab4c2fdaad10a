/*
 * Holds a card deck as an ordered list rebuilt from a compact byte signature: each byte from 'A'
 * upward encodes a rank and one of four suit slots, and a space ends the list. reset turns the
 * signature into Card objects, passing each suit slot through the configurable suit mapping, and
 * createDeckSignature encodes the list back the same way. Dealing never removes cards.
 * topCardIndex marks the last undrawn card, so indexes 0..topCardIndex are still in the deck and
 * anything above it has been drawn. The draw, put-back and random-insert methods move cards and
 * that index together.
 */
package com.quabetra.spider.game;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.server.GetDealRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public abstract class Deck {
    protected byte[] mSignature;
    protected ArrayList<Card> mDeck;        // list of Card objects
    /**
     * Index of the last undrawn card in mDeck; -1 means nothing is left to draw.
     */
    protected int topCardIndex;
    protected int numCardDecks;
    /**
     * Suit codes given to the four signature slots. They are only read when reset builds cards, so
     * changing them has no effect on existing cards until the next reset.
     */
    private int mMapToClub, mMapToSpade, mMapToHeart, mMapToDiamond;

    public Deck() {
        mSignature = new byte[104];
        mDeck = new ArrayList<>();
        topCardIndex = -1;
        numCardDecks = 1;
        // suit codes: 1 = spade, 2 = club, 3 = diamond, 4 = heart
        mMapToClub = 2;
        mMapToSpade = 1;
        mMapToHeart = 4;
        mMapToDiamond = 3;
    }

    public void setSignature(Context c, String signature) {
        // Decodes first and then rebuilds, so mDeck follows the new signature; malformed Base64
        // makes Base64.decode throw IllegalArgumentException before anything changes.
        mSignature = Base64.decode (signature, Base64.DEFAULT);
        reset(c);
    }

    public boolean isEmpty() {
        return mDeck.isEmpty();
    }

    abstract public boolean isWinningDeal();
    abstract public boolean isMatchDeal();
    abstract public String toXmlElement();

    public void updateCardSet(Context ctx) {
        int idx = Preferences.getCardSet();
        Iterator<Card> it = mDeck.iterator();
        while (it.hasNext()) {
            Card card = it.next();
            card.facesChanged(ctx, idx);
        }
    }

    public void updateCardBack() {
        Iterator<Card> it = mDeck.iterator();
        while (it.hasNext()) {
            Card card = it.next();
            card.cardbackChanged();
        }
    }

    public void setSuitMapping(int club, int spade, int heart, int diamond) {
        mMapToClub = club;
        mMapToSpade = spade;
        mMapToHeart = heart;
        mMapToDiamond = diamond;
    }

    public int getMappedSuit(int suit) {
        int new_suit = 1;
        switch (suit) {
            case Card.CARDCLASS_SUIT_CLUB: new_suit = mMapToClub; break;
            case Card.CARDCLASS_SUIT_SPADE: new_suit = mMapToSpade; break;
            case Card.CARDCLASS_SUIT_HEART: new_suit = mMapToHeart; break;
            case Card.CARDCLASS_SUIT_DIAMOND: new_suit = mMapToDiamond; break;
        }
        return new_suit;
    }

    public int[] getSuitMapping() {
        // The order here (spade, heart, diamond, club) differs from the parameter order of
        // setSuitMapping (club, spade, heart, diamond).
        return new int[]{ mMapToSpade, mMapToHeart, mMapToDiamond, mMapToClub };
    }

    public String getSignatureAsString() {
        return new String(mSignature);
    }

    protected abstract String TAG();

    public void reset(Context c) {
        mDeck.clear();
        if (mSignature == null) {
            if (Debugging.Enabled) Log.e(TAG(), "signature is null!");
            return;
        }

        Card card;
        int i = 0;
        int idx = Preferences.getCardSet();
        for (byte ch : mSignature) {
            // A space ends the used part of the signature; any bytes after it are ignored.
            if (ch == ' ') break;
            // Example: byte 'F' gives position 5, so rank 5/4+1 = 2 and slot 5%4 = 1, which takes
            // mMapToSpade.
            int ch_position = ch - 'A';
            int rank = (ch_position/4)+1;
            int suit = ch_position % 4;
            switch (suit) {
                case  0: suit = mMapToClub; break;
                case  1: suit = mMapToSpade; break;
                case  2: suit = mMapToHeart; break;
                case  3: suit = mMapToDiamond; break;
            }
            card = new Card(c, rank, suit, idx);
            card.setID(++i);
            mDeck.add(card);
        }
        topCardIndex = mDeck.size()-1;
    }

    /**
     * Encodes every card in list order, drawn ones included; slots past the last card are filled
     * with spaces so reset stops there.
     */
    public byte[] createDeckSignature() {
        byte[] buf = new byte[104];
        for (int i=0; i < buf.length; i++) {
            if (i < mDeck.size()) {
                Card card = mDeck.get(i);
                int val = 0;
                switch (card.suit) {
                    case Card.CARDCLASS_SUIT_SPADE: val = 1; break;
                    case Card.CARDCLASS_SUIT_HEART: val = 2; break;
                    case Card.CARDCLASS_SUIT_DIAMOND: val = 3; break;
                    case Card.CARDCLASS_SUIT_CLUB: val = 0; break;
                    default:      val = 5; break;
                }
                // Example: rank 2 with suit spade gives 'A' + 1*4 + 1 = 'F'.
                buf[i] = (byte)('A' + (card.rank - 1) * 4 + val);
            }
            else buf[i] = 32;
        }
        return buf;
    }

    public Card drawTopCard() {
        if (topCardIndex < 0) return null;
        Card card = mDeck.get(topCardIndex);
        // The card stays in mDeck and only the index moves, so getNumberCardsInDeck still counts
        // it.
        topCardIndex--;
        return card;
    }

    public int getNumberCardsInDeck() {
        return mDeck.size();
    }

    public Card getCardByIndex(int idx) {
        if (idx < 0 || idx >= mDeck.size()) return null;
        return mDeck.get(idx);
    }

    /**
     * Searches the whole list, drawn cards included, and returns the first match in list order.
     */
    public Card findSpecificCardWithRank(int suit, int rank) {
        Iterator<Card> it = mDeck.iterator();
        while (it.hasNext()) {
            Card card = it.next();
            if (card.rank == rank && card.suit == suit)
                return card;
        }
        return null;
    }

    public Card drawSpecificCardWithRank(int suit, int rank) {
        if (topCardIndex < 0) return null;
        boolean foundIt = false;
        int i = topCardIndex;
        Card card = null;
        while (i >= 0 && !foundIt) {
            card = mDeck.get(i);
            if (card.rank == rank && card.suit == suit) {
                foundIt = true;
            }
            else
                i--;
        }
        if (!foundIt) return null;
        // Moving the match to the end puts it above the top index with the drawn cards. Example:
        // five undrawn cards (top 4) with the match at index 2; cards 3 and 4 slide to 2 and 3,
        // the match lands at 4, and topCardIndex becomes 3, so 0..3 are still the undrawn ones.
        mDeck.remove(i);        // remove from where we found it
        mDeck.add(card);
        topCardIndex--;
        return card;
    }

    public void putCardOnBottom(Card card) {
        if (topCardIndex < 0) return;
        mDeck.remove(card);
        mDeck.add(0, card);
        topCardIndex++;
    }

    public void putCardRandomIntoDeck(Card card) {
        if (topCardIndex < 0) return;
        mDeck.remove(card);
        Random rand = new Random();
        // pos ranges over 0..topCardIndex, so after the insert and the increment the card sits
        // inside the undrawn range.
        int pos = rand.nextInt(topCardIndex + 1);
        mDeck.add(pos, card);
        topCardIndex++;
    }

    public void shuffle() {
        // Reorders the whole list, drawn cards included, and leaves topCardIndex as it was.
        Collections.shuffle(mDeck);
    }

    public int getShortestWinningTime() {
        return 0;
    }
    public int getFewestWinningMoves() {
        return 0;
    }
    public int getHighestWinningScore() {
        return 0;
    }
    public int getHighestWinningAltScore() {
        return 0;
    }
    public int getDealId() {
        return 0;
    }
    public void updateDealStats(GetDealRecord dealRecord) {}
}
