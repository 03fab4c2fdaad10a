// Stand-in for the Google Mobile Ads SDK, not the real SDK: there is no ad network here, every load reports "No fill".
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
