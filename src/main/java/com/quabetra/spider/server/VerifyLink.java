/*
 * Sends a link id to the server's verify_link endpoint and, on success, chains a follow-up
 * LinkEmail request for the same id. The follow-up goes to the shared RunnableHelper queue,
 * carrying the listener given here. Failures are logged as serverError events and turned into an
 * error message.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.RunnableHelper;

import java.io.EOFException;
import java.util.HashMap;

import org.json.JSONObject;

public class VerifyLink extends ServerBase {

	private String mLinkId;
		
	public VerifyLink(String linkId, final HttpRequestListener listener) {
		super(listener);
		mLinkId = linkId;
		mDoBasicAuth = true;
	}
	
	@Override
	protected String ConstructURL() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getApiEndpoint());
		sb.append("/verify_link.json?appkey=");
		sb.append(QuabetraApp.getMatchPlayAppId());
		sb.append("&linkId=");
		// Appended as given, so the id must already be valid inside a query string.
		sb.append(mLinkId);
		return sb.toString();
	}

	@Override
	protected String TAG() {
		return "VerifyLink";
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			String json = new String(data);
			Debugging.d(TAG(), "response=" + json);
			JSONObject jobj = new JSONObject(json);
			boolean success = jobj.getBoolean("success");
			if(success) {
				// Queues the follow-up with the same linkId and listener; this request's handling
				// still finishes and returns true.
				RunnableHelper.getInstance().pushRequest(new LinkEmail(mLinkId,mListener));
				QuabetraApp.logEvent("VerifyLink", null);
			}
			else if(jobj.has("errorMsg")) {
				// Builds the same "message\nCode: n" text as the other requests, with errorCode 0
				// when the reply omits it.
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
