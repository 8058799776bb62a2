package fr.c3t.net;

/**
 * The other end answered a command with an error code.
 */
public class CommandExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message carries the command, its error code and any error message.
     */
    public CommandExecutionException(String message) {
        super(message);
    }
}
