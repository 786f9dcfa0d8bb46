/*
 * A pattern with no arguments: parsePattern returns it when the whole pattern is one literal or is
 * empty, and formatting appends that literal and ignores args and env.
 */
package net.java.dev.ralvatia.xmsg;

import java.util.Map;

public class StaticMessage extends Message
{
    private String literal;

    StaticMessage(String literal)
    {
        this.literal = literal;
    }
    
    @Override
    public MessageParser.IndexType getIndexType()
    {
        // Undefined lets XMessageFormat accept both the array and the map argument APIs.
        return MessageParser.IndexType.undefined;
    }
    
    @Override
    public void format(Map<String,Object> args, Map<String, Object> env, StringBuilder intoBuilder)
    {
        intoBuilder.append(literal);
    }

    public String toString() 
    {
        return literal;
    }

}
