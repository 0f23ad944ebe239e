/*
 * Carries a store call's response code and message. A code of 0 is success, and every other value,
 * negative ones included, is failure.
 */
package com.synenex.easyfit.lib.error;

/**
 * Result of a billing call: a response code, 0 on success, and a message.
 */
public final class ErrorInfo
{
	final int code;
	final String message;

	public ErrorInfo( int code, String message )
	{
		this.code = code;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return code == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		// For example, code 3 with message "x" prints "ErrorInfo: x (3)".
		return "ErrorInfo: " + message + " (" + code + ")";
	}
}
