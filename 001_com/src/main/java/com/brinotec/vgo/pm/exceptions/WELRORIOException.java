package com.brinotec.vgo.pm.exceptions;

/** Base exception for all welrorio commands. */
public class WELRORIOException extends RuntimeException {
	/**
	 * Unchecked, so operations can throw any subclass without declaring it.
	 */
	public WELRORIOException(String strMessage) {
		super(strMessage);
	}
}
