/*
 * Loads a JavaScript file into a Nashorn engine when the connector is built. On each session
 * creation or destruction, it invokes the script function of the same name with the session. A
 * non-null result goes to the subclass's doAction as a string, together with the event. A function
 * the script lacks is logged at debug level and any other failure is logged as an error, so
 * session hooks do not throw.
 */
package fr.c3t.ireflet.client.pim;

import fr.c3t.ireflet.client.agentcontrol.Session;

import java.io.FileReader;
import java.io.Reader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;

/**
 * A connector that calls, on each session event, the JavaScript function of that event's name
 * with the session, and hands a non-null result to {@link #doAction(String, JSFunction)}. The
 * script file is named by the property <code>&lt;connector class&gt;.script</code>.
 */
public abstract class ScriptedConnector extends PimConnector {
    private static Logger logger = Logger.getLogger(ScriptedConnector.class);

    /**
     * Read per subclass, because getClass() is the concrete connector. When the property is unset
     * this is null: the constructor's FileReader then fails, script stays null, and every later
     * call is only logged.
     */
    private final String scriptFile = System.getProperty(getClass().getName() + ".script");
    private Invocable script;

    public ScriptedConnector() {
        try (Reader reader = new FileReader(scriptFile)) {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            engine.eval(reader);
            script = (Invocable) engine;
        } catch (Exception e) {
            logger.error("cannot read script " + scriptFile + " ?!", e);
        }
    }

    @Override
    public void onSessionCreated(Session session) {
        call(JSFunction.onSessionCreated, session);
    }

    @Override
    public void onSessionDestroyed(Session session) {
        call(JSFunction.onSessionDestroyed, session);
    }

    private void call(JSFunction function, Session session) {
        try {
            Object result = script.invokeFunction(function.getFunction(), session);
            if (result != null) {
                doAction(result.toString(), function);
            }
        } catch (NoSuchMethodException e) {
            logger.debug(scriptFile + " has no " + function.getFunction());
        } catch (Exception e) {
            logger.error("cannot call " + function.getFunction() + " of " + scriptFile + " ?!", e);
        }
    }

    protected abstract void doAction(String script, JSFunction function);
}
