/*
 * Holds one card drag's state: the grabbed card, an offset, the card's start position, and flags
 * for whether the drag has begun and whether it is a deal gesture.
 */
package com.quabetra.spider.helper;

import com.quabetra.spider.game.Card;

import java.util.List;

public class DragInfo {

	public Card card;
	public List<Card> cards;
	public int dx;
	public int dy;
	public int cardOriginalX;
	public int cardOriginalY;
	public boolean started;
	public boolean dealGesture;
	
	public DragInfo() {
		card = null;
		cards = null;
		dx = 0;
		dy = 0;
		cardOriginalX = 0;
		cardOriginalY = 0;
		started = false;
		dealGesture = false;
	}
	
	public DragInfo(Card c, int aDx, int aDy, int origX, int origY, boolean isDealGesture) {
		cards = null;
		card = c;
		// c must not be null, since initializeDrag is called on it before any field but cards is
		// set.
		card.initializeDrag();
		dx = aDx;
		dy = aDy;
		cardOriginalX = origX;
		cardOriginalY = origY;
		started = false;
		dealGesture = isDealGesture;
	}

}
