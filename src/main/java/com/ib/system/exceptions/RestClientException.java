package com.ib.system.exceptions;

/**
 * Грешка при работа на REST клиента.
 */
public class RestClientException extends Exception {

	/**
	 * Fixed so a serialized exception stays readable by both sides.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message - съобщение за грешката
	 */
	public RestClientException(String message) {
		super(message);
	}

	/**
	 * @param message - съобщение за грешката
	 * @param cause   - причина
	 */
	public RestClientException(String message, Exception cause) {
		// The cause must be an Exception, so an Error cannot be wrapped.
		super(message, cause);
	}

	/**
	 * @param cause - причина
	 */
	public RestClientException(Exception cause) {
		super(cause);
	}
}
