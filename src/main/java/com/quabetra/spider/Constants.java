/*
 * Holds the app-wide constants: numeric game type IDs, broadcast action strings, Intent extra keys
 * and a few layout sizes. The game IDs and action strings are compile-time constants. The layout
 * sizes are plain static fields computed once, when the class is first initialized. Callers read
 * the IDs to choose a game and use the action and extra strings so that senders and receivers of
 * broadcasts agree on names.
 */
package com.quabetra.spider;

public class Constants {

	/**
	 * Game type IDs run from 0 through 53 and then 55, so there is no constant with value 54 and
	 * the set is not contiguous.
	 */
	public static final int GAME_ACCORDIAN = 0;
	public static final int GAME_ACESUP = 1;
	public static final int GAME_BELEAGUEREDCASTLE = 2;
	public static final int GAME_BOUQUET = 3;
	public static final int GAME_COLORADO = 4;
	public static final int GAME_DEMON = 5;
	public static final int GAME_EIGHTOFF = 6;
	public static final int GAME_FORTUNESFAVOR = 7;
	public static final int GAME_FREECELL = 8;
	public static final int GAME_GOLF = 9;
	public static final int GAME_KLONDIKE1 = 10;
	public static final int GAME_KLONDIKE3 = 11;
	public static final int GAME_LABELLELUCIE = 12;
	public static final int GAME_LADYOFTHEMANOR = 13;
	public static final int GAME_MONTECARLO = 14;
	public static final int GAME_PYRAMID = 15;
	public static final int GAME_SCORPION = 16;
	public static final int GAME_SPIDERETTE = 17;
	public static final int GAME_SPIDERLING = 18;
	public static final int GAME_YUKON = 19;
	public static final int GAME_BAKERSGAME = 20;
	public static final int GAME_HONEYBEES = 21;
	public static final int GAME_FOURTEENOUT = 22;
	public static final int GAME_BLINDALLEYS = 23;
	public static final int GAME_DOUBLETS = 24;
	public static final int GAME_PENGUIN = 25;
	public static final int GAME_CREEPYCRAWLY = 26;
	public static final int GAME_FOURSEASONS = 27;
	public static final int GAME_RUSSIANREVOLVER = 28;
    public static final int GAME_AMBROSE = 29;
	public static final int GAME_PROVISIONAL = 30;
	public static final int GAME_TRIPLEMULLIGAN = 31;
	public static final int GAME_SPIDERLING2SUITS = 32;
	public static final int GAME_FANNY = 33;
    public static final int GAME_ASKEW = 34;
    public static final int GAME_BAKERSGAMEEASY = 35;
    public static final int GAME_FREECELLEASY = 36;
    public static final int GAME_EIGHTOFFEASY = 37;
    public static final int GAME_PYRAMIDEASY = 38;
    public static final int GAME_AGNESSOREL = 39;
    public static final int GAME_FANNYEASY = 40;
    public static final int GAME_SPIDERLING4SUITS = 41;
	public static final int GAME_WHITEHEAD = 42;
	public static final int GAME_THUMBANDPOUCH = 43;
	public static final int GAME_BUSYACES = 44;
	public static final int GAME_WILLOWISP = 45;
	public static final int GAME_VERTICAL = 46;
	public static final int GAME_EASTHAVEN = 47;
	public static final int GAME_PASSEUL = 48;
	public static final int GAME_SINGLERAIL = 49;
	public static final int GAME_SPIDER4SUIT = 50;
    public static final int GAME_SPIDER1SUIT = 51;
    public static final int GAME_SPIDER2SUIT = 52;
    public static final int GAME_SPIDER3SUIT = 53;
    public static final int GAME_SPIDERLING3SUITS = 55;
    
    /**
     * A negative sentinel outside the range of every real game ID, so it can never collide with an
     * actual game type.
     */
    public static final int GAME_RANDOMGAME = -1;
    
	// broadcast events
	public static final String ACTION_START_GAME = "com.quabetra.spider.start_game";
	/**
	 * Each action string is prefixed with the package name, which keeps these broadcast actions
	 * distinct from those of other apps.
	 */
	public static final String ACTION_START_NEW_GAME = "com.quabetra.spider.start_new_game";
	public static final String ACTION_SHOW_TUTORIAL = "com.quabetra.spider.show_tutorial";
	public static final String ACTION_SHOW_RULES = "com.quabetra.spider.show_rules";
	public static final String ACTION_LOAD_RANDOM_DEAL = "com.quabetra.spider.random_deal";
	public static final String ACTION_DEAL_PREVIEW = "com.quabetra.spider.dealpreview";
	public static final String ACTION_DEALS_LOADED = "com.quabetra.spider.dealsloaded";
	public static final String ACTION_REPLAY_GAME = "com.quabetra.spider.replay_game";
	public static final String ACTION_UPDATE_BKGND_COLOR = "com.quabetra.spider.update_bkgnd_color";
	public static final String ACTION_POPUP_CLOSED = "com.quabetra.spider.popup_closed";
	public static final String ACTION_STATUS_UPDATED = "com.quabetra.spider.status_updated";
	public static final String ACTION_START_IAP = "com.quabetra.spider.start_iap";
	
	// intent extras
    public static final String INTENT_EXTRA_GAMETYPE = "gametype";
    /**
     * Keys for Intent extras, shared by the code that puts a value and the code that reads it
     * back, so both sides must use these constants rather than literal strings.
     */
    public static final String INTENT_EXTRA_FILENAME = "filename";
    public static final String INTENT_EXTRA_GAMEITEM = "gameitem";
    public static final String INTENT_EXTRA_MESSAGE = "message";
    public static final String INTENT_EXTRA_HEIGHT = "height";
    public static final String INTENT_EXTRA_WIDTH = "width";
    public static final String INTENT_EXTRA_BUTTON1_TEXT = "button1-text";
    public static final String INTENT_EXTRA_BUTTON1_WIDTH = "button1-width";
    public static final String INTENT_EXTRA_BUTTON2_TEXT = "button2-text";
    public static final String INTENT_EXTRA_BUTTON2_WIDTH = "button2-width";
    public static final String INTENT_EXTRA_SHOW_SPINNER = "show-spinner";
    public static final String INTENT_EXTRA_TITLE = "title";
    
	/**
	 * These sizes are not final and are evaluated through Utils.getDIP when the class is first
	 * loaded, so they are fixed at that moment and other code may reassign them.
	 */
	public static int GAME_TABLE_TOP_BUFFER = Utils.getDIP(4.0);
	public static int GAME_TABLE_LEFT_BUFFER = Utils.getDIP(2.0);
	/**
	 * The only layout value given as a raw zero rather than derived through Utils.getDIP.
	 */
	public static int GAME_TABLE_PORTRAIT_MARGIN = 0;
	public static int STACK_SPACING = Utils.getDIP(8.0);
	public static int CARDCLASS_WIDTH = Utils.getDIP(40.0);
	public static int CARDCLASS_HEIGHT = Utils.getDIP(60.0);
	
}
