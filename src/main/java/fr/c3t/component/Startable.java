package fr.c3t.component;

/**
 * A component that the program starts and stops.
 */
public interface Startable {
    /**
     * Both methods may throw any exception, so callers must handle Exception.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
