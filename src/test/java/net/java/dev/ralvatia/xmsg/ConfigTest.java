/*
 * Tests XMessageFormat configuration. One test formats a message whose upper argument format and
 * env function are backed by the nested classes, as set up by the user configuration in the test
 * resources. Other tests parse XML section lists with ConfigParser: default argument classes must
 * be ordered from most derived to Object, and malformed sections must raise ConfigException. A
 * final test loads a second copy of the library through its own class loader. Its configuration
 * names a default xformat that cannot be instantiated, and the format call must report this as
 * IllegalArgumentException.
 */
package net.java.dev.ralvatia.xmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	/** Argument type of the user configuration in the test resources. */
	public static class UpperXFormat implements UnstyledXFormat {
		/**
		 * Set by init before any format call, so that case mapping follows the message locale
		 * rather than the JVM default.
		 */
		private Locale locale;
		
		public void init(Locale locale) {
			this.locale = locale;
		}
		
		/**
		 * Appends the argument upper-cased, then the env entry suffix; a null argument becomes
		 * "NULL" through String.valueOf, and a missing suffix entry appends "null".
		 */
		public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
			intoBuilder.append(String.valueOf(args.get(argKey)).toUpperCase(locale)).append(env.get("suffix"));
		}
	}
	
	/** Function of the user configuration in the test resources: the env value named by its style. */
	public static class EnvXFormat implements StyledXFormat {
		private String name;
		
		/**
		 * Keeps the format style as an env key, so {env,name} later appends env entry name; the
		 * parser is not used.
		 */
		public void init(String formatStyle, MessageParser mp) {
			name = formatStyle;
		}
		
		public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
			intoBuilder.append(env.get(name));
		}
	}
	
	/** Cannot be created by the configuration: it has no no-argument constructor. */
	public static class NoConstructorXFormat extends UpperXFormat {
		public NoConstructorXFormat(String unused) {
		}
	}
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Wraps the sections in an xmsg root element, writes them as UTF-8 to path under the temporary
	 * folder, creating missing parent folders, and returns the file.
	 */
	private File write(String path, String sections) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("<xmsg>" + sections + "</xmsg>").getBytes("UTF-8"));
		out.close();
		return file;
	}
	
	/**
	 * Uses a fresh ConfigParser for every call, so no state carries over between cases;
	 * ConfigException propagates to the test.
	 */
	private ConfigParser parse(String sections) throws IOException, ConfigException {
		ConfigParser parser = new ConfigParser();
		parser.parse(write("config.xml", sections).toURI().toURL());
		return parser;
	}
	
	/**
	 * Backs every generated argument with DefaultXFormat, so each case differs only in the
	 * attributes passed in.
	 */
	private static String argument(String attributes) {
		return "<argument " + attributes + " xformat=\"net.java.dev.ralvatia.xmsg.def.DefaultXFormat\"/>";
	}
	
	@Test
	public void userConfiguration() {
		Map<String,Object> env = new HashMap<String,Object>();
		env.put("suffix", "!");
		env.put("name", "Zed");
		// upper turns abc into ABC and appends the env suffix "!", env,name yields the name entry,
		// and number formats 1234.5 as 1,234.5 in US locale.
		assertEquals("ABC! Zed 1,234.5", XMessageFormat.format("{0,upper} {env,name} {1,number}", new Object[] { "abc", 1234.5 },
			Locale.US, env));
	}
	
	@Test
	public void defaultsOrderedMostDerivedFirst() throws Exception {
		// Declared as Object, Number, Integer, Date; the result must put Integer before its
		// superclass Number, and Number and Date before Object.
		DefaultClassPair[] order = parse("<arguments>" + argument("className=\"java.lang.Object\" default=\"true\"")
			+ argument("className=\"java.lang.Number\" default=\"true\"") + argument("className=\"java.lang.Integer\" default=\"true\"")
			+ argument("className=\"java.util.Date\" default=\"true\"") + "</arguments>").getOrder();
		// Only the value classes are kept, so that the order can be compared as one array.
		Class[] valueClasses = new Class[order.length];
		for (int i = 0; i < order.length; i++) {
			valueClasses[i] = order[i].valueClass;
		}
		assertArrayEquals(new Class[] { Integer.class, Number.class, Date.class, Object.class }, valueClasses);
	}
	
	@Test
	public void invalidConfigurations() throws Exception {
		try {
			// A default for Number alone must be rejected once the order is computed, because no
			// default covers java.lang.Object.
			parse("<arguments>" + argument("className=\"java.lang.Number\" default=\"true\"") + "</arguments>").getOrder();
			fail("ConfigException expected without a default for java.lang.Object");
		}
		catch (ConfigException expected) {
		}
		// Each entry must fail: a format type starting with a digit, one with a hyphen, an unknown
		// class, an argument with neither format type nor default, java.lang.String as xformat, a
		// default backed by LPadXFormat, a function backed by DefaultXFormat, an unknown element,
		// functions before arguments, and XML without a closing tag.
		String[] invalid = {
			"<arguments>" + argument("formatType=\"1x\" className=\"java.lang.Object\"") + "</arguments>",
			"<arguments>" + argument("formatType=\"a-b\" className=\"java.lang.Object\"") + "</arguments>",
			"<arguments>" + argument("formatType=\"x\" className=\"no.such.Class\"") + "</arguments>",
			"<arguments>" + argument("className=\"java.lang.Object\"") + "</arguments>",
			"<arguments><argument formatType=\"x\" className=\"java.lang.Object\" xformat=\"java.lang.String\"/></arguments>",
			"<arguments><argument className=\"java.lang.Object\" default=\"true\""
				+ " xformat=\"net.java.dev.ralvatia.xmsg.def.LPadXFormat\"/></arguments>",
			"<functions><function formatType=\"f\" xformat=\"net.java.dev.ralvatia.xmsg.def.DefaultXFormat\"/></functions>",
			"<arguments><other/></arguments>",
			"<functions/><arguments/>",
			"<arguments>",
		};
		for (String sections : invalid) {
			try {
				parse(sections);
				fail("ConfigException expected for " + sections);
			}
			catch (ConfigException expected) {
			}
		}
	}
	
	@Test
	public void defaultXFormatThatCannotBeCreatedIsReported() throws Exception {
		write("user/xmsg/XMessageFormat.xml", "<arguments><argument className=\"java.lang.Object\" default=\"true\""
			+ " xformat=\"" + NoConstructorXFormat.class.getName() + "\"/></arguments>");
		// A loader of its own, so that its Config reads this user configuration.
		URLClassLoader loader = new URLClassLoader(new URL[] {
			Config.class.getProtectionDomain().getCodeSource().getLocation(),
			new File(tmp.getRoot(), "user").toURI().toURL(),
			ConfigTest.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		try {
			// The loader has a null parent, so the library classes are loaded again from their
			// code source and read this configuration. The static format(String, Object[]) is
			// called by reflection, and the argument array is wrapped in another Object[] because
			// invoke takes its arguments as varargs.
			loader.loadClass(XMessageFormat.class.getName()).getMethod("format", String.class, Object[].class)
				.invoke(null, "Hi {0}", new Object[] { new Object[] { "Ann" } });
			fail("IllegalArgumentException expected");
		}
		catch (InvocationTargetException ite) {
			// invoke wraps the thrown exception; its cause must be IllegalArgumentException, and
			// the message must name the class that could not be created.
			assertEquals(IllegalArgumentException.class.getName(), ite.getCause().getClass().getName());
			assertTrue(ite.getCause().getMessage(), ite.getCause().getMessage().contains(NoConstructorXFormat.class.getName()));
		}
		finally {
			// Runs in finally so that the files opened by the loader are released even when an
			// assertion fails.
			loader.close();
		}
	}
}
