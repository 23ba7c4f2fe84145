/*
 * Runs ProcessActivity over a copied video whose metadata, frames and samples come from
 * Robolectric shadows, and checks what lands in VideoSplitterMedia. The @Before step writes the
 * copy, stores its path and a length value in preferences, and registers a 95000 ms duration and
 * one extractor track. Tests then drag the slider handles, press the split button and read the
 * pieces, the progress and share dialogs and the started Intents. Other cases cover cancel, a
 * failed write, a long video, sample times past 36 minutes through the TimedExtractor and
 * TimedMuxer shadows, and the release of the ExoPlayer on pause and on back.
 */
package com.dorvitra.videosplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    /**
     * Duration the metadata shadow reports, on which the slider's ms values in these tests are
     * based.
     */
    private static final long DURATION_MS = 95000;

    private final File media = new File(Environment.getExternalStorageDirectory(), "VideoSplitter/VideoSplitterMedia");
    private File video;

    /**
     * The copied video: 409600 bytes of silent MP3 frames (128 kbit/s, 25.6 s), which ExoPlayer
     * reads and, with no decoder here, plays on its own clock.
     */
    @Before
    public void copiedVideo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches its roots statically, and each test has its own storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        media.mkdirs();
        // The copy sits beside the media folder, in .extras, where HomeActivity writes it.
        video = new File(media.getParentFile(), ".extras/porter.mp4");
        video.getParentFile().mkdirs();
        byte[] frames = new byte[409600];
        // Puts the same three header bytes at every 417-byte step: 982 frames fill 409494 bytes,
        // and the last 106 bytes stay zero.
        for (int at = 0; at + 417 <= frames.length; at += 417) {
            frames[at] = (byte) 0xFF;
            frames[at + 1] = (byte) 0xFB;
            frames[at + 2] = (byte) 0x90;
        }
        Files.write(video.toPath(), frames);

        String path = video.getAbsolutePath();
        // 720000 is what SelectActivity stores for a 30000 ms choice (30000 × 24, as SelectTest
        // checks).
        app.getSharedPreferences(app.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.prefs_vid_inp_path), path)
                .putLong(app.getString(R.string.pref_def_val_name), 720000).commit();
        lasts(DURATION_MS);
        // One sample of 40 KiB, read at once: the shadow writes each read at the buffer's
        // position, and the cut never rewinds its buffer.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat("video/avc", 32, 18), Arrays.copyOf(frames, 40960));
    }

    /**
     * Registers a duration and six 32×18 frames for the copy; frame times are in microseconds, so
     * ms × tenth × 100 places each at a tenth of the length, e.g. 95000 × 2 × 100 = 19000000 µs,
     * 19 s of 95 s. The long-video tests call it again with 2400000 ms before opening the
     * activity.
     */
    private void lasts(long ms) {
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(ms));
        for (int tenth : new int[]{0, 2, 4, 6, 8, 9}) {
            ShadowMediaMetadataRetriever.addFrame(path, ms * tenth * 100,
                    Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Starts ProcessActivity with the extras SelectActivity sends, where pass_str names the preset
     * or Trim and tim_valu is the piece length in ms, and takes it through setup.
     */
    private ActivityController<ProcessActivity> build(String passStr, String timValu) {
        Intent intent = new Intent().putExtra("sel_vid_uri", "content://picked/1")
                .putExtra("vid_inp_path", video.getAbsolutePath())
                .putExtra("pass_str", passStr).putExtra("tim_valu", timValu);
        return Robolectric.buildActivity(ProcessActivity.class, intent).setup();
    }

    private ProcessActivity open(String passStr, String timValu) {
        return build(passStr, timValu).get();
    }

    /**
     * Moves the main looper's clock forward in 10 ms steps, running whatever falls due in each
     * step; a value under 10 moves nothing.
     */
    private void idle(int ms) {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * One touch at y 10 that goes down at x from, moves to x to and lifts there, all with the same
     * event time.
     */
    private void drag(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 10, 0));
    }

    /**
     * Piece names in sorted order; File.list gives null when the folder is missing, so call this
     * only while the folder exists.
     */
    private String[] pieces() {
        String[] names = media.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * The latest dialog, which must be the one titled Completed whose buttons lead to the share or
     * home.
     */
    private AlertDialog shareDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Completed", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void previewPlaysInsideTheDraggedRangeWhichIsCut() {
        ProcessActivity process = open("W'a Status", "30000");
        SimpleExoPlayer player = ReflectionHelpers.getField(process, "player");
        myslider slider = process.findViewById(R.id.frm_sldr);
        // The track runs from x 12 to 308 for 95000 ms: x 43 is 9949 ms, x 74 is 19898 ms.
        drag(slider, 12, 43);
        drag(slider, 308, 74);
        // Waits up to 1000 rounds of 10 ms for the player to load; the position must then be the
        // left handle's time, (43 − 12) / 296 × 95000 = 9949.3, cut to 9949 ms.
        for (int i = 0; i < 1000 && player.getPlaybackState() != Player.STATE_READY; i++) {
            idle(10);
        }
        assertEquals(9949, player.getCurrentPosition());

        ((PlayerView) process.findViewById(R.id.vid_vw)).controller.performClick();
        // Plays until the position jumps back by more than 5 s: the loop back to the range's start.
        long last = 0;
        long line = 0;
        // last and line are read before each step, so when the jump back ends the loop they still
        // hold the values from the end of the range, where the line must be past 12000.
        for (int i = 0; i < 600 && player.getCurrentPosition() > last - 5000; i++) {
            last = player.getCurrentPosition();
            line = slider.disp_val;
            idle(100);
        }
        assertTrue(player.getCurrentPosition() >= 9949 && player.getCurrentPosition() < 19898);
        assertTrue("play line at " + line, line > 12000 && line <= 19898);

        // 9949 ms of range at 30000 ms a piece: one piece.
        process.findViewById(R.id.btn_4status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] pieces = pieces();
        assertEquals(1, pieces.length);
        // A single piece has the bare index _0, unlike the padded _000 names of a longer split.
        assertTrue(pieces[0], pieces[0].matches("Wst\\d+_0\\.mp4"));
    }

    @Test
    public void splitsTheRangeIntoPiecesAndShares() throws Exception {
        ProcessActivity process = open("W'a Status", "30000");
        process.findViewById(R.id.btn_4status).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] pieces = pieces();
        // 95000 ms in 30000 ms pieces gives three full pieces and a fourth of 5000 ms.
        assertEquals(4, pieces.length);
        // All pieces share one stamp, the text between the three-letter prefix and the underscore.
        String stamp = pieces[0].substring(3, pieces[0].indexOf('_'));
        for (int i = 0; i < 4; i++) {
            assertEquals("Wst" + stamp + "_00" + i + ".mp4", pieces[i]);
        }
        // The first dialog shown is the progress one.
        assertEquals("100%", ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.tv_wait)).getText().toString());

        shareDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts two activities, first the share and then HomeActivity, and
        // they are read here in that order.
        Intent share = shadowOf(process).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4, uris.size());
        assertEquals("content://com.dorvitra.videosplitter.fileProvider/media/" + pieces[3], uris.get(3).toString());
        assertTrue(process.isFinishing());
    }

    @Test
    public void trimWritesOnePieceAndShares() {
        ProcessActivity process = open("Trim", "30000");
        process.findViewById(R.id.btn_4status).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] pieces = pieces();
        assertEquals(1, pieces.length);
        assertTrue(pieces[0], pieces[0].matches("trm\\d+_0\\.mp4"));
        // One sample of 40 KiB, of the 400 KiB file.
        assertEquals("10%", ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.tv_wait)).getText().toString());

        // The negative button goes home without a share.
        shareDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertTrue(process.isFinishing());
    }

    @Test
    public void cancelStopsAfterTheCurrentPiece() {
        List<Runnable> queued = new ArrayList<>();
        // Background work is queued rather than run, so the cancel below is pressed before any
        // piece is cut.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ProcessActivity process = open("W'a Status", "30000");
        process.findViewById(R.id.btn_4status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cncl_btn).performClick();
        // Runs the cut; it stops after the first piece, and the Completed dialog still follows.
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        String[] pieces = pieces();
        assertEquals(1, pieces.length);
        assertTrue(pieces[0], pieces[0].matches("Wst\\d+_000\\.mp4"));
        shareDialog();
    }

    @Test
    public void failedCutIsReportedAndNotShared() {
        // The media folder is still empty here, so delete succeeds and no piece can be written in
        // either mode.
        assertTrue(media.delete());
        for (String passStr : new String[]{"W'a Status", "Trim"}) {
            ProcessActivity process = open(passStr, "30000");
            process.findViewById(R.id.btn_4status).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(media.exists());
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(process.isFinishing());
        }
    }

    @Test
    public void longVideoSplitsOnlyTheRangeShownAtFirst() {
        // Registers the copy as 40 minutes long before the activity reads its duration.
        lasts(2400000);
        ProcessActivity process = open("W'a Status", "30000");
        // 713513 ms is 88 of the track's 296 px at 2400000 ms across, just under the stored 720000
        // ms; 23 pieces of 30000 ms cover 690000 ms, and a 24th holds the last 23513 ms.
        process.findViewById(R.id.btn_4status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The handles first span 0 to 713513 ms, under 24 pieces of 30 s.
        assertEquals(24, pieces().length);
    }

    /** Video track 0 and audio track 1, interleaved; a seek goes to the first sample at or after its time. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor {
        /**
         * Rows of {track, time in µs}; from index 2 on, every time is above Integer.MAX_VALUE,
         * 2147483647 µs or about 35.8 minutes, and each audio time is 10000 µs before its video
         * time.
         */
        private static final long[][] SAMPLES = {{0, 0}, {1, 0}, {0, 2200000000L}, {1, 2199990000L},
                {0, 2300000000L}, {1, 2299990000L}};
        /**
         * Index of the current sample; once it passes the last row, a read reports -1 bytes.
         */
        private int at;

        @Implementation
        protected void setDataSource(String path) {
        }

        @Implementation
        protected int getTrackCount() {
            return 2;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            return track == 0 ? MediaFormat.createVideoFormat("video/avc", 32, 18)
                    : MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // For example, seekTo(2172972000) passes the two rows at 0 and stops at index 2, time
            // 2200000000.
            for (at = 0; at < SAMPLES.length && SAMPLES[at][1] < timeUs; at++) {
            }
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Every sample is 8 bytes, and -1 marks the end.
            return at < SAMPLES.length ? 8 : -1;
        }

        @Implementation
        protected long getSampleTime() {
            return SAMPLES[at][1];
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return (int) SAMPLES[at][0];
        }

        @Implementation
        protected boolean advance() {
            // Moves to the next row and returns false once past the last one.
            return ++at < SAMPLES.length;
        }
    }

    /** Notes the track and time of each sample written. */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        /**
         * Entries as track@timeUs, shared by all instances and cleared by the test before each
         * pass.
         */
        static final List<String> written = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset,
                                                    int size, long timeUs, int flags) {
            written.add(track + "@" + timeUs);
            // Passes the call on so that the base shadow still writes the sample.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    @Test
    @Config(shadows = {TimedExtractor.class, TimedMuxer.class})
    public void cutsPastThirtySixMinutesKeepEachTracksTimes() {
        lasts(2400000);
        Context app = RuntimeEnvironment.getApplication();
        // 4320000 is the value SelectTest sees stored for a 180000 ms choice.
        app.getSharedPreferences(app.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.pref_def_val_name), 4320000).commit();
        for (String passStr : new String[]{"I'n feed", "Trim"}) {
            // Cleared for each mode, so each pass is checked against its own list.
            TimedMuxer.written.clear();
            ProcessActivity process = open(passStr, "120000");
            // x 280 is 2172972 ms; the range runs to the end, 2400000 ms.
            drag(process.findViewById(R.id.frm_sldr), 12, 280);
            process.findViewById(R.id.btn_4status).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // For I'n feed, a first piece from 2172972 to 2292972 ms takes the samples at 2200 s
            // and a second seeks to 2292972000 µs, which starts at index 4; Trim covers the whole
            // range. Either way the list holds the same four entries, with audio and video times
            // kept apart.
            assertEquals(passStr, Arrays.asList("0@2200000000", "1@2199990000", "0@2300000000", "1@2299990000"),
                    TimedMuxer.written);
        }
        // Two pieces of 120000 ms, then one trim.
        assertEquals(3, pieces().length);
    }

    @Test
    public void pauseReleasesThePlayerAndBuildsAnother() throws Exception {
        // Keeps the controller so the lifecycle can be stepped by hand.
        ActivityController<ProcessActivity> controller = build("W'a Status", "30000");
        SimpleExoPlayer first = ReflectionHelpers.getField(controller.get(), "player");
        // The ExoPlayer's own playback thread, which must end once the player is released.
        Thread playback = first.getPlaybackLooper().getThread();
        controller.pause();
        // Waits at most 5 s for the thread to end.
        playback.join(5000);
        assertFalse(playback.isAlive());

        // Resume must build a new player rather than reuse the released one.
        controller.resume();
        SimpleExoPlayer second = ReflectionHelpers.getField(controller.get(), "player");
        assertNotSame(first, second);
        playback = second.getPlaybackLooper().getThread();
        controller.pause().stop().destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void backReleasesThePlayerAndGoesHome() {
        ProcessActivity process = open("W'a Status", "30000");
        SimpleExoPlayer player = ReflectionHelpers.getField(process, "player");
        process.onBackPressed();
        // STATE_IDLE shows that the player was stopped or released before the screen was left.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(HomeActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertTrue(process.isFinishing());
    }
}
