/*
 * Parses a pattern once, at construction, either given directly or looked up by key in a
 * ResourceBundle, using a MessageParser that keeps no argument info. A ParseException becomes an
 * IllegalArgumentException whose text shows the pattern around the error offset. Each format call
 * first checks the message's index type against the API used: arrays are turned into a map keyed
 * by position, and maps pass straight through. The static helpers build a new instance, and so
 * parse the pattern again, on every call.
 */
package net.java.dev.ralvatia.xmsg;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XMessageFormat
{
    private Message message;
    
    public XMessageFormat(String pattern)
    {
        this(pattern, Locale.getDefault());
    }
    
    public XMessageFormat(String pattern, Locale locale)
    {
        // A new parser for each pattern, with keepArgInfo false, so no argument info builds up and
        // the parser is dropped once parsing ends.
        MessageParser mp = new MessageParser(locale, false);
        try
        {
            message = mp.parsePattern(pattern);
        }
        catch (ParseException pe) 
        {
            // Gives an unchecked exception whose text marks where parsing failed.
            throw new IllegalArgumentException(formatExceptionMessage(pattern, pe));
        }
    }
    
    public XMessageFormat(String messageKey, ResourceBundle bundle)
    {
        this(messageKey, Locale.getDefault(), bundle);
    }

    public XMessageFormat(String messageKey, Locale locale, ResourceBundle bundle)
    {
        if (bundle == null)
        {
            // Checked before the lookup, so a null bundle gets this message rather than failing
            // inside getString.
            throw new IllegalArgumentException("resource bundle required");
        }
        String pattern;
        try
        {
            // getString throws MissingResourceException for an absent key, which is rethrown
            // naming the key.
            pattern = bundle.getString(messageKey);
        }
        catch (MissingResourceException mre)
        {
            throw new IllegalArgumentException("key \"" + messageKey + "\" not found in resource bundle");
        }
        
        // Formats built during parsing can reach the bundle through the parser's getBundle.
        MessageParser mp = new MessageParser(locale, bundle, false);
        try
        {
            message = mp.parsePattern(pattern);
        }
        catch (ParseException pe) 
        {
            throw new IllegalArgumentException(formatExceptionMessage(pattern, pe));
        }
    }
    
    public String format(Object[] args)
    {
        // The environment defaults to an empty, immutable map.
        return format(args, Collections.<String,Object>emptyMap());
    }

    public String format(Map<String,Object> args)
    {
        return format(args, Collections.<String,Object>emptyMap());
    }

    private Map<String,Object> array2Map(Object[] argsArray)
    {
        // Keys are positions as strings: {"a", 5} gives {"0"="a", "1"=5}; a null or empty array
        // gives an empty map.
        Map<String,Object> argsMap = new HashMap<>();
        if (argsArray != null && argsArray.length > 0)
        {
            for (int i = 0; i < argsArray.length; i++)
            {
                argsMap.put(String.valueOf(i), argsArray[i]);
            }
        }
        return argsMap;
    }
    
    public String format(Object[] argsArray, Map<String,Object> env)
    {
        // Only map-indexed messages are refused here; undefined ones, static or function-only,
        // work with either API.
        if (message.getIndexType().equals(MessageParser.IndexType.map))
        {
            throw new IllegalArgumentException("message requires map based argument API");
        }
        StringBuilder sb = new StringBuilder();
        message.format(array2Map(argsArray), env, sb);
        return sb.toString();
    }

    public String format(Map<String,Object> args, Map<String,Object> env)
    {
        // Mirrors the array check: only messages with numeric indexes are refused.
        if (message.getIndexType().equals(MessageParser.IndexType.array))
        {
            throw new IllegalArgumentException("message requires array based argument API");
        }
        StringBuilder sb = new StringBuilder();
        message.format(args, env, sb);
        return sb.toString();
    }
    
    public static String format(String pattern, Object[] args)
    {
        // Parses the pattern on every call; build one XMessageFormat and reuse it to parse once.
        return new XMessageFormat(pattern).format(args);
    }

    public static String format(String pattern, Map<String,Object> args)
    {
        return new XMessageFormat(pattern).format(args);
    }

    public static String format(String pattern, Object[] args, Locale locale)
    {
        return new XMessageFormat(pattern, locale).format(args);
    }

    public static String format(String pattern, Map<String,Object> args, Locale locale)
    {
        return new XMessageFormat(pattern, locale).format(args);
    }

    public static String format(String pattern, Object[] args, Locale locale, Map<String,Object> env)
    {
        return new XMessageFormat(pattern, locale).format(args, env);
    }

    public static String format(String pattern, Map<String,Object> args, Locale locale, Map<String,Object> env)
    {
        return new XMessageFormat(pattern, locale).format(args, env);
    }
    
    public static String format(String messageKey, Locale locale, ResourceBundle bundle, Object[] args)
    {
        return new XMessageFormat(messageKey, locale, bundle).format(args);
    }

    public static String format(String messageKey, Locale locale, ResourceBundle bundle, Map<String,Object> args)
    {
        return new XMessageFormat(messageKey, locale, bundle).format(args);
    }
    
    public static String format(String messageKey, String resourceBundleBaseName, Object[] args)
    {
        // Looks up the bundle for the default locale; ResourceBundle.getBundle throws
        // MissingResourceException when the base name cannot be found.
        return new XMessageFormat(messageKey, Locale.getDefault(), ResourceBundle.getBundle(resourceBundleBaseName)).format(args);
    }

    public static String format(String messageKey, String resourceBundleBaseName, Map<String,Object> args)
    {
        return new XMessageFormat(messageKey, Locale.getDefault(), ResourceBundle.getBundle(resourceBundleBaseName)).format(args);
    }
    
    private String formatExceptionMessage(String pattern, ParseException pe) 
    {
        // Builds "message: \"...snippet...\"" with up to 15 characters on each side of the offset.
        // For offset 20 in a 30-character pattern, i becomes 5 with a leading "...", and end is
        // cut from 35 to 30, so there is no trailing "...".
        StringBuilder err = new StringBuilder(pe.getMessage());
        err.append(": \"");

        // add up to 15 characters on either side of the error offset.
        int offset = pe.getErrorOffset();
        int i = 0;
        if (offset > 15) 
        {
            i = offset - 15;
            err.append("...");
        }
        int end = offset + 15;
        boolean addElipses = true;
        if (end > pattern.length()) 
        {
            end = pattern.length();
            addElipses = false; 
        }
        for (; i < end; i++) 
        {
            char ch = pattern.charAt(i);
            // Control characters become spaces, so the snippet stays on one line.
            err.append(Character.isISOControl(ch) ? ' ' : ch);
            if (i == offset) 
            {
                // "<<<" follows the character at the offset; if the offset is at or past the
                // pattern's end, no marker appears.
                err.append("<<<");
            }
        }
        if (addElipses) 
        {
            err.append("...");
        }
        err.append('\"');
        return err.toString();
    }
}
