// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

public class MbMessageAssembly {

	private final MbMessage message;

	public MbMessageAssembly(MbMessage message) {
		this.message = message;
	}

	// Without the broker there is no environment or exception list to carry over from base.
	public MbMessageAssembly(MbMessageAssembly base, MbMessage message) {
		this(message);
	}

	public MbMessage getMessage() {
		return message;
	}
}
