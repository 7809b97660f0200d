/*
 * Declares the provisioning service: an address getter and two factories that return the SOAP
 * port, either at the configured address or at a given URL.
 */
package com.brinotec.UP;

import java.net.URL;

import javax.xml.rpc.Service;

public interface UserProvisioning extends Service {
    public java.lang.String getUserProvisioningSoapAddress();

    public UserProvisioningSoap getUserProvisioningSoap() throws javax.xml.rpc.ServiceException;

    public UserProvisioningSoap getUserProvisioningSoap(URL portAddress) throws javax.xml.rpc.ServiceException;
}
