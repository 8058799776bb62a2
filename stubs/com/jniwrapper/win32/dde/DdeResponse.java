/*
 * Stand-in for JNIWrapper's DDE library (Windows only): a service's answer to an execute.
 */
package com.jniwrapper.win32.dde;

public enum DdeResponse {
    PROCESSED, NOTPROCESSED
}
