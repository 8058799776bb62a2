/*
 * Stand-in for JNIWrapper's DDE library (Windows only): what a DDE service answers its clients.
 * By default it accepts every topic and processes nothing.
 */
package com.jniwrapper.win32.dde;

public class DdeServiceEventAdapter {
    public boolean beforeConnect(String topic, boolean sameApplication) {
        return true;
    }

    public DdeResponse execute(String topic, String item) {
        return DdeResponse.NOTPROCESSED;
    }

    public byte[] requestData(String topic, DdeItem item) {
        return null;
    }
}
