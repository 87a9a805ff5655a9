/*
 * Turns lsb_release output into OsInfo. parse collects each line's field and value into a map, and
 * fillOsInfo then maps the distributor ID and release to a Distributor and a major version. parse
 * must run first; on an empty map fillOsInfo gives OTHER and 0.
 */
package com.selretec.common.utils;

import com.selretec.common.OsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the lines that "lsb_release --all" prints, each "Field:<tab>value".
 */
public class LsbRelease {

	/**
	 * A field that appears twice keeps the later value.
	 */
	private final Map<String, String> fields = new HashMap<String, String>();

	public void parse(List<String> lines) {
		for (String line : lines) {
			int colon = line.indexOf(':');
			// Splits at the first colon only, so "Description: some text: with a colon" keeps its
			// whole value. Lines without a colon, or that start with one, are skipped.
			if (colon > 0) {
				fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * Sets the distributor and the major version. Red Hat reports RedHatEnterpriseServer,
	 * RedHatEnterpriseAS and the like, SUSE reports "SUSE LINUX", "SUSE" and the like. A release
	 * that does not start with a number, such as "n/a", gives major version 0.
	 */
	public void fillOsInfo(OsInfo osInfo) {
		String id = fields.getOrDefault("Distributor ID", "");
		if (id.startsWith("RedHat")) {
			osInfo.setDistro(OsInfo.Distributor.RED_HAT);
		} else if (id.toUpperCase().contains("SUSE")) {
			osInfo.setDistro(OsInfo.Distributor.SUSE);
		} else if (id.equals("Ubuntu")) {
			osInfo.setDistro(OsInfo.Distributor.UBUNTU);
		} else if (id.equals("Debian")) {
			osInfo.setDistro(OsInfo.Distributor.DEBIAN);
		} else {
			osInfo.setDistro(OsInfo.Distributor.OTHER);
		}
		// "5.11" gives "5". A missing Release gives "", which fails the digit check and so gives
		// 0.
		String major = fields.getOrDefault("Release", "").split("\\.")[0];
		osInfo.setMajor(major.matches("\\d+") ? Integer.parseInt(major) : 0);
	}

}
