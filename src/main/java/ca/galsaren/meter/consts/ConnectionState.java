/*
 * Integer codes for connection state: none 0, connecting 1, connected 2.
 */
package ca.galsaren.meter.consts;

public class ConnectionState {
	private ConnectionState() {
	}

	public static final int NONE = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
}
