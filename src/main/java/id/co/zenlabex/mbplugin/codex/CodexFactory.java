/*
 * Builds, caches and hands out Codex instances described by codex elements of a Config. Each
 * constructor stores the config and calls init, which loads either every codex element or only the
 * preloaded ones through initCodex. initCodex follows an optional @src reference, reuses a cached
 * instance when it is not older than its config, or else instantiates the class named by @type.
 * Instances are cached per factory in codexp and across all factories in the static codexg.
 * codex(id) initializes lazily, checks staleness and falls back to a config lookup, and getCodex
 * adds fallbacks to an alternative id and to "*".
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CodexFactory
{
	Logger log = Logger.getLogger(this.getClass());
	/**
	 * Extra debug output is written only when both this logger and log are at debug level.
	 */
	protected Logger logi = Logger.getLogger("id.co.zenlabex.config.Init");

	Object context;
	Config config;
	/**
	 * Set from the config in init; setTimestamp only moves it forward.
	 */
	long timestamp = 0;
    /**
     * Wall-clock time in milliseconds after which codex() next sweeps codexg; starting at 0 makes
     * the first call sweep.
     */
    long needCheck = 0;

    /**
     * Shared marker stored in codexp for ids with no codex element, so repeat lookups return null
     * without querying the config again.
     */
    static NoCodex noCodex = new NoCodex();
    static Map<String,Codex> codexg = new LinkedHashMap<String,Codex>();

	Map<String,Codex> codexp = new LinkedHashMap<String,Codex>();

	public CodexFactory(Config config)
	{
		this.context = config.getContext();
		this.config = config;
		if (context != null)
			log = Logger.getLogger(context.getClass());

		init();
	}
	
	public CodexFactory(Object context, Config config)
	{
		this.context  = context;
		this.config = config;
		if (context != null)
			log = Logger.getLogger(context.getClass());

		init();
	}

	public CodexFactory(Object context, String config) throws IOException
	{
		this(context, ConfigFactory.getConfig(context, config));
	}
	
	public long getTimestamp()
	{
		return this.timestamp;
	}
	
	public void setTimestamp(long timestamp)
	{
		// Keeps the larger value: with a current value of 100, setTimestamp(50) leaves 100.
		this.timestamp = Math.max(this.timestamp, timestamp);
	}
	
	public synchronized void init()
	{
		Stopwatch swcf = Stopwatch.start("CodexFactory.init");
		try
		{
			if (config != null)
			{
				synchronized (config)
				{
					// The marker is set before loading starts, so later calls skip loading even if
					// an initCodex call below throws.
					if (!codexp.containsKey("@VALID"))
					{
						codexp.put("@VALID", null);
						
						// The config attribute wins; if it is absent, the codex.load-all property
						// decides, and that defaults to "true".
						if (config.getBooleanValue("/*/attribute[@id='load-all-codex']", Util.getProperty("codex.load-all", "true").equalsIgnoreCase("true")))
						{
							if (log.isDebugEnabled()) log.debug("LOADING ALL CODEX...");
							
							List<Config> lc;
							// Absolute elements under the document root load first, then relative
							// ones; an id present in both ends up mapped to the later one in
							// codexp.
							lc = config.getList("/*/codex");
							for (int i = 0, il = lc.size(); i < il; i++)
								initCodex(lc.get(i));
							
							if (log.isDebugEnabled()) log.debug("LOADING CODEX...");
							
							lc = config.getList("codex");
							for (int j = 0, jl = lc.size(); j < jl; j++)
								initCodex(lc.get(j));

							if (log.isDebugEnabled()) log.debug("DONE LOADING CODEX.");
							
						}
						else
						{
							if (log.isDebugEnabled()) log.debug("LOADING PRE-LOADED CODEX...");
							
							List<Config> lc;
							// Only elements marked preload='true' are built now; the rest are
							// built on demand by codex().
							lc = config.getList("/*/codex[@preload = 'true']");
							for (int i = 0, il = lc.size(); i < il; i++)
								initCodex(lc.get(i));

							if (log.isDebugEnabled()) log.debug("LOADING PRE-LOADED CODEX...");

							lc = config.getList("codex[@preload = 'true']");
							for (int j = 0, jl = lc.size(); j < jl; j++)
								initCodex(lc.get(j));
						}
					}
				}
			}
			timestamp = config.getTimestamp();
		}
		catch (RuntimeException ex)
		{
			log.warn(ex.getMessage(), ex);
			// RuntimeExceptions pass through unchanged and checked ones are wrapped; on either
			// path the stopwatch is never stopped.
			throw ex;
		}
		catch (Throwable ex)
		{
			log.warn(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		swcf.stop();
		
		if (log.isDebugEnabled() && logi.isDebugEnabled())
			log.debug("init codex config done");
	}
	
	public Codex initCodex(Config cfg) throws Exception
	{
		// Read before the try so that the wrapped error message can name the codex.
		String id = cfg.getStringValue("@id");
		try
		{
			// Locking the document root serializes codex setup for elements of the same config
			// document.
			synchronized(cfg.getRoot())
			{
				if (log.isDebugEnabled()) log.debug("Initialize codex ["+id+"]");
				
				Stopwatch swc = Stopwatch.start("CodexFactory parse dom");
				cfg.used();
				Codex c;
				synchronized (codexg)
				{
					// For example, url "a.xml", path "/r/codex" and id "x" give
					// "a.xml|/r/codex@id=x"; a cached entry older than its config is destroyed and
					// rebuilt.
					c = codexg.get(cfg.getUrl()+"|"+cfg.getPath()+"@id="+id);
					if (c != null && c.getTimestamp() < cfg.getTimestamp())
					{
						c.destroy();
						codexg.remove(cfg.getUrl()+"|"+cfg.getPath()+"@id="+id);
						c = null;
					}
					if (c != null)
					{
						if (log.isTraceEnabled())
							log.trace("REUSE CODEX ["+cfg.getUrl()+"]  ["+cfg.getPath()+"]  ["+id+"]");
						codexp.put(id, c);
						return c;
					}
				}

				String src = cfg.getStringValue("@src");
				
				if (src != null)
				{
					// A codex with the same @src already built by this factory is shared instead
					// of being rebuilt.
					c = codexp.get("@src="+src);
					if (c != null)
					{
						if (log.isTraceEnabled())
							log.trace("REUSE CODEX ["+cfg.getUrl()+"]  ["+cfg.getPath()+"]  ["+src+"]  ["+id+"]");
						return c;
					}

					synchronized (codexg)
					{
						c = codexg.get(cfg.getUrl()+"|@src="+src);

						if (c != null && c.getTimestamp() < cfg.getTimestamp())
						{
							c.destroy();
							codexg.remove(cfg.getUrl()+"|@src="+src);
							c = null;
						}

					}
					if (c != null)
					{
						if (log.isTraceEnabled())
							log.trace("REUSE CODEX ["+cfg.getUrl()+"]  ["+cfg.getPath()+"]  ["+src+"]  ["+id+"]");
						codexp.put(id, c);
						return c;
					}
					// From here on, type, url and path come from the referenced element, not from
					// the referencing one.
					cfg = config.getConfig(src);
	            }

				if (log.isDebugEnabled() && logi.isDebugEnabled() && log.isTraceEnabled())
					log.trace("CODEX ["+config.getPath()+"]"
							+"   ID: ["+id+"]    SRC: ["+src+"]   CODEX: ["+cfg.getPath()+"]");

				String type = cfg.getStringValue("@type");
				// A missing or empty type means "group".
				if (type == null || type.length() == 0) type = "group";
				// A plain type maps into this package. For example, "xml" becomes
				// id.co.zenlabex.mbplugin.codex.XmlCodex. A dotted type is used as a full class
				// name.
				String cn = (type.indexOf(".") == -1) ?
						"id.co.zenlabex.mbplugin.codex."
						+ (type.substring(0, 1).toUpperCase()+type.substring(1))
						+ "Codex" : type;

				synchronized (codexg)
				{
					if (c != null && c.getTimestamp() < cfg.getTimestamp())
					{
						c.destroy();
						codexp.remove("@src="+src);
						codexg.remove(cfg.getUrl()+"|"+cfg.getPath()+"@src="+src);
						c = null;
					}
				}
				swc.stop();

				if (c == null)
				{
					// The descriptive label is built only when stopwatches are enabled.
					Stopwatch swi = Stopwatch.start(Stopwatch.isEnabled() ? "CodexFactory codex ["+cn+"] init" : "");

					// The class needs a no-argument constructor and must implement Codex; any
					// failure is wrapped with the id at the catch below.
					c = (Codex)Class.forName(cn).newInstance();
					c.init(this, null, cfg);

					if (log.isTraceEnabled())
						log.trace("INIT CODEX ["+cfg.getUrl()+"]  ["+cfg.getPath()+"]  ["+id+"]");

					swi.stop();

					if (log.isDebugEnabled() && logi.isDebugEnabled())
						log.debug("Load codex ["+cn+"] ["+c.getName()+"]");

					if (src != null)
						synchronized (codexg)
						{
							// Registering under the src keys lets other ids that point at the same
							// src share this instance.
							codexp.put("@src="+src, c);
							codexg.put(cfg.getUrl()+"|@src="+src, c);
						}
				}

				synchronized (codexg)
				{
					// The id is mapped in both caches, so later codex() calls find it without
					// re-reading the config.
					codexp.put(id, c);
					codexg.put(cfg.getUrl()+"|"+cfg.getPath()+"@id="+id, c);
				}

				return c;
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Error codex ["+id+"] " + ex.getMessage(), ex);
		}
	}

	public synchronized Codex codex(String id)
	{
		if (!codexp.containsKey("@VALID"))
			init();

		// Runs at most once every 60000 ms and drops only codexg entries reporting themselves
		// invalid; codexp keeps its own references.
		if (needCheck < System.currentTimeMillis())
		{
			needCheck = System.currentTimeMillis() + 60L * 1000L;
			synchronized (codexg)
			{
				for (Iterator<Codex> itrc = codexg.values().iterator(); itrc.hasNext(); )
				{
					Codex c = itrc.next();
					if (!c.isValid())
						itrc.remove();
				}
			}
		}

		if (config != null)
			config.used();

		Codex c = codexp.get(id);

		// The miss marker is tested before the timestamp check, so a recorded miss persists for
		// this factory.
		if (c instanceof NoCodex)
			return null;

		// A per-factory entry older than the config is destroyed and looked up again.
		if (c != null && c.getTimestamp() < config.getTimestamp())
		{
			c.destroy();
			codexp.remove(id);
			c = null;
		}

		if (c != null)
			return c;

		Config cc;
		// The id is inserted into a quoted XPath predicate; a relative match is tried before an
		// absolute one, and lookup errors count as not found.
		try { cc = config.getConfig("codex[@id = '"+id+"']"); } catch (Exception ex) { cc = null; }
		if (cc == null)
			try { cc = config.getConfig("/*/codex[@id = '"+id+"']"); } catch (Exception ex) { cc = null; }

		if (cc == null)
		{
			codexp.put(id, noCodex);
			return null;
		}
		try
		{
			synchronized (codexg)
			{
				// Uses the same shared key as initCodex, so another factory's instance for this
				// element is reused.
				c = codexg.get(cc.getUrl()+"|"+cc.getPath()+"@id="+id);
				if (c != null && c.getTimestamp() < cc.getTimestamp())
				{
					c.destroy();
					codexg.remove(cc.getUrl()+"|"+cc.getPath()+"@id="+id);
					c = null;
				}
				if (c != null)
				{
					codexp.put(id, c);
					return c;
				}
			}

			return initCodex(cc);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public synchronized Set<String> getCodexIds()
	{
		if (!codexp.containsKey("@VALID"))
			init();

		if (config != null)
			config.used();

		// A copy, so callers cannot change the cache; it includes "@VALID", "@src=" keys and ids
		// recorded as misses.
		return new HashSet<String>(codexp.keySet());
	}

	/**
	 * Falls back to the codex registered as "*" when id has none; a CodexException is thrown only
	 * if both are missing.
	 */
	public synchronized Codex getCodex(String id) throws CodexException
	{
		try
		{
			Codex c = codex(id);
			if (c != null)
				return c;
	
			c = codex("*");
			if (c == null)
				throw new CodexException("Codex '"+id+"' not found.");
	
			return c;
		}
		catch (CodexException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new CodexException(ex.getMessage(), ex);
		}
	}

	/**
	 * Tries id, then altId, then "*", returning the first non-null codex.
	 */
	public synchronized Codex getCodex(String id, String altId) throws CodexException
	{
		try
		{
			Codex c = codex(id);
			if (c != null)
				return c;
	
			c = codex(altId);
			if (c != null)
				return c;
	
			c = codex("*");
			if (c == null)
				throw new CodexException("Codex '"+id+"' or '"+altId+"' not found.");
	
			return c;
		}
		catch (CodexException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new CodexException(ex.getMessage(), ex);
		}
	}

	/**
	 * Never decodes anything and encodes nothing; it serves only as the miss marker held in
	 * noCodex.
	 */
	static class NoCodex extends BaseCodex
	{

		@Override
		public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception
		{
			return false;
		}

		@Override
		public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception
		{
		}
	}
}
