/*
 * Checked exception for native library failures, declared by Jho.removeWindow; each constructor
 * passes straight to VgoJhoException.
 */
package com.brinotec.vgo.ho;

public class NativeDllException extends VgoJhoException
{

	public NativeDllException() { super(); }


	public NativeDllException( final Exception chainedException )
	{
		super( chainedException );
	}


	public NativeDllException( final String message )
	{
		super( message );
	}


	public NativeDllException( final String message, final Exception chainedException )
	{
		super( message, chainedException );
	}
}
