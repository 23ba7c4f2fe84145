package com.mopub.common;

/**
 * Stand-in (stubs/) for the listener that MoPub.initializeSdk takes; the app passes none.
 */
public interface SdkInitializationListener {
}
