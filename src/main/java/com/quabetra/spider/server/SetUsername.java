/*
 * Asks the server to set the player's username and saves that name locally through
 * Utils.setUsername only once the server reports success. On failure it keeps the server's error
 * code, so callers can check isDuplicateUser after the response is processed. It logs a
 * serverError event for every failure code except duplicate user.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class SetUsername extends ServerBase {

	private String mUsername;
	
	/**
	 * Stays 0 until a failed response with errorMsg is parsed. optInt also yields 0 when errorCode
	 * is absent, giving a message that ends in "Code: 0".
	 */
	private int mErrorCode = 0;
	
	public SetUsername(String name, final HttpRequestListener listener) {
		super(listener);
		mUsername = name;
		mDoBasicAuth = true;
	}

	public boolean isDuplicateUser() {
		return mErrorCode == ErrorCodes.ERROR_DUPLICATE_USER;
	}
	
	@Override
	protected String ConstructURL() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getApiEndpoint());
		sb.append("/set_user.json?appkey=");
		sb.append(QuabetraApp.getMatchPlayAppId());
		sb.append("&username=");
		// Encodes the name so spaces or '&' cannot break the query; for example, "a b&c" becomes
		// "a+b%26c".
		sb.append(URLEncoder.encode(mUsername));
		return sb.toString();
	}

	@Override
	protected String TAG() {
		return "SetUsername";
	}
	

	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			String json = new String(data);
			Debugging.d(TAG(), "response=" + json);
			JSONObject jobj = new JSONObject(json);
			boolean success = jobj.getBoolean("success");
			if(success) {
				Utils.setUsername(mUsername);
			}
			else if(jobj.has("errorMsg")) {
				String errorMsg = jobj.getString("errorMsg");
				mErrorCode = jobj.optInt("errorCode");
				if (mErrorCode != ErrorCodes.ERROR_DUPLICATE_USER) { // don't log duplicate user
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("errorCode", Integer.toString(mErrorCode));
					params.put("errorMsg", errorMsg);
					params.put("request", TAG());
					QuabetraApp.logEvent("serverError", params);
				}
				StringBuilder msg = new StringBuilder();
				msg.append(errorMsg);
				msg.append("\nCode: ");
				msg.append(mErrorCode);
				setErrorResponse(msg);
			} 
		}
		catch (Exception e) {
			setErrorResponse(e.getMessage());
			Debugging.reportError(e);
		}
		return true;
	}
}
