package net.java.dev.ralvatia.xmsg;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Configuration parser for XMessageFormat.
 */
class ConfigParser {
	/**
	 * Kept most-derived class first, with java.lang.Object required as the last entry.
	 */
	private LinkedList order = new LinkedList();
	
	/**
	 * Access the ordered array of default class pairs.
	 * @return the ordered array of the default class pairs
	 * @throws ConfigException if the order does not include <code>java.lang.Object</code>
	 */
	DefaultClassPair[] getOrder() throws ConfigException {
		DefaultClassPair[] orderArray = new DefaultClassPair[order.size()];
		order.toArray(orderArray);
		// Object must be last because findDefaultXFormat returns the last entry without testing
		// it.
		if ((orderArray.length == 0) || (orderArray[orderArray.length-1].valueClass != Object.class)) {
			throw new ConfigException("XMessageFormat configuration does not define a default xformat for className java.lang.Object");
		}
		return orderArray;
	}
	
	private Map unstyledXFormatClasses = new HashMap();
	/**
	 * Returns the mapping between format types and Class for unstyled XFormat.
	 * @return the mapping between format types and Class for unstyled XFormat
	 */
	Map getUnstyledXFormatClasses() {
		return unstyledXFormatClasses;
	}
	
	private Map styledXFormatClasses = new HashMap();
	/**
	 * Returns the mapping between format types and Class for styled XFormat.
	 * @return the mapping between format types and Class for styled XFormat
	 */
	Map getStyledXFormatClasses() {
		return styledXFormatClasses;
	}
	
	private Map valueClasses = new HashMap();
	/**
	 * Returns the mapping between format types and their value model classes.
	 * @return the mapping between format types and value model classes
	 */
	Map getValueClasses() {
		return valueClasses;
	}
	
	private Map functionXFormatClasses = new HashMap();
	/**
	 * Returns the mapping between format types and the function's Class.
	 * @return the mapping between format types and function's Class
	 */
	Map getFunctionXFormatClasses() {
		return functionXFormatClasses;
	}
	
	/**
	 * Constructor.
	 */
	ConfigParser() {
	}
	
	/**
	 * Parsing method, adding the configuration read from an URL. The method can be called repeatedly to parse several
	 * source configurations.
	 * @param url URL of the configuration resource
	 * @throws ConfigException on error parsing the configuration or during unknown class instanciation.
	 */
	void parse(URL url) throws ConfigException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setCoalescing(true);
		
		DocumentBuilder builder;
		try {
			// external entities and external DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not support one of these features throws
			// ParserConfigurationException, which aborts the load.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException pce) {
			throw new ConfigException("error in configuration of xml parser: ", pce);
		}
		
		Document doc;
		try (InputStream in = url.openStream()) {
			doc = builder.parse(in);
		}
		catch (SAXException se) {
			throw new ConfigException("error in xml parser configuration", se);
		}
		catch (IOException ioe) {
			throw new ConfigException("error reading XMessageFormat configuration '" + url + "'", ioe);
		}
		
		Element docElem = doc.getDocumentElement();
		if ((docElem == null) || !"xmsg".equals(docElem.getTagName())) {
			throw new ConfigException("XMessageFormat configuration '" + url + "' does not have an xmsg root element");
		}
		
		// Sections are taken in a fixed order, arguments then functions, each optional. A reversed
		// order, a repeated section or any other element is rejected below.
		Element sectionElem = getFirstChildElement(docElem);
		
		if ((sectionElem != null) && "arguments".equals(sectionElem.getTagName())) {
			extractArguments(sectionElem, url);
			sectionElem = getNextSiblingElement(sectionElem);
		}
		
		if ((sectionElem != null) && "functions".equals(sectionElem.getTagName())) {
			extractFunctions(sectionElem, url);
			sectionElem = getNextSiblingElement(sectionElem);
		}
		
