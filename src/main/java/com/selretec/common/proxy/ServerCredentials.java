/*
 * Carries only an address and a port, with no login. OpenProxyFactory joins them into the service
 * URL, and port stays 0 until it is set.
 */
package com.selretec.common.proxy;

/**
 * Where a service listens: the server's address and the service's port.
 */
public class ServerCredentials {

	private String address;

	private int port;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
