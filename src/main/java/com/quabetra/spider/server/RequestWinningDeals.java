/*
 * Downloads a slice of one game's winning-deals file and hands it to a temporary
 * WinningDealsCache. The GameItem found by game type in the constructor drives every step. Its
 * file name completes the URL built from the stored host and path preferences, and its record
 * count and size pick a random block of Preferences.getNumDeals() whole records, requested through
 * an HTTP Range header. Once the body arrives, the stored deal index for that game type is reset
 * to zero, the bytes are parsed, and the raw data is saved.
 */
package com.quabetra.spider.server;

import android.util.Log;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameItem;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.data.WinningDealsCache;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.util.Random;

public class RequestWinningDeals extends ServerBase
{
    /**
     * Looked up once at construction. Every later method dereferences it, so the game type must
     * exist in GameListCache.
     */
    private GameItem mGameItem;

    public RequestWinningDeals(int nGameType, HttpRequestListener listener)
    {
        super(listener);
        mGameItem = GameListCache.getInstance().getItemFromGameType(nGameType);
    }

    @Override
    protected String ConstructURL()
    {
        StringBuilder url = new StringBuilder(Utils.getSimplePref("winningdeals-host", "http://winningdeals.cardapi.example"));
        // This path preference is the one RequestDealConfig stores; until it is set, the default
        // path is used.
        url.append(Utils.getSimplePref("winningdeals-path", "/v1/"));
        url.append(mGameItem.getFileName());
        return url.toString();
    }

    @Override
    protected void addCustomConnectionInfo(HttpURLConnection urlConnection)
    {
        // This is the number of start records that still leave room for a full block of deals. A
        // negative value means the file holds fewer records than wanted; then no Range header is
        // added and the whole file is fetched.
        int nRecordsOffset = mGameItem.getRecordCount() - Preferences.getNumDeals();
        Debugging.d(TAG(), "nRecordsOffset=" + nRecordsOffset);
        if (nRecordsOffset >= 0)
        {
            // nRecordsOffset itself is a valid start record, so the bound is inclusive
            int startRecord = new Random().nextInt(nRecordsOffset + 1);
            Debugging.d(TAG(), "startRecord=" + startRecord);
            long startBytes = startRecord * (long)mGameItem.getRecordSize(); // cast to long to prevent overflow with large numbers and multiply
            Debugging.d(TAG(), "startByte=" + startBytes);

            // startRecord is never negative, so only a negative record size can make this product
            // negative. Clamping to zero keeps the header a valid byte range.
            if (startBytes < 0)
            {
                Debugging.w(TAG(), "startByte < 0!");
                startBytes = 0;
            }
            // For example, 1000 records of 64 bytes with 100 deals gives nRecordsOffset 900. A
            // start record of 900 then yields startBytes 57600, endBytes 64000 and the header
            // bytes=57600-63999, which ends exactly at the last record.
            long endBytes = (startBytes + (mGameItem.getRecordSize() * Preferences.getNumDeals()));
            Debugging.d(TAG(), "endByte=" + endBytes);
            StringBuilder sbRange = new StringBuilder("bytes=");
            sbRange.append(startBytes);
            sbRange.append("-");
            sbRange.append(endBytes - 1); // range end is inclusive so subtract one from total.
            // A server that honours the range answers 206, which doRequest reads just like 200 and
            // 201.
            urlConnection.addRequestProperty("Range", sbRange.toString());
            Log.d(TAG(), "Range=" + sbRange.toString());
        }
    }

    @Override
    public boolean ProcessResponse() throws EOFException
    {
        try
        {
            int nGameType = mGameItem.getGameType();
            // The index is reset before parsing, so it is zero even if parsing or saving then
            // fails.
            String szKey = "winningdeal-index-" + nGameType;
            Utils.setSimplePref(szKey, 0);
            Debugging.d(TAG(), szKey + " reset to 0.");

            // Parsing comes first, so an exception from parseResponse skips the save of the new
            // bytes.
            WinningDealsCache cache = WinningDealsCache.getTempInstance(nGameType);
            // Parse the deals downloaded from the server.
            cache.parseResponse(data, true);

            // Save the downloaded data.
            cache.save(data);
        }
        catch (Exception e)
        {
            // Every failure here becomes a reported error with code 500. Process ignores the
            // return value, so no retry follows.
            setErrorResponse(e.getMessage());
            mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

            Debugging.reportError(e);
        }

        return true;
    }

    @Override
    protected String TAG()
    {
        return "RequestWinningDeals";
    }
}
