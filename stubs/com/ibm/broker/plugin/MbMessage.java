// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

import java.nio.charset.StandardCharsets;

public class MbMessage {

	private final MbElement root;

	public MbMessage() {
		root = new MbElement(MbElement.TYPE_NAME, "Root", null);
	}

	public MbMessage(MbMessage message) {
		root = message.root.deepCopy();
	}

	public MbElement getRootElement() throws MbException {
		return root;
	}

	// There is no parser here to serialise a bitstream, so a readable text rendering stands in
	// (it is only logged).
	public byte[] getBuffer() throws MbException {
		StringBuilder sb = new StringBuilder();
		root.render(sb, "");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	// The tree is already complete in memory.
	public void finalizeMessage(int options) throws MbException {
	}

	public void clearMessage() throws MbException {
		root.removeChildren();
	}
}
