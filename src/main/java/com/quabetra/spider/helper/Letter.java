/*
 * Lays out glyphs made of cards. The static strings are per-glyph triples of x, y and rotation
 * digits. init fills the shared position tables from the card size and must run before any
 * position is read, or every offset is zero. An instance holds one glyph's card count and strings,
 * and its three accessors decode the card at an index into pixels or radians.
 */
package com.quabetra.spider.helper;

/**
 * A glyph of the win word, drawn with NumCards cards. Each char of the strings is one card: its centre as an index into
 * PositionsX/PositionsY (base 13; the letter cell is 4 card widths by 3 card heights) and its rotation in steps of 15 degrees.
 */
public class Letter {

    /**
     * Pixel offsets for each base-13 digit from 0 to c, filled by init and shared by all Letter
     * instances.
     */
    public static final float[] PositionsX = new float[13];
    public static final float[] PositionsY = new float[13];

    /**
     * A space has no cards, so all three of its strings are empty.
     */
    public static final String cardPosXSpace = "", cardPosYSpace = "", cardRotationsSpace = "";
    /**
     * Worked example for A. Card 0 has x '5' = 5·w/3, y '0' = 0 and rotation '1' = 15 degrees.
     * Cards 0 to 5 descend from x 5 at the top to x 0 at the bottom, and cards 6 to 11 mirror them
     * at rotation 'b' = 165 degrees. The last two cards sit at y '8' = 2 card heights with
     * rotation '6' = 90 degrees and form the crossbar.
     */
    public static final String cardPosXA = "543210789abc48", cardPosYA = "0257ac0257ac88", cardRotationsA = "111111bbbbbb66";
    public static final String cardPosXB = "00000369b9639bca863", cardPosYB = "0369c0013566689bccc", cardRotationsB = "000006690366aa03666";
    public static final String cardPosXC = "b852101258b", cardPosYC = "2001369bcca", cardRotationsC = "a86310b9642";
    public static final String cardPosXD = "00000369bccb963", cardPosYD = "0369c001257abcc", cardRotationsD = "00000669a002366";
    public static final String cardPosXE = "00000369c37369c", cardPosYE = "0369c000066cccc", cardRotationsE = "000006666666666";
    public static final String cardPosXF = "00000369c37", cardPosYF = "0369c000066", cardRotationsF = "00000666666";
    public static final String cardPosXG = "b8410137acca8", cardPosYG = "200269bca8766", cardRotationsG = "a8410b9521066";
    public static final String cardPosXH = "00000ccccc48", cardPosYH = "0369c0369c66", cardRotationsH = "000000000066";
    public static final String cardPosXI = "66666", cardPosYI = "026ac", cardRotationsI = "60006";
    public static final String cardPosXJ = "9aaaaa731", cardPosYJ = "00257acb9", cardRotationsJ = "60000149b";
    public static final String cardPosXK = "00000369c58c", cardPosYK = "0369c64207ac", cardRotationsK = "000003333999";
    public static final String cardPosXL = "00000369c", cardPosYL = "0369ccccc", cardRotationsL = "000006666";
    public static final String cardPosXM = "00000ccccc24a8", cardPosYM = "0369c0369c2626", cardRotationsM = "0000000000aa22";
    public static final String cardPosXN = "00000ccccc2468a", cardPosYN = "0369c0369c1468b", cardRotationsN = "0000000000aaaaa";
    public static final String cardPosXO = "69bccb96310013", cardPosYO = "01257abcba7521", cardRotationsO = "78a002458a0024";
    public static final String cardPosXP = "00000369cc963", cardPosYP = "0369c00125677", cardRotationsP = "0000066900366";
    public static final String cardPosXQ = "69bccb96310013b", cardPosYQ = "01257abcba7521b", cardRotationsQ = "78a002458a0024a";
    public static final String cardPosXR = "00000369cc9637ac", cardPosYR = "0369c001256778ac", cardRotationsR = "0000066900366999";
    public static final String cardPosXS = "b9621258bc9630", cardPosYS = "200135667accca", cardRotationsS = "a864096792468a";
    public static final String cardPosXT = "048c6666", cardPosYT = "0000369c", cardRotationsT = "66660000";
    public static final String cardPosXU = "0000248acccc", cardPosYU = "0358acca8530", cardRotationsU = "000ba7521000";
    public static final String cardPosXV = "012345cba987", cardPosYV = "0257ac0257ac", cardRotationsV = "bbbbbb111111";
    public static final String cardPosXW = "001223579ccbaa", cardPosYW = "0369ca66a0369c", cardRotationsW = "0000011bb00000";
    public static final String cardPosXX = "0369cc9630", cardPosYX = "0369c0369c", cardRotationsX = "aaaaa22222";
    public static final String cardPosXY = "025ca76666", cardPosYY = "02502568ac", cardRotationsY = "aaa2220000";
    public static final String cardPosXZ = "048ca8642048c", cardPosYZ = "00002468acccc", cardRotationsZ = "6666222226666";
    public static final String cardPosXExcla = "6666", cardPosYExcla = "047c", cardRotationsExcla = "000a";
    public static final String cardPosXQuest = "148bb866", cardPosYQuest = "2002579c", cardRotationsQuest = "247a240a";
    public static final String cardPosX0 = "68accca8642000246", cardPosY0 = "012468abcba864216", cardRotations0 = "78ab012458ab01242";
    public static final String cardPosX1 = "66666439", cardPosY1 = "0369c2cc", cardRotations1 = "00000366";
    public static final String cardPosX2 = "0259cba7410369c", cardPosY2 = "41013678abccccc", cardRotations2 = "0368b2444466666";
    public static final String cardPosX3 = "148ba69cb9630", cardPosY3 = "20025668accca", cardRotations3 = "257b368a2568a";
    public static final String cardPosX4 = "74226a9999", cardPosY4 = "247999048c", cardRotations4 = "2226660000";
    public static final String cardPosX5 = "38c00368bcb8631", cardPosY5 = "0001455568bccca", cardRotations5 = "66600467a02468a";
    public static final String cardPosX6 = "963100037aca741", cardPosY6 = "21136875568bcca", cardRotations6 = "96321024790358a";
    public static final String cardPosX7 = "0369cba8754", cardPosY7 = "000002468ac", cardRotations7 = "66666222222";
    public static final String cardPosX8 = "69b963138bca741025", cardPosY8 = "01356531679bccb976", cardRotations8 = "68b468b47914679146";
    public static final String cardPosX9 = "69cb84103cba853", cardPosY9 = "01367763157abba", cardRotations9 = "68b357914012479";

