/*
 * Arms trials through the lab's view link and checks how each query parameter lands in the trial's
 * declaration. Plus signs and percent escapes are form-decoded. Coordinates that fail to parse or
 * are not finite become null, and a negative duration becomes null. A negative timeout instead
 * falls back to the lab's default, while zero stays zero.
 */
package dev.zalmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import app.export.InputTraceRecorder;
import app.report.TrialDeclaration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The arm link's query, as the lab reads it into the trial's declaration. */
@RunWith(RobolectricTestRunner.class)
public class ArmLinkTest {
    @Test
    public void textIsFormDecodedAndBadOrNegativeNumbersAreDropped() {
        // y=NaN and y2=abc both end up null, while x2 in exponent form parses to 1000.
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "zalmetro://trial/arm?fixture=fix_button&pathway=screen+tap&action=tap&note=a%2Bb+c"
                        + "&x=12.5&y=NaN&x2=1.0E3&y2=abc&dur=-5&timeout=0"))).setup().get();
        TrialDeclaration d = InputTraceRecorder.trials.get(lab.armedTrialId).declaration;
        assertEquals("screen tap", d.pathway);
        assertEquals("a+b c", d.note);
        assertEquals(12.5f, d.x, 0f);
        assertNull(d.y);
        assertEquals(1000f, d.x2, 0f);
        assertNull(d.y2);
        assertNull(d.durationMs);
        assertEquals(0L, d.inputTimeout);

        // The first trial is finished before the second arm link. Otherwise that arm would land on
        // the same display while a trial is open, and LabTest shows such an arm being rejected.
        InputTraceRecorder.finishTarget(lab.currentDisplayId(), "finished_by_link");
        lab = Robolectric.buildActivity(LabActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "zalmetro://trial/arm?fixture=fix_checkbox&pathway=p&action=click&x=Infinity&dur=0&timeout=-1"))).setup().get();
        d = InputTraceRecorder.trials.get(lab.armedTrialId).declaration;
        // Infinity parses as a float but is not finite, so x is dropped like NaN.
        assertNull(d.x);
        // Unlike a negative duration, dur=0 is kept as 0 rather than nulled.
        assertEquals(Long.valueOf(0), d.durationMs);
        // A negative timeout is replaced by DEFAULT_INPUT_TIMEOUT_MS instead of null, while
        // timeout=0 in the first link stayed 0.
        assertEquals(LabActivity.DEFAULT_INPUT_TIMEOUT_MS, d.inputTimeout);
    }
}
