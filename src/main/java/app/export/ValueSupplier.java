package app.export;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 returns milliseconds since boot, including deep sleep. Every other kind
                // returns the current session of the session store.
                return Long.valueOf(SystemClock.elapsedRealtime());
            case 1:
                return InputTraceRecorder.getSessions().current;
            default:
                return InputTraceRecorder.getSessions().current;
        }
    }
}
