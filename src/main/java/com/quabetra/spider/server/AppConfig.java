/*
 * Fetches a JSON app configuration on a background thread and stores its values as simple
 * preferences. checkAppConfig uses the stored last-request time and TTL to decide whether a fetch
 * is due. ProcessResponse parses the inherited data bytes, writes each key that is present, and
 * then writes the new last-request time.
 */
package com.quabetra.spider.server;

import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.AdsHelper;

import java.io.EOFException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends ServerBase {

	@Override
	protected String TAG() { return "RequestDealConfig"; }

	/**
	 * A fetch is due when the last request time plus the TTL in milliseconds lies before now. With
	 * no stored time (0) and the default 24 hours, 0 + 86,400,000 minus the current time is
	 * negative, so the first call fetches. ttl is a long, so the hour-to-millisecond product is
	 * computed in long arithmetic.
	 */
	public static void checkAppConfig() {
		long lastRequested = Utils.getSimplePref("appconfig-lastrequested", (long)0);
		long ttl = Utils.getSimplePref("appconfig-ttl", 24);
		// ttl is in hours
		if (lastRequested + (ttl * 1000 * 60 * 60) - System.currentTimeMillis() < 0) {
			// The request runs as a Runnable on a new thread with a listener that ignores
			// progress; results arrive only through ProcessResponse.
			Thread requestThread = new Thread(new AppConfig(new HttpRequestListener() {
				@Override
				public void onFinishedProgress(ServerBase request, int responseCode) {
				}

				@Override
				public void onStartProgress(ServerBase request) {
				}
			}));
			requestThread.start();
		}
	}

	public AppConfig(HttpRequestListener responseListener) {
		super(responseListener);
		// The host comes from the appconfig-host preference, falling back to a default, and the
		// fixed config path is appended to it.
		mUrl = Utils.getSimplePref("appconfig-host", "https://resources.gameapi.example") + "/config/appAndroid.json";
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			String jsonString = new String(data);
			JSONObject o = new JSONObject(jsonString);
			if (o.has("configTTL")) {
				Utils.setSimplePref("appconfig-ttl", o.getInt("configTTL"));
			}
			if (o.has("adRetryInterval")) {
				Utils.setSimplePref("adRetryInterval", o.getInt("adRetryInterval"));
			}
			if (o.has("minAdInterval")) {
				Utils.setSimplePref("minAdInterval", o.getInt("minAdInterval"));
			}
			if (o.has("sendDealRecords")) {
				Utils.setSimplePref("sendDealRecords", o.getBoolean("sendDealRecords"));
			}
			if (o.has("landscapeAdLoadInterval")) {
				Utils.setSimplePref("landscapeAdLoadInterval", o.getInt("landscapeAdLoadInterval"));
			}
			// Each array element must be an object with keys 1 and 2; the pairs are stored as one
			// string, e.g. [{1:a,2:b},{1:c,2:d}] becomes a|b,c|d, and cardWordsIndex is reset to
			// 0.
			if (o.has("cardWords")) {
				StringBuilder cardWords = new StringBuilder();
				JSONArray cardWordsArr = o.getJSONArray("cardWords");
				for (int i=0; i < cardWordsArr.length(); i++) {
					JSONObject onePair = cardWordsArr.getJSONObject(i);
					if (onePair == null) continue;
					if (cardWords.length() > 0) cardWords.append(",");
					cardWords.append(onePair.getString("1")).append("|").append(onePair.getString("2"));
				}
				Utils.setSimplePref("cardWords", cardWords.toString());
				Utils.setSimplePref("cardWordsIndex", 0);
			}
			// The integers are joined with commas, e.g. [3,1,2] becomes 3,1,2, and animationIndex
			// is reset to 0.
			if (o.has("winAnimationSequence")) {
				StringBuilder animations = new StringBuilder();
				JSONArray animationArr = o.getJSONArray("winAnimationSequence");
				for (int i=0; i < animationArr.length(); i++) {
					int animation = animationArr.getInt(i);
					if (animations.length() > 0) animations.append(",");
					animations.append(animation);
				}
				Utils.setSimplePref("winAnimationSequence", animations.toString());
				Utils.setSimplePref("animationIndex", 0);
			}
			// Amazon builds read the key with an Amazon suffix; an empty array leaves the current
			// ad slots untouched.
			String spiderAdSlots = "spiderAdSlots";
			if (QuabetraApp.isAmazon()) spiderAdSlots += "Amazon";
			if (o.has(spiderAdSlots)) {
				ArrayList<String> adSlots = new ArrayList<String>();
				JSONArray adSlotsArr = o.getJSONArray(spiderAdSlots);
				for (int i=0; i < adSlotsArr.length(); i++) {
					adSlots.add(adSlotsArr.getString(i));
				}
				if (!adSlots.isEmpty()) {
					AdsHelper.Companion.updateAdSlots(adSlots);
				}
			}
			// Written last, so a parse error anywhere above is swallowed before this line and the
			// next checkAppConfig call fetches again; keys stored before the error keep their new
			// values.
			Utils.setSimplePref("appconfig-lastrequested", System.currentTimeMillis());
		} catch (Exception e) {
		}
		return true;
	}

}
