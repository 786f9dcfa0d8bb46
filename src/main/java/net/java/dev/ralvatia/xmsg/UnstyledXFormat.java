package net.java.dev.ralvatia.xmsg;

import java.util.Locale;

/**
 * A format that takes only a locale and no style.
 */
public interface UnstyledXFormat extends XFormat
{
    /** Initialize the format for the given locale.  Not for styles in localized arguments. 
     * @param locale the locale of this format.
     */
    void init(Locale locale);
}
