/*
 * Stand-in for the installed product's metaservice, which cannot be had here. The stand-in DT
 * service starts it: it publishes IMetaservice on port 6325 with CXF's Jetty transport, at the
 * address that OpenProxyFactory builds, and answers getServiceTags with the lines of the state
 * file that the stand-in DTSetup writes.
 */
package com.selretec.stubs;

import com.doubletake.services.contract.metaserviceoperations.IMetaservice;
import com.selretec.common.proxy.OpenProxyFactory;
import com.selretec.common.proxy.ServerCredentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

public class MetaserviceStandIn implements IMetaservice {

	private final Path stateFile;

	public MetaserviceStandIn(Path stateFile) {
		this.stateFile = stateFile;
	}

	@Override
	public List<String> getServiceTags() {
		try {
			return Files.readAllLines(stateFile);
		} catch (IOException e) {
			throw new WebServiceException("The service is not set up: " + e);
		}
	}

	/**
	 * @param args the state file that DTSetup writes
	 */
	public static void main(String[] args) {
		ServerCredentials credentials = new ServerCredentials();
		credentials.setAddress("0.0.0.0");
		credentials.setPort(6325);
		JaxWsServerFactoryBean server = new JaxWsServerFactoryBean();
		server.setServiceClass(IMetaservice.class);
		server.setAddress(OpenProxyFactory.address(IMetaservice.class, credentials));
		server.setServiceBean(new MetaserviceStandIn(Path.of(args[0])));
		server.create();
	}

}
