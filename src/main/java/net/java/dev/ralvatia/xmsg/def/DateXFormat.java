/*
 * Formats a date argument with a java.text date format fixed at init time. The unstyled form uses
 * a medium date. Otherwise the keywords short, medium, long and full pick those styles, and any
 * other text is taken as a SimpleDateFormat pattern, all in the parser's locale.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StyledXFormat;
import net.java.dev.ralvatia.xmsg.UnstyledXFormat;

/**
 * The default <i>date</i> XFormat implementation.
 * 
 */
public class DateXFormat implements StyledXFormat, UnstyledXFormat {
	private Format format;

	public DateXFormat() {
	}
	
	public void init(Locale locale) {
		format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
	}
	
	public void init(String formatStyle, MessageParser mp)
		throws ParseException
	{
		if ("short".equals(formatStyle)) {
			format = DateFormat.getDateInstance(DateFormat.SHORT, mp.getLocale());
		}
		else if ("medium".equals(formatStyle)) {
			format = DateFormat.getDateInstance(DateFormat.MEDIUM, mp.getLocale());
		}
		else if ("long".equals(formatStyle)) {
			format = DateFormat.getDateInstance(DateFormat.LONG, mp.getLocale());
		}
		else if ("full".equals(formatStyle)) {
			format = DateFormat.getDateInstance(DateFormat.FULL, mp.getLocale());
		}
		else {
			// A pattern the library rejects becomes a ParseException at offset 0, carrying the
			// library's message when there is one.
			try {
				format = new SimpleDateFormat(formatStyle, mp.getLocale());
			}
			catch (IllegalArgumentException iae) {
				String mess = iae.getMessage() != null ? ": " + iae.getMessage() : "";
				throw new ParseException("invalid date format style" + mess, 0);
			}
		}
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		// Formats through a clone because DateFormat is not thread-safe, so concurrent calls never
		// share the mutable formatter.
		final Format f = (Format)format.clone();
		intoBuilder.append(f.format(args.get(argKey)));
	}
}
