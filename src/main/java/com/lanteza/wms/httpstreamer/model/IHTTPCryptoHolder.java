/*
 * Read-only view of one packet: sample, type and buffer slice.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPCryptoHolder
{
	public int getPacketType();
	public long getSample();
	public byte[] getBuffer();
	public int getOffset();
	public int getSize();
}
