/*
 * Sends a credential change through the modifyCredential service call, with modifyRequest as the
 * root element of the request document.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModifyCredentialOperation extends CredentialOperation {
	/**
	 * Registers the six credential parameters in this order; APPLICATION and APP_USERID are passed
	 * true, the other four false.
	 */
	public ModifyCredentialOperation() throws Exception {
		super();
	    AddParameterInfo(APPLICATION,true);
	    AddParameterInfo(DESCRIPTION,false);
	    AddParameterInfo(APP_USERID,true);
	    AddParameterInfo(PASSWORD,false);
	    AddParameterInfo(OTHER1,false);
	    AddParameterInfo(OTHER2,false);
	}
	
	protected String invokeService(UserProvisioningSoap ups, String strRequest) throws RemoteException {
		return ups.modifyCredential(strRequest);	
	}

	protected Element requestOperation(Document doc) { return (Element)doc.appendChild(doc.createElement("modifyRequest")); }
}
