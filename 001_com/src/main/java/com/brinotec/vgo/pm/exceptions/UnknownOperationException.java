package com.brinotec.vgo.pm.exceptions;

/** Exception thrown when the SPML operation is unknown. */
public class UnknownOperationException extends WELRORIOException {
	public UnknownOperationException(String strCommand) {
		super(strCommand); 
	}
	
	/** @see java.lang.Throwable#getMessage */
	public String getMessage() {
		// The constructor takes the rejected command text, which is shown after this prefix.
		return "Unknown operation: " + super.getMessage();
	}
}
