// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

public class MbMessageFlow {

	private final String name;

	public MbMessageFlow(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
