package com.marcinmoskala.arcseekbar;

/**
 * Stand-in (stubs/) for the arc seek bar's listener: hears each new progress, 0 to 100.
 */
public interface ProgressListener {
    void invoke(int progress);
}
