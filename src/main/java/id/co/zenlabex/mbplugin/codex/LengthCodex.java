package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Util;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * @length ASCII digits giving the length of what follows them in the group. Decode hands that
 * length to the group, which then reads no further; encode leaves room, and the group's context
 * fills it in once its bytes are all written.
 */
public class LengthCodex extends BaseCodex implements GroupLength {

	protected int length;

	@Override
	public void init(CodexFactory cf, Codex parent, Config config) throws Exception {
		super.init(cf, parent, config);
		length = Integer.parseInt(config.getStringValue("@length").trim());
	}

	@Override
	public boolean decode(CodexContext ctx, Map<String, Object> msg, ByteBuffer buf) throws Exception {
		if (buf.remaining() < length) {
			return false;
		}
		byte[] b = new byte[length];
		buf.get(b);
		((GroupCodex.GroupCodexContext) ctx).setLength(Integer.parseInt(Util.getString(b)));
		return true;
	}

	@Override
	public void encode(CodexContext ctx, boolean masked, Map<String, Object> msg) throws Exception {
		GroupCodex.GroupCodexContext gctx = (GroupCodex.GroupCodexContext) ctx;
		gctx.lengthCodex = this;
		gctx.lengthPos = ctx.buf.position();
		ctx.buf.position(gctx.lengthPos + length);
	}

	@Override
	public void encodeLength(CodexContext ctx, int length) throws Exception {
		String text = String.format("%0" + this.length + "d", length - ctx.buf.position() - this.length);
		if (text.length() > this.length) {
			throw new CodexException("Length [" + getFullName() + "] " + text + " is over " + this.length + " digits");
		}
		ctx.buf.put(Util.getBytes(text));
	}
}
