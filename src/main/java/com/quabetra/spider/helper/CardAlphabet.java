/*
 * Builds a lookup table from one-character strings to Letter layouts that describe a glyph drawn
 * with playing cards: a card count plus X position, Y position and rotation arrays held as static
 * fields of Letter. init takes the card width and height and passes them to Letter.init first. It
 * then creates one Letter per glyph, copies in the matching Letter arrays and stores it under its
 * character. Last, it records a width and height read from Letter's position tables. The map and
 * the two size fields are shared static state, so callers must run init before reading them; until
 * then the map is empty and both sizes are 0.
 */
package com.quabetra.spider.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so callers use the class directly rather than through an instance.
 */
public class CardAlphabet {

    /**
     * Keyed by one-character strings: a space, the upper-case letters A to Z, '!', '?' and the
     * digits 0 to 9, which is 39 entries after init. Lookups are case-sensitive, so a lower-case
     * letter or any other character gets null from get. The field is public and not final, so any
     * code can replace or change the map.
     */
    public static Map<String, Letter> Letters;
    
    /**
     * Both sizes stay 0.0f until init has run, and each call to init overwrites them.
     */
    public static float lettersWidth = 0.0f;
    public static float lettersHeight = 0.0f;

    
    static {
        // Created once when the class loads. init adds to it but never clears it, so a repeated
        // call replaces each entry with a new Letter under the same key rather than adding keys.
        Letters = new HashMap<String, Letter>();
    }

