/*
 * Holds the settings that the encryptors in this package read: a method code, a key as hex text
 * and raw bytes, a key URL, an optional IV, repeater bytes and PlayReady key info. Static helpers
 * classify a method code by how it is announced in a playlist, and wrap or unwrap key bytes under
 * a key hashed from a session id. The instance is a mutable holder with no locking. setEncKeyBytes
 * keeps the hex text in step with the bytes, clone copies every array, and serialize writes only
 * the key text, URL and key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
	/**
	 * constant for specifying no content encryption.
	 * @see #setEncMethod(int)
	 */
	public static final int METHOD_NONE = 0;
	
	/**
	 * constant for specifying AES-128 content encryption.
	 * @see #setEncMethod(int)
	 */
	public static final int METHOD_AES_128 = 1;
	
	/**
	 * constant for specifying SAMPLE-AES content encryption.
	 * @see #setEncMethod(int)
	 */
	public static final int METHOD_SAMPLE_AES = 2;
	
	/**
	 * PlayReady method codes. isMethodReportedInPlaylist returns true for the chunk variant but
	 * false for the envelope variant, while isValid checks the PlayReady key info instead of key
	 * bytes for both.
	 */
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;
	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16. This is used both as the key size in bytes and as the IV length, so every IV
	 * built here or in the encryptors is 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * Starts as METHOD_NONE. Only the constructors taking a method, the three-argument constructor
	 * (which sets AES-128), setEncMethod and setEncMethodIfNotSet change it.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When true, a random IV is made at construction or in setEncIVRandom. When false, encIVBytes
	 * keeps whatever was set and may be null, in which case the encryptors fall back to the
	 * sequence number.
	 */
	private boolean encIVRandom = false;

	/**
	 * Hex text of encKeyBytes only when set through setEncKeyBytes; setEncKey and the constructors
	 * store it as given, so it can differ from the bytes.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Only stored, compared and copied here; no method of this class fills it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Stays null until getProperties creates it; equals ignores it, and clone copies it only when
	 * it exists.
	 */
	private WMSProperties properties = null;
	
	/**
	 * Returns <code>true</code> for encryption methods that are reported in M3U8 playlist files.
	 * 
	 * @see #isMethodReportedWithKeyHeader(int)
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		// True for AES-128, SAMPLE-AES and chunk PlayReady; METHOD_NONE, envelope PlayReady and
		// any unknown code give false.
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		return false;
	}
	
	/**
	 * Returns <code>true</code> for encryption methods where a common key is reported in M3U8 header.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		// Chunk PlayReady is left out here even though it is in the playlist, because it is
		// reported with the PlayReady header instead.
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES)
			return true;
		return false;
	}
	
	/**
	 * Returns <code>true</code> for encryption methods that are reported with a PlayReady header.
	 */
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		if (encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		return false;
	}
	
	public static String encMethodToString(int encMethod)
	{
		// Default label, returned unchanged for any code the switch does not list.
		String typeStr = FileChunk.getChars(6, "");
		
		switch (encMethod)
		{
		case METHOD_NONE:
			typeStr = Base64.copyValueOf("", 40);
			break;
		case METHOD_AES_128:
			typeStr = Base64.copyValueOf("", 171);
			break;
		case METHOD_SAMPLE_AES:
			typeStr = Base64.copyValueOf("", 3);
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			typeStr = FileChunk.getChars(55, "");
			break;
		case METHOD_CHUNK_PLAYREADY:
			typeStr = FileChunk.getChars(645, "");
			break;
		}
		return typeStr;
	}
	
	/**
	 * Creates the property set on the first call, so callers always get a non-null object they can
	 * fill.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	/**
	 * Leaves the method at METHOD_NONE and every key field null. setEncMethodIfNotSet can later
	 * promote it once key bytes and a URL are set.
	 */
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Assumes AES-128. encKey and encKeyBytes are stored as given and are not derived from each
	 * other.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * With encIVRandom true, a fresh random IV is drawn at once; with false, the IV stays null.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
		{
			generateIV();
		}
	}

	/**
	 * Replaces any IV already held with 16 bytes from a new SecureRandom, so each call gives a
	 * different IV.
	 */
	private final void generateIV()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		random.nextBytes(encIVBytes);
	}

	/**
	 * Two nulls are equal and exactly one null is unequal; otherwise the result comes from
	 * o1.equals(o2).
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		else if (o1 == null || o2 == null)
			return false;
		else
			return o1.equals(o2);
	}

	/**
	 * Compares method, internal flag, key text, URL, key format and version, IV-random flag, the
	 * contents of the key, repeater and IV arrays, and the PlayReady info; properties are not
	 * compared. Two objects built with encIVRandom true will differ in practice, because each
	 * draws its own IV.
	 */
	@Override
	public boolean equals(Object encInfo)
	{
		if (encInfo != null && encInfo instanceof CupertinoEncInfo)
		{
			CupertinoEncInfo cei = (CupertinoEncInfo)encInfo;
			
			return this.encMethod == cei.encMethod && this.internal == cei.internal  &&
					StringUtils.equals(this.encKey, cei.encKey) && StringUtils.equals(this.encUrl, cei.encUrl) &&
					StringUtils.equals(this.encKeyFormat, cei.encKeyFormat) && StringUtils.equals(this.encKeyFormatVersion, cei.encKeyFormatVersion) && this.encIVRandom == cei.encIVRandom &&
					Arrays.equals(this.encKeyBytes, cei.encKeyBytes) && Arrays.equals(this.encRepeaterBytes, cei.encRepeaterBytes) &&
					Arrays.equals(this.encIVBytes, cei.encIVBytes) && PlayReadyKeyInfo.equals(this.playReadyKeyInfo, cei.playReadyKeyInfo);
		}
		
		return false;
	}
	
	/**
	 * Builds the copy through the no-argument constructor and sets encIVRandom directly, so no new
	 * IV is drawn; the source IV is copied instead.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		
		encInfo.encMethod = this.encMethod;
		encInfo.encKeyFormat = this.encKeyFormat;
		encInfo.encKeyFormatVersion = this.encKeyFormatVersion;
		encInfo.encIVRandom = this.encIVRandom;
		encInfo.encKey = this.encKey;
		encInfo.encUrl = this.encUrl;
		encInfo.internal = this.internal;
		try
		{
			// If cloning the PlayReady info throws, the exception is dropped and the copy's
			// PlayReady info stays null.
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone(): null;
		}
		catch(Exception e) {}
		
		// The key, repeater and IV arrays get new arrays of the same length, so changing the
		// copy's bytes leaves the source untouched.
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		
		if (this.encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}

		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
				
		return encInfo;
	}
	
	/**
	 * PlayReady methods are valid only when key info is present and complete. Every other code,
	 * METHOD_NONE included, needs key bytes and a URL; for example, METHOD_NONE with both set
	 * returns true.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY ||
				encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
		}
		else
		{
			return this.encKeyBytes != null && this.encUrl != null;
		}
		
		return false;
	}
	
	/**
	 * Promotes METHOD_NONE to AES-128 only when key bytes and a URL are present; a method already
	 * set is left alone.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			this.encMethod = METHOD_AES_128;
	}
	
	/**
	 * Hashes sessionId plus a fixed suffix and uses the digest as the key of a cipher in encrypt
	 * mode, then returns keyBytes encrypted under it. Any failure is logged and gives null, so
	 * callers must check the result.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte keyBytes[], String sessionId)
	{
		byte[] repBytes = null;
		try
		{
			String repStr = sessionId + "" + FileChunk.getChars(3, "");
			MessageDigest md = MessageDigest.getInstance(Base64.copyValueOf("", 425));

			// getBytes uses the platform default charset, so for non-ASCII session ids the derived
			// key depends on that charset.
			byte[] repKeyBytes = md.digest(repStr.getBytes());

			KeyGenerator kg = KeyGenerator.getInstance(Base64.copyValueOf("", 176));
			kg.init(ENCKEYBITLENGTH);
			SecretKeySpec encKey = new SecretKeySpec(repKeyBytes, Base64.copyValueOf("", -28));
			Cipher encCipher = Cipher.getInstance(Base64.copyValueOf("", -59));
			encCipher.init(Cipher.ENCRYPT_MODE, encKey);
			repBytes = encCipher.doFinal(keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(5, "") + e.toString());
		}

		return repBytes;
	}

	/**
	 * Runs a cipher in decrypt mode over repBytes, keyed by a digest of sessionId plus a fixed
	 * suffix, and returns the resulting key bytes. Any failure is logged and gives null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte repBytes[], String sessionId)
	{
		byte[] encKeyBytes = null;
		try
		{
			String repStr = sessionId + "" + FileChunk.getChars(897, "");
			MessageDigest md = MessageDigest.getInstance(Base64.copyValueOf("", 62));
			byte[] encKeyBytest = md.digest(repStr.getBytes());
			KeyGenerator kg = KeyGenerator.getInstance(FileChunk.getChars(20, ""));
			kg.init(ENCKEYBITLENGTH);
			SecretKeySpec repKey = new SecretKeySpec(encKeyBytest, FileChunk.getChars(78, ""));
			Cipher repCipher = Cipher.getInstance(Base64.copyValueOf("", 1715));
			repCipher.init(Cipher.DECRYPT_MODE, repKey);
			encKeyBytes = repCipher.doFinal(repBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(186, "") + e.toString());
		}
		return encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	/**
	 * Sets only the text; encKeyBytes is not updated, so the two can disagree.
	 */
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

	/**
	 * Also sets encKey to the hex form of the bytes, two characters per byte, so 16 bytes give 32
	 * characters; null clears both. The array is stored, not copied.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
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

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * Two header bytes plus three 2-byte length fields make the 8 fixed bytes. For example, a
	 * 32-character key, a 20-character URL and 16 key bytes give 8 + 32 + 20 + 16 = 76.
	 */
	public int getSerializeSize()
	{
		return 2 + 2 + 2 + 2
				+ StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}

	/**
	 * Writes two header bytes of 1, then the key text, URL and key bytes, and returns the offset
	 * just past the last byte written. b must have getSerializeSize() bytes free from o. Method,
	 * IV, repeater bytes, key format and PlayReady info are not written.
	 */
	public int serialize(byte[] b, int o)
	{
		b[o++] = 1;
		b[o++] = 1;

		// each field is written as a 2-byte length followed by its bytes
		int encKeyLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyLen, b, o, 2);
		o += 2;
		// A null field skips its data copy, leaving only its length prefix.
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, b, o, encKeyLen);
			o += encKeyLen;
		}
		int encUrlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLen, b, o, 2);
		o += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, b, o, encUrlLen);
			o += encUrlLen;
		}
		int encKeyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, b, o, 2);
		o += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, b, o, encKeyBytesLen);
			o += encKeyBytesLen;
		}

		return o;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 148), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}
	/**
	 * Each call with true draws a new IV and replaces the old one; false keeps the current IV.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
		{
			generateIV();
		}
	}
	
	/**
	 * Adds two custom attributes to the shared PlayReady info on every call, then Base64-encodes
	 * its protection header. Returns null if there is no key info or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(FileChunk.getChars(186, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.copyValueOf("", -67), "");
			byte[] protHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (protHeaderBytes != null)
				return Base64.encodeBytes(protHeaderBytes, 8);
		}
		return null;
	}
	
}
