package net.java.dev.ralvatia.xmsg;

import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Container for the one singleton instance of the configuration for XMessageFormat.
 */
class Config {
	/**
	 * Resolved relative to this class's package; this file must exist or loading the class fails.
	 */
	private static final String mainConfigFile = "XMessageFormat.xml";
	private static Config instance;
	
	static Config getInstance() {
		return instance;
	}
	
	static {
		// A configuration error becomes ExceptionInInitializerError, so the class fails to load
		// and any later use of it raises NoClassDefFoundError.
		try {
			instance = new Config();
		}
		catch (ConfigException ce) {
			throw new ExceptionInInitializerError(ce);
		}
	}
	
	private Config() throws ConfigException {
		ConfigParser parser = new ConfigParser();
		
		URL url = Config.class.getResource(mainConfigFile);
		if (url == null) {
			throw new ConfigException("cannot load XMessageFormat configuration '" + mainConfigFile + "'");
		}
		parser.parse(url);
		
		// The optional second file at the classpath root is parsed after the main one. Its entries
		// replace those with the same formatType, and its defaults replace those for the same
		// value class.
		url = Config.class.getResource("/xmsg/" + mainConfigFile);
		if (url != null) {
			parser.parse(url);
		}
		
		defaultClassPairs = parser.getOrder();
		styledXFormatClasses = parser.getStyledXFormatClasses();
		unstyledXFormatClasses = parser.getUnstyledXFormatClasses();
		valueClasses = parser.getValueClasses();
		functionXFormatClasses = parser.getFunctionXFormatClasses();
	}
	
	private Map defaultXFormatFactories = null;
	private final DefaultClassPair[] defaultClassPairs;
	private final Map unstyledXFormatClasses;
	private final Map styledXFormatClasses;
	private final Map valueClasses;
	private final Map functionXFormatClasses;
	
	/**
	 * Constructs a DefaultXFormatFactory instance with the configured mappings between value classes and default
	 * unstylesed xformats.
	 * @param loc locale for which to create the DefaultXFormatFactory
	 * @return a DefaultXFormatFactory instance
	 * @throws ConfigException if configured XFormat class cannot be instantiated
	 */
	DefaultXFormatFactory getDefaultXFormatFactory(Locale loc) throws ConfigException {
		DefaultXFormatFactory dxff;
		// The cache map is never changed after it is assigned; a filled copy replaces it. Two
		// callers may each build a factory for the same locale, and the later assignment wins.
		if ((defaultXFormatFactories == null) || ((dxff=(DefaultXFormatFactory)defaultXFormatFactories.get(loc)) == null)) {
			dxff = new DefaultXFormatFactory(loc, defaultClassPairs);
			Map newCache = defaultXFormatFactories == null
			? new HashMap()
			: new HashMap(defaultXFormatFactories);
			newCache.put(loc, dxff);
			defaultXFormatFactories = newCache;
		}
		return dxff;
	}
	
	/**
	 * Instantiates the correct XFormat class, given a format type name. The class is configured to reflect the
	 * specific locale.
	 * @param formatType defined format type for a XFormat class in the configuration
	 * @param locale with which to configure the new XFormat instance
	 * @param formatTypeOffset offset for error reporting
	 * @return an XFormat instance representing the defined format type
	 * @throws ParseException if the format type is not known or if the format type is recognised but a format style is
	 * expected
	 */
	XFormat createUnstyledXFormat(String formatType, Locale locale, int formatTypeOffset) throws ParseException {
		Class xfmtClass = (Class)unstyledXFormatClasses.get(formatType);
		if (xfmtClass == null) {
			// Only the error message differs: the type is either unknown or is a styled type used
			// without a style.
			if (styledXFormatClasses.get(formatType) == null) {
				throw new ParseException("format type '" + formatType + "' is not recognised", formatTypeOffset);
			}
			else {
				throw new ParseException("format type '" + formatType + "' requires a format style string", formatTypeOffset);
			}
		}
		UnstyledXFormat xfmt;
		try {
			// Configured classes need an accessible no-argument constructor; any instantiation
			// failure becomes a ParseException at the format type offset.
			xfmt = (UnstyledXFormat)xfmtClass.newInstance();
		}
		catch (Exception ex) {
			throw new ParseException("XMessageFormat cannot instantiate instance of '" + xfmtClass.getName() + "': " + ex.getMessage(),
				formatTypeOffset);
		}
		xfmt.init(locale);
		return xfmt;
	}
	
