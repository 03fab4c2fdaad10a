/*
 * Reads and writes the app's user settings through Utils.getSimplePref and setSimplePref, with
 * each getter supplying its own default when the key is unset. Some values are derived rather than
 * returned raw: the card back drawable comes from two stored indices, the scale key depends on the
 * active game and orientation, and the sound, animation and hint getters combine or convert stored
 * values. The notifyChange overloads store a value and then broadcast it using the action and
 * extra keys declared here. The card corner radius is worked out once and kept in a static field.
 */
package com.quabetra.spider.data;

import android.content.Intent;

import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

public class Preferences {

	/**
	 * These are the action and extra keys shared by both notifyChange overloads. A receiver must
	 * match this action and read these two extras, and the value always arrives as a string.
	 */
	public final static String ACTION_SETTINGS_CHANGED = "com.quabetra.spider.settings_changed";
	public final static String INTENT_EXTRA_SETTING_NAME = "setting-name";
	public final static String INTENT_EXTRA_SETTING_VALUE = "setting-value";
	
	/**
	 * Cache for getCardCornerRadius. The value -1 means it has not been computed yet, and once set
	 * it keeps its value for the life of the process.
	 */
	private static int _corner_radius = -1;
	
	public static int getCardSet() {
		return Utils.getSimplePref("prefCardSet", 2);
	}
	
	public static int getCardBack() {
		return Utils.getSimplePref("prefCardBack", 1);
	}
	
	public static int getCardBackColorIndex() {
		return Utils.getSimplePref("prefCardBackColorIndex", 1);
	}
	
	public static int getBackgroundColorIndex() {
		return Utils.getSimplePref("prefBackgroundColorIndex", 0);
	}
	
	public static void setBackgroundColorIndex(int bgIndex) {
		Utils.setSimplePref("prefBackgroundColorIndex", bgIndex);
	}
	
	/**
	 * This is fixed at true and no stored preference backs it, so settings cannot turn card
	 * borders off.
	 */
	public static boolean getCardBorderPref() {
		return true;
	}

	/**
	 * The drawable is chosen in two steps. The stored card back index 0 to 12 selects one of
	 * getCardBack1 to getCardBack13, and those with colour variants then read the colour index.
	 * For example, card back 1 with colour index 3 goes to getCardBack2 and returns
	 * cardback_2_red. An index outside 0 to 12 returns 0.
	 */
	public static int getCardBackResourceId() {
		
		final int cardback = getCardBack();
		switch(cardback) {
		case 0:
			return getCardBack1();
		case 1:
			return getCardBack2();
		case 2:
			return getCardBack3();
		case 3:
			return getCardBack4();
		case 4:
			return getCardBack5();
		case 5:
			return getCardBack6();
		case 6:
			return getCardBack7();
		case 7:
			return getCardBack8();
		case 8:
			return getCardBack9();
		case 9:
			return getCardBack10();
		case 10:
			return getCardBack11();
		case 11:
			return getCardBack12();
		case 12:
			return getCardBack13();
		}
		return 0;
	}
	
	/**
	 * Colour index 0 to 5 maps to green, blue, purple, red, brown and charcoal, and any other
	 * index, including a negative one, falls back to red. getCardBack2 to getCardBack6 use the
	 * same order.
	 */
	public static int getCardBack1() {
		
		final int color_index = getCardBackColorIndex();
		switch(color_index) {
		case 0:
			return R.drawable.cardback_1_green;
		case 1:
			return R.drawable.cardback_1_blue;
		case 2:
			return R.drawable.cardback_1_purple;
		case 3:
			return R.drawable.cardback_1_red;	
		case 4:
			return R.drawable.cardback_1_brown;	
		case 5:
			return R.drawable.cardback_1_charcoal;	
		}
		return R.drawable.cardback_1_red;
	}

	public static int getCardBack2() {
		
		final int color_index = getCardBackColorIndex();
		switch(color_index) {
		case 0:
			return R.drawable.cardback_2_green;
		case 1:
			return R.drawable.cardback_2_blue;
		case 2:
			return R.drawable.cardback_2_purple;
		case 3:
			return R.drawable.cardback_2_red;	
		case 4:
			return R.drawable.cardback_2_brown;	
		case 5:
			return R.drawable.cardback_2_charcoal;	
		}
		return R.drawable.cardback_2_red;
	}
	
	public static int getCardBack3() {
		
		final int color_index = getCardBackColorIndex();
		switch(color_index) {
		case 0:
			return R.drawable.cardback_1_green;
		case 1:
			return R.drawable.cardback_1_blue;
		case 2:
			return R.drawable.cardback_1_purple;
		case 3:
			return R.drawable.cardback_1_red;	
		case 4:
			return R.drawable.cardback_1_brown;	
		case 5:
			return R.drawable.cardback_1_charcoal;	
		}
		return R.drawable.cardback_1_red;
	}

