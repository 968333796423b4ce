/*
 * Stand-in for com.zebra.sdk.comm.ConnectionException of the Zebra Link-OS SDK, which no registry
 * here serves: a failure to open, write to or close the printer link.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

	public ConnectionException(String message) {
		super(message);
	}
}