	/**
	 * Instantiates the correct StyledXFormat class (given a format type name) and configures it using a format style
	 * string.
	 * @param formatType defined format type for a StyledXFormat class in the configuration
	 * @param formatStyle to configure the new StyledXFormat instance
	 * @param mp the MessageParser to which the format belongs (for locale info)
	 * @param formatTypeOffset offset for error reporting (format type)
	 * @param formatStyleOffset offset for error reporting (format style)
	 * @return a StyledXFormat instance representing the defined format type with the given format style
	 * @throws ParseException if the format type is not known or if the format type is recognised but no format style is
	 * expected, or if the format style string is invalid for the defined format type
	 */
	XFormat createStyledXFormat(String formatType, String formatStyle, MessageParser mp, int formatTypeOffset,
	int formatStyleOffset) throws ParseException {
		Class xfmtClass = (Class)styledXFormatClasses.get(formatType);
		if (xfmtClass == null) {
			if (unstyledXFormatClasses.get(formatType) == null) {
				throw new ParseException("format type '" + formatType + "' is not recognised", formatTypeOffset);
			}
			else {
				throw new ParseException("format type '" + formatType + "' does not require a format style string", formatTypeOffset);
			}
		}
		StyledXFormat xfmt;
		try {
			xfmt = (StyledXFormat)xfmtClass.newInstance();
		}
		catch (Exception ex) {
			throw new ParseException("XMessageFormat cannot instantiate instance of '" + xfmtClass.getName() + "': " + ex.getMessage(),
				formatTypeOffset);
		}
		try {
			xfmt.init(formatStyle, mp);
		}
		catch (ParseException pe) {
			// The style parser reports offsets relative to the style string, so the style's start
			// is added. For example, style at 10 and error at 3 gives 13 in the whole pattern.
			throw new ParseException(pe.getMessage(), formatStyleOffset + pe.getErrorOffset());
		}
		return xfmt;
	}
	
	/**
	 * Returns the Class used as model for a given argument format type.
	 * @param formatType argument format type
	 * @return the Class used as model for a given argument format type
	 */
	Class findValueClass(String formatType) {
		// Null when the format type is not configured.
		return (Class)valueClasses.get(formatType);
	}
	
	/**
	 * Instantiates the correct StyledXFormat class (given a function format type name) corresponding to the named
	 * function, and configures it using a format style string.
	 * @param formatType name for a StyledXFormat class in the configuration
	 * @param formatStyle to configure the new StyledXFormat instance
	 * @param mp the MessageParser to which the format belongs (for locale info)
	 * @param formatTypeOffset offset for error reporting (format type)
	 * @param formatStyleOffset offset for error reporting (format style)
	 * @return a StyledXFormat instance representing the formatType name
	 * @throws ParseException if the format type is not recognised
	 */
	XFormat createFunctionXFormat(String formatType, String formatStyle, MessageParser mp, int formatTypeOffset,
	int formatStyleOffset) throws ParseException {
		// Functions use their own map, so a function may share a name with an argument format type
		// without conflict.
		Class xfmtClass = (Class)functionXFormatClasses.get(formatType);
		if (xfmtClass == null) {
			throw new ParseException("no function with a format type '" + formatType + "' found", formatTypeOffset);
		}
		StyledXFormat xfmt;
		try {
			xfmt = (StyledXFormat)xfmtClass.newInstance();
		}
		catch (Exception ex) {
			throw new ParseException("XMessageFormat cannot instantiate instance of '" + xfmtClass.getName() + "': " + ex.getMessage(),
				formatTypeOffset);
		}
		try {
			xfmt.init(formatStyle, mp);
		}
		catch (ParseException pe) {
			throw new ParseException(pe.getMessage(), formatStyleOffset + pe.getErrorOffset());
		}
		return xfmt;
	}
}