	public static int getCardBack4() {
		
		final int color_index = getCardBackColorIndex();
		switch(color_index) {
		case 0:
			return R.drawable.cardback_2_green;
		case 1:
			return R.drawable.cardback_2_blue;
		case 2:
			return R.drawable.cardback_2_purple;
		case 3:
			return R.drawable.cardback_2_red;	
		case 4:
			return R.drawable.cardback_2_brown;	
		case 5:
			return R.drawable.cardback_2_charcoal;	
		}
		return R.drawable.cardback_2_red;
	}
	
	public static int getCardBack5() {
		
		final int color_index = getCardBackColorIndex();
		switch(color_index) {
		case 0:
			return R.drawable.cardback_3_green;
		case 1:
			return R.drawable.cardback_3_blue;
		case 2:
			return R.drawable.cardback_3_purple;
		case 3:
			return R.drawable.cardback_3_red;	
		case 4:
			return R.drawable.cardback_3_brown;	
		case 5:
			return R.drawable.cardback_3_charcoal;	
		}
		return R.drawable.cardback_3_red;
	}
	
	public static int getCardBack6() {
		
		final int color_index = getCardBackColorIndex();
		switch(color_index) {
		case 0:
			return R.drawable.cardback_5_green;
		case 1:
			return R.drawable.cardback_5_blue;
		case 2:
			return R.drawable.cardback_5_purple;
		case 3:
			return R.drawable.cardback_5_red;	
		case 4:
			return R.drawable.cardback_5_brown;	
		case 5:
			return R.drawable.cardback_5_charcoal;	
		}
		return R.drawable.cardback_5_red;
	}
	
	/**
	 * This and the card backs after it return one fixed image and ignore the colour index.
	 */
	public static int getCardBack7() {
		return R.drawable.card_hillside;
	}
	
	public static int getCardBack8() {
		return R.drawable.card_seagulls;
	}
	
	public static int getCardBack9() {
		return R.drawable.card_butterflies;
	}
	
	public static int getCardBack10() {
		return R.drawable.card_sunset;
	}
	
	public static int getCardBack11() {
		return R.drawable.card_africa;
	}
	
	public static int getCardBack12() {
		return R.drawable.card_space;
	}
	
	public static int getCardBack13() {
		return R.drawable.photo_blank;
	}
	
	/**
	 * Scale is stored per game type and orientation, so each layout keeps its own zoom. For
	 * example, if getGameType() gives 3 in portrait, the key is prefScale3port. With no active
	 * game, 1.0 is returned without reading preferences.
	 */
	public static float getScaleFactor() {
		if(GameCache.getInstance().getActiveGame()!=null) {
			return Utils.getSimplePref("prefScale" + GameCache.getInstance().getActiveGame().getGameType() + (Utils.isPortrait() ? "port" : "land"), 1.0f);
		}
		return 1.0f;
	}

	/**
	 * This builds the same key as getScaleFactor. With no active game the value is dropped and
	 * nothing is stored.
	 */
	public static void setScaleFactor(float f) {
		if(GameCache.getInstance().getActiveGame()!=null) {
			Utils.setSimplePref("prefScale" + GameCache.getInstance().getActiveGame().getGameType() + (Utils.isPortrait() ? "port" : "land"), f);
		}
	}

	public static int getSoundLevel() {
		
		return Utils.getSimplePref("prefSoundLevel", 50);
	}

	/**
	 * Sound is stored inverted under a mute key, so an unset preference (false) means sound is on.
	 * setSoundEnabled writes the negation to keep the two in step.
	 */
	public static boolean isSoundEnabled() {
		
		return !Utils.getSimplePref("prefMuteSound", false);
	}
	
	public static void setSoundEnabled(boolean on) {
		
		Utils.setSimplePref("prefMuteSound", !on);
	}
	
	public static int getCardSpeed() {
		
		return Utils.getSimplePref("prefCardSpeed", 50);
	}

	public static int getWinningDealPercentage() {
		return Utils.getSimplePref("prefWinningDealPercentage", 100);
	}
	
	public static int getNumDeals() {
		return Utils.getSimplePref("winningdeals-numdeals", 100);
	}
	
	/**
	 * For example, a stored 2 gives 2 * 1000 * 60 * 60 = 7,200,000, and the default 0 gives 0.
	 */
	public static int getWinningDealsTtl() {
		return Utils.getSimplePref("winningdeals-ttl", 0) * 1000 * 60 * 60;  // hours to milliseconds
	}
	
	
	public static boolean isPinchToZoomEnabled() {
		
		return Utils.getSimplePref("prefPinchToZoom", false);
	}
	
	public static boolean isDoubleTapToZoomEnabled() {
		
		return Utils.getSimplePref("prefDoubleTapToZoom", false);
	}
	
	public static boolean isLockOrientationEnabled() {
		
		return Utils.getSimplePref("prefLockOrientation", false);
	}
	
	/**
	 * Each animation getter needs both the user preference and Utils.animationsEnabled() to be
	 * true, so either one being false turns the animation off.
	 */
	public static boolean isDealAnimationEnabled() {
		
		return Utils.getSimplePref("prefDealAnimation", true) && Utils.animationsEnabled();
	}
	
	public static boolean isWinningAnimationEnabled() {
		
		return Utils.getSimplePref("prefWinningAnimation", true) && Utils.animationsEnabled();
	}
	
