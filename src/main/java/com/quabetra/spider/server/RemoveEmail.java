/*
 * Asks the server to remove the email tied to the account and, on success, clears the locally
 * stored email so the app matches the server. Failures carry the server's message and code through
 * setErrorResponse.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;

import java.io.EOFException;

import org.json.JSONObject;

public class RemoveEmail extends ServerBase {
	public RemoveEmail(HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
	}

	@Override
	protected String TAG() {
		return "RemoveEmail";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/remove_email.json");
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
			
            if (rootObj.getBoolean("success")) {
            	// The local address is cleared only after the server confirms; a failed or
            	// unparsable reply keeps it.
            	Preferences.setMatchPlayEmailAddress(null);
            } else if (rootObj.has("errorMsg")) {
            	String errorMsg = rootObj.getString("errorMsg");
            	// errorCode is not checked with has, so a reply without it yields "Code: 0" from
            	// optInt.
            	String code = Integer.toString(rootObj.optInt("errorCode"));
            	StringBuilder message = new StringBuilder();
            	message.append(errorMsg);
            	message.append("\nCode: ");
            	message.append(code);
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
