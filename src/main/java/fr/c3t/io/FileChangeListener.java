/*
 * Receives a file's name and its new last-modified time when it changes.
 */
package fr.c3t.io;

public interface FileChangeListener {
    void fileChanged(String fileName, long lastModifiedDate);
}
