package net.java.dev.ralvatia.xmsg;

/** This interface is implemented by those formatters which
 * can provide a list of sample typed style keys so that
 * an editor can user better understand which style
 * keys this formatter can use.
 */
public interface StyleKeyXFormat
{
    /**
     * May return null, in which case the parser keeps the samples it already has.
     */
    String[] getStyleKeySamples();
}
