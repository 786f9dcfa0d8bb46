package net.java.dev.ralvatia.xmsg;

/**
 * Structure for pairs of value Class and default unstyled XFormat Class.
 */
class DefaultClassPair {
	/**
	 * The unstyled class must implement UnstyledXFormat; DefaultXFormatFactory casts it without
	 * checking.
	 */
	final Class valueClass;
	final Class unstyledXFormat;
	
	/**
	 * Standard member initialisation constructor.
	 * @param valueClass value Class
	 * @param unstyledXFormat default unstyled XFormat Class
	 */
	DefaultClassPair(Class valueClass, Class unstyledXFormat) {
		this.valueClass = valueClass;
		this.unstyledXFormat = unstyledXFormat;
	}
}
