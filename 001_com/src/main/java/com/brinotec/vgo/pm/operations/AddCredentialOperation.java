/*
 * Builds an SPML addRequest that stores one credential for an SSO user and sends it through the
 * service's addCredential call. The inherited onCreateAttributes turns each registered parameter
 * with a non-empty value into an attribute.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddCredentialOperation extends CredentialOperation {
	public AddCredentialOperation() throws Exception {
		AddParameterInfo("sso_application", true);
		AddParameterInfo("sso_description", false);
		AddParameterInfo("sso_app_userid", false);
		AddParameterInfo("sso_password", false);
		AddParameterInfo("sso_other1", false);
		AddParameterInfo("sso_other2", false);
	}

	/** @see com.brinotec.vgo.pm.operations.CredentialOperation#invokeService
	 */
	protected String invokeService(UserProvisioningSoap ups, String strRequest) throws RemoteException {
		return ups.addCredential(strRequest);
	}

	/**
	 * Appending to the document makes addRequest its root element, so each document takes this
	 * call only once.
	 */
	protected Element requestOperation(Document doc) {
		return (Element)doc.appendChild(doc.createElement("addRequest"));
	}
}
