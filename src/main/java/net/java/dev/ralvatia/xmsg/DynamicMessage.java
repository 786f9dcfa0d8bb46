package net.java.dev.ralvatia.xmsg;

import java.util.Collections;
import java.util.Map;

/**
 * Renders only the parts in the formats map, in that map's iteration order.
 */
class DynamicMessage extends Message {
	private final static String MINUS_ONE_STRING = "-1";
	
	private DefaultXFormatFactory defaultXFormatFactory;
	private Map<Integer,XFormat> formats;
	private Map<Integer,Object> argKeys;
	private MessageParser.IndexType indexType;
	
	DynamicMessage(Map<Integer,XFormat> formats, Map<Integer,Object> argKeys,
	DefaultXFormatFactory defaultXFormatFactory, MessageParser.IndexType indexType) {
		this.formats = formats;
		this.argKeys = argKeys;
		this.defaultXFormatFactory = defaultXFormatFactory;
		this.indexType = indexType;
	}
	
        @Override
	public MessageParser.IndexType getIndexType() {
		return indexType;
	}
	
	/**
	 * Formats a message into an existing StringBuilder.
	 * @param args    arguments to substitute
	 *
	 * @param intoBuilder  the StringBuilder into which the message will be formatted
	 */
        public void format(Map<String,Object> args, StringBuilder intoBuilder) {
		// An immutable empty map serves as the local environment.
		format(args, Collections.EMPTY_MAP, intoBuilder);
	}
	
	/**
	 * Formats a message into an existing StringBuilder.
	 * @param args    arguments to substitute
	 * @param localEnv    local environment
	 *
	 * @param intoBuilder  the StringBuilder into which the message will be formatted
	 */
        @Override
	public void format(Map<String,Object> args, Map<String,Object> localEnv, StringBuilder intoBuilder) {
		for (Map.Entry<Integer,XFormat> formatEntry : formats.entrySet()) {
			// Every key in formats needs an entry here, or a NullPointerException follows.
			// Arguments are looked up by the string form of the value, for example Integer 3
			// becomes "3".
			String argKey = argKeys.get(formatEntry.getKey()).toString();
			
			// "-1" marks a part bound to no argument; it is formatted with a null key regardless
			// of args.
			if (MINUS_ONE_STRING.equals(argKey)) {
				formatEntry.getValue().format(null, args, localEnv, intoBuilder);
				continue;
			}
			
			// A missing argument is echoed back as {key} instead of failing; a null value prints
			// "null".
			if ((args == null) || !args.containsKey(argKey)) {
				intoBuilder.append('{').append(argKey).append('}');
				continue;
			}
			if (args.get(argKey) == null) {
				intoBuilder.append("null");
				continue;
			}
			// A null format means no type was given; the default is chosen from the value's
			// runtime class.
			if (formatEntry.getValue() == null) {
				defaultXFormatFactory.findDefaultXFormat(args.get(argKey).getClass()).format(argKey, args, localEnv, intoBuilder);
				continue;
			}
			
			formatEntry.getValue().format(argKey, args, localEnv, intoBuilder);
		}
	}
}
