/*
 * Formats an argument as a time of day through a java.text Format chosen at init. The unstyled
 * init uses the locale's medium time style. The styled init maps short, medium, long and full to
 * DateFormat time styles and treats any other style as a SimpleDateFormat pattern in the parser's
 * locale.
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
 * Formats a {@link java.util.Date} value as time using a {@link Format} such as
 * <code>medium</code> with format style or <code>SimpleDateFormat</code>
 * with pattern as format style argument.
 *
 */
public class TimeXFormat implements StyledXFormat, UnstyledXFormat {

    /**
     * Set by either init and cloned in format rather than used directly.
     */
    private Format format;

    @Override
	public void init(Locale locale) {
        format = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    }

    @Override
	public void init(String formatStyle, MessageParser mp) throws ParseException {

        if ("short".equals(formatStyle)) {
            format = DateFormat.getTimeInstance(DateFormat.SHORT,
                                                mp.getLocale());

        } else if ("medium".equals(formatStyle)) {
            format = DateFormat.getTimeInstance(DateFormat.MEDIUM,
                                                mp.getLocale());

        } else if ("long".equals(formatStyle)) {
            format = DateFormat.getTimeInstance(DateFormat.LONG, mp.getLocale());

        } else if ("full".equals(formatStyle)) {
            format = DateFormat.getTimeInstance(DateFormat.FULL, mp.getLocale());

        } else {
            // An invalid pattern becomes a ParseException at offset 0, with the library's message
            // appended after ': ' when there is one.
            try {
                format = new SimpleDateFormat(formatStyle, mp.getLocale());

            } catch (IllegalArgumentException iae) {
                String mess = (iae.getMessage() != null)
                        ? ": " + iae.getMessage()
                        : "";

                throw new ParseException("invalid time format style" + mess, 0);
            }
        }
    }

    @Override
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env,
            StringBuilder intoBuilder) {
        // DateFormat instances are not synchronized, so cloning on each call stops concurrent
        // format calls from sharing one formatter's internal calendar.
        Format f = (Format) format.clone();
        // A Date or a Number (read as epoch milliseconds) is accepted. Any other value, null
        // included, makes DateFormat throw IllegalArgumentException.
        intoBuilder.append(f.format(args.get(argKey)));
    }

}
