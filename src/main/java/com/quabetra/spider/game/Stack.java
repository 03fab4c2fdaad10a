package com.quabetra.spider.game;

import android.content.Context;
import android.graphics.Point;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.Preferences;

import org.xml.sax.Attributes;

/**
 * Cards form a singly linked chain from bottomCard through nextCard up to topCard. Each added card
 * also points back to this stack through its stack field.
 */
public class Stack
{
	private final static String TAG = "Stack";

	public Card topCard; 
	public Card bottomCard; 
	public int stackID;  // unique id for each Stack
	/**
	 * Zero means there is no capacity limit, so isFull never reports true.
	 */
	public int fullNumCards = 0;  

	public boolean autoFlip = true; // auto-flip the top card ?
	public boolean soundsEnabled = true;

	public Placeholder placeholder; 
	
	/**
	 * The gap to the next card depends on whether the card below it is face up or face down.
	 */
	public int faceDownDisplaceX = 0, faceUpDisplaceX = 0;  // offset of each card in the stack - same by default
	public int faceDownDisplaceY = DEFAULT_FACE_DOWN_DISPLACE_Y, faceUpDisplaceY = DEFAULT_FACE_UP_DISPLACE_Y;   // offset of each card in the stack


	/**
	 * The instance offsets copy these when a stack is built, so they must be set before stacks are
	 * created. Later changes leave existing stacks alone.
	 */
	public static int DEFAULT_FACE_DOWN_DISPLACE_Y;
	public static int DEFAULT_FACE_UP_DISPLACE_Y;


	public Point pos; // position of this Stack

	
	public boolean isRedealStack;
	public boolean isWasteStack;

	/**
	 * Reload the placeholder images for the current card set.
	 */

	public void updatePlaceholder(Context context)
	{
		if (this.placeholder != null)
		{
			this.placeholder.facesChanged(context, Preferences.getCardSet());
		}
	}
	
		/**
		 * Cards are written bottom to top, which is the order addCard(Attributes, Deck) restores
		 * them in when read back.
		 */
		public String toXmlElement() {
			StringBuilder n = new StringBuilder ();
			n.append("<stack");
			n.append(" id=\"" + stackID + "\"");
			n.append(">");  
			
			if (this.bottomCard != null) {
				Card tmpCard = this.bottomCard;
				while (tmpCard != null) {
					n.append(tmpCard.toXmlElement());
					tmpCard = tmpCard.nextCard;
				}
			}
			

			n.append("</stack>"); 
			return n.toString();
		}



	/**
	 * Only a face-up attribute flips the card; any other value leaves it as the deck gave it. A
	 * card the deck cannot supply is logged and skipped, so the stack comes out shorter.
	 */
	void addCard(Attributes attributes, Deck deck) {
		int suit = GameItem.getInt(attributes, "suit");  
		int rank = GameItem.getInt(attributes, "rank");  
		int face  = GameItem.getInt(attributes, "face");  

		
		Card card = deck.drawSpecificCardWithRank(suit, rank);
		
		if (card != null) {
			card.bringToFront();
			if (face == Card.CARDCLASS_FACE_UP) {
				card.flipToFace(Card.CARDCLASS_FACE_UP);
			}
			addCard(card);
		} else {
			Debugging.e(TAG, "addCard(), card==null, suit=" + suit  + ", rank=" + rank);
		}
	}
	
	@Override
	public String toString() {
		return "Stack:" + stackID;
	}

	/**
	 * Create a new Stack, initiated with an empty Placeholder (of the specified type).
	 */
	static Stack initWithPlaceholder(Context context, int type) {
		// The id starts at 0 and the position at the origin; callers assign both.
		Stack s = new Stack();
		
		s.placeholder = new Placeholder(context, type);
		s.placeholder.setStack(s);
		
		s.stackID = 0;
		s.pos = new Point(0, 0);
		
		if (type == Placeholder.PLACEHOLDER_REDEAL)
			s.isRedealStack = true;
		
		if (type == Placeholder.PLACEHOLDER_X) // waste placeholder
			s.isWasteStack = true;
		

		return s;
	}
	
	void addCard(Card card) {
		addCard(card, false);
	}

