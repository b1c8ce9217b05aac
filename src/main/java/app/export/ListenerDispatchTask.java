package app.export;

import java.util.Iterator;

import callback.Producer;
import collect.CollectionUtils;

public final class ListenerDispatchTask implements Runnable {
    // Runs every pending listener on a snapshot of the list.
    @Override
    public final void run() {
        Iterator it = CollectionUtils.toList(InputTraceRecorder.pendingList).iterator();
        while (it.hasNext()) {
            ((Producer) it.next()).invoke();
        }
    }
}
