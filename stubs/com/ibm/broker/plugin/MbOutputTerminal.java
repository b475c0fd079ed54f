// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

public class MbOutputTerminal {

	public MbOutputTerminal() {
	}

	// No flow exists to pass the assembly on to; tests subclass this to capture it.
	public void propagate(MbMessageAssembly assembly) throws MbException {
	}
}
