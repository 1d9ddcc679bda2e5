/*
 * Encrypts chunk data with a cipher set up per chunk, keyed from SanJoseEncInfo and given an IV
 * derived from the chunk sequence number. Callers run init, then call encryptChunk for each piece
 * with lastData set only on the final one, then call close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so init tries provider registration once across all instances; the flag is cleared
	 * even when registration throws.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int chunkSequence)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 92 - 63)+e.toString()); 
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf("", 94 + 66));
	    // The sequence number fills the last eight of the 16 IV bytes while the first eight stay
	    // zero, so each chunk sequence gets its own IV.
	    byte[] iv = new byte[16];
	    BufferUtils.longToByteArray((long)chunkSequence, iv, 8, 8);
	    IvParameterSpec ivSpec = new IvParameterSpec(iv);
	    
	    try
	    {
			cipher = Cipher.getInstance(FileChunk.getChars(29 * 41, ""), "");        
		    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-36 - -64, "")+e.toString());
	    }
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(final byte[] input, final int offset, final int bytesToEncrypt, final boolean lastData)
	{
		byte[] encData = null;
		
		try
		{
			// doFinal ends the cipher operation on the last piece; update handles every piece
			// before it.
			if (lastData)
				encData = cipher.doFinal(input, offset, bytesToEncrypt);
			else
				encData = cipher.update(input, offset, bytesToEncrypt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(69 - 37, "")+e.toString());
		}
	    
		// Null when encryption throws, including when init has not created a cipher or close has
		// run.
		return encData;
	}
}
