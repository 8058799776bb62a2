package fr.c3t.ireflet.client.pim.tcp;

import fr.c3t.applet.JSApplet;
import fr.c3t.io.FileUtil;
import fr.c3t.log4j.Log4jUtil;
import fr.c3t.util.TaskProcessor;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.log4j.Logger;

/**
 * Wrapper applet designed to expose iReflet functions to the JavaScript of the page
 * that includes the applet.<br>
 * Those functions include:
 * <ul>
 * <li>connection to the Assign</li>
 * <li>agent authentication</li>
 * <li>call management</li>
 * <li>context management</li>
 * </ul>
 *
 */
public class TCPConnectorApplet extends JSApplet {
    private static Logger logger = Logger.getLogger(TCPConnectorApplet.class);
    /**
     * The static block creates these directories at class load, before the constructor sets up
     * logging inside them.
     */
    public static final String IREFLET_HOME_DIR = System.getProperty("user.home") + "/.ireflet";
    public static final String IREFLET_LOGS_DIR = IREFLET_HOME_DIR + "/logs";

    static {
        FileUtil.mkdirs(IREFLET_HOME_DIR);
        FileUtil.mkdirs(IREFLET_LOGS_DIR);
    }

    /**
     * Events from iReflet are queued on this processor instead of calling JavaScript from the
     * thread that reports them.
     */
    private TaskProcessor taskProcessor = new TaskProcessor("TCPConnectorApplet processor");

    /** Initialize log utility */
    public TCPConnectorApplet() {
        Log4jUtil.initLog4j(IREFLET_LOGS_DIR, "tcpconnector.log", IREFLET_HOME_DIR, "tcpconnector.log4j.properties",
                TCPConnectorApplet.class.getPackage());
    }

    /** TCP connector client that forwards the events received from iReflet to the page's JavaScript */
    private final TCPConnectorClient client = new TCPConnectorClient() {
        protected void onSessionCreated(final long sessionId, final String campaignName, final String remoteParty, final boolean incoming) {
            taskProcessor.add(new Runnable() {
                public void run() {
                    // The long id is passed as a String because JavaScript numbers lose precision
                    // above 2^53.
                    callJavascript("sessionCreated", new Object[]{String.valueOf(sessionId), campaignName, remoteParty, Boolean.valueOf(incoming)});
                }
            });
        }

        protected void onCallTransferCompleted(final long sessionId) {
            taskProcessor.add(new Runnable() {
                public void run() {
                    callJavascript("callTransferCompleted", new Object[]{String.valueOf(sessionId)});
                }
            });
        }

        protected void onCallTransferInitiated(final long sessionId, final String campaignName, final String remoteParty, final boolean incoming) {
            taskProcessor.add(new Runnable() {
                public void run() {
                    callJavascript("callTransferInitiated", new Object[]{String.valueOf(sessionId), campaignName, remoteParty, Boolean.valueOf(incoming)});
                }
            });
        }

        protected void onSessionDestroyed(final long sessionId) {
            taskProcessor.add(new Runnable() {
                public void run() {
                    callJavascript("sessionDestroyed", new Object[]{String.valueOf(sessionId)});
                }
            });
        }

        protected boolean canTransfer() {
            Object result = callJavascript("setContextForTransfer", new Object[0]);
            // Any result other than a Boolean, such as null, falls back to the inherited check.
            return result instanceof Boolean? (Boolean) result : super.canTransfer();
        }
    };

    /**
     * calls coming from the page's JavaScript run with the applet's own permissions (see the methods below),
     * for a page of the applet's own host only
     */
    public void init() {
    }

    /** the page that embeds the applet comes from the host that serves the applet */
    private boolean isPageFromCodeBase() {
        // Only the host names are compared, ignoring case; ports and protocols are not. A null
        // base gives false.
        return getDocumentBase() != null && getCodeBase() != null
                && getDocumentBase().getHost().equalsIgnoreCase(getCodeBase().getHost());
    }

    /** Start the wrapper applet and the wrapper client */
    public void start() {
        try {
            super.start();
            // Without the client started, every method below also fails its own host check and
            // returns false or null.
            if (!isPageFromCodeBase()) {
                logger.error("page " + getDocumentBase() + " is not from the applet's host: client not started");
                return;
            }
            // An exception from super.start() skips this line, and likewise in stop() an exception
            // from super.stop() leaves the client running.
            this.client.start();
        }
        catch (Exception e) {
            logger.error("cannot start client ?!", e);
        }
    }

    /** Stop the wrapper applet and the wrapper client */
    public void stop() {
        try {
            super.stop();
            this.client.stop();
        }
        catch (Exception e) {
            logger.error("cannot stop client ?!", e);
        }
    }

    /** Check whether iReflet has been able to connect the client module to the assign */
    public boolean isConnected() {
        // doPrivileged lets calls from the page's JavaScript use the applet's permissions, so each
        // call checks the page's host first.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.isConnected();
            }
        });
    }

    /** Connect the client module to the assign */
    public boolean connect(final String login, final String password) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                // The server comes from the applet's "server" parameter.
                return isPageFromCodeBase() && client.startAgent(login, password, getParameter("server"));
            }
        });
    }

    /** Disconnect the client module from the assign */
    public boolean disconnect() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.disconnectAgent();
            }
        });
    }

    /** Get the value of a context key, on a call/session identified by its session id */
    public String getContextValue(final String key, final String sessionId) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return isPageFromCodeBase() ? client.getContextValue(key, sessionId) : null;
            }
        });
    }

    /** Set the value of a context key, on a call/session identified by its session id */
    public boolean setContextValue(final String key, final String value, final String sessionId) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.setContextValue(key, value, sessionId);
            }
        });
    }

    /** Make a call */
    public boolean makeCall(final String recipient) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.makeCall(recipient);
            }
        });
    }

    /** Answer a call */
    public boolean answerCall() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.answerCall();
            }
        });
    }

    /** Toggle hold */
    public boolean toggleHold() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.toggleHold();
            }
        });
    }

    /** Stop a call */
    public boolean dropCall() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.dropCall();
            }
        });
    }

    /** Hold call and make call to given recipient */
    public boolean initiateTransfer(final String recipient) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                // This issues the same client call as makeCall.
                return isPageFromCodeBase() && client.makeCall(recipient);
            }
        });
    }

    /** Transfer ongoing calls */
    public boolean completeTransfer() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return isPageFromCodeBase() && client.transfer();
            }
        });
    }

    /** Get session id of the current call */
    public String getCurrentSessionId() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return isPageFromCodeBase() ? client.getCurrentSessionId() : null;
            }
        });
    }

}
