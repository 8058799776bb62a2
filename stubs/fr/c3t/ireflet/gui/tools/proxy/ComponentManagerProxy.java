/*
 * Stand-in for the agent program's component registry: one instance of each component class.
 */
package fr.c3t.ireflet.gui.tools.proxy;

import java.util.HashMap;
import java.util.Map;

public class ComponentManagerProxy {
    private static final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    private ComponentManagerProxy() {
    }

    public static synchronized Object get(Class<?> type) {
        if (!components.containsKey(type)) {
            try {
                components.put(type, type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return components.get(type);
    }
}
