package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.messages.Messages;

/**
 * A LaunchException catch also takes this; catch it first to tell cancellation apart.
 */
public class UserCancelException extends LaunchException {
    public UserCancelException() {
        this(Messages.getMessage("I0_UserCancel"));
    }


    /**
     * Creates a UserCancelException with a String text.
     *
     * @param text A String containing an error message.
     */
    public UserCancelException(String text) {
        super(text);
    }

}
