/*
 * Requests stored solitaire stats from the server for one numeric game id or for a string of ids.
 * The constructor that is called decides which id field is set. ConstructURL sends that id as the
 * gameids parameter. ProcessResponse keeps the first stats object, but only when the numeric id
 * was used.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;

import org.json.JSONArray;
import org.json.JSONObject;

//Requests solitaire stats for one game id or a list of game ids
public class GetSolitaireStats extends ServerBase {
	private JSONObject mGameStats;
	/**
	 * -1 marks that the string constructor was used, so the numeric constructor should not be
	 * given -1.
	 */
	private int mGameId = -1;
	private String mGameids = null;

	public GetSolitaireStats(String gameIds, HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
		mGameids = gameIds;
	}
	public GetSolitaireStats(int gameId, HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
		mGameId = gameId;
	}
	/**
	 * Null until a successful single-id reply with a non-empty stats array is parsed, and always
	 * null for an instance built with the string constructor.
	 */
	public JSONObject getGameStats() { return mGameStats; }

	@Override
	protected String TAG() {
		return "GetSolitaireStats";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/get_solitaire_stats.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
        // Both branches use the same parameter name: for game 12 the query ends "&gameids=12",
        // while a string is appended as given.
        if (mGameId != -1) {
        	url.append("&gameids=");
            url.append(mGameId);
        } else {
        	url.append("&gameids=");
        	url.append(mGameids);
		}
		return url.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
			String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
			final JSONObject rootObj = new JSONObject(result);
			
            if (rootObj.getBoolean("success") && rootObj.has("stats")) {
                final JSONArray statsArray = rootObj.getJSONArray("stats");
            	// Only the first element is kept; an empty array leaves mGameStats null without
            	// recording an error.
            	if (statsArray.length() > 0 && mGameId != -1) {	//only parse one
            		mGameStats = statsArray.getJSONObject(0);
            	}
            } else if (rootObj.has("errorMsg")) {
            	String errorMsg = rootObj.getString("errorMsg");
            	StringBuilder message = new StringBuilder();
            	message.append(errorMsg);
            	if (rootObj.has("errorCode")) {
            		String code = Integer.toString(rootObj.optInt("errorCode"));
            		message.append("\nCode: ");
            		message.append(code);
            	}
                Debugging.e(TAG(), TAG() + " failed:" + message.toString());
            	setErrorResponse(message);
            }
        } catch (Exception e) {
        	setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }	//server request always be processed
		return true;
	}

}
