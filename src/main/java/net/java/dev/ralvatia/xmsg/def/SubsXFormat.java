/*
 * Substitutes text using a regular expression. init splits its style on '/' into an input message,
 * a regex message, a replacement message and optional flag letters. format renders each message
 * with the call's args and env, replaces the first match (or every match with 'g'), and appends
 * the result to the builder. A regex that parses to a StaticMessage is compiled once in init; any
 * other regex is compiled on every format call.
 */
package net.java.dev.ralvatia.xmsg.def;

import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dev.ralvatia.xmsg.CharIterator;
import net.java.dev.ralvatia.xmsg.Message;
import net.java.dev.ralvatia.xmsg.MessageParser;
import net.java.dev.ralvatia.xmsg.StaticMessage;
import net.java.dev.ralvatia.xmsg.StyledXFormat;

/**
 * A tranfser fromat that substitutes a given string.
 * <p>
 * A <code>subs</code> tranformation has the form
 * <p>
 * <code>{string}/{regex}/{replacement}/[flags]</code>
 * <p>
 * Within the regular expression all [flags] of the {@link Pattern} definition
 * are supported:
 * <ul>
 * <li>c: {@link Pattern#CANON_EQ}</li>
 * <li>d: {@link Pattern#UNIX_LINES}</li>
 * <li>g: replace all occurrances, not only the first</li>
 * <li>i: {@link Pattern#CASE_INSENSITIVE}</li>
 * <li>m: {@link Pattern#MULTILINE}</li>
 * <li>s: {@link Pattern#DOTALL}</li>
 * <li>u: {@link Pattern#UNICODE_CASE}</li>
 * <li>x: {@link Pattern#COMMENTS}</li>
 * </ul>
 * <p>
 * Constant patern are precompiled for better performance.
 *
 */
public class SubsXFormat implements StyledXFormat {

    /**
     * These fields are written only by init, which must run before format; format reads them and
     * never changes them.
     */
    private Message input;
    private Message regex;
    /**
     * Non-null only when the regex is a StaticMessage; format uses null here as the sign to build
     * the pattern from the rendered regex on each call.
     */
    private Pattern regexPattern = null;
    private Message replacement;
    /**
     * Pattern flag bits, applied both to the precompiled pattern and to per-call compilation.
     */
    private int flags;
    private boolean global;

    @Override
	public void init(String formatStyle, MessageParser mp) throws ParseException {

        if (formatStyle == null) {
            throw new ParseException("subs function requires arguments", 0);
        }

        CharIterator chItr = new CharIterator(formatStyle);
        // The check below expects this read to stop with the iterator on the '/' delimiter.
        this.input = mp.parsePattern(mp.parseFormatStyle(chItr, "/"));

        if (chItr.current() != '/') {
            throw new ParseException("'/' and regular expression expected",
                    chItr.getIndex());
        } else {
            chItr.next();
        }

        this.regex = mp.parsePattern(mp.parseFormatStyle(chItr, "/"));
        if (chItr.current() != '/') {
            throw new ParseException("'/' and replacement expected",
                    chItr.getIndex());
        } else {
            chItr.next();
        }

        // Reset on every init, so flags from an earlier call never carry over.
        flags = 0;
        this.replacement = mp.parsePattern(mp.parseFormatStyle(chItr, "/"));

        global = false;
        // Flags are optional: with no third '/', no flags are set and only the first match is
        // replaced. Each character after the '/' is read until the end of the style, so 'gi' sets
        // global and CASE_INSENSITIVE.
        if (chItr.current() == '/') {
            char ch;
            while ((ch = chItr.next()) != CharIterator.DONE) {
                switch (ch) {
                case 'c':
                    flags |= Pattern.CANON_EQ;
                    break;

                case 'd':
                    flags |= Pattern.UNIX_LINES;
                    break;

                case 'g':
                    global = true;
                    break;

                case 'i':
                    flags |= Pattern.CASE_INSENSITIVE;
                    break;

                case 'm':
                    flags |= Pattern.MULTILINE;
                    break;

                case 's':
                    flags |= Pattern.DOTALL;
                    break;

                case 'u':
                    flags |= Pattern.UNICODE_CASE;
                    break;

                case 'x':
                    flags |= Pattern.COMMENTS;
                    break;

                default:
                    // Any other character, including a space or another '/', rejects the whole
                    // style.
                    throw new ParseException("unknown flag '" + ch
                            + "' to subs argument", chItr.getIndex());
                }
            }
        }

        // precompile pattern if regex does not contain variables
        if (regex instanceof StaticMessage) {
            // This runs after flag parsing so the flags take effect, and a malformed static regex
            // fails here in init rather than later in format.
            regexPattern = Pattern.compile(regex.toString(), flags);
        }
    }

    @Override
	public void format(String argKey, Map<String, Object> args,
            Map<String, Object> env, StringBuilder intoBuilder) {

        StringBuilder inputBuf = new StringBuilder();
        input.format(args, env, inputBuf);

        StringBuilder replacementBuf = new StringBuilder();
        // The rendered text goes to Matcher.appendReplacement, so '$' and '\' in it act as group
        // references and escapes, not as literal characters.
        replacement.format(args, env, replacementBuf);
        String replacementStr = replacementBuf.toString();

        Pattern patt;
        if (regexPattern != null) {
            patt = regexPattern;
        } else {
            StringBuilder regexBuf = new StringBuilder();
            regex.format(args, env, regexBuf);
            // Recompiled on every call because the regex text depends on args and env.
            patt = Pattern.compile(regexBuf.toString(), flags);
        }

        Matcher m = patt.matcher(inputBuf);
        // appendReplacement needs a StringBuffer, so the builder's existing text is copied in
        // first. The builder is then refilled, which keeps the earlier text with the substituted
        // result after it.
        StringBuffer buffer = new StringBuffer(intoBuilder.toString());
        // With input 'a-b-c', regex '-' and replacement '+', the loop stops after one match
        // without 'g', giving 'a+b-c'; with 'g' the result is 'a+b+c'. If nothing matches,
        // appendTail alone copies the input unchanged.
        while (m.find()) {
        	m.appendReplacement(buffer, replacementStr);
            if (!global) {
                break;
            }
        }
        m.appendTail(buffer);

        intoBuilder.setLength(0);
        intoBuilder.append(buffer.toString());
    }
}
