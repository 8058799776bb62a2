package fr.c3t.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Runs the tasks it is given one after the other, in order, on one daemon thread.
 */
public class TaskProcessor {
    private static Logger logger = Logger.getLogger(TaskProcessor.class);

    private final ExecutorService executor;

    public TaskProcessor(final String name) {
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon, so pending tasks do not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
    }

    public void add(final Runnable task) {
        executor.execute(() -> {
            try {
                // A failing task is only logged, so the next one still runs, in order.
                task.run();
            } catch (Throwable e) {
                logger.error("task failed ?!", e);
            }
        });
    }
}
