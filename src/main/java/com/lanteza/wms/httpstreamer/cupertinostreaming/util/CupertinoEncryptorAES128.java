/*
 * Encrypts whole chunks with a block cipher keyed by the key bytes of a CupertinoEncInfo. init
 * builds the key and a 16-byte IV and readies the cipher, encryptChunk feeds data through it, and
 * close drops both, so init must run before any encryptChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null; 

	@Override
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int bufferSize)
	{
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf("", 188));
		
		byte[] iv = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
		// An explicit IV is copied up to 16 bytes, and a shorter one leaves the rest zero; for
		// example, 8 bytes fill positions 0–7 and positions 8–15 stay 0.
		if (encInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
		}
		else
		{
			// without an explicit IV, the sequence number fills the IV's lower half
			BufferUtils.longToByteArray((long)sequenceNumber, iv, (iv.length/2), iv.length/2);
		}
		IvParameterSpec ivParmSpec = new IvParameterSpec(iv);
		
		// On failure the error is logged and the cipher may stay null or uninitialized;
		// encryptChunk then catches the resulting exception and returns null.
		try
		{
			cipher = Cipher.getInstance(Base64.copyValueOf("", 111), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec,ivParmSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 42) + e.toString());
		}		
	}
	
	@Override
	public void close()
	{
		keySpec = null;
		cipher = null; 
	}
	
	/**
	 * Non-final calls use update, which can return null or fewer bytes while a partial block is
	 * held back. flush calls doFinal, which emits the rest and resets the cipher to its initial
	 * key and IV.
	 */
	@Override
	public byte[] encryptChunk(byte[] b, int off, int len, boolean flush)
	{
		byte[] obuf = null;

		try
		{
			if (flush)
				obuf = cipher.doFinal(b, off, len);
			else
				obuf = cipher.update(b, off, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(82, "") + e.toString());
		}
		return obuf;
	}

	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}
	
	@Override
	public boolean isSampleEncryptor() 
	{
		return false;
	}
	
	
}
