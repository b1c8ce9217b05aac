/*
 * Creates daemon threads whose name depends on kind: kind 0 gives the io thread name and any other
 * kind the upload name. Being daemon threads, they don't keep the process's JVM alive on their
 * own.
 */
package app.export;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread ioThread = new Thread(runnable, "zalmetro-io");
                ioThread.setDaemon(true);
                return ioThread;
            default:
                Thread uploadThread = new Thread(runnable, "zalmetro-upload");
                uploadThread.setDaemon(true);
                return uploadThread;
        }
    }
}
