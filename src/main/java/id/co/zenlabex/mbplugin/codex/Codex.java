package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A message format read from a config element: decode fills a map from bytes, encode writes a
 * map's entries as bytes into the context's buffer.
 */
public interface Codex {

	void init(CodexFactory cf, Codex parent, Config config) throws Exception;

	void destroy();

	boolean isValid();

	boolean isMasked();

	String getName();

	String getFullName();

	/**
	 * Script fields run after the data fields of their group.
	 */
	boolean isScript();

	long getTimestamp();

	/**
	 * False, with the buffer's position where it was, when the bytes are not yet all there.
	 */
	boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception;

	void encode(CodexContext ctx, Map<String, Object> msg) throws Exception;

	/**
	 * With masked true, masked values are written in their masked form.
	 */
	void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception;
}
