/*
 * Builds the command-line parser with its option names and short aliases, and parses into
 * CLIOptions so the typed accessors apply. The parser handles the security option itself: it
 * consumes the following username=/password= arguments, matched case-insensitively by prefix, and
 * stores each value under its own key.
 */
package com.brinotec.vgo.pm.cli;

public class CLICommandParser extends CommandParser implements ICustomOptionHandler {
	public static CLICommandParser Create() {
		CLICommandParser oRet = new CLICommandParser();
		
		oRet.AddOption("url");
		oRet.AddOption("agent");

		oRet.AddCustom("security");
		oRet.registerCustomOptionHandler(oRet);
		  oRet.AddOption(new String[] {"username", "u"});
		  oRet.AddOption(new String[] {"password", "p"});
		oRet.AddOption("f");
		oRet.AddOption(new String[] {"help", "?"});
		oRet.AddOption(new String[] {"exec", "t"});
		return oRet;
	}
	public CommandOptions Parse(String[] in_args) {
		return super.Parse(in_args, new CLIOptions());
	}

	public int onCustomOption(CommandOptions out_opt, String in_strOpt, String in_strValue, String[] in_args, int in_iPos) {
		if (in_strOpt.compareTo("security") == 0) {
			String strSecValue = "";
		
			while (++in_iPos < in_args.length) {
				String strKey = null;
				in_strValue = in_args[in_iPos].toLowerCase();
				if (in_strValue.startsWith("username"))
					strKey = "username";
				else if (in_strValue.startsWith("password"))
					strKey = "password";
				else {
					in_iPos--;
					break;
				}
	
				// The value is taken from the original-case argument and keeps any later '='. For
				// example, password=a=b stores "a=b".
				String[] rgPair = in_args[in_iPos].split("=", 2);
				if (rgPair.length > 1)
					out_opt.Options().put(strKey, rgPair[1]);
					
				strSecValue += " " + in_strValue;
			}
	
			// This is stored even when nothing was consumed, as an empty string. For example, with
			// the option at position 0 followed by Username=Bob, password=x, add_credential,
			// security becomes "username=bob password=x" and username becomes "Bob". Stepping back
			// on add_credential makes the method return 2, the last consumed position.
			out_opt.Options().put("security", strSecValue.trim());
		}

		return in_iPos;
	}
}
