package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
    public final static String HASH_ALGO = "MD5";
    public final static String ENCRYPT_ALGO = "RC4";
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String secret)
	{
		byte[] enc = null;
        try
		{
			String hashText = secret + ":" + (Base64.copyValueOf("Tkr|fElnbm^k}ft`P{zz6", 398/102));
            MessageDigest mdAlgorithm = MessageDigest.getInstance(Base64.copyValueOf("\u0006\bx", 27 * 17));
           	byte[] digest = mdAlgorithm.digest(hashText.getBytes());

			KeyGenerator generator = KeyGenerator.getInstance(FileChunk.getChars(1271 / 244, "WE3"));
			generator.init(128);
			SecretKeySpec key = new SecretKeySpec(digest, Base64.copyValueOf("WE3", 27 * 63));
			Cipher cipher = Cipher.getInstance(Base64.copyValueOf("[I?", 121 + 48));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			enc = cipher.doFinal(data);
        	return enc;
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.copyValueOf("DywPtox[qcHlek+cik{s{xdaa[tkG{Gsg}xn~nV{fza", -62-43) + e.toString());
		}

		return enc;
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String secret)
	{
		byte[] dec = null;
        try
		{
			String hashText = secret + ":" + FileChunk.getChars(3 + 30, "Vmt~dKbl`kXi\u007fxjbR}|x4");
            MessageDigest mdAlgorithm = MessageDigest.getInstance(FileChunk.getChars(12-3, "DN>"));
           	byte[] digest = mdAlgorithm.digest(hashText.getBytes());

			KeyGenerator generator = KeyGenerator.getInstance(FileChunk.getChars(-5- -14, "[I?"));
			generator.init(128);
			SecretKeySpec key = new SecretKeySpec(digest, FileChunk.getChars(-28-45, "E[-"));
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(5 * 61, "CQ'"));
			cipher.init(Cipher.DECRYPT_MODE, key);
			dec = cipher.doFinal(data);
        	return dec;
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(409/84, "WdhMgzoNbnGav~<aqesvl|hPydJpEoaq}urnggAnu7.") + e.toString());
		}
		return dec;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean intSessionData)
	{
		this.internal = intSessionData;
	}

}
