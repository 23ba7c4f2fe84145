/*
 * Opens SelectActivity on a copy with a known size and duration, changes the length spinner or the
 * arc seek bar, and checks what the select button passes to ProcessActivity and what it stores in
 * shared preferences. In these cases the stored value is 24 times the chosen piece length.
 */
package com.dorvitra.videosplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    private File copy;
    private SelectActivity select;

    @Before
    public void openSelect() throws Exception {
        // The file holds no written data; its size and the 60000 ms duration below are what the
        // tests' numbers rest on.
        copy = File.createTempFile("porter", ".mp4");
        try (RandomAccessFile file = new RandomAccessFile(copy, "rw")) {
            file.setLength(29360128);
        }
        ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        Intent intent = new Intent().putExtra("sel_vid_uri", "content://picked/1")
                .putExtra("vid_inp_path", copy.getAbsolutePath());
        select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Spinner reports its selection through a posted callback, so the looper is run before any
     * check.
     */
    private void choose(int position) {
        ((Spinner) select.findViewById(R.id.spin_tim)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses select and checks that ProcessActivity gets the same Uri and path extras and that
     * this screen finishes; returns the Intent for the mode checks.
     */
    private Intent next() {
        select.findViewById(R.id.btn_select).performClick();
        Intent process = shadowOf(select).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        assertEquals("content://picked/1", process.getStringExtra("sel_vid_uri"));
        assertEquals(copy.getAbsolutePath(), process.getStringExtra("vid_inp_path"));
        assertTrue(select.isFinishing());
        return process;
    }

    /**
     * Reads the stored length, or -1 if nothing was stored.
     */
    private long stored() {
        return select.getSharedPreferences(select.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE)
                .getLong(select.getString(R.string.pref_def_val_name), -1);
    }

    private String seekText() {
        return ((TextView) select.findViewById(R.id.seek_txt_vw)).getText().toString();
    }

    @Test
    public void presetsSetTheLength() {
        assertEquals("30 sec", seekText());
        // The arc is disabled while a preset is chosen.
        assertFalse(select.findViewById(R.id.arc_seek).isEnabled());

        choose(1); // W'a Chat: 60000 ms * 14680064 / 29360128 bytes
        Intent process = next();
        assertEquals("W'a Chat", process.getStringExtra("pass_str"));
        assertEquals("30000", process.getStringExtra("tim_valu"));
        // 30000 × 24 = 720000, the value ProcessTest stores before opening ProcessActivity.
        assertEquals(30000 * 24, stored());
    }

    @Test
    public void maxTrimSendsTrim() {
        // Position 6 is the max trim entry; it keeps the arc disabled and sends the mode Trim.
        choose(6);
        assertEquals("max trim", ((ItemData) ((Spinner) select.findViewById(R.id.spin_tim)).getSelectedItem()).getTim_nam());
        assertFalse(select.findViewById(R.id.arc_seek).isEnabled());
        assertEquals("Trim", next().getStringExtra("pass_str"));
    }

    @Test
    public void customBandSetsTheLength() {
        // Position 0 is the custom entry, the only one here that enables the arc.
        choose(0);
        View arc = select.findViewById(R.id.arc_seek);
        assertTrue(arc.isEnabled());
        assertEquals("30 sec", seekText());

        // A touch at the arc's right end: progress 100, the "3 min" band.
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                arc.getWidth() - 1, arc.getHeight() - 1, 0));
        assertEquals("3 min", seekText());

        Intent process = next();
        // A custom length sends its ms value both as the mode and as the length, and 180000 × 24 =
        // 4320000 is stored.
        assertEquals("180000", process.getStringExtra("pass_str"));
        assertEquals("180000", process.getStringExtra("tim_valu"));
        assertEquals(4320000, stored());
    }

    @Test
    public void backReturnsHome() {
        select.onBackPressed();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());
    }
}
