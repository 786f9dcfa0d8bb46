package net.java.dev.ralvatia.xmsg.def;

/**
 * The default <i>lpad</i> XFormat implementation.
 * 
 */
public class LPadXFormat extends PadXFormat {
	/**
	 * All padding goes before the nested message, right-aligning it.
	 */
	int whichFunction() {
		return LEFT_PAD;
	}
}
