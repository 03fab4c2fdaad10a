// Stand-in for the Google Mobile Ads SDK, not the real SDK: there is no ad network here, every load reports "No fill".
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
