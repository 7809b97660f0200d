/*
 * Queries the status of an earlier provisioning instruction, identified by the GUID (command_id)
 * parameter, through the statusRequest service call. The request root carries provider, operation
 * and request identifiers, with the GUID value as the request ID. Parsing copies up to four
 * optional attr values into result attributes. It then hands the document to the inherited
 * parseResponse for the result, success and guid checks.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.exceptions.WELRORIOException;
import com.brinotec.vgo.pm.exceptions.ProvisioningInstructionException;

import java.rmi.RemoteException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StatusRequestOperation extends CredentialOperation {

	private static final String RESULT_CODE = "Result";
	private static final String RESULT_DESCRIPTION = "Description";
	private static final String OPERATION_STATE = "InstructionState";
	private static final String MODIFIED = "Modified";

	private static final String XPATH_INSTRUCTION_RESULT_VALUE = "//attr[@name='" + RESULT_CODE + "']/value";
	private static final String XPATH_INSTRUCTION_RESULT_DESCRIPTION_VALUE = "//attr[@name='" + RESULT_DESCRIPTION + "']/value";
	private static final String XPATH_INSTRUCTION_OPERATION_TYPE_VALUE = "//attr[@name='" + OPERATION_STATE + "']/value";
	private static final String XPATH_INSTRUCTION_MODIFIED_VALUE = "//attr[@name='" + MODIFIED + "']/value";

	public StatusRequestOperation() throws Exception {
		super();
		AddParameterInfo(GUID,true);
	}

	protected String invokeService(UserProvisioningSoap ups, String strRequest)
			throws RemoteException {
		return ups.statusRequest(strRequest);
	}
	
	protected Element requestOperation(Document doc) {
		Element root = (Element)doc.appendChild( doc.createElement("statusRequest") );
		addIdentifier( root, "provider",  IDENTIFIER_OID, "");
		addIdentifier( root, "operation",  IDENTIFIER_URN, "urn:brinotec.com.SSOProvisioning.ops.statusRequest");
		// The command_id value taken from the parameters becomes the requestID text.
		addIdentifier( root, "request",  IDENTIFIER_STRING, get(GUID));

		return root;
	}
	
	protected String parseResponse(Document doc) throws WELRORIOException {
		try {
			XPath xpath = getXPath();

			// Each lookup is independent; a missing attr is simply skipped without error.
			Node stateNode = (Node)xpath.evaluate( XPATH_INSTRUCTION_OPERATION_TYPE_VALUE, doc, XPathConstants.NODE );
			if( null!=stateNode) {
				addResultAttribute(OPERATION_STATE, getTextContent(stateNode));
			}
			Node resultNode = (Node)xpath.evaluate( XPATH_INSTRUCTION_RESULT_VALUE, doc, XPathConstants.NODE );
			if( null!=resultNode) {
				addResultAttribute(RESULT_CODE, getTextContent(resultNode));
			}
			Node descNode = (Node)xpath.evaluate( XPATH_INSTRUCTION_RESULT_DESCRIPTION_VALUE, doc, XPathConstants.NODE );
			if( null!=descNode) {
				addResultAttribute(RESULT_DESCRIPTION, getTextContent(descNode));
			}
			Node modifiedNode = (Node)xpath.evaluate( XPATH_INSTRUCTION_MODIFIED_VALUE, doc, XPathConstants.NODE );
			if( null!=modifiedNode) {
				addResultAttribute(MODIFIED, getTextContent(modifiedNode));
			}

			// The result attributes are added before this call, so they are already recorded if
			// the base checks then throw on an error response or a missing guid.
			return super.parseResponse( doc );
		} catch (XPathExpressionException ex) {
			String s_message = "XPath expression error evaluating web service response.\n";
			s_message += ex.getClass().getName() + " : " + ex.getMessage();
			throw new ProvisioningInstructionException(s_message);
		}		
	}

}
