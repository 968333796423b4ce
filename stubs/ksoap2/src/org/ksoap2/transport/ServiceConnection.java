/*
 * Stand-in for org.ksoap2.transport.ServiceConnection of ksoap2-android (not served by any registry
 * here): the HTTP connection of the last call, which the callers close with disconnect().
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ServiceConnection {

	private final HttpURLConnection connection;

	ServiceConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	public void disconnect() throws IOException {
		connection.disconnect();
	}
}
