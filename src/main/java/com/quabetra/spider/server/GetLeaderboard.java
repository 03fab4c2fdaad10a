/*
 * Fetches one page of a game's leaderboard entries from the server. The constructor stores the
 * game, timeframe, board id and offset, and ConstructURL turns them into a query on the API
 * endpoint. Once the reply bytes are in the inherited data field, ProcessResponse parses each
 * entry of the lb array into a LeaderboardItem. Callers then copy those entries out with
 * getLeaderboards.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.LeaderboardItem;

import java.io.EOFException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLeaderboard extends ServerBase {
	private ArrayList<LeaderboardItem> mLeaderboards = new ArrayList<LeaderboardItem>();
	private String mGameId;
	private int mLbId;
	private String mTimeframe;
	private int mOffset;
	public GetLeaderboard(String gameId, String timeFrame, int lbid, int offset, HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
		mGameId = gameId;
		mTimeframe = timeFrame;
		mLbId = lbid;
		mOffset = offset;
	}
	/**
	 * Appends rather than replaces, so a reused list keeps its earlier contents; nothing is added
	 * until ProcessResponse has parsed a successful reply.
	 */
	public void getLeaderboards(ArrayList<LeaderboardItem> values) { values.addAll(mLeaderboards); }
	
	@Override
	protected String TAG() { return "GetLeaderboard"; }

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/sblist_lb.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		url.append("&offset=");
		url.append(mOffset);
		url.append("&count=");
		url.append(25);	//fixed 25 items per page
		url.append("&lbtimeframe=");
		url.append(mTimeframe);
		url.append("&game=");
		url.append(mGameId);
		url.append("&lbid=");
		url.append(mLbId);
		return url.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
			String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
			final JSONObject rootObj = new JSONObject(result);
			
            // A success flag without an lb array falls through to the errorMsg check, and a
            // missing success key throws and lands in the catch.
            if (rootObj.getBoolean("success") && rootObj.has("lb")) {
            	JSONArray entries = rootObj.getJSONArray("lb");
            	for(int i=0; i<entries.length(); i++) {
            		JSONObject obj = entries.getJSONObject(i);
                    mLeaderboards.add(new LeaderboardItem(obj));
            	}
            } else if (rootObj.has("errorMsg")) {
            	String errorMsg = rootObj.getString("errorMsg");
            	StringBuilder message = new StringBuilder();
            	message.append(errorMsg);
            	// With errorMsg "Bad key" and errorCode 7 the message is "Bad key" followed by a
            	// line "Code: 7"; with no errorCode only the text is kept.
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
		// Returns true on every path, so a failure shows only through setErrorResponse.
		return true;
	}

}
