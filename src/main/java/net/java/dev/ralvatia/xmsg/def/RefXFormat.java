/*
 * Embeds another message from the parser's resource bundle and feeds it arguments. init looks up
 * the key and compiles the referenced message with a nested parser. It then turns each later
 * comma-separated parameter into one slot per referenced argument: an outer argument number, a
 * Number literal or a nested message. format rebuilds an argument map from those slots and formats
 * the referenced message with it.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.java.dev.ralvatia.xmsg.CharIterator;
import net.java.dev.ralvatia.xmsg.Message;
import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StyledXFormat;

/**
 * The default <i>ref</i> XFormat implementation.
 * The first parameter is the key of a message in the resource bundle; the
 * following parameters are passed as arguments to that referenced message.
 * <p>
 * A parameter of the form <code>{n}</code> passes on argument n of the outer
 * message. Otherwise, where the referenced message expects a
 * <code>java.lang.Number</code>, the parameter is parsed as a number literal;
 * any other parameter is parsed and formatted as a nested message.
 */
public class RefXFormat implements StyledXFormat {
	private Message referencedMessage;
	/**
	 * Per referenced argument, either an outer argument number (0 or more), -1 for a message held
	 * in argMessages, or -2 for a Double held in argLiterals; it stays null when no parameters
	 * follow the key.
	 */
	private int[] argSource = null;
	private Message[] argMessages = null;
	/**
	 * argMessages and argLiterals share argSource's indexing but only hold values where argSource
	 * carries their code.
	 */
	private Object[] argLiterals = null;
	
	public RefXFormat() {
	}

