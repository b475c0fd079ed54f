/*
 * Builds and caches Config objects keyed by a scheme-prefixed url, choosing the implementation
 * class by reflection from the scheme. Both getConfig overloads are synchronized on the class,
 * look up a soft-referenced entry, drop it if it was collected, forced to reload or outdated by
 * its source, create a fresh one through a new Loader when needed, and finally sweep the whole
 * cache. Loader ties a root Config to its load time, last-use time, a shared parameter map, a
 * Groovy class loader and destroy listeners.
 */
package id.co.zenlabex.config;

import com.ibm.broker.plugin.MbNode;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Config Factory.<br>
 * <br>
 * Create config object instance.
 */
public abstract class ConfigFactory {

    /**
     * Log4j logger.
     */
    static Logger log = Logger.getLogger(ConfigFactory.class);
    /**
     * Separate logger for load and reuse events, so cache activity can be enabled independently of
     * general debug output.
     */
    static Logger reloadLog = Logger.getLogger("id.co.zenlabex.mbplugin.reload");

    static boolean ic = true;

    /**
     * Shared cache from url to config; soft references let the JVM reclaim unused configs under
     * memory pressure, and every access goes through the synchronized static methods.
     */
    static Map<String, SoftReference<Config>> configs = new LinkedHashMap<String, SoftReference<Config>>();


    /**
     * Get config instance from url file.
     *
     * @param url url file
     * @return config instance
     * @throws IOException I/O error
     */
    public static synchronized Config getConfig(Object context, String url) throws IOException {
        try {
            int ix = url.indexOf("://");
            if (ix == -1) {
                url = Util.getProperty("config.url", "db://") + url;
                ix = url.indexOf("://");
            }

            if (log.isDebugEnabled()) {
                log.debug("getConfig [" + url + "]");
            }

            // A collected reference leaves cfg null and removes the stale entry, so the load
            // branch below repopulates it.
            SoftReference<Config> cfgref = configs.get(url);
            Config cfg;

            if (cfgref != null) {
                cfg = cfgref.get();

                if (cfg == null) {
                    // Object has been garbage collected
                    configs.remove(url);
                }
            } else {
                cfg = null;
            }

            // A lastUsed of -1 forces a reload, as does a source timestamp newer than the one
            // captured when the loader's root was set.
            if ((cfg != null) &&
                    ((cfg.loader.lastUsed == -1) ||
                            (cfg.loader.timestamp < cfg.getTimestamp()))) {
                cfg.destroy();
                configs.remove(url);
                cfg = null;
            }

            if (cfg == null) {
                if (log.isDebugEnabled()) {
                    log.debug("getConfig [" + url + "]");
                }


                if (reloadLog.isInfoEnabled()) {
                    if (context instanceof MbNode) {
                        MbNode n = (MbNode) context;
                        reloadLog.info("LOADING CONFIG [" +
                                n.getBroker().getName() + ":" +
                                n.getMessageFlow().getName() + ":" +
                                n.getName() + "]" +
                                "  URL [" + url + "]");
                    } else {
                        reloadLog.info("LOADING CONFIG [" +
                                (context != null ? context.getClass().getName() : "NULL") + "]" +
                                "  URL [" + url + "]");
                    }
                }
                Loader loader = new Loader(context);
                loader.setRoot(cfg = (Config) Class.forName("id.co.zenlabex.config." +
                        url.substring(0, ix) + ".Config" + url.substring(0, 1).toUpperCase() + url.substring(1, ix)).getConstructor(new Class[]{
                        Loader.class,
                        String.class
                }).newInstance(new Object[]{
                        loader,
                        url.substring(ix + 3)
                }));
                // The entry is stored only after construction succeeds, so a failing load leaves
                // no cache entry.
                configs.put(url, new SoftReference<Config>(cfg));
            } else {
                if (reloadLog.isDebugEnabled()) {
                    if (context instanceof MbNode) {
                        MbNode n = (MbNode) context;
                        reloadLog.debug("REUSE CONFIG [" +
                                n.getBroker().getName() + ":" +
                                n.getMessageFlow().getName() + ":" +
                                n.getName() + "]" +
                                "  URL [" + url + "]");
                    } else {
                        reloadLog.debug("REUSE CONFIG [" + (context != null ? context.getClass().getName() : "NULL") + "]" +
                                "  URL [" + url + "]");
                    }
                }
            }
            cfg.used();

            // After each lookup, every cached config is checked: collected ones are removed, and
            // ones last used more than one hour (3,600,000 ms) ago or whose source changed are
            // destroyed and removed, through the iterator so the map is not modified mid-walk.
            long old = System.currentTimeMillis() - (60 * 60 * 1000);
            Iterator<SoftReference<Config>> itr = configs.values().iterator();
            while (itr.hasNext()) {
                Config c = itr.next().get();

                if (c == null) {
                    itr.remove();
                } else {
                    if (c.loader.lastUsed < old) {
                        c.destroy();
                        itr.remove();
                    } else {
                        if (c.loader.timestamp < c.getTimestamp()) {
                            c.destroy();
                            itr.remove();
                        }
                    }
                }
            }
            return cfg;
        } catch (Exception ex) {
            throw new IOException("Error loading [" + url + "] " + ex.getMessage(), ex);
        }
    }

