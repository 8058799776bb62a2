/*
 * Stand-in for JNIWrapper's DDE library (Windows only): a DDE service of this JVM, found by the
 * clients of this JVM under its name once registered.
 */
package com.jniwrapper.win32.dde;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DdeService {
    static final List<DdeService> registered = new CopyOnWriteArrayList<DdeService>();

    private final String name;
    private DdeServiceEventAdapter eventHandler;

    public DdeService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    DdeServiceEventAdapter getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(DdeServiceEventAdapter eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void removeEventHandler() {
        eventHandler = null;
    }

    public void register() throws DdeException {
        registered.add(this);
    }

    public void unregister() {
        registered.remove(this);
    }
}
