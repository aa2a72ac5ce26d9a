/*
 * Callbacks a socket layer invokes when a connection opens, when bytes arrive and when the
 * connection drops.
 */
package com.valnomex.interfaces;

public interface IElinkSocketCallback {
	void connect();
	void receive(byte[] data, int len);
	void disconnect();
}
