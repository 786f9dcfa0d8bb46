/*
 * Tests the bookkeeping that one MessageParser keeps across several parsePattern calls. It checks
 * the argument count and names, the types inferred from format types and from use inside
 * functions, choice style key samples, hidden format types and the array or map index type. It
 * also checks that conflicting types or names are rejected.
 */
package net.java.dev.ralvatia.xmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;

public class MessageParserTest {
	@Test
	public void argumentInfo() throws ParseException {
		MessageParser mp = new MessageParser(Locale.US, true);
		// {0count,number} names argument 0 count and types it as Number; arguments from both
		// patterns accumulate, which gives five.
		mp.parsePattern("{0count,number} {1,choice,0#none|1<some}");
		mp.parsePattern("{lpad,x,{2}} {3,upper} {4}");
		
		assertEquals(5, mp.getArgCount());
		assertEquals(new HashSet<Object>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<Object>(mp.getArgNames()));
		MessageParser.Arg count = mp.getArg(0);
		assertTrue(count.isArgumentNamed());
		assertEquals("count", count.getName());
		assertEquals("java.lang.Number", count.getType());
		assertEquals("number", count.getFormatType());
		MessageParser.Arg choice = mp.getArg(1);
		assertEquals("arg1", choice.getName());
		assertEquals("choice", choice.getFormatType());
		// One sample per branch: 0 matches 0#, and 2 lies above the 1< limit.
		String[] samples = choice.getStyleKeySamples();
		Arrays.sort(samples);
		assertArrayEquals(new String[] { "0", "2" }, samples);
		// Argument 2 appears only as the lpad width, and that use alone types it as Number.
		assertEquals("java.lang.Number", mp.getArg(2).getType());
		MessageParser.Arg upper = mp.getArg(3);
		assertEquals("java.lang.Object", upper.getType());
		// upper is reported only as a hidden format type, with no public format type, and it
		// leaves the type at Object.
		assertNull(upper.getFormatType());
		assertEquals("upper", upper.getHiddenFormatType());
		assertFalse(mp.getArg(4).hasStyleKeySamples());
		
		// The index type stays array after another numbered pattern; a pattern mixing a number
		// with a key throws, yet a later all-keyed pattern leaves the parser map indexed.
		mp.parsePattern("{subs,{2}/a/b}");
		assertEquals(MessageParser.IndexType.array, mp.getIndexType());
		try {
			mp.parsePattern("{0} {lpad,{:a},4}");
			fail("ParseException expected");
		}
		catch (ParseException expected) {
		}
		mp.parsePattern("{:b} x");
		assertEquals(MessageParser.IndexType.map, mp.getIndexType());
	}
	
	@Test
	public void argumentTypesAndNames() throws ParseException {
		MessageParser mp = new MessageParser(Locale.US, true);
		mp.parsePattern("{0} {0,number}");
		// Argument 0 is already Number from {0,number}; adding Integer leaves Number, and for
		// argument 1 Integer followed by Number also ends at Number.
		mp.setArgType(0, null, "java.lang.Integer", 0);
		assertEquals("java.lang.Number", mp.getArg(0).getType());
		mp.setArgType(1, null, "java.lang.Integer", 0);
		mp.setArgType(1, null, "java.lang.Number", 0);
		assertEquals("java.lang.Number", mp.getArg(1).getType());
		
		// {0,date} conflicts with argument 0 being a Number, and 2first with 2second gives
		// argument 2 two names; each must throw.
		for (String pattern : new String[] { "{0,date}", "{2first} {2second}" }) {
			try {
				mp.parsePattern(pattern);
				fail("ParseException expected for " + pattern);
			}
			catch (ParseException expected) {
			}
		}
	}
}
