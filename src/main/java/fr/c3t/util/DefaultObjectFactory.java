package fr.c3t.util;

/**
 * Creates instances of one class through its no-argument constructor.
 */
public class DefaultObjectFactory {
    private final Class<?> type;

    public DefaultObjectFactory(Class<?> type) {
        this.type = type;
    }

    public Object newInstance() throws ReflectiveOperationException {
        // A class without an accessible no-argument constructor fails here with a
        // ReflectiveOperationException.
        return type.getDeclaredConstructor().newInstance();
    }
}
