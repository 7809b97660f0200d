/*
 * Requests status through the getStatus service call; only the getStatusRequest root is added
 * here, so the request carries just the objectclass attribute that SpmlOperation appends.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetStatusOperation extends SpmlOperation {
	protected Element requestOperation(Document doc){
		return (Element)doc.appendChild(doc.createElement("getStatusRequest"));
	}

	protected String invokeService(UserProvisioningSoap ups, String strRequest)
			throws RemoteException {
		return ups.getStatus(strRequest);
	}

}
