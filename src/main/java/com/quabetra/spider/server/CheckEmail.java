/*
 * Asks the account API whether an email address belongs to an account and exposes the answer
 * through three getters once ProcessResponse has run. The request URL carries the app key and the
 * URL-encoded email. Response fields are copied only when success is true, and failures become the
 * inherited error response.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CheckEmail extends ServerBase {
    private String mEmail;
    private boolean mEmailHasAccount;
    private boolean mIsSameAccount;
    private String mUsername;

    /**
     * The email must be non-null, since ConstructURL passes it to URLEncoder.encode.
     */
    public CheckEmail(String email, HttpRequestListener responseListener) {
        super(responseListener);
        mEmail = email;
        mDoBasicAuth = true;
    }

    @Override
    protected String TAG() {
        return "CheckEmail";
    }

    public String getUsername() {
        return mUsername;
    }
    public boolean isSameAccount() {
        return mIsSameAccount;
    }
    public boolean emailHasAccount() {
        return mEmailHasAccount;
    }

    @Override
    protected String ConstructURL() {
        StringBuilder url = new StringBuilder();
        url.append(Utils.getApiEndpoint());
        url.append("/check_email.json?");
        url.append("appkey=").append(QuabetraApp.getMatchPlayAppId());
        // Encoding keeps characters such as @ and + from breaking the query string, so the address
        // a+b@c is sent as a%2Bb%40c.
        url.append("&email=").append(URLEncoder.encode(mEmail));
        return url.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException {
        try {
            String jsonString = new String(data);
            Debugging.d(TAG(), "response="+jsonString);
            
            JSONObject o = new JSONObject(jsonString);
            boolean success = o.getBoolean("success");
            // Each field is read only if present, so a missing key leaves false or null; those
            // same defaults are what the getters return when success is false.
            if (success) {
                if (o.has("emailHasAccount")) {
                    mEmailHasAccount = o.getBoolean("emailHasAccount");
                }
                if (o.has("isSameAccount")) {
                    mIsSameAccount = o.getBoolean("isSameAccount");
                }
                if (o.has("userName")) {
                    mUsername = o.getString("userName");
                }
            }
            else if (o.has("errorMsg")) {
                String errorMsg = o.getString("errorMsg");
                // optInt yields 0 when errorCode is missing, so the message always ends with a
                // code line, e.g. Bad followed by a newline and Code: 0.
                String errorCode = Integer.toString(o.optInt("errorCode"));
                StringBuilder e = new StringBuilder();
                e.append(errorMsg);
                e.append("\nCode: ").append(errorCode);
                Debugging.e(TAG(), TAG() + " failed:" + e.toString());

                setErrorResponse(e);
            }
        } catch (Exception e) {
            // A body that is not JSON, or that lacks success, lands here; the method returns true
            // on every path, including this one.
            setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }
        return true;
    }

}
