/*
 * Asks the server to delete every stored solitaire stat and reports only failures, through
 * setErrorResponse; local cached stats are not touched here.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;

import org.json.JSONObject;

public class RemoveAllSolitaireStats extends ServerBase {
	public RemoveAllSolitaireStats(HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
	}

	@Override
	protected String TAG() {
		return "RemoveAllSolitaireStats";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/remove_all_solitaire_stats.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		return url.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
			String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
			final JSONObject rootObj = new JSONObject(result);
			
            // A successful reply needs no parsing, and a failure without errorMsg is silent;
            // success false with errorMsg "Denied" and no errorCode gives the message "Denied".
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
        	// A reply that is not JSON, or that lacks success, throws, and its exception message
        	// becomes the error.
        	setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }	//server request always be processed
		// Returns true on every path; a failure shows only through setErrorResponse.
		return true;
	}

}
