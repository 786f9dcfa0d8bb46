package net.java.dev.ralvatia.xmsg;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Parses patterns into Message objects. _indexType is per-parse state, so one instance must not
 * parse two patterns at once; the nested patterns of its formats share the index type of the
 * pattern that holds them. When keepArgInfo is set, argument info builds up across every
 * pattern parsed by this instance, because parsePattern never clears argInfoMap.
 */
public class MessageParser
{
    public static enum IndexType {
        array,
        map,
        undefined};
    /**
     * Placed in the argument key map for literal segments and function calls, so every segment
     * index has an entry.
     */
    private final Integer MINUS_ONE = Integer.valueOf(-1);

    private final ResourceBundle bundle;
    private final Locale locale;
    private final boolean keepArgInfo;
    private final Map<Object,ArgInfo> argInfoMap;
    /** Whether the current message has numeric or map based
     * index keys
     */
    private IndexType _indexType = IndexType.undefined;
    /** How many formats are being created, whose nested patterns are parsed meanwhile */
    private int _nestingLevel = 0;
    
    public MessageParser(Locale locale, boolean keepArgInfo)
    {
        this(locale, null, keepArgInfo);
    }
    
    public MessageParser(Locale locale, ResourceBundle bundle, boolean keepArgInfo)
    {
        this.bundle = bundle;
        this.locale = (locale != null) ? locale : Locale.getDefault();
        this.keepArgInfo = keepArgInfo;
        // The map exists only when arg info is kept. Every access must first check keepArgInfo or
        // null.
        this.argInfoMap = keepArgInfo ? new HashMap<Object,ArgInfo>() : null;
    }
    
    public Locale getLocale()
    {
        return locale;
    }

    public ResourceBundle getBundle()
    {
        return bundle;
    }
    
    public Class findValueClass(String formatType)
    {
        return Config.getInstance().findValueClass(formatType);
    }

    /** Informs the parser that the parsed message uses formatType to describe the
     * argument of argKey. Nothing is recorded unless argument info is kept.
     * If the argument was already seen with another type, one of the two types
     * must be assignable from the other, otherwise a ParseException is thrown.
     * The offset should be the starting offset in the
     * pattern of the formatType description in the Message.
     * @param argKey the argument key being set.
     * @param formatType the formatType that the message expects for the argument.
     * @param typeClassName the formatValue class of the argument. This can be an interface
     * name.  This can also be "java.lang.Object", in which case this
     * argument accepts any type.
     * @param offset the starting offset in the string for the error, if any.
     */
    public void setArgType(int argKey, String formatType, String typeClassName, int offset) throws ParseException
    {
        setArgType(Integer.valueOf(argKey), formatType, typeClassName, offset, null);
    }

    /**
     * A type of java.lang.Object never overwrites a recorded type. Its format type is kept only as
     * the hidden format type, so an untyped use such as {0} never erases a typed use such as
     * {0,number}.
     */
    public void setArgType(Object argKey, String formatType, String typeClassName, int offset, XFormat xformat) throws ParseException
    {
        if (!keepArgInfo)
        {
            return;
        }
        ArgInfo argInfo = getArgInfo(argKey);
        // The first use, equal types, or Object on either side are accepted without loading any
        // class.
        if (argInfo.type == null || typeClassName == null || argInfo.type.equals(typeClassName) || "java.lang.Object".equals(argInfo.type) || "java.lang.Object".equals(typeClassName))
        {
            if (!"java.lang.Object".equals(typeClassName))
            {
                argInfo.formatType = formatType;
                argInfo.type = typeClassName;
            }
            else
            {
                argInfo.hiddenFormatType = formatType;
            }
        }
        else 
        {
            // In both accepted branches below, the recorded type ends up as the more general of
            // the two. For example, Integer followed by Number leaves Number, and so does Number
            // followed by Integer.
            Class currently; 
            Class latest;
            try
            {
                // Both classes are loaded without initialization through this class's loader. If
                // either fails to load, the error becomes a ParseException at offset.
                ClassLoader cl = getClass().getClassLoader();    
                currently = Class.forName(argInfo.type, false, cl);
                latest = Class.forName(typeClassName, false, cl);
            }
            catch (Exception e)
            {
                throw new ParseException("type for argument "
                        + argKey
                        + " does not match previous use,"
                        + " and failed to load"
                        + " both classes to determine if one can be convert to"
                        + " the other: " 
                        + e.getMessage(), offset);
            }
            if (currently.isAssignableFrom(latest)) // allow to get more general, even if it really doesn't make sense
            {
            }
            else if (latest.isAssignableFrom(currently)) // allow to get more specific
            {
                argInfo.type = typeClassName;
            }
            else
            {
                throw new ParseException("type for argument "
                        + argKey
                        + " does not match previous use,"
                        + " and neither can"
                        + " be converted to the other", offset);
            }
        }
        // Style key samples are merged on every use, whatever happened to the type above.
        if (xformat != null && xformat instanceof StyleKeyXFormat)
        {
            argInfo.styleKeySamples = mergeStyleKeys(argInfo.styleKeySamples, ((StyleKeyXFormat)xformat).getStyleKeySamples());
        }
    }
    
