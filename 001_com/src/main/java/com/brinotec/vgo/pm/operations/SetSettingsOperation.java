/*
 * Writes settings through the setSettings service call. The NAME and VALUE parameters are paired
 * item by item into RegistryValue elements, each with its name as a path attribute and its value
 * as text. All of them are wrapped in a registryData attribute, the same shape
 * GetSettingsOperation reads back.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.cli.ProvisioningConnection;
import com.brinotec.vgo.pm.exceptions.ParameterSyntaxException;

import java.rmi.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetSettingsOperation extends SpmlOperation {
	public SetSettingsOperation() throws Exception {
		AddParameterInfo(NAME, true);
		AddParameterInfo(VALUE, true); 
	}
	
	protected Element requestOperation(Document doc) {
		Element root = (Element)doc.appendChild( doc.createElement("setSettingRequest") );
		addIdentifier( root, "provider",  IDENTIFIER_OID, "");
		addIdentifier( root, "operation", IDENTIFIER_URN, "urn:brinotec.com.SSOProvisioning.ops.setSettingRequest");
		return root;
	}

	protected void onCreateAttributes(ProvisioningConnection conn, Element attrRoot) {
		String[] rgName = getValues( get(NAME) );
		String[] rgValue = getValues( get(VALUE) );

		// Pairing is by position, so the counts must match: two names with two values give two
		// entries, while two names with one value fail before anything is added to the request.
		if( rgName.length != rgValue.length )
			throw new ParameterSyntaxException( "Name and Value parameters must have the same number of items." );

		Document doc = attrRoot.getOwnerDocument();
		Node root = doc.createElement("RegistryValues");
				
		for( int i=0; i < rgName.length; i++ ) {
			// Both sides are trimmed, so surrounding whitespace in either list is dropped before
			// it reaches the request.
			String strName	= rgName[i].trim();
			String strValue = rgValue[i].trim();				

			Element elem = (Element)root.appendChild( doc.createElement("RegistryValue") );
			elem.setAttribute( "path", strName );
			setTextContent( elem, strValue );
		}

		Element attr = (Element)attrRoot.appendChild( doc.createElement( "attr" ) );
		attr.setAttribute( "name", "registryData" );
		Node val = attr.appendChild( doc.createElement( "value" ) );
		val.appendChild(root);
	}

	protected String invokeService(UserProvisioningSoap ups, String strRequest) throws RemoteException {
		return ups.setSettings( strRequest );
	}
}
