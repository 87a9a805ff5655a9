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
		// The cause is attached after construction, because initCause succeeds only once on an
		// exception built without a cause.
		super(msg);
		initCause(cause);
	}

}
