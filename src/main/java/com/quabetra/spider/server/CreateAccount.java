/*
 * Registers a new account. The constructor generates a client id and ConstructPOST sends it as the
 * password. On success, ProcessResponse stores the returned user id and user name, together with
 * that same client id, through Utils. A failed request leaves the stored identity untouched and
 * logs a serverError event with the code and message.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;
import java.util.HashMap;

import org.json.JSONObject;

public class CreateAccount extends ServerBase {

	private String mClientId;

	public CreateAccount(HttpRequestListener responseListener) {
		super(responseListener);
		// Created once per instance, so the same object always posts the same id, while each new
		// CreateAccount makes a fresh one.
		mClientId = Utils.createClientId();
	}

	@Override
	protected String TAG() {
		return "CreateAccount";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder();
		url.append(Utils.getApiEndpoint());
		url.append("/create_account.json?");
		url.append("appkey=").append(QuabetraApp.getMatchPlayAppId());
		url.append("&createusername=true");
		return url.toString();
	}

	@Override
	protected String ConstructPOST() {
		return "password=" + mClientId; // in the body, out of the url
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			String jsonString = new String(data);
			Debugging.d(TAG(), "response="+jsonString);
			
			JSONObject o = new JSONObject(jsonString);
			boolean success = o.getBoolean("success");
			if (success) {
				QuabetraApp.logEvent("createAccount", null);
				
				// Both keys are required; if either is missing, the exception path runs before any
				// Utils setter, so nothing is stored.
				String userid = o.getString("userid");
				String username = o.getString("userName");
				Utils.setUserid(userid);
				Utils.setClientId(mClientId);
                Utils.setUsername(username);
			}
			else if (o.has("errorMsg")) {
				String errorMsg = o.getString("errorMsg");
				String errorCode = Integer.toString(o.optInt("errorCode"));

                // The event carries the error code, the message and the request name
                // CreateAccount.
                HashMap<String, String> retryMap = new HashMap<String, String>();
                retryMap.put("errorCode", errorCode);
                retryMap.put("errorMsg", errorMsg);
                retryMap.put("request", "CreateAccount");
                QuabetraApp.logEvent("serverError", retryMap);

				StringBuilder e = new StringBuilder();
				e.append(errorMsg);
				e.append("\nCode: ").append(errorCode);
				setErrorResponse(e);
			}
		} catch (Exception e) {
            setErrorResponse(e.getMessage());
			Debugging.reportError(e);
		}
        return true;
	}
}
