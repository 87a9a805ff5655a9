/*
 * Holds the settings for one push install as a mutable bean: target server, login, activation
 * codes, folders, disk queue limits, port and startup flags. Callers fill it through setters and
 * hand it to PushInstaller.install, which reads it. The class does no validation, so nulls, empty
 * strings and negative numbers are stored as given. RunPushInstaller sets only the server, user,
 * password, temporary directory and activation codes, so every other field keeps the default shown
 * here.
 */
package com.selretec.pushinstall;

import java.util.List;

/**
 * Information that controls a Push Install.
 */
public class InstallationOptions {

	/**
	 * Stays null until set; nothing in this class checks for null or empty values.
	 */
	private String serverName;

	private String userName;

	private String password;

	/**
	 * The list reference is stored directly, not copied, so later changes to the caller's list
	 * show here. RunPushInstaller passes the fixed-size list from Arrays.asList.
	 */
	private List<String> activationCodes;

	private String doubleTakeFolder;

	private String diskQueueFolder;

	private String temporaryInstallerFileDirectory;

	/**
	 * Defaults to 0 when not set, and limitDiskQueueSpace below likewise defaults to false.
	 */
	private int diskQueueMaxSize;

	/**
	 * Starts at 50 and keeps that value unless a caller overrides it.
	 */
	private int diskFreeSpaceMinimum = 50;

	/**
	 * Starts at 1024 and keeps that value unless a caller overrides it.
	 */
	private int queueMemoryBufferMaximum = 1024;

	/**
	 * Defaults to 6320. The command-line runner has no option for the port, so a run started from
	 * there always uses this value.
	 */
	private int port = 6320;

	private boolean limitDiskQueueSpace;

	/**
	 * This flag and forwardPort start out true, unlike limitDiskQueueSpace and rebootIfRequired,
	 * which start out false.
	 */
	private boolean serviceStartup = true;

	private boolean forwardPort = true;

	private boolean rebootIfRequired;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<String> getActivationCodes() {
		return activationCodes;
	}

	public void setActivationCodes(List<String> activationCodes) {
		this.activationCodes = activationCodes;
	}

	public String getDoubleTakeFolder() {
		return doubleTakeFolder;
	}

	public void setDoubleTakeFolder(String doubleTakeFolder) {
		this.doubleTakeFolder = doubleTakeFolder;
	}

	public String getDiskQueueFolder() {
		return diskQueueFolder;
	}

	public void setDiskQueueFolder(String diskQueueFolder) {
		this.diskQueueFolder = diskQueueFolder;
	}

	public String getTemporaryInstallerFileDirectory() {
		return temporaryInstallerFileDirectory;
	}

	public void setTemporaryInstallerFileDirectory(
			String temporaryInstallerFileDirectory) {
		this.temporaryInstallerFileDirectory = temporaryInstallerFileDirectory;
	}

	public int getDiskQueueMaxSize() {
		return diskQueueMaxSize;
	}

	public void setDiskQueueMaxSize(int diskQueueMaxSize) {
		this.diskQueueMaxSize = diskQueueMaxSize;
	}

	public int getDiskFreeSpaceMinimum() {
		return diskFreeSpaceMinimum;
	}

	public void setDiskFreeSpaceMinimum(int diskFreeSpaceMinimum) {
		this.diskFreeSpaceMinimum = diskFreeSpaceMinimum;
	}

	public int getQueueMemoryBufferMaximum() {
		return queueMemoryBufferMaximum;
	}

	public void setQueueMemoryBufferMaximum(int queueMemoryBufferMaximum) {
		this.queueMemoryBufferMaximum = queueMemoryBufferMaximum;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isLimitDiskQueueSpace() {
		return limitDiskQueueSpace;
	}

	public void setLimitDiskQueueSpace(boolean limitDiskQueueSpace) {
		this.limitDiskQueueSpace = limitDiskQueueSpace;
	}

	public boolean isServiceStartup() {
		return serviceStartup;
	}

	public void setServiceStartup(boolean serviceStartup) {
		this.serviceStartup = serviceStartup;
	}

	public boolean isForwardPort() {
		return forwardPort;
	}

	public void setForwardPort(boolean forwardPort) {
		this.forwardPort = forwardPort;
	}

	public boolean isRebootIfRequired() {
		return rebootIfRequired;
	}

	public void setRebootIfRequired(boolean rebootIfRequired) {
		this.rebootIfRequired = rebootIfRequired;
	}

}
