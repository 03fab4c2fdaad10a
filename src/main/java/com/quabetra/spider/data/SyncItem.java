/*
 * Records the result of one game as a flat record and writes it out in two formats. The Game
 * constructor copies the counters, the deck signature (empty when there is no deck), play time in
 * seconds and a capture time in epoch seconds. fromXmlAttributes rebuilds the same fields from the
 * attributes toXmlElement writes, so the attribute names in both must match. toJSON adds device
 * and app details that the record does not store.
 */
package com.quabetra.spider.data;

import android.os.Build;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.Utils;
import com.quabetra.spider.game.Game;

import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Class SyncItem.
 * 
 * represents an item filled with data about
 * a completed solitaire game.
 */
public class SyncItem {
	
	private final static String TAG = "SyncItem";

    // fields
    private String gameName;
    private String signature;
    private int moves;
    private int score;
    private int restarts;
    private int undocount;
    private int dealpoints;
    private int secondsPlayed;
    private boolean bWon;
    
    private long tm;


	/**
	 * This constructor is used by fromXmlAttributes, which fills every field directly.
	 */
	private SyncItem() {
	}
	
	public SyncItem(Game g) {
		
		this.gameName = Game.getGameFileNameFromType(g.getGameType());
		
		this.signature = g.getDeck()!=null ? g.getDeck().getSignatureAsString() : "";
		
		this.moves = g.getMoves();
		this.score = g.getScore();
		this.restarts = g.getRestartCount();
		this.undocount = g.getUndoCount();
		this.dealpoints = g.getDealpoints();
		// Elapsed time is divided by 1000, so 125000 becomes 125 seconds.
		this.secondsPlayed = (int)g.getTimeElapsed() / 1000;
		this.bWon = g.isWon();
		// The capture time is stored in seconds since the epoch, not milliseconds.
		this.tm = (System.currentTimeMillis() / 1000);
	}

	
	// returns JSON representation
	public String toJSON() {
		
		Debugging.d(TAG, "toJSON()");
		
		// This is a literal, so the JSON always reports usingAltScore as true, and altScore
		// carries dealpoints.
		boolean usingAltScore = true;
		
		StringBuilder sb = new StringBuilder("{");
		
		JSONObject jsonObj = new JSONObject();
		String signatureJson = "";

		// Only the signature goes through JSONObject so it is escaped. For a signature abc,
		// toString gives {"signature":"abc"}, and stripping the outer braces leaves the pair
		// "signature":"abc" ready to splice into the hand-built object.
		try {
			jsonObj.put("signature", this.signature);
			signatureJson = jsonObj.toString();
			// strip the enclosing braces to embed the escaped pair
			signatureJson = signatureJson.substring(1, signatureJson.length()-1);
		} catch (Exception e) {
			Debugging.reportError(e);
		}
		
		// The JSON keys differ from the XML names. usedUndo is true when undocount is above 0,
		// altScore comes from dealpoints, duration from secondsPlayed, and osVersion and appVer
		// are written as quoted strings.
		sb
		.append("\"gameName\":\"" + this.gameName + "\"")
		.append(", ")
		.append("\"usedUndo\":" + (this.undocount > 0 ? "true" : "false"))
		.append(", ")
		.append("\"altScore\":" + this.dealpoints)
		.append(", ")
		.append("\"moves\":" + this.moves)
		.append(", ")
		.append("\"usingAltScore\":" + usingAltScore)
		.append(", ")
		.append("\"won\":" + this.bWon)
		.append(", ")
		.append("\"numUndos\":" + this.undocount)
		.append(", ")
		.append("\"osVersion\":" + "\"" + android.os.Build.VERSION.SDK_INT + "\"")
		.append(", ")
		.append("\"appVer\":" + "\"" + Utils.getVersionName() + "\"")
		.append(", ")
		.append("\"os\":\"android\"")
		.append(", ")
		.append("\"tm\":" + this.tm)
		.append(", ")
		.append( signatureJson )
		.append(", ")
		.append("\"duration\":" + this.secondsPlayed)
		.append(", ")
		.append("\"device\":\"" + android.os.Build.DEVICE + "\"")
		.append(", ")
		.append("\"score\":" + this.score)
		.append(", ")
		.append("\"restarts\":" + this.restarts)
		.append("}");

		return sb.toString();
	}
	
	
	public String toXmlElement() {
		
		Debugging.d(TAG, "toXmlElement()");
		
		// These attribute names must match the ones fromXmlAttributes reads back.
		String sAttrGameName = " gameName=\"" + this.gameName + "\"";
		String sAttrSignature = " signature=\"" + this.signature + "\"";
		String sAttrMoves = " moves=\"" + this.moves + "\"";
		String sAttrScore = " score=\"" + this.score + "\"";
		String sAttrRestarts = " restarts=\"" + this.restarts + "\"";
		String sAttrUndoCount = " undocount=\"" + this.undocount + "\"";
		String sAttrDealPoints = " dealpoints=\"" + this.dealpoints + "\"";
		String sAttrSecondsPlayed = " secondsPlayed=\"" + this.secondsPlayed + "\"";
		String sAttrTm = " tm=\"" + this.tm + "\"";
		String sAttrWon = " won=\"" + this.bWon + "\"";
		
		String sSyncItem = "<syncItem"
			+ sAttrGameName
			+ sAttrSignature
			+ sAttrMoves
			+ sAttrScore
			+ sAttrRestarts
			+ sAttrUndoCount
			+ sAttrDealPoints
			+ sAttrSecondsPlayed
			+ sAttrTm
			+ sAttrWon
			+ "/>";
		
		return sSyncItem;
	}
	
	
	public static SyncItem fromXmlAttributes(Attributes atts) {
		
		Debugging.d(TAG, "fromXmlAttributes()");
		
		SyncItem item = new SyncItem();
		
		item.gameName = GameItem.getString(atts, "gameName");
		item.signature = GameItem.getString(atts, "signature");
		item.moves = GameItem.getInt(atts, "moves");
		item.score = GameItem.getInt(atts, "score");
		item.restarts = GameItem.getInt(atts, "restarts");
		item.undocount = GameItem.getInt(atts, "undocount");
		item.dealpoints = GameItem.getInt(atts, "dealpoints");
		item.secondsPlayed = GameItem.getInt(atts, "secondsPlayed");
		// tm is read as a long because it holds epoch seconds.
		item.tm = GameItem.getLong(atts, "tm");			
		item.bWon = GameItem.getBoolean(atts, "won");
		
		return item;
	}
}
