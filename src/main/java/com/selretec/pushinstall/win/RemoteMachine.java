/*
 * Represents one remote Windows host reached through a CIFS share and two WMI sessions: root\cimv2
 * for OS, processor, process and shutdown calls, and root\DEFAULT for registry reads through
 * StdRegProv. The constructor connects both sessions and then reads the OS version, architecture
 * and installed-product details once into fields that the getters return. The file methods map a
 * remote directory or file to a local path through the CifsMount and then use ordinary file I/O on
 * that path. execute runs command lines one at a time and blocks until each process is gone, and
 * reboot forces a restart.
 */
package com.selretec.pushinstall.win;

import com.selretec.pushinstall.wmi.RemoteWmi;
import com.selretec.pushinstall.wmi.RemoteWmiWmic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class RemoteMachine {
	
	/**
	 * Registry subkey under HKEY_LOCAL_MACHINE from which populateOsInfo reads VersionInfo,
	 * InstallPath and DataPath.
	 */
	public static final String DT_REG_ROOT = "SOFTWARE\\NSI Software\\Double-Take\\CurrentVersion";
	
	/**
	 * WMI session in root\DEFAULT, used only by the two registry readers.
	 */
	private RemoteWmi defaultNS;
	/**
	 * WMI session in root\cimv2, used for the OS, processor and process queries and for the method
	 * calls.
	 */
	private RemoteWmi cimv2NS;
	private CifsMount cifsMount;
	
	/**
	 * First two characters of the system directory, e.g. "C:" from "C:\Windows\system32"; stays
	 * null if that string is shorter than two characters.
	 */
	private String systemDrive;
	private String systemFolder;
	private boolean x64Mahine;
	
	/**
	 * True for version 5.1, or for 5.2 with ProductType 1.
	 */
	private boolean osWindowsXP;

	private boolean osWindows2008R2;
	/**
	 * Core and Full are set only when the version starts with 6.1, from OperatingSystemSKU; both
	 * stay false for any SKU outside the switch.
	 */
	private boolean oSWindows2008R2Core; 
	private boolean oSWindows2008R2Full;
	
	/**
	 * False whenever any of the three registry reads in populateOsInfo throws.
	 */
	private boolean dtInstalled;
	private String dtInstalledVersion;
	private String dtDataPath;
	private String dtInstallPath;
	
	
	public String getSystemDrive() {
		return systemDrive;
	}
	
	public String getSystemFolder() {
		return systemFolder;
	}

	public boolean isX64Mahine() {
		return x64Mahine;
	}

	public boolean isOsWindowsXP() {
		return osWindowsXP;
	}

	public boolean isOsWindows2008R2() {
		return osWindows2008R2;
	}

	public boolean isoSWindows2008R2Core() {
		return oSWindows2008R2Core;
	}

	public boolean isoSWindows2008R2Full() {
		return oSWindows2008R2Full;
	}
	
	public boolean isDtInstalled() {
		return dtInstalled;
	}

	public String getDtInstalledVersion() {
		return dtInstalledVersion;
	}

	public String getDtDataPath() {
		return dtDataPath;
	}

	public String getDtInstallPath() {
		return dtInstallPath;
	}
	

	/**
	 * Constructor, connects to remote machine and gathers static data. 
	 */
	public RemoteMachine(String serverName, String userName, String password) throws Exception {		
		cifsMount = new CifsMount(serverName, userName, password);
		
		cimv2NS = new RemoteWmiWmic();
		cimv2NS.connect(serverName, "root\\cimv2", userName, password);
		
		defaultNS = new RemoteWmiWmic();
		defaultNS.connect(serverName, "root\\DEFAULT", userName, password);
		
		// populateOsInfo queries both WMI sessions, so it must run after both connect calls.
		populateOsInfo();
	}

	public void close() {
		cifsMount.close();
	}
	
	private void populateOsInfo() throws Exception  {
		// A second row throws. An empty result skips the loop and leaves every OS field at its
		// default, and the registry reads below still run.
		List<Map<String, Object>> result = cimv2NS.query("SELECT * FROM Win32_OperatingSystem");
		boolean first = true; 
		for (Map<String, Object> queryObj : result) {
			if (!first) {
				throw new Exception("Unexpected number of results for Win32_OperatingSystem query");
			}
			first = false;
			systemFolder = (String) queryObj.get("SystemDirectory");
			
			if (systemFolder.length() >= 2) {
				systemDrive = systemFolder.substring(0, 2);
			}
			
			String winVer = (String) queryObj.get("Version");
			// ProductType is parsed from its string form, so a non-numeric value throws
			// NumberFormatException.
			int productType = Integer.parseInt(queryObj.get("ProductType").toString());
			osWindowsXP = winVer.startsWith("5.1") || (winVer.startsWith("5.2") && productType == 1);
			
			// The major version is the text before the first dot, e.g. 6 from "6.1.7601".
			String [] splitVer = winVer.split("\\.");
			int winMajorVer = Integer.parseInt(splitVer[0]);					
			// For Windows version 6 and later check OS architecture, otherwise check processor info 
			if (winMajorVer >= 6) {
				String osArch = (String) queryObj.get("OSArchitecture");
				// "32" is tested before "64", and a string with neither throws.
				if (osArch.contains("32")) {
					x64Mahine = false;
				}
				else if (osArch.contains("64")) {
					x64Mahine = true;
				}
				else {
					throw new Exception("Unknown architecture type: '" + osArch + "'");
				}
			}
			else {
				// Only the first processor row is read, and 9 is the only Architecture value that
				// sets x64. With no rows, x64Mahine stays false.
				List<Map<String, Object>> processors = cimv2NS.query("SELECT * FROM Win32_Processor");
				for (Map<String, Object> processorQueryObj : processors) {
					int processorType = Integer.parseInt(processorQueryObj.get("Architecture").toString());					
					x64Mahine = (processorType == 9);						 
					break;
				}
			}	

			// osWindows2008R2 is set for any "6.1" version, whatever its SKU.
			if (winVer.startsWith("6.1")) {
				osWindows2008R2 = true;
				int sku = Integer.parseInt(queryObj.get("OperatingSystemSKU").toString());
				// Server Core and full installation SKUs
				switch (sku) {
					case 12:
					 	oSWindows2008R2Core = true;
					 	break;
				
					case 29:
						oSWindows2008R2Core = true;
					 	break;
					 	
					case 13:
					 	oSWindows2008R2Core = true;
					 	break;
					 	
					case 14:
					 	oSWindows2008R2Core = true;
					 	break;
					 	
					case 39:
					 	oSWindows2008R2Core = true;
					 	break;
					 	
					case 40:
					case 41:
						oSWindows2008R2Core = true;
					 	break;
					 	
					case 17:
					 	oSWindows2008R2Full = true;
					 	break;
					 
					case 10:
					 	oSWindows2008R2Full = true;
					 	break;
					 	
					case 36:
					 	oSWindows2008R2Full = true;
					 	break;
					 	
					case 37:
					case 38:
					 	oSWindows2008R2Full = true;
					 	break;
					 	
					case 7:
					case 8:
					 	oSWindows2008R2Full = true;
					 	break;

					default:
						break;
				}
			}
		}
		
		// Installed DT information
		dtInstalled = false;
		// The reads run in order, and a failure skips the remaining ones and leaves dtInstalled
		// false. Values read before the failure keep their values, e.g. dtInstalledVersion stays
		// set if the InstallPath read throws.
		try {
			dtInstalledVersion = getRegistryString(DT_REG_ROOT, "VersionInfo");
			dtInstallPath = getRegistryString(DT_REG_ROOT, "InstallPath");
			dtDataPath = getRegistryString(DT_REG_ROOT, "DataPath");
			dtInstalled = true;
		}
		catch (Exception exc) {
		}
	}
	
	/**
	 * Calls StdRegProv.GetStringValue under HKEY_LOCAL_MACHINE on the root\DEFAULT session. Any
	 * non-zero ReturnValue throws an exception carrying that code; otherwise the sValue output is
	 * returned.
	 */
	public String getRegistryString(String subKey, String valueName) throws Exception {
		final int HKEY_LOCAL_MACHINE = 0x80000002;
		
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("hDefKey", HKEY_LOCAL_MACHINE);
		parameters.put("sSubKeyName", subKey);
		parameters.put("sValueName", valueName);
		
		Map<String, Object> outParams = defaultNS.execMethod("StdRegProv", "GetStringValue", parameters);
		String ret = (String) outParams.get("sValue");
		int errorCode = Integer.parseInt(outParams.get("ReturnValue").toString());
		
		if (errorCode != 0) {
			throw new Exception("Error reading registry string value '" + subKey + "\\"
				+ valueName + ". error code: " + errorCode);
		}
		
		return ret;
	}
	
	/**
	 * Same call pattern as getRegistryString but with GetDWORDValue. uValue is parsed to an
	 * Integer before ReturnValue is checked.
	 */
	public Integer getRegistryDword(String subKey, String valueName) throws Exception {
		final int HKEY_LOCAL_MACHINE = 0x80000002;
		
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("hDefKey", HKEY_LOCAL_MACHINE);
		parameters.put("sSubKeyName", subKey);
		parameters.put("sValueName", valueName);
		
		Map<String, Object> outParams = defaultNS.execMethod("StdRegProv", "GetDWORDValue", parameters);
		Integer ret = Integer.parseInt(outParams.get("uValue").toString());
		int errorCode = Integer.parseInt(outParams.get("ReturnValue").toString());
		
		if (errorCode != 0) {
			throw new Exception("Error reading registry DWORD value '" + subKey + "\\"
				+ valueName + ". error code: " + errorCode);
		}
		
		return ret;
	}

	/**
	 * Returns "x64" when x64Mahine is set and "i386" otherwise.
	 */
	public String getPlatform() {
		return (isX64Mahine()) ? "x64" : "i386";
	}
	
	public void pushFile(String targetDirectory, String setupFile) throws IOException {
		// mkdirs returns false both on failure and when the directory already exists, so
		// isDirectory tells the two cases apart.
		String localPath = cifsMount.mount(targetDirectory);
		File dirFile = new File(localPath);
		if (!dirFile.mkdirs() && !dirFile.isDirectory()) {
			throw new IOException("Failed to create directory '" + localPath + "'");
		}
		FileUtils.copyFileToDirectory(new File(setupFile), new File(localPath));
	}
	
	public void createTextFile(String targetDirectory, String filename, String content) throws IOException {
		String localPath = cifsMount.mount(targetDirectory);
		File dirFile = new File(localPath);
		if (!dirFile.mkdirs() && !dirFile.isDirectory()) {
			throw new IOException("Failed to create directory '" + localPath + "'");
		}
		
		// writeStringToFile without a charset writes with the platform default encoding and
		// replaces any existing file.
		File file = new File(localPath + "/" + filename);
		FileUtils.writeStringToFile(file, content);
	}
	
	public String getTextFileContents(String logFilename) throws IOException {
		String localPath = cifsMount.mount(logFilename);
		File file = new File(localPath);
		// The file is always decoded as UTF-16, whatever the encoding it was written in.
		return FileUtils.readFileToString(file, "UTF-16"); 
	}
	
	public BufferedReader openTextFile(String logFilename, String encoding) throws IOException {
		String localPath = cifsMount.mount(logFilename);
		FileInputStream stream = new FileInputStream(localPath);
		// The caller owns the returned reader and must close it to release the file stream.
		return new BufferedReader(new InputStreamReader(stream, encoding));
	}
	
	
	/**
	 * Commands run in list order. Each one starts only after the previous process has left
	 * Win32_Process, which is polled every 5 seconds with no time limit. The exit codes of the
	 * processes are not read, and when Create fails on a command, the commands before it have
	 * already run.
	 */
	public void execute(List<String> commands) throws Exception {
		for (String command : commands) {
			Map<String,Object> parameters = new HashMap<String, Object>();
			parameters.put("CommandLine", command);
			Map<String, Object> result = cimv2NS.execMethod("Win32_Process", "Create", parameters);
			
			int returnValue = Integer.parseInt(result.get("ReturnValue").toString());
			switch (returnValue) {
				case 0: 
					// The ProcessId that Create returns is the handle the polling query below
					// watches.
					int processId = Integer.parseInt(result.get("ProcessId").toString());
					boolean processRunning = true; 
					while (processRunning) {					
						Thread.sleep(5000);
						List<Map<String, Object>> queryResult = cimv2NS.query("SELECT * FROM Win32_Process Where ProcessId = " + processId);
						processRunning = !queryResult.isEmpty(); 
					}
					break;
				// Codes 2 and 3 get named messages, and every other non-zero code throws with its
				// number.
				case 2:
					throw new Exception("Access denied");
				case 3:
					throw new Exception("Insufficient privilege");
			
				default:
					throw new Exception("Process failure code: " + returnValue);
			}
		}
	}
	
	public void reboot() throws Exception {
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("Flags", 6); //EWX_FORCE | EWX_REBOOT 
		parameters.put("Reserved", 0); 
	
		Map<String, Object> result = cimv2NS.execMethod("Win32_OperatingSystem", "Win32Shutdown", parameters);
		
		// Any non-zero return from Win32Shutdown throws with that code.
		int returnValue = Integer.parseInt(result.get("ReturnValue").toString());
		if (returnValue != 0) {
			throw new Exception("Failed to reboot with error code: " + returnValue);
		}
	}
	
}
