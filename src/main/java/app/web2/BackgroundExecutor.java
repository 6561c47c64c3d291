/*
 * A shared single-thread executor: tasks passed to execute run one after another in the order
 * given, never in parallel. The thread is never shut down.
 */
package app.web2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs the tasks handed to it in turn.
 */
public final class BackgroundExecutor {

    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(final Runnable task) {
        executor.execute(task);
    }
}
