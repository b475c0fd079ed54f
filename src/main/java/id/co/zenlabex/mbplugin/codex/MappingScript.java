/*
 * Compiles script text into subclasses of this class and runs them against message objects. The
 * static factories wrap an optional base class body and the script in generated class source,
 * parse it with the config loader's class loader, and cache the compiled class in gccache. The
 * cache key is that source without its class header, and each entry carries a timestamp that
 * cleanCache uses to expire it. Each factory returns a Runner that holds the compiled class and
 * creates a fresh instance for every evaluation. Value stands in for text that needs no compiling.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

abstract public class MappingScript {
  /**
   * Counter appended to each generated class name so every compiled class gets a distinct name; it
   * starts at the clock value at class load and is only advanced under the class lock.
   */
  public static long index = System.currentTimeMillis();
  static Logger log = Logger.getLogger(MappingScript.class);
  /**
   * Keyed by the generated source minus the class name, so the same base and script reuse one
   * compiled class; all access is synchronized on the map itself.
   */
  static Map<String, GCClass> gccache = new HashMap<String, GCClass>();
  protected Config config;
  protected Object ctx;
  protected String script;
  protected String code;
  protected String initTrace;
  protected Class<MappingScript> msc;
  protected Object msg;
  protected Object head;
  protected Object local;
  protected Object tar;
  protected Map<String,Object> params = new LinkedHashMap<String,Object>();
  protected int idx, size;
  
  /**
   * Removes entries last touched before ts; with entries at 100 and 200 and ts 150, only the first
   * goes. The iterator's remove avoids a ConcurrentModificationException while looping.
   */
  public static void cleanCache(long ts) {
    synchronized(gccache){
      Iterator<GCClass> itr = gccache.values().iterator();
      while(itr.hasNext()) {
        GCClass gc = itr.next();
        if(gc.ts < ts) {
          itr.remove();
        }
      }
    }
  }
  
  /**
   * The base body is read from config only on the first call (default empty) and stored in the
   * loader's params, so later calls skip the config lookup.
   */
  public static MappingScript init(Config config, Object ctx, String script) throws Exception {
    String base = (String) config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
    if(base == null) {
      config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", base = config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
    }
    return init(config,ctx, base, script);
  }

  /**
   * The base text is placed in the class body ahead of evalScript, so it can declare fields and
   * methods the script body uses.
   */
  public static MappingScript init(Config config, Object ctx, String base, String script) throws Exception {
    Stopwatch sw = Stopwatch.start("MappingScript.init(${1})", config.getPath());
    String code = null;
    try {
      String xcode = " extends id.co.zenlabex.mbplugin.codex.MappingScript {\n" +
      base +
      "\n\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n" +
      script + "\n\t}\n}";
      Class<?> msc = null;
      // The map lock is held across compilation, so two threads with the same source compile it
      // once, but all compilations run one at a time.
      synchronized(gccache){
        GCClass gc = gccache.get(xcode);
        if(gc != null){
          gc.touch(config.getTimestamp());
          msc = gc.gc;
        }
        if(msc == null) {
          long ix;
          synchronized(MappingScript.class){
            ix = index++;
          }
          // On a cache hit code stays null, so the returned script's code field and its error logs
          // show null.
          code = "public class MappingScript" + ix + xcode;
          if(log.isTraceEnabled()){
            log.trace(code);
          }
          msc = config.getLoader().getGCL().parseClass(code);
          gccache.put(xcode, new GCClass(msc, config.getTimestamp()));
        }
      }
      String mscid = msc.getName();
      MappingScript ms = new Runner(config, ctx, mscid, msc);
      ms.script = script;
      ms.code = code;
      ms.ctx = ctx;
      ms.config = config;
      ms.initTrace = Util.getLocationTrace();
      return ms;
    } catch (Exception ex) {
      // Logs the generated source, which is null if the failure came before it was built, then
      // rethrows unchanged.
      log.warn(ex.getMessage() + "---------------- SCRIPT -------------\n" + code + "\n-----------------------------------\n", ex);
      throw ex;
    } finally {
      sw.stop();
    }
  }

  /**
   * Picks one of three forms: text without "${" becomes a constant Value; a single "${expr}"
   * returns expr's own object; anything else becomes an interpolated string. "${a}${b}" has its
   * first "}" at index 3 of 8 characters, so it takes the string form.
   */
  public static MappingScript initValue(Config config, Object ctx, String base, String script) throws Exception {
    String code = null;
    try {
      script = script.trim();
      if(script.indexOf("${") < 0) {
        // This Value gets no config, context or init trace.
        return new Value(script); 
      } else if(script.startsWith("${") && script.indexOf("}") + 1 == script.length()) {
          // The expression between "${" and the final "}" becomes the return statement, so its
          // result keeps its type instead of turning into a string.
          String xcode = " extends id.co.zenlabex.mbplugin.codex.MappingScript {\n" +
          base +
          "\n\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n\treturn "+ script.substring(2, script.length() - 1) +";\n\t}\n}";
          Class<?> msc = null;
          synchronized(gccache){
            GCClass gc = gccache.get(xcode);
            if(gc != null){
              gc.touch(config.getTimestamp());
              msc = gc.gc;
            }
            if(msc == null) {
              long ix;
              synchronized(MappingScript.class){
                ix = index++;
              }
              code = "public class MappingScript" + ix + xcode;
              if(log.isTraceEnabled()){
                log.trace(code);
              }
              msc = config.getLoader().getGCL().parseClass(code);
              gccache.put(xcode, new GCClass(msc, config.getTimestamp()));
            }
          }
          String mscid = msc.getName();
          MappingScript ms = new Runner(config, ctx, mscid, msc);
          ms.script = script;
          ms.code = code;
          ms.config = config;
          ms.initTrace = Util.getLocationTrace();
          ms.ctx = ctx;
          return ms;          
      } else if(script.indexOf("${") == -1) {
        MappingScript ms = new Value(script);
        ms.config = config;
        ms.initTrace = Util.getLocationTrace();
        ms.ctx = ctx;
        return ms;
      } else {
        // The script goes inside a triple-quoted string literal, so its "${...}" parts are filled
        // in at evaluation and the result is text.
        String xcode = " extends id.co.zenlabex.mbplugin.codex.MappingScript {\n" +
        base +
        "\n\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n" +
        "\t\tdef value = \"\"\"" + script + "\"\"\";\n" + 
        "\t\treturn value\n" +
        "\t}\n}";
        Class<?> msc = null;
        synchronized(gccache){
          GCClass gc = gccache.get(xcode);
          if(gc != null){
            gc.touch(config.getTimestamp());
            msc = gc.gc;
          }
          if(msc == null) {
            long ix;
            synchronized(MappingScript.class){
              ix = index++;
            }
            code = "public class MappingScript" + ix + xcode;
            if(log.isTraceEnabled()){
              log.trace(code);
            }
            msc = config.getLoader().getGCL().parseClass(code);
            gccache.put(xcode, new GCClass(msc, config.getTimestamp()));
          }
        }
        String mscid = msc.getName();
        MappingScript ms = new Runner(config, ctx, mscid, msc);
        ms.script = script;
        ms.code = code;
        ms.config = config;
        ms.initTrace = Util.getLocationTrace();
        ms.ctx = ctx;
        return ms;
      }
    } catch (Exception ex) {
      log.warn(ex.getMessage() + "---------------- SCRIPT -------------\n" + code + "\n-----------------------------------\n", ex);
      throw ex;
    }
  }

  public void init(Config config, Object ctx) {
    this.config = config;
    this.ctx = ctx;
  }

  /**
   * A null result stays null; a non-string result is converted with toString.
   */
  public final String evalString(Object msg, Object head, Object local, Object tar, int idx, int size) {
    Object o = eval(msg, head, local, tar, idx, size);
    return o instanceof String ? (String)o : (o != null ? o.toString() : null);
  }
  
  /**
   * Every object argument is wrapped by Util.proxyMe first. Runtime exceptions are logged and
   * rethrown as they are; any other Throwable, Errors included, is logged and wrapped in a
   * RuntimeException.
   */
  public final Object eval(Object msg, Object head, Object local, Object tar, int idx, int size) {
    try {
      return evalScript(Util.proxyMe(msg), Util.proxyMe(head), Util.proxyMe(local), Util.proxyMe(tar), idx, size);
    } catch (RuntimeException ex) {
      log.warn("RuntimeException " + ex.getMessage() + "\n-----------------------------------------------------------\nINIT-TRACE " + initTrace + "\n-----------------------------------------------------------\n" + Util.addLineNumber(code) + "\n-----------------------------------------------------------", ex);
      throw ex;
    } catch (Throwable ex) {
      log.warn("THROWABLE >>> " + ex.getMessage() + "\n-----------------------------------------------------------\nINIT-TRACE " + initTrace + "\n-----------------------------------------------------------\n" + Util.addLineNumber(code) + "\n-----------------------------------------------------------", ex);
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  abstract public Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size);
  
  /**
   * Returns this so calls can be chained; Runner passes this same map by reference to each
   * per-call instance.
   */
  public final MappingScript setParam(String name, Object value) { 
    params.put(name,value);
    return this;
  }
  public boolean isScript() { 
      return true; 
  }
  public String toString() { 
      return "SCRIPT-----------------------------------------------------------\n" + Util.addLineNumber(code) + "\n-----------------------------------------------------------"; 
  }

  /**
   * A new instance per evaluation keeps msg, head, local, tar, idx and size from being shared
   * between overlapping calls.
   */
  public static class Runner extends MappingScript {
    final String id;
    final Class<?> msc;
    
    public Runner(Config config, Object ctx, String id, Class<?> msc) {
      this.id = id; 
      this.config = config; 
      this.ctx = ctx;
      this.msc = msc;
    }

    @Override
    public Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {
      MappingScript ms = null;
      try {
        // Needs a no-argument constructor, which the generated class has implicitly; checked
        // exceptions are wrapped in a RuntimeException.
        ms = (MappingScript) msc.newInstance();
        ms.ctx = ctx;
        ms.config = config;
        ms.msg = msg;
        ms.head = head;
        ms.local = local;
        ms.tar = tar;
        ms.idx = idx;
        ms.size = size;
        ms.params = params;
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
      // Calls the generated body, which can use the arguments or the fields set above.
      return ms.evalScript(msg, head, local, tar, idx, size);
    }
  }

  
  /**
   * Returns its fixed text whatever the arguments, and reports that it is not a script.
   */
  public static class Value extends MappingScript {
    String value;
    Value(String value) {
      this.value = value;
    }

    @Override
    public boolean isScript() {
      return false;
    }

    @Override
    public Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {
      return value;
    }

    public String toString() { 
        return "SCRIPT-VALUE [" + value + "]"; 
    }
  }
  
  /**
   * Pairs a compiled class with the timestamp of its last use; lookups refresh it with touch.
   */
  public static class GCClass {
      long ts;
      final Class<?> gc;
      public GCClass(Class<?> gc, long ts) {
          this.gc = gc;
          this.ts = ts;
      }
      
      public void touch(long ts){
          this.ts = ts;
      }
      
  }
}
