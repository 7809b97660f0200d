/*
 * Checked exception for an invalid control id, optionally wrapping a cause.
 */
package com.brinotec.vgo.ho;

public class InvalidControlIdException extends VgoJhoException
{
	public InvalidControlIdException( final String message, final Exception chainedException )
	{
		super( message, chainedException );
	}

	public InvalidControlIdException( final String message )
	{
		super( message );
	}
}
