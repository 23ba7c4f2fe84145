package com.dorvitra.videosplitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host here (README: mvn -B test -Dtest=StartApp): the
 * manifest's launcher intent opens its activity, each activity started next is opened in turn,
 * and the screen it lands on is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorvitra.videosplitter");
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("opened " + screen.getSimpleName());
            // Intents without a component go to the system, such as its permission request.
            do {
                intent = shadowOf(activity).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.alertTitle) : null;
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + (title != null ? ", dialog: " + title.getText() : ""));
    }
}
