package id.co.zenlabex.mbplugin.codex;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Working state of one decode or encode: the bytes written so far at this level, and a local map
 * that every context of the same run shares with its parent, for the scripts.
 */
public class CodexContext {

	/**
	 * Room for the largest message a listener reads (8192 bytes) with margin.
	 */
	static final int BUFFER_SIZE = 32768;

	protected CodexContext parent;
	protected ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
	protected Map<String, Object> local;

	public CodexContext() {
		this(null);
	}

	public CodexContext(CodexContext parent) {
		this.parent = parent;
		this.local = parent != null ? parent.local : new HashMap<String, Object>();
	}

	public Map<String, Object> createMessage() {
		return new LinkedHashMap<String, Object>();
	}

	public Map<String, Object> createMessage(Map<String, Object> msg) {
		return new LinkedHashMap<String, Object>(msg);
	}

	/**
	 * Nothing to release here; a group's context copies its bytes to the parent first.
	 */
	public void close() throws Exception {
	}

	/**
	 * The bytes written so far.
	 */
	public byte[] toByteArray() {
		byte[] b = new byte[buf.position()];
		System.arraycopy(buf.array(), 0, b, 0, b.length);
		return b;
	}
}
