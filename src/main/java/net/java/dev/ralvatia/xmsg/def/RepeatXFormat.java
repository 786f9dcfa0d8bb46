/*
 * Repeats a nested message a fixed or argument-given number of times. init parses a style
 * "pattern,count", where count is decimal digits or an argument reference "{n}" and nothing may
 * follow it. format renders the pattern once and appends that text count times.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.ParseException;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.CharIterator;
import net.java.dev.ralvatia.xmsg.Message;
import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StyledXFormat;

/**
 * The default <i>repeat</i> XFormat implementation.
 * 
 */
public class RepeatXFormat implements StyledXFormat {
	private Message nestedMessage;
	private boolean multipleFromArg;
	private int multipleArgNumber;
	private int fixedMultiple;

	public RepeatXFormat() {
	}

	public void init(String formatStyle, MessageParser mp)
		throws ParseException
	{
		if (formatStyle == null) {
			throw new ParseException("repeat function requires arguments", 0);
		}
		
		final CharIterator chItr = new CharIterator(formatStyle);
		
		nestedMessage = mp.parsePattern(mp.parseFormatStyle(chItr, ","));
		
		if (chItr.current() != ',') {
			throw new ParseException("repeat multiple argument expected", chItr.getIndex());
		}
		
		char ch = chItr.next();
		
		if (ch == '{') {
			multipleFromArg = true;
			final int argRefOffset = chItr.getIndex();
			chItr.next();
			multipleArgNumber = mp.parseArgNumber(chItr);
			
			if (chItr.current() != '}') {
				throw new ParseException("closing brace for nested argument reference expected",
					chItr.getIndex());				
			}
			ch = chItr.next();
			
			// Registers the count argument as a Number in the outer parser, giving the opening
			// brace's offset for errors.
			mp.setArgType(multipleArgNumber, null, "java.lang.Number", argRefOffset);
		}
		else if (Character.isDigit(ch)) {
			multipleFromArg = false;
			// Accumulates decimal digits; "12" gives 1 and then 12.
			fixedMultiple = ch - '0';
			while (Character.isDigit(ch = chItr.next())) {
				fixedMultiple = fixedMultiple * 10 + ch - '0';
			}
		}
		else {
			throw new ParseException("nested argument or positive integer expected",
				chItr.getIndex());				
		}
		
		// The count must end the style, so any trailing text is rejected.
		if (ch != CharIterator.DONE) {
			throw new ParseException("brace or comma expected",	chItr.getIndex());				
		}
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		int nRepeats;
		if (multipleFromArg) {
			final Number multipleArg = (Number)args.get(String.valueOf(multipleArgNumber));
			// A missing count argument gives 0 repeats, and a negative count also appends nothing
			// because the loop never runs.
			nRepeats = multipleArg != null ? multipleArg.intValue() : 0;
		}
		else {
			nRepeats = fixedMultiple;
		}
		
		final StringBuilder messBuf = new StringBuilder();
		// The nested message is formatted only once, so "-,3" yields "---" and its arguments are
		// read a single time.
		nestedMessage.format(args, env, messBuf);
		
		for (int i = 0; i < nRepeats; i++) {
			intoBuilder.append(messBuf);
		}
	}
}