    /**
     * Get config instance from url file with dynamic configuration properties.
     *
     * @param url   file
     * @param props properties
     * @return config instance
     * @throws IOException I/O error
     */
    public static synchronized Config getConfig(Object context, String url, Properties props) throws IOException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("getConfig [" + url + "] " + props);
            }

            // Same flow as the single-argument overload, but the cache key is the url alone, so a
            // cached entry is returned whatever props are passed, and no default scheme is added.
            SoftReference<Config> cfgref = configs.get(url);
            Config cfg;

            if (cfgref != null) {
                cfg = cfgref.get();

                if (cfg == null) {
                    // Object has been garbage collected
                    configs.remove(url);
                }
            } else {
                cfg = null;
            }

            if ((cfg != null) &&
                    ((cfg.loader.lastUsed == -1) ||
                            (cfg.loader.timestamp < cfg.getTimestamp()))) {
                cfg.destroy();
                configs.remove(url);
                cfg = null;
            }

            if (cfg == null) {
                if (reloadLog.isInfoEnabled()) {
                    if (context instanceof MbNode) {
                        MbNode n = (MbNode) context;
                        reloadLog.info("LOADING CONFIG [" +
                                n.getBroker().getName() + ":" +
                                n.getMessageFlow().getName() + ":" +
                                n.getName() + "]" +
                                "  URL [" + url + "]");
                    } else {
                        reloadLog.info("LOADING CONFIG [" +
                                (context != null ? context.getClass().getName() : "NULL") + "]" +
                                "  URL [" + url + "]");
                    }
                }

                // With no "://" in the url, ix is -1 and the substring calls throw, which surfaces
                // as an IOException from the catch below.
                int ix = url.indexOf("://");
                Loader loader = new Loader(context);

                // Same scheme-to-class derivation, but the constructor takes the properties as a
                // third argument.
                loader.setRoot(cfg = (Config) Class.forName("id.co.zenlabex.config." +
                        url.substring(0, ix) + ".Config" + url.substring(0, 1).toUpperCase() + url.substring(1, ix)).getConstructor(new Class[]{
                        Loader.class,
                        String.class,
                        Properties.class
                }).newInstance(new Object[]{
                        loader,
                        url.substring(ix + 3),
                        props
                }));
                configs.put(url, new SoftReference<Config>(cfg));
            }
            cfg.used();

            long old = System.currentTimeMillis() - (60 * 60 * 1000);
            Iterator<SoftReference<Config>> itr = configs.values().iterator();
            while (itr.hasNext()) {
                Config c = itr.next().get();

                if (c == null) {
                    itr.remove();
                } else {
                    if (c.loader.lastUsed < old) {
                        c.destroy();
                        itr.remove();
                    } else {
                        if (c.loader.timestamp < c.getTimestamp()) {
                            c.destroy();
                            itr.remove();
                        }
                    }
                }
            }
            return cfg;
        } catch (Exception ex) {
            throw new IOException("Error loading [" + url + "] " + ex.getMessage(), ex);
        }
    }

    /**
     * Per-root load state: one Loader is created for each config load, and the root config plus
     * any children built through createConfig share it.
     */
    public static class Loader {

        protected Object        context;
        /**
         * Set at load time in setRoot and compared against the one-hour cutoff during the cache
         * sweep; -1 forces a reload.
         */
        protected long          lastUsed;
        /**
         * Source timestamp seen at load; a later value from getTimestamp marks the config
         * outdated.
         */
        protected long          timestamp;
        /**
         * Scratch values shared by everything loaded under this loader, e.g. codecs cache the
         * mapping-script text here so it is read once.
         */
        protected Map<String,Object> params = new HashMap<String,Object>();
        protected List<LoaderListener> listeners = new LinkedList<LoaderListener>();
        private Config root;
        private GroovyClassLoader gcl;
        
        public Loader(Object context) {
            this.context = context;
            // Groovy classes compiled through this loader resolve against the class loader that
            // loaded Loader.
            gcl = new GroovyClassLoader( getClass().getClassLoader() );
        }
    
        /**
         * Must be called once the root exists, since it captures the root's timestamp and starts
         * the last-use clock.
         */
        protected void setRoot(Config root) {
            this.root = root;
            timestamp = root.getTimestamp();
            lastUsed = System.currentTimeMillis();
        }
    
        public Config createConfig(Config owner, Element element, String url)
                throws IllegalArgumentException, SecurityException,
                InstantiationException, IllegalAccessException,
                InvocationTargetException, NoSuchMethodException {
            // Builds a child of the same concrete class as its owner by reflection, requiring a
            // (Config, Element, String) constructor on that class.
            return  (Config)owner.getClass().getConstructor(new Class[]{
                    Config.class,
                    Element.class,
                    String.class
            }).newInstance(new Object[]{
                    owner,
                    element,
                    url
            });
        }
    
        public Config getRoot() {
            return root;
        }
        
        public GroovyClassLoader getGCL() {
            return gcl;
        }
        
        public Object getParam(String key) {
            return params.get(key);
        }
        
        public void setParam(String key, Object value) {
            params.put(key, value);
        }
    
        public void addListener(LoaderListener listener) {
            listeners.add(listener);
        }
        /**
         * Clears this loader's params and listeners, but also empties the static cache shared by
         * every loader, after notifying each listener in insertion order.
         */
        public void destory() {
            params.clear();
            configs.clear();
            for(LoaderListener listener:listeners) {
                listener.destroy();
            }
            listeners.clear();
        }
    }

    /**
     * Callback registered through addListener and invoked when its loader is destroyed.
     */
    public interface LoaderListener {
        public void destroy();
    }
}
