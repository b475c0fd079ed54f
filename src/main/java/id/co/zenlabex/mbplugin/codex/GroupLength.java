package id.co.zenlabex.mbplugin.codex;

/**
 * A field that holds its group's length. Encode leaves room for it; the group's context calls
 * encodeLength with its buffer positioned at that room once all its bytes are written.
 */
public interface GroupLength {

	void encodeLength(CodexContext ctx, int length) throws Exception;
}
