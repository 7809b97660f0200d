/*
 * Shared parameter and attribute key names; SpmlOperation implements this interface so its
 * subclasses use them unqualified.
 */
package com.brinotec.vgo.pm.operations;

public interface OperationKeys
{
	public static final String USERID = "sso_userid";
	public static final String APPLICATION = "sso_application";
	public static final String DESCRIPTION = "sso_description";
	public static final String APP_USERID = "sso_app_userid";
	public static final String PASSWORD = "sso_password";
	public static final String OTHER1 = "sso_other1";
	public static final String OTHER2 = "sso_other2";
	/**
	 * The instruction identifier; the base response check reports a missing provisioningGuid under
	 * this same name.
	 */
	public static final String GUID = "command_id";
	public static final String NAME = "name";
	public static final String VALUE = "value";
}
