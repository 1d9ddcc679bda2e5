/*
 * Lets a caller change a request's integer state.
 */
package com.lanteza.io;

public interface IIORequest
{
	public void setState(int state);
}
