/*
 * Stand-in for the platform's stream helpers.
 */
package com.qualara.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelpers {

	public static void copy(OutputStream out, InputStream in) throws IOException {
		in.transferTo(out);
	}
}
