package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in (stubs/) for the media source that the served ExoPlayer 2.14.2 no longer has: its
 * Factory hands on to that version's ProgressiveMediaSource.Factory.
 */
public final class ExtractorMediaSource {

    public static final class Factory {

        private final ProgressiveMediaSource.Factory progressiveFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return progressiveFactory.createMediaSource(uri);
        }
    }
}
