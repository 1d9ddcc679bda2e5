/*
 * Encrypts whole chunks in the same way as the AES-128 encryptor, but keyed with the PlayReady
 * content key from the CupertinoEncInfo. init must run first. It readies the cipher only when
 * PlayReady key info is present; otherwise encryptChunk has no cipher and returns null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null; 
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	@Override
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int bufferSize)
	{
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without key info, keySpec and cipher keep their prior values, which are null on a fresh
		// object.
		if (playReadyKeyInfo != null)
		{
			keySpec = new SecretKeySpec(playReadyKeyInfo.getContentKey(), Base64.copyValueOf("", 70));
			
			byte[] iv = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
			// Same IV rule as the AES-128 encryptor: copy up to 16 supplied bytes, or else write
			// the sequence number into bytes 8–15 and leave bytes 0–7 zero.
			if (encInfo.getEncIVBytes() != null)
			{
				System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
			}
			else
			{
				BufferUtils.longToByteArray((long)sequenceNumber, iv, (iv.length/2), iv.length/2);
			}
			IvParameterSpec ivParmSpec = new IvParameterSpec(iv);
				
			try
			{
				cipher = Cipher.getInstance(Base64.copyValueOf("", 841), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParmSpec);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", -69) + e.toString());
			}
		}
	}
	
	@Override
	public void close()
	{
		keySpec = null;
		cipher = null; 
	}
	
	/**
	 * flush ends the message with doFinal and resets the cipher to its init state, while update
	 * may hold back a partial block. Any exception, including a missing cipher, is logged and
	 * gives null.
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
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", -72) + e.toString());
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