	/**
	 * All three conditions must hold. A sound level of 0 silences winning sounds even when sound
	 * is unmuted and this preference is on.
	 */
	public static boolean isWinningSoundsEnabled() {
		
		return isSoundEnabled() && getSoundLevel()!=0 && Utils.getSimplePref("prefWinningSounds", true);
	}
	
	public static boolean isShowScoreEnabled() {
		
		return Utils.getSimplePref("prefShowScore", true);
	}
	
	public static boolean isShowTimeEnabled() {
		
		return Utils.getSimplePref("prefShowTime", true);
	}
	
	public static boolean isShowMovesEnabled() {
		
		return Utils.getSimplePref("prefShowMoves", true);
	}
	
	public static boolean isShowStockEnabled() {
		
		return Utils.getSimplePref("prefShowStock", false);
	}

	public static boolean isShowIconLabelsEnabled() {
		
		return Utils.getSimplePref("prefShowIconLabels", true);
	}

	public static boolean isLongPressHidesToolbarEnabled() {
		
		return Utils.getSimplePref("prefLongPressHidesToolbar", false);
	}
	
	public static boolean isToolbarHidden() {
		
		return Utils.getSimplePref("prefToolbarHidden", false);
	}
	
	public static void setToolbarHidden(boolean val) {
		
		Utils.setSimplePref("prefToolbarHidden", val);
	}
	
	public static boolean isStatusBarEnabled() {
		
		return Utils.getSimplePref("prefStatusBar", false);
	}
	
	public static boolean isSwapUndoAndRulesEnabled() {
		
		return Utils.getSimplePref("prefSwapUndoAndRules", false);
	}
	
	public static boolean isIllegalMoveAnimationEnabled() {
		
		return Utils.getSimplePref("prefIllegalMoveAnim", true);
	}
	
	public static boolean isIllegalMoveSoundEnabled() {
		
		return Utils.getSimplePref("prefIllegalMoveSound", true);
	}

	public static boolean isStreakProtectorEnabled() {
		
		return Utils.getSimplePref("prefStreakProtector", true);
	}
	
	/**
	 * Integer division rounds down, so a stored 50 gives 30, 100 gives 60 and 1 gives 0.
	 */
	public static int getHintDelay() {
		
		return ( 60 * Utils.getSimplePref("prefHintDelay", 17) / 100 );  // ~ 10 secs by default (17% of 60)
	}
	
	/**
	 * On the first call the value is set to 5 or 10 depending on a QuabetraApp check. Later calls
	 * return the cached value without checking again.
	 */
	public static int getCardCornerRadius() {
		
		if(_corner_radius==-1) {
			_corner_radius = QuabetraApp.isAmazon() ? 5 : 10;
		}
		
		return _corner_radius;
	}

	public static boolean syncPlayerStatsEnabled() {
		return Utils.getSimplePref("prefSyncStatsEnabled", true);
	}
	
	/**
	 * The pending and player addresses use separate keys, and both default to an empty string when
	 * unset.
	 */
	public static String getPendingEmailAddress() {
		return Utils.getSimplePref("prefPendingEmail", "");
	}
	
	public static void setPendingEmailAddress(String s) {
	    Utils.setSimplePref("prefPendingEmail", s);
	}
	
	public static String getMatchPlayEmailAddress() {
		return Utils.getSimplePref("prefPlayerEmail", "");
	}
	
	public static void setMatchPlayEmailAddress(String s) {
	    Utils.setSimplePref("prefPlayerEmail", s);
	}
	
	public static boolean isEmailVerified() {
		return Utils.getSimplePref("prefEmailVerified", false);
	}
	
	public static void setEmailVerified(boolean b) {
		Utils.setSimplePref("prefEmailVerified", b);
	}
	
	
	/**
	 * The setting is stored first, then ACTION_SETTINGS_CHANGED is broadcast with its name and its
	 * value as text. The value is "true" or "false" here and decimal digits in the int overload,
	 * so a receiver must parse it according to the setting's type.
	 */
	public static void notifyChange(final String sSetting, final boolean bValue) {
		Utils.setSimplePref(sSetting, bValue);
		Intent prefsChanged = new Intent(ACTION_SETTINGS_CHANGED);
		prefsChanged.putExtra(INTENT_EXTRA_SETTING_NAME, sSetting);
		prefsChanged.putExtra(INTENT_EXTRA_SETTING_VALUE, Boolean.toString(bValue));
		QuabetraApp.getAppContext().sendBroadcast(prefsChanged);
	}
	
	public static void notifyChange(final String sSetting, final int nValue) {
		Utils.setSimplePref(sSetting, nValue);
		Intent prefsChanged = new Intent(ACTION_SETTINGS_CHANGED);
		prefsChanged.putExtra(INTENT_EXTRA_SETTING_NAME, sSetting);
		prefsChanged.putExtra(INTENT_EXTRA_SETTING_VALUE, Integer.toString(nValue));
		QuabetraApp.getAppContext().sendBroadcast(prefsChanged);
	}
}
