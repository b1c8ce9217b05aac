package dev.zalmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/** Drives the running app's screens in tests: finds views by text, clicks, waits, follows started activities. */
final class AppUi {
    private AppUi() {
    }

    /** Every TextView (buttons included) under root whose text starts with prefix. */
    static List<TextView> texts(View root, String prefix) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), prefix));
            }
        }
        return found;
    }

    static TextView text(Activity activity, String prefix) {
        List<TextView> found = texts(activity.getWindow().getDecorView(), prefix);
        assertTrue("no view with text " + prefix, !found.isEmpty());
        return found.get(0);
    }

    static void click(Activity activity, String label) {
        assertTrue(text(activity, label).performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it), failing after 20 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The activity that from started, checked to be of type cls, created and resumed from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens a control link in the lab as a VIEW intent. */
    static LabActivity link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, view).setup().get();
        idle();
        return lab;
    }

    /** A finger tap on the middle of view, dispatched through the activity as the window would. */
    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, down + 60 * action, action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    static MainActivity panel() {
        MainActivity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return panel;
    }
}