    /**
     * If either side is null, the other array itself is returned. Otherwise the result is the
     * union without duplicates, in no particular order.
     */
    private String[] mergeStyleKeys(String[] styleKeys, String[] styleKeys2)
    {
        if (styleKeys == null)
        {
            return styleKeys2;
        }
        if (styleKeys2 == null)
        {
            return styleKeys;
        }
        Set<String> uniqueKeySet = new HashSet<String>();
        for (String key: styleKeys)
        {
            uniqueKeySet.add(key);
        }
        for (String key: styleKeys2)
        {
            uniqueKeySet.add(key);
        }
        return uniqueKeySet.toArray(new String[uniqueKeySet.size()]);
    }

    /**
     * Only the index type is reset here; argument info is not. For example, "Hi {0}!" gives
     * segment 0 "Hi " (key -1), segment 1 argument 0, and segment 2 "!" (key -1).
     */
    public Message parsePattern(String pattern) throws ParseException
    {
        if (_nestingLevel == 0)
        {
            _indexType = IndexType.undefined;
        }
        CharIterator chItr = new CharIterator(pattern);
        // Insertion order is the segment order.
        Map<Integer, XFormat> formats = new LinkedHashMap<Integer, XFormat>();
        Map<Integer, Object> argKeys = new HashMap<Integer, Object>();

        int nFormats = 0;
        boolean defaultFactoryRequired = false;

        char ch = chItr.current();
        while (ch != CharIterator.DONE)
        {
            XFormat format = null;
            boolean literalFound = false;
            if (ch != '{') 
            {
                String literal = parseLiteral(chItr);
                // Fast path, taken only when a single literal makes up the whole pattern.
                if (nFormats == 0 && chItr.current() == CharIterator.DONE)
                {
                    return new StaticMessage(literal);
                }
                format = new StaticXFormat(literal);
                literalFound = true;
            }

            if (literalFound) 
            {
                formats.put(nFormats, format);
                argKeys.put(nFormats, MINUS_ONE);
            } 
            else 
            {
                if (parseArgument(chItr, formats, argKeys, nFormats)) 
                {
                    defaultFactoryRequired = true;
                }
            }

            ch = chItr.current();
            ++nFormats;
        }

        if (nFormats == 0)
        {
            return new StaticMessage(""); // actually, only the empty string would call this, anything else should take the fastpath above in the parsing algorithm
        }
        DefaultXFormatFactory dxff = null;
        // A default factory is fetched only when some argument has no format type, such as {0}.
        if (defaultFactoryRequired)
        {
            try
            {
                dxff = Config.getInstance().getDefaultXFormatFactory(locale);
            }
            catch (ConfigException cf)
            {
                throw new ParseException(cf.getMessage(), 0);    
            }
        }
        
        // The index type is passed on so that XMessageFormat can reject the wrong argument API.
        return new DynamicMessage(formats, argKeys, dxff, _indexType);
    }

