package com.brinotec.vgo.pm.exceptions;

/** Exception that is thrown when the command line has invalid parameters. */
public class InvalidParameterException extends WELRORIOException {
	public InvalidParameterException(String strMessage) {
		super(strMessage);
	}

	/** @see Throwable#getMessage
	 */
	public String getMessage() {
		// The prefix is added at read time, so the stored message stays the bare parameter text.
		return "Invalid parameter: " + super.getMessage();
	}
}
