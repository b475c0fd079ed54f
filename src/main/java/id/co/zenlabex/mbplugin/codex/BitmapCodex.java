package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * An ISO-8583 bitmap as 16 hex characters, 32 when bit 1 marks a secondary bitmap, followed by
 * the fields of the set bits in bit order. Its fields are the group's fields, each with @bit.
 * Encode sets the bits of the fields whose ids the message holds.
 */
public class BitmapCodex extends GroupCodex {

	protected Codex[] bits = new Codex[129];

	@Override
	public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
		super.init(cf, parent, config);
		// GroupCodex built the fields in config order, which is the order of this list.
		List<Config> fields = config.getList("field");
		for (int i = 0; i < codex.length; i++) {
			bits[Integer.parseInt(fields.get(i).getStringValue("@bit").trim())] = codex[i];
		}
	}

	static long mask(int bit) {
		return 1L << (63 - (bit - 1) % 64);
	}

	static boolean isSet(long[] map, int bit) {
		return (map[(bit - 1) / 64] & mask(bit)) != 0;
	}

	@Override
	public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
		int start = buf.position();
		long[] map = new long[2];
		for (int i = 0; i < (isSet(map, 1) ? 2 : 1); i++) {
			if (buf.remaining() < 16) {
				buf.position(start);
				return false;
			}
			byte[] b = new byte[16];
			buf.get(b);
			map[i] = Long.parseUnsignedLong(Util.getString(b), 16);
		}
		for (int bit = 2; bit <= 128; bit++) {
			if (isSet(map, bit)) {
				if (bits[bit] == null) {
					throw new CodexException("Bitmap [" + getFullName() + "] has no field for bit " + bit);
				}
				if (!bits[bit].decode(ctx, msg, buf)) {
					buf.position(start);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception {
		long[] map = new long[2];
		for (int bit = 2; bit <= 128; bit++) {
			if (bits[bit] != null && msg.get(bits[bit].getName()) != null) {
				map[(bit - 1) / 64] |= mask(bit);
			}
		}
		if (map[1] != 0) {
			map[0] |= mask(1);
		}
		ctx.buf.put(Util.getBytes(String.format(map[1] != 0 ? "%016X%016X" : "%016X", map[0], map[1])));
		for (int bit = 2; bit <= 128; bit++) {
			if (isSet(map, bit)) {
				bits[bit].encode(ctx, masked, msg);
			}
		}
	}
}
