/*
 * Exercises codexes defined in codex-features.xml and codex-lazy.xml. Each decode reads ISO-8859-1
 * bytes into a field map, and where a round trip is shown, the map is encoded back and compared
 * with the input. The cases cover repeated records, sub-codexes, scripts, masking, lazy loading of
 * definitions, and parameter and decision-tree lookups through UtilCodex.
 */
package id.co.zenlabex.mbplugin.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.MaskedString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class CodexFeaturesTest {

	static final String URL = "file://src/test/resources/codex-features.xml";

	/**
	 * A length field that hands the group its length but reports the record short.
	 */
	public static class ShortLength extends LengthCodex {
		/**
		 * Runs the normal length decode, so the length still reaches the enclosing group, then
		 * reports the record as not decoded.
		 */
		@Override
		public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
			super.decode(ctx, msg, buf);
			return false;
		}
	}

	/**
	 * ISO-8859-1 keeps one char per byte, so the test strings map to bytes unchanged; decode must
	 * return true.
	 */
	static Map<String, Object> decode(CodexFactory f, String id, CodexContext ctx, String data) throws Exception {
		Map<String, Object> m = new HashMap<>();
		assertTrue(f.getCodex(id).decode(ctx, m, ByteBuffer.wrap(data.getBytes(StandardCharsets.ISO_8859_1))));
		return m;
	}

	/**
	 * Encodes into a fresh context and requires exactly the expected bytes back.
	 */
	static void roundTrip(CodexFactory f, String id, Map<String, Object> m, String data) throws Exception {
		CodexContext ctx = new CodexContext();
		f.getCodex(id).encode(ctx, m);
		assertEquals(data, new String(ctx.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	static String unbase64(Object o) {
		return new String(Base64.getDecoder().decode(o.toString()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void repeatsRecordsSubCodexesRemainingBytesAndPartials() throws Exception {
		CodexFactory f = new CodexFactory(null, URL);
		// Decode records the sub-codex of each repetition under a "!repeatcodex_N" key ("item" for
		// the second) next to fields such as "amt_2".
		String data = "2AB03123CD024X";
		Map<String, Object> m = decode(f, "rep", new CodexContext(), data);
		assertEquals("4X", m.get("amt_2"));
		assertEquals("item", m.get("!repeatcodex_2"));
		roundTrip(f, "rep", m, data);

		data = "A11B22A33";
		// The same input is read by three layouts: "A.1_val" and "p_val_A.1" both hold the third
		// record's "33", and multi3 puts "B" under "22:KINDB".
		m = decode(f, "multi", new CodexContext(), data);
		assertEquals("33", m.get("A.1_val"));
		assertEquals("A B A", m.get("kinds"));
		roundTrip(f, "multi", m, data);
		m = decode(f, "multi2", new CodexContext(), data);
		assertEquals("33", m.get("p_val_A.1"));
		roundTrip(f, "multi2", m, data);
		assertEquals("B", decode(f, "multi3", new CodexContext(), data).get("22:KINDB"));

		// One codex reads "Tabc" into "note" but keeps all of "Wxyz" in "all", and both forms
		// encode back unchanged.
		m = decode(f, "head", new CodexContext(), "Tabc");
		assertEquals("abc", m.get("note"));
		roundTrip(f, "head", m, "Tabc");
		m = decode(f, "head", new CodexContext(), "Wxyz");
		assertEquals("Wxyz", m.get("all"));
		roundTrip(f, "head", m, "Wxyz");

		roundTrip(f, "lrec", decode(f, "lrec", new CodexContext(), "06abcXYZ"), "06abcXYZ");

		// The same bytes decode under "partial" but make "strict" return false.
		assertEquals("abc", decode(f, "partial", new CodexContext(), "03abc").get("a"));
		assertFalse(f.getCodex("strict").decode(new CodexContext(), new HashMap<>(), ByteBuffer.wrap("03abc".getBytes(StandardCharsets.ISO_8859_1))));
	}

	@Test
	public void runsScriptsAndMasks() throws Exception {
		CodexFactory f = new CodexFactory(null, URL);
		CodexContext ctx = new CodexContext();
		// Scripts leave "a" = "03" in the context's local map and compute "sum"; encoding the
		// decoded map gives "0303030303", not the input.
		Map<String, Object> m = decode(f, "calc", ctx, "030005XXXX");
		assertEquals("8", m.get("sum"));
		assertEquals("03", ctx.local.get("a"));
		roundTrip(f, "calc", m, "0303030303");

		m = decode(f, "card", new CodexContext(), "123456bob");
		// The field prints as six asterisks, while getValue keeps the digits.
		MaskedString pan = (MaskedString) m.get("pan");
		assertEquals("******/123456", pan + "/" + pan.getValue());
		roundTrip(f, "card", m, "123456bob");
		// "!maskraw" holds the base64 of the record with the card digits masked; it is read here
		// after the encode pass.
		assertEquals("******bob", unbase64(m.get("!maskraw")));

		// Decode makes the masked image only inside another group's context.
		GroupCodex card = (GroupCodex) f.getCodex("card");
		m = decode(f, "card", card.new GroupCodexContext(new CodexContext()), "123456bob");
		assertEquals("******bob", unbase64(m.get("!maskraw")));
		assertEquals("123456bob", unbase64(((MaskedString) m.get("!raw")).getValue()));
		roundTrip(f, "card", m, "123456bob");
	}

	@Test
	public void loadsOnUseAndReadsParamsAndTrees() throws Exception {
		// With codex-lazy.xml, "later" is loaded only when first asked for, and an unknown id
		// falls back to a codex named "*" or to a given default id. With codex-features.xml, the
		// same unknown id throws a CodexException naming it.
		Config c = ConfigFactory.getConfig(null, "file://src/test/resources/codex-lazy.xml");
		CodexFactory f = new CodexFactory(null, c);
		assertTrue(f.getCodexIds().contains("pre"));
		assertFalse(f.getCodexIds().contains("later"));
		assertEquals("later", f.getCodex("later").getName());
		assertTrue(f.getCodexIds().contains("later"));
		assertEquals("*", f.getCodex("nope").getName());
		assertEquals("later", f.getCodex("nope", "later").getName());
		try {
			new CodexFactory(null, URL).getCodex("nope");
			fail();
		} catch (CodexException ex) {
			assertTrue(ex.getMessage().contains("'nope'"));
		}

		Map<String, Object> msg = new HashMap<>();
		msg.put("k", "x");
		List<String> values = new ArrayList<>();
		// Repeated lookups of "n" in group "g" rotate through its two values, "one", "two x", then
		// "one" again; an unknown name or group gives the default "-", and getParamValues returns
		// both values in order.
		for (String name : new String[] {"n", "n", "n", "z"}) {
			values.add(UtilCodex.getParamValue(c, null, "g", name, "-", msg, null, null, null, 0, 0));
		}
		values.add(UtilCodex.getParamValue(c, null, "h", "n", "-", msg, null, null, null, 0, 0));
		assertEquals(Arrays.asList("one", "two x", "one", "-", "-"), values);
		assertEquals(Arrays.asList("one", "two x"), UtilCodex.getParamValues(c, null, "g", "n", msg, null, null, null, 0, 0));

		msg.put("root", "A");
		Map<String, Object> tar = new TreeMap<>();
		// With "root" = "A" and "k" = "x", the tree walk ends at "C" and puts its results into
		// tar, whose keys print sorted; with "k" = "y" it returns null.
		assertEquals("C", UtilCodex.dtree(c, null, "t", "root", msg, tar));
		assertEquals("{fee=x0, level=2}", tar.toString());
		msg.put("k", "y");
		assertNull(UtilCodex.dtree(c, null, "t", "root", msg, tar));
	}
}
