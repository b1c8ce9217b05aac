package app.export;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.collections.CollectionsKt;

public final class ListenerDispatchTask implements Runnable {
    // Runs every status listener on a snapshot of the list.
    @Override
    public final void run() {
        Iterator it = CollectionsKt.toList(InputTraceRecorder.statusListeners).iterator();
        while (it.hasNext()) {
            ((Function0) it.next()).invoke();
        }
    }
}
