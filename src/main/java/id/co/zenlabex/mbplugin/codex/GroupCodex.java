/*
 * Decodes and encodes a group of child codecs, built from configuration, against a ByteBuffer and
 * a message map. init creates the children by class name and prepares optional encode and decode
 * mapping scripts. decode reads the non-script children, then the script children, then the decode
 * script, then any sub codecs named under "!subCodex", and records leftover bytes and the raw
 * frame under "!" keys. encode runs the scripts first, writes the fields into a GroupCodexContext,
 * puts back the leftover bytes saved by decode and runs the sub codecs; closing that context
 * copies the group's bytes into the parent buffer.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.MaskedString;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
<codex id="hello" mode="mapping">

<codex id="base-tag-0201" type="group">
	<field type="string" id="mti" mandatory="true" trim="true" length="4">
		<length type="fixed">4</length>
	</field>
	<field type="field" id="bitmap" field="64" />
	<field type="bitmap" id="bits">
		<ref>bitmap</ref>
	</field>
</codex>

<field type="string" id="mti">
	<length type="fixed">4</length>
</field>

</codex>
*/

public class GroupCodex  extends  BaseCodex {

    protected Logger log = Logger.getLogger(getClass());
	/**
	 * True only when this group has no parent codex; it gates writing the "!raw" and "!maskraw"
	 * entries.
	 */
	protected boolean raw;
	protected boolean mask;
	protected boolean allowPartial;
	/**
	 * Child codecs in the order of their field elements; decode and encode both walk them in this
	 * order.
	 */
	protected Codex[] codex;
	protected String cid;
	protected MappingScript encodeScript;
	protected MappingScript decodeScript;
	
    
    public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
        super.init(cf, parent, config);

	    Stopwatch initWatch = Stopwatch.start("CodexFactory GroupCodex init src");    
        
	     // When @src is set, the field list and cid come from that referenced config instead of
	     // this element.
	     String src = config.getStringValue("@src");
	     raw = (parent == null);
	     Boolean maskOption = config.getBooleanValue("@mask");
         if (maskOption != null) {
        	 mask = maskOption;
         } else {
        	 if (parent != null)
        		 mask = parent.isMasked();
        	 else
        		 mask = false;
         }
         allowPartial = config.getBooleanValue("@allow-partial", false);
         
