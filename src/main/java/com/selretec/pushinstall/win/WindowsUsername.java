/*
 * Builds a Windows logon name as domain, backslash and user, or just the user when the domain is
 * null or empty.
 */
package com.selretec.pushinstall.win;

import com.google.common.base.Strings;

public class WindowsUsername {

	public static String combineUserWithDomain(String username, String domain) {
		if (Strings.isNullOrEmpty(domain)) {
			return username;
		}
		else {
			return domain + "\\" + username;
		}
	}
}
