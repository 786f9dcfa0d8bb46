package net.java.dev.ralvatia.xmsg;

import java.util.Map;

/** Formats objects as Strings.  These should be stateless, thread-safe,
 * and locale independent.  Locale dependence should be handled by
 * taking the locale as an argument to the constructor (for built-in
 * formats), or during initialization (for "callback" formats).
 */
public interface XFormat
{
    /**
     * Output is appended to intoBuilder. Keys in args are strings; array arguments arrive keyed
     * "0", "1", and so on.
     */
    void format(String argKey, Map<String,Object> args, Map<String,Object> env, StringBuilder intoBuilder);
}
