package net.java.dev.ralvatia.xmsg.def;

/**
 * The default <i>rpad</i> XFormat implementation.
 * 
 */
public class RPadXFormat extends PadXFormat {
	/**
	 * All padding goes after the nested message, left-aligning it.
	 */
	int whichFunction() {
		return RIGHT_PAD;
	}
}
