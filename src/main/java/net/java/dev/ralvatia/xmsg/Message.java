package net.java.dev.ralvatia.xmsg;

import java.util.Map;

public abstract class Message {
	/**
	 * Package-private, so only classes in this package can subclass Message.
	 */
	Message() {
	}
	
	public abstract MessageParser.IndexType getIndexType();
	
	/**
	 * Formats a message into an existing StringBuilder.
	 * @param args    arguments to substitute
	 * @param env    local environment
	 * @param intoBuilder  the StringBuilder into which the message will be formatted
	 */
	public abstract void format(Map<String,Object> args, Map<String,Object> env, StringBuilder intoBuilder);
}
