/*
 * Uploads a JSON text of game results, built by the caller, to the server as one multipart part.
 * The constructor marks the request multipart and keeps the text. onAddMultiPartParams attaches
 * the text under the name gameresults, and ProcessResponse checks the reply for an error message.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

//post whole array of games to server as a single json object
public class PostSolitaireGames extends ServerBase {

	/**
	 * Passed through unchanged; this class neither parses nor checks it before upload.
	 */
	private String mJsonContent;
	public PostSolitaireGames(String jsonContent, HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
		mMultiPart = true;
		mJsonContent = jsonContent;
	}

	@Override
	protected String TAG() {
		return "PostSolitaireGames";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/post_solitaire_games.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		return url.toString();
	}

	@Override
	protected void onAddMultiPartParams() throws IOException {
		addJsonPart("gameresults", mJsonContent);
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
			String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
			final JSONObject rootObj = new JSONObject(result);
			
            // Each element of stats is fetched as an object, so a non-object element throws into
            // the catch; nothing from it is kept.
            if (rootObj.getBoolean("success") && rootObj.has("stats")) {
            	JSONArray stats = rootObj.getJSONArray("stats");
            	for(int i=0; i<stats.length(); i++) {
            		stats.getJSONObject(i);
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
        	// Any exception, such as reply text that is not valid JSON, is reported and becomes
        	// the error response, while true is still returned.
        	setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }	//server request always be processed
		return true;
	}
}
