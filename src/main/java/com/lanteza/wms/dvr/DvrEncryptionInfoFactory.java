/*
 * Decodes one serialized encryption entry: a version byte that is read and ignored, a type byte,
 * then fields that depend on the type, each variable field preceded by a 16-bit length. Type 1
 * gives a CupertinoEncInfo and type 2 a PlayReadyKeyInfo. Any other type gives null, and so does
 * any exception while reading, after it is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	/**
	 * 1: HLS
	 * 2: PlayReadyKeyInfo
	 */
	public static IDvrEncryptionInfo deserialize(byte[] serializedInfo)
	{
		// Reading starts at position 0, so the entry must begin at the array's first byte.
		ByteBuffer bb = ByteBuffer.wrap(serializedInfo);
		
		return deserialize(bb);
	}

	/**
	 * 1: HLS
	 * 2: PlayReadyKeyInfo
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // encryption version
			int encryptionType = bb.get();
	
			switch (encryptionType)
			{
				case 1:
					
					// A length of zero or less leaves the field null. getShort is signed, so a
					// length above 32767 reads as negative and also leaves the field null.
					int len = bb.getShort();
					String webKeyURL = null; // type
					if (len > 0)
					{
						byte[] strBytes = new byte[len];
						bb.get(strBytes, 0, len);
						// The bytes are decoded with the platform default charset.
						webKeyURL = new String(strBytes);
					}
					
					len = bb.getShort();
					String webKeyFormat = null; // type
					if (len > 0)
					{
						byte[] strBytes = new byte[len];
						bb.get(strBytes, 0, len);
						webKeyFormat = new String(strBytes);
					}
					
					len = bb.getShort();
					byte[] encryptionKey = null;
					if (len > 0)
					{
						encryptionKey = new byte[len];
						bb.get(encryptionKey, 0, len);
					}
					
					// The fields are read as URL, format, key, but passed to the constructor as
					// URL, key, format.
					return new CupertinoEncInfo(webKeyURL, encryptionKey, webKeyFormat);
					
				case 2:
					
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					
					// Type 2 begins with two fixed 32-bit ints. Five length-prefixed fields
					// follow, in the order key ID, seed, content key, checksum, license URL.
					int algorithmId = bb.getInt();
					int ivLen = bb.getInt();
					
					len = bb.getShort();
					byte[] keyID = null;
					if (len > 0)
					{
						keyID = new byte[len];
						bb.get(keyID, 0, len);
					}
					
					len = bb.getShort();
					byte[] seed = null;
					if (len > 0)
					{
						seed = new byte[len];
						bb.get(seed, 0, len);
					}
			
					len = bb.getShort();
					byte[] contentKey = null;
					if (len > 0) 
					{
						contentKey = new byte[len];
						bb.get(contentKey, 0, len);
					}
			
					len = bb.getShort();
					byte[] checksum = null;
					if (len > 0)
					{
						checksum = new byte[len];
						bb.get(checksum, 0, len);
					}
					
					len = bb.getShort();
					String licenseURL = null;
					if (len > 0)
					{
						byte[] strBytes = new byte[len];
						bb.get(strBytes, 0, len);
						licenseURL = new String(strBytes);
					}
					
					keyInfo.setAlgorithmId(algorithmId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyID);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					
					return keyInfo;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 537/145) + e.toString());
			e.printStackTrace();
		}
		
		// Reached for an unknown type or after a caught exception.
		return null;
	}

}
