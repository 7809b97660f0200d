/*
 * Remote port contract for user provisioning with eleven operations, each taking one string and
 * returning one string. Any transport or remote failure comes back as RemoteException. The stubs
 * from the locator implement it, so callers can work against this interface alone.
 */
package com.brinotec.UP;

public interface UserProvisioningSoap extends java.rmi.Remote {
    public java.lang.String addCredential(java.lang.String username) throws java.rmi.RemoteException;
    public java.lang.String deleteCredential(java.lang.String credentialID) throws java.rmi.RemoteException;
    public java.lang.String modifyCredential(java.lang.String credentialInfo) throws java.rmi.RemoteException;
    public java.lang.String deleteUser(java.lang.String username) throws java.rmi.RemoteException;
    public java.lang.String extSearch(java.lang.String searchXML) throws java.rmi.RemoteException;
    public java.lang.String cancelRequest(java.lang.String requestID) throws java.rmi.RemoteException;
    public java.lang.String statusRequest(java.lang.String requestID) throws java.rmi.RemoteException;
    public java.lang.String getSchema(java.lang.String schema) throws java.rmi.RemoteException;
    public java.lang.String getSettings(java.lang.String settings) throws java.rmi.RemoteException;
    public java.lang.String setSettings(java.lang.String settings) throws java.rmi.RemoteException;
    public java.lang.String getStatus(java.lang.String username) throws java.rmi.RemoteException;
}
