package dev.zalmetro;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ProbeT1Test {
    @Test
    public void a() throws Exception {
        System.out.println("TEMP " + RuntimeEnvironment.getTempDirectory().create("x"));
        System.out.println("STARTED " + app.export.InputTraceRecorder.INSTANCE.getStarted());
        System.out.println("FILES " + RuntimeEnvironment.getApplication().getFilesDir());
        System.out.println("DATA " + RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        System.out.println("STARTED " + app.export.InputTraceRecorder.INSTANCE.getStarted());
    }
}
