package net.java.dev.ralvatia.xmsg;

/**
 * Error in the XMessageFormat configuration, or in the instantiation of a configured class.
 */
class ConfigException extends Exception {
	/**
	 * Constructor with a message.
	 * @param message error description
	 */
	ConfigException(String message) {
		super(message);
	}
	
	/**
	 * Constructor with a message and the underlying cause.
	 * @param message error description
	 * @param cause underlying exception
	 */
	ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
