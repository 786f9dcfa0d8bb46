package net.java.dev.ralvatia.xmsg.def;

import java.util.Locale;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.UnstyledXFormat;

/**
 * The default XFormat implementation.
 * This implementation simply appends the string value of the
 * argument passed to the XFormat.
 * 
 */
public class DefaultXFormat implements UnstyledXFormat {
	public DefaultXFormat() {
	}
	
	public void init(Locale locale) {
	}
	
	public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder) {
		// A missing or null argument appends the text "null".
		intoBuilder.append(args.get(argKey));
	}
}
