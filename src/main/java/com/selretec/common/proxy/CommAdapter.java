/*
 * Keeps address building in a ProxyFactory apart from the transport that makes the proxy.
 */
package com.selretec.common.proxy;

/**
 * Makes a client proxy of a service interface that talks to the service at an address.
 */
public interface CommAdapter {

	public Object getProxy(Class<?> serviceInterface, String address);

}
