/*
 * Unchecked, so callers need not declare it; Server.fS always throws it.
 */
package com.lanteza.wms.server;

// thrown where a feature needs a licence that the server does not hold
public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
