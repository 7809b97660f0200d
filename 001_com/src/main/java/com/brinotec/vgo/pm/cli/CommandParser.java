/*
 * Turns a command-line argument array into a CommandOptions result. Callers first register option
 * names with their aliases, deprecation notes and custom names, and then call Parse. Parse walks
 * the arguments once and strips one leading '-', '--' or '/' from each. A bare word becomes the
 * value of the pending option before it, or else an instruction. Known names are stored under
 * their canonical name and unknown ones are collected, while custom names may go to
 * ICustomOptionHandler callbacks that can reset the parse position.
 */
package com.brinotec.vgo.pm.cli;

import java.util.Hashtable;
import java.util.Vector;

public class CommandParser {

	/**
	 * Lowercased name or alias to its lowercased canonical name; a canonical name maps to itself.
	 */
	protected Hashtable m_htOptions = new Hashtable();
	protected Hashtable m_htOldMap = new Hashtable();
	protected Vector m_scCustom = new Vector();
	protected Vector m_scCustomHandlers = new Vector();

	public void AddOption(String strOption) {
		strOption = strOption.toLowerCase();
		m_htOptions.put(strOption, strOption);
	}

	/**
	 * The first element is the canonical name, so the array must have at least one element;
	 * {"Verbose","v"} stores verbose→verbose and v→verbose.
	 */
	public void AddOption(String[] rgstrOptions) {
		String strFirst = rgstrOptions[0].toLowerCase();
		m_htOptions.put(strFirst, strFirst);
		for (int i = 1; i < rgstrOptions.length; ++i) {
			m_htOptions.put(rgstrOptions[i].toLowerCase(), strFirst);
		}
	}

	/**
	 * The note is only recorded when the name is also registered with AddOption, or is a custom
	 * name while handlers are registered.
	 */
	public void AddDeprecated(String strOption, String strComment) {
		strOption = strOption.toLowerCase();
		m_htOldMap.put(strOption, strComment);
	}

	public void AddCustom(String strOption) {
		strOption = strOption.toLowerCase();
		m_scCustom.add(strOption);
	}

	public com.brinotec.vgo.pm.cli.CommandOptions Parse(String[] args) {
		return Parse(args, new com.brinotec.vgo.pm.cli.CommandOptions());
	}

	/**
	 * Example: {"-a","x","/b:'y'","z"} with a and b registered gives a=x and b=y, and z becomes an
	 * instruction.
	 */
	public com.brinotec.vgo.pm.cli.CommandOptions Parse(String[] args, com.brinotec.vgo.pm.cli.CommandOptions opt) {
		String[] rgstr = null;
		String strOpt = null;
		for (int i = 0; i < args.length; ++i) {
			// An option prefix yields {"", name}, length 2; a plain word yields one element.
			rgstr = args[i].split("^-{1,2}|^/", 2);
			switch (rgstr.length) {
			case 1:
				if (strOpt != null) {
					TestAndSet(opt, strOpt, rgstr[0]);
					strOpt = null;
				} else {
					opt.addInstruction(rgstr[0]);
				}
				break;
			case 2:
				if (strOpt != null) {
					// A pending option that is followed directly by another option gets an empty
					// value.
					TestAndSet(opt, strOpt, "");
				}
				// A non-negative index means a handler consumed arguments up to that index, and
				// the loop's ++i resumes after it.
				int nNewIndex = SetCustomOpt(opt, rgstr[1], args, i);
				if (nNewIndex >= 0) {
					strOpt = null;
					i = nNewIndex;
				} else if (SetEmbedded(opt, rgstr[1])) {
					strOpt = null;
				} else {
					// Held until the next word supplies its value.
					strOpt = rgstr[1];
				}
				break;
			}
		}
		// An option at the end of the arguments gets an empty value.
		if (strOpt != null) {
			TestAndSet(opt, strOpt, "");
		}
		return opt;
	}

	private void TestAndSet(com.brinotec.vgo.pm.cli.CommandOptions opt, String strOpt, String strVal) {
		strOpt = strOpt.toLowerCase();
		if (m_htOptions.containsKey(strOpt)) {
			// Stored under the canonical name, so the last of several aliases wins; the
			// deprecation entry keeps the name as typed, once.
			opt.Options().put(m_htOptions.get(strOpt), strVal);
			if (m_htOldMap.containsKey(strOpt)) {
				if (!opt.DeprecatedOptions().containsKey(strOpt)) {
					opt.DeprecatedOptions().put(strOpt, m_htOldMap.get(strOpt));
				}
			}
		} else {
			if (!opt.UnknownOptions().contains(strOpt)) {
				opt.UnknownOptions().add(strOpt);
			}
		}
	}

	private boolean SetEmbedded(com.brinotec.vgo.pm.cli.CommandOptions opt, String strOpt) {
		String[] rgstr = strOpt.split(":|=", 2);
		if (rgstr.length > 1) {
			TestAndSet(opt, rgstr[0], StripEnclosingQuotes(rgstr[1]));
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 unless handlers ran; they are called in registration order and only the last
	 * one's index is returned.
	 */
	private int SetCustomOpt(com.brinotec.vgo.pm.cli.CommandOptions opt, String strOpt, String[] args, int index) {
		assert opt != null && strOpt != null && args != null && index >= 0;
		int nReturnIndex = -1;
		String[] rgstr = strOpt.split(":|=", 2);
		strOpt = rgstr[0].toLowerCase();
		if (m_scCustom.contains(strOpt)) {
			String strValue = (rgstr.length > 1) ? StripEnclosingQuotes(rgstr[1]) : "";
			if (!m_scCustomHandlers.isEmpty()) {
				if (m_htOldMap.containsKey(strOpt)) {
					if (!opt.DeprecatedOptions().containsKey(strOpt)) {
						opt.DeprecatedOptions().put(strOpt, m_htOldMap.get(strOpt));
					}
				}
				for (int i = 0; i < m_scCustomHandlers.size(); ++i) {
					ICustomOptionHandler handler = (ICustomOptionHandler) m_scCustomHandlers.get(i);
					nReturnIndex = handler.onCustomOption(opt, strOpt, strValue, args, index);
				}
			} else {
				TestAndSet(opt, strOpt, strValue);
			}
		}
		return nReturnIndex;
	}

	/**
	 * Trims, then removes one leading and one trailing single quote independently: " 'abc' " and
	 * "'abc" both give "abc".
	 */
	private String StripEnclosingQuotes(String strValue) {
		String strRet = strValue.trim();
		if (strRet.startsWith("'")) {
			strRet = strRet.substring(1);
		}
		if (strRet.endsWith("'")) {
			strRet = strRet.substring(0, strRet.length() - 1);
		}
		return strRet;
	}

	public void registerCustomOptionHandler(ICustomOptionHandler handler) {
		m_scCustomHandlers.add(handler);
	}
}
