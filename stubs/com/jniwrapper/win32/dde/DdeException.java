/*
 * Stand-in for JNIWrapper's DDE library (Windows only): a failed DDE transaction.
 */
package com.jniwrapper.win32.dde;

public class DdeException extends Exception {
    private static final long serialVersionUID = 1L;

    public DdeException(String message) {
        super(message);
    }
}
