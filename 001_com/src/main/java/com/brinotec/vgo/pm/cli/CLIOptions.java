/*
 * Typed accessors over the parsed option table, each returning null when its option is absent;
 * ShowSyntax is true whenever help has any value, even an empty one.
 */
package com.brinotec.vgo.pm.cli;

public class CLIOptions extends CommandOptions {

	public boolean ShowSyntax() {
		return (getValue("help") != null);
	}
	
	public String URL() {
		return getValue("url");
	}
	
	public String Agent() {
		return getValue("agent");
	}
	
	public String Username() {
		return getValue("username");
	}
	public String Password() {
		return getValue("password");
	}
	public String InputFile() {
		return getValue("f");
	}
	public String ExecuteTime() {
		return getValue("exec");
	}
}
