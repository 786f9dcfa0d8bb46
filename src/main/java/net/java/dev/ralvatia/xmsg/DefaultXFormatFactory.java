package net.java.dev.ralvatia.xmsg;

import java.util.Locale;

/**
 * Factory for default xformat detection and instantiation.
 */
class DefaultXFormatFactory {
	private final XFormat[] xformats;
	private final DefaultClassPair[] defaultClassPairs;
	
	/**
	 * Standard member initialisation constructor.
	 * @param locale    the Locale with which the XFormat implementations will be configured
	 * @param defaultClassPairs ordered array of the default class pairs
	 * @throws ConfigException if a configured unstyled XFormat class cannot be instantiated
	 */
	DefaultXFormatFactory(Locale locale, DefaultClassPair[] defaultClassPairs) throws ConfigException {
		// One instance per pair is created up front for the locale, at the same index as its pair.
		this.xformats = new XFormat[defaultClassPairs.length];
		this.defaultClassPairs = defaultClassPairs;
		for (int i=0; i<defaultClassPairs.length; i++) {
			UnstyledXFormat xfmt;
			try {
				// The cast holds because the parser only creates default pairs for UnstyledXFormat
				// classes.
				xfmt = (UnstyledXFormat)defaultClassPairs[i].unstyledXFormat.newInstance();
			}
			catch (Exception ex) {
				throw new ConfigException("XMessageFormat cannot instantiate instance of '"
					+ defaultClassPairs[i].unstyledXFormat.getName() + "'", ex);
			}
			xfmt.init(locale);
			this.xformats[i] = xfmt;
		}
	}
	
	/**
	 * Returns the most applicable default xformat for an instance.
	 * @param valueClass the Class for which to find a default xformat
	 * @return the default XFormat to be applied for the Class, previously
	 * instantiated and configured during the construction of this DefaultXFormatFactory
	 */
	XFormat findDefaultXFormat(Class valueClass) {
		int i;
		// The first match wins, so the most-derived ordering picks the closest configured class or
		// interface. The last entry is Object, which matches anything. The order is never empty,
		// so the final index is valid.
		for (i=0; i<(defaultClassPairs.length-1); i++) {
			if (defaultClassPairs[i].valueClass.isAssignableFrom(valueClass)) {
				return xformats[i];
			}
		}
		return xformats[i];  // default for java.lang.Object
	}
}
