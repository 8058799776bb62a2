/*
 * Runs one shared daemon timer that polls each registered file's last-modified time at a fixed
 * period. It calls that file's listener only when the time differs from the one last seen.
 */
package fr.c3t.io;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls files' last-modified times and tells their listeners when one changed.
 */
public class FileMonitor {
    private static final FileMonitor INSTANCE = new FileMonitor();

    private final Timer timer = new Timer("FileMonitor", true);

    private FileMonitor() {
    }

    public static FileMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the file every period ms.
     */
    public void addFileChangeListener(final FileChangeListener listener, final String fileName, long period) {
        final File file = new File(fileName);
        timer.schedule(new TimerTask() {
            // Taken when the file is registered, so a change before the first check is still
            // reported. A missing file reads as 0, so its creation or deletion counts as a change.
            private long lastModified = file.lastModified();

            public void run() {
                long modified = file.lastModified();
                if (modified != lastModified) {
                    lastModified = modified;
                    listener.fileChanged(fileName, modified);
                }
            }
        }, period, period);
    }
}
