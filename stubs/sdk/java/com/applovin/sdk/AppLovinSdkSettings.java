// Stand-in for the AppLovin MAX SDK, not the real SDK: there is no ad network here, every load fails.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean muted;

    public void setVerboseLogging(boolean verboseLogging) {
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
