/*
 * Sets up an AES key, IV and an AES/CBC/NoPadding cipher in init, then encrypts a copy of each
 * sample, never the caller's array. Each NAL unit or audio frame re-initialises the cipher with
 * the same key and IV, so samples encrypt independently. Only whole 16-byte blocks are encrypted,
 * because the cipher has no padding. It reports itself as a sample encryptor and not a chunk
 * encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Sample level encryption: AES-128-CBC over parts of each video NAL unit and audio frame, the IV restarting at each sample
public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	private static final int BLOCKSIZE = 16;
	private static final int VIDEO_CLEARLEADER = 32;
	private static final int VIDEO_MINNALSIZE = 48;
	private static final int VIDEO_SKIPBLOCKS = 9;
	private static final int AUDIO_CLEARLEADER = 16;

	private SecretKeySpec keySpec = null;
	private IvParameterSpec ivParmSpec = null;
	private Cipher cipher = null;

	@Override
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int bufferSize)
	{
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), "AES");

		// A supplied IV is truncated or zero-padded to ENCKEYBYTELENGTH bytes. Without one, the
		// sequence number goes big-endian into the last four bytes, for example 258 ends the IV
		// with 0x01 0x02.
		byte[] iv = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
		if (encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
		else
		{
			for (int i = 0; i < 4; i++)
				iv[iv.length - 1 - i] = (byte)((sequenceNumber >> (8 * i)) & 0xff);
		}
		ivParmSpec = new IvParameterSpec(iv);

		try
		{
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoEncryptorSampleAES.init: " + e.toString());
		}
	}

	@Override
	public void close()
	{
		keySpec = null;
		ivParmSpec = null;
		cipher = null;
	}

	@Override
	public boolean isChunkEncryptor()
	{
		return false;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return true;
	}

	// slice (1) and IDR slice (5) NAL units longer than 48 bytes: 32 bytes clear, then one 16 byte block encrypted out of every ten
	@Override
	public byte[] encryptVideoNALUnit(byte[] b, int off, int len)
	{
		byte[] obuf = new byte[len];
		System.arraycopy(b, off, obuf, 0, len);
		// Units of 48 bytes or fewer, and units that are not type 1 or 5, come back unchanged.
		if (cipher == null || len <= VIDEO_MINNALSIZE)
			return obuf;
		int nalType = obuf[0] & 0x1f;
		if (nalType != 1 && nalType != 5)
			return obuf;

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParmSpec);
			int pos = VIDEO_CLEARLEADER;
			// Example with len 100: bytes 32 to 47 are encrypted, pos becomes 192 and the loop
			// ends. A block is encrypted only if at least one byte follows it.
			while (pos + BLOCKSIZE < len)
			{
				// update rather than doFinal keeps CBC chaining from one encrypted block to the
				// next within the unit.
				cipher.update(obuf, pos, BLOCKSIZE, obuf, pos);
				pos += BLOCKSIZE * (1 + VIDEO_SKIPBLOCKS);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoEncryptorSampleAES.encryptVideoNALUnit: " + e.toString());
		}
		return obuf;
	}

	// audio frames: the ADTS header (for AAC, mpegAudioVersion < 0 means none) and 16 bytes stay clear, then every whole block is encrypted
	@Override
	public byte[] encryptAudioFrame(byte[] b, int off, int len, int mpegAudioVersion)
	{
		byte[] obuf = new byte[len];
		System.arraycopy(b, off, obuf, 0, len);
		if (cipher == null)
			return obuf;

		int headerLen = 0;
		if (mpegAudioVersion >= 0 && len > 7 && (obuf[0] & 0xff) == 0xff && (obuf[1] & 0xf0) == 0xf0)
			headerLen = ((obuf[1] & 0x01) == 0) ? 9 : 7;

		int pos = headerLen + AUDIO_CLEARLEADER;
		// Example with a 100-byte frame and a 7-byte header: pos is 23 and encLen is 64, so bytes
		// 23 to 86 are encrypted and the last 13 stay clear.
		int encLen = ((len - pos) / BLOCKSIZE) * BLOCKSIZE;
		if (encLen <= 0)
			return obuf;

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParmSpec);
			cipher.doFinal(obuf, pos, encLen, obuf, pos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoEncryptorSampleAES.encryptAudioFrame: " + e.toString());
		}
		return obuf;
	}
}
