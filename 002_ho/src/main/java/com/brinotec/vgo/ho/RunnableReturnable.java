/*
 * A Runnable that also hands back a result object through getResult.
 */
package com.brinotec.vgo.ho;

public interface RunnableReturnable extends Runnable
{
	public Object getResult();
}
