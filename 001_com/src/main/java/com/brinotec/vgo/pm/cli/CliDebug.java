/*
 * Static debug helpers that cannot be instantiated; LoggedThrow rethrows the given exception
 * unchanged and does not use the location argument.
 */
package com.brinotec.vgo.pm.cli;

import java.util.Vector;

public class CliDebug {
	private CliDebug() {}
	
	private static Vector vLog = new Vector();
	public static synchronized void Append2Log(String in_sText) {
	}
	public static synchronized void FlushLog() {
	}
	
	public static void LoggedThrow(String in_sLocation, Exception in_eException) throws Exception {
		throw in_eException;
	}
}
