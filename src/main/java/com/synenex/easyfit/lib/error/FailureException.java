/*
 * A checked exception with no extra state, with or without a message.
 */
package com.synenex.easyfit.lib.error;

public final class FailureException extends Exception
{

	public FailureException()
	{
		super();
	}

	public FailureException( String message )
	{
		super( message );
	}
}
