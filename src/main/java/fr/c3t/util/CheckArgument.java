/*
 * Throws IllegalArgumentException with the given message when the argument is null.
 */
package fr.c3t.util;

public class CheckArgument {
    private CheckArgument() {
    }

    public static void nonNull(Object argument, String message) {
        if (argument == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
