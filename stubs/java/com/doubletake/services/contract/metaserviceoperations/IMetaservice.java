/*
 * Stand-in: the contract of the installed product's metaservice, which no registry serves. It has
 * only the one operation that PushInstallerLinux calls. MetaserviceStandIn serves it here.
 */
package com.doubletake.services.contract.metaserviceoperations;

import java.util.List;

import javax.jws.WebService;

@WebService
public interface IMetaservice {

	public List<String> getServiceTags();

}
