/*
 * Contract for an installer that runs a push install from InstallationOptions. It reports each
 * Step with a message to a ProgressReportor and signals failure with InstallException.
 */
package com.selretec.pushinstall;

import com.selretec.common.proxy.ProxyFactory;

public interface PushInstaller {

	public enum Step {
		PUSH_FILES, CHECK_WMI_ACCESS, CHECK_MACHINE_INSTALL,
		CHECK_FILE_PUSH, CHECK_LICENSES, REMOTE_TESTPACKAGEINSTALL,
		REMOTE_EXECUTE, UNINSTALL, CHECK_EXISTING_INSTALL, CHECK_DOT_NET_VERSION,
		REBOOTING, CHECKING_LOG_FILE, SUCCESS
	};

	public interface ProgressReportor {
		public void report(Step step, String message);
	}

	public void install(InstallationOptions installOpts,
			ProgressReportor progressReportor, ProxyFactory proxyFactory)
			throws InstallException;

}
