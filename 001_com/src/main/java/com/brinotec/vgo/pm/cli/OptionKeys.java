package com.brinotec.vgo.pm.cli;

/**
 * The following is a list of the keywords for all options available
 * in the PM CLI system.  These keywords start with - and are followed by their values
 * For example:
 *          pm queryuser -username=<name> -fields=USER_NEXTSTEPSOLVED
 * 		
 * 
 */
public class OptionKeys {
   /**
    * Option keywords are stored without their leading '-'.
    */
   public static final String 
	   URL = "url",
	   HELP = "help";
		
   //WS Security items.
   public static final String 
	   AGENT = "agent",
	   SECURITY = "security",
	   USERNAME = "username",
	   PASSWORD = "password";
	
   /**
    * "f" is the option the multiple-operations error message refers to for batch mode.
    */
   public static final String 
	   INPUTFILE = "f",
	   TIME = "exec";
	
}
