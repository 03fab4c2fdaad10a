/*
 * Three-suit variant of Spider4Suit that maps the four suit slots onto three suit codes read from
 * the saved suit choice.
 */
package com.quabetra.spider.game;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.SettingItem;

import java.util.ArrayList;

public class Spider3Suit extends Spider4Suit {

    public Spider3Suit() {}

    @Override
    public int getGameType() {
        return Constants.GAME_SPIDER3SUIT;
    }

    @Override
    protected String TAG() {
        return "Spider3Suit";
    }

    @Override
    public ArrayList<SettingItem> getSettings() {
        ArrayList<SettingItem> items = new ArrayList<>();
        items.add(new SettingItem(new Spiderling4Suits.SelectSuit(3)));
        items.add(new SettingItem("Tap to Move", "prefTapToPlay" + getGameType(), "boolean", "true"));
        items.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return items;
    }

    @Override
    protected void initializeAllowedSuits() {
        // Needs at least three comma-separated numbers, defaulting to 1,4,2; a shorter list throws
        // ArrayIndexOutOfBoundsException.
        String prefs = Utils.getSimplePref("prefSelectedSuits" + getGameType(), "1,4,2");
        String[] split_suits = prefs.split(",");
        int suit1 = Integer.parseInt(split_suits[0]);
        int suit2 = Integer.parseInt(split_suits[1]);
        int suit3 = Integer.parseInt(split_suits[2]);

        if (deck != null) {
            // Club and diamond slots share suit1, spade takes suit2 and heart takes suit3. So
            // suit1 covers two slots and the other codes one each.
            deck.setSuitMapping(suit1, suit2, suit3, suit1);
        }
    }
}
