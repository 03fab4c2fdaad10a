/*
 * Sends the sync-stats flag to the server as a 0 or 1 query parameter and reads back a JSON
 * result. ConstructURL builds the address from the stored flag. ProcessResponse parses the reply
 * and turns a reported failure into an error message through setErrorResponse, returning true on
 * every path.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;

import org.json.JSONObject;

public class SetSyncStats extends ServerBase {

	/**
	 * Fixed at construction; ConstructURL writes true as 1 and false as 0, so true yields
	 * "...&sbsyncstats=1".
	 */
	boolean mSyncStats; 
		
	public SetSyncStats(boolean syncStats,final HttpRequestListener listener) {
		super(listener);
		mDoBasicAuth = true;
		mSyncStats = syncStats;
	}

	
	@Override
	protected String ConstructURL() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getApiEndpoint());
		sb.append("/sbset_syncstats.json?appkey=");
		sb.append(QuabetraApp.getMatchPlayAppId());
		sb.append("&sbsyncstats=");
		sb.append(mSyncStats ? 1 : 0);
		return sb.toString();
	}

	@Override
	protected String TAG() {
		return "SetSyncStats";
	}
	


	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			String json = new String(data);
			Debugging.d(TAG(), "response=" + json);
			JSONObject jobj = new JSONObject(json);
			boolean success = jobj.getBoolean("success");
			// A failure without errorMsg records no error. With errorMsg "Busy" and errorCode 7
			// the message becomes "Busy\nCode: 7"; without errorCode it is just "Busy".
			if(!success && jobj.has("errorMsg")) {
				String errorMsg = jobj.getString("errorMsg");
				StringBuilder msg = new StringBuilder();
				msg.append(errorMsg);
				if(jobj.has("errorCode")) {
					int code = jobj.optInt("errorCode");
					String scode = Integer.toString(code);
					msg.append("\nCode: ");
					msg.append(scode);
				}
				Debugging.e(TAG(),TAG() + " failed:" + msg.toString());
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
