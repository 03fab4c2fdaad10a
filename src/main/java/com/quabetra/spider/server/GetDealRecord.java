/*
 * Fetches the recorded best results for one deal id and leaves them in public fields for the
 * caller to read after ProcessResponse. The signature and the four integer records come from a
 * successful reply. An error reply or an unparsable body sets the inherited error response
 * instead.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.EOFException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDealRecord extends ServerBase {
	/**
	 * These stay null or 0 until a successful reply supplies them.
	 */
	public String mSignature;
	public int mHighestWinningScore;
	public int mHighestWinningAltScore;
	public int mShortestWinningTime;
	public int mFewestWinningMoves;

	private int mDealId;

	public GetDealRecord(int dealId, HttpRequestListener responseListener) {
		super(responseListener);
		mDoBasicAuth = true;
		mDealId = dealId;
	}

	@Override
	protected String TAG() {
		return "GetDealRecord";
	}

	@Override
	protected String ConstructURL() {
		//http://[apiEndpoint]/get_deal_record.json?appkey=[APPKEY]&dealid=XXXXXXX
		StringBuilder url = new StringBuilder();
		url.append(Utils.getApiEndpoint());
		url.append("/get_deal_record.json?");
		url.append("appkey=").append(QuabetraApp.getMatchPlayAppId());
		url.append("&dealid=").append(mDealId);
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
				// The inner catch means a missing key stops the reads at that point. If
				// highestWinningAltScore is absent, sig and highestWinningScore are set while the
				// time and moves stay 0. In that case only a warning is logged and no error
				// response is recorded.
				try {
					if (o.has("howToWin")) {
					}
					mSignature = o.getString("sig");
					mHighestWinningScore = o.getInt("highestWinningScore");
					mHighestWinningAltScore = o.getInt("highestWinningAltScore");
					mShortestWinningTime = o.getInt("shortestWinningTime");
					mFewestWinningMoves = o.getInt("fewestWinningMoves");
				} catch (JSONException e) {
					Debugging.w(TAG(), e.getMessage());
				}
			}
			else if (o.has("errorMsg")) {
				String errorMsg = o.getString("errorMsg");
				StringBuilder s = new StringBuilder();
				s.append(errorMsg);
				// The code line is appended only when errorCode exists.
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
