package com.mopub.common;

import android.content.Context;

/**
 * Stand-in for the MoPub ad SDK's entry point (stubs/): no ad service is reached, so
 * initialisation does nothing.
 */
public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     SdkInitializationListener sdkInitializationListener) {
    }
}