		if (sectionElem != null) {
			throw new ConfigException("XMessageFormat configuration '" + url
			+ "' has unexpected element " + sectionElem.getTagName());
		}
	}
	
	/**
	 * Returns the first child element if any where possible ignoring comments and intermediate text.
	 * @param element parent of the first desired child element
	 * @return the first child element, or null if no element child is present
	 */
	private Element getFirstChildElement(Element element) {
		Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) { break; }
			node = node.getNextSibling();
		}
		return (Element)node;
	}
	
	/**
	 * Returns the next sibling element if any where possible ignoring comments and intermediate text.
	 * @param element previous sibling element
	 * @return the next sibling element ignoring comments and other intermediate text, or null if no next element
	 * sibling is found
	 */
	private Element getNextSiblingElement(Element element) {
		Node node = element.getNextSibling();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) { break; }
			node = node.getNextSibling();
		}
		return (Element)node;
	}
	
	/**
	 * Extracts and stores the XFormat defined values from a XML configuration file "arguments" element.
	 * @param argumentsSectionElem "arguments" element
	 * @param url location of the parsed configuration file
	 * @throws ConfigException on error parsing the configuration or during unknown class instanciation
	 */
	private void extractArguments(Element argumentsSectionElem, URL url) throws ConfigException {
		// "*" matches every descendant in document order, not just children, so a non-argument
		// element at any depth is rejected.
		NodeList argElems = argumentsSectionElem.getElementsByTagName("*");
		for (int iArg=0; iArg<argElems.getLength(); iArg++) {
			Element argElem = (Element)argElems.item(iArg);
			if (!"argument".equals(argElem.getTagName())) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "' has unexpected element '" + argElem.getTagName()
					+ "' within arguments element");
			}
			
			String formatType = getFormatType(argElem, url);
			
			Class clazz = findClassForAttribute(argElem, "className", formatType, url);
			Class xformat = findClassForAttribute(argElem, "xformat", formatType, url);
			// Only "true" in any case counts. A missing attribute reads as an empty string, which
			// means false.
			boolean defaultForClass = "true".equalsIgnoreCase(argElem.getAttribute("default"));
			
			// A class implementing both interfaces is registered in both the styled and unstyled
			// maps.
			boolean unstyled = UnstyledXFormat.class.isAssignableFrom(xformat);
			boolean styled = StyledXFormat.class.isAssignableFrom(xformat);
			// Only a default entry may omit formatType; it is then still stored in the maps below
			// under the null key.
			if ((formatType == null) && !defaultForClass) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "': argument element " + (iArg+1) + " has no formatType attribute but is not a default");
			}
			if (defaultForClass && !unstyled) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "': argument element " + (iArg+1) + " has default=\"true\" but '"
					+ xformat.getName() + "' does not implement '"
					+ UnstyledXFormat.class.getName() + "'");
			}
			if (!styled && !unstyled) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "': argument element " + (iArg+1) + " xformat class '"
					+ xformat.getName() + "' does not implement '"
					+ StyledXFormat.class.getName() + "' or '"
					+ UnstyledXFormat.class.getName() + "'");
			}
			if (defaultForClass) {
				// Registered as a default whether or not a formatType is given.
				insertIntoOrder(new DefaultClassPair(clazz, xformat));
			}
			if (styled) {
				styledXFormatClasses.put(formatType, xformat);
			}
			if (unstyled) {
				unstyledXFormatClasses.put(formatType, xformat);
			}
			valueClasses.put(formatType, clazz);
		}
	}
	
	/**
	 * Extracts and stores the XFormat defined function from a XML configuration file "functions" element.
	 * @param functionsSectionElem "functions" element
	 * @param url location of the parsed configuration file
	 * @throws ConfigException on error parsing the configuration or during unknown class instanciation
	 */
	private void extractFunctions(Element functionsSectionElem, URL url) throws ConfigException {
		NodeList funcElems = functionsSectionElem.getElementsByTagName("*");
		for (int iFunc=0; iFunc<funcElems.getLength(); iFunc++) {
			Element funcElem = (Element)funcElems.item(iFunc);
			if (!"function".equals(funcElem.getTagName())) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "' has unexpected element '" + funcElem.getTagName()
					+ "' within functions element");
			}
			
			String formatType = getFormatType(funcElem, url);
			
			// The class is resolved before formatType is checked, so a missing xformat attribute
			// is reported first, with formatType shown as null.
			Class xformat = findClassForAttribute(funcElem, "xformat", formatType, url);
			
			if (formatType == null) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "': function element " + (iFunc+1) + " requires a formatType attribute");
			}
			if (!StyledXFormat.class.isAssignableFrom(xformat)) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "': function element " + (iFunc+1) + " xformat class '"
					+ xformat.getName() + "' does not implement '"
					+ StyledXFormat.class.getName() + "'");
			}
			functionXFormatClasses.put(formatType, xformat);
		}
	}
	
	/**
	 * Validates the format type of an element.
	 * @param elem element with a formatType attribute
	 * @param url location of the parsed configuration file
	 * @return format type value
	 * @throws ConfigException if the attribute contains non-identifier characters
	 */
	private String getFormatType(Element elem, URL url) throws ConfigException {
		String formatType = elem.getAttribute("formatType");
		// A missing attribute reads as an empty string and is treated as absent.
		if (formatType.length() == 0) {
			return null;
		}
		// Must be a Java identifier. For example, "date" passes, "1x" fails on its first
		// character, and "a-b" fails at '-'.
		if (!Character.isJavaIdentifierStart(formatType.charAt(0))) {
			throw new ConfigException("XMessageFormat configuration '" + url
				+ "': " + elem.getTagName() + " element formatType '" + formatType
				+ "' starts with an invalid character");
		}
		for (int iCh=1; iCh<formatType.length(); iCh++) {
			if (!Character.isJavaIdentifierPart(formatType.charAt(iCh))) {
				throw new ConfigException("XMessageFormat configuration '" + url
					+ "': " + elem.getTagName() + " element formatType '" + formatType
					+ "' contains an invalid character '" + formatType.charAt(iCh) + '\'');
			}
		}
		return formatType;
	}
	
	/**
	 * Instantiates a Class represented by an element attribute.
	 * 
	 * @param elem        Element containing the configured class name
	 * @param attrName    name of the attribute representing the class name
	 * @param formatType  element formatType attribute value
	 * @param url         location of the parsed configuration file
	 * @return            the Class represented by the element attribute value
	 *
	 * @throws ConfigException  if no representative class is found
	 */
	private Class findClassForAttribute(Element elem, String attrName, String formatType, URL url)
	throws ConfigException {
		String className = elem.getAttribute(attrName);
		// An empty attribute counts as missing.
		if (className.length() == 0) {
			throw new ConfigException("XMessageFormat configuration '" + url
			+ "': " + elem.getTagName() + " element with formatType '" + formatType
			+ "' requires '" + attrName + "' attribute");
		}
		Class clazz;
		try {
			clazz = Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new ConfigException("XMessageFormat configuration '" + url
				+ "': class '" + className + "' not found for " + elem.getTagName()
				+ " element " + attrName + " attribute", cnfe);
		}
		return clazz;
	}
	
	/**
	 * Inserts new entry into the order by class.
	 * @param newPair DefaultClassPair with new entry containing valueClass and unstyledXFormat classes (entry),
	 * to be inserted into the ordered-by-class list of DefaultClassPair members (default)
	 */
	private void insertIntoOrder(DefaultClassPair newPair) {
		// Same class replaces the existing entry in place. Otherwise the new pair is inserted
		// before the first strict superclass or superinterface, else appended. Example: [Number,
		// Object] plus Integer gives [Integer, Number, Object]; adding String then gives [Integer,
		// Number, String, Object].
		int len = order.size();
		for (int i=0; i<len; i++) {
			DefaultClassPair cur = (DefaultClassPair)order.get(i);
			if (newPair.valueClass.equals(cur.valueClass)) {
				// replace;
				order.set(i, newPair);
				return;
			}
			else if (!newPair.valueClass.isAssignableFrom(cur.valueClass) && cur.valueClass.isAssignableFrom(newPair.valueClass)) {
				// newClass more derived than current; add before
				order.add(i, newPair);
				return;
			}
		}
		// unrelated; add at end
		order.add(newPair);
	}
}
