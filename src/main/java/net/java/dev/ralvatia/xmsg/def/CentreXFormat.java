package net.java.dev.ralvatia.xmsg.def;

/**
 * The default <i>centre</i> XFormat implementation.
 * 
 */
public class CentreXFormat extends PadXFormat {
	/**
	 * An odd pad count puts the extra pad on the right, e.g. 5 pads gives 2 left and 3 right.
	 */
	int whichFunction() {
		return CENTRE_PAD;
	}
}
