/*
 * A checked exception that carries an ErrorInfo built from a numeric code and a detail message.
 * Its message text is ErrorInfo's message field, and both public constructors pass through private
 * ones, with or without a cause.
 */
package com.synenex.easyfit.lib.error;

public final class CodedException extends Exception
{

	ErrorInfo info;

	private CodedException( ErrorInfo info )
	{
		this( info, null );
	}

	public CodedException( int code, String detailMessage )
	{
		this( new ErrorInfo( code, detailMessage ) );
	}

	private CodedException( ErrorInfo info, Exception cause )
	{
		super( info.message, cause );
		this.info = info;
	}

	public CodedException( int code, String detailMessage, Exception cause )
	{
		this( new ErrorInfo( code, detailMessage ), cause );
	}

	public ErrorInfo getInfo()
	{
		return info;
	}
}
