/*
 * Implements RemoteWmi by launching the external wmic tool for each call instead of holding a live
 * connection. connect only stores the host, namespace and credentials, so it must be called first.
 * query and execMethod each build one wmic invocation and parse its tab-separated text output into
 * one map per row, with every value kept as a String. execMethod turns a method call into a CALL
 * expression and returns the first row.
 */
package com.selretec.pushinstall.wmi;

import com.selretec.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.logging.Log;

public class RemoteWmiWmic implements RemoteWmi {

	private static Log log = LoggingManager.getStaticLogger(RemoteWmiWmic.class);

	private String hostname;
	private String nameSpace; 
	private String username; 
	private String password;
	
	@Override
	public void connect(String hostname, String nameSpace, String username,
			String password) throws Exception {
		this.hostname = hostname;
		// A null namespace falls back to root/cimv2.
		this.nameSpace = (nameSpace != null) ? nameSpace : "root/cimv2";
		this.username = username; 
		this.password = password;
	}

	@Override
	public List<Map<String, Object>> query(String wql) throws Exception {
		return wmic(wql);
	}

	@Override
	public Map<String, Object> execMethod(String wmiObjPath, String method,
			Map<String, Object> parameters) throws Exception {
		// For example, Win32_Process, Create and {CommandLine=notepad} give: Win32_Process CALL
		// Create CommandLine="notepad". The parameters follow the map's iteration order.
		String cmd = wmiObjPath + " CALL " + method ;
		for (Map.Entry<String, Object> param : parameters.entrySet()) {
			cmd += " " + param.getKey() + "=\"" + param.getValue().toString() + "\"";	
		}
		List<Map<String, Object>> result = wmic(cmd);
		// An empty output yields null, and when there are extra rows only the first is returned.
		if (result.isEmpty()) {
			return null;
		}
		if (result.size() > 1) {
			log.warn("More than 1 results returned for WMI method call.");
		}
		return result.get(0);
	}
	
	private List<Map<String, Object>> wmic(String query) throws Exception {

		CommandLine cmdline = new CommandLine("wmic");        
		
		cmdline.addArgument("-U");
		
		// credentials as domain/user%password
		cmdline.addArgument(username.replace('\\', '/') + "%" + password, false);
		cmdline.addArgument("--namespace=" + nameSpace);
		
		cmdline.addArgument("//" + hostname);
		
		cmdline.addArgument(query, false);
		
        // execute the process
		DefaultExecutor executor = new DefaultExecutor();
		// A null exit-value set makes the executor return any exit code instead of throwing, so
		// the check below can report the captured output.
		executor.setExitValues(null);
	
		// capture stdout and stderr
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Both stdout and stderr go into the same buffer, so the error message holds whatever wmic
		// printed.
		PumpStreamHandler psh = new PumpStreamHandler(os);
		executor.setStreamHandler(psh);
		
		int exitCode = executor.execute(cmdline);
		if (exitCode != 0) {
			throw new Exception("Failed to execute wmic query '" + query + "' on '" + hostname + "'.\nError message:\n" + os.toString());
		}
		
		return parseWmicOutput(os.toByteArray());
	}
	
	/**
	 * The first line must start with CLASS, the second holds tab-separated property names, and
	 * every later line is one row. The limit of -1 keeps trailing empty values, so a row with
	 * fewer values than names throws, while any extra values are dropped. Bytes are decoded with
	 * the platform default charset.
	 */
	static List<Map<String, Object>> parseWmicOutput(byte[] data) throws Exception {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		InputStream is = new ByteArrayInputStream(data);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		
		String line = reader.readLine();
		
		
		if (line == null) {
			// it looks like this can happen for WMI query with no output
			return result;
		}
		
		if (!line.startsWith("CLASS")) {
			throw new Exception("Invalid wmic output '" + line + "'.");
		}
		
		line = reader.readLine();
		String[] properties = line.split("\t");

		while ((line = reader.readLine()) != null) {
			String[] values = line.split("\t", -1);

			if (values.length < properties.length) {
				throw new Exception("Number of value is less than number of properties in line '" + line + "'");
			}
			Map<String, Object> item = new HashMap<String, Object>();
			for (int i = 0; i < properties.length; ++i) {
				item.put(properties[i], values[i]);
			}
			result.add(item);
		}		
		
		return result;
	}
}
