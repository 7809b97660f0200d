/*
 * Common base for SPML-style provisioning operations, building each request document and
 * validating each response. createRequest gets the root element from the subclass via
 * requestOperation and appends an attributes section with the objectclass attr. It then lets
 * onCreateAttributes add more. parseResponse rejects error responses, derives success from the
 * result attribute, requires a provisioningGuid value, runs the onParseResponse hook and returns
 * that guid.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.vgo.pm.cli.Operation;
import com.brinotec.vgo.pm.cli.ProvisioningConnection;
import com.brinotec.vgo.pm.exceptions.WELRORIOException;
import com.brinotec.vgo.pm.exceptions.ProvisioningInstructionException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SpmlOperation extends Operation implements OperationKeys {
	// SPML Schema identifiers for Credential operations
	protected static final String ATTR_OBJECTCLASS		= "objectclass";
	protected static final String OBJECTCLASS			= "urn.oasis.names.tc:SPML:1:0#GenericString";
	protected static final String IDENTIFIER_OID		= "urn:oasis:names:tc:SPML:1:0#OID";
	protected static final String IDENTIFIER_URN		= "urn:oasis:names:tc:SPML:1:0#URN";
	protected static final String IDENTIFIER_STRING		= "urn:oasis:names:tc:SPML:1:0#GenericString";


	/**
	 * @param root Element
	 * @param strAttr String
	 * @param strValue String
	 */
	protected void addAttribute( Element root, String strAttr, String strValue ) {
		assert( null!=root && null!=strAttr && null!=strValue );

		// Builds <attr name=strAttr><value>strValue</value></attr> and appends it under root; the
		// value goes in as a text node, so any markup in it is escaped.
		Document doc = root.getOwnerDocument();

		Element attr = doc.createElement("attr");
		attr.setAttribute( "name", strAttr );

		Element value = doc.createElement( "value" );
		value.appendChild( doc.createTextNode(strValue) );
		attr.appendChild( value );

		root.appendChild( attr );
	}

	/**
	 * @param root Element
	 * @param name String
	 * @param type String
	 * @param id String
	 */
	protected void addIdentifier( Element root, String name, String type, String id ) {
		assert( root != null && name != null && type != null && id != null );

		Document doc = root.getOwnerDocument();

		// Element names derive from name; for example, provider gives <providerIdentifier
		// providerIDType=type><providerID>id</providerID></providerIdentifier>.
		Element elem = (Element)root.appendChild( doc.createElement( name+"Identifier" ) );
		elem.setAttribute( name+"IDType", type );

		Element idElem = (Element)elem.appendChild( doc.createElement( name + "ID" ) );
		setTextContent( idElem, id );
	}

	protected Document createRequest(ProvisioningConnection conn, Document doc) {
		assert( null!=conn && null!=doc );

		// requestOperation appends its root directly to doc, and a DOM document holds only one
		// root element, so doc must start empty.
		Element root = requestOperation(doc);

		Element attrRoot = (Element)root.appendChild( doc.createElement( "attributes" ) );		
		addAttribute( attrRoot, ATTR_OBJECTCLASS, OBJECTCLASS );
		// The hook runs after objectclass is appended, so attrs appended by subclasses come after
		// it.
		onCreateAttributes( conn, attrRoot );
		
		return( doc );
	}

	/**
	 * @param conn ProvisioningConnection
	 * @param attrRoot Element
	 */
	protected void onCreateAttributes( ProvisioningConnection conn, Element attrRoot ) {}

	/**
	 * @param doc Document
	 * @return Element
	 */
	protected abstract Element requestOperation( Document doc );

	protected String parseResponse(Document doc)
	 throws WELRORIOException {
	 	String strMsg = getErrorMessage( doc );
	 	if( null != strMsg )
			throw new ProvisioningInstructionException( strMsg );
			
		try {
			XPath xpath = getXPath();
				
			// Takes the first element in document order that has a result attribute, wherever it
			// sits.
			Node result = (Node)xpath.evaluate( "//*[@result]", doc, XPathConstants.NODE );
			if( null==result )
				throw new ProvisioningInstructionException( "Result node not found in web service response." );

			Node attr = result.getAttributes().getNamedItem( "result" );
			if( null==attr )
				throw new ProvisioningInstructionException( "Result attribute not found in web service response." );
			
			String strResult = getTextContent(attr);
			// Only the part after the first '#' counts: a result of urn:x#SUCCESS gives SUCCESS,
			// while a value with no '#' is rejected.
			int ind = strResult.indexOf( '#' );
			if( -1==ind )
				throw new ProvisioningInstructionException( "Result value not found in web service response." );

			strMsg = strResult.substring(ind+1);
			
			// SUCCESS and CANCELED both count as success, ignoring case. Any other status, say
			// failure, sets success false and stores that word as the error without throwing.
			setSuccess( strMsg.equalsIgnoreCase("SUCCESS") || strMsg.equalsIgnoreCase("CANCELED")  );
			setError( !getSuccess() ? strMsg : "" );

			// The guid is checked even on a failure status and before the hook, so onParseResponse
			// runs only for responses that carry a provisioningGuid.
			Node guid = (Node)xpath.evaluate( "//attr[@name='provisioningGuid']/value", doc, XPathConstants.NODE );
			if( null==guid )
				throw new ProvisioningInstructionException( "The command_id was not found in the web service response." );
			
			onParseResponse(doc);
			
			return getTextContent(guid);
		}
		catch( XPathExpressionException ex ) {				
			String s_message = "XPath expression error evaluating web service response.\n";
			s_message += ex.getClass().getName() + " : " + ex.getMessage();
			throw new ProvisioningInstructionException(s_message);
		}
	}

	protected void onParseResponse(Document doc) {}
}
