/*
 * Callback that receives a custom option and its parse position.
 */
package com.brinotec.vgo.pm.cli;

interface ICustomOptionHandler {
	public int onCustomOption(com.brinotec.vgo.pm.cli.CommandOptions opt, String strOption, String strValue, String[] args, int index);
}
