package com.brinotec.vgo.pm.exceptions;

/** Exception that is thrown when the command line has duplicate parameters. */
public class DuplicateParameterException extends WELRORIOException {
	public DuplicateParameterException(String strMessage) {
		super(strMessage);
	}
	
	/** @see Throwable#getMessage
	 */
	public String getMessage() {
		// The prefix is added on every read, so callers pass only the parameter text.
		return "Duplicate parameter: " + super.getMessage();
	}
}
