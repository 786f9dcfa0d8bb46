/*
 * Selects one of several nested messages by comparing a numeric argument against ascending limits,
 * much as java.text.ChoiceFormat does. init must run first. It parses a style such as
 * "0#none|1#one|1<many" into the parallel limits and messages arrays, which format and
 * getStyleKeySamples then read.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.ChoiceFormat;
import java.text.ParseException;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.CharIterator;
import net.java.dev.ralvatia.xmsg.Message;
import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StyleKeyXFormat;
import net.java.dev.ralvatia.xmsg.StyledXFormat;

/**
 * The default <i>choice</i> XFormat implementation.
 * 
 */
public class ChoiceXFormat implements StyledXFormat, StyleKeyXFormat {
	static final char LESS_OR_EQUALS  = '\u2264';
	static final char INFINITY        = '\u221e';
	
	/**
	 * Ascending lower bounds; limits[i] starts the range served by messages[i], and after init
	 * both arrays have the same length, one slot per segment.
	 */
	private double[] limits;
	private Message[] messages;

	public ChoiceXFormat() {
	}
	
	public void init(String formatStyle, MessageParser mp)
		throws ParseException
	{
		 CharIterator chItr = new CharIterator(formatStyle);

		 double previous = 0;
		 
		 limits = new double[10];
		 messages = new Message[10];

		 int nLimits = 0;
		 
		 char termCh;
		 do {
			 int numStart = chItr.getIndex();
			 // The number text runs up to '<', '#' or the less-or-equal sign, which this code
			 // treats like '#'.
			 String numStr = mp.parseFormatStyle(chItr, "<#" + LESS_OR_EQUALS);
			 termCh = chItr.current();
			 // Reaching the end of the style before a separator means the segment has no number
			 // part.
			 if (termCh == CharIterator.DONE) {
				 throw new ParseException(
					"error in choice argument: one of <, # or " + LESS_OR_EQUALS + " expected",
					chItr.getIndex());
			 }
			 chItr.next();
			 
			 numStr = numStr.trim();
			 
			 double num;
			 
			 if (numStr.equals(INFINITY + "")) {
			 	num = Double.POSITIVE_INFINITY;
			 }
			 else if (numStr.equals("-" + INFINITY)) {
			 	num = Double.NEGATIVE_INFINITY;
			 }
			 else {
				 try {
					 num = Double.parseDouble(numStr);
				 }
			 	catch (NumberFormatException nfe) {
					 throw new ParseException(
						"error in choice argument: invalid number",
						numStart);
			 	}			 	
				// '<' makes the limit exclusive by moving to the next larger double, so "1<many"
				// starts just above 1; the infinity forms skip this adjustment.
				if (termCh == '<') {
					num = ChoiceFormat.nextDouble(num);
				}
			 }
			 
			 // Limits must rise strictly, so a repeated value is rejected as well as a smaller
			 // one.
			 if ((nLimits != 0) && (num <= previous)) {
				 throw new ParseException(
				 	"error in choice argument: higher number expected",
				 	numStart);
			 }
			 
			 previous = num;
			 
			 if (nLimits == limits.length) {
			 	resizeArrays(nLimits + 10);
			 }
			 
			 limits[nLimits] = num;
			 messages[nLimits] = mp.parsePattern(mp.parseFormatStyle(chItr, "|"));
			 
			 nLimits++;
			 
			 // The loop continues only while the message text ended at '|'; the separator is
			 // consumed either way.
			 termCh = chItr.current();
			 chItr.next();
		 } while (termCh == '|');
		 
		 // Trims spare slots so limits.length equals the segment count, which format relies on.
		 if (nLimits != limits.length) {
		 	resizeArrays(nLimits);
		 }
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		double val = ((Number)args.get(argKey)).doubleValue();
		
		int i = 0;
		// Advances while the value reaches the next limit, so it picks the last limit not above
		// the value, and a value below the first limit still uses messages[0]. With limits 0, 1
		// and just above 1, the value 1 picks "one", 5 picks "many" and -3 picks "none". The
		// argument must be a non-null Number.
		while (i < (limits.length - 1) && val >= limits[i + 1]) {
			i++;
		}
		
		messages[i].format(args, env, intoBuilder);
	}
	
	/**
	 * Copies the smaller of the old and new sizes, so it serves both to grow by 10 and to trim
	 * down.
	 */
	private void resizeArrays(int newSize) {
		double[] newLimits = new double[newSize];
		Message[] newMessages = new Message[newSize];
		
		int nToCopy = newSize < limits.length ? newSize : limits.length;
		
		System.arraycopy(limits, 0, newLimits, 0, nToCopy);
		System.arraycopy(messages, 0, newMessages, 0, nToCopy);

		limits = newLimits;
		messages = newMessages;			    
	}

	public String[] getStyleKeySamples() {
		String[] keys = new String[limits.length];
		
		for (int i = 0; i < limits.length; i++) {
			// Rounds each limit up to a whole number, so the limit just above 1 samples as "2",
			// and positive infinity casts to Long.MAX_VALUE.
			keys[i] = String.valueOf((long)Math.ceil(limits[i]));
		}
		
		return keys;
	}
}
