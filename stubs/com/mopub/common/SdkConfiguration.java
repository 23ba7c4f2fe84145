package com.mopub.common;

/**
 * Stand-in (stubs/) for the MoPub ad SDK's configuration: no ad service is reached, so the
 * settings are not kept.
 */
public class SdkConfiguration {

    public static class Builder {

        public Builder(String adUnitId) {
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
