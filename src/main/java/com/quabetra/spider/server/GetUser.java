/*
 * Loads the user's account record from the server and copies its fields into local preferences.
 * ConstructURL identifies the app, the store platform and the build. ProcessResponse then stores
 * the message id and url, the stats sync switch, the user name, the user id and the email, each
 * only when the reply carries that key. If no user name is known afterwards, it starts a
 * MakeUsername request on a new thread.
 */
package com.quabetra.spider.server;

import android.text.TextUtils;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;

import java.io.EOFException;

import org.json.JSONObject;

public class GetUser extends ServerBase {

	public GetUser(HttpRequestListener callback) {
		super(callback);
		mDoBasicAuth = true;
	}

	@Override
	protected String TAG() {
		return "GetUser";
	}

	@Override
	protected String ConstructURL() {
		StringBuilder url = new StringBuilder(Utils.getApiEndpoint());
		url.append("/get_user.json");
		url.append("?appkey=");
		url.append(QuabetraApp.getMatchPlayAppId());
		url.append("&appname=quabetra-free");
		url.append("&platform=");
		url.append(QuabetraApp.isAmazon() ? "amazon" : "android");
		url.append("&appbuild=");
		url.append(Utils.getVersionCode());
		return url.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
        try {
            String result = new String(data);
            Debugging.d(TAG(), "response=" + result);
            final JSONObject rootObj = new JSONObject(result);
			
            if (rootObj.getBoolean("success") && rootObj.has("user")) {
            	JSONObject user = rootObj.getJSONObject("user");
            	if(user.has("messageId")) {
            		int messageid = user.getInt("messageId");
            		Utils.setSimplePref("messageId", messageid);
            		// A positive id keeps the message url, and zero or less clears it; a missing
            		// url or validUntilDate throws into the catch, so the remaining fields of this
            		// reply are skipped.
            		if (messageid > 0) {
            			Utils.setSimplePref("messageUrl", user.getString("url"));
            			user.getString("validUntilDate");
            		} else {
            			Utils.setSimplePref("messageUrl", null);
            		}
            	}
            	if (user.has("sbSyncStats")) {
            		Utils.setSimplePref("prefSyncStatsEnabled", user.getBoolean("sbSyncStats"));
            	}
            	if (user.has("userName")) {
            		String name = user.getString("userName");	//report null on server if not assigned
        			// Both an empty string and the literal text null clear the stored name.
        			if (TextUtils.isEmpty(name) || name.equals("null")) {
        				Utils.setUsername(null);
        			} else {
        				Utils.setUsername(name);
        			}
            	}
            	// Runs after the name update, so a name cleared above also starts generation;
            	// MakeUsername gets no listener and runs on its own thread.
            	if (TextUtils.isEmpty(Utils.getUsername())) {
            		new Thread(new MakeUsername(null)).start();
            	}
            	if (user.has("userId")) {
            		Utils.setUserid(user.getString("userId"));
            	}
            	if (user.has("email")) {
            		String em = user.getString("email");
            		// Same rule as for the user name: an empty string or the text "null" clears
            		// the stored email.
            		if (TextUtils.isEmpty(em) || "null".equals(em)) {
                		Preferences.setMatchPlayEmailAddress(null);
            		} else {
                		Preferences.setMatchPlayEmailAddress(em);
            		}
            	}
            } else if (rootObj.has("errorMsg")) {
            	String errorMsg = rootObj.getString("errorMsg");
            	// There is no has check here, so when the key is absent optInt yields 0 and the
            	// message ends with "Code: 0".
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
