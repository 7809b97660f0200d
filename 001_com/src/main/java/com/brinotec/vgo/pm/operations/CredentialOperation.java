package com.brinotec.vgo.pm.operations;

import com.brinotec.vgo.pm.cli.ProvisioningConnection;

import java.util.Date;

import org.w3c.dom.Element;

/** Abstract base for all PM credential operations. PM uses a proprietary SPML schema to make
 *  credential-specific provisioning requests.  This class provides the functionality for all
 *  of the PM-specific operations.
 */
public abstract class CredentialOperation extends SpmlOperation {
	/**
	 * Subclass constructors run after this one, so sso_userid is registered before any parameter
	 * they add.
	 */
	public CredentialOperation() throws Exception {
		// Every credential operation has a "sso_userid" parameter
		AddParameterInfo("sso_userid", true);
	}
	
	/**
	 * Copies a command-line option into an attribute, and adds nothing when the value is null or
	 * empty.
	 */
	protected void addIfNotEmpty(Element eleParent, String strOption, String strAttrName) {
    	assert(eleParent != null && strOption != null && strAttrName != null);
    	String strValue = get(strOption);
    	if(strValue != null && strValue.length() > 0)
    		addAttribute(eleParent, strAttrName, strValue);
	}
	
	/** Adds the credential attributes to the outgoing request.
	 *  
	 * @param pcnx The provisioning connection that contains the web service connection.
	 * @param eleAttrs The attribute appendix of the outgoing XML. Append new attributes to this element.
	 */
	protected void onCreateAttributes(ProvisioningConnection pcnx, Element eleAttrs) {
		assert(pcnx != null && eleAttrs != null);
		
		// Only provisioningAgent, creationTime and executionTime are always sent. The
		// option-backed attributes are sent only when set.
		addAttribute(eleAttrs, "provisioningAgent", pcnx.getAgent());
    	addIfNotEmpty(eleAttrs, "sso_userid", "ssoUserId");
    	// creationTime is taken when the attributes are built, while executionTime comes from
    	// getExecTime.
    	addAttribute(eleAttrs, "creationTime", formatUtcDate(new Date()));
    	addAttribute(eleAttrs, "executionTime", formatUtcDate(getExecTime()));
    	addIfNotEmpty(eleAttrs, "sso_application", "applicationId");
    	addIfNotEmpty(eleAttrs, "sso_app_userid", "userId");
    	addIfNotEmpty(eleAttrs, "sso_description", "description");
   		addIfNotEmpty(eleAttrs, "sso_password", "password");
    	addIfNotEmpty(eleAttrs, "sso_other1", "thirdField");
    	addIfNotEmpty(eleAttrs, "sso_other2", "fourthField");
	}
}