	void addCardWithDuration(final Card card, int delay) {
		if (card == null)
			return;
		
		// The duration is measured while the card is still in its old stack. The target point used
		// below is taken after the card is removed.
		final int duration = getNextTopCardMoveDuration(card);
		
		if (card.stack != null)
			card.stack.removeCard(card); // remove to the card from its stack
		
		// Clearing the link makes this card the end of the chain; cards that sat above it are not
		// carried along.
		card.nextCard = null;  

		if (this.isEmpty())
		{
			// add this card as bottom card 
			this.bottomCard = card;
			this.topCard = card;
			// With no delay the card is only linked in, not moved.
			if (delay > 0) {
				QuabetraApp.postRunnable(new Runnable() {
					@Override
					public void run() {
						// pos is read when the runnable runs, so a stack move in the meantime is
						// followed. The other branch uses the point fixed at add time.
						card.setPositionWithDuration(pos.x, pos.y, duration); // Should already have correct position, but might be out of sync

					}
				}, delay);
				
				
			}

			card.setStack(this);
		}
		else
		{
			final Point pt = getNextTopCardPosition();
			// put the card on top of the last card in this stack,  add to the next card... 
			
			if (delay > 0) {
				QuabetraApp.postRunnable(new Runnable() {
					@Override
					public void run() {
						card.setPositionWithDuration(pt.x, pt.y, duration); 
					}
				}, delay);
				
			}

			card.setStack(this);
			this.topCard.nextCard = card;	
			
			// move forward our topcard pointer
			this.topCard = card; 
		}
		card.bringToFront();
	}
	
	/**
	 * Places the card at once, without animation. It is raised only when addedToGui is true.
	 */
	void addCard(Card card, boolean addedToGui) {
		if (card == null)
			return;
		
		if (card.stack != null)
			card.stack.removeCard(card); // remove to the card from its stack
		
		card.nextCard = null;  
		if (this.isEmpty())
		{
			// add this card as bottom card 
			this.bottomCard = card;
			this.topCard = card;
			card.setPostion(this.pos);
			card.setStack(this);
		}
		else
		{
			Point pt = getNextTopCardPosition();
			// put the card on top of the last card in this stack,  add to the next card... 
			card.setPostion(pt.x, pt.y);
			card.setStack(this);
			this.topCard.nextCard = card;	
			
			// move forward our topcard pointer
			this.topCard = card; 
		}

		// must be on top of list ?
		if (addedToGui) {
			card.bringToFront();
		}
	}
	
	/**
	 * Detaches the card from this stack; the card below it becomes the new top card.
	 */
	private void removeCard(Card card) {
		// Removing the bottom card empties the stack and drops any cards above it too.
		if (card.equals(this.bottomCard))
		{
			// was the bottom card, our stack is now empty
			this.bottomCard = null;
			this.topCard = null;
			return;
		}
		else
		{
			Card pc = getPreviousCard(card);
			if (pc != null)
			{
				// make it the top card 
				this.topCard = pc;
				
				// set it visible (if it was invisible before)
				pc.setVisibility(android.view.View.VISIBLE);
				// Cutting here also detaches every card above the removed one. If the card is not
				// in the stack, the lookup yields the current top card and the links stay as they
				// were.
				pc.nextCard = null; // remove its neighbor, layout done automatically
			}
		}
		
		Debugging.d(TAG, "Stack: after remove count=" + this.getNumCardsWithFace(Card.CARDCLASS_FACE_EITHER) + ", ID=" + this.stackID);
	}

	void setPosition(int x, int y, boolean scale)
	{
		this.pos.x = x;
		this.pos.y = y;
		if (this.placeholder != null) {
			if (scale) {
				this.placeholder.scaleAndPosition(x, y);
			}
			else {
				this.placeholder.setX(x);
				this.placeholder.setY(y);
			}
		}

		if (this.isEmpty()) 
			return;

		// Each card's face sets the gap to the next card, and nothing is added after the last.
		// Example: pos y 20, face-down gap 5, face-up gap 15, and cards down, down, up land at y
		// 20, 25, 30.
		Card c = this.bottomCard;
		while (c != null)
		{
			if (scale) {
				c.scaleAndPosition(x, y);
			} else {
				c.setPostion(x, y);   // move the card if needed
			}
			
			if (c.nextCard != null) {
				if (c.face == Card.CARDCLASS_FACE_UP) {
					x += this.faceUpDisplaceX;                // change x,y for next card
					y += this.faceUpDisplaceY;
				} else {
					x += this.faceDownDisplaceX;
					y += this.faceDownDisplaceY;
				}
			}
			c = c.nextCard;
		}
	}
	
	/**
	 * Only face-up cards can be touched. The walk goes bottom to top, so the last hit is the card
	 * drawn on top.
	 */
	public Card getTouchedCard(int x, int y)
	{
		// the last matching face-up card from the bottom is the topmost one
		Card r = null;
		// start with bottom card
		Card c = bottomCard;
		
		while (c != null)
		{
			if (c.face == Card.CARDCLASS_FACE_UP) {
				if (c.contains(x, y)) {
					r = c;
				}
			}
			
			c = c.nextCard;
		}
		return r; // if nothing was found this is null
	}
	
