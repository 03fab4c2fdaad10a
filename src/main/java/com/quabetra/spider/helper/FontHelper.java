/*
 * Lazily loads three typefaces from the app's font assets and caches each in a static field, so
 * each asset is read only until one load succeeds. A failed load is logged and the platform
 * default typeface is returned without caching it, so the next call tries the asset again. No lock
 * guards the cache, so two threads on a first call may each load the same font.
 */
package com.quabetra.spider.helper;

import android.content.Context;
import android.graphics.Typeface;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;

public class FontHelper {

	private final static String TAG = "FontHelper";
	
	private static Typeface mHelveticaNeueRegular;
	private static Typeface mHelveticaNeueMedium;
	private static Typeface mHelveticaNeueBold;
	
	// --------------------------------------------------------
	public static Typeface getHelveticaNeueRegular() {

		// on amazon the default font is used instead
		if (QuabetraApp.isAmazon()) {
			// The cache is bypassed here, so the regular font is never loaded from assets on that
			// platform; the medium and bold getters have no such check.
			return Typeface.DEFAULT;
		}
		
		// Null means either not loaded yet or every earlier attempt failed.
		if (mHelveticaNeueRegular == null) {
			try {
				Context context = QuabetraApp.getAppContext();
		        mHelveticaNeueRegular = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/HelveticaNeueRegular.ttf");

			} catch (Exception e) {
				Debugging.w(TAG, e);
				return Typeface.DEFAULT;
			}
		}

        return mHelveticaNeueRegular;
	}

	// --------------------------------------------------------
	public static Typeface getHelveticaNeueMedium() {

		if (mHelveticaNeueMedium == null) {
			try {
				Context context = QuabetraApp.getAppContext();
				mHelveticaNeueMedium = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");

			} catch (Exception e) {
				Debugging.w(TAG, e);
				return Typeface.DEFAULT;
			}
		}

        // After one successful load, every later call returns this same cached instance.
        return mHelveticaNeueMedium;
	}
	
	// --------------------------------------------------------
	public static Typeface getHelveticaNeueBold() {

		if (mHelveticaNeueBold == null) {
			try {
				Context context = QuabetraApp.getAppContext();
		        mHelveticaNeueBold = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");

			} catch (Exception e) {
				Debugging.w(TAG, e);
				return Typeface.DEFAULT;
			}
		}

        return mHelveticaNeueBold;
	}
	// --------------------------------------------------------
}
