/*
 * Common base for codec nodes built from config elements, arranged as a tree through the parent
 * link. init copies identity, mask and charset from the element, inherits the charset from a
 * BaseCodex parent, and compiles an optional value script. Decoding stores field values into the
 * message map under the codec's id, and getCodexValue prefers the script result over what the map
 * already holds.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.BinaryValue;
import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.MaskedString;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base type for all codex types. This will init common elements.
 */
public abstract class BaseCodex implements Codex {
	protected Logger log = Logger.getLogger(getClass());
	protected Logger logi = Logger.getLogger("id.co.zenlabex.config.Init");

	protected String charset;
	protected final String DEFAULT_CHARSET="ISO-8859-1";
	protected CodexFactory cf;
	protected Codex parent;
	protected Config config;

	protected String id;
	protected String fid;
	protected String mask;
	protected String script;
	protected MappingScript cscript;
	protected long timestamp;

	@Override
	public void init(CodexFactory cf, Codex parent, Config config)
			throws Exception {
		this.cf = cf;
		this.parent = parent;
		this.config = config;

		timestamp = config.getTimestamp();

		if (cf.context != null) {
			// When the factory has a context, the logger is named after the context class plus
			// this codec's simple name, so log output can be filtered per context.
			log = Logger.getLogger(cf.context.getClass().getName() + "." + getClass().getSimpleName());
		}

		id = config.getStringValue("@id",null);
		mask = config.getStringValue("@mask",null);
		// Charset resolution order: the element's charset attribute, then a BaseCodex parent's
		// charset, then ISO-8859-1; the null check covers a parent whose charset is null.
		charset = config.getStringValue("@charset", (parent instanceof BaseCodex ? ((BaseCodex) parent).charset : DEFAULT_CHARSET));
		if ( charset == null ) {
			charset = DEFAULT_CHARSET;
		}
		
		fid = config.getPath();

		if (log.isTraceEnabled() && logi.isTraceEnabled()) {
			log.trace("INIT [" + getFullName() + "] mask = [" + mask + "]");
			log.trace("INIT [" + getFullName() + "] charset = [" + charset + "]");
		}

		script = config.getStringValue("@value");
		if (log.isTraceEnabled() && logi.isTraceEnabled()) {
			log.trace("INIT [" + getFullName() + "] value = [" + script + "]");
		}
		if (script != null) {
			// The shared mapping-script text is read from the config once per loader and cached in
			// its params, defaulting to an empty string, so later codecs skip the lookup.
			String mappingScript = 
				(String)config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
			if ( mappingScript == null ) {
				config.getLoader().setParam(
					"/*/attribute[@id = 'mapping-script']",
					mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
			}
			cscript = MappingScript.initValue(
					config, this,
					mappingScript,
					script);
		}
	}

	@Override
	public void destroy() {
		// Also destroys the config, after which isValid returns false.
		parent = null;
		if (config != null) {
			config.destroy();
		}
		config = null;
	}

	/**
	 * Is configuration still valid.
	 * 
	 * @return true or false
	 */
	@Override
	public boolean isValid() {
		return config != null && config.isValid();
	}

	@Override
	public boolean isMasked() {
		// Masking is decided by the topmost ancestor; a codec without a parent reports false here.
		if (parent != null) {
			return parent.isMasked();
		}
		return false;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public String getFullName() {
		// Ids are joined with slashes from the root down, e.g. parent "iso" and child "2" give
		// "iso/2".
		if (parent != null) {
			return parent.getFullName() + "/" + getName();
		}
		return getName();
	}

	@Override
	public boolean isScript() {
		return false;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public void encode(CodexContext ctx, Map<String,Object> msg) 
	throws Exception {
		// Delegates to the three-argument encode with false as its flag.
		encode(ctx, false, msg);
	}

	public void setCodexValue(CodexContext ctx, Map<String,Object> msg, Object value) {
		// Fallback for value types without a dedicated overload; it always throws, naming the
		// codec path and the value's class.
		throw new RuntimeException("Codex [" + fid + "] not supported for class [" + 
			value.getClass().getName() + "] " + value);
	}

	public void setCodexValue(CodexContext ctx, Map<String,Object> msg, String text) {
		if ( log.isTraceEnabled() ) {
			log.trace("DECODE [" + getFullName() + "] VALUE [" + text + "]");
		}
		// A non-empty mask wraps the text in MaskedString; a null or empty mask stores the plain
		// string.
		msg.put(getName(), mask != null && mask.length() > 0 ? new MaskedString(text, mask) : text);
	}
	
	public void setCodexValue(CodexContext ctx, Map<String,Object> msg, BinaryValue text) {
		if ( log.isTraceEnabled() ) {
			log.trace("DECODE [" + getFullName() + "] VALUE [" + text + "]");
		}
		msg.put(getName(), text);
	}
	
	public Object getCodexValue(CodexContext ctx, Map<String,Object> msg) {
		Object value = null;
		
		// When a script exists and yields non-null, that result overwrites the message entry under
		// this codec's name; otherwise the value already in the map is returned, which may be
		// null.
		if ( cscript != null ) {
			value = cscript.eval(msg, null, null, null, 0, 0);		
		}
		
		if ( value != null ) {
			msg.put(getName(), value);
		} else {
			value = msg.get(getName());
		}
		
		return value;
	}
}
