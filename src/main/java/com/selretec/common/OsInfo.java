/*
 * Holds the distributor and major version that LsbRelease.fillOsInfo sets, plus an architecture
 * set separately. The package manager factory reads the distributor and the architecture.
 */
package com.selretec.common;

/**
 * The distributor, major version and architecture of an operating system.
 */
public class OsInfo {

	public enum Distributor {
		RED_HAT, SUSE, UBUNTU, DEBIAN, OTHER
	}

	public enum OsArch {
		X86_64, X86_32
	}

	private Distributor distro;

	private int major;

	private OsArch arch;

	public Distributor getDistro() {
		return distro;
	}

	public void setDistro(Distributor distro) {
		this.distro = distro;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public OsArch getArch() {
		return arch;
	}

	public void setArch(OsArch arch) {
		this.arch = arch;
	}

	@Override
	public String toString() {
		// Unset fields print as null and an unset major as 0, so a fresh instance prints "null 0
		// null".
		return distro + " " + major + " " + arch;
	}

}
