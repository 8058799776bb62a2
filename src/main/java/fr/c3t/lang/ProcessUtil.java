/*
 * Copies a child process's standard output and error into this JVM's System.out and System.err.
 * Each stream gets its own daemon thread, so the copying neither blocks the caller nor keeps the
 * JVM alive.
 */
package fr.c3t.lang;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ProcessUtil {
    private static Logger logger = Logger.getLogger(ProcessUtil.class);

    private ProcessUtil() {
    }

    /** Copies the process's output and error to this process's, until they end. */
    public static void redirectProcessIO(Process process) {
        copy(process.getInputStream(), System.out);
        copy(process.getErrorStream(), System.err);
    }

    private static void copy(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (Exception e) {
                logger.debug("process stream closed", e);
            }
        }, "process output");
        thread.setDaemon(true);
        thread.start();
    }
}
