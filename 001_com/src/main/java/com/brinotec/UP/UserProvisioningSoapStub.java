/*
 * Sends each provisioning operation to the service as a SOAP 1.1 call. Every public method names
 * its operation and its single parameter, then hands one string to the shared invoke helper, which
 * builds a fresh Axis Call and returns the service's string result. The endpoint and timeout
 * cached on the stub apply to every call, so they must be set before a method is called to take
 * effect.
 */
package com.brinotec.UP;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.soap.SOAPConstants;

/**
 * Client stub of the UserProvisioningSoap port: each method calls the service operation of the
 * same name with a capital first letter, document/literal wrapped, through the engine
 * configuration of the Service that created it.
 */
public class UserProvisioningSoapStub extends Stub implements UserProvisioningSoap {
	/**
	 * Namespace of the operation, parameter and result element names, and the prefix of every
	 * SOAPAction.
	 */
	private static final String NAMESPACE = "http://brinotec.com/UP/";

	public UserProvisioningSoapStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.cachedEndpoint = endpointURL;
		// The cast throws ClassCastException for any Service that is not an Axis client Service.
		super.service = (org.apache.axis.client.Service) service;
	}

	private String invoke(String operation, String parameter, String value) throws RemoteException {
		Call call;
		try {
			// A new Call is made for each invocation, so the settings below never carry over
			// between operations.
			call = _createCall();
		} catch (ServiceException ex) {
			throw new AxisFault("Failure trying to get the Call object", ex);
		}
		// Each is set only when cached on the stub; otherwise the Call keeps what _createCall gave
		// it.
		if (super.cachedEndpoint != null) call.setTargetEndpointAddress(super.cachedEndpoint);
		if (super.cachedTimeout != null) call.setTimeout(super.cachedTimeout);
		call.setOperationName(new QName(NAMESPACE, operation));
		call.setUseSOAPAction(true);
		// For AddCredential the action is the namespace followed by AddCredential.
		call.setSOAPActionURI(NAMESPACE + operation);
		// There is no SOAP encoding style because the body is literal; the type attributes are
		// also left off further down.
		call.setEncodingStyle(null);
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
		call.setOperationStyle(Style.WRAPPED);
		call.setOperationUse(Use.LITERAL);
		call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
		call.addParameter(new QName(NAMESPACE, parameter), XMLType.XSD_STRING, String.class, ParameterMode.IN);
		call.setReturnType(XMLType.XSD_STRING, String.class);
		// The wrapped response element is the operation name plus Result, such as
		// AddCredentialResult, and its content is returned as the string.
		call.setReturnQName(new QName(NAMESPACE, operation + "Result"));
		// Failures come back as RemoteException; a failed _createCall is wrapped in an AxisFault
		// above.
		return (String) call.invoke(new Object[] { value });
	}

	public String addCredential(String username) throws RemoteException {
		return invoke("AddCredential", "username", username);
	}

	public String deleteCredential(String credentialID) throws RemoteException {
		return invoke("DeleteCredential", "credentialID", credentialID);
	}

	public String modifyCredential(String credentialInfo) throws RemoteException {
		return invoke("ModifyCredential", "credentialInfo", credentialInfo);
	}

	public String deleteUser(String username) throws RemoteException {
		return invoke("DeleteUser", "username", username);
	}

	public String extSearch(String searchXML) throws RemoteException {
		return invoke("ExtSearch", "searchXML", searchXML);
	}

	public String cancelRequest(String requestID) throws RemoteException {
		return invoke("CancelRequest", "requestID", requestID);
	}

	public String statusRequest(String requestID) throws RemoteException {
		return invoke("StatusRequest", "requestID", requestID);
	}

	public String getSchema(String schema) throws RemoteException {
		return invoke("GetSchema", "schema", schema);
	}

	public String getSettings(String settings) throws RemoteException {
		return invoke("GetSettings", "settings", settings);
	}

	public String setSettings(String settings) throws RemoteException {
		return invoke("SetSettings", "settings", settings);
	}

	public String getStatus(String username) throws RemoteException {
		return invoke("GetStatus", "username", username);
	}
}
