package com.quabetra.spider.game;

import com.quabetra.spider.data.GameCache;

import java.util.ArrayList;
import java.util.List;

/** Reads the active game's columns for the tests and the start. */
public class Probe {
    public static AbsSpider game() {
        return (AbsSpider) GameCache.getInstance().getActiveGame();
    }

    public static List<Stack> columns() {
        return game() == null ? new ArrayList<>() : game()._tableaus;
    }

    public static boolean dealt() {
        if (columns().isEmpty()) return false;
        for (Stack s : columns()) if (s.topCard == null || s.topCard.face != 1) return false;
        return true;
    }

    /** "3 down: 5S 4S" : the face-down count, then the face-up cards from the bottom. */
    public static String describe(Stack s) {
        int down = 0;
        StringBuilder up = new StringBuilder();
        for (Card c = s.bottomCard; c != null; c = c.nextCard) {
            if (c.face == 1) up.append(' ').append("A23456789TJQK".charAt(c.rank - 1)).append(" SCDH".charAt(c.suit));
            else down++;
        }
        return down + " down:" + up;
    }
}
