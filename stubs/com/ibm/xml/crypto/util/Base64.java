// Stand-in for the XML crypto library's Base64 helper, written for this project so it
// builds and runs without the broker's runtime libraries.
package com.ibm.xml.crypto.util;

import java.util.Arrays;

public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] b, int off, int len) {
		return java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, off, off + len));
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