    /**
     * Each call rebuilds every entry from the values Letter's static fields hold at that moment,
     * so a repeated call with other card sizes refreshes the whole table.
     */
    static public void init(float cardWidth, float cardHeight)
    {
        // Runs before any of Letter's static fields are read below, so every entry is built from
        // whatever state Letter.init leaves behind.
        Letter.init(cardWidth, cardHeight);

        // The space has zero cards but still gets its own position and rotation arrays, so text
        // containing spaces finds an entry instead of null.
        Letter letterSpace = new Letter();
        letterSpace.NumCards = 0;
        letterSpace.CardPosX = Letter.cardPosXSpace;
        letterSpace.CardPosY = Letter.cardPosYSpace;
        letterSpace.CardRotations = Letter.cardRotationsSpace;
        Letters.put(" ", letterSpace);

        // Each count below is a literal written beside its arrays, not taken from their lengths,
        // so editing a layout in Letter does not change it; for A the count is 14.
        Letter letterA = new Letter();
        letterA.NumCards = 14;
        letterA.CardPosX = Letter.cardPosXA;
        letterA.CardPosY = Letter.cardPosYA;
        letterA.CardRotations = Letter.cardRotationsA;
        Letters.put("A", letterA);

        // Every glyph follows the same four steps: a new Letter, its card count, the three arrays
        // taken from Letter under the same suffix, then a put under its character.
        Letter letterB = new Letter();
        letterB.NumCards = 19;
        letterB.CardPosX = Letter.cardPosXB;
        letterB.CardPosY = Letter.cardPosYB;
        letterB.CardRotations = Letter.cardRotationsB;
        Letters.put("B", letterB);

        Letter letterC = new Letter();
        letterC.NumCards = 11;
        letterC.CardPosX = Letter.cardPosXC;
        letterC.CardPosY = Letter.cardPosYC;
        letterC.CardRotations = Letter.cardRotationsC;
        Letters.put("C", letterC);

        Letter letterD = new Letter();
        letterD.NumCards = 15;
        letterD.CardPosX = Letter.cardPosXD;
        letterD.CardPosY = Letter.cardPosYD;
        letterD.CardRotations = Letter.cardRotationsD;
        Letters.put("D", letterD);

        Letter letterE = new Letter();
        letterE.NumCards = 15;
        letterE.CardPosX = Letter.cardPosXE;
        letterE.CardPosY = Letter.cardPosYE;
        letterE.CardRotations = Letter.cardRotationsE;
        Letters.put("E", letterE);
        
        Letter letterF = new Letter();
        letterF.NumCards = 11;
        letterF.CardPosX = Letter.cardPosXF;
        letterF.CardPosY = Letter.cardPosYF;
        letterF.CardRotations = Letter.cardRotationsF;
        Letters.put("F", letterF);

        Letter letterG = new Letter();
        letterG.NumCards = 13;
        letterG.CardPosX = Letter.cardPosXG;
        letterG.CardPosY = Letter.cardPosYG;
        letterG.CardRotations = Letter.cardRotationsG;
        Letters.put("G", letterG);

        Letter letterH = new Letter();
        letterH.NumCards = 12;
        letterH.CardPosX = Letter.cardPosXH;
        letterH.CardPosY = Letter.cardPosYH;
        letterH.CardRotations = Letter.cardRotationsH;
        Letters.put("H", letterH);

        Letter letterI = new Letter();
        letterI.NumCards = 5;
        letterI.CardPosX = Letter.cardPosXI;
        letterI.CardPosY = Letter.cardPosYI;
        letterI.CardRotations = Letter.cardRotationsI;
        Letters.put("I", letterI);

        Letter letterJ = new Letter();
        letterJ.NumCards = 9;
        letterJ.CardPosX = Letter.cardPosXJ;
        letterJ.CardPosY = Letter.cardPosYJ;
        letterJ.CardRotations = Letter.cardRotationsJ;
        Letters.put("J", letterJ);

        Letter letterK = new Letter();
        letterK.NumCards = 12;
        letterK.CardPosX = Letter.cardPosXK;
        letterK.CardPosY = Letter.cardPosYK;
        letterK.CardRotations = Letter.cardRotationsK;
        Letters.put("K", letterK);

        Letter letterL = new Letter();
        letterL.NumCards = 9;
        letterL.CardPosX = Letter.cardPosXL;
        letterL.CardPosY = Letter.cardPosYL;
        letterL.CardRotations = Letter.cardRotationsL;
        Letters.put("L", letterL);

        Letter letterM = new Letter();
        letterM.NumCards = 14;
        letterM.CardPosX = Letter.cardPosXM;
        letterM.CardPosY = Letter.cardPosYM;
        letterM.CardRotations = Letter.cardRotationsM;
        Letters.put("M", letterM);

        Letter letterN = new Letter();
        letterN.NumCards = 15;
        letterN.CardPosX = Letter.cardPosXN;
        letterN.CardPosY = Letter.cardPosYN;
        letterN.CardRotations = Letter.cardRotationsN;
        Letters.put("N", letterN);

        Letter letterO = new Letter();
        letterO.NumCards = 14;
        letterO.CardPosX = Letter.cardPosXO;
        letterO.CardPosY = Letter.cardPosYO;
        letterO.CardRotations = Letter.cardRotationsO;
        Letters.put("O", letterO);

        Letter letterP = new Letter();
        letterP.NumCards = 13;
        letterP.CardPosX = Letter.cardPosXP;
        letterP.CardPosY = Letter.cardPosYP;
        letterP.CardRotations = Letter.cardRotationsP;
        Letters.put("P", letterP);

        Letter letterQ = new Letter();
        letterQ.NumCards = 15;
        letterQ.CardPosX = Letter.cardPosXQ;
        letterQ.CardPosY = Letter.cardPosYQ;
        letterQ.CardRotations = Letter.cardRotationsQ;
        Letters.put("Q", letterQ);

        Letter letterR = new Letter();
        letterR.NumCards = 16;
        letterR.CardPosX = Letter.cardPosXR;
        letterR.CardPosY = Letter.cardPosYR;
        letterR.CardRotations = Letter.cardRotationsR;
        Letters.put("R", letterR);

        Letter letterS = new Letter();
        letterS.NumCards = 14;
        letterS.CardPosX = Letter.cardPosXS;
        letterS.CardPosY = Letter.cardPosYS;
        letterS.CardRotations = Letter.cardRotationsS;
        Letters.put("S", letterS);

        Letter letterT = new Letter();
        letterT.NumCards = 8;
        letterT.CardPosX = Letter.cardPosXT;
        letterT.CardPosY = Letter.cardPosYT;
        letterT.CardRotations = Letter.cardRotationsT;
        Letters.put("T", letterT);

        Letter letterU = new Letter();
        letterU.NumCards = 12;
        letterU.CardPosX = Letter.cardPosXU;
        letterU.CardPosY = Letter.cardPosYU;
        letterU.CardRotations = Letter.cardRotationsU;
        Letters.put("U", letterU);
        
        Letter letterV = new Letter();
        letterV.NumCards = 12;
        letterV.CardPosX = Letter.cardPosXV;
        letterV.CardPosY = Letter.cardPosYV;
        letterV.CardRotations = Letter.cardRotationsV;
        Letters.put("V", letterV);
        
        Letter letterW = new Letter();
        letterW.NumCards = 14;
        letterW.CardPosX = Letter.cardPosXW;
        letterW.CardPosY = Letter.cardPosYW;
        letterW.CardRotations = Letter.cardRotationsW;
        Letters.put("W", letterW);
        
        // The Letter field names end in the glyph, so for the letter X the position arrays are
        // cardPosXX and cardPosYX, and for Y they are cardPosXY and cardPosYY.
        Letter letterX = new Letter();
        letterX.NumCards = 10;
        letterX.CardPosX = Letter.cardPosXX;
        letterX.CardPosY = Letter.cardPosYX;
        letterX.CardRotations = Letter.cardRotationsX;
        Letters.put("X", letterX);
        
        Letter letterY = new Letter();
        letterY.NumCards = 10;
        letterY.CardPosX = Letter.cardPosXY;
        letterY.CardPosY = Letter.cardPosYY;
        letterY.CardRotations = Letter.cardRotationsY;
        Letters.put("Y", letterY);
        
        Letter letterZ = new Letter();
        letterZ.NumCards = 13;
        letterZ.CardPosX = Letter.cardPosXZ;
        letterZ.CardPosY = Letter.cardPosYZ;
        letterZ.CardRotations = Letter.cardRotationsZ;
        Letters.put("Z", letterZ);
        
        // Punctuation uses word suffixes rather than the symbol: Excla for '!' and Quest for '?'.
        Letter exclamationMark = new Letter();
        exclamationMark.NumCards = 4;
        exclamationMark.CardPosX = Letter.cardPosXExcla;
        exclamationMark.CardPosY = Letter.cardPosYExcla;
        exclamationMark.CardRotations = Letter.cardRotationsExcla;
        Letters.put("!", exclamationMark);

        Letter questionMark = new Letter();
        questionMark.NumCards = 8;
        questionMark.CardPosX = Letter.cardPosXQuest;
        questionMark.CardPosY = Letter.cardPosYQuest;
        questionMark.CardRotations = Letter.cardRotationsQuest;
        Letters.put("?", questionMark);

        // Digits are stored under the strings "0" to "9" in the same map as the letters, so a
        // caller looking up a character does not need to tell digits from letters.
        Letter number0 = new Letter();
        number0.NumCards = 17;
        number0.CardPosX = Letter.cardPosX0;
        number0.CardPosY = Letter.cardPosY0;
        number0.CardRotations = Letter.cardRotations0;
        Letters.put("0", number0);

        Letter number1 = new Letter();
        number1.NumCards = 8;
        number1.CardPosX = Letter.cardPosX1;
        number1.CardPosY = Letter.cardPosY1;
        number1.CardRotations = Letter.cardRotations1;
        Letters.put("1", number1);

        Letter number2 = new Letter();
        number2.NumCards = 15;
        number2.CardPosX = Letter.cardPosX2;
        number2.CardPosY = Letter.cardPosY2;
        number2.CardRotations = Letter.cardRotations2;
        Letters.put("2", number2);

        Letter number3 = new Letter();
        number3.NumCards = 13;
        number3.CardPosX = Letter.cardPosX3;
        number3.CardPosY = Letter.cardPosY3;
        number3.CardRotations = Letter.cardRotations3;
        Letters.put("3", number3);

        Letter number4 = new Letter();
        number4.NumCards = 10;
        number4.CardPosX = Letter.cardPosX4;
        number4.CardPosY = Letter.cardPosY4;
        number4.CardRotations = Letter.cardRotations4;
        Letters.put("4", number4);

        Letter number5 = new Letter();
        number5.NumCards = 15;
        number5.CardPosX = Letter.cardPosX5;
        number5.CardPosY = Letter.cardPosY5;
        number5.CardRotations = Letter.cardRotations5;
        Letters.put("5", number5);

        Letter number6 = new Letter();
        number6.NumCards = 15;
        number6.CardPosX = Letter.cardPosX6;
        number6.CardPosY = Letter.cardPosY6;
        number6.CardRotations = Letter.cardRotations6;
        Letters.put("6", number6);

        Letter number7 = new Letter();
        number7.NumCards = 11;
        number7.CardPosX = Letter.cardPosX7;
        number7.CardPosY = Letter.cardPosY7;
        number7.CardRotations = Letter.cardRotations7;
        Letters.put("7", number7);

        Letter number8 = new Letter();
        number8.NumCards = 18;
        number8.CardPosX = Letter.cardPosX8;
        number8.CardPosY = Letter.cardPosY8;
        number8.CardRotations = Letter.cardRotations8;
        Letters.put("8", number8);

        Letter number9 = new Letter();
        number9.NumCards = 15;
        number9.CardPosX = Letter.cardPosX9;
        number9.CardPosY = Letter.cardPosY9;
        number9.CardRotations = Letter.cardRotations9;
        Letters.put("9", number9);
        
        // Copied from index 12 of Letter's PositionsX and PositionsY tables, which therefore need
        // at least 13 elements. A shorter table throws ArrayIndexOutOfBoundsException here, after
        // the map is already filled but before either size field changes.
        lettersWidth = Letter.PositionsX[12];
        lettersHeight = Letter.PositionsY[12];
    }



};
