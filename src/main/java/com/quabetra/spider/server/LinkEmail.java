/*
 * Sends a link id, together with a client id saved under the tempid preference, to the server's
 * email linking endpoint. On success it adopts the returned user id and name, drops cached stats
 * when the user id changes, logs a LinkEmail event and clears tempid. On failure it logs a
 * serverError event and records the error message.
 */
package com.quabetra.spider.server;

import android.text.TextUtils;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameListCache;

import java.io.EOFException;
import java.util.HashMap;

import org.json.JSONObject;

public class LinkEmail extends ServerBase {
	private String mLinkId;
	private String mClientId;
	
	public LinkEmail(String linkId, HttpRequestListener callback) {
		super(callback);
		mLinkId = linkId;
		// Read once at construction, so a tempid changed later is not sent by this instance.
		mClientId = Utils.getSimplePref("tempid", null);
		mDoBasicAuth = true;
	}

	@Override
	protected String TAG() {
		return "LinkEmail";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/link_email_to_userid.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		url.append("&linkId=");
		url.append(mLinkId);
		url.append("&clientIds=");
		url.append(mClientId);
		return url.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
            String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
            final JSONObject rootObj = new JSONObject(result);
			
            if (rootObj.getBoolean("success")) {
            	if(rootObj.has("newUserId")) {
            		String oldid = Utils.getUserid();
                	String newid = rootObj.getString("newUserId");
            		// Stats are cleared only when an earlier id existed and differs from the new
            		// one; a first id or the same id keeps the cache.
            		if (!TextUtils.isEmpty(oldid) && !oldid.equals(newid)) {
                    	GameListCache.getInstance().clearAllStats();	//linked to a different user
			}
            		Utils.setUserid(newid);
            	}
            	if (rootObj.has("userName")) {
            		Utils.setUsername(rootObj.getString("userName"));
            	}
                QuabetraApp.logEvent("LinkEmail",null);
            	// Cleared only on success, so after a failed attempt the next LinkEmail sends the
            	// same client id again.
            	Utils.setSimplePref("tempid", null);
            } else if (rootObj.has("errorMsg")) {
            	String errorMsg = rootObj.getString("errorMsg");
            	String code = Integer.toString(rootObj.optInt("errorCode"));

				// Failures here go to logEvent rather than Debugging.e, and a missing errorCode is
				// reported as "0".
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("errorCode",code);
				params.put("errorMsg",errorMsg);
				params.put("request","LinkEmail");
				QuabetraApp.logEvent("serverError", params);

				StringBuilder message = new StringBuilder();
            	message.append(errorMsg);
            	message.append("\nCode: ");
            	message.append(code);
            	setErrorResponse(message);
            }
        } catch (Exception e) {
        	setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }	//server request always be processed
		return true;
	}

}
