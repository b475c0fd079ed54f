package id.co.zenlabex.config;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbOutputTerminal;

import groovy.lang.GroovyInterceptable;
import groovy.lang.MetaClass;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Declared abstract but holds static helpers, so the one instance method, xpath, can only be
 * called on an instance of a subclass.
 */
public abstract class UtilMQ {

	/**
	 * Shared logger; failures while dumping or walking paths are logged here as warnings before
	 * being swallowed or rethrown.
	 */
	static Logger log = Logger.getLogger(UtilMQ.class);
	static Set<String> allowedHeaders = new HashSet<String>();
	static {
		allowedHeaders.add("");
	}

	/**
	 * Encodes l bytes of b starting at offset p using the IBM XML crypto Base64 helper.
	 */
	public static String base64Encode(byte[] b, int p, int l) {
		return com.ibm.xml.crypto.util.Base64.encode(b, p, l);
	}

	public static byte[] base64Decode(String str) {
		return com.ibm.xml.crypto.util.Base64.decode(str);
	}

	/**
	 * Writes one line per element (indent, optional "(namespace) ", name, then the specific type
	 * as eight hex digits) and recurses into children with three more spaces of indent.
	 */
	private static void dump(PrintWriter out, String tab, MbElement e) {
		try {
			out.append(tab);
			if (e.getNamespace().length() > 0)
				out.append("(").append(e.getNamespace()).append(") ");
			out.append(e.getName()).append("  (0x");
			String st = Integer.toHexString(e.getSpecificType());
			// Left-pads the hex type to eight digits, e.g. 255 gives "ff", then "00000000ff", and
			// the last eight characters "000000ff" are kept.
			if (st.length() < 8) {
				st = "00000000" + st;
				st = st.substring(st.length() - 8);
			}
			out.append(st).append(")");
			MbElement esec;
			// The "secure__" lookup may throw on some elements; a failure is treated as "not
			// secure" so the dump carries on.
			try {
				esec = e.getFirstElementByPath("secure__");
			} catch (Exception ex) {
				esec = null;
			}
			// An element whose "secure__" child reads TRUE in any letter case prints a
			// placeholder, and neither its value nor its subtree is written.
			if (esec != null && "TRUE".equalsIgnoreCase(esec.getValueAsString())) {
				out.println(" = [*********]");
			} else {
				// Only value-bearing element types print " = value"; plain folders print just the
				// name before their children.
				if ((e.getType() == MbElement.TYPE_VALUE) || (e.getType() == MbElement.TYPE_NAME_VALUE)) {
					out.append(" = ").append(Util.dumpBean(e.getValue()));
				}
				MbElement c = e.getFirstChild();
				if (c != null) {
					out.println();
					for (; c != null; c = c.getNextSibling()) {
						dump(out, tab + "   ", c);
					}
				} else {
					out.println();
				}
			}
		} catch (Exception ex) {
			// A failure here ends only this element's subtree; the caller's sibling loop catches
			// nothing and simply moves on to the next sibling.
			log.warn(ex.getMessage() + " -- " + out.toString(), ex);
		}
	}

	/**
	 * Starts at the message root with no indent; the caller owns the writer and must flush or
	 * close it.
	 */
	public static void dump(PrintWriter out, MbMessage e) {
		try {
			dump(out, "", e.getRootElement());
		} catch (Exception ex) {
			log.warn(ex.getMessage() + " -- " + out.toString(), ex);
		}
	}

	public static void dump(PrintWriter out, MbElement e) {
		try {
			dump(out, "", e);
		} catch (Exception ex) {
			log.warn(ex.getMessage() + " -- " + out.toString(), ex);
		}
	}

