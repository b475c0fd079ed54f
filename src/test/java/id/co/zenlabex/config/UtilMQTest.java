package id.co.zenlabex.config;

import static org.junit.Assert.*;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbOutputTerminal;

import groovy.lang.Binding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilMQTest {

    static final int NV = MbElement.TYPE_NAME_VALUE;

    // Root, then Properties (and MQMD if asked), then XMLNSC holding the payload folder Data.
    static MbMessage message(boolean mqmd) throws Exception {
        MbMessage m = new MbMessage();
        MbElement root = m.getRootElement();
        root.createElementAsLastChild(MbElement.TYPE_NAME, "Properties", null);
        if (mqmd)
            root.createElementAsLastChild(MbElement.TYPE_NAME, "MQMD", null);
        root.createElementAsLastChild(MbElement.TYPE_NAME, "XMLNSC", null)
                .createElementAsLastChild(MbElement.TYPE_NAME, "Data", null);
        return m;
    }

    static MbElement data(MbMessage m) throws Exception {
        return m.getRootElement().getLastChild().getLastChild();
    }

    static String value(MbElement e, String path) throws Exception {
        MbElement c = e.getFirstElementByPath(path);
        return c == null ? null : c.getValueAsString();
    }

    @Test
    public void convertsMapsToMessagesAndBack() throws Exception {
        Map<String, Object> req = new HashMap<>();
        req.put("a", "1");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("!replyToQ", "Q1");
        map.put("!replyToQMgr", "QM1");
        map.put("!CorrelId", "\u0001\u00ffid");
        map.put("!status", "00");
        map.put("!pin", new MaskedString("1234", "*"));
        map.put("!request", req);
        map.put("note", "a\tb");
        map.put("card", new MaskedString("4111", "#"));
        map.put("raw", new BinaryValue(new byte[] { 1, 2, 'A' }));
        MbMessage m = message(false);
        UtilMQ.convertMap2Mb(map, m);
        MbElement root = m.getRootElement(), d = data(m);
        assertEquals("MQMD", root.getFirstChild().getNextSibling().getName());
        assertEquals("Q1", value(root, "MQMD/ReplyToQ"));
        assertEquals("QM1", value(root, "MQMD/ReplyToQMgr"));
        assertEquals(Util.base64Encode(new byte[] { 1, (byte) 0xff, 'i', 'd' }), value(d, "CorrelId"));
        assertEquals("00", value(d, "status"));
        assertEquals("true", value(d, "pin/masked"));
        assertEquals("1", value(d, "request/a"));
        assertEquals("a\\u0009b", value(d, "body/note"));
        assertEquals("true", value(d, "body/note/escape"));
        assertEquals("true", value(d, "body/card/masked"));
        assertEquals(Util.base64Encode(new byte[] { 1, 2, 'A' }), value(d, "body/raw/binary"));

        MbMessage bare = new MbMessage();
        bare.getRootElement().createElementAsLastChild(MbElement.TYPE_NAME, "XMLNSC", null)
                .createElementAsLastChild(MbElement.TYPE_NAME, "Data", null);
        UtilMQ.convertMap2Mb(Map.of("!replyToQ", "Q2"), bare);
        assertEquals("MQMD", bare.getRootElement().getFirstChild().getName());

        root.getFirstElementByPath("MQMD").createElementAsLastChild(NV, "CorrelId", "ID1".getBytes());
        Map<String, Object> back = UtilMQ.convertMb2Map(m);
        assertEquals("Q1", back.get("!replyToQ"));
        assertEquals("QM1", back.get("!replyToQMgr"));
        assertEquals("ID1", back.get("!CorrelId"));
        assertEquals("00", back.get("!status"));
        assertEquals("1234", ((MaskedString) back.get("!pin")).getValue());
        assertEquals("a\tb", back.get("note"));
        assertEquals("4111", ((MaskedString) back.get("card")).getValue());

        Map<String, Object> plain = Map.of("!a", "x", "b", "y\u0001\u0416", "c", "z");
        MbMessage p = message(true);
        UtilMQ.convertMap2Mb(plain, p);
        assertEquals(plain, UtilMQ.convertMb2Map(p));
        Map<String, Object> fromData = new HashMap<>();
        UtilMQ.convertData2Map(data(p), fromData);
        assertEquals(plain, fromData);
    }

    @Test
    public void dumpsTypesValuesAndHidesSecureElements() throws Exception {
        MbMessage m = message(false);
        MbElement d = data(m);
        d.createElementAsLastChild(NV, "a", "1");
        d.createElementAsLastChild(0x03000100, "f", "x");
        MbElement pan = d.createElementAsLastChild(NV, "pan", "4111");
        pan.createElementAsLastChild(NV, "secure__", "TRUE");
        UtilMQ.setMbNamespace(d, "a", "urn:x");
        String expected = "Root  (0x01000000)\n"
                + "   Properties  (0x01000000)\n"
                + "   XMLNSC  (0x01000000)\n"
                + "      Data  (0x01000000)\n"
                + "         (urn:x) a  (0x03000000) = [1]\n"
                + "         f  (0x03000100) = [x]\n"
                + "         pan  (0x03000000) = [*********]\n";
        assertEquals(expected, UtilMQ.dump(m));
        assertEquals("pan  (0x03000000) = [*********]\n", UtilMQ.dump(pan));
    }

    @Test
    public void readsAndWritesFields() throws Exception {
        MbElement d = data(message(false));
        MbElement a = d.createElementAsLastChild(NV, "a", "1");
        d.createElementAsLastChild(NV, "c", "1");
        d.createElementAsLastChild(NV, "c", "2");
        assertSame(a, UtilMQ.setMbField(d, "a", "x\ny"));
        assertEquals("x\\u000Ay", a.getValueAsString());
        assertEquals("x\ny", UtilMQ.getValue(d, "a"));
        UtilMQ.setMbField(d, "b", "2");
        UtilMQ.setMbField(d, "c", "3");
        assertEquals(3, d.getAllElementsByPath("c").size());
        assertEquals("2", UtilMQ.getValue(a, "!b"));
        assertNull(UtilMQ.getValue(d, "none"));

        UtilMQ.setMbField(d, "b", (Object) new MaskedString("99", "#"));
        assertEquals("99", ((MaskedString) UtilMQ.getValue(d, "b")).getValue());
        assertEquals("##", UtilMQ.getValueString(d, "b"));
        assertEquals("x\ny", UtilMQ.getValueString(d, "a"));
        UtilMQ.setMbField(d, "a", "\u0416");
        assertEquals("\u0416", UtilMQ.getValue(d, "a"));

        UtilMQ.setValue(new UtilMQ.MbElementWrap(d), "e", "5");
        assertEquals("5", value(d, "e"));
        try {
            UtilMQ.setValue("target", "k", "v");
            fail();
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("[key:k]  [value:[v]]"));
        }

        assertNull(UtilMQ.getMbFolder(d, "x", false));
        assertNull(UtilMQ.getMbFolder(d, "x/y", false));
        MbElement y = UtilMQ.getMbFolder(d, "x/y");
        assertEquals(MbElement.TYPE_NAME, y.getType());
        assertSame(y, UtilMQ.getMbFolder(d, "x/y", false));

        UtilMQ u = new UtilMQ() {
        };
        assertEquals("5", u.xpath(d, "e"));
        assertNull(u.xpath(d, "none"));
    }

    @Test
    public void convertsToListAndCopiesTrees() throws Exception {
        MbElement d = data(message(false));
        d.createElementAsLastChild(NV, "a", "1").createElementAsLastChild(0x03000100, "escape", "true");
        d.createElementAsLastChild(MbElement.TYPE_NAME, "f", null)
                .createElementAsLastChild(NV, "g", "2").createElementAsLastChild(NV, "h", "3");
        List<Object> list = new ArrayList<>();
        UtilMQ.convertMb(list, d);
        MbElement dest = new MbMessage().getRootElement();
        UtilMQ.convertMb(dest, list);
        assertEquals(UtilMQ.dump(d), UtilMQ.dump(dest.getFirstChild()));

        dest = new MbMessage().getRootElement();
        UtilMQ.copyMbMessage(dest, d, 2);
        assertEquals("2", value(dest, "Data/f/g"));
        assertNull(dest.getFirstElementByPath("Data/f/g/h"));

        dest = new MbMessage().getRootElement();
        UtilMQ.copyMbMessage(dest, d);
        assertEquals("3", value(dest, "f/g/h"));
        assertEquals("true", value(dest, "a/escape"));
    }

    @Test
    public void propagatesFailureCopyAndLeavesInput() throws Exception {
        MbMessage in = message(true);
        data(in).createElementAsLastChild(MbElement.TYPE_NAME, "data", null);
        String before = UtilMQ.dump(in);
        List<MbMessage> sent = new ArrayList<>();
        MbOutputTerminal ot = new MbOutputTerminal() {
            public void propagate(MbMessageAssembly a) {
                sent.add(new MbMessage(a.getMessage()));
            }
        };
        MbNode node = new MbNode() {
            public MbOutputTerminal getOutputTerminal(String name) {
                return "failure".equals(name) ? ot : null;
            }
        };
        List<Object> req = new ArrayList<>();
        UtilMQ.convertMb(req, new MbMessage().getRootElement().createElementAsLastChild(NV, "q", "7"));
        MbMessageAssembly asm = new MbMessageAssembly(in);
        UtilMQ.propagateFailure(node, null, new Exception("boom"), asm,
                Map.of("!code", "05", "reason", "late"), req);
        UtilMQ.propagateFailure(new MbNode(), "x", null, asm, null);
        assertEquals(1, sent.size());
        MbElement d = data(sent.get(0));
        assertEquals("05", value(d, "code"));
        assertEquals("late", value(d, "data/reason"));
        assertTrue(Long.parseLong(value(d, "timestamp")) > 0);
        assertEquals("boom", value(d, "error"));
        assertTrue(value(d, "errorDetail").startsWith("java.lang.Exception: boom"));
        assertEquals("7", value(d, "request/q"));
        assertEquals(before, UtilMQ.dump(in));
    }

    @Test
    public void wrapsMessagesForScripts() throws Exception {
        MbMessage m = message(false);
        MbElement d = data(m);
        d.createElementAsLastChild(NV, "a", "1");
        d.createElementAsLastChild(NV, "Account", "12.5");
        Binding b = new Binding();
        b.setVariable("msg", Util.proxyMe(m));
        GShell sh = new GShell(b);
        Object r = sh.evaluate("def d = msg.root.XMLNSC.Data\n"
                + "d.b = 'x\\t\u0416y'\n"
                + "d['c/e'] = 'z'\n"
                + "d['c/f'] = '\u0416'\n"
                + "[d.a.'!value', d.b.'!value', d.a.'!path', d.Account.'!number', d.xp('a')[0].'!value',\n"
                + " d.xps('*').size(), d.get('Acc'), d['Acc'], d.a.value(), d.c.e.'!value', d.none, d.c.f.'!value']");
        assertEquals(Arrays.asList("1", "x\t\u0416y", "Root/XMLNSC/Data/a", new BigDecimal("12.5"), "1",
                4, "12.5", "12.5", "1", "z", null, "\u0416"), r);
        assertEquals("x\\u0009\\u0416y", value(d, "b"));
        assertEquals("true", value(d, "b/escape"));
        for (String bad : new String[] { "msg.other", "msg.root = 1", "msg.size()",
                "msg.root.XMLNSC.foo()", "msg.root.xp()" }) {
            try {
                sh.evaluate(bad);
                fail(bad);
            } catch (RuntimeException ex) {
                assertTrue(bad + ": " + ex.getMessage(), ex.getMessage().contains("upport"));
            }
        }
    }

    @Test
    public void base64RoundTrip() {
        String s = UtilMQ.base64Encode(new byte[] { 0, 'a', 'b', 'c' }, 1, 3);
        assertEquals("YWJj", s);
        assertArrayEquals(new byte[] { 'a', 'b', 'c' }, UtilMQ.base64Decode(s));
    }
}
