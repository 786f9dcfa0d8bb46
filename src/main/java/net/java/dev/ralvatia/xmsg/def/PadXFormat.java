/*
 * Pads a nested message out to a minimum width, and subclasses choose the side through
 * whichFunction. init parses a style "pattern,width[,padding]", where width is decimal digits or
 * an argument reference "{n}". format renders the nested message, computes the shortfall and adds
 * padding on the left, right or both sides.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.ParseException;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.CharIterator;
import net.java.dev.ralvatia.xmsg.Message;
import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StyledXFormat;

/**
 * The default <i>lpad</i>, <i>rpad</i> and <i>centre</i> XFormat implementation.
 * 
 */
public abstract class PadXFormat implements StyledXFormat {
	protected static final int LEFT_PAD = 0;
	protected static final int RIGHT_PAD = 1;
	protected static final int CENTRE_PAD = 2;
	
	private Message nestedMessage;
	private boolean widthFromArg;
	private int widthArgNumber;
	private int fixedWidth;
	private Message padding;

	/**
	 * Must return LEFT_PAD, RIGHT_PAD or CENTRE_PAD; any other value leaves both paddings at zero.
	 */
	abstract int whichFunction();
	
	public PadXFormat() {
	}
	
	public void init(String formatStyle, MessageParser mp)
		throws ParseException
	{
		if (formatStyle == null) {
			throw new ParseException("pad function requires parameters", 0);
		}
		
		final CharIterator chItr = new CharIterator(formatStyle);
		
		// The nested pattern runs to the first comma at this level, and that comma must be
		// followed by the width.
		nestedMessage = mp.parsePattern(mp.parseFormatStyle(chItr, ","));
		
		if (chItr.current() != ',') {
			throw new ParseException("field width argument expected", chItr.getIndex());
		}
		
		char ch = chItr.next();
		
		if (ch == '{') {
			widthFromArg = true;
			final int argRefOffset = chItr.getIndex();
			chItr.next();
			widthArgNumber = mp.parseArgNumber(chItr);
			
			if (chItr.current() != '}') {
				throw new ParseException("closing brace for nested argument reference expected",
					chItr.getIndex());				
			}
			ch = chItr.next();
			
			// Registers the width argument as a Number in the outer parser, giving the opening
			// brace's offset for errors.
			mp.setArgType(widthArgNumber, null, "java.lang.Number", argRefOffset);
		}
		else if (Character.isDigit(ch)) {
			widthFromArg = false;
			// Accumulates decimal digits; "12" gives 1 and then 12.
			fixedWidth = ch - '0';
			while (Character.isDigit(ch = chItr.next())) {
				fixedWidth = fixedWidth * 10 + ch - '0';
			}
		}
		else {
			throw new ParseException("nested argument or positive integer expected",
				chItr.getIndex());				
		}
		
		if (ch != CharIterator.DONE && ch != ',') {
			throw new ParseException("brace or comma expected",	chItr.getIndex());				
		}
		
		if (ch == ',') {
			chItr.next();
			final int paddingStart = chItr.getIndex();
			try {
				padding = mp.parsePattern(mp.parseFormatStyle(chItr, null));
			}
			catch (ParseException pe) {
				// Shifts the error offset from the padding text onto the whole style string.
				throw new ParseException(pe.getMessage(), paddingStart + pe.getErrorOffset());
			}
		}
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		int minWidth;
		if (widthFromArg) {
			final Number widthArg = (Number)args.get(String.valueOf(widthArgNumber));
			// A missing width argument gives 0 and so no padding; a negative width also pads
			// nothing.
			minWidth = widthArg != null ? widthArg.intValue() : 0;
		}
		else {
			minWidth = fixedWidth;
		}
		
		final StringBuilder messBuf = new StringBuilder();
		nestedMessage.format(args, env, messBuf);
		
		int leftPadding = 0;
		int rightPadding = 0;
		if (messBuf.length() < minWidth) {
			final int nPads = minWidth - messBuf.length();
			switch (whichFunction()) {
			case LEFT_PAD:
				leftPadding = nPads; 
				break;
			case RIGHT_PAD:
				rightPadding = nPads; 
				break;
			case CENTRE_PAD:
				// Centring puts the odd pad on the right, so a shortfall of 5 gives 2 on the left
				// and 3 on the right.
				leftPadding = nPads / 2;
				rightPadding = nPads - leftPadding;
				break;
			}
		}
		
		if (leftPadding > 0) {
			appendPadding(args, env, intoBuilder, leftPadding);
		}
		
		intoBuilder.append(messBuf);
		
		if (rightPadding > 0) {
			appendPadding(args, env, intoBuilder, rightPadding);
		}
	}
	
	private void appendPadding(Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder, int nPads) {
		// Without a padding pattern, each pad is one non-breaking space.
		if (padding == null) {
			while (nPads > 0) {
				intoBuilder.append('\u00a0');
				nPads--;
			}
		}
		else {
			final StringBuilder padBuf = new StringBuilder();
			// The padding message is formatted once and appended nPads times, so a two-character
			// padding with 3 pads adds 6 characters.
			padding.format(args, env, padBuf);
			final String padStr = padBuf.toString();
			while (nPads > 0) {
				intoBuilder.append(padStr);
				nPads--;
			}
		}			
	}	
}
