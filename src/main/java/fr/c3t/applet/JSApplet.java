package fr.c3t.applet;

import java.applet.Applet;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

/**
 * An applet that calls the JavaScript functions of the page that embeds it.
 */
public class JSApplet extends Applet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSApplet.class);

    /**
     * Calls the page's function with the arguments and returns its result; null where there is
     * no page or the call fails.
     */
    public Object callJavascript(String function, Object[] arguments) {
        try {
            // JSObject.getWindow(Applet) comes with the browser's Java plug-in, not with the JDK
            JSObject window = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this);
            return window.call(function, arguments);
        } catch (Exception e) {
            logger.error("cannot call javascript " + function + " ?!", e);
            return null;
        }
    }
}
