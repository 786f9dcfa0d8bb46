/*
 * Tests XMessageFormat end to end. It covers numbered and keyed arguments with their API checks,
 * locale-dependent number, date, time and choice formats, default formats chosen by value class,
 * and the lpad, rpad, centre, repeat, subs and ref functions. It also covers messages looked up in
 * resource bundles, and parse errors with their messages and offsets. Expected locale output is
 * built from the JDK's own NumberFormat and DateFormat instances, so the assertions do not
 * hard-code locale data.
 */
package net.java.dev.ralvatia.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Test;

public class XMessageFormatTest {
	/**
	 * Loaded from the class path for US; the tests rely on its hello, report, manyRef, manyNumRef
	 * and files entries, and on missing being absent.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages", Locale.US);
	
	/**
	 * Formats with US locale; the varargs become the numbered argument array.
	 */
	private static String us(String pattern, Object... args) {
		return XMessageFormat.format(pattern, args, Locale.US);
	}
	
	/**
	 * Passes only if call throws IllegalArgumentException with exactly expectedMessage.
	 */
	private static void assertIllegalArgument(String expectedMessage, Runnable call) {
		try {
			call.run();
			fail("IllegalArgumentException expected");
		}
		catch (IllegalArgumentException iae) {
			assertEquals(expectedMessage, iae.getMessage());
		}
	}
	
	@Test
	public void numberedArguments() {
		String pattern = "Hi {0}, {1} and {2}; it''s '{x}'";
		Object[] args = { "Bob", null };
		// A doubled quote gives one apostrophe and '{x}' is literal text; the null argument prints
		// null, and {2}, which has no argument, is kept as written.
		assertEquals("Hi Bob, null and {2}; it's {x}", new XMessageFormat(pattern).format(args));
		assertEquals("Hi Bob, null and {2}; it's {x}", XMessageFormat.format(pattern, args, Locale.US));
	}
	
	@Test
	public void keyedArguments() {
		Map<String,Object> args = Collections.<String,Object>singletonMap("user", "Ann");
		// A key with no map entry is kept as {other}.
		assertEquals("Hi Ann, {other}", XMessageFormat.format("Hi {:user}, {:other}", args, Locale.US));
		assertEquals("no arguments", XMessageFormat.format("no arguments", args));
		// A keyed argument, even nested in lpad, needs the map overload, and a numbered one in a
		// map call needs the array overload; a pattern with no arguments accepts either.
		assertIllegalArgument("message requires map based argument API", new Runnable() {
			public void run() { XMessageFormat.format("Hi {:user}", new Object[] { "Ann" }); }
		});
		assertIllegalArgument("message requires map based argument API", new Runnable() {
			public void run() { XMessageFormat.format("{lpad,{:name},6}", new Object[] { "Ann" }); }
		});
		assertIllegalArgument("message requires array based argument API", new Runnable() {
			public void run() { XMessageFormat.format("Hi {0}{rpad,!,2}", Collections.<String,Object>singletonMap("0", "Ann")); }
		});
	}
	
	@Test
	public void formatTypesByLocale() {
		Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 9).getTime();
		for (Locale loc : new Locale[] { Locale.US, Locale.GERMANY }) {
			// No style means the default number instance and MEDIUM date and time; integer,
			// currency, percent, short, full and long map to the matching JDK instances.
			String expected = NumberFormat.getInstance(loc).format(1234.567) + "|"
				+ NumberFormat.getIntegerInstance(loc).format(1234.567) + "|"
				+ NumberFormat.getCurrencyInstance(loc).format(1234.567) + "|"
				+ NumberFormat.getPercentInstance(loc).format(0.25) + "|"
				+ DateFormat.getDateInstance(DateFormat.MEDIUM, loc).format(date) + "|"
				+ DateFormat.getDateInstance(DateFormat.SHORT, loc).format(date) + "|"
				+ DateFormat.getDateInstance(DateFormat.FULL, loc).format(date) + "|"
				+ DateFormat.getTimeInstance(DateFormat.MEDIUM, loc).format(date) + "|"
				+ DateFormat.getTimeInstance(DateFormat.SHORT, loc).format(date) + "|"
				+ DateFormat.getTimeInstance(DateFormat.LONG, loc).format(date);
			assertEquals(expected, XMessageFormat.format("{0,number}|{0,number,integer}|{0,number,currency}|{1,number,percent}|"
				+ "{2,date}|{2,date,short}|{2,date,full}|{2,time}|{2,time,short}|{2,time,long}", new Object[] { 1234.567, 0.25, date }, loc));
		}
		// Other styles act as patterns: #,##0.00 with German separators rounds 1234.567 to
		// 1.234,57, and yyyy-MM-dd and HH:mm print the fixed date and time in those layouts.
		assertEquals("1.234,57 2024-03-05 14:07", XMessageFormat.format("{0,number,#,##0.00} {1,date,yyyy-MM-dd} {1,time,HH:mm}",
			new Object[] { 1234.567, date }, Locale.GERMANY));
		
