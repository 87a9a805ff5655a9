package com.selretec.pushinstall.wmi;

import java.util.List;
import java.util.Map;

/**
 * Remote WMI access for one host and namespace. connect supplies the target and credentials before
 * query or execMethod is called.
 */
public interface RemoteWmi {
	
	/**
	 * 
	 * @param hostname
	 * @param nameSpace
	 * @param username Should include domain (domain\\username) if user is not local
	 * @param password
	 * @throws Exception
	 */
	public void connect(String hostname, String nameSpace, String username, String password) throws Exception;
		
	/**
	 * 
	 * @param wql WQL query to run
	 * @return list of result rows, each a map of property names to values
	 * @throws Exception in case of issues executing the query
	 */
	public List<Map<String, Object>> query(String wql) throws Exception;

	/**
	 * 
	 * @param wmiObjPath path to the WMI obejct
	 * @param parameters parameters for the method
	 * @return null for methods with no output, otherwise map containing the values ("ReturnValue" is a mandatory property) 
	 * @throws Exception
	 */
	public Map<String, Object> execMethod(String wmiObjPath, String method, Map<String, Object> parameters) throws Exception;
	
}
