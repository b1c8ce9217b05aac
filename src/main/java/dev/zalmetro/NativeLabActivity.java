/*
 * Prepares a JSON context file before handing control to NativeActivity. It makes sure a session
 * exists, takes the trial id for the default display or a placeholder, and creates the session's
 * native_window directory. It then writes the session id, trial id, directory, deep flag and
 * placeholder key to native_ctx.json in the app files directory. The file is written before
 * super.onCreate, so it already exists when the native side starts.
 */
package dev.zalmetro;

import android.app.NativeActivity;
import android.os.Bundle;
import android.view.Display;

import app.export.InputTraceRecorder;
import app.export.RunContext;

import report.ReportBuilder;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Pair;

// Writes the current session and trial context to native_ctx.json for the native side,
// then starts the NativeActivity.
public final class NativeLabActivity extends NativeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        InputTraceRecorder.initialize(this);
        RunContext session = InputTraceRecorder.getSessions().current;
        // Starts a session if none is current, so opening this screen directly still has a session
        // directory to write into.
        if (session == null) {
            session = InputTraceRecorder.beginSession();
        }
        String activeTrial = InputTraceRecorder.targetFor(Display.DEFAULT_DISPLAY).getTargetId();
        // The placeholder is used when no trial targets the default display, and the same string
        // is written as unassignedKey.
        String trialId = activeTrial != null ? activeTrial : "_unassigned";

        Boolean deepCapture = InputTraceRecorder.isDeepCapture();
        String nativeWindowDir = new File(session.directory, "native_window").getAbsolutePath();

        LinkedHashMap context = ReportBuilder.pairsToMap(new Pair[]{
                new Pair("sessionId", session.id),
                new Pair("trialId", trialId),
                new Pair("dir", nativeWindowDir),
                new Pair("deep", deepCapture),
                new Pair("unassignedKey", "_unassigned")});
        // The mkdirs result is not checked, and a directory that already exists is simply left in
        // place.
        new File(nativeWindowDir).mkdirs();
        File ctxFile = new File(getFilesDir(), "native_ctx.json");
        StringBuilder sb = new StringBuilder();
        ReportBuilder.appendJsonValue(sb, context);
        kotlin.io.FilesKt.writeText(ctxFile, sb.toString(), kotlin.text.Charsets.UTF_8);
        super.onCreate(savedInstanceState);
    }
}
