/*
 * A process-wide singleton that sends all work to one worker thread, created with the class and
 * never shut down.
 */
package com.velvitra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread; tasks run one after another in the order given. */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        // If a task throws, the executor replaces the thread and later tasks still run.
        executor.execute(task);
    }
}
