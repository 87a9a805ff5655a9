/*
 * Builds SOAP client proxies with CXF's JaxWsProxyFactoryBean for any interface and address that
 * OpenProxyFactory hands it.
 */
package com.selretec.common.proxy;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/**
 * A CXF JAX-WS client proxy. Making it contacts nothing; each call is one SOAP request.
 */
public class CXFAdapter implements CommAdapter {

	@Override
	public Object getProxy(Class<?> serviceInterface, String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(serviceInterface);
		factory.setAddress(address);
		// The returned object implements serviceInterface, and callers cast it to that type.
		return factory.create();
	}

}
