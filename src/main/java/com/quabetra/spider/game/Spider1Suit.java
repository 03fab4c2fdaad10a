/*
 * One-suit variant of Spider4Suit: the same layout and deal, but every suit slot maps to a single
 * suit code taken from the saved suit choice.
 */
package com.quabetra.spider.game;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.SettingItem;

import java.util.ArrayList;

public class Spider1Suit extends Spider4Suit {

    public Spider1Suit() {}

    @Override
    public int getGameType() {
        return Constants.GAME_SPIDER1SUIT;
    }

    @Override
    protected String TAG() {
        return "Spider1Suit";
    }

    @Override
    public ArrayList<SettingItem> getSettings() {
        ArrayList<SettingItem> items = new ArrayList<>();
        items.add(new SettingItem(new Spiderling4Suits.SelectSuit(1)));
        items.add(new SettingItem("Tap to Move", "prefTapToPlay" + getGameType(), "boolean", "true"));
        items.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return items;
    }

    @Override
    protected void initializeAllowedSuits() {
        // Reads a comma list of suit codes that defaults to 1, and uses only the first entry. A
        // non-numeric entry makes parseInt throw NumberFormatException.
        String prefs = Utils.getSimplePref("prefSelectedSuits" + getGameType(), "1");
        String[] split_suits = prefs.split(",");
        int suit1 = Integer.parseInt(split_suits[0]);

        if (deck != null) {
            // All four slots get the same code, so every card built by the next reset shares one
            // suit.
            deck.setSuitMapping(suit1, suit1, suit1, suit1);
        }
    }
}
