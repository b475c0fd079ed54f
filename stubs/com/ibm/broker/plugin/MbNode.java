// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

public class MbNode {

	private final String name;
	private final MbBroker broker = new MbBroker("broker");
	private final MbMessageFlow flow = new MbMessageFlow("flow");

	public MbNode() {
		this("node");
	}

	public MbNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// No flow wires terminals here; tests override this to supply one.
	public MbOutputTerminal getOutputTerminal(String name) throws MbException {
		return null;
	}

	public MbBroker getBroker() {
		return broker;
	}

	public MbMessageFlow getMessageFlow() {
		return flow;
	}
}
