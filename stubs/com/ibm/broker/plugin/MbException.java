// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker.
package com.ibm.broker.plugin;

public class MbException extends Exception {

	public MbException(String message) {
		super(message);
	}
}
