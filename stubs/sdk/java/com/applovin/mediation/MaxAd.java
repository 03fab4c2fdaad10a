// Stand-in for the AppLovin MAX SDK, not the real SDK: there is no ad network here, every load fails.
package com.applovin.mediation;

public interface MaxAd {
}