    /**
     * Card count of the glyph. Indices passed to the accessors must stay below the length of each
     * string, or charAt throws.
     */
    public int NumCards;
    public String CardPosX;
    public String CardPosY;
    public String CardRotations;

    /**
     * Example: cardWidth 30 and cardHeight 40 give steps of 10 on both axes, up to 120 at index
     * 12. The arrays are static, so a new card size affects every Letter.
     */
    public static void init(float cardWidth, float cardHeight) {
        for (int i = 0; i < 13; i++) {
            PositionsX[i] = i * cardWidth / 3;
            PositionsY[i] = i * cardHeight / 4;
        }
    }

    public float cardPositionXForIndex(int index) {
        // Character.digit with radix 13 maps '0'–'9' to 0–9 and 'a'–'c' (or upper case) to 10–12.
        // Any other char gives -1, and indexing with -1 throws.
        return PositionsX[Character.digit(CardPosX.charAt(index), 13)];
    }

    public float cardPositionYForIndex(int index) {
        return PositionsY[Character.digit(CardPosY.charAt(index), 13)];
    }

    public double cardPositionRotationForIndex(int index) {
        // Radix 12 covers '0' to 'b', so 'b' gives 11·π/12, which is 165 degrees. 'c' or any other
        // char gives -1 and so -π/12.
        return Character.digit(CardRotations.charAt(index), 12) * Math.PI / 12;
    }
}
