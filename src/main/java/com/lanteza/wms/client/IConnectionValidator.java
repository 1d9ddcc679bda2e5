/*
 * Decides whether a connection counter may accept a holder, given a key as bytes.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}
