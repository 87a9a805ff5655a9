/*
 * Turns ServerCredentials into an http address and passes it to the CommAdapter set earlier.
 * setCommAdapter must come before getProxy, or the call fails with a NullPointerException.
 */
package com.selretec.common.proxy;

/**
 * Reaches a service over plain http, at http://address:port/InterfaceName.
 */
public class OpenProxyFactory implements ProxyFactory {

	private CommAdapter commAdapter;

	@Override
	public void setCommAdapter(CommAdapter commAdapter) {
		this.commAdapter = commAdapter;
	}

	@Override
	public Object getProxy(Class<?> serviceInterface, ServerCredentials credentials) {
		return commAdapter.getProxy(serviceInterface, address(serviceInterface, credentials));
	}

	public static String address(Class<?> serviceInterface, ServerCredentials credentials) {
		return "http://" + credentials.getAddress() + ":" + credentials.getPort() + "/"
				+ serviceInterface.getSimpleName();
	}

}
