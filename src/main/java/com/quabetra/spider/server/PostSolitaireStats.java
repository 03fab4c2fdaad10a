/*
 * Gathers the local stats of nine spider solitaire variants from GameListCache and uploads them as
 * a single multipart JSON part named stats. onAddMultiPartParams builds the body by wrapping each
 * variant's stats JSON in one array. ProcessResponse only looks for a failure reply.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameListCache;

import java.io.EOFException;
import java.io.IOException;

import org.json.JSONObject;

//Uploads the stats of a fixed set of games to server
public class PostSolitaireStats extends ServerBase {
	
	public PostSolitaireStats(HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
		mMultiPart = true;
	}

	@Override
	protected String TAG() {
		return "PostSolitaireStats";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/post_solitaire_stats.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		return url.toString();
	}

	//{"stats":[ ...array of stats... ]}
	@Override
	protected void onAddMultiPartParams() throws IOException {
    	// The object is built by hand, so each toJSON result must already be valid JSON text.
    	StringBuilder content = new StringBuilder("{\"stats\":[");
            int[] gameTypes = new int[] { Constants.GAME_SPIDERETTE, Constants.GAME_SPIDERLING, Constants.GAME_SPIDERLING2SUITS, Constants.GAME_SPIDERLING3SUITS, Constants.GAME_SPIDERLING4SUITS, Constants.GAME_SPIDER1SUIT, Constants.GAME_SPIDER2SUIT, Constants.GAME_SPIDER3SUIT, Constants.GAME_SPIDER4SUIT };
            int cnt = 0;
            for(int i=0; i<gameTypes.length; i++) {
                    GameItem item = GameListCache.getInstance().getItemFromGameType(gameTypes[i]);
                    // Variants with no cached item are skipped rather than sent empty.
                    if (item != null) {
                            String stats = item.getStats().toJSON(gameTypes[i]);
                            // The pre-increment puts a comma before every item but the first: with
                            // three items found the body is {"stats":[a,b,c]}, and with none it is
                            // {"stats":[]}.
                            if (++cnt > 1) content.append(",");
                            content.append(stats);
                    }
            }
    	content.append("]}");
 		addJsonPart("stats", content.toString());
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
			String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
			final JSONObject rootObj = new JSONObject(result);
			
            // Nothing is recorded for a successful reply; an error is set only when success is
            // false and errorMsg is present.
            if (!rootObj.getBoolean("success") && rootObj.has("errorMsg")) {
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
        	// Parse failures, including a missing success key, set the exception's message as the
        	// error.
        	setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }	//server request always be processed
		return true;
	}
}
