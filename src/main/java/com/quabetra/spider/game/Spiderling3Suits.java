/*
 * Three-suit Spiderling variant: preferences hold three comma-separated suit numbers, and these
 * fill the deck's four suit slots with the first suit repeated.
 */
package com.quabetra.spider.game;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.SettingItem;

import java.util.ArrayList;

public class Spiderling3Suits extends Spiderling4Suits{

	@Override
	protected String TAG() {
		return "Spiderling3Suits";
	}

	@Override
	public int getGameType() {
		return Constants.GAME_SPIDERLING3SUITS;
	}
	
	
	  public ArrayList<SettingItem> getSettings() {
		  ArrayList<SettingItem> items = new ArrayList<SettingItem>();
		  items.add(new SettingItem(new Spiderling4Suits.SelectSuit(3)));
		  items.add(new SettingItem("Tap to Move", "prefTapToPlay"+getGameType(), "boolean", "true"));
		  items.add(new SettingItem("Disable Undo Button", "prefDisableUndo"+getGameType(), "boolean", "false"));
		  return items;
	  }

	  protected void initializeAllowedSuits(){
		    // Initialize the suit mappings with all choices
		    String sz = Utils.getSimplePref("prefSelectedSuits"+getGameType(), "1,4,2");
		    String[] asz = sz.split(",");
		    int suit1 = Integer.parseInt(asz[0]);
		    int suit2 = Integer.parseInt(asz[1]);
		    // The stored value needs at least three entries; fewer makes this index throw
		    // ArrayIndexOutOfBoundsException.
		    int suit3 = Integer.parseInt(asz[2]);
		    
		    // The fourth slot reuses suit1, so the default "1,4,2" maps to 1, 4, 2, 1: the first
		    // suit fills two slots and the others fill one each.
		    if (deck != null)
		    	deck.setSuitMapping(suit1, suit2, suit3, suit1);

	  }
	
	
}