	/**
	 * Tests only the placeholder area, not the fanned cards.
	 */
	public boolean contains(int x, int y) {
		if (this.placeholder != null)
			return this.placeholder.contains(x, y);
		
		return false;
	}
	
	public boolean intersects(Card otherCard) {
		if (this.bottomCard != null)
		{
			Card card = this.bottomCard;
		
			while (card != null)
			{
				if (card.intersects(otherCard))
					return true;
				
				card = card.nextCard;
			}
		}
		// Reached when no card overlaps, so the placeholder must be set.
		return this.placeholder.intersects(otherCard);
	}


	public boolean isEmpty() {
		if (this.bottomCard == null) 
			return true;
		return false;
	}
	
	boolean isFull() {
		if (this.fullNumCards == 0) return false;
		// Exact match only; a stack holding more than fullNumCards does not count as full.
		return this.getNumCardsWithFace(Card.CARDCLASS_FACE_EITHER) == this.fullNumCards ? true : false;
	}
	
	int getNumCardsWithFace(int face)
	{
		Card c = this.bottomCard;
		int count = 0;
		while (c != null)
		{
			if (face == Card.CARDCLASS_FACE_EITHER)     	count++;        // count all
			else if (c.face == face) 	count++;   // conditionally counting
			c = c.nextCard;
		}
		return count;
	}
	
	Card getFirstFaceUpCard() {
		Card card = this.bottomCard;
		
		if (card != null) {
			// a face-up king at the bottom yields no card
			if (card.face == Card.CARDCLASS_FACE_UP && card.rank == 13)
				return null;

			// Otherwise returns the lowest face-up card, or null when every card is face down.
			while (card != null) {
				if (card.face == Card.CARDCLASS_FACE_UP)
					return card;
				card = card.nextCard;
			}
		}
		return null;
	}
	
	/** There is only a one way link, from bottom-up. So finding the previous card would be cumbersome. */
	public Card getPreviousCard(Card cardToFind) {
		// cases without a real card in this stack
		if (this.bottomCard == null ) return null;  // no cards?
		// Returns null for an empty or one-card stack, the card itself when it is the bottom, and
		// the top card when cardToFind is not in the chain.
		if (this.bottomCard.nextCard == null ) return null; // only one card in the stack?

		// if it's the bottom card then return the card itself
		if (this.bottomCard.equals(cardToFind))
		{
			return cardToFind;
		}

		Card card = this.bottomCard;  // first card

		// loop through all cards and keep the previous one of the previous card as we go
		while (card.nextCard != null && !card.nextCard.equals(cardToFind))
		{
			card = card.nextCard; // move to the next card

			if (card == null)
				return null;			// shouldnt happen (one would think)
		}

		return card; // this is the card before
	}
	
	private Point getNextTopCardPosition() {
		int numFaceDown = this.getNumCardsWithFace(Card.CARDCLASS_FACE_DOWN);
		int numFaceUp = this.getNumCardsWithFace(Card.CARDCLASS_FACE_UP);
		
		// Counts all cards, so their order does not matter. Example: pos y 50, 3 face-down cards
		// at 10 and 2 face-up cards at 30 give y = 50 + 30 + 60 = 140.
		int x = this.pos.x + numFaceDown*this.faceDownDisplaceX + numFaceUp*this.faceUpDisplaceX;        // change x,y for next card
		int y = this.pos.y + numFaceDown*this.faceDownDisplaceY + numFaceUp*this.faceUpDisplaceY;
		
		return new Point(x,y);
	}
	
	private int getNextTopCardMoveDuration(Card card) {
		Point pt = getNextTopCardPosition();

		return card.getMoveDuration(pt.x, pt.y);
	}
	
	void doAutoFlip() {
		if (topCard == null) {
			Debugging.e(TAG, "doAutoFlip(), topCard == null");
			
			return;
		}
		
		if (this.autoFlip && !this.isEmpty()) {
			// flip it face up if it is not already
			if (topCard.face == Card.CARDCLASS_FACE_DOWN) {
				topCard.flipAnimatedFromLeftToFace(Card.CARDCLASS_FACE_UP);
			}
		}
	}

	public void clear() {
		// Only unlinks; the cards keep their own stack and nextCard references.
		this.bottomCard = null;
		this.topCard = null;
	}
}
