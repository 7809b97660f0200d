/*
 * Deletes an SSO user by sending an extendedRequest through the service's deleteUser call.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeleteUserOperation extends CredentialOperation {
	/**
	 * Registers nothing, so the inherited sso_userid is the only parameter that identifies the
	 * user.
	 */
	public DeleteUserOperation() throws Exception {
	}

	/** @see com.brinotec.vgo.pm.operations.CredentialOperation#invokeService
	 */
	protected String invokeService(UserProvisioningSoap ups, String strRequest) throws RemoteException {
		return ups.deleteUser(strRequest);
	}

	protected Element requestOperation(Document doc) {
		// Unlike the credential operations, the action here is named by the operation identifier's
		// URN on a generic extendedRequest rather than by the root element's name.
		Element eleOp = (Element)doc.appendChild(doc.createElement("extendedRequest"));
		addIdentifier(eleOp, "provider", "urn:oasis:names:tc:SPML:1:0#OID", "");
		addIdentifier(eleOp, "operation", "urn:oasis:names:tc:SPML:1:0#URN", "urn:brinotec.com.SSOProvisioning.ops.delete");
		return eleOp;
	}
}
