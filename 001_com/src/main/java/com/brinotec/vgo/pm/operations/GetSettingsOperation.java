/*
 * Fetches settings via the getSettings service call and turns the returned registry data into
 * result attributes. SpmlOperation builds the getSettingRequest document. Once its result and
 * provisioningGuid checks pass, it calls onParseResponse here. That hook parses the registryData
 * value text as a second XML document and records one result attribute per RegistryValue, keyed by
 * its path.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.exceptions.WELRORIOException;
import com.brinotec.vgo.pm.exceptions.ProvisioningInstructionException;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetSettingsOperation extends SpmlOperation {
	protected Element requestOperation(Document doc) {
		return (Element)doc.appendChild(doc.createElement("getSettingRequest"));
	}

	protected String invokeService(UserProvisioningSoap ups, String strRequest)
	 throws RemoteException {
		return ups.getSettings(strRequest);
		}

	protected void onParseResponse(Document doc)
	 throws WELRORIOException {
		try {
			XPath xpath = getXPath();		
			
			// If the response carries no registryData attribute, no result attributes are added
			// and parsing still completes normally.
			Node oNode = selectSingleNode(xpath, "//attr[@name='registryData']/value",doc);
			if( null!=oNode ){
				Document innerDoc = buildDom(getTextContent(oNode));
				if( null==innerDoc )
					throw new ProvisioningInstructionException( "Unable to parse registryData.  Possible malformed XML." );

				// The path is relative to the inner document node, so RegistryValues must be its
				// root element; for example, <RegistryValues><RegistryValue
				// path="a">1</RegistryValue></RegistryValues> yields result attribute a with value
				// 1.
				NodeList innerNodes = selectNodes( xpath, "RegistryValues/RegistryValue", innerDoc );
				assert( innerNodes != null );

				for( int i=0; i<innerNodes.getLength(); i++ ) {
					Element innerNode = (Element)innerNodes.item(i);

					String strAttr = innerNode.getAttribute( "path" );
					if( null!=strAttr )
						addResultAttribute( strAttr, getTextContent(innerNode) );
				}
			}
		}
		catch( XPathExpressionException ex ) {
			String s_message = "XPath expression error evaluating web service response.\n";
			s_message += ex.getClass().getName() + " : " + ex.getMessage();
			throw new ProvisioningInstructionException(s_message);
		}
		catch (IOException ex) {
			String s_message = "Unable to parse registryData.  IOException thrown parsing XML.\n";
			s_message += ex.getClass().getName() + " : " + ex.getMessage();
			throw new ProvisioningInstructionException(s_message);
		}
	}

}
