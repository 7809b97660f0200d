package com.brinotec.vgo.pm.cli;

/**
 * Results from OperationParser.reorderInstruction()
 * 
 */
public class ReorderResult {
	// Instance fields.
	private boolean	m_fSuccess	= true;
	/**
	 * Null on success; a message is set only by the failure constructor.
	 */
	private String	m_strError	= null;

	/**
	 * Default constructor: success.
	 */
	public ReorderResult() {
	}
	/** 
	 * Constructor for failed attempt to reorder arguments older.
	 * @param   strError		error message
	 */
	public ReorderResult(String strError) {
		// This constructor always means failure, even when strError is null.
		m_fSuccess = false;
		m_strError = strError;
	}
	/**
	 * Returns true if arguments were reordered, false otherwise.
	 * @return  true (success), false (failure).
	 */
	public boolean getSuccess() {
		return m_fSuccess;
	}
	/**
	 * Returns error message from a failed reorder attempt. 
	 * @return 	error message.
	 */
	public String getErrorMessage() {
		return m_strError;
	}
}
