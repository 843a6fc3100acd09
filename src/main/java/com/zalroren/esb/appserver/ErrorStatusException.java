package com.zalroren.esb.appserver;

/**
 * Exception indicating a problem with the ErrorStatus object. It will
 * generally involve something being wrong with the XML as it relates to
 * the ErrorStatus object. If this condition is present, there is something
 * wrong with the ERROR element contents or with the XML document.
 */
public class ErrorStatusException extends Exception
{
	public ErrorStatusException( String message )
	{
		super( message );
	}
}
