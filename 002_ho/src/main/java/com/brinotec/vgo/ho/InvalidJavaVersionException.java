/*
 * Checked exception that carries a JavaVersion; getMessage puts the inherited message, then ": ",
 * then the version's toString text.
 */
package com.brinotec.vgo.ho;

public class InvalidJavaVersionException extends VgoJhoException
{
	private JavaVersion javaVersion;

	public InvalidJavaVersionException( final JavaVersion javaVersion )
	{
		super();
		this.javaVersion = javaVersion;
	}

	public String getMessage()
	{
		StringBuffer message = new StringBuffer();
		message.append( super.getMessage() ).append( ": " ).append( javaVersion.toString() );
		return message.toString();
	}
}
