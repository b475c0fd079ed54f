// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

public class MbBroker {

	private final String name;

	public MbBroker(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
