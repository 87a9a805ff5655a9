/*
 * Builds dpkg and dpkg-query command strings to install, dry-run, upgrade and query the package,
 * and parses the query output. It also picks or parses .deb file names by architecture. The
 * architecture stored by setOsArch drives choosePackage, so it must be set first.
 */
package com.selretec.pushinstall.linux;

import com.selretec.common.OsInfo;

import java.util.List;

/**
 * Dpkg installer.
 */
public class Dpkg implements PackageManager {

	private static final String CMD = "dpkg";

	private static final String CMD_QUERY = "dpkg-query";

	private static final String DT_PACKAGE_NAME = "doubletake";

	private static final String PACKAGE_SUFFIX = ".deb";

	private OsInfo.OsArch osArch;

	@Override
	public void setOsArch(OsInfo.OsArch osArch) {
		this.osArch = osArch;
	}

	@Override
	public String getDtPackageName() {
		return DT_PACKAGE_NAME;
	}

	@Override
	public String getPackageSuffix() {
		return PACKAGE_SUFFIX;
	}

	@Override
	public String generateDryRunInstallCommandLine(String packageFile) {
		return CMD + " --simulate -i " + packageFile;
	}

	@Override
	public String generateInstallCommandLine(String packageFile) {
		return CMD + " -i " + packageFile;
	}

	@Override
	public String generateQueryInstalledVersionCommandLine() {
		// The format prints the status line, a newline, then the version;
		// parseQueryInstalledVersionResult relies on that layout.
		return CMD_QUERY +
				" -W -f='${Status}\n${Version}' " +
				DT_PACKAGE_NAME;
	}

	@Override
	public String parseQueryInstalledVersionResult(String result) {
		final String STATUS_INSTALLED = "install ok installed";
		if (result == null || result.isEmpty()) {
			return "";
		}
		// The split limit of 2 keeps any later newlines inside the version part. For example,
		// "install ok installed\n1.2-3" yields 1.2-3. Any other status, or output with only one
		// line, yields an empty string.
		String[] fields = result.split("\n", 2);
		if (fields.length != 2) {
			return "";
		}
		if (!STATUS_INSTALLED.equals(fields[0])) {
			return "";
		}
		return fields[1];
	}

	@Override
	public String choosePackage(List<String> packageList) {
		for (String packageName : packageList) {
			// This is a plain substring match where the first hit wins: with X86_64, the first
			// name containing amd64 is returned. If nothing matches, the result is an empty
			// string. A null osArch throws inside the switch.
			if (packageName.contains(packageArchFromOsArch(osArch))) {
				return packageName;
			}
		}
		return "";
	}

	private static String packageArchFromOsArch(OsInfo.OsArch osArch) {
		switch (osArch) {
		case X86_64:
			return "amd64";
		case X86_32:
			return "i386";
		default:
			throw new IllegalArgumentException("Unknown OS architecture: " + osArch);
		}
	}

	@Override
	public PackageInfo packageInfoFromFileName(String packageFile) {
		PackageInfo packageInfo = new PackageInfo();
		if (!packageFile.endsWith(PACKAGE_SUFFIX)) {
			throw new IllegalArgumentException(packageFile);
		}
		// The file name must have the form name_version_arch.deb. For example, pkg_1.0-2_amd64.deb
		// gives name pkg, version 1.0-2 and arch amd64. Any other count of underscore fields
		// throws.
		int archEnd = packageFile.lastIndexOf('.');
		String[] fields = packageFile.substring(0, archEnd).split("_");
		if (fields.length != 3) {
			throw new IllegalArgumentException(packageFile);
		}
		packageInfo.setName(fields[0]);
		packageInfo.setVersion(fields[1]);
		packageInfo.setArch(fields[2]);
		return packageInfo;
	}

	@Override
	public String upgradeUsingCommandLine(String packageFile) {
		// The command matches the install command, since dpkg -i also upgrades a package that is
		// already installed.
		return CMD + " -i " + packageFile;
	}

}
