/*
 * Base checked exception for the package that can hold a wrapped cause and folds that cause's
 * message into its own getMessage.
 */
package com.brinotec.vgo.ho;

public class VgoJhoException extends Exception
{
	private Exception chainedException = null;

	public VgoJhoException() { super(); }

	public VgoJhoException( final Exception chainedException )
	{
		super();
		this.chainedException = chainedException;
	}

	public VgoJhoException( final String message )
	{
		super( message );
	}

	public VgoJhoException( final String message, final Exception chainedException )
	{
		super( message );
		this.chainedException = chainedException;
	}

	/**
	 * With a cause the text is the cause's message, " : ", then this one's, e.g. "timeout : attach
	 * failed".
	 */
	public String getMessage()
	{
		if( chainedException != null )
		{
			return chainedException.getMessage() + " : " + super.getMessage();
		}
		else
		{
			return super.getMessage();
		}
	}
}