	/**
	 * Returns the dump as a string; an unsupported type, or a null argument that fails on
	 * getClass, is logged and yields whatever was written, here an empty string.
	 */
	public static String dump(Object e) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		try {
			if (e instanceof MbElement) {
				dump(out, "", (MbElement) e);
			} else if (e instanceof MbMessage) {
				dump(out, "", ((MbMessage) e).getRootElement());
			} else {
				throw new Exception("Object '" + e.getClass().getName() + " is not supported.");
			}
		} catch (Exception ex) {
			log.warn(ex.getMessage() + " -- " + out.toString(), ex);
		}
		// Closing the PrintWriter flushes it into the StringWriter before the text is read.
		out.close();
		return sw.toString();
	}

	/**
	 * The path is evaluated as XPath under mr. With exactly one match, that element is updated in
	 * place; with zero or several, a new NAME_VALUE child literally named path is appended. A null
	 * value on a match only logs a warning and leaves the element as it was.
	 */
	public static MbElement setMbField(MbElement mr, String path, String value) throws MbException {
		List lst = (List) mr.evaluateXPath(path);
		if (lst.size() == 1) {
			MbElement mbe = (MbElement) lst.get(0);
			if (value != null) {
				boolean safe = true;
				int len = value.length();
				// Stops at the first character outside 32..126, which decides whether the value
				// needs escaping.
				for (int i = 0; safe && i < len; i++) {
					char ch = value.charAt(i);
					if ("[]".indexOf(ch) >= 0)
						continue;
					if (ch < 32 || ch >= 127) {
						safe = false;
					}
				}
				if (safe) {
					mbe.setValue(value);
				} else {
					StringBuffer sb = new StringBuffer();
					int digit;
					for (int i = 0; i < len; i++) {
						char ch = value.charAt(i);
						if ((ch >= 32) && (ch < 127) && (ch != '\\'))
							sb.append(ch);
						else {
							// The high byte comes from String.format and the low byte is built as
							// two hex digits by hand; for 'é' (0xE9): ch>>8 is 0 giving "00",
							// (0xE9/16)&0xf is 14 giving 'E', and 0xE9&0xf is 9 giving '9'.
							sb.append("\\u").append(String.format("%02X", ch >> 8));
							digit = (ch / 16) & 0xf;
							sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
							digit = ch & 0xf;
							sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
						}
					}
					mbe.setValue(sb.toString());
					// Creates the "escape" flag child if it is missing; readers test only for its
					// presence.
					getMbFolder(mbe, "escape", true, 50331904).setValue("true");
				}
			} else
				log.warn("SET VALUE NULL");
			return mbe;
		}
		return mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, path, value);
	}

	/**
	 * Byte array variant: same single-match rule, with no escaping or flags.
	 */
	public static MbElement setMbField(MbElement mr, String path, byte[] value) throws MbException {
		List lst = (List) mr.evaluateXPath(path);
		if (lst.size() == 1) {
			MbElement mbe = (MbElement) lst.get(0);
			if (value != null) {
				mbe.setValue(value);
			} else
				log.warn("SET VALUE NULL");
			return mbe;
		}
		return mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, path, value);
	}

	/**
	 * Strings are routed to the escaping overload. On a single match, a MaskedString is stored
	 * encrypted with a "masked" flag, and any other non-null type throws. When there is not
	 * exactly one match, the value goes unchanged to createElementAsLastChild.
	 */
	public static MbElement setMbField(MbElement mr, String path, Object value) throws MbException {
		if (value instanceof String)
			return setMbField(mr, path, (String) value);
		List lst = (List) mr.evaluateXPath(path);
		if (lst.size() == 1) {
			MbElement mbe = (MbElement) lst.get(0);
			if (value instanceof MaskedString) {
				mbe.setValue(((MaskedString) value).encrypt());
				// The three-argument getMbFolder creates the flag child when it is missing.
				getMbFolder(mbe, "masked", 50331904).setValue("true");
			} else if (value != null)
				throw new RuntimeException("Value type '" + value.getClass().getName() + "' is not supportd.");
			else
				log.warn("SET VALUE NULL");
			return mbe;
		}
		return mr.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, path, value);
	}

	/**
	 * Unwraps MbElementWrap, then writes through setMbField; checked MbExceptions are wrapped in
	 * RuntimeException and runtime exceptions pass through unchanged. A null or non-element obj
	 * ends in the final throw, and a null obj fails there with NullPointerException.
	 */
	public static void setValue(Object obj, String key, Object value) {
		if (obj instanceof MbElementWrap)
			obj = ((MbElementWrap) obj).mb();
		if (obj instanceof MbElement) {
			try {
				setMbField((MbElement) obj, key, value);
				return;
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		throw new RuntimeException("Object '" + obj.getClass().getName() + " not supported [key:" + key + "]  [value:" + Util.dumpBean(value) + "].\n" + Util.dumpBean(obj));
	}

	/**
	 * A key starting with "!" is looked up from obj's parent, so "!x" reads a sibling named x. The
	 * lookup never creates anything; a missing path returns null, and a found element is decoded
	 * through getValue(MbElement).
	 */
	public static Object getValue(Object obj, String key) {
		if (obj instanceof MbElementWrap)
			obj = ((MbElementWrap) obj).mb();
		if (obj instanceof MbElement) {
			try {
				MbElement mb = (MbElement) obj;
				MbElement mbe;
				if (key.startsWith("!"))
					mbe = getMbFolder(mb.getParent(), key.substring(1), false);
				else
					mbe = getMbFolder(mb, key, false);
				if (mbe == null)
					return null;
				return getValue(mbe);
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		throw new RuntimeException("Object '" + obj.getClass().getName() + " not supported [key:" + key + "].\n" + Util.dumpBean(obj));
	}

	/**
	 * Non-string results, such as a MaskedString, are turned into text through their toString.
	 */
	public static String getValueString(Object obj, String key) {
		Object v = getValue(obj, key);
		if (v instanceof String)
			return (String) v;
		if (v == null)
			return null;
		return v.toString();
	}

	/**
	 * Sets the namespace on every XPath match; with no match nothing changes.
	 */
	public static void setMbNamespace(MbElement mr, String path, String value) throws MbException {
		List lst = (List) mr.evaluateXPath(path);
		Iterator itr = lst.iterator();
		while (itr.hasNext()) {
			MbElement m = (MbElement) itr.next();
			m.setNamespace(value);
		}
	}

	/**
	 * Missing segments are created as TYPE_NAME folders.
	 */
	public static MbElement getMbFolder(MbElement mr, String path) throws MbException {
		return getMbFolder(mr, path, true, MbElement.TYPE_NAME);
	}

	public static MbElement getMbFolder(MbElement mr, String path, int type) throws MbException {
		return getMbFolder(mr, path, true, type);
	}

	public static MbElement getMbFolder(MbElement mr, String path, boolean create) throws MbException {
		return getMbFolder(mr, path, create, MbElement.TYPE_NAME);
	}

	/**
	 * The path is split on "/" and each segment is looked up one level at a time. With create
	 * true, missing segments are added with the given type. With create false, a missing
	 * segment returns null.
	 */
	public static MbElement getMbFolder(MbElement mr, String path, boolean create, int type) throws MbException {
		// "a/b/c" gives three steps, each resolved under the element found by the step before;
		// e.g. if only "a" exists and create is true, "b" is appended under a and "c" under the
		// new b.
		String[] idx = path.split("/");
		MbElement mbe;
		int len = idx.length;
		for (int i = 0; i < len; i++) {
			try {
				// Each segment is passed to getFirstElementByPath, so it is resolved there as a
				// path relative to the current element.
				mbe = mr.getFirstElementByPath(idx[i]);
				if (mbe == null) {
					if (create)
						mr = mr.createElementAsLastChild(type, idx[i], null);
					else
						return null;
				} else
					mr = mbe;
			} catch (RuntimeException ex) {
				// Logs the failing segment and the current element, then rethrows the same
				// exception.
				log.warn("ERROR: " + ex.getMessage() + "   [" + idx[i] + "] " + ex.getMessage() + "\n" + Util.dumpBean(mr), ex);
				throw ex;
			} catch (MbException ex) {
				log.warn("ERROR: " + ex.getMessage() + "   [" + idx[i] + "] " + ex.getMessage() + "\n" + Util.dumpBean(mr), ex);
				throw ex;
			}
		}
		return mr;
	}

	/**
	 * Adds exactly one entry for src to msg: Object[]{type, name, value, children}. The children
	 * list is built depth-first and stays null for leaf elements.
	 */
	public static void convertMb(List<Object> msg, MbElement src) throws MbException {
		List<Object> l = null;
		MbElement mc = src.getFirstChild();
		if (mc != null) {
			l = new LinkedList<Object>();
			do {
				convertMb(l, mc);
				mc = mc.getNextSibling();
			} while (mc != null);
			msg.add(new Object[] { src.getType(), src.getName(), src.getValue(), l });
		} else { // escape and masked flags are stored with the flag element type
			if ("escape".equals(src.getName()) || "masked".equals(src.getName()))
				msg.add(new Object[] { 50331904, src.getName(), src.getValue(), l });
			else
				msg.add(new Object[] { src.getType(), src.getName(), src.getValue(), l });
		}
	}

	/**
	 * Reverse of the list form: each entry becomes a new last child of dest, and a non-null
	 * children list recurses under it. Feeding this the list filled by convertMb(list, src)
	 * therefore recreates src under dest.
	 */
	public static void convertMb(MbElement dest, List<Object> src) throws MbException {
		Iterator<Object> itr = src.iterator();
		while (itr.hasNext()) {
			Object[] m = (Object[]) itr.next();
			MbElement de = dest.createElementAsLastChild((Integer) m[0], (String) m[1], m[2]);
			if (m[3] != null) {
				convertMb(de, (List<Object>) m[3]);
			}
		}
	}

	/**
	 * Copies src itself as a new last child of dest, then descends depth levels; depth 0 copies
	 * src alone, and depth 1 adds its direct children.
	 */
	public static void copyMbMessage(MbElement dest, MbElement src, int depth) throws MbException {
		MbElement de = dest.createElementAsLastChild(src.getType(), src.getName(), src.getValue());
		if (depth > 0) {
			MbElement mc = src.getFirstChild();
			while (mc != null) {
				copyMbMessage(de, mc, depth - 1);
				mc = mc.getNextSibling();
			}
		}
	}

	/**
	 * Copies src's children, not src itself, each with its full subtree through copyElementTree.
	 */
	public static void copyMbMessage(MbElement dest, MbElement src) throws MbException {
		MbElement mc = src.getFirstChild();
		while (mc != null) {
			MbElement de = dest.createElementAsLastChild(mc.getType(), mc.getName(), mc.getValue());
			de.copyElementTree(mc);
			mc = mc.getNextSibling();
		}
	}

	/**
	 * Returns a LinkedHashMap so header entries come first, in tree order.
	 */
	public static Map<String, Object> convertMb2Map(MbMessage mbm) throws MbException {
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		convertMb2Map(mbm, msg);
		return msg;
	}

	/**
	 * Unescapes first, then decrypts, which is the reverse of the writers' order of encrypting and
	 * then escaping. The result is a MaskedString when "masked" is present, otherwise a String.
	 */
	public static Object getValue(MbElement mb) throws MbException {
		if (mb == null) return null;
		String v;
		if (mb.getFirstElementByPath("escape") != null)
			v = Util.unescape(mb.getValueAsString());
		else
			v = mb.getValueAsString();

		if (mb.getFirstElementByPath("masked") != null) {
			return MaskedString.decrypt(v);
		} else
			return v;
	}

	/**
	 * Same decoding as getValue, but a masked value is returned as its plain string through
	 * getValue().
	 */
	public static String getStringValue(MbElement mb) throws MbException {
		if (mb == null) return null;

		String v;
		if (mb.getFirstElementByPath("escape") != null)
			v = Util.unescape(mb.getValueAsString());
		else
			v = mb.getValueAsString();

		if (mb.getFirstElementByPath("masked") != null) {
			return MaskedString.decrypt(v).getValue();
		} else
			return v;
	}

	/**
	 * Children of m other than "body" and "CorrelId" become "!name" entries, and the children of
	 * the last "body" folder become plain entries. A repeated name overwrites the earlier entry.
	 */
	public static void convertData2Map(MbElement m, Map<String, Object> msg) throws MbException {
		try {
			MbElement mc = m.getFirstChild();
			MbElement mb = null;
			for (; mc != null; mc = mc.getNextSibling()) {
				String k = mc.getName();
				if ("body".equals(k))
					mb = mc.getFirstChild();
				else if (k != null && !"CorrelId".equals(k)) {
					msg.put("!" + k, getValue(mc));
				}
			}
			for (; mb != null; mb = mb.getNextSibling()) {
				String k = mb.getName();
				if (k != null)
					msg.put(k, getValue(mb));
			}
			for (; mb != null; mb = mb.getNextSibling()) {
				String k = mb.getName();
				if (k != null)
					msg.put(k, getValue(mb));
			}
		} catch (MbException ex) {
			log.error(ex.getMessage(), ex);
			log.info("MESSAGE:\n" + Util.dumpBean(m));
			throw ex;
		}
	}

	/**
	 * Header keys "!replyToQ", "!replyToQMgr" and "!CorrelId" come from MQMD when present; then
	 * the top data element's non-body children and body children are read as in convertData2Map.
	 */
	public static void convertMb2Map(MbMessage mbm, Map<String, Object> msg) throws MbException {
		try {
			MbElement mre = mbm.getRootElement();
			// The root's last child is the body folder; its last child is the top-level data
			// element that holds the header fields and body.
			MbElement m = mre.getLastChild().getLastChild();
			MbElement mqmd = mre.getFirstElementByPath("MQMD");
			MbElement mbf = (mqmd != null) ? mqmd.getFirstElementByPath("ReplyToQ") : null;
			if (mbf != null && mbf.getValueAsString() != null) {
				msg.put("!replyToQ", mbf.getValueAsString());
			}
			mbf = (mqmd != null) ? mqmd.getFirstElementByPath("ReplyToQMgr") : null;
			if (mbf != null && mbf.getValueAsString() != null) {
				msg.put("!replyToQMgr", mbf.getValueAsString());
			}
			mbf = (mqmd != null) ? mqmd.getFirstElementByPath("CorrelId") : null;
			if (mbf != null) {
				Object v = mbf.getValue();
				if (v instanceof byte[]) {
					// A byte array CorrelId is turned into a string with Util.getString; any other
					// non-null value is turned into one with toString.
					msg.put("!CorrelId", Util.getString((byte[]) v));
				} else if (v != null)
					msg.put("!CorrelId", v.toString());
			}
			MbElement mc = m.getFirstChild();
			MbElement mb = null;
			for (; mc != null; mc = mc.getNextSibling()) {
				String k = mc.getName();
				if ("body".equals(k))
					mb = mc.getFirstChild();
				else if (k != null && !"CorrelId".equals(k)) {
					msg.put("!" + k, getValue(mc));
				}
			}
			for (; mb != null; mb = mb.getNextSibling()) {
				String k = mb.getName();
				if (k != null)
					msg.put(k, getValue(mb));
			}
		} catch (MbException ex) {
			log.error(ex.getMessage(), ex);
			// On failure the raw message bitstream is logged as text before the exception is
			// rethrown.
			log.info("MESSAGE:\n" + Util.getString(mbm.getBuffer()));
			throw ex;
		}
	}

	/**
	 * Writes each non-"!" entry that has a non-null value as a NAME_VALUE child of e. MaskedString
	 * values are encrypted first and BinaryValue values are read through getValue, and both may
	 * gain flag children.
	 */
	private static void convertMap2Mb(Map<String, Object> msg, MbElement e) throws MbException {
		Iterator<Map.Entry<String, Object>> itr = msg.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Object> me = itr.next();
			String k = me.getKey();
			Object v = me.getValue();
			String str;
			if (v instanceof String)
				str = (String) v;
			else if (v instanceof MaskedString)
				str = ((MaskedString) v).encrypt();
			else if (v instanceof BinaryValue)
				str = ((BinaryValue) v).getValue();
			else if (v != null)
				str = v.toString();
			else
				str = null;

			// "!" entries are header fields, handled by the public overload; null values are
			// skipped, so no empty element is created.
			if (k.startsWith("!") || str == null)
				continue;
			boolean safe = true;
			int len = str.length();
			for (int i = 0; safe && i < len; i++) {
				char ch = str.charAt(i);
				if (ch < 32 || ch >= 127) {
					safe = false;
				}
			}
			if (safe) {
				MbElement ec = e.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, k, str);
				if (v instanceof MaskedString)
					getMbFolder(ec, "masked", true, 50331904).setValue("true");
			} else {
				StringBuffer sb = new StringBuffer();
				int digit;
				for (int i = 0; i < len; i++) {
					char ch = str.charAt(i);
					if ((ch >= 32) && (ch < 127) && (ch != '\\'))
						sb.append(ch);
					else {
						sb.append("\\u").append(String.format("%02X", ch >> 8));
						digit = (ch / 16) & 0xf;
						sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
						digit = ch & 0xf;
						sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
					}
				}
				MbElement ec = e.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, k, sb.toString());
				getMbFolder(ec, "escape", true, 50331904).setValue("true");
				if (v instanceof MaskedString)
					getMbFolder(ec, "masked", true, 50331904).setValue("true");
				else if (v instanceof BinaryValue)
					getMbFolder(ec, "binary", true, 50331904).setValue(Util.base64Encode(((BinaryValue) v).toByteArray()));

			}
		}

	}

	/**
	 * Returns the existing MQMD or creates one just after a leading Properties folder, or else as
	 * the root's first child. The root must have at least one child, or getFirstChild() returns
	 * null.
	 */
	public static MbElement getMQMD(MbMessage msg) throws MbException {
		MbElement mre = msg.getRootElement();
		MbElement mqmd = mre.getFirstElementByPath("MQMD");
		if (mqmd != null)
			return mqmd;
		if (mre.getFirstChild().getName().equals("Properties")) {
			mqmd = mre.getFirstChild().createElementAfter(MbElement.TYPE_NAME, "MQMD", null);
		} else {
			mqmd = mre.createElementAsFirstChild(MbElement.TYPE_NAME, "MQMD", null);
		}
		return mqmd;
	}

	/**
	 * Reverse of convertMb2Map: "!" keys go to the header folder or MQMD, "!request" to a request
	 * folder, and all other keys to the body folder.
	 */
	public static void convertMap2Mb(Map<String, Object> msg, MbMessage m) throws MbException {
		MbElement mre = m.getRootElement();
		MbElement mr = mre.getLastChild().getLastChild();
		String reqid = (String) msg.get("!CorrelId");
		if (reqid != null) {
			// Any byte outside 32..127 marks the id as binary; Java bytes are signed, so bytes of
			// 128 and above read as negative and also count, e.g. 0xC3 is -61.
			byte[] b = Util.getBytes(reqid);
			boolean binary = false;
			int len = b.length;
			for (int i = 0; i < len; i++) {
				if (b[i] < 32 || b[i] > 127) {
					binary = true;
				}
			}
			reqid = binary ? Util.base64Encode(b) : reqid;
			// CorrelId is written once here, before the loop, which is why the loop skips that
			// key.
			setMbField(mr, "CorrelId", reqid);
		}
		Iterator<Map.Entry<String, Object>> itr = msg.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Object> me = itr.next();
			String k = me.getKey();
			Object v = me.getValue();
			if (k.equals("!replyToQ")) {
				// Reply-to fields go into MQMD, which getMQMD creates on demand.
				setMbField(getMQMD(m), "ReplyToQ", (String) v);
			} else if (k.equals("!replyToQMgr")) {
				setMbField(getMQMD(m), "ReplyToQMgr", (String) v);
			} else if (k.equals("!CorrelId")) {
				// already written above
			} else if (k.startsWith("!")) {
				// Other "!" keys become header fields; values that are neither String nor
				// MaskedString are ignored.
				if (v instanceof String)
					setMbField(mr, k.substring(1), (String) v);
				else if (v instanceof MaskedString)
					getMbFolder(setMbField(mr, k.substring(1), ((MaskedString) v).encrypt()), "masked", 50331904).setValue("true");
			}
		}
		// "!request" must be a Map, otherwise the cast throws ClassCastException; its own "!" keys
		// are skipped by the private writer.
		Map<String, Object> request = (Map<String, Object>) msg.get("!request");
		if (request != null) {
			MbElement mb = mr.getFirstElementByPath("request");
			if (mb == null)
				mb = mr.createElementAsLastChild(MbElement.TYPE_NAME, "request", null);
			convertMap2Mb(request, mb);
		}
		// createElementAsLastChild always appends, so body entries are added next to any existing
		// children of the same name rather than replacing them.
		MbElement mb = mr.getFirstElementByPath("body");
		if (mb == null)
			mb = mr.createElementAsLastChild(MbElement.TYPE_NAME, "body", null);
		convertMap2Mb(msg, mb);
	}

	/**
	 * A collection result yields its first item, or null if it is empty; an element gives its
	 * value string, and other XPath results such as numbers or booleans give their toString.
	 */
	public String xpath(MbElement mbe, String path) throws MbException {
		Object o = mbe.evaluateXPath(path);
		if (o instanceof Collection) {
			Iterator i = ((Collection) o).iterator();
			if (i.hasNext())
				o = i.next();
			else
				o = null;
		}
		if (o instanceof MbElement)
			return ((MbElement) o).getValueAsString();
		return (o != null) ? o.toString() : null;
	}

	/**
	 * Same as the full overload with no request list.
	 */
	public static void propagateFailure(MbNode node, String error, Throwable exception, MbMessageAssembly assembly, Map<String, Object> map) {
		propagateFailure(node, error, exception, assembly, map, null);
	}

	/**
	 * Runs only when the node has a "failure" terminal. "!" map keys go into the header folder and
	 * other keys into its "data" child. The error fields and an optional rebuilt "request" folder
	 * are added, and the copy is propagated and then cleared. Errors while filling are logged, and
	 * the message is still sent.
	 */
	public static void propagateFailure(MbNode node, String error, Throwable exception, MbMessageAssembly assembly, Map<String, Object> map, List<Object> request) {
		// Creating a new output message.
		MbMessage msg = null;
		try {
			MbOutputTerminal ot = node.getOutputTerminal("failure");
			if (ot != null) {
				msg = new MbMessage(assembly.getMessage()); // copy the old one!
				MbMessageAssembly outAssembly = new MbMessageAssembly(assembly, msg);
				try {
					if (log.isDebugEnabled())
						log.debug("MESSAGE IS: " + dump(msg));
					MbElement mr;
					// If the message lacks two levels under the root, mr is null: map fields are
					// skipped with a warning, and the error fields below fail into the inner
					// handler, so the copy goes out without them.
					try {
						mr = msg.getRootElement().getLastChild().getLastChild();
					} catch (Exception ex) {
						mr = null;
					}
					if (map != null) {
						MbElement mb = mr != null ? mr.getFirstElementByPath("data") : null;
						boolean nmb = false;
						boolean nmr = false;
						for (Map.Entry<String, Object> me : map.entrySet()) {
							String k = me.getKey();
							if (k.startsWith("!")) {
								if (mr != null)
									setMbField(mr, k.substring(1), me.getValue());
								else
									nmr = true;
							} else {
								if (mb != null)
									setMbField(mb, k, me.getValue());
								else
									nmb = true;
							}
						}
						if (nmr)
							log.warn("MR IS NULL " + Util.dumpBean(msg));
						if (nmb)
							log.warn("MB IS NULL " + Util.dumpBean(msg));
					}
					// Populating the failure fields of the propagated message
					if (error == null)
						error = exception.getMessage();
					// Epoch milliseconds, written as a string.
					setMbField(mr, "timestamp", String.valueOf(System.currentTimeMillis()));
					setMbField(mr, "error", (error != null) ? error : "NULL"); // STRING type!
					setMbField(mr, "errorDetail", Util.getStackTrace(exception)); // STRING type!
					// The list comes from convertMb(List, MbElement) and is rebuilt under a
					// "request" folder that is created if missing.
					if (request != null)
						convertMb(getMbFolder(mr, "request", true), request);
				} catch (Throwable ex) {
					Logger.getLogger(Util.class).warn(ex.getMessage(), ex);
				}
				msg.finalizeMessage(1);
				// Reached even when filling failed, because the inner catch swallows the error.
				ot.propagate(outAssembly);
			}
		} catch (Throwable ex) {
			Logger.getLogger(Util.class).warn(ex.getMessage(), ex);
		} finally {
			// Clears the copy after propagation or on any failure, once it has been created.
			if (msg != null) {
				try {
					msg.clearMessage();
				} catch (Exception ex) {
					Logger.getLogger(Util.class).warn(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Exposes a message to Groovy scripts: the property "root" gives the proxied root element and
	 * "!this" the raw message. Any other property read, any property write and any method call
	 * throws. As a GroovyInterceptable, every call made through the script goes to invokeMethod.
	 */
	public static class MbMessageWrap implements GroovyInterceptable {

		MetaClass mc;
		MbMessage mb;

		public MbMessageWrap(Object mb) {
			this.mb = (MbMessage) mb;
		}

		public MbMessage mb() {
			return mb;
		}

		public MetaClass getMetaClass() {
			return mc;
		}

		public void setMetaClass(MetaClass mc) {
			this.mc = mc;
		}

		public Object getProperty(String key) {
			try {
				if ("root".equals(key))
					return Util.proxyMe(mb.getRootElement());
				if ("!this".equals(key))
					return mb;
				throw new RuntimeException("Key '" + key + "' not supported.");
			} catch (MbException e) {
				throw new RuntimeException("Error getProperty [" + key + "] " + e.getMessage(), e);
			}
		}

		public void setProperty(String key, Object value) {
			throw new RuntimeException("Not supported [" + key + "] [" + Util.dumpBean(value) + "]");
		}

		public Object invokeMethod(String name, Object arg) {
			throw new RuntimeException("Not supported [" + name + "] [" + Util.dumpBean(arg) + "]");
		}
		public String toString() {
			return mb.toString();
		}
	}

	/**
	 * Exposes an element to Groovy scripts. The reserved properties are "!this", "!value" (decoded
	 * as getValue does), "!path" and "!number", and any other property name is looked up as a
	 * child path and wrapped through Util.proxyMe.
	 */
	public static class MbElementWrap implements GroovyInterceptable {

		MetaClass mc;
		MbElement mb;

		public MbElementWrap(Object mb) {
			this.mb = (MbElement) mb;
		}

		public MbElement mb() {
			return mb;
		}

		public MetaClass getMetaClass() {
			return mc;
		}

		public void setMetaClass(MetaClass mc) {
			this.mc = mc;
		}

		public Object getProperty(String key) {
			try {
				if ("!this".equals(key))
					return mb;
				if ("!value".equals(key)) {
					String v;
					if (mb.getFirstElementByPath("escape") != null)
						v = Util.unescape(mb.getValueAsString());
					else
						v = mb.getValueAsString();
					if (mb.getFirstElementByPath("masked") != null) {
						return MaskedString.decrypt(v);
					} else
						return v;
				}
				if ("!path".equals(key)) {
					MbElement p;
					StringBuffer sb = new StringBuffer();
					// Builds the path by prepending each ancestor's name; e.g. element b under a
					// under Root gives "Root/a/b".
					for (p = mb; p != null; p = p.getParent()) {
						if (sb.length() > 0)
							sb.insert(0, '/');
						sb.insert(0, p.getName());
					}
					return sb.toString();
				}
				if ("!number".equals(key)) {
					Object val = mb.getValue();
					// A BigDecimal is returned as it is, and other values are parsed; non-numeric
					// text throws NumberFormatException, which the handler below rethrows
					// unchanged.
					if (val instanceof BigDecimal)
						return val;
					else if (val instanceof String)
						return new BigDecimal((String) val);
					else if (val != null)
						return new BigDecimal(val.toString());
					else
						return null;
				}
				return Util.proxyMe(mb.getFirstElementByPath(key));
			} catch (MbException e) {
				throw new RuntimeException("Error getProperty [" + key + "] " + e.getMessage(), e);
			} catch (RuntimeException e) {
				// Prefixes the inner key onto nested errors; 19 is the length of "Error
				// getProperty [". E.g. message "Error getProperty [x] boom" with key y becomes
				// "Error getProperty [x/y] Error getProperty [x] boom".
				String msg = e.getMessage();
				if (msg != null) {
					if (msg.startsWith("Error getProperty [")) {
						int iy = msg.indexOf(']', 19);
						if (iy > 0)
							throw new RuntimeException("Error getProperty [" + msg.substring(19, iy) + "/" + key + "] " + e.getMessage(), e);
					}
				}
				throw e;
			}
		}

		/**
		 * Creates any missing folders in key as TYPE_NAME, then stores the value. Strings are
		 * escaped and flagged as in setMbField, and other types are set directly.
		 */
		public void setProperty(String key, Object value) {
			try {
				MbElement mbk = UtilMQ.getMbFolder(mb, key);
				if (value instanceof String) {
					String str = (String) value;
					boolean safe = true;
					int len = str.length();
					for (int i = 0; safe && i < len; i++) {
						char ch = str.charAt(i);
						if (ch < 32 || ch >= 127) {
							safe = false;
						}
					}
					if (safe) {
						mbk.setValue(value);
					} else {
						StringBuffer sb = new StringBuffer();
						int digit;
						for (int i = 0; i < len; i++) {
							char ch = str.charAt(i);
							if ((ch >= 32) && (ch < 127) && (ch != '\\'))
								sb.append(ch);
							else {
								sb.append("\\u").append(String.format("%02X", ch >> 8));
								digit = (ch / 16) & 0xf;
								sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
								digit = ch & 0xf;
								sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
							}
						}
						mbk.setValue(sb.toString());
						UtilMQ.getMbFolder(mbk, "escape", true, 50331904).setValue("true");
					}
				} else {
					mbk.setValue(value);
				}
			} catch (MbException e) {
				throw new RuntimeException("Error setProperty [" + key + "] with [" + Util.dumpBean(value) + "] " + e.getMessage(), e);
			}
		}

		/**
		 * xp returns the proxied XPath result, and xps returns all elements matching the path. get
		 * and getAt return the value of the first direct child whose name starts with the key,
		 * value() returns the raw value, and putAt stores like setProperty and returns null. Any
		 * other name, or a wrong argument count, throws.
		 */
		public Object invokeMethod(String name, Object arg) {
			if ("xp".equals(name)) {
				if (arg instanceof Object[] && ((Object[]) arg).length == 1) {
					String xp = (String) ((Object[]) arg)[0];
					try {
						return Util.proxyMe(mb.evaluateXPath(xp));
					} catch (MbException e) {
						throw new RuntimeException("Error xp [" + xp + "] " + e.getMessage(), e);
					}
				}
			} else if ("xps".equals(name)) {
				if (arg instanceof Object[] && ((Object[]) arg).length == 1) {
					String xp = (String) ((Object[]) arg)[0];
					try {
						return Util.proxyMe(mb.getAllElementsByPath(xp));
					} catch (MbException e) {
						throw new RuntimeException("Error xp [" + xp + "] " + e.getMessage(), e);
					}
				}
			} else if ("get".equals(name)) {
				if (arg instanceof Object[] && ((Object[]) arg).length == 1) {
					String key = (String) ((Object[]) arg)[0];
					try {
						// Prefix match, so the key "Acc" also matches a child named "Account";
						// children are tested in tree order.
						for (MbElement mbp = mb.getFirstChild(); mbp != null; mbp = mbp.getNextSibling()) {
							if (mbp.getName().startsWith(key))
								return mbp.getValue();
						}
						return null;
					} catch (MbException e) {
						throw new RuntimeException("Error get [" + key + "] " + e.getMessage(), e);
					}
				}
			} else if ("getAt".equals(name)) {
				if (arg instanceof Object[] && ((Object[]) arg).length == 1) {
					String key = (String) ((Object[]) arg)[0];
					try {
						for (MbElement mbp = mb.getFirstChild(); mbp != null; mbp = mbp.getNextSibling()) {
							if (mbp.getName().startsWith(key))
								return mbp.getValue();
						}
						return null;
					} catch (MbException e) {
						throw new RuntimeException("Error get [" + key + "] " + e.getMessage(), e);
					}
				}
			} else if ("value".equals(name)) {
				if (arg instanceof Object[] && ((Object[]) arg).length == 0) {
					try {
						return mb.getValue();
					} catch (Exception ex) {
						throw new RuntimeException("Not supported [" + name + "] [" + Util.dumpBean(arg) + "]");
					}
				}
			} else if ("putAt".equals(name)) {
				if (arg instanceof Object[] && ((Object[]) arg).length == 2) {
					String key = (String) ((Object[]) arg)[0];
					Object value = ((Object[]) arg)[1];
					try {
						MbElement mbk = UtilMQ.getMbFolder(mb, key);
						if (value instanceof String) {
							String str = (String) value;
							boolean safe = true;
							int len = str.length();
							for (int i = 0; safe && i < len; i++) {
								char ch = str.charAt(i);
								if (ch < 32 || ch >= 127) {
									safe = false;
								}
							}
							if (safe) {
								mbk.setValue(value);
							} else {
								StringBuffer sb = new StringBuffer();
								int digit;
								for (int i = 0; i < len; i++) {
									char ch = str.charAt(i);
									if ((ch >= 32) && (ch < 127) && (ch != '\\'))
										sb.append(ch);
									else {
										sb.append("\\u").append(String.format("%02X", ch >> 8));
										digit = (ch / 16) & 0xf;
										sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
										digit = ch & 0xf;
										sb.append((char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
									}
								}
								mbk.setValue(sb.toString());
								UtilMQ.getMbFolder(mbk, "escape", true, 50331904).setValue("true");
							}
						} else {
							mbk.setValue(value);
						}
						return null;
					} catch (MbException e) {
						throw new RuntimeException("Error setProperty [" + key + "] with [" + Util.dumpBean(value) + "] " + e.getMessage(), e);
					}
				}
			}
			throw new RuntimeException("Not supported [" + name + "] [" + Util.dumpBean(arg) + "]");
		}

		/**
		 * Returns the element's value as a string; an MbException is wrapped in RuntimeException.
		 */
		public String toString() {
			try {
				return mb.getValueAsString();
			} catch (MbException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
}
