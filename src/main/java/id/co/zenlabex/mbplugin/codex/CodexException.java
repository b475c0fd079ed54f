/*
 * Checked failure that the codecs raise for oversized values, bad lengths and unmapped bitmap
 * bits.
 */
package id.co.zenlabex.mbplugin.codex;

public class CodexException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodexException(String message) {
		super(message);
	}

	public CodexException(String message, Throwable cause) {
		super(message, cause);
	}
}
