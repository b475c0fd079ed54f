/*
 * Decodes and encodes a repeated group by running one sub-codex a scripted number of times. init
 * compiles two mapping scripts: one yields the count and one yields the sub-codex name. Both are
 * evaluated against the current message on every decode or encode. Decoding flattens each pass's
 * fields into the parent message with an "_n" suffix. Encoding reverses this by gathering the "_n"
 * keys, stripping the suffix and handing each group to the sub-codex.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class RepeatCodex extends BaseCodex {

    Logger log = Logger.getLogger(getClass());
    /**
     * Script whose string result is the name looked up in the codex factory before the elements
     * are processed.
     */
    MappingScript subCodex;
    String value;
    /**
     * Script whose string result must parse as an int; zero or a negative count means the loop
     * runs no passes.
     */
    MappingScript repeat;

    @Override
    public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
        super.init(cf, parent, config);
        //repeat
        value = config.getStringValue("@repeat");
        if (log.isTraceEnabled()) {
            if (logi.isTraceEnabled()) {
                log.trace("INIT [" + getFullName() + "] repeat = [" + value + "]");
            }
        }
        // The mapping-script attribute is read once and cached as a loader param, so later codexes
        // sharing the loader reuse it; when it is absent it defaults to an empty string.
        String mappingScript = (String) config.getLoader()
                .getParam("/*/attribute[@id = 'mapping-script']");
        if (mappingScript == null) {
            config.getLoader()
                    .setParam("/*/attribute[@id = 'mapping-script']",
                        mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']",""));
        }
        repeat = MappingScript.initValue(config, this, mappingScript,value);
        
        //codex
        value = config.getStringValue("@codex");
        if (log.isTraceEnabled()) {
            if (logi.isTraceEnabled()) {
                log.trace("INIT [" + getFullName() + "] subCodex = [" + value+ "]");
            }
        }
        
        subCodex = MappingScript.initValue(config, this, mappingScript,value);
    }

    @Override
    public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
        // The finally block rewinds the buffer to pos, which advances only after an element
        // decodes fully, so a throwing or rejected element leaves the buffer at that element's
        // start.
        int pos = buf.position();
        // A non-numeric script result makes parseInt throw NumberFormatException before anything
        // is decoded.
        int count = Integer.parseInt(repeat.evalString(msg, null, null, null, 0, 0));
        if (log.isDebugEnabled()) {
            log.debug("REPEAT " + getFullName() + "   COUNT " + count);
        }
        Stopwatch sw = Stopwatch.start("Codex.repeat.loadCodex.${1}", subCodex);
        Codex sub = cf.codex(subCodex.evalString(msg, null, null, null, 0, 0));
        sw.stop();
        if (sub == null) {
            throw new Exception("Subcodex not found '" + subCodex + "'");
        }
        for (int ir = 1; ir <= count; ir++) {
            try {
                sw = Stopwatch.start("Codex.multisub.${1}", subCodex);
                Map<String, Object> subMsg = ctx.createMessage();
                // Each element gets a fresh message and a child context; a false result aborts the
                // whole repeat.
                if (!sub.decode(new CodexContext(ctx), subMsg, buf)) {
                    return false;
                }
                if (log.isTraceEnabled()) {
                    log.trace(
                            "DECODE [" + getFullName() + "] SUBCODEX [" + sub.getFullName() + "] "
                            + " [" + Util.dumpBean(subMsg) + "]");
                }
                // The element's codex id is recorded as !repeatcodex_n: "x(id=abc)" gives "abc",
                // otherwise the last "codex[foo]" gives "foo". A match at index 0 or no match
                // records nothing.
                String codexName = (String) subMsg.get("!codex");
                if (codexName != null) {
                    int start = codexName.indexOf("(id=");
                    int end = codexName.indexOf(')', start);
                    if (start > 0 && end > start) {
                        msg.put("!repeatcodex_" + ir, codexName.substring(start + 4, end));
                    } else if ((start = codexName.lastIndexOf("codex[")) > 0 && (end = codexName.indexOf(']', start)) > start) {
                        msg.put("!repeatcodex_" + ir, codexName.substring(start + 6, end));
                    }
                } else {
                    msg.put("!repeatcodex_" + ir, sub.getName());
                }
                sw.stop();
                // Committing the position here makes the finally block a no-op when the pass
                // succeeds.
                pos = buf.position();
                sw = Stopwatch.start("Codex.repeat.copymap.${1}", subCodex);
                Iterator<String> keys = subMsg.keySet().iterator();
				while (keys.hasNext()) {
					String k = keys.next();
					Object v = subMsg.get(k);
					// !raw and !codex are skipped; every other key is stored as key_n, e.g. amount
					// in pass 2 becomes amount_2.
					if (k.equals("!raw") || k.equals("!codex")) {
						continue;
					}
					msg.put(k + "_" + ir, v);
				}
                sw.stop();
            } finally {
                buf.position(pos);
            }
        }
        return true;
    }

    @Override
    public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception {
        int count = Integer.parseInt(repeat.evalString(msg, null, null, null, 0, 0));
        if (log.isDebugEnabled()) {
            log.debug("REPEAT " + getFullName() + "   COUNT " + count);
        }
        Codex sub = cf.codex(subCodex.evalString(msg, null, null, null, 0, 0));
        if (sub == null) {
            throw new Exception("Subcodex not found '" + subCodex + "'");
        }
        // The loop writes to no buffer here and passes the same ctx to every pass, while decode
        // wraps ctx per element.
        for (int ir = 1; ir <= count; ir++) {       
            if (log.isTraceEnabled()) {
                log.trace(
                        "ENCODE [" + getFullName() + "] SUBCODEX [" + ir + "] [" + subCodex + "]");
            }
            String suffix = "_" + ir;
            int suffixLen = suffix.length();
            Map<String, Object> newMsg = ctx.createMessage();
			// Any key ending in the suffix is taken, including !repeatcodex_n and unrelated keys,
			// with the suffix cut off: amount_2 becomes amount in pass 2, while amount_11 does not
			// match "_1".
			Iterator<Map.Entry<String, Object>> itr = msg.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> entry = itr.next();
				String k = entry.getKey();
				if (k.endsWith(suffix)) {
					newMsg.put(k.substring(0, k.length() - suffixLen), entry.getValue());
				}
			}
            if (log.isTraceEnabled()) {
                log.trace("ENCODE [" + getFullName() + "] SUBCODEX [" + getName() + "] [" + ir + "]  ["+Util.dumpBean(newMsg)+"]");
            }
            sub.encode(ctx, masked, newMsg);
        }
    }

}