    /**
     * Parses literal text up to the next opening brace or the end of the pattern.
     *  
     * @param chItr A CharIterator, at the start of the literal
     * @return the literal text, with quotes resolved.
     * @exception ParseException A parsing error occurred.
     */
    private String parseLiteral(CharIterator chItr) throws ParseException
    {
        // Two quotes in a row give one quote. Text between single quotes is copied verbatim,
        // braces included, so "it''s '{x}'" gives "it's {x}". The iterator stops on '{' or at the
        // end.
        StringBuilder sb = new StringBuilder();
        char ch = chItr.current();

        while (ch != '{' && ch != CharIterator.DONE) 
        {
            if (ch != '\'') 
            {
                sb.append(ch);
                ch = chItr.next();
                continue;
            }

            // quoted text
            ch = chItr.next();
            if (ch == '\'') 
            {
                sb.append(ch);
                ch = chItr.next();
                continue;
            }

            // The opening quote's position, because the iterator has already moved past it.
            int quotePos = chItr.getIndex() - 1;

            while (true) 
            {
                if (ch == CharIterator.DONE)
                {
                    throw new ParseException("unterminated quote", quotePos);
                }
                sb.append(ch);
                if ((ch = chItr.next()) == '\'') 
                {
                    ch = chItr.next();
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Parses an argument and stores its {@link XFormat} and argument key.
     * 
     * @param chItr A CharIterator, at the opening brace
     * @param formats A {@link Map} to contains all {@link XFormat}.
     * @param argKeys A {@link Map} to contains all argument keys.
     * @param nFormats the index of this format.
     * @return true if a default fomatter is used
     * @exception ParseException A parsing error occurred.
     */
    private boolean parseArgument(CharIterator chItr, Map<Integer, XFormat> formats, Map<Integer, Object> argKeys, int nFormats) throws ParseException
    {
        // we're at the opening {
        int argStart = chItr.getIndex();
        // Accepted forms are {digits[name][,type[,style]]}, {:key[,type[,style]]} and the function
        // call {type[,style]}.
        char ch;
        
        if ((ch = chItr.next()) == CharIterator.DONE) 
        {
            throw new ParseException("unterminated brace", argStart);
        }
        String formatType = null;
        String formatStyle = null;
        int formatTypeOffset = 0;
        int formatStyleOffset = 0;
        
        boolean defaultFactoryRequired = false;
        boolean isFunctionCall = false;
        
        Object argKey;
        // check for argument number
        if (Character.isDigit(ch)) 
        {
            // A pattern uses only numbered or only keyed arguments, and the first argument decides
            // which.
            if (_indexType.equals(IndexType.map))
            {
                throw new ParseException("cannot mix number based indexes width keyword based indexes", chItr.getIndex());
            }
            argKey = parseArgNumber(chItr);
            _indexType = IndexType.array;
        }
        else if (ch == ':')
        {
            if (_indexType.equals(IndexType.array))
            {
                throw new ParseException("cannot mix keyword based indexes with number based indexes", chItr.getIndex());
            }
            argKey = parseArgKey(chItr);
            _indexType = IndexType.map;
        }
        else
        {
            // The iterator is already on the first character of the function's type name.
            argKey = MINUS_ONE; // assume static function call
            isFunctionCall = true;
        }
        if (isFunctionCall || chItr.current() == ',') 
        {
            if (!isFunctionCall)
            {
                chItr.next();
            }
            formatTypeOffset = chItr.getIndex();
            formatType = parseFormatType(chItr);
    
            // parseFormatType stops only on '}' or ',', so this is a comma.
            if (chItr.current() != '}')
            {
                chItr.next(); // skips the next ,
                formatStyleOffset = chItr.getIndex();
                formatStyle = parseFormatStyle(chItr, null);
                if (chItr.current() == CharIterator.DONE)
                {
                    throw new ParseException("missing closing brace", chItr.getIndex());    
                }
            }
        }
        
        // Every path above leaves the iterator on the closing brace.
        chItr.next(); // skip the } itself

        XFormat xformat;
        // A format parses its nested patterns with this parser, and they share this pattern's
        // index type.
        ++_nestingLevel;
        try
        {
            if (!isFunctionCall)
            {
                if (formatType != null) 
                {
                    Config cf = Config.getInstance();
                    if (formatStyle != null)
                    {
                        xformat = cf.createStyledXFormat(formatType, formatStyle, this, formatTypeOffset, formatStyleOffset);
                    }
                    else
                    {
                        xformat = cf.createUnstyledXFormat(formatType, locale, formatTypeOffset);    
                    }
                    // The recorded type is the value class configured for formatType.
                    setArgType(argKey, formatType, cf.findValueClass(formatType).getName(), formatTypeOffset, xformat);
                } 
                else 
                {
                    // An untyped argument has no XFormat. Its Object type never overrides a typed use
                    // elsewhere.
                    defaultFactoryRequired = true;
                    xformat = null; 
                    setArgType(argKey, null, "java.lang.Object", formatTypeOffset, xformat);
                }
            }
            else
            {
                Config cf = Config.getInstance();
                // Function calls record no argument type.
                xformat = cf.createFunctionXFormat(formatType, formatStyle, this, formatTypeOffset, formatStyleOffset);
            }
        }
        finally
        {
            --_nestingLevel;
        }
        formats.put(nFormats, xformat);
        argKeys.put(nFormats, argKey);

        return defaultFactoryRequired;
    }
    
    /**
     * The key is everything after ':' up to '}' or ','. It is not trimmed and may be empty. For
     * example, "{:user,number}" gives "user". The iterator is left on the terminator.
     */
    public Object parseArgKey(CharIterator chItr) throws ParseException
    {
        if (chItr.current() != ':') 
        {
            throw new ParseException("string based argument keys must start with a colon (:)",
                    chItr.getIndex());
        }
        StringBuilder buffer = new StringBuilder();
        char ch;
        ch = chItr.next();
        while (ch != '}' && ch != ',' && ch != CharIterator.DONE) // terminating chars
        {
            buffer.append(ch);
            ch = chItr.next();
        }
        if (ch == CharIterator.DONE)
        {
            throw new ParseException("missing closing brace", chItr.getIndex());
        }
        return buffer.toString();
    }

    
    /**
     * Reads decimal digits, optionally followed by a Java identifier as the argument's name;
     * "{2count}" gives 2 named "count". Repeating a number with a different name is an error.
     * Names are recorded only when arg info is kept.
     */
    public int parseArgNumber(CharIterator chItr) throws ParseException
    {
        char ch = chItr.current();
        // look for an argument number
        if (ch < '0' || ch > '9') 
        {
            throw new ParseException("argument number expected", chItr.getIndex());
        }

        int argNumber = ch - '0';
        
        while ((ch = chItr.next()) >= '0' && ch <= '9') 
        {
            // multiply by 10 and add the new digit
            argNumber = argNumber * 10 + (ch - '0');
        }
        // the number may be directly followed by an argument name
        if (Character.isJavaIdentifierStart(ch))
        {
            int nameStart = chItr.getIndex();
            while (Character.isJavaIdentifierPart(ch = chItr.next())) { }
            if (ch == CharIterator.DONE)
            {
                throw new ParseException("missing closing brace", chItr.getIndex());    
            }
            else if (ch != '}' && ch != ',')
            {
                throw new ParseException("invalid argument name", chItr.getIndex());    
            }
            if (keepArgInfo)
            {
                String name = chItr.substring(nameStart, chItr.getIndex());
                ArgInfo argInfo = getArgInfo(argNumber);
                if (argInfo.name != null && !name.equals(argInfo.name)) 
                {
                    throw new ParseException("argument " + argNumber + " given conflicting names '" + argInfo.name + "' and '" + name + "'", chItr.getIndex());
                }
                argInfo.name = name;
            }
        }
        if (ch != '}' && ch != ',') 
        { 
            // end of number
            throw new ParseException(
                    "closing brace or comma expected", chItr.getIndex());
        }
        return argNumber;
    }
    
    /**
     * Reads a Java identifier, which must end at '}' or ','. The iterator is left on that
     * terminator.
     */
    private String parseFormatType(CharIterator chItr) throws ParseException
    {
        char ch;
        
        // look for a recognized argument type
        if (!Character.isJavaIdentifierStart(ch = chItr.current())) 
        {
            throw new ParseException("invalid character in argument type", chItr.getIndex());
        }
        
        int typeStart = chItr.getIndex();

        while (Character.isJavaIdentifierPart(ch = chItr.next())) { }
        if (ch == CharIterator.DONE)
        {
            throw new ParseException("missing closing brace", chItr.getIndex());    
        }
        else if (ch != '}' && ch != ',') 
        {
            throw new ParseException(
                    "invalid character in argument format type", chItr.getIndex());
        }
        return chItr.substring(typeStart, chItr.getIndex());
    }
    
    /**
     * Returns the raw text, quotes and nested braces included, up to the first '}' or termChars
     * character at brace level 0. A null termChars means only '}' ends the style. Quoted text
     * hides braces, so "a{b}'}'c}" gives "a{b}'}'c".
     */
    public String parseFormatStyle(CharIterator chItr, String termChars) throws ParseException
    {
        char ch = chItr.current();
        int braceLevel = 0;
        
        int styleStart = chItr.getIndex(); 
        
        while (ch != CharIterator.DONE && (braceLevel > 0 || (ch != '}' && (termChars == null || termChars.indexOf(ch) == -1) ))) 
        {
            if (ch == '{') 
            {
                ++braceLevel;
            } 
            else if (ch == '}') 
            {
                --braceLevel;
            }
            else if (ch == '\'') 
            {
                int quotePos = chItr.getIndex();
                while (true) 
                {
                    if ((ch = chItr.next()) == CharIterator.DONE) 
                    {
                        throw new ParseException("unterminated quote", quotePos);
                    }
                    if (ch == '\'') 
                    {
                        break;
                    }
                }
            }
            ch = chItr.next();
        }
        return chItr.substring(styleStart, chItr.getIndex());
    }
    
    public interface Arg
    {
        String getName();
        boolean isArgumentNamed();
        String getType();
        String getFormatType();
        String getHiddenFormatType();
        boolean hasStyleKeySamples();
        String[] getStyleKeySamples();
    }
    
    /**
     * Merged information about every use of one argument key.
     */
    private class ArgInfo implements Arg
    {
        String formatType;
        String hiddenFormatType;
        Object argKey;
        String name;
        String type;
        
        String[] styleKeySamples;
        
        @Override
        public String getName()
        {
            // Falls back to the key, so key 0 gives "arg0".
            return (name != null) ? name : "arg" + argKey;
        }

        @Override
        public boolean isArgumentNamed()
        {
            return name != null;
        }

        @Override
        public String getType()
        {
            return (type != null) ? type : "java.lang.Object";
        }

        @Override
        public String getFormatType()
        {
            return formatType;
        }

        @Override
        public String getHiddenFormatType()
        {
            return hiddenFormatType;
        }

        @Override
        public boolean hasStyleKeySamples()
        {
            return styleKeySamples != null;
        }

        @Override
        public String[] getStyleKeySamples()
        {
            return styleKeySamples;
        }
        
        @Override
        public String toString()
        {
            return "ArgInfo [argKey=" + argKey + ", formatType=" + formatType + ", hiddenFormatType=" + hiddenFormatType + ", name=" + name + ", styleKeys=" + Arrays.toString(styleKeySamples) + ", type=" + type + "]";
        }
    }

    /** Returns the Arg for the given key. 
     * 
     * @param argKey the key of the argument.
     * @return the Arg for the given key, or null if unknown or if argument info is not kept.
     */
    public Arg getArg(Object argKey)
    {
        return keepArgInfo ? argInfoMap.get(argKey) : null;
    }

    public int getArgCount()
    {
        return keepArgInfo ? argInfoMap.size() : 0;
    }
    
    public Collection<Object> getArgNames()
    {
        // Returns the map's live key set, which grows as more patterns are parsed.
        return argInfoMap == null ? Collections.<Object>emptyList() : argInfoMap.keySet(); 
    }
    
    /**
     * Creates the entry on first use. Callers must check keepArgInfo, because the map is null
     * otherwise.
     */
    private ArgInfo getArgInfo(Object argKey)
    {
        ArgInfo argInfo = argInfoMap.get(argKey);
        if (argInfo == null)
        {
            argInfo = new ArgInfo(); 
            argInfo.argKey = argKey;
            argInfoMap.put(argKey, argInfo);
        }
        return argInfo;
    }

    public IndexType getIndexType()
    {
        return _indexType;
    }
}
