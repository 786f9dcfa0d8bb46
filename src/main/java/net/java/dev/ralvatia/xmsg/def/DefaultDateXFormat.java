/*
 * Formats a date argument as a short date plus a short time in the locale stored by init.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.DateFormat;
import java.text.Format;
import java.util.Locale;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.UnstyledXFormat;

/**
 * The default <i>date</i> XFormat implementation.
 * 
 */
public class DefaultDateXFormat implements UnstyledXFormat {
	private Locale locale;
	
	public DefaultDateXFormat() {
	}
	
	public void init(Locale locale) {
		this.locale = locale;
	}

	private Format getDateTimeInstance(Locale locale) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
	}
	
	/**
	 * A fresh formatter is built on every call, so no formatter state is shared between calls.
	 */
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		intoBuilder.append(getDateTimeInstance(locale).format(args.get(argKey)));
	}
}
