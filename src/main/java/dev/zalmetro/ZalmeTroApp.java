package dev.zalmetro;

import android.app.Application;

import app.export.InputTraceRecorder;

// Initializes the recorder once per process, whichever activity starts first.
public final class ZalmeTroApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Runs before any activity's onCreate. Each activity still calls initialize again on its
        // own.
        InputTraceRecorder.initialize(this);
    }
}
