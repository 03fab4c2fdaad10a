/*
 * Checks with the API whether a username is free by sending the app key and the URL-encoded name.
 * The result is exposed through isAvailable once ProcessResponse has parsed the reply.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CheckUsername extends ServerBase {
    private String mUsername;
    /**
     * Stays false unless a successful reply contains available, so a failed check reads the same
     * as a taken name.
     */
    private boolean mIsAvailable;

    public CheckUsername(String username, HttpRequestListener responseListener) {
        super(responseListener);
        mUsername = username;
        mDoBasicAuth = true;
    }

    @Override
    protected String TAG() {
        return "CheckUsername";
    }
    
    public boolean isAvailable() {
        return mIsAvailable;
    }

    @Override
    protected String ConstructURL() {
        StringBuilder url = new StringBuilder();
        url.append(Utils.getApiEndpoint());
        url.append("/check_username.json?");
        url.append("appkey=").append(QuabetraApp.getMatchPlayAppId());
        // The name must be non-null for URLEncoder.encode; spaces are sent as plus signs, e.g. my
        // name becomes my+name.
        url.append("&username=").append(URLEncoder.encode(mUsername));
        return url.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException {
        try {
            String jsonString = new String(data);
            Debugging.d(TAG(), "response="+jsonString);
            
            JSONObject o = new JSONObject(jsonString);
            boolean success = o.getBoolean("success");
            if (success) {
                if (o.has("available")) {
                    mIsAvailable = o.getBoolean("available");
                }
            }
            else if (o.has("errorMsg")) {
                String errorMsg = o.getString("errorMsg");
                String errorCode = Integer.toString(o.optInt("errorCode"));
                StringBuilder e = new StringBuilder();
                e.append(errorMsg);
                e.append("\nCode: ").append(errorCode);
                Debugging.e(TAG(), TAG() + " failed:" + e.toString());
                setErrorResponse(e);
            }
        } catch (Exception e) {
            setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }
        // Returns true on every path, including parse failures handled in the catch.
        return true;
    }

}
