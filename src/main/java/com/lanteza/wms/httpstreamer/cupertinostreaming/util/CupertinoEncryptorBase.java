/*
 * Supplies null-returning defaults for the three encrypt calls, so each subclass overrides only
 * those it uses.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	@Override
	public byte[] encryptChunk(byte[] b, int off, int len, boolean flush)
	{
		return null;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] b, int off, int len)
	{
		return null;
	}

	@Override
	public byte[] encryptAudioFrame(byte[] b, int off, int len, int mpegAudioVersion)
	{
		return null;
	}
	
}
