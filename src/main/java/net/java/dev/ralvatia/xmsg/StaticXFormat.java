/*
 * One literal segment of a pattern that also has arguments; parsePattern builds it from the
 * quote-resolved text and files it with argument key -1.
 */
package net.java.dev.ralvatia.xmsg;

import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

public class StaticXFormat implements XFormat 
{
    private String literal;

    StaticXFormat(String literal) 
    {
        this.literal = literal;
    }
    
    public void init(Locale locale) 
    {
        // The literal comes only from the constructor, so neither init form is supported.
        throw new UnsupportedOperationException();
    }

    public void init(String formatStyle, MessageParser mp) throws ParseException 
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void format(String argKey, Map<String, Object> args, Map<String, Object> env, StringBuilder intoBuilder)
    {
        // The argument key, args and env play no part; the literal is appended unchanged.
        intoBuilder.append(literal);
    }

    public String toString() 
    {
        return literal;
    }
}
