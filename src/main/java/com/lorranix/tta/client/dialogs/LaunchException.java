package com.lorranix.tta.client.dialogs;

/**
 * Runtime exception carrying an error message text, which is set by
 * using a constructor with a String argument.
 */
public class LaunchException extends RuntimeException {
    /**
     * Empty constructor.
     */
    public LaunchException() {
        // With no text, getMessage() returns null.
        super();
    }


    /**
     * Creates a LaunchException with a String text.
     *
     * @param text A String containing an error message.
     */
    public LaunchException(String text) {
        // checkResponse passes text already formatted through Messages.
        super(text);
    }
}
