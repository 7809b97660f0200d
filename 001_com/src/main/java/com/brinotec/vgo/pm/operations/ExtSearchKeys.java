package com.brinotec.vgo.pm.operations;

/** Simple collection of all keys used in search operation. */
public interface ExtSearchKeys {
	// search option parameter names
	public static final String OPTION_CATALOG =   "catalog";		// search target catalog 
	/**
	 * These are search option keys, distinct from the sso_ command-line parameter names.
	 */
	public static final String OPTION_USERID =    "userId";			// sso userid
	public static final String OPTION_APPLICATION = "applicationName";	// sso application name
	public static final String OPTION_EVENTTYPE = "eventType";		// type of event 
	public static final String OPTION_STARTDATE = "startDate";		// starting datetime for events
	public static final String OPTION_ENDDATE =   "endDate";		// ending datetime for events
	public static final String OPTION_LOGON =     "logon";			// allows searching of catalogs for logons
	public static final String OPTION_SHOWLOGONS = "returnLogons"; // user search - use to return user logon info
	public static final String OPTION_SHOWPENDING = "returnInstructions"; // user search - use to return pending instructions in synchronize catalogs
	/**
	 * Its value is MATCH_EQUAL or MATCH_SUBSTRING.
	 */
	public static final String OPTION_UIDMATCH =   "uidMatch";		// match mode for userid
	
	// values for OPTION_UIDMATCH
	public static final String MATCH_EQUAL = "equal";
	public static final String MATCH_SUBSTRING = "substring";
	
	// catalog names
	public static final String CATALOG_APPS = "Applications";
	/**
	 * The CATALOG_ values are the catalog names used with OPTION_CATALOG.
	 */
	public static final String CATALOG_EVENTLOG = "EventLog";
	public static final String CATALOG_USERS = "Users";
}
