/*
 * Client-side Axis service for the provisioning SOAP port. It keeps a mutable endpoint address and
 * port name, and each factory method builds a new UserProvisioningSoapStub bound to this service
 * and stamped with that port name. The no-argument getter parses the stored address and passes it
 * to the URL variant, while getPort and setEndpointAddress route by interface class or by port
 * local name. The address is read only when a stub is created, so changing it affects later stubs
 * and not ones already handed out.
 */
package com.brinotec.UP;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class UserProvisioningLocator extends Service implements UserProvisioning {

	public UserProvisioningLocator() {
	}

	public UserProvisioningLocator(EngineConfiguration config) {
		super(config);
	}

	public UserProvisioningLocator(String wsdlLoc, QName sName) throws ServiceException {
		super(wsdlLoc, sName);
	}

	/**
	 * Default endpoint; replaced through setUserProvisioningSoapEndpointAddress or
	 * setEndpointAddress.
	 */
	private String UserProvisioningSoap_address = "http://localhost/v-GO PM Service/UP.asmx";

	public String getUserProvisioningSoapAddress() {
		return UserProvisioningSoap_address;
	}

	/**
	 * Port name set on every stub these factories create.
	 */
	private String UserProvisioningSoapWSDDServiceName = "UserProvisioningSoap";

	public String getUserProvisioningSoapWSDDServiceName() {
		return UserProvisioningSoapWSDDServiceName;
	}

	public void setUserProvisioningSoapWSDDServiceName(String name) {
		UserProvisioningSoapWSDDServiceName = name;
	}

	/**
	 * A malformed stored address surfaces as a ServiceException wrapping the
	 * MalformedURLException, before any stub is built.
	 */
	public UserProvisioningSoap getUserProvisioningSoap() throws ServiceException {
		URL endpoint;
		try {
			endpoint = new URL(UserProvisioningSoap_address);
		}
		catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
		return getUserProvisioningSoap(endpoint);
	}

	/**
	 * Construction failures reported as AxisFault are rewrapped, so callers only have to handle
	 * ServiceException.
	 */
	public UserProvisioningSoap getUserProvisioningSoap(URL portAddress) throws ServiceException {
		try {
			UserProvisioningSoapStub _stub = new UserProvisioningSoapStub(portAddress, this);
			_stub.setPortName(getUserProvisioningSoapWSDDServiceName());
			return _stub;
		}
		catch (AxisFault e) {
			throw new ServiceException(e);
		}
	}

	public void setUserProvisioningSoapEndpointAddress(java.lang.String address) {
		UserProvisioningSoap_address = address;
	}

	/**
	 * Builds a stub when the requested interface is UserProvisioningSoap or a subtype of it. Any
	 * error while doing so, such as a malformed address, is wrapped in ServiceException, and any
	 * other interface ends at the no-stub exception below.
	 */
	public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
		try {
			if (com.brinotec.UP.UserProvisioningSoap.class.isAssignableFrom(serviceEndpointInterface)) {
				UserProvisioningSoapStub _stub = new UserProvisioningSoapStub(new URL(UserProvisioningSoap_address), this);
				_stub.setPortName(getUserProvisioningSoapWSDDServiceName());
				return _stub;
			}
		}
		catch (Throwable t) {
			throw new ServiceException(t);
		}
		throw new ServiceException("There is no stub implementation for the interface:  "
				+ (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
	}

	/**
	 * A null port name falls back to the class lookup. The known local name returns the default
	 * stub whatever class is passed. Any other name still needs a matching class, and the stub's
	 * port name is then replaced with the full QName given.
	 */
	public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
		if (portName == null) {
			return getPort(serviceEndpointInterface);
		}
		String inputPortName = portName.getLocalPart();
		if ("UserProvisioningSoap".equals(inputPortName)) {
			return getUserProvisioningSoap();
		}
		else {
			Remote _stub = getPort(serviceEndpointInterface);
			((Stub) _stub).setPortName(portName);
			return _stub;
		}
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName("http://brinotec.com/UP/", "UserProvisioning");
	}

	/**
	 * Created on the first getPorts call and reused afterwards; it holds the single known port
	 * QName.
	 */
	private HashSet ports = null;

	public java.util.Iterator getPorts() {
		if (ports == null) {
			ports = new HashSet();
			ports.add(new javax.xml.namespace.QName("http://brinotec.com/UP/", "UserProvisioningSoap"));
		}
		return ports.iterator();
	}

	public void setEndpointAddress(String portName, String address) throws ServiceException {
		if ("UserProvisioningSoap".equals(portName)) {
			setUserProvisioningSoapEndpointAddress(address);
		}
		else
		{
			throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
		}
	}

	/**
	 * Only the local part is compared, so any namespace on the QName is ignored.
	 */
	public void setEndpointAddress(QName portName, String address) throws ServiceException {
		setEndpointAddress(portName.getLocalPart(), address);
	}

}
