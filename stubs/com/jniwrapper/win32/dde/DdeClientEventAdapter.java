/*
 * Stand-in for JNIWrapper's DDE library (Windows only): what a DDE client is told.
 */
package com.jniwrapper.win32.dde;

public class DdeClientEventAdapter {
    public void asyncActionComplete(DdeItem item, byte[] data, long transactionID) {
    }

    public void disconnect(boolean forced) {
    }
}
