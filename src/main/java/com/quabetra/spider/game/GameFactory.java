/*
 * Maps a Constants game-type code to a new instance of the matching Game subclass, and checks
 * whether a code is one of the nine supported types.
 */
package com.quabetra.spider.game;

import com.quabetra.spider.Constants;

public class GameFactory {
    static public Game gameFromType(int type) {
        switch (type) {
            case Constants.GAME_SPIDERLING:
                return new Spiderling();
            case Constants.GAME_SPIDERETTE:
                return new Spiderette();
            case Constants.GAME_SPIDER1SUIT:
                return new Spider1Suit();
            case Constants.GAME_SPIDER2SUIT:
                return new Spider2Suit();
            case Constants.GAME_SPIDER3SUIT:
                return new Spider3Suit();
            case Constants.GAME_SPIDER4SUIT:
                return new Spider4Suit();
            case Constants.GAME_SPIDERLING2SUITS:
                return new Spiderling2Suits();
            case Constants.GAME_SPIDERLING3SUITS:
                return new Spiderling3Suits();
            case Constants.GAME_SPIDERLING4SUITS:
                return new Spiderling4Suits();
            default:
                // Unknown codes give null, so callers must check isValidGameType first or test the
                // result.
                return null;
        }
    }

    static public boolean isValidGameType(int type) {
        // Must list the same nine codes as the switch in gameFromType. A code added to only one of
        // them would pass validation yet produce null, or the reverse.
        return (type == Constants.GAME_SPIDERLING ||
                type == Constants.GAME_SPIDERETTE ||
                type == Constants.GAME_SPIDERLING2SUITS ||
                type == Constants.GAME_SPIDERLING3SUITS ||
                type == Constants.GAME_SPIDERLING4SUITS ||
                type == Constants.GAME_SPIDER1SUIT ||
                type == Constants.GAME_SPIDER2SUIT ||
                type == Constants.GAME_SPIDER3SUIT ||
                type == Constants.GAME_SPIDER4SUIT);
    }
}
