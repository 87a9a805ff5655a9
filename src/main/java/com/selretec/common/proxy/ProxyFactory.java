/*
 * Builds a client proxy for a service from where it listens, through a CommAdapter.
 */
package com.selretec.common.proxy;

public interface ProxyFactory {

	public void setCommAdapter(CommAdapter commAdapter);

	public Object getProxy(Class<?> serviceInterface, ServerCredentials credentials);

}
