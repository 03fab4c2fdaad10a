package com.quabetra.spider.game;

import com.quabetra.spider.data.GameCache;

import java.util.ArrayList;
import java.util.List;

/** Reads the active game's columns for the tests and the start. */
public class Probe {
    public static AbsSpider game() {
        // Returns null when no game is active. The cast holds only while the active game is a
        // Spider variant.
        return (AbsSpider) GameCache.getInstance().getActiveGame();
    }

    /** Drops the games held in memory, as the end of the process does. */
    public static void forgetGames() throws Exception {
        // The name must match GameCache's static field, or getDeclaredField throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = GameCache.class.getDeclaredField("_SingleInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static List<Stack> columns() {
        // Returns an empty list before any game exists, so callers can loop and wait.
        return game() == null ? new ArrayList<>() : game()._tableaus;
    }

    public static boolean dealt() {
        // With no game yet, or with any column empty or topped by a face-down card, the deal
        // counts as not done.
        if (columns().isEmpty()) return false;
        for (Stack s : columns()) if (s.topCard == null || s.topCard.face != 1) return false;
        return true;
    }

    /** "3 down: 5S 4S" : the face-down count, then the face-up cards from the bottom. */
    public static String describe(Stack s) {
        int down = 0;
        StringBuilder up = new StringBuilder();
        for (Card c = s.bottomCard; c != null; c = c.nextCard) {
            // Ranks 1 to 13 index "A23456789TJQK" at rank - 1. Suits 1 to 4 index " SCDH", whose
            // index 0 is a blank.
            if (c.face == 1) up.append(' ').append("A23456789TJQK".charAt(c.rank - 1)).append(" SCDH".charAt(c.suit));
            else down++;
        }
        return down + " down:" + up;
    }

    /** The stack's cards from the bottom, as "9s 6S 5H": rank, suit (S C D H), lower case when face down. */
    public static String cards(Stack s) {
        StringBuilder b = new StringBuilder();
        for (Card c = s.bottomCard; c != null; c = c.nextCard) {
            char suit = " SCDH".charAt(c.suit);
            // The space goes only between cards, so an empty stack gives "".
            b.append(b.length() > 0 ? " " : "").append("A23456789TJQK".charAt(c.rank - 1))
                    .append(c.face == 1 ? suit : Character.toLowerCase(suit));
        }
        return b.toString();
    }

    /** A saved game (pref savedgame-<type>) holding exactly the given stacks, in stack id order, written as cards() writes them. */
    public static String savedGame(int type, int moves, long elapsedMillis, String... stacks) {
        StringBuilder sig = new StringBuilder(), xml = new StringBuilder();
        for (int i = 0; i < stacks.length; i++) {
            xml.append("<stack id=\"").append(i).append("\">");
            for (String t : stacks[i].split(" ")) {
                // "".split(" ") gives one empty token, so an empty string makes a stack with no
                // cards.
                if (t.isEmpty()) continue;
                int rank = "A23456789TJQK".indexOf(t.charAt(0)) + 1, suit = " SCDH".indexOf(Character.toUpperCase(t.charAt(1)));
                // For example, 5S is rank 5 with spade code 1, so 'A' + 16 + 1 = 'R'. Codes run
                // from 'A' to 'A' + 51.
                sig.append((char) ('A' + (rank - 1) * 4 + "1032".charAt(suit - 1) - '0')); // Deck's code: club 0, spade 1, heart 2, diamond 3
                xml.append("<card rank=\"").append(rank).append("\" suit=\"").append(suit)
                        .append("\" face=\"").append(Character.isUpperCase(t.charAt(1)) ? 1 : 2).append("\"/>");
            }
            xml.append("</stack>");
        }
        // Every counter except moves and elapsedTime starts at 0. The deal signature lists the
        // cards in stack order.
        return "<game gameType=\"" + type + "\" moves=\"" + moves + "\" score=\"0\" restarts=\"0\" undocount=\"0\" dealpoints=\"0\""
                + " elapsedTime=\"" + elapsedMillis + "\" isWon=\"0\" isEnded=\"0\"><randomdeal numCardDecks=\"1\">"
                + java.util.Base64.getEncoder().encodeToString(sig.toString().getBytes()) + "</randomdeal>" + xml + "</game>";
    }
}
