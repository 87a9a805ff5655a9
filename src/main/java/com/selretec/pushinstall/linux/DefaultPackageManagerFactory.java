/*
 * Maps the distro in OsInfo to a PackageManager: Rpm for RED_HAT and SUSE, Dpkg for UBUNTU and
 * DEBIAN. It then passes the OS architecture to the new manager. Any other distro raises
 * IllegalArgumentException.
 */
package com.selretec.pushinstall.linux;

import com.selretec.common.OsInfo;

/**
 * A default implementation of the PackageManagerFactory interface.
 */
public class DefaultPackageManagerFactory implements PackageManagerFactory {

	@Override
	public PackageManager createPackageManager(OsInfo osInfo) {

		PackageManager packageManager = null;
		OsInfo.Distributor distro = osInfo.getDistro();

		switch (distro) {
		case RED_HAT:
		case SUSE:
			packageManager = new Rpm();
			break;
		case UBUNTU:
		case DEBIAN:
			packageManager = new Dpkg();
			break;
		default:
			break;
		}
		if (packageManager == null) {
			throw new IllegalArgumentException("Unsupported distro: "
					+ distro + ")");
		}
		// Dpkg needs this architecture before choosePackage can run.
		packageManager.setOsArch(osInfo.getArch());
		return packageManager;
	}
}
