/*
 * Holds what one remote command returned. The fields stay 0 and null until set, so a caller can
 * check returnCode before reading output or error.
 */
package com.selretec.pushinstall;

/**
 * The return code, standard output and standard error of one remote command.
 */
public class CommandResult {

	private int returnCode;

	private String output;

	private String error;

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

}
