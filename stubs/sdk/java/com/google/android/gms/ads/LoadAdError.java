// Stand-in for the Google Mobile Ads SDK, not the real SDK: there is no ad network here, every load reports "No fill".
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
