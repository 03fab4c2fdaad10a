/*
 * Provides a deck whose deal is kept only as a signature. Built from a game, it fills numCardDecks
 * sets of cards, shuffles them, records the signature and empties the card list. Built from XML
 * attributes, it reads numCardDecks. toXmlElement writes the count as an attribute and the
 * signature as Base64 text, and the deal reports itself as neither a winning nor a match deal.
 */
package com.quabetra.spider.data;

import android.content.Context;
import android.util.Base64;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.game.Card;
import com.quabetra.spider.game.Deck;
import com.quabetra.spider.game.Game;

import org.xml.sax.Attributes;

public class RandomDeal extends Deck {

	//=======================================================================
	// constructor from XML attributes
	//-----------------------------------------------------------------------
	public RandomDeal (Attributes attr)
	{
		numCardDecks = GameItem.getInt(attr, "numCardDecks");
	}
	
	//=======================================================================
	// constructor from game
	//-----------------------------------------------------------------------
	public RandomDeal(Context ctx, Game g)
	{
		numCardDecks = g.getNumDecks();
		randomizeDeck(ctx);
	}

	@Override
	public String toXmlElement()
	{
		String sItemNumCardDecks = " numCardDecks=\"" + numCardDecks + "\"";
		String sRandomDeal = "<randomdeal" + sItemNumCardDecks + ">"
		+ Base64.encodeToString(mSignature, android.util.Base64.DEFAULT)
		+ "</randomdeal>";
		return sRandomDeal;
	}

	private void randomizeDeck(Context ctx)
	{
		Debugging.d(TAG(), "randomize52Cards");
		mDeck.clear();
		for(int deckindex=0;deckindex<numCardDecks;deckindex++)
		{
			// Suits run 1 to 4 and ranks 1 to 13, giving 52 cards per deck, so a two-deck game
			// gets 104 cards before shuffling.
			for(int i = 1; i < 5; ++i)
			{
				for(int k = 1; k < 14; ++k)
				{
					mDeck.add(new Card(ctx, k, i, -1));
				}
			}
		}
		shuffle();
		mSignature=createDeckSignature();
		// The card list is cleared once the signature is taken, so only mSignature carries the
		// deal afterwards.
		mDeck.clear();

	}
	
	
    @Override
	protected String TAG() {
		return "RandomDeal";
	}

	@Override
	public boolean isWinningDeal() {
		return false;
	}

	@Override
	public boolean isMatchDeal() {
		return false;
	}
}
