package com.quabetra.spider.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quabetra.spider.AppTestBase;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class WinningDealTest extends AppTestBase {
    @Test
    public void aRecordGivesTheDealItsFiguresAndItsSignatureTheCards() {
        byte[] signature = new byte[104];
        Arrays.fill(signature, (byte) ' '); // a space ends the deck
        signature[0] = 'A'; // 'A' + (rank - 1) * 4 + suit (club 0, spade 1, heart 2, diamond 3): ace of clubs
        signature[1] = 'F'; // two of spades
        signature[2] = 'G'; // two of hearts
        signature[3] = 't'; // king of diamonds
        // The record is 138 bytes: a short, the deal id, the 104-byte signature, then seven ints.
        WinningDeal deal = WinningDeal.fromByteArray(ByteBuffer.allocate(138).putShort((short) 1).putInt(510007).put(signature)
                .putInt(12).putInt(30).putInt(4).putInt(650).putInt(125).putInt(250).putInt(71).array());
        assertEquals(510007, deal.getDealId());
        assertEquals("650 125 250", deal.getHighestWinningScore() + " " + deal.getFewestWinningMoves() + " " + deal.getShortestWinningTime());
        // 520 + 100 + 200 = 820.
        assertEquals(520 + 25000 / 250 + 25000 / 125, deal.getHighestWinningAltScore()); // not in the record: from time and moves

        deal.reset(launch()); // the cards join the game board
        StringBuilder cards = new StringBuilder();
        // The first space ends the deck, so only four cards are read.
        for (int i = 0; i < deal.getNumberCardsInDeck(); i++) {
            cards.append(deal.getCardByIndex(i).rank).append('/').append(deal.getCardByIndex(i).suit).append(' ');
        }
        assertEquals("1/2 2/1 2/4 13/3 ", cards.toString()); // the game's suits: spade 1, club 2, diamond 3, heart 4
        // The signature comes back padded with spaces to the full 104 bytes.
        assertArrayEquals(signature, deal.createDeckSignature());
    }
}
