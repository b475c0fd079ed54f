/*
 * Reads and writes one text field through the inherited value accessors and charset. Decode parses
 * the length prefix when there is one, then the value bytes. Encode turns a masked, binary or
 * plain value into text, checks its byte width, then writes the prefix, the bytes and any padding.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.BinaryValue;
import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.MaskedString;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A text field: @length wide, or with @length-type "LL" or "LLL" up to @length long behind two or
 * three ASCII digits that give its length. A short value of a fixed field is padded with spaces.
 */
public class StringCodex extends BaseCodex {

	protected int length;
	protected int digits;

	@Override
	public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
		super.init(cf, parent, config);
		length = Integer.parseInt(config.getStringValue("@length").trim());
		String lengthType = config.getStringValue("@length-type", "fixed");
		// Any other @length-type, including the default "fixed", gives 0 digits, so the field is
		// read and written at exactly @length.
		digits = "LLL".equalsIgnoreCase(lengthType) ? 3 : "LL".equalsIgnoreCase(lengthType) ? 2 : 0;
	}

	@Override
	public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
		int start = buf.position();
		int len = length;
		if (digits > 0) {
			if (buf.remaining() < digits) {
				// Nothing has been consumed yet, so no rewind is needed.
				return false;
			}
			byte[] lb = new byte[digits];
			buf.get(lb);
			len = Integer.parseInt(Util.getString(lb));
			// With LL and @length 19, a prefix of 25 fails here instead of reading into the next
			// field.
			if (len > length) {
				throw new CodexException("Field [" + getFullName() + "] length " + len + " is over " + length);
			}
		}
		if (buf.remaining() < len) {
			// Rewinds over the prefix too, so a later call with more bytes starts again from the
			// digits.
			buf.position(start);
			return false;
		}
		byte[] b = new byte[len];
		buf.get(b);
		setCodexValue(ctx, msg, new String(b, charset));
		return true;
	}

	@Override
	public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception {
		Object v = getCodexValue(ctx, msg);
		String text;
		if (v instanceof MaskedString) {
			// The masked form keeps the width, so a six-character value with mask "*" is written
			// as "******".
			text = masked ? v.toString() : ((MaskedString) v).getValue();
		} else if (v instanceof BinaryValue) {
			text = ((BinaryValue) v).getValue();
		} else {
			text = v != null ? v.toString() : "";
		}
		byte[] b = text.getBytes(charset);
		// The check is in encoded bytes, so a multibyte character in the charset counts more than
		// once.
		if (b.length > length) {
			throw new CodexException("Field [" + getFullName() + "] value [" + v + "] is over " + length + " bytes");
		}
		if (digits > 0) {
			ctx.buf.put(Util.getBytes(String.format("%0" + digits + "d", b.length)));
		}
		ctx.buf.put(b);
		// Only fixed fields pad, so "AB" in a 5-wide field is written as "AB" and three spaces.
		for (int i = b.length; digits == 0 && i < length; i++) {
			ctx.buf.put((byte) ' ');
		}
	}
}
