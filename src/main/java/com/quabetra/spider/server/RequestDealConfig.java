/*
 * Downloads the deal configuration JSON and applies it. The constructor fixes the URL from the
 * stored host preference, ServerBase fetches the body into data, and ProcessResponse parses it.
 * Under the "v1" object, "config" supplies the path, deal count, TTL and enabled flag, which are
 * stored as preferences, and "fileMap" holds one entry per game file name that is handed to the
 * matching GameItem. The updated game list is then written back through GameListCache, and the
 * stored path is what RequestWinningDeals.ConstructURL later reads.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.game.Game;

import java.io.EOFException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDealConfig extends ServerBase
{
    public RequestDealConfig(HttpRequestListener listener)
    {
        super(listener);
        // The URL is set once here. The base ConstructURL returns mUrl, and because ConstructPOST
        // is not overridden the request goes out as a GET.
        mUrl = Utils.getSimplePref("winningdeals-host", "http://winningdeals.cardapi.example") + "/dealConfig.json";
    }

    @Override
    public boolean ProcessResponse() throws EOFException
    {
        try
        {
            // ServerBase.Process calls this only after doRequest has read at least one byte into
            // data, so data is filled here.
            String str = new String(data);
            Debugging.d(TAG(), "response=" + str);
            JSONObject jsonRoot = new JSONObject(str);

            JSONObject jsonObject;

            // A body without a top-level "v1" object is accepted silently: nothing is stored and
            // no error is set.
            if (jsonRoot.has("v1"))
            {
                jsonRoot = jsonRoot.getJSONObject("v1");

                // These defaults are what gets stored when "config" or one of its keys is absent.
                // For example, a body of {"v1":{}} still writes enabled=true, path=null,
                // numdeals=100 and ttl=0.
                String szPath = null;
                int nDeals = 100; // default in case it is not passed for some reason.
                int nTtl = 0;
                boolean fEnabled = true;

                if (jsonRoot.has("config"))
                {
                    jsonObject = jsonRoot.getJSONObject("config");
                    if (jsonObject.has("path"))
                        szPath = jsonObject.getString("path");

                    if (jsonObject.has("numDeals"))
                        nDeals = jsonObject.getInt("numDeals");

                    if (jsonObject.has("configTTL"))
                        nTtl = jsonObject.getInt("configTTL");

                    if (jsonObject.has("enabled"))
                        fEnabled = jsonObject.getBoolean("enabled");
                }

                if (jsonRoot.has("fileMap"))
                {
                    JSONObject jsonFiles = jsonRoot.getJSONObject("fileMap");
                    // Each cached game is matched by the file name derived from its game type.
                    // Games with no entry keep their current deal settings and only log a warning.
                    int nCount = GameListCache.getInstance().size();
                    for (int i = 0; i < nCount; ++i)
                    {
                        GameItem item = GameListCache.getInstance().getItem(i);
                        String szFilename = Game.getGameFileNameFromType(item.getGameType());
                        if (jsonFiles.has(szFilename))
                        {
                            item.parseDealConfig(jsonFiles.getJSONObject(szFilename));
                        }
                        else
                        {
                            Debugging.w(TAG(), "fileMap did not contain entry for " + szFilename);
                        }
                    }
                }
                // The preferences are written only after the fileMap loop finishes. An exception
                // while parsing any entry therefore skips both these writes and the cache save,
                // though items already updated stay changed in memory.
                Utils.setSimplePref("winningdeals-enabled", fEnabled);
                Utils.setSimplePref("winningdeals-path", szPath);
                Utils.setSimplePref("winningdeals-numdeals", nDeals);
                Utils.setSimplePref("winningdeals-ttl", nTtl);

                // save the updated game list
                GameListCache.getInstance().write();
            }
        }
        catch (Exception e)
        {
            // Any failure becomes an error result with code 500. Process ignores the return value,
            // so run treats this attempt as finished and does not retry it.
            setErrorResponse(e.getMessage());
            mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // Malformed JSON is only flagged as an error, while other exceptions are also passed
            // to Debugging.reportError.
            if (!(e instanceof JSONException))
            {
                Debugging.reportError(e);
            }
        }

        return true;
    }

    @Override
    protected String TAG()
    {
        return "RequestDealConfig";
    }
}
