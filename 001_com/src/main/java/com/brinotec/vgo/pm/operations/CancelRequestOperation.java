/*
 * Cancels an earlier provisioning request, named by the command_id parameter, by sending a
 * cancelRequest document through the service's cancelRequest call.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CancelRequestOperation extends CredentialOperation {
    
    /** Constructor.
     *
     * @exception Exception Construction failed.
     */
    public CancelRequestOperation() throws Exception {
        // Flagged true like the inherited sso_userid, and the only parameter this operation adds.
        AddParameterInfo("command_id", true);
    }
    
    /** @see com.brinotec.vgo.pm.operations.SpmlOperation#invokeService
     */
    protected String invokeService(UserProvisioningSoap ups, String strRequest) throws RemoteException {
      return ups.cancelRequest(strRequest);
    }
    
    /** @see com.brinotec.vgo.pm.operations.SpmlOperation#requestOperation
     */
    protected Element requestOperation(Document doc) {
      Element eleOp = (Element)doc.appendChild(doc.createElement("cancelRequest"));
      // The provider identifier carries an empty value, as in the delete-user request.
      addIdentifier(eleOp, "provider", "urn:oasis:names:tc:SPML:1:0#OID", "");
      addIdentifier(eleOp, "operation", "urn:oasis:names:tc:SPML:1:0#URN", "urn:brinotec.com.SSOProvisioning.ops.cancelRequest");
      // command_id is not among the keys that the inherited onCreateAttributes copies, so this
      // identifier is the only place its value enters the request.
      addIdentifier(eleOp, "request", "urn:oasis:names:tc:SPML:1:0#GenericString", get("command_id"));
      return eleOp;
    }
}
