/*
 * Asks the server which leaderboards exist for one game. ConstructURL sends only the app key and
 * the game id. ProcessResponse turns each object in the lbs array of a successful reply into a
 * Leaderboard, and getLeaderboards hands them to the caller afterwards. Errors are recorded with
 * setErrorResponse rather than thrown.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Leaderboard;

import java.io.EOFException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports the list of available Leaderboards for the given game
 *
 */
public class GetLeaderboardsList extends ServerBase {
	private ArrayList<Leaderboard> mLeaderboards = new ArrayList<Leaderboard>();
	private String mGameId;
	
	public GetLeaderboardsList(String gameId, HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
		mGameId = gameId;
	}
	/**
	 * Copies the parsed boards into the caller's list, appending to whatever it already holds.
	 */
	public void getLeaderboards(ArrayList<Leaderboard> values) { values.addAll(mLeaderboards); }
	
	@Override
	protected String TAG() { return "GetLeaderboardsList"; }

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/sbget_lb_list.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		url.append("&game=");
		url.append(mGameId);
		return url.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
			String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
			final JSONObject rootObj = new JSONObject(result);
			
            // Parsing needs both the success flag and an lbs array; otherwise only a reply
            // carrying errorMsg records an error, and a failed reply without one records nothing.
            if (rootObj.getBoolean("success") && rootObj.has("lbs")) {
            	JSONArray leaderboards = rootObj.getJSONArray("lbs");
            	for(int i=0; i<leaderboards.length(); i++) {
            		JSONObject obj = leaderboards.getJSONObject(i);
                    mLeaderboards.add(new Leaderboard(obj));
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
        	// Parse failures, including a missing success key or an array element that is not an
        	// object, end here with the exception's message.
        	setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }	//server request always be processed
		return true;
	}

}
