package com.brinotec.vgo.pm.exceptions;

/** Exception that is thrown when the command line has missing parameters. */
public class MissingParameterException extends WELRORIOException {
	public MissingParameterException(String strMessage) {
		super(strMessage);
	}
	
	/** @see Throwable#getMessage
	 */
	public String getMessage() {
		// The prefix is added on every read, so callers pass only the parameter name.
		return "Missing required parameter: " + super.getMessage();
	}
}
