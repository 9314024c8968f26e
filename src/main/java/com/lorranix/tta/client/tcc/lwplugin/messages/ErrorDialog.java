package com.lorranix.tta.client.tcc.lwplugin.messages;

/**
 * Presents an error message to the user.
 */
public class ErrorDialog extends MessageDialog {

	public ErrorDialog(MessageSource messageSource, String title, String message) {
		super(messageSource, title, message);
	}

	/**
	 * Shows the specified error message without waiting for the dialog
	 * to be dismissed.
	 *
	 * @param messageSource Source of the messages
	 * @param key	Message key
	 * @param args	Arguments to the formatted message
	 */
	public static final void showError(MessageSource messageSource, String key, Object[] args) {
		// The title is the E1_TitleError text with the source's title as {0}.
		String title = messageSource.getString("E1_TitleError", new Object[] { messageSource.getTitle() });
		String message = messageSource.getString(key, args);

		MessageDialog dialog = new ErrorDialog(messageSource, title, message);
		// Returns at once, and the caller gets no signal when the dialog is dismissed.
		dialog.show();
	}

	/**
	 * Shows the specified error message and wait for the dialog
	 * to be dismissed.
	 *
	 * @param messageSource Source of the messages
	 * @param key	Message key
	 * @param args	Arguments to the formatted message
	 */
	public static final void showErrorAndWait(MessageSource messageSource, String key, Object[] args) {
		String title = messageSource.getString("E1_TitleError", new Object[] { messageSource.getTitle() });
		String message = messageSource.getString(key, args);

		MessageDialog dialog = new ErrorDialog(messageSource, title, message);
		// Blocks the calling thread until OK is pressed or the window is closed.
		dialog.showAndWait();
	}

}
