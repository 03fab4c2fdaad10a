package com.quabetra.spider.game;

public class GameFactory {
    static public Game gameFromType(int type) {
        switch (type) {
            case 18:
                return new Spiderling();
            case 17:
                return new Spiderette();
            case 51:
                return new Spider1Suit();
            case 52:
                return new Spider2Suit();
            case 53:
                return new Spider3Suit();
            case 50:
                return new Spider4Suit();
            case 32:
                return new Spiderling2Suits();
            case 55:
                return new Spiderling3Suits();
            case 41:
                return new Spiderling4Suits();
            default:
                return null;
        }
    }

    static public boolean isValidGameType(int type) {
        return (type == 18 ||
                type == 17 ||
                type == 32 ||
                type == 55 ||
                type == 41 ||
                type == 51 ||
                type == 52 ||
                type == 53 ||
                type == 50);
    }
}
