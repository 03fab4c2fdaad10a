/*
 * Asks the API to delete the stored solitaire statistics for one game id, which goes into the
 * query with the app key. ProcessResponse keeps no result, so a successful reply changes nothing
 * here. Only a failure with an errorMsg, or an unparsable reply, sets the error response.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;

import org.json.JSONObject;

public class DeleteSolitaireStats extends ServerBase {

    private int mGameId;

    public DeleteSolitaireStats(int gameId, HttpRequestListener responseListener) {
        super(responseListener);
        mDoBasicAuth = true;
        mGameId = gameId;
    }

    @Override
    protected String TAG() {
        return "DeleteSolitaireStats";
    }
    
    @Override
    protected String ConstructURL() {
        //http://[apiEndpoint]/delete_solitaire_stats.json?appkey=[APPKEY]&gameid=1
        StringBuilder url = new StringBuilder();
        url.append(Utils.getApiEndpoint());
        url.append("/delete_solitaire_stats.json?");
        url.append("appkey=").append(QuabetraApp.getMatchPlayAppId());
        url.append("&gameid=").append(mGameId);
        
        return url.toString();
    }
    
    @Override
    public boolean ProcessResponse() throws EOFException {
        try {
            String jsonString = new String(data);
            Debugging.d(TAG(), "response="+jsonString);
            JSONObject o = new JSONObject(jsonString);
            boolean success = o.getBoolean("success");
            // Requires both success false and an errorMsg. The code line is added only when
            // errorCode is present, so a reply with message x and no code gives just x.
            if (!success && o.has("errorMsg")) {
                String errorMsg = o.getString("errorMsg");
                StringBuilder s = new StringBuilder();
                s.append(errorMsg);
                if (o.has("errorCode")) {
                    String errorCode = Integer.toString(o.optInt("errorCode"));
                    s.append("\nCode: ").append(errorCode);
                }
                Debugging.e(TAG(), TAG() + " failed:" + s.toString());
                setErrorResponse(s);
            }
        } catch (Exception e) {
            setErrorResponse(e.getMessage());
            Debugging.reportError(e);
        }
        return true;
    }

}
