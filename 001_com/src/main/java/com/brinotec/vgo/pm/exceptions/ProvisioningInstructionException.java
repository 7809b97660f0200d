package com.brinotec.vgo.pm.exceptions;

/** Exception that is thrown when a provisioning instruction cannot be constructed. */
public class ProvisioningInstructionException extends WELRORIOException {
	/**
	 * The message is returned as given, with no prefix added.
	 */
	public ProvisioningInstructionException(String strMessage) {
		super(strMessage);
	}
}
