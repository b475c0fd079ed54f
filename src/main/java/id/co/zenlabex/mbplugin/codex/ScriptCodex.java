/*
 * Computes a field from a mapping script instead of reading or writing bytes. On decode or encode,
 * when that direction is enabled, the script is evaluated against the current message. Its string
 * result is stored in the message under this codex's id. The script is the config element's own
 * value, compiled in init with the shared mapping-script attribute.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Stopwatch;

import java.nio.ByteBuffer;
import java.util.Map;

public class ScriptCodex extends BaseCodex {

	protected String script;
	protected boolean encode, decode;
	protected MappingScript cscript;	
	
	@Override
	public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
		super.init(cf, parent, config);
		// Decoding is on by default; encoding is on by default only for a codex whose id is
		// !subCodex.
		decode = config.getBooleanValue("@decode", true);
		encode = config.getBooleanValue("@encode", "!subCodex".equals(id));
		Stopwatch sw = Stopwatch.start("ScriptCodex.init get script value");
		script = config.getStringValue(".");
		sw.stop();
		if (log.isTraceEnabled()) {
			if (logi.isTraceEnabled())
				log.trace("INIT [" + getFullName() + "] script = [" + script + "]");
		}
		// Looks up and caches the mapping-script loader param, defaulting to an empty string.
		String mappingScript = (String) config.getLoader()
				.getParam("/*/attribute[@id = 'mapping-script']");
		if (mappingScript == null) {
			config.getLoader()
					.setParam("/*/attribute[@id = 'mapping-script']",
							mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']",
									""));
		}
		cscript = MappingScript.initValue(config, this, mappingScript, script);
	}

	@Override
	public String getName() {
		// The name is the id, the same key under which decode and encode store the script result.
		return id;
	}
	
	@Override
	public boolean isScript() {
		return true;
	}

	public boolean isEncode() {
		return encode;
	}

	@Override
	public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
		// The buffer is never read or moved, so this always returns true; script failures are
		// rethrown with the codex's full name prefixed to the message.
		if (decode) {
			try {
				if (log.isTraceEnabled()) {
					log.trace("DECODE SCRIPT [" + getFullName() + "] SCRIPT [" + script + "]");
				}
				msg.put(id, cscript.evalString(msg,null,null,null,0,0));
				if (log.isTraceEnabled()) {
					log.trace("DECODE SCRIPT [" + getFullName() + "] END");
				}
			} catch (Exception ex) {
				throw new Exception("Codex '" + getFullName() + "' " + ex.getMessage(), ex);
			}
		}
		return true;
	}

	@Override
	public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception {
		if (encode) {
			try {
				// When tracing, the value is evaluated once, then both logged and stored, so the
				// script runs once in either branch.
				if (log.isTraceEnabled()) {
					Object v = cscript.evalString(msg,null,null,null,0,0);
					log.trace("ENCODE SCRIPT [" + getFullName() + "] SCRIPT [" + v + "]");
					msg.put(id, v);
				} else {
					msg.put(id, cscript.evalString(msg,null,null,null,0,0));
				}
			} catch (Exception ex) {
				throw new Exception("Codex '" + getFullName() + "' " + ex.getMessage(), ex);
			}
		}
	}

}
