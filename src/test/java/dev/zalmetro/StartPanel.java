/*
 * Starts the app as a device would, resolving the launcher activity from the package's launch
 * intent, and prints every visible non-empty text on the resulting screen.
 */
package dev.zalmetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: does the host's part as Android does (the manifest's Application class,
 * then the launcher activity from the manifest) and prints the front panel's visible text.
 * Run: mvn -B -q initialize && mvn -B -q test -Dtest=StartPanel
 */
@RunWith(RobolectricTestRunner.class)
public class StartPanel {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the activity started is whatever
        // the manifest marks as the launcher, not a class named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity is built with the launch intent, so it sees the same intent a launcher
        // would pass.
        Activity panel = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work the activity posted during setup before printing, so the printed text
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + app.getClass().getSimpleName() + " started " + launcher.getSimpleName() + " ==");
        print(panel.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first in child order. A view that is not shown stops the walk for
     * its whole subtree, and a TextView prints only when its text is non-empty.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
