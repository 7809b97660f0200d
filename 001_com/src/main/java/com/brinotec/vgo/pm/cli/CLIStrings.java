/*
 * Loads strings.properties from the class path once, at class initialisation, and serves its
 * entries; each getter returns null when its key is missing.
 */
package com.brinotec.vgo.pm.cli;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CLIStrings {
	private static Properties m_props;
	static {
		ClassLoader cl = com.brinotec.vgo.pm.cli.CLIStrings.class.getClassLoader();
		m_props = new Properties();
		try (InputStream in = cl.getResourceAsStream("strings.properties")) {
			// Read errors are ignored, which leaves the table empty or only partly filled.
			m_props.load(in);
		} catch (IOException e) {
		}
	}
	
	public static String Usage() {
		return m_props.getProperty("Usage");
	}
	public static String Help() {
		return m_props.getProperty("Help");
	}
	/**
	 * Looks up Help-<key>, for example Help-status, and falls back to the Help-UNKNOWN entry.
	 */
	public static String GetHelp(String in_strKey) {
		String strRet = m_props.getProperty("Help-" + in_strKey);
		if (strRet != null)
			return strRet;
		return UnknownOper();
	}
	public static String UnknownOper() {
		return m_props.getProperty("Help-UNKNOWN");
	}
	public static String SyntaxError() {
		return m_props.getProperty("Help-SYNTAX");
	}
	public static String HelpOnHelp() {
		return m_props.getProperty("HelpOnHelp");
	}
	
	public static String Banner() {
		return m_props.getProperty("Banner");
	}
}
