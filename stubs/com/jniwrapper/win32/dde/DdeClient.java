/*
 * Stand-in for JNIWrapper's DDE library (Windows only): a conversation with the first service of
 * this JVM of that application name that accepts the topic.
 */
package com.jniwrapper.win32.dde;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Here execute and get ignore their timeout and answer at once from a service in this JVM, whereas
 * a synchronous Windows DDE client transaction waits for the server's answer for at most that
 * timeout and fails if it runs out.
 */
public class DdeClient {
    private static final AtomicLong transactions = new AtomicLong();

    private final String application;
    private final String topic;
    private DdeServiceEventAdapter service;
    private DdeClientEventAdapter eventHandler;

    public DdeClient(String application, String topic) {
        this.application = application;
        this.topic = topic;
    }

    public void connect() throws DdeException {
        for (DdeService ddeService : DdeService.registered) {
            DdeServiceEventAdapter handler = ddeService.getEventHandler();
            if (ddeService.getName().equalsIgnoreCase(application) && handler != null
                    && handler.beforeConnect(topic, true)) {
                service = handler;
                return;
            }
        }
        throw new DdeException("no DDE service " + application + " for topic " + topic);
    }

    public void disconnect() {
        service = null;
    }

    public synchronized void setEventHandler(DdeClientEventAdapter eventHandler) {
        this.eventHandler = eventHandler;
        notifyAll();
    }

    public void execute(String item, long timeout) throws DdeException {
        DdeResponse response = connected().execute(topic, item);
        if (response != DdeResponse.PROCESSED) {
            throw new DdeException(application + " " + topic + " answered " + response + " to " + item);
        }
    }

    public byte[] get(DdeItem item, long timeout) throws DdeException {
        byte[] data = connected().requestData(topic, item);
        if (data == null) {
            throw new DdeException(application + " " + topic + " has no data for " + item.getName());
        }
        return data;
    }

    /**
     * Requests the item on another thread; the data reaches the event handler once one is set.
     */
    public long getAsync(final DdeItem item) throws DdeException {
        final DdeServiceEventAdapter handler = connected();
        final long transactionID = transactions.incrementAndGet();
        Thread thread = new Thread(() -> {
            byte[] data = handler.requestData(topic, item);
            DdeClientEventAdapter clientHandler;
            synchronized (DdeClient.this) {
                while (eventHandler == null) {
                    try {
                        DdeClient.this.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                clientHandler = eventHandler;
            }
            clientHandler.asyncActionComplete(item, data, transactionID);
        }, "DDE " + application + " " + topic);
        thread.setDaemon(true);
        thread.start();
        return transactionID;
    }

    private DdeServiceEventAdapter connected() throws DdeException {
        if (service == null) {
            throw new DdeException("not connected to " + application + " " + topic);
        }
        return service;
    }
}
