/*
 * Feeds LsbRelease lines in lsb_release's "Field:<tab>value" form and checks the OsInfo it fills.
 */
package com.selretec.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selretec.common.OsInfo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LsbReleaseTest {

	static OsInfo fill(String distributor, String release) {
		LsbRelease lsbRelease = new LsbRelease();
		// The colons inside the LSB Version and Description values check that only the first colon
		// splits a line and that other fields are ignored.
		lsbRelease.parse(Arrays.asList("LSB Version:\tcore-4.1-amd64:core-4.1-noarch",
				"Distributor ID:\t" + distributor, "Description:\tsome text: with a colon",
				"Release:\t" + release, "Codename:\tx"));
		OsInfo osInfo = new OsInfo();
		lsbRelease.fillOsInfo(osInfo);
		return osInfo;
	}

	@Test
	void debian() {
		OsInfo osInfo = fill("Debian", "12");
		assertEquals(OsInfo.Distributor.DEBIAN, osInfo.getDistro());
		assertEquals(12, osInfo.getMajor());
	}

	@Test
	void redHatUnderItsSeveralIds() {
		for (String id : new String[] { "RedHatEnterpriseServer", "RedHatEnterpriseAS" }) {
			// "5.11" checks that only the part before the first dot becomes the major version.
			OsInfo osInfo = fill(id, "5.11");
			assertEquals(OsInfo.Distributor.RED_HAT, osInfo.getDistro());
			assertEquals(5, osInfo.getMajor());
		}
		// SUSE matches as a case-insensitive substring, so "SUSE LINUX" qualifies.
		assertEquals(OsInfo.Distributor.SUSE, fill("SUSE LINUX", "11").getDistro());
	}

	@Test
	void unknownDistributorAndRelease() {
		// "n/a" fails the digit check, so the major version falls back to 0.
		OsInfo osInfo = fill("Gentoo", "n/a");
		assertEquals(OsInfo.Distributor.OTHER, osInfo.getDistro());
		assertEquals(0, osInfo.getMajor());
	}

}
