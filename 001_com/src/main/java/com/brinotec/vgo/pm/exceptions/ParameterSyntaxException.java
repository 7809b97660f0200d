package com.brinotec.vgo.pm.exceptions;

/** Exception that is thrown when the command line has invalid parameter syntax. */
public class ParameterSyntaxException extends WELRORIOException {
	/**
	 * Unlike its siblings, this exception returns the message without adding a prefix.
	 */
	public ParameterSyntaxException(String strMessage) {
		super(strMessage);
	}
}