	        // The mapping-script attribute is looked up once and cached as a loader parameter, so
	        // later groups sharing the loader reuse it; an absent attribute is cached as "".
	        String mappingScript = (String)config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
	        if (mappingScript == null) {
	        	config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", mappingScript = config.getStringValue("/*/attribute[@id = 'mapping-script']",""));
	        }
         
            // A blank or whitespace-only encode or decode body leaves the matching script null,
            // and the evaluation step is then skipped.
            String str = config.getStringValue("encode");
            if (str != null && str.trim().length() > 0) {
            	encodeScript = MappingScript.init(config, this, mappingScript, str);
            }
            str = config.getStringValue("decode");
            if (str != null && str.trim().length() > 0) {
            	decodeScript = MappingScript.init(config, this, mappingScript, str);
            }
         List<Config> fields;
         if (src != null) {
        	 Config cs = config.getConfig(src);
        	 fields = cs.getList("field");
        	 cid = cs.getStringValue("@id");
         } else {
        	 fields = config.getList("field");
             cid = config.getStringValue("@id");    
         }
        
         initWatch.stop();
         initWatch = Stopwatch.start("CodexFactory GroupCodex init subs");    
         
         
         
         codex = new Codex[fields.size()];
         Iterator<Config> iter = fields.iterator();
         int ix = 0;
         while (iter.hasNext()) {
        	 Config xml = iter.next();

             
             String type = xml.getStringValue("@type");

             String classname = type;
             // A type without a dot names a class in this package, for example "bitmap" gives
             // id.co.zenlabex.mbplugin.codex.BitmapCodex. A type with a dot is used as a full class
             // name.
             if (type.indexOf(".") == -1) {
                 classname = "id.co.zenlabex.mbplugin.codex." + type.substring(0,1).toUpperCase() + type.substring(1) + "Codex";
             }
             
    	    Stopwatch codexWatch = Stopwatch.start("CodexFactory GroupCodex codex [${1}] init",classname);    
             
             // Each child is created with a no-argument constructor and initialised with this
             // group as parent, which lets it inherit the mask setting.
             codex[ix] = (Codex)Class.forName(classname).newInstance();
             codex[ix].init(cf,this,xml);
             codexWatch.stop();
             ix++;
         }
         
         initWatch.stop();
         
         if (log.isTraceEnabled() && logi.isTraceEnabled()) log.trace("INIT [" + getFullName() + "] allowPartial = [" + allowPartial + "]");
     }


     
     public boolean decode(CodexContext pctx, Map<String,Object> msg, ByteBuffer buf) throws Exception {
         if (log.isDebugEnabled()) log.debug("DECODE [" + getFullName() + "]");
         
         
		        
         // start is where this group begins in buf; every failure path returns the position here
         // so the caller can try something else.
         int start = buf.position();
         // A child may call setLength on this context to declare how many bytes the rest of the
         // group takes; the loop below turns that into a buffer limit.
         GroupCodexContext ctx = new GroupCodexContext(pctx);
         try {
        	 int end = 0;
        	 if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 1");
        	 int limpos=0;
        	 try {
	             int llen = codex.length;
	             for (int i = 0; i < llen; i++) {
	            	 Codex c = codex[i];
	            	 if  (!c.isScript()) {
		                 try {
		                 	if (log.isTraceEnabled()) log.trace("DECODE [" + c.getFullName() + "] FIELD [" + c.getFullName() + "]");
		                     // A failed child aborts the group unless allowPartial is set and a
		                     // pending length is still recorded in ctx.length.
		                     if (!c.decode(ctx, msg, buf) && (!allowPartial || ctx.length == 0)) { 
		                         buf.position(start); 
		                         return false;
		                     }
		                     // Example: after a length child leaves the position at 10 with
		                     // ctx.length 20, end becomes 30; a limit below 30 fails the group,
		                     // otherwise the old limit is saved and the limit is narrowed to 30.
		                     // ctx.length is reset so the same length is not applied twice.
		                     if (ctx.length > 0) {
		                    	 end = buf.position() + ctx.length;
		                    	 if (buf.limit() < end) {
		                    		 buf.position(start);
		                    		 return false;
		                    	 }
			                     if (log.isDebugEnabled()) log.debug("BUF LIMIT [" + cid + "] " + end + "  " + buf.limit());
			                     limpos = buf.limit();
		                    	 buf.limit(end);
		                    	 ctx.length = 0;
		                     }
		                     if (end > 0 && buf.position() > end) {
		                    	 throw new Exception("Length overlimit " + buf.position() + " -- " + end);
		                     }
		                 } catch (Exception ex) {
		                     // The wrapped message names the failing child and dumps the bytes
		                     // still remaining from the current position.
		                     throw new Exception("[" + c.getFullName() + "] " + ex.getMessage() + "\nDATA [" + Util.dumpBean(buf.array(), buf.position(), buf.remaining()) + "]", ex);
		                 }
	            	 }
	             }
    	        if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 2 " + buf.position());
	        	 
	             // Script children run only after every non-script field has been read, so they
	             // see the whole decoded field set in msg.
	             llen = codex.length;
	             for (int i = 0; i < llen; i++) {
	            	 Codex c = codex[i];
	            	 if  (c.isScript()) {
		                 try {
		                 	if (log.isTraceEnabled()) log.trace("DECODE [" + c.getFullName() + "] FIELD [" + c.getFullName() + "]");
		                     if (!c.decode(ctx, msg, buf) && !allowPartial) { 
		                         buf.position(start); 
		                         return false;
		                     }
		                 } catch (Exception ex) {
		                     throw new Exception("[" + c.getFullName() + "] " + ex.getMessage(), ex);
		                 }
	            	 }
	             }
	        	 
	        
	             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 3 " + buf.position());
	             if (decodeScript != null) {
		        	 decodeScript.eval(msg, null, pctx.local, null, 0, 0);
	             }
	             
	             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 4 " + buf.position());
	             
	             int e;
	             // ed marks the end of this group's own fields, where "||" sub codecs resume; e
	             // tracks the furthest end reached by any successful sub codec.
	             int ed = e = buf.position();
	             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 5 " + buf.position());
	             
	            // This group's fid is put in front of any value already present, so a prior value
	            // "a" and fid "b" give "b ~ a".
	            if (msg.containsKey("!codex")) {
	            	msg.put("!codex", fid + " ~ " + msg.get("!codex"));
	            } else {
	            	msg.put("!codex", fid);
	            }
	            if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 6 " + buf.position());
	            
	            if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 7 " + buf.position());
	           
	            int lastPos = buf.position();
	            try {
		            // Entries are removed as they are read, so a sub codec may store a new
		            // "!subCodex" name in msg to chain another one, and the loop ends when none is
		            // left.
		            String n = (String)msg.remove("!subCodex");
		            while (n != null) {
	    	            if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 8 " + buf.position());
		            	
			            Stopwatch subWatch = Stopwatch.isDisabled() ? Stopwatch.noop() : Stopwatch.start("GroupCodex.${1}.${2}",getFullName(),n);
			            boolean b;
			            if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] SUBCODEX [" + n + "]");
			            // "||" sub codex continues after this group's fields, others decode again from the group start
			            if (n.startsWith("||")) {
				             Codex c = cf.codex(n.substring(2));
				             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 9 " + buf.position());
				             if (c != null) {
				            	 buf.position(ed);
				            	 b = c.decode(new SubCodexContext(pctx), msg, buf);
				 	             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] SUBCODEX [" + n + "] RESULT " + b + " " + buf.position());
				 	             if (b) {
				 	            	// Only a successful sub decode can move e forward; the finally
				 	            	// block below leaves the buffer at e.
				 	            	e = Math.max(e,buf.position());
				 	             }
				             } else {
				            	 log.warn("SUBCODEX [" + n + "] not found.");
				             }
				             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 10 " + buf.position());
			            } else {
				             Codex c = cf.codex(n);
				             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 13 " + buf.position());
				             if (c != null) {
				            	 buf.position(start);
				            	 b = c.decode(new SubCodexContext(pctx), msg, buf);
				 	             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] SUBCODEX [" + n + "] RESULT " + b + " " + buf.position());
				 	             if (b) {
				 	            	e = Math.max(e,buf.position());
				 	             }
				             } else {
				            	 log.warn("SUBCODEX [" + n + "] not found.");
				             }
				             if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 14 " + buf.position());
			            }
			            n = (String)msg.remove("!subCodex");
			            
			           subWatch.stop(); 
			           
			           // lastPos is raised after every sub codec, including one that returned
			           // false, and marks the end of the consumed data for the leftover check.
			           lastPos = Math.max(lastPos, buf.position());
		            }
		            if (log.isTraceEnabled()) log.trace("DECODE [" + getFullName() + "] STEP 15 " + buf.position());
	            } finally {
	            	buf.position(e);
	            }
	            
	            // end > 0 means a child declared a length, so the position jumps to that bound
	            // even when fields and sub codecs read less.
	            if (end > 0) {
	            	buf.position(end);
			            // Unread bytes are saved for encode: with start 0, end 30 and lastPos 26,
			            // "!remainingPos_" gets "26" (relative to start) and "!remaining_" gets
			            // those 4 bytes in base64.
			            if (end - lastPos > 0) {
			            	msg.put("!remainingPos_" + id, String.valueOf(lastPos - start));
			            	msg.put("!remaining_" + id, Util.base64Encode(buf.array(), lastPos, end - lastPos));
			            } else {
			            	msg.remove("!remainingPos_" + id);
			            	msg.remove("!remaining_" + id);
			            }
	            	// A SubCodexContext is not a GroupCodexContext, so this capture is skipped
	            	// when the group itself is decoded as a sub codec.
	            	if (raw && pctx instanceof GroupCodexContext) {
	            		if (mask) {
	            			msg.remove("!raw");
	            			// The message is encoded again in masked mode to produce a masked
	            			// "!raw"; if one appears it is moved to "!maskraw", and the real bytes
	            			// are stored wrapped in a MaskedString.
	            			encode(new CodexContext(), true, msg);
	            			Object raw = msg.get("!raw");
	            			if (raw != null) {
	            				msg.put("!maskraw", raw);
	            				msg.put("!raw", new MaskedString(Util.base64Encode(buf.array(), start, end - start), ""));
	            			} else {
	            				msg.put("!raw", Util.base64Encode(buf.array(), start, end - start));
	            			}
	            		} else {
	            			msg.put("!raw", Util.base64Encode(buf.array(), start, end - start));
	            		}
	            	}
	            } else {
		            // Without a declared length the raw frame runs from start to the current
		            // position.
		            if (raw && pctx instanceof GroupCodexContext) {
		            	if (mask) {
	            			msg.remove("!raw");
	            			encode(new CodexContext(), true, msg);
	            			Object raw = msg.get("!raw");
	            			if (raw != null) {
	            				msg.put("!maskraw", raw);
	            				msg.put("!raw", new MaskedString(Util.base64Encode(buf.array(), start, buf.position() - start), ""));
	            			} else {
	            				msg.put("!raw", Util.base64Encode(buf.array(), start, buf.position() - start));
	            			}
		            	} else {
		            		msg.put("!raw", Util.base64Encode(buf.array(), start, buf.position() - start));
		            	}
		            }
	            }
        	 } finally {
        		 // The limit saved when a length narrowed the buffer is restored even if decoding
        		 // threw.
        		 if (limpos > 0) {
        			 buf.limit(limpos);
        		 }
        	 }
             // For a group decoded at the top level, "!raw" is set to the plain base64 bytes from
             // start, replacing any value written above.
             if (raw && pctx.parent == null) {
        	     msg.put("!raw", Util.base64Encode(buf.array(), start, buf.position() - start));
             }
         } finally {
        	 // close also runs on the failure returns, copying whatever this context's own buffer
        	 // holds into the parent buffer.
        	 ctx.close();
         }
         
         return true;
     }
     
     /**
      * For a masked top-level group, a copy of the message is first encoded in masked mode and its
      * "!raw" is kept as "!maskraw"; the real encoding then goes into pctx.
      */
     public void encode(CodexContext pctx, Map<String,Object> msg) throws Exception {
    	 if (raw) {
	    	 if (mask) {
	    		 Map<String,Object> mmsg = pctx.createMessage(msg);
	    		 encode(new CodexContext(),true,mmsg);
		    	 msg.put("!maskraw", mmsg.get("!raw"));
			 }
    	 }
    	 encode(pctx, false, msg);
     }
    
    
    public void encode(CodexContext pctx, boolean masked, Map<String,Object> msg) throws Exception {
    	
    	try {
    
	         if (log.isDebugEnabled()) log.debug("ENCODE [" + getFullName() + "] @" + pctx.buf.position());
	         
			 // "!raw" may be a plain base64 string or a MaskedString; anything else counts as no
			 // raw bytes.
			 Object o = msg.get("!raw");
			 String raw;
			 if (o instanceof String) {
				 raw = (String)o;
			 } else {
				 if (o instanceof MaskedString) {
					 raw = ((MaskedString)o).getValue();
				 } else {
					 raw = null;
				 }
			 }
				 
	         byte[] rawb = raw != null ? Util.base64Decode(raw) : null;
	         
	         if (encodeScript != null) {
	        	 encodeScript.eval(msg, null, pctx.local, null, 0, 0);
	         }
	         
	        
	         for (int i = 0; i < codex.length; i++) {
	        	 // Script children run against the parent context before any field is written into
	        	 // the group's own buffer.
	        	 if  (codex[i].isScript()) {
	        		 codex[i].encode(pctx,masked,msg);
	        	 }
	        	 
	         }
	         
	
	         // When both raw bytes and "!useraw" are present, the stored frame is copied verbatim
	         // and no field is encoded.
	         if (rawb != null && msg.containsKey("!useraw")) {
	             if (log.isDebugEnabled()) log.debug("ENCODE USE RAW [" + Util.dumpBean(rawb) + "]");
	        	 pctx.buf.put(rawb);
	             return;
	         }
    	
	             String remaining = (String)msg.get("!remaining_" + id);
	         	 String remainingSPos = (String)msg.get("!remainingPos_" + id);
		         // Offsets in ctx.buf count from the group's first byte, which matches the
		         // start-relative "!remainingPos_" stored by decode.
		         GroupCodexContext ctx = new GroupCodexContext(pctx);
		         try {
		        	 if (log.isTraceEnabled()) {
		                 for (int i = 0; i < codex.length; i++) {
		                 	int pos = ctx.buf.position();
		                	 codex[i].encode(ctx,masked,msg);
		             		int end = ctx.buf.position();
		                    log.trace("ENCODE [" + codex[i].getFullName() + "]  " + pos + "  [" + Util.dumpBean(ctx.buf.array(), pos, end - pos) + "]");
		                 }
		        	 } else {
		                 for (int i = 0; i < codex.length; i++) {
		                	 codex[i].encode(ctx,masked,msg);
		        		 }
		        	 }
		        	 
	        		 int start;
	        		 int m = start = ctx.buf.position();
	        		 
		             if (remaining != null && remainingSPos != null) {
			        	 byte[] remainingB = remaining != null ? Util.base64Decode(remaining) : null;
			         	 int remainingPos = Integer.parseInt(remainingSPos);
			         	 
			        	 if (log.isTraceEnabled()) log.trace("IN HERE DODOL XX " + ctx.buf.position() + "    " + m + "   " + remainingPos + "   " + remainingB.length);
			        	 
		            	 // If the leftover bytes begin past the written fields they are placed at
		            	 // their old offset; otherwise only the part beyond m is written. Example:
		            	 // remainingPos 20, m 24 and 10 bytes skip the first 4 and write 6, ending
		            	 // at 30.
		            	 if (remainingPos > m) {
		            		 ctx.buf.position(remainingPos);
		            		 ctx.buf.put(remainingB);
		            	 } else {
		            		 if (remainingB.length + remainingPos - m > 0) {
		            			 ctx.buf.put(remainingB, m-remainingPos, remainingB.length+remainingPos-m);
		            		 }
		            	 }
		            	 m = Math.max(m,ctx.buf.position());
		             } else {
				            if (log.isTraceEnabled()) log.trace("IN HERE DODOL YY " + ctx.buf.position() + "    " + m);
		             }
		        	 
		        	 // Sub codecs start right after the fields, not after the restored leftover
		        	 // bytes; m keeps the furthest end written.
		        	 ctx.buf.position(start);
		        	 
		            String n = (String)msg.remove("!subCodex");
		            if (log.isTraceEnabled()) log.trace("DODOL 1 " + ctx.buf.position() + "   " + n + "   " + Util.getLocationTrace());
		            while (n != null) {
		            	 { 
				            if (log.isTraceEnabled()) log.trace("DODOL x.1 " + m + "  " + ctx.buf.position() + "   " + n + "   " + Util.getLocationTrace()); }
		            	// A "||" sub codec continues at the current position, while any other name
		            	// rewrites the group from its first byte, as in decode.
		            	if (n.startsWith("||")) {
		            		Codex c = cf.getCodex(n.substring(2));
		            		c.encode(ctx,masked,msg);
		            	} else {
			            	ctx.buf.position(0);
		            		Codex c = cf.getCodex(n);
		            		c.encode(ctx,masked,msg);
		            	}
	            		{ 
		            		if (log.isTraceEnabled()) log.trace("DODOL x.21 " + m + "  " + ctx.buf.position() + "   " + n + "   " + Util.getLocationTrace());  }
		            	m = Math.max(m,ctx.buf.position());
			            n = (String)msg.remove("!subCodex");
			            if (log.isTraceEnabled()) log.trace("DODOL 2 " + m + "  " + ctx.buf.position() + "   " + m + "   " + n + "   " + Util.getLocationTrace());
		            }
		            
		            // The buffer is left at the furthest end written, so close copies fields,
		            // leftovers and sub codec output together.
		            ctx.buf.position(m);
		         } finally {
		        	 ctx.close();
		         }
		         if (this.raw && pctx.parent == null) {
		        	 // Only when the parent context has no parent of its own is the encoded frame,
		        	 // from index 0, stored as "!raw".
		        	 msg.put("!raw", Util.base64Encode(pctx.buf.array(), 0, pctx.buf.position()));
		         }
    	} catch (CodexException cex) {
    		// The codec's full name is added to the message, so nested failures read as a path of
    		// group names.
    		throw new CodexException("Codex error " + getFullName() + ": " + cex.getMessage(), cex);
    	}
     }
     
     class GroupCodexContext extends CodexContext {
    	 /**
    	  * During decode this holds a pending length declared by a child; close overwrites it with
    	  * the number of bytes written.
    	  */
    	 protected int length = 0;
    	 protected Map<Node,String> nval;
    	 /**
    	  * When a length codec is set, close moves back to lengthPos and has it write the final
    	  * length there before the bytes are copied.
    	  */
    	 GroupLength lengthCodex;
    	 int lengthPos;

    	 
    	 public GroupCodexContext(CodexContext parent) {
    		 super(parent);
    	 }
    	 
    	 public void setLength(int length) {
    		 this.length = length;
    	 }

    	 public void close() throws Exception {
			 // Captured before the length is written, so moving the position for encodeLength does
			 // not change how many bytes are copied.
			 length = buf.position();
			 
			 if (lengthCodex != null) {
				 buf.position(lengthPos);
				 lengthCodex.encodeLength(this, length);
			 }
			 
			 parent.buf.put(buf.array(),0,length);
    		 super.close();
    	 }
     }
     
     /**
      * Marks a sub codec decode; because it is not a GroupCodexContext, a group decoded through it
      * skips the "!raw" capture in decode.
      */
     class SubCodexContext extends CodexContext {
    	 
    	 public SubCodexContext(CodexContext parent) {
    		 super(parent);
    	 }
     }

}
