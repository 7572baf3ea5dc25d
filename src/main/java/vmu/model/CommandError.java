package vmu.model;

import text.CharBuffer;

/**
 * Error carrying a numeric code.
 */
public final class CommandError extends CharBuffer {

    /**
     * The error code.
     */
    public final int code;

    /**
     * Creates a new command error.
     * @param code The error code
     */
    public CommandError(final int code) {
        // The superclass receives 2 and 2; the error code itself is kept in its own field.
        super(2, 2);

        // Public and final, so the code cannot change after construction.
        this.code = code;
    }
}
