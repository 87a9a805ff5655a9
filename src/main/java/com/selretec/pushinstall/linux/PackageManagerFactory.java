package com.selretec.pushinstall.linux;

import com.selretec.common.OsInfo;

/**
 * Factory interface to create a PackageManager for an OS and
 * its distribution.
 */
public interface PackageManagerFactory {

	/**
	 * Create a PackageManager for an OS and its distribution.
	 * @param osInfo The information of the OS and its distribution.
	 * @return The PackageManager for installing.
	 */
	public PackageManager createPackageManager(OsInfo osInfo);
}
