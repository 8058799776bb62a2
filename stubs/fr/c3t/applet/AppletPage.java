/*
 * Stand-in for the web page (and its browser) that embeds TCPConnectorApplet: it gives the applet
 * its server parameter (the host that serves the page and the applet), starts it, prints each
 * JavaScript call the applet makes, and calls the applet's public methods from the lines it reads,
 * e.g. "makeCall 0102030405".
 */
package fr.c3t.applet;

import fr.c3t.ireflet.client.pim.tcp.TCPConnectorApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class AppletPage implements AppletStub {
    private final String server;

    public AppletPage(String server) {
        this.server = server;
    }

    /** Argument: the server parameter, localhost by default. Lines: method [arguments], quit. */
    public static void main(String[] args) throws Exception {
        TCPConnectorApplet applet = new TCPConnectorApplet() {
            private static final long serialVersionUID = 1L;

            public Object callJavascript(String function, Object[] arguments) {
                System.out.println("page: " + function + " " + Arrays.toString(arguments));
                return null;
            }
        };
        applet.setStub(new AppletPage(args.length > 0 ? args[0] : "localhost"));
        applet.init();
        applet.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            Object[] arguments = Arrays.copyOfRange(words, 1, words.length);
            for (Method method : TCPConnectorApplet.class.getDeclaredMethods()) {
                if (method.getName().equals(words[0]) && method.getParameterCount() == arguments.length) {
                    System.out.println(words[0] + ": " + method.invoke(applet, arguments));
                }
            }
        }
        applet.stop();
    }

    public String getParameter(String name) {
        return "server".equals(name) ? server : null;
    }

    /**
     * Always true here, unlike a browser, which marks the applet active only from start until
     * stop.
     */
    public boolean isActive() {
        return true;
    }

    /** the page comes from the server, as the applet does */
    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new URL("http://" + server + "/");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Null here, where a browser gives every applet a context.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
