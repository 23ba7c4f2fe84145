package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in (stubs/) for Google Mobile Ads' entry point: no ad service is reached, so
 * initialisation does nothing.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }
}
