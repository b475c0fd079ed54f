/*
 * Decodes a buffer holding a run of records that share one sub-codex, flattening each record's
 * fields into the parent message under a per-record key prefix and suffix. For record N, decode
 * also stores the prefix and suffix it used under "!multicodex_prefix_N" and
 * "!multicodex_suffix_N". Encode reads those markers to split the flat message back into one
 * message per record and encodes each with the same sub-codex.
 */
package id.co.zenlabex.mbplugin.codex;

import groovy.lang.Binding;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.GShell;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MultisubcodexCodex extends BaseCodex {

  Logger log = Logger.getLogger(getClass());
  
  String subCodex;
  String subkey;
  String prefix;
  boolean prefixScripted;
  String suffix;
  boolean suffixScripted;
  
  public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
    super.init(cf, parent, config);
    this.subCodex = config.getStringValue("@codex");
    this.subkey = config.getStringValue("@subkey");
    this.prefix = config.getStringValue("@prefix");
    this.prefixScripted = prefix != null && prefix.indexOf("${") >= 0;
    this.suffix = config.getStringValue("@suffix");
    this.suffixScripted = suffix != null && suffix.indexOf("${") >= 0;
    if(log.isTraceEnabled() && logi.isTraceEnabled()) {
      log.trace("INIT [" + getFullName() + "] subCodex = [" + subCodex + "]");
      log.trace("INIT [" + getFullName() + "] subkey = [" + subkey + "]");
      log.trace("INIT [" + getFullName() + "] prefix = [" + prefix + "]");
      log.trace("INIT [" + getFullName() + "] suffix = [" + suffix + "]");
    }
  }
  
  /**
   * Decoding stops when a record fails or the position reaches the limit, and the result of the
   * last attempt is returned. A failing record therefore makes the whole call return false, even
   * when earlier records were already copied into msg.
   */
  public boolean decode(CodexContext pctx, Map<String,Object> msg, ByteBuffer buf) throws Exception {
    int p = buf.position();
    boolean res = true;
    
    // Counts repeats of each "@field" value to number its keys. With prefix "@tag" and records
    // tagged A, A, B, the prefixes are "A_", "A.1_" and "B_".
    Map<String,Integer> midx = new HashMap<String,Integer>();
    // Record number from 1, matching encode's loop. It advances even after a failed record.
    int mi = 1;
    StringBuffer multis = new StringBuffer();
    while(res && p < buf.limit()) {
      if(log.isDebugEnabled()) {
        log.debug("RES >>>> " + res + "  " + p + "  " + buf.position() + "  " + buf.limit() );
      }
      try {
        Stopwatch sw = Stopwatch.start("Codex.multisub.loadCodex.${1}", subCodex);
        Codex sc = cf.codex(subCodex);
        sw.stop();
        if(sc == null) {
          throw new Exception("Subcodex not found '" + subCodex + "'");
        }
        sw = Stopwatch.start("Codex.multisub.${1}", subCodex);
        Map<String,Object> smsg = pctx.createMessage();
        res = sc.decode(new CodexContext(pctx), smsg, buf);
        if(log.isTraceEnabled()) {
          log.trace("DECODE [" + getFullName() + "] SUBCODEX [" + sc.getFullName() + "]  [" + res+ "]  [" + Util.dumpBean(smsg) + "]");
        }
        sw.stop();
        if(res) {
          String type = (String)smsg.get("!type");
          if(type != null && type.length() > 0) {
            if(multis.length() > 0) multis.append(' ');
            multis.append(type);
          }
          sw = Stopwatch.start("Codex.multisub.keyfix.${1}", subCodex);
          // The end of the last good record; the finally block resets the buffer here, so bytes
          // from a failed record are left unread.
          p = buf.position();
          String pk;
          if(prefixScripted) {
            Binding binding = new Binding();
            binding.setVariable("pmsg", msg);
            binding.setVariable("msg", smsg);
            binding.setVariable("midx", midx);
            GShell gshell = new GShell(binding);
            // The template's result is used as the prefix as it is, with no "_" appended.
            pk = gshell.evaluate("def value = \"\"\"" + prefix + "\"\"\"; return value").toString();            
          } else if(prefix != null && prefix.length() > 0) {
            if(prefix.startsWith("@")) {
              Object o = smsg.get(prefix.substring(1));
              pk = (o != null ? o.toString() : "");
              Integer idx = midx.get(pk);
              if(idx == null) {
                midx.put(pk, 1);
                pk = pk + "_";
              } else {
                midx.put(pk, idx + 1);
                pk = pk + "." + idx + "_";
              }
            } else {
              // A fixed prefix is the same for every record, so a later record's fields overwrite
              // an earlier one's under the same keys.
              pk = prefix + "_";
            }
          } else {
            pk = "";
          }
          String sk;
          if(suffixScripted) {
            Binding binding = new Binding();
            binding.setVariable("pmsg", msg);
            binding.setVariable("msg", smsg);
            binding.setVariable("midx", midx);
            GShell gshell = new GShell(binding);
            sk = gshell.evaluate("def value = \"\"\"" + suffix + "\"\"\"; return value").toString();
          } else if(suffix != null && suffix.length() > 0) {
            if(suffix.startsWith("@")) {
              Object o = smsg.get(suffix.substring(1));
              sk = (o != null ? o.toString() : ""); 
              Integer idx = midx.get(sk);
              if(idx == null) {
                midx.put(sk, 1);
                sk = "_" + sk;
              } else {
                midx.put(sk, idx + 1);
                sk = "_" + sk + "." + idx;
              }
            } else {
              sk = "_" + suffix;
            }
          } else {
            sk = "";
          }
          // The prefix marker is written only when non-empty, but a suffix marker is always
          // written, even as an empty string, because encode stops at the first missing suffix
          // marker.
          if(pk.length() > 0) {
            msg.put("!multicodex_prefix_" + mi, pk);
          }
          if(sk.length() > 0) {
            msg.put("!multicodex_suffix_" + mi, sk);
          } else {
            msg.put("!multicodex_suffix_" + mi, "");
          }
          sw.stop();
          sw = Stopwatch.start("Codex.multisub.copymap.${1}", subCodex);
          Iterator<String> ik = smsg.keySet().iterator();
          while(ik.hasNext()) {
            String k = ik.next();
            Object v = smsg.get(k);
            if(k == null || k.equals("!raw") || k.equals("!codex")){
              continue;
            }
            // The subkey template renames each field, with the field name as id and its value as
            // val, before the prefix and suffix are added.
            if(subkey != null && subkey.length() > 0) {
              Binding binding = new Binding();
              binding.setVariable("pmsg", msg);
              binding.setVariable("msg", smsg);
              binding.setVariable("id", k);
              binding.setVariable("val", v);
              GShell gshell = new GShell(binding);
              k = gshell.evaluate("def value = \"\"\"" + subkey + "\"\"\"; return value").toString();
            }
            msg.put(pk + k + sk, v);
          }
          sw.stop();
        }
        // Written on every pass, even when the sub-codex returned false, so it holds the
        // space-separated types of the records decoded so far.
        msg.put(getName(), multis.toString());
      } catch(Exception ex) {
        res = false;
        log.warn(ex.getMessage(), ex);
      } finally {
        buf.position(p);
      }
      mi ++;
    }
    return res;
  }

  public void encode(CodexContext pctx, boolean masked, Map<String, Object> msg) throws Exception {
    String suffix;
    // Walks records from 1 until a suffix marker is missing. With prefix "A.1_" and an empty
    // suffix, key "A.1_amt" goes to the sub-message as "amt". An empty prefix and suffix match
    // every key, the marker keys included.
    for(int i = 1; (suffix = (String) msg.get("!multicodex_suffix_" + i)) != null; i ++) {
      if(log.isTraceEnabled()) {
        log.trace("ENCODE [" + getFullName() + "] SUBCODEX [" + getName() + "] [" + i + "] [" + subCodex + "]");
      }
      Codex sc = cf.codex(subCodex);
      if(sc == null) {
        throw new Exception("Subcodex not found '" + subCodex + "'");
      }
      String prefix = (String) msg.get("!multicodex_prefix_" + i);
      if(prefix == null) prefix = "";
      if(suffix == null) suffix = "";
      int pl = prefix.length();
      int sl = suffix.length();
      Map<String, Object> nmsg = pctx.createMessage();
      Iterator<Map.Entry<String,Object>> itr = msg.entrySet().iterator();
      while(itr.hasNext()) {
        Map.Entry<String,Object> me = itr.next();
        String k = me.getKey();
        if(k.startsWith(prefix) && k.endsWith(suffix)) {
          nmsg.put(k.substring(pl, k.length() - sl), me.getValue());
        }   
      }
      if(log.isTraceEnabled()) {
        log.trace("ENCODE [" + getFullName() + "] SUBCODEX [" + getName()+ "] [" + i + "]  [" + Util.dumpBean(nmsg) + "]");
      }      
      // Uses the parent context directly, while decode gives each record a new CodexContext.
      sc.encode(pctx, masked, nmsg);
    }
  }
}
