/*
 * Wraps chunks in a PlayReady envelope. init starts a PlayReadyEncryptor from the key info with a
 * random 8-byte seed and names the envelope by sequence number, and encryptChunk encrypts each
 * piece, placing the envelope header before the first output. Without key info there is no
 * encryptor and encryptChunk returns null; close drops the encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	private String envelopeId = Base64.copyValueOf("", 231);
	/**
	 * The same seed goes to startEncrypt and to the envelope header, so the header matches the
	 * encrypted data.
	 */
	private byte[] envelopeSeed = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Set only at construction. After the first header is emitted, a later init on the same object
	 * does not bring the header back.
	 */
	private boolean headerPending = true;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	@Override
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int bufferSize)
	{
		this.encInfo = encInfo;
		envelopeId = FileChunk.getChars(5, "") + sequenceNumber + Base64.copyValueOf("", 43);

		playReadyKeyInfo = this.encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(playReadyKeyInfo);	
			SecureRandom random = new SecureRandom();
			envelopeSeed = new byte[8];
			// A fresh seed on every init, so envelopes differ even for the same sequence number.
			random.nextBytes(envelopeSeed);
			encryptor.startEncrypt(envelopeSeed);
		}		
	}
	
	@Override
	public void close()
	{
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
	}
	
	/**
	 * flush is ignored; every call goes through encryptChunkCTRChunk.
	 */
	@Override
	public byte[] encryptChunk(byte[] b, int off, int len, boolean flush)
	{
		byte[] obuf = null;

		if (encryptor != null)
		{
			byte[] header = null;
			
			// the envelope header is prepended to the first encrypted chunk only
			if (headerPending)
			{
				header = playReadyKeyInfo.getProtectionEnvelopeBytes(envelopeId, envelopeSeed);
				headerPending = false;
			}
			
			obuf = encryptor.encryptChunkCTRChunk(b, off, len);
			
			// For example, a 40-byte header and 188 encrypted bytes give one 228-byte array with
			// the header first.
			if (obuf != null && header !=null)
			{
				int p=0;
				byte[] bout = new byte[header.length + obuf.length];
				System.arraycopy(header,0,bout,p,header.length);
				p += header.length;
				System.arraycopy(obuf,0,bout,p,obuf.length);
				p += obuf.length;
				obuf = bout;
			}
		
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
