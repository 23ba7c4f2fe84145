/*
 * Checks the launch routing: MainActivity finishes at once and sends a user who has not accepted
 * the terms to PrivacyActivity, and one who has to HomeActivity. Accepting stores a flag in shared
 * preferences, creates the app's two storage folders and restarts MainActivity, while cancelling
 * only closes the terms screen.
 */
package com.dorvitra.videosplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Context app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Builds the screen, requires that it finished itself during setup, and returns the Intent it
     * started.
     */
    private Intent launch(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The preferences file named by the app's resource string, from which the flags are read back.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchAcceptsTermsThenGoesHome() {
        // Nothing has been accepted yet, so MainActivity routes to the terms.
        assertEquals(PrivacyActivity.class.getName(), launch(MainActivity.class).getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the button's click handling finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs().getBoolean(app.getString(R.string.privacy_accepted), false));
        File home = new File(Environment.getExternalStorageDirectory(), "VideoSplitter");
        assertTrue(new File(home, "VideoSplitterMedia").isDirectory());
        assertTrue(new File(home, ".extras").isDirectory());
        assertEquals(MainActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

        // After acceptance MainActivity goes home and records that it ran; the third launch checks
        // that the route stays the same once that flag is set.
        assertEquals(HomeActivity.class.getName(), launch(MainActivity.class).getComponent().getClassName());
        assertTrue(prefs().getBoolean(app.getString(R.string.prefs_main_executed), false));

        assertEquals(HomeActivity.class.getName(), launch(MainActivity.class).getComponent().getClassName());
    }

    @Test
    public void cancelOnTermsOnlyCloses() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(privacy.isFinishing());
        assertNull(shadowOf(privacy).getNextStartedActivity());
        // Cancelling leaves the flag unset, so the next launch still opens the terms.
        assertFalse(prefs().getBoolean(app.getString(R.string.privacy_accepted), false));
        assertEquals(PrivacyActivity.class.getName(), launch(MainActivity.class).getComponent().getClassName());
    }
}
