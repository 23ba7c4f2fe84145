/*
 * Fills this test's storage folder with files and checks that HistoryActivity lists only the .mp4
 * ones, in either letter case, newest first with a type label, a size and a date, and that tapping
 * a row shares that file through the app's FileProvider. A second case opens the screen with no
 * folder at all and checks the empty message and the way back home.
 */
package com.dorvitra.videosplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Folder the rows are read from; the same path is written into HistoryActivity before each
     * test.
     */
    private final File media = new File(Environment.getExternalStorageDirectory(), "VideoSplitter/VideoSplitterMedia");

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider and HistoryActivity keep their folders statically, and each test has its
        // own storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(HistoryActivity.class, "media_dir", media.getPath() + "/");
    }

    /**
     * Makes an empty file of the given length without writing any bytes, which is all the size
     * column needs; the folder must already exist or RandomAccessFile throws
     * FileNotFoundException.
     */
    private void piece(String name, long size) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(media, name), "rw")) {
            file.setLength(size);
        }
    }

    /**
     * Text of one view in a row; a row the RecyclerView has not bound gives a null holder, so this
     * fits only rows already laid out, as the three here are.
     */
    private String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPiecesNewestFirstAndSharesARow() throws Exception {
        media.mkdirs();
        piece("Wch1797000000000_000.mp4", 2048);
        piece("03M1797000000001_0.mp4", 1572864);
        piece("Wst1797000000002_0.MP4", 512000);
        // A non-video file and a folder named like a video, neither of which may be counted.
        piece("notes.txt", 10);
        new File(media, "older.mp4").mkdir();
        // Neither the name order nor the write order, nor either one reversed.
        new File(media, "03M1797000000001_0.mp4").setLastModified(1797000000000L);
        new File(media, "Wst1797000000002_0.MP4").setLastModified(1797000060000L);
        new File(media, "Wch1797000000000_000.mp4").setLastModified(1797000120000L);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyc_file);
        // Three rows: the .txt file and the older.mp4 folder are left out, and the upper-case .MP4
        // is kept.
        assertEquals(3, list.getAdapter().getItemCount());
        // Expected label and size for each row; sizes are shown in whole units of 1024, so 512000
        // bytes gives 500KB and 1572864 bytes, 1.5 MB, still shows 1MB.
        String[][] rows = {
                {"Wch1797000000000_000.mp4", "W'a Chat", "2KB"},
                {"Wst1797000000002_0.MP4", "W'a Status", "500KB"},
                {"03M1797000000001_0.mp4", "3 min", "1MB"}};
        for (int at = 0; at < rows.length; at++) {
            String[] row = rows[at];
            assertEquals(row[1], text(list, at, R.id.type_tv));
            assertEquals(row[2], text(list, at, R.id.size_tv));
            // The date is formatted here in the test's default time zone, from the modification
            // time set above.
            assertEquals(new SimpleDateFormat("dd/MM/yy  hh:mm:ss a").format(new Date(new File(media, row[0]).lastModified())),
                    text(list, at, R.id.date_tv));
        }

        // Row 1 is the Wst file, and the share must name it under the provider's media path.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent share = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorvitra.videosplitter.fileProvider/media/" + rows[1][0], uris.get(0).toString());
    }

    @Test
    public void missingFolderShowsNoVideosAndBackGoesHome() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals("! No videos found", ShadowToast.getTextOfLatestToast());

        history.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(history.isFinishing());
    }
}