		// -5 falls under the -∞ branch, 0 matches 0# exactly, 3 is above 0 and passes through the
		// nested integer format as "3 some", 10 meets 10≤, and only infinity reaches ∞.
		String choice = "{0,choice,-\u221e#negative|0#zero|0<{0,number,integer} some|10\u2264many|\u221e#all}";
		StringBuilder results = new StringBuilder();
		for (double value : new double[] { -5, 0, 3, 10, Double.POSITIVE_INFINITY }) {
			results.append(us(choice, value)).append('/');
		}
		assertEquals("negative/zero/3 some/many/all/", results.toString());
	}
	
	@Test
	public void defaultFormatsByValueClass() {
		Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7).getTime();
		String expected = NumberFormat.getInstance(Locale.GERMANY).format(1234.5) + " "
			+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.GERMANY).format(date) + " [a, b]";
		// With no format type, the Double uses the default NumberFormat, the Date uses SHORT date
		// and SHORT time, and the List falls back to its toString.
		assertEquals(expected, XMessageFormat.format("{0} {1} {2}", new Object[] { 1234.5, date, Arrays.asList("a", "b") },
			Locale.GERMANY));
	}
	
	@Test
	public void padFunctions() {
		// The default pad is a non-breaking space. lpad to 5 puts three before ab, rpad to the
		// width 4 from argument 1 puts two after it, and centre to 7 with - puts two before and
		// three after. A width of 1, below the length 2, leaves ab unpadded.
		assertEquals("[\u00a0\u00a0\u00a0ab][ab\u00a0\u00a0][--ab---][ab]",
			us("[{lpad,{0},5}][{rpad,{0},{1}}][{centre,{0},7,-}][{lpad,{0},1,*}]", "ab", 4));
	}
	
	@Test
	public void repeatFunction() {
		// The count gives the number of copies: ab three times, the nested text x- twice, and -
		// twelve times.
		assertEquals("ababab|x-x-|------------", us("{repeat,ab,3}|{repeat,{0}-,{1}}|{repeat,-,12}", "x", 2));
	}
	
	@Test
	public void subsFunction() {
		// subs takes text/regex/replacement/flags. Without g only the first o is replaced, gi
		// ignores case and replaces every o, and $1 inserts the captured group. The regex can come
		// from argument 1, here [lo], which is replaced everywhere.
		assertEquals("> Hell0 World|Hell0 W0rld|He<ll>o Wor<l>d|He___ W_r_d",
			us("> {subs,{0}/o/0}|{subs,{0}/O/0/gi}|{subs,{0}/(l+)/<$1>/g}|{subs,{0}/{1}/_/g}", "Hello World", "[lo]"));
	}
	
	@Test
	public void resourceBundleMessages() {
		// With a bundle the pattern argument is a key, and hello resolves to a pattern filled with
		// the argument; the overload taking a bundle name loads that bundle itself.
		assertEquals("Hello Ann", new XMessageFormat("hello", Locale.US, BUNDLE).format(new Object[] { "Ann" }));
		assertEquals("Hello Bob", XMessageFormat.format("hello", "messages", new Object[] { "Bob" }));
		// A missing key becomes IllegalArgumentException, while an unknown bundle name lets
		// MissingResourceException through.
		assertIllegalArgument("key \"missing\" not found in resource bundle", new Runnable() {
			public void run() { XMessageFormat.format("missing", Locale.US, BUNDLE, new Object[0]); }
		});
		try {
			XMessageFormat.format("hello", "no.such.bundle", new Object[0]);
			fail("MissingResourceException expected");
		}
		catch (MissingResourceException expected) {
		}
	}
	
	@Test
	public void refFunction() {
		// These outputs depend on the bundle's report, manyRef and manyNumRef entries, which build
		// their text through ref.
		assertEquals("Ann: 2 files, 3 files, <[Ann]>", XMessageFormat.format("report", Locale.US, BUNDLE, new Object[] { "Ann", 2 }));
		assertEquals("AAAAAAAAAAx7", XMessageFormat.format("manyRef", Locale.US, BUNDLE, new Object[] { "A" }));
		assertEquals("7xAAAAAAAAAA", XMessageFormat.format("manyNumRef", Locale.US, BUNDLE, new Object[] { "A" }));
	}
	
	@Test
	public void parseErrorExcerpt() {
		// The message quotes the pattern with <<< marking the error position; a long pattern is
		// cut to an excerpt around it, with ... on both sides.
		assertIllegalArgument("format type 'foo' is not recognised: \"{0,f<<<oo}\"", new Runnable() {
			public void run() { us("{0,foo}"); }
		});
		assertIllegalArgument("format type 'foo' is not recognised: \"...pqrstuvwxyz {0,f<<<oo} abcdefghij...\"", new Runnable() {
			public void run() { us("abcdefghijklmnopqrstuvwxyz {0,foo} abcdefghijklmnopqrstuvwxyz"); }
		});
	}
	
	/**
	 * Calls parsePattern directly, so the raw ParseException is seen; the pattern labels each
	 * assertion.
	 */
	private static void assertParseError(ResourceBundle bundle, String pattern, int offset, String reason) {
		try {
			new MessageParser(Locale.US, bundle, false).parsePattern(pattern);
			fail("ParseException expected for " + pattern);
		}
		catch (ParseException pe) {
			assertEquals(pattern, reason, pe.getMessage());
			assertEquals(pattern, offset, pe.getErrorOffset());
		}
	}
	
	@Test
	public void parseErrorsOfParserAndFormats() {
		// Offsets point at the start of the problem: 2 at the opening quote, 17 at the end of the
		// unclosed pattern, 3 at the format type and 1 at the function name.
		assertParseError(null, "it's {0}", 2, "unterminated quote");
		assertParseError(null, "{", 0, "unterminated brace");
		assertParseError(null, "{0,number,integer", 17, "missing closing brace");
		assertParseError(null, "{0,choice}", 3, "format type 'choice' requires a format style string");
		assertParseError(null, "{0,upper,x}", 3, "format type 'upper' does not require a format style string");
		assertParseError(null, "{nosuch,x}", 1, "no function with a format type 'nosuch' found");
		// In the top-level and function cases the offset is the colon of {:a}, wherever the
		// conflicting numbered index appeared first.
		assertParseError(null, "{0} {repeat,x,1} {:a}", 18, "cannot mix keyword based indexes with number based indexes");
		assertParseError(null, "{lpad,{1},6} {:a}", 14, "cannot mix keyword based indexes with number based indexes");
		assertParseError(null, "{0} {lpad,{:a},4}", 11, "cannot mix keyword based indexes with number based indexes");
		assertParseError(null, "{0,choice,0#{:a}|1#b}", 11, "cannot mix keyword based indexes with number based indexes");
		// Style errors carry the JDK exception text and point at the style, offset 8.
		assertParseError(null, "{0,date,qq}", 8, "invalid date format style: Illegal pattern character 'q'");
		// The offsets mark the closing brace where a width was expected, the y at 10, the bad flag
		// q at 13, and the lower limit 0 at 14 after the limit 1.
		assertParseError(null, "{lpad,x}", 7, "field width argument expected");
		assertParseError(null, "{repeat,x,y}", 10, "nested argument or positive integer expected");
		assertParseError(null, "{subs,a/b/c/gq}", 13, "unknown flag 'q' to subs argument");
		assertParseError(null, "{0,choice,1#a|0#b}", 14, "error in choice argument: higher number expected");
		// ref needs a bundle; its arguments are checked against the files message, which expects
		// one numeric argument, and the offset marks files, the surplus 2 or the value x.
		assertParseError(null, "{ref,files,1}", 5, "ref function requires a resource bundle");
		assertParseError(BUNDLE, "{ref,files}", 5, "too few arguments provided, referenced message expects 1");
		assertParseError(BUNDLE, "{ref,files,1,2}", 13, "too many arguments provided, referenced message expects 1");
		assertParseError(BUNDLE, "{ref,files,x}", 11, "argument 0 for referenced message is not a number");
	}
}
