package at.talterio.powerwidget.free;

/**
 * Code that needs the preference name builds it with new String(c).
 */
public class Consts {

	// Name of the preference that records the purchase of the full version
	static char[] c = { 102, 117, 108, 108, 118, 101, 114, 115, 105, 111, 110,
			95, 98, 111, 117, 103, 104, 116 };

}

//eof
