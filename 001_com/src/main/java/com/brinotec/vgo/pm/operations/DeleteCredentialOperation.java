/*
 * Builds a deleteRequest that removes one application credential of an SSO user and sends it
 * through the service's deleteCredential call.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeleteCredentialOperation extends CredentialOperation {
	/**
	 * Same parameters as the add operation except sso_description; sso_application is the one
	 * flagged true beside the inherited sso_userid.
	 */
	public DeleteCredentialOperation() throws Exception {
		AddParameterInfo("sso_application", true);
		AddParameterInfo("sso_app_userid", false);
		AddParameterInfo("sso_password", false);
		AddParameterInfo("sso_other1", false);
		AddParameterInfo("sso_other2", false);
	}

	protected String invokeService(UserProvisioningSoap ups, String strRequest) throws RemoteException {
		return ups.deleteCredential(strRequest);
	}
	
	protected Element requestOperation(Document doc) {
		return (Element)doc.appendChild(doc.createElement("deleteRequest"));
	}

}
