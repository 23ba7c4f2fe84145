/*
 * Drives HomeActivity's pick flow: a click on the new-video button must start a chooser around a
 * video pick, and the result fed back decides the outcome. A readable pick with room to spare is
 * copied to .extras/porter.mp4 and handed to SelectActivity, an unreadable pick stays home with a
 * toast, and too little free space shows a dialog whose OK closes the screen. The double back
 * press and the history button are checked as well.
 */
package com.dorvitra.videosplitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final File storage = Environment.getExternalStorageDirectory();
    private HomeActivity home;
    private Uri picked;
    /**
     * Content of the picked file; the seeded Random gives the same 100000 bytes on every run.
     */
    private byte[] video = new byte[100000];

    @Before
    public void openHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Any AsyncTask the activity starts runs at once on the calling thread, so its work is
        // done before pick() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the provider under its authority so that the activity's ContentResolver can
        // open the content Uri below.
        Robolectric.setupContentProvider(PickedVideoProvider.class, PickedVideoProvider.AUTHORITY);
        new Random(7).nextBytes(video);
        File source = File.createTempFile("gallery", ".mp4");
        Files.write(source.toPath(), video);
        picked = PickedVideoProvider.uriFor(source);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(int resultCode, Intent data) {
        home.findViewById(R.id.new_lay).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        shadowOf(home).receiveResult(chooser, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedVideoIsCopiedAndSelectOpens() throws Exception {
        assertTrue(new File(storage, "VideoSplitter/VideoSplitterMedia").isDirectory());
        // 1000 available blocks, well above the 48 that count as full in
        // fullStorageShowsDialogAndOkCloses.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);

        // A cancelled pick must start nothing.
        pick(Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());

        pick(Activity.RESULT_OK, new Intent().setData(picked));

        File copy = new File(storage, "VideoSplitter/.extras/porter.mp4");
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        // The progress text on the latest dialog reads 100% once the copy is done.
        TextView percent = ShadowDialog.getLatestDialog().findViewById(R.id.wait_pls_txt_uptd);
        assertEquals("100%", percent.getText().toString());
        Intent select = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        // SelectActivity receives both the original Uri and the copy's path, and the same path is
        // also kept in shared preferences.
        assertEquals(picked.toString(), select.getStringExtra("sel_vid_uri"));
        assertEquals(copy.getAbsolutePath(), select.getStringExtra("vid_inp_path"));
        assertEquals(copy.getAbsolutePath(), home.getSharedPreferences(home.getString(R.string.shrd_pref_name),
                Context.MODE_PRIVATE).getString(home.getString(R.string.prefs_vid_inp_path), null));
        assertTrue(home.isFinishing());
    }

    @Test
    public void unreadablePickStaysHome() {
        // The Uri names a file that does not exist, so the provider's openFile throws
        // FileNotFoundException.
        pick(Activity.RESULT_OK, new Intent().setData(PickedVideoProvider.uriFor(new File(storage, "gone.mp4"))));

        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        // A dialog was shown and then dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void fullStorageShowsDialogAndOkCloses() {
        // 199999 bytes free: less than twice the 100000-byte video.
        ShadowStatFs.registerStats(storage, 1000, 1000, 48);

        pick(Activity.RESULT_OK, new Intent().setData(picked));

        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage is full !", ((TextView) full.findViewById(R.id.alertTitle)).getText().toString());
        // No copy is made when space is short.
        assertFalse(new File(storage, "VideoSplitter/.extras/porter.mp4").exists());
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void historyOpensAndBackExitsOnSecondPress() {
        // The first back press leaves the screen open; only the second one finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // A fresh activity, since the first one is already finishing.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.hstry_lay).performClick();
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
