/*
 * Stand-in for JNIWrapper's DDE library (Windows only): a DDE item, in text format (CF_TEXT, 1).
 */
package com.jniwrapper.win32.dde;

public class DdeItem {
    private final String name;

    public DdeItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getFormat() {
        return 1L;
    }
}
