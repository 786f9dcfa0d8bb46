/*
 * Formats a numeric argument with a java.text number format fixed at init time. The unstyled form
 * uses the locale's general format. The keywords integer, currency and percent pick those
 * instances, and any other text is compiled as a DecimalFormat pattern.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StyledXFormat;
import net.java.dev.ralvatia.xmsg.UnstyledXFormat;

/**
 * The default <i>number</i> XFormat implementation.
 * 
 */
public class NumberXFormat implements StyledXFormat, UnstyledXFormat {
	private Format format;

	public NumberXFormat() {
	}
	
	public void init(Locale locale) {
		format = NumberFormat.getInstance(locale);
	}
	
	public void init(String formatStyle, MessageParser mp)
		throws ParseException
	{
		if ("integer".equals(formatStyle)) {
			format = NumberFormat.getIntegerInstance(mp.getLocale());
		}
		else if ("currency".equals(formatStyle)) {
			format = NumberFormat.getCurrencyInstance(mp.getLocale());
		}
		else if ("percent".equals(formatStyle)) {
			format = NumberFormat.getPercentInstance(mp.getLocale());
		}
		else {
			try {
				// Pattern styles use the parser locale's symbols; a rejected pattern becomes a
				// ParseException at offset 0.
				format = new DecimalFormat(formatStyle, new DecimalFormatSymbols(mp.getLocale()));
			}
			catch (IllegalArgumentException iae) {
				String mess = iae.getMessage() != null ? ": " + iae.getMessage() : "";
				throw new ParseException("invalid number format style" + mess, 0);
			}
		}
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		// Clones before formatting because NumberFormat keeps mutable state and is not
		// thread-safe.
		final Format f = (Format)format.clone();
		intoBuilder.append(f.format(args.get(argKey)));
	}
}
