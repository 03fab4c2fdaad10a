/*
 * Asks the API whether the current user counts as an EU user and keeps the answer in mIsEuUser and
 * mEuCode. ConstructURL sends only the app key. ProcessResponse fills both fields from a
 * successful reply or records an error response.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;

import org.json.JSONObject;

public class CheckEuUser extends ServerBase {

    /**
     * These defaults, false and 0, remain when the request fails or success is false.
     */
    private boolean mIsEuUser = false;
    private int mEuCode = 0;

    public CheckEuUser(HttpRequestListener responseListener) {
        super(responseListener);
        mDoBasicAuth = true;
    }

    @Override
    protected String TAG() {
        return "CheckEuUser";
    }

    public boolean isEuUser() {
        return mIsEuUser;
    }

    public int getEuCode() {
        return mEuCode;
    }

    @Override
    protected String ConstructURL() {
        StringBuilder url = new StringBuilder();
        url.append(Utils.getApiEndpoint());
        url.append("/check_eu_user.json?");
        url.append("appkey=").append(QuabetraApp.getMatchPlayAppId());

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

                // Both keys are required: getBoolean and getInt throw when either is missing, and
                // the catch then sets an error response. If only euCode is missing, mIsEuUser has
                // already been updated.
                mIsEuUser = o.getBoolean("is_eu");
                mEuCode = o.getInt("euCode");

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
        return true;
    }

}
