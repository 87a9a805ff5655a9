package com.selretec.pushinstall.linux;

import com.selretec.common.OsInfo;

import java.util.List;

/**
 * Represent operations of a specific package manager on different OS's.
 */
public interface PackageManager {

	/**
	 * Set this before choosePackage. Dpkg derives its arch token from this value and throws for
	 * architectures it doesn't map.
	 */
	public void setOsArch(OsInfo.OsArch osType);

	public String getDtPackageName();

	/**
	 * Includes the leading dot, for example ".deb" in Dpkg. Dpkg's packageInfoFromFileName rejects
	 * file names without it.
	 */
	public String getPackageSuffix();

	/**
	 * Generate the command line for installing a package.
	 * @param packageFile Package file to install.
	 * @return The command line.
	 */
	public String generateInstallCommandLine(String packageFile);

	/**
	 * Generate the command line for upgrading a package.
	 * @param packageFile Package file to upgrade.
	 * @return The command line.
	 */
	public String upgradeUsingCommandLine(String packageFile);

	/**
	 * Generate the command line for dry-run installing a package.
	 * @param packageFile Package file to install.
	 * @return The command line.
	 */
	public String generateDryRunInstallCommandLine(String packageFile);

	/**
	 * Generate the command line for querying an installed Double-Take package,
	 * if any.  If found, the result includes package version and status.
	 * @return The command line.
	 */
	public String generateQueryInstalledVersionCommandLine();

	/**
	 * Parse the result of the query command line for the version of the
	 * installed Double-Take package, if any.
	 * @param result The output of the query command line.
	 * @return The package version, if the it's installed; else, an empty
	 * string.
	 */
	public String parseQueryInstalledVersionResult(String result);

	/**
	 * Find the package that matches this PackageManager's OS architecture.
	 * @param packageList List of all the 64-and-32-bit packages.
	 * @return The package for this target.
	 */
	public String choosePackage(List<String> packageList);

	/**
	 * Create a PackageInfo object for a package file name.
	 * @param packageFile The package file name.
	 * @return The PackageInfo object.
	 */
	public PackageInfo packageInfoFromFileName(String packageFile);

}
