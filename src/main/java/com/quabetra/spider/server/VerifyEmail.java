/*
 * Requests verification of an email address, sending along a client id made at construction time.
 * The id is created once in the constructor, so the value sent in the URL is the same one
 * ProcessResponse later stores under the "tempid" preference on success. A failure with errorMsg
 * clears that preference, logs a serverError event and sets the error message.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class VerifyEmail extends ServerBase {

	private String mEmail;
	private String mTempClientId;
		
	public VerifyEmail(String mail, final HttpRequestListener listener) {
		super(listener);
		mEmail = mail;
		mTempClientId = Utils.createClientId();
		mDoBasicAuth = true;
	}
	
	@Override
	protected String ConstructURL() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getApiEndpoint());
		sb.append("/request_verify.json?appkey=");
		sb.append(QuabetraApp.getMatchPlayAppId());
		sb.append("&email=");
		// Encoded so characters such as '+' or '&' in the address stay inside the email parameter.
		sb.append(URLEncoder.encode(mEmail));
		sb.append("&clientId=");
		sb.append(mTempClientId);
		return sb.toString();
	}

	@Override
	protected String TAG() {
		return "VerifyEmail";
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			String json = new String(data);
			Debugging.d(TAG(), "response=" + json);
			JSONObject jobj = new JSONObject(json);
			boolean success = jobj.getBoolean("success");
			if(success) {
				QuabetraApp.logEvent("VerifyEmail", null);
				Utils.setSimplePref("tempid",mTempClientId);
			}
			else if(jobj.has("errorMsg")) {
				Utils.setSimplePref("tempid",null);
				String errorMsg = jobj.getString("errorMsg");
				int errorCode = jobj.optInt("errorCode");
				String scode = Integer.toString(errorCode);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("errorCode", scode);
				params.put("errorMsg", errorMsg);
				params.put("request", TAG());
				QuabetraApp.logEvent("serverError", params);
				StringBuilder msg = new StringBuilder();
				msg.append(errorMsg);
				msg.append("\nCode: ");
				msg.append(scode);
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
