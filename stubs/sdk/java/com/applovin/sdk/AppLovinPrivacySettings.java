// Stand-in for the AppLovin MAX SDK, not the real SDK: there is no ad network here, every load fails.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
