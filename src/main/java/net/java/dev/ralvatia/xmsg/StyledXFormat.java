package net.java.dev.ralvatia.xmsg;

import java.text.ParseException;

/**
 * A format built from a type and a style string. It receives the parser, so it can reuse
 * parseFormatStyle and setArgType while reading its style.
 */
public interface StyledXFormat extends XFormat
{
    /** Initialize the format with arguments that remain static over its life.  Format 
     * styles are commonly provided as a String expression, although the precise syntax
     * can be left up to each implementation.  In most cases, a format has one or two styles, and
     * these can be used to simply switching between preformatted, hard-coded styles.  A 
     * formatter can also enforce a more structured syntax for their styles.  For example,
     * CSS-like key:value syntax can be used to allow more complex attributes.
     * @param formatStyle the String describing the format, can be any syntax that 
     * this formatter can reasonably parse
     * @param mp the parser of the message this format belongs to.
     */
    void init(String formatStyle, MessageParser mp) throws ParseException;
}
