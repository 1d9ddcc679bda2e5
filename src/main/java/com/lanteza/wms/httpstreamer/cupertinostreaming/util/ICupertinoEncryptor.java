/*
 * Encrypts either whole chunks or single samples, and the is-methods tell callers which kind
 * applies. init sets the key and IV for a sequence number before any encryption.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int bufferSize);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] b, int off, int len, boolean flush);
	public byte[] encryptVideoNALUnit(byte[] b, int off, int len);
	public byte[] encryptAudioFrame(byte[] b, int off, int len, int mpegAudioVersion);
}
