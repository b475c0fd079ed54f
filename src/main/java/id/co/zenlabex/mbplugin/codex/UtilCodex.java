/*
 * Builds two lookup tables from configuration, fills them with compiled MappingScript values and
 * stores them in the config loader under fixed keys, so a later call that finds a stored table
 * returns it instead of rebuilding. Parameter scripts are grouped by group and name: getParamValue
 * evaluates one of them picked through Util.roundRobin, and getParamValues evaluates all of them.
 * Dtree entries are grouped by group and path, and dtree walks a chain through them. At each step
 * it uses the current key to find an entry, evaluates that entry's script to get the next key, and
 * writes the entry's mapped values into the target.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UtilCodex {
    static Logger log = Logger.getLogger(UtilCodex.class);

    /**
     * Each param-map node appends one compiled script under its group and name, so a repeated
     * group/name pair adds to the list in config order instead of replacing the earlier entry.
     */
    public static synchronized Map<String, Map<String, List<MappingScript>>> getParamMap(Config config, Object ctx) throws Exception {
	Map<String, Map<String, List<MappingScript>>> paramMap = (Map<String, Map<String, List<MappingScript>>>) config.getLoader().getParam("id.co.zenlabex.mbplugin.codex.UtilCodex.paramMap"); 
        if (paramMap == null) {
            paramMap = new HashMap<String, Map<String, List<MappingScript>>>();
	    String mappingScript = (String)config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
	    // The mapping-script attribute is cached in the loader under its own path with an empty
	    // default, and getDTrees shares that cached value.
	    if(mappingScript == null) {
		config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
	    }
            List<Config> lc = config.getList("/*/param-map");
            for (int i = 0, il = lc.size(); i < il; i++) {
                Config cn = lc.get(i);
                String group = cn.getStringValue("param[@id = 'group']");
                String name = cn.getStringValue("param[@id = 'name']");
                String value = cn.getStringValue("param[@id = 'value']", "");
		Map<String, List<MappingScript>> mms = paramMap.get(group);
		if(mms == null) {
		    paramMap.put(group, mms = new LinkedHashMap<String, List<MappingScript>>());
		}
		List<MappingScript> lms = mms.get(name);
		if(lms == null) {
		    mms.put(name, lms = new LinkedList<MappingScript>());
		}
		lms.add(MappingScript.initValue(config, ctx, mappingScript, value));
            }
	    config.getLoader().setParam("id.co.zenlabex.mbplugin.codex.UtilCodex.paramMap", paramMap);
        }
        return paramMap;
    }

    /**
     * Returns defaultValue if the group, the name or the round-robin pick is missing; otherwise it
     * evaluates the picked script with the caller's message, header, local, target, index and
     * size. The round-robin key joins group and name, so each pair has its own key.
     */
    public static String getParamValue(Config config, Object ctx, String group, String name, String defaultValue, Object msg, Object head, Object local, Object tar, int idx, int size) throws Exception {
	Map<String, List<MappingScript>> mms = getParamMap(config, ctx).get(group);
	if(mms == null) {
	    return defaultValue;
	}
	List<MappingScript> lms = mms.get(name);
	if(lms == null) {
	    return defaultValue;
	}
	MappingScript	ms = (MappingScript)Util.roundRobin("ParamValue." + group + "." + name, lms);
	if(ms == null) {
	    return defaultValue;
	}
	return ms.evalString(msg, head, local, tar, idx, size);
    }

    /**
     * A missing group or name gives an empty list, never null; otherwise every script for the pair
     * is evaluated in configured order.
     */
    public static List<String> getParamValues(Config config, Object ctx, String group, String name, Object msg, Object head, Object local, Object tar, int idx, int size) throws Exception {
	List<String> result = new LinkedList<String>();
	Map<String, List<MappingScript>> mms = getParamMap(config, ctx).get(group);
	if(mms == null) {
	    return result;
	}
	List<MappingScript> lms = mms.get(name);
	if(lms == null) {
	    return result;
	}
	Iterator<MappingScript>	itr = lms.iterator();
	while(itr.hasNext()) {
	    result.add(itr.next().evalString(msg, head, local, tar, idx, size));
	}
	return result;
    }
    
    /**
     * value yields the next key in a chain. mapValue keeps every raw name/value string and is
     * handed to scripts as the "dtree" parameter. map holds compiled scripts only for names whose
     * value is non-null.
     */
    static class DTreeMap {
        MappingScript value;
	Map<String, String> mapValue = new LinkedHashMap<String, String>();
        Map<String, MappingScript> map = new LinkedHashMap<String, MappingScript>();

        DTreeMap(MappingScript value) {
            this.value = value;
        }
    }

    /**
     * Uses the same build-once, store-in-loader pattern as getParamMap.
     */
    public static synchronized Map<String, Map<String, DTreeMap>> getDTrees(Config config, Object ctx) throws Exception {
        Map<String, Map<String, DTreeMap>> dtrees = (Map<String, Map<String, DTreeMap>>) config.getLoader().getParam("id.co.zenlabex.mbplugin.codex.UtilCodex.dtrees");
        if (dtrees == null) {
            dtrees = new HashMap<String, Map<String, DTreeMap>>();
	    String mappingScript = (String)config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
	    if(mappingScript == null) {
		config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']", ""));
	    }
            List<Config> dtlc = config.getList("/*/dtree-map");
            for (int i = 0, il = dtlc.size(); i < il; i++) {
                Config cn = dtlc.get(i);
                String group = cn.getStringValue("param[@id = 'group']");
                String path = cn.getStringValue("param[@id = 'path']");
                String value = cn.getStringValue("param[@id = 'value']");
                Map<String, DTreeMap> mdt = dtrees.get(group);
                if (mdt == null) {
                    dtrees.put(group, mdt = new LinkedHashMap<String, DTreeMap>());
                }
		DTreeMap dt = new DTreeMap(MappingScript.initValue(config, ctx, mappingScript, value));
                List<Config> dtvlc = cn.getList("map");
                for (int j = 0, jl = dtvlc.size(); j < jl; j++) {
                    Config cm = dtvlc.get(j);
                    // mapValue records the name even when its value is null, so scripts can see
                    // every configured name, while map below skips null values.
                    dt.mapValue.put(cm.getStringValue("param[@id = 'name']"), cm.getStringValue("param[@id = 'value']"));
		    String val = cm.getStringValue("param[@id = 'value']");
		    if(val != null) {
			dt.map.put(cm.getStringValue("param[@id = 'name']"), MappingScript.initValue(config, ctx, mappingScript, val));
		    }
                }
                // A later dtree-map node with the same group and path replaces the earlier entry.
                mdt.put(path, dt);
            }
	    config.getLoader().setParam("id.co.zenlabex.mbplugin.codex.UtilCodex.dtrees", dtrees);
        }
        return dtrees;
    }
   
    public static String dtree(Config config, Object ctx, String group, String treeRoot, Object msg, Object tar) throws Exception {
	// Same walk as the full overload, with no header object.
	return dtree(config, ctx, group, treeRoot, msg, null, tar);
    }

    /**
     * Splits the key on "||" and returns the entry for the first alternative that exists, or null
     * if none does; for example, "A||B" with only B configured returns B's entry.
     */
    public static  DTreeMap  getDTM(Map<String, DTreeMap> dtm, String key) {
	String[] ks = key.split("\\|\\|");
	for(int i = 0, il = ks.length; i < il; i++) {
	    DTreeMap dt = dtm.get(ks[i]);
	    if(dt != null) {
		return dt;
	    }
	}
	return null;
    }
    
    /**
     * Returns the last non-null key reached. If the root value is "A", A's script yields "B", and
     * B has no entry, the result is "B". If A's script yields null, the result stays "A". Any
     * failure inside the walk, including a cycle, the depth cap or a missing group, is logged and
     * gives null, but an exception from getDTrees propagates.
     */
    public static String dtree(Config config, Object ctx, String group, String treeRoot, Object msg, Object head, Object tar) throws Exception {
        Set<String> tvs = new HashSet<String>();
        Map<String, DTreeMap> dtm = getDTrees(config, ctx).get(group);
        try {
            String tval = Util.getValueString(msg, treeRoot);
            String ptval = tval;
            int recurse = 0;
            tvs.clear();
            tvs.add(tval);
            if(log.isDebugEnabled()) {
              log.debug("DTREE ROOT [" + treeRoot + "]   [" + tval + "]");
            }
	    DTreeMap dt = null;
            // recurse also serves as the index passed to scripts. A chain that reaches 100 steps
            // makes the check below throw.
            while (tval != null && (dt = getDTM(dtm, tval)) != null && recurse++ < 100) {
                if(tval != null) {
		    ptval = tval;
		}
                tval = dt.value.evalString(msg, head, null, null, recurse, 0);
                if(log.isDebugEnabled()) {
                    log.debug("DTREE ROOT [" + recurse + "]    [" + tval + "]");
                }
                // The set already holds the root value, so a chain such as A to B to A fails here.
                if (tvs.contains(tval)) {
                    throw new Exception("RECURSIVE VALUE");
                }
                tvs.add(tval);
                for (Iterator<Map.Entry<String, MappingScript>> entryItr = dt.map.entrySet().iterator(); entryItr.hasNext();) {
                    String vk = null;
                    try {
                        Map.Entry<String, MappingScript> v = entryItr.next();
                        vk = v.getKey();
                        // Each mapped script gets the entry's raw mapValue as "dtree". Non-null
                        // results are written into the target at the entry's name, so a later step
                        // can overwrite a field set by an earlier one. One failing script is only
                        // logged and the others still run.
                        Object val = v.getValue().setParam("dtree", dt.mapValue).eval(msg, head, null, null, recurse, 0);
                        if(log.isDebugEnabled()) {
                            log.debug("DTREE MAP    [" + vk + "]    [" + v.toString() + "]   [" + val + "]");
                        }
                        if (val != null) {
                            Util.setValue(tar, vk, val);
                        }
                    } catch (Exception ex) {
                        log.warn("Warning calculate dtree-map value for '" + group + "' '" + tval + "' '" + vk + "' " + ex.getMessage(), ex);
                    }
                }
            }
            if(tval != null) {
		ptval = tval;
	    }
	    if(recurse >= 100) {
		throw new Exception("RECURSE TOO DEEP");
	    }
	    return ptval;
        } catch (Exception ex) {
            log.warn("Warning calculate dtrere-map for '" + group + "' " + ex.getMessage(), ex);
            return null;
        }
    }
}
