/*
 * Checked exception that push installers throw on failure, carrying a message, a cause, or both.
 */
package com.selretec.pushinstall;

public class InstallException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallException(String msg) {
		super(msg);
	}

	public InstallException(Throwable cause) {
		super(cause);
	}

	public InstallException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