	public void init(String formatStyle, MessageParser mp)
		throws ParseException
	{
		if (formatStyle == null) {
			throw new ParseException("ref function requires arguments", 0);
		}
		
		final ResourceBundle bundle = mp.getBundle();
		
		if (bundle == null) {
			throw new ParseException("ref function requires a resource bundle", 0);
		}
		
		final CharIterator chItr = new CharIterator(formatStyle);
		
		// The message key is the text before the first top-level comma.
		final String messageKey = mp.parseFormatStyle(chItr, ",");
		
		String refMessage;
		try {
			refMessage = bundle.getString(messageKey);
		}
		catch (MissingResourceException mre) {
			throw new ParseException("key \"" + messageKey + "\" not found in resource bundle", 0);
		}
		
		// Now compile the message, still with access to the outer resource bundle
		final MessageParser nestedMp = new MessageParser(mp.getLocale(), mp.getBundle(), true);
		try {
			referencedMessage = nestedMp.parsePattern(refMessage);
		}
		catch (ParseException pe) {
			throw new ParseException("error in referenced message: " + pe.getMessage(), 0);
		}
		
		// Now process arguments to be passed into the referenced message
		int iArg = 0;
		// The compiled message's argument count sets exactly how many parameters must follow the
		// key.
		final int nExpectedArgs = nestedMp.getArgCount();
		int pos = 0;
		while (chItr.current() != CharIterator.DONE) {
			// Steps past the comma left as the current character by the previous parse.
			chItr.next();
			
			pos = chItr.getIndex();

			if (iArg == nExpectedArgs) {
				throw new ParseException(
					"too many arguments provided, referenced message expects " + nExpectedArgs,
					pos);
			}
			
			final MessageParser.Arg expectedArg = nestedMp.getArg(iArg);
			final String expectedArgType = expectedArg.getType();
			
			// argSource grows 10 slots at a time; argLiterals and argMessages are later sized to
			// match it.
			if (argSource == null) {
				argSource = new int[10];
			}
			else if (iArg == argSource.length) {
				final int[] src = new int[argSource.length + 10];
				System.arraycopy(argSource, 0, src, 0, argSource.length);
				argSource = src;
			}
			
			boolean isArgRef = false;
			String argStr;
			try {
				argStr = mp.parseFormatStyle(chItr, ",");
				
				final CharIterator argChItr = new CharIterator(argStr);
				
				// Only a parameter that is exactly "{n}" counts as a reference; text such as "{0}
				// items" falls through to literal or message handling.
				if (argChItr.current() == '{') {
					argChItr.next();
					final int argNum = mp.parseArgNumber(argChItr);
					if (argChItr.current() == '}' && argChItr.next() == CharIterator.DONE) {	
						isArgRef = true;
						argSource[iArg] = argNum;
						// The outer argument takes the type the referenced message expects
						mp.setArgType(argNum, null, expectedArgType, 0);
					}
				}
			}
			catch (ParseException pe) {
				// Maps an error offset inside the parameter onto the whole style string.
				throw new ParseException(pe.getMessage(), pos + pe.getErrorOffset());
			}

			boolean isLiteralDouble = false;
			// For a Number argument, a parameter that is not a reference must parse with
			// Double.valueOf, such as "2.5"; otherwise the error names the argument index.
			if (!isArgRef && "java.lang.Number".equals(expectedArgType)) {
				Double d;
				try {
					d = Double.valueOf(argStr);
				}
				catch (NumberFormatException nfe) {
					throw new ParseException(
						"argument " + iArg + " for referenced message is not a " +
						"number",
						pos);					
				}
				isLiteralDouble = true;
				// Created or grown lazily to argSource's current length, so it can end up shorter
				// than the final parameter count.
				if (argLiterals == null) {
					argLiterals = new Object[argSource.length];
				}
				else if (argLiterals.length < argSource.length) {
					final Object[] lt = new Object[argSource.length];
					System.arraycopy(argLiterals, 0, lt, 0, argLiterals.length);
					argLiterals = lt;
				}
				argLiterals[iArg] = d;				
				argSource[iArg] = -2;
			}			
			if (!isArgRef && !isLiteralDouble) {
				if (argMessages == null) {
					argMessages = new Message[argSource.length];
				}
				else if (argMessages.length < argSource.length) {
					final Message[] m = new Message[argSource.length];
					System.arraycopy(argMessages, 0, m, 0, argMessages.length);
					argMessages = m;
				}
				
				// Parameters for non-Number arguments are compiled by the outer parser, so any
				// arguments inside them refer to the outer message.
				argMessages[iArg] = mp.parsePattern(argStr);
				argSource[iArg] = -1;
			}
			
			iArg++;
		}
		
		// Too few parameters is also an error; pos is the last parameter's start, or 0 when none
		// were given.
		if (iArg < nExpectedArgs) {
			throw new ParseException(
				"too few arguments provided, referenced message expects " + nExpectedArgs,
				pos);
		}
		
		// Trim arrays to size
		if (argSource != null && iArg != argSource.length) {
			// Trims to the parameter count; Math.min covers the side arrays that were sized before
			// argSource last grew.
			final int[] src = new int[iArg];
			System.arraycopy(argSource, 0, src, 0, iArg);
			argSource = src;
			
			if (argLiterals != null) {
				final Object[] lt = new Object[iArg];
				System.arraycopy(argLiterals, 0, lt, 0, Math.min(iArg, argLiterals.length));
				argLiterals = lt;
			}
			if (argMessages != null) {
				final Message[] m = new Message[iArg];
				System.arraycopy(argMessages, 0, m, 0, Math.min(iArg, argMessages.length));
				argMessages = m;
			}
		}
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		if (argSource == null) {
			// No parameters means the referenced message expects none, so it is formatted with a
			// null argument map.
			referencedMessage.format(null, env, intoBuilder);
		}
		else {
			StringBuilder buff = null;
			// Keys are the referenced argument positions as decimal strings, such as "0" and "1".
			final Map<String, Object> newArgs = new HashMap<String, Object>();
			for (int i = 0; i < argSource.length; i++) {
				switch (argSource[i]) {
				case -2:
					newArgs.put(String.valueOf(i), argLiterals[i]);
					break;
				case -1:
					// One buffer is reused across nested messages; toString copies its content
					// before the next setLength(0) clears it.
					if (buff == null) {
						buff = new StringBuilder();
					}
					else {
						buff.setLength(0);
					}
					argMessages[i].format(args, env, buff);
					newArgs.put(String.valueOf(i), buff.toString());
					break;					
				default:
					// Passes the outer argument's value through unchanged, or null if the outer
					// map lacks it.
					newArgs.put(String.valueOf(i), args.get(String.valueOf(argSource[i])));
					break;
				}
			}
			
			referencedMessage.format(newArgs, env, intoBuilder);
		}
	}
}
