package id.co.zenlabex.config;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers shared by the config loader, the codex framework and the broker bridge.
 */
public abstract class Util {

    /**
     * One counter per key, kept for the life of the JVM, so every caller of the same key takes
     * the next entry in turn.
     */
    static Map<String, AtomicInteger> roundRobin = new ConcurrentHashMap<String, AtomicInteger>();

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Bytes and text convert one to one in ISO-8859-1, so binary data survives the round trip.
     */
    public static String getString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String getString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String base64Encode(byte[] b) {
        return UtilMQ.base64Encode(b, 0, b.length);
    }

    public static String base64Encode(byte[] b, int off, int len) {
        return UtilMQ.base64Encode(b, off, len);
    }

    public static byte[] base64Decode(String s) {
        return UtilMQ.base64Decode(s);
    }

    /**
     * Reverses UtilMQ's escaping, which writes each unprintable character and the backslash as
     * a backslash, "u" and four hex digits.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf("\\u") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 5 < len && s.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(sw, true));
        }
        return sw.toString();
    }

    /**
     * Where the caller stands, for logs that must show which code built a script.
     */
    public static String getLocationTrace() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] st = new Throwable().getStackTrace();
        for (int i = 1; i < st.length; i++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }

    public static String addLineNumber(String code) {
        if (code == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[] lines = code.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            sb.append(String.format("%4d: ", i + 1)).append(lines[i]).append('\n');
        }
        return sb.toString();
    }

    /**
     * Broker elements and messages are handed to scripts wrapped, so Groovy sees their children
     * as properties; everything else goes as it is.
     */
    public static Object proxyMe(Object o) {
        if (o instanceof MbElement) {
            return new UtilMQ.MbElementWrap(o);
        }
        if (o instanceof MbMessage) {
            return new UtilMQ.MbMessageWrap(o);
        }
        if (o instanceof List) {
            List<?> l = (List<?>) o;
            for (Object e : l) {
                if (e instanceof MbElement || e instanceof MbMessage) {
                    List<Object> pl = new ArrayList<Object>(l.size());
                    for (Object x : l) {
                        pl.add(proxyMe(x));
                    }
                    return pl;
                }
            }
        }
        return o;
    }

    /**
     * The entries of list in turn, one per call with the same key; null for an empty list.
     */
    public static Object roundRobin(String key, List<?> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        AtomicInteger ai = roundRobin.computeIfAbsent(key, k -> new AtomicInteger());
        return list.get(Math.floorMod(ai.getAndIncrement(), list.size()));
    }

    public static String getValueString(Object obj, String key) {
        if (obj instanceof Map) {
            Object v = ((Map<?, ?>) obj).get(key);
            return v != null ? v.toString() : null;
        }
        return UtilMQ.getValueString(obj, key);
    }

    @SuppressWarnings("unchecked")
    public static void setValue(Object obj, String key, Object value) {
        if (obj instanceof Map) {
            ((Map<String, Object>) obj).put(key, value);
        } else {
            UtilMQ.setValue(obj, key, value);
        }
    }

    /**
     * Sixteen bytes a line: offset, hex, then the printable characters.
     */
    public static String dump(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i += 16) {
            sb.append(String.format("%n%08X  ", i));
            StringBuilder txt = new StringBuilder();
            for (int j = i; j < i + 16; j++) {
                if (j < len) {
                    int c = b[off + j] & 0xff;
                    sb.append(String.format("%02X ", c));
                    txt.append(c >= 32 && c < 127 ? (char) c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(txt);
        }
        return sb.toString();
    }

    public static String dumpBean(byte[] b, int off, int len) {
        return dump(b, off, len);
    }

    /**
     * A readable rendering for logs: maps one entry a line, text in brackets so padding shows,
     * byte arrays as a hex dump and broker trees through UtilMQ. A MaskedString shows only its
     * masked form.
     */
    public static String dumpBean(Object o) {
        StringBuilder sb = new StringBuilder();
        dumpBean(sb, "", o);
        return sb.toString();
    }

    static void dumpBean(StringBuilder sb, String tab, Object o) {
        if (o instanceof Map) {
            sb.append("{");
            for (Iterator<? extends Map.Entry<?, ?>> itr = ((Map<?, ?>) o).entrySet().iterator(); itr.hasNext();) {
                Map.Entry<?, ?> me = itr.next();
                sb.append('\n').append(tab).append("  ").append(me.getKey()).append(" = ");
                dumpBean(sb, tab + "  ", me.getValue());
            }
            sb.append('\n').append(tab).append("}");
        } else if (o instanceof byte[]) {
            sb.append(dump((byte[]) o, 0, ((byte[]) o).length));
        } else if (o instanceof MbElement || o instanceof MbMessage) {
            sb.append(UtilMQ.dump(o));
        } else if (o != null && o.getClass().isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0, il = Array.getLength(o); i < il; i++) {
                l.add(Array.get(o, i));
            }
            dumpBean(sb, tab, l);
        } else if (o instanceof Iterable) {
            sb.append("(");
            for (Object e : (Iterable<?>) o) {
                sb.append('\n').append(tab).append("  ");
                dumpBean(sb, tab + "  ", e);
            }
            sb.append('\n').append(tab).append(")");
        } else {
            sb.append("[").append(o).append("]");
        }
    }
}
