/*
 * Holds one parse result: the option name-to-value table, the deprecated and unknown options, and
 * the instruction words in order. The accessors return the live collections, so changes made
 * through them change this object, while Instruction copies the words into a new array.
 */
package com.brinotec.vgo.pm.cli;

import java.util.Hashtable;
import java.util.Vector;

public class CommandOptions {
	
	protected Hashtable m_htOptions;
	protected Hashtable m_htOld;
	protected Vector m_scUnknown;
	protected Vector m_scCommand;
	public CommandOptions() {
		m_htOptions = new Hashtable();
		m_htOld = new Hashtable();
		m_scUnknown = new Vector();
		m_scCommand = new Vector();
	}
	public Hashtable Options() {
		return m_htOptions;
	}
	public Hashtable DeprecatedOptions() {
		return m_htOld;
	}
	public Vector UnknownOptions() {
		return m_scUnknown;
	}
	public String[] Instruction() {
		String[] arrReturn = new String[m_scCommand.size()];
		for (int i = 0; i < m_scCommand.size(); i++)
			arrReturn[i] = (String)m_scCommand.elementAt(i);
		return arrReturn;
	}

	/**
	 * Treats null and the empty string alike.
	 */
	public static boolean NoValue(String in_strValue) {
		return in_strValue == null || in_strValue.length() == 0;
	}
	protected String getValue(String in_sKey) {
		return (String)m_htOptions.get(in_sKey);
	}
	
	public void addInstruction(String in_sInstruction) {
		m_scCommand.add(in_sInstruction);
	}
}
