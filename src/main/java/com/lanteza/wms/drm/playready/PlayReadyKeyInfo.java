/*
 * Holds one PlayReady key's material (key ID, seed, content key, checksum, license URL, algorithm
 * and IV length) plus header attributes, and turns it into several output forms. getWRMHeaderStr
 * builds a text header from the fields, getProtectionHeaderBytes encodes that text into a
 * length-prefixed binary record, and getProtectionEnvelopeBytes wraps a given header string around
 * such a record. serialize writes the key fields in a length-prefixed layout whose size
 * getSerializeSize computes first, so both must change together. Only the custom attribute map is
 * guarded, by locking on the map itself; the other fields are plain unsynchronized values.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * CTR is the default, so a new instance passes the algorithm part of isComplete without a
	 * setter call; ivLen likewise starts at 16.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte keyId[] = null;
	private byte seed[] = null;
	private byte contentKey[] = null;
	private byte checksum[] = null;
	private String licenseURL = null;
	private int ivLen = 16;
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = FileChunk.getChars(37 * 53, "");
	private String wrmHeaderVersion = Base64.copyValueOf("", 827 / 229);
	private String wrmDSID = null;
	
	/**
	 * Null-safe equality helper: two nulls count as equal, one null as unequal, otherwise the
	 * first object's equals decides.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null )
			return true;

		if (obj1 != null && obj2 != null )
			return obj1.equals(obj2);
		
		return false;
	}
		
	/**
	 * Compares every scalar and string field and the byte arrays by content; the custom attribute
	 * map is not part of the comparison, so two instances differing only in attributes are equal.
	 */
	@Override
	public boolean equals(Object pki)
	{
		if  (pki == null || !(pki instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo pi = (PlayReadyKeyInfo)pki;

		return (this.algorithmId == pi.algorithmId &&
				this.ivLen == pi.ivLen &&
				StringUtils.equals(this.licenseURL, pi.licenseURL) &&
				StringUtils.equals(this.wrmCustomAttributeXMLNS, pi.wrmCustomAttributeXMLNS) &&
				StringUtils.equals(this.wrmHeaderXMLNS, pi.wrmHeaderXMLNS) &&
				StringUtils.equals(this.wrmHeaderVersion, pi.wrmHeaderVersion) &&
				StringUtils.equals(this.wrmDSID, pi.wrmDSID) &&
				Arrays.equals(keyId, pi.keyId) &&
				Arrays.equals(seed, pi.seed) &&
				Arrays.equals(contentKey, pi.contentKey) &&
				Arrays.equals(checksum, pi.checksum)
				);
	}

	/**
	 * Content key and checksum each appear twice, as hex and as Base64, and any null array is
	 * replaced by fixed placeholder text rather than failing.
	 */
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		out.append(FileChunk.getChars(4 + 15, ""));
		out.append(Base64.copyValueOf("", 4 - -9) + getKeyIdAsString() + Base64.copyValueOf("", 214 / 48));
		out.append(FileChunk.getChars(19 + 15, "") + (contentKey == null ? FileChunk.getChars(405 / 128, "") : BufferUtils.encodeHexString(contentKey)) + FileChunk.getChars(806 / 230, ""));
		out.append(Base64.copyValueOf("", 534 / 126) + (contentKey == null ? Base64.copyValueOf("", 57 * 57) : Base64.encodeBytes(contentKey)) + FileChunk.getChars(13 * 63, ""));
		out.append(FileChunk.getChars(43 * 39, "") + (checksum == null ? FileChunk.getChars(43 - 29, "") : BufferUtils.encodeHexString(checksum)) + FileChunk.getChars(-24 + 56, ""));
		out.append(FileChunk.getChars(22 - 20, "") + (checksum == null ? Base64.copyValueOf("", 63 + 120) : Base64.encodeBytes(checksum)) + FileChunk.getChars(583 / 94, ""));
		out.append(FileChunk.getChars(47 * 51, "") + licenseURL + FileChunk.getChars(41 * 43, ""));
		out.append(Base64.copyValueOf("", 77 + 15) + algorithmId + FileChunk.getChars(1146 / 196, ""));
		out.append(Base64.copyValueOf("", 57 * 9) + (seed == null ? FileChunk.getChars(11 - 32, "") : BufferUtils.encodeHexString(seed)) + "");
		out.append("");
		
		return out.toString();
	}
	
	/**
	 * Key ID and seed are not required here; only content key, checksum, license URL and a
	 * non-NONE algorithm are checked.
	 */
	public boolean isComplete()
	{
		return (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}

	/**
	 * Upper-case hex of the bytes; only a 16-byte input (32 hex characters) is split into groups
	 * at offsets 8, 12, 16 and 20, any other length is returned unsplit, and null gives an empty
	 * string.
	 */
	public static String getKeyIdAsString(byte data[])
	{
		String ret = data == null ? "" : BufferUtils.encodeHexString(data).toUpperCase();
		
		if (ret.length() == 32)
			ret = ret.substring(0, 8) + "" + ret.substring(8, 12) + "" + ret.substring(12, 16) + "" + ret.substring(16, 20) + "" + ret.substring(20);
		
		return ret;
	}

	/**
	 * Same formatting as the static overload, applied to this instance's key ID.
	 */
	public String getKeyIdAsString()
	{
		String ret = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		
		if (ret.length() == 32)
			ret = ret.substring(0, 8) + "" + ret.substring(8, 12) + "" + ret.substring(12, 16) + "" + ret.substring(16, 20) + "" + ret.substring(20);
		
		return ret;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}
	
	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public byte[] getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	// Builds the WRM header string for this key.
	public String getWRMHeaderStr()
	{
		// Missing checksum, license URL or key ID become empty text in the header rather than
		// causing an error.
		String checksum = this.checksum == null ? "" : Base64.encodeBytes(this.checksum);
		String laurl = licenseURL == null ? "" : licenseURL;
		// With no key ID the declared key length falls back to 16.
		int keylen = keyId == null ? 16 : keyId.length;
		String kid = "";

		if (keyId != null)
		{
			// Works on a copy so the stored keyId keeps its original order.
			byte keyid[] = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyid, 0, keyId.length);

			// swap the byte order of the first three GUID fields
			if (keyId.length == 16)
			{
				// Bytes 0-3 are reversed, 4-5 and 6-7 swapped, the rest kept; e.g. 00 01 02 03 04
				// 05 06 07 08.. becomes 03 02 01 00 05 04 07 06 08... Key IDs of other lengths are
				// Base64-encoded unchanged.
				keyid[0] = keyId[3];
				keyid[1] = keyId[2];
				keyid[2] = keyId[1];
				keyid[3] = keyId[0];
				keyid[4] = keyId[5];
				keyid[5] = keyId[4];
				keyid[6] = keyId[7];
				keyid[7] = keyId[6];
			}

			kid = Base64.encodeBytes(keyid);
		}
		
		String wrmcas = "";
		
		// The attribute block is emitted only when at least one attribute exists; HashMap
		// iteration order is unspecified, so attribute order in the header can vary.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmcas = FileChunk.getChars(205 / 47, "");
				
			wrmcas += wrmCustomAttributeXMLNS + Base64.copyValueOf("", 55 * 59);
			
			for(String name : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(name);
				wrmcas += "" + name + "" + value + FileChunk.getChars(37 * 33, "") + name + "";
			}

			wrmcas += FileChunk.getChars(51 - -9, "");
		}
		
		String wrmdsid = "";
		
		// The DSID element is added only when a DSID has been set.
		if (wrmDSID != null)
			wrmdsid = FileChunk.getChars(4 - 57, "") + wrmDSID + FileChunk.getChars(463 / 82, "");
		
		
		// Fields are concatenated in a fixed order: namespace, version, key length, algorithm
		// name, key ID, license URL, DSID block, attribute block, then checksum.
		String	header = Base64.copyValueOf("", 572 / 121) + wrmHeaderXMLNS + FileChunk.getChars(688 / 142, "")+wrmHeaderVersion+Base64.copyValueOf("", 66 + 121)+keylen+FileChunk.getChars(25 * 45, "")
			+PlayReadyUtils.algorithmIdToString(algorithmId)+FileChunk.getChars(799 / 126, "")+kid+FileChunk.getChars(327 / 51, "")
			+laurl+Base64.copyValueOf("", 13 * 55)
			+wrmdsid
			+wrmcas
			+Base64.copyValueOf("", 85 + 111)+checksum
			+FileChunk.getChars(97 + 71, "");

		return header;
	}
	
	// Wraps the given header string and the protection header bytes into a protection envelope.
	public byte[] getProtectionEnvelopeBytes(String wrmheader)
	{
		return getProtectionEnvelopeBytes(wrmheader, null);
	}
	
	public byte[] getProtectionEnvelopeBytes(String wrmheader, byte headerObjectSubRecords[])
	{
		byte data[] = null;

		try
		{
			// The inner record is built with 40 metadata bytes.
			byte baHeader[] = getProtectionHeaderBytes(40);
			byte wrm[] = wrmheader.getBytes(Base64.copyValueOf("", 862 / 247));
			// The first two encoded bytes are dropped; the remaining bytes are what the pair-swap
			// loop copies.
			int wrmlen = wrm.length - 2;

			// The 50 fixed bytes are 4 magic, 4+4 length, 2+2+4 fixed values, a 24-byte sub record
			// area, a 2-byte text length and a 4-byte record length; e.g. wrmlen 200 and a
			// 260-byte record give 510.
			int payloadlen = 50 + wrmlen + baHeader.length;
				
			data = new byte[payloadlen];
			
			int pos = 0;
			// envelope magic
			data[pos++] = (byte) 0x50;
			data[pos++] = (byte) 0x52;
			data[pos++] = (byte) 0x45;
			data[pos++] = (byte) 0x07;
			
			// The total length is written twice, in two consecutive 4-byte fields.
			BufferUtils.intToByteArray(payloadlen, data, pos, 4, true);
			pos += 4;
			BufferUtils.intToByteArray(payloadlen, data, pos, 4, true);
			pos += 4;
			BufferUtils.intToByteArray(0x0002, data, pos, 2, true);
			pos += 2;
			BufferUtils.intToByteArray(0x0001, data, pos, 2, true);
			pos += 2;
			BufferUtils.intToByteArray(0x00000002, data, pos, 4, true);
			pos += 4;
			// sub records are written in reverse byte order into a fixed 24 byte area
			if (headerObjectSubRecords != null)
			{
				// Reverses the input into the area, e.g. {A, B, C} lands as C, B, A; expects at
				// most 24 bytes, and the unused area stays zero-filled.
				for (int i = 0; i < headerObjectSubRecords.length; i++) {
					data[pos + i] = headerObjectSubRecords[(headerObjectSubRecords.length - (i+1))];
				}
			}
			pos += 24;
			BufferUtils.intToByteArray(wrmlen, data, pos, 2, true);
			pos += 2;
			BufferUtils.intToByteArray(baHeader.length, data, pos, 4, true);
			pos += 4;
			// skip the two leading bytes and swap each byte pair
			for (int i=0; i<wrmlen/2; i++)
			{
				data[pos + (i<<1) + 0] = wrm[2 + (i<<1)+1];
				data[pos + (i<<1) + 1] = wrm[2 + (i<<1)+0];
			}
			pos += wrmlen;
			// The inner protection header record is appended unchanged after the text.
			System.arraycopy(baHeader, 0, data, pos, baHeader.length);
			pos += baHeader.length;

		}
		catch (Exception e)
		{
			// A failure before the buffer is allocated (charset lookup, or a null inner record)
			// yields null; a failure after allocation returns the partly filled array.
			WMSLogger logger = WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class);
			logger.error(Base64.copyValueOf("", 27 * 11) + e.toString());
		}

		return data;
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		// Defaults: rights 2, runtime version 1 and 10240 metadata bytes.
		return getProtectionHeaderBytes(2, 1, 10240);
	}

	public byte[] getProtectionHeaderBytes(int metaconfdata)
	{
		// Same rights and runtime version defaults, with a caller-chosen metadata size.
		return getProtectionHeaderBytes(2, 1, metaconfdata);
	}

	public byte[] getProtectionHeaderBytes(int rights, int metaruntimeversion, int metaconfdata)
	{
		byte data[] = null;
		
		try
		{
			String wrmheader = getWRMHeaderStr();
			byte wrm[] = wrmheader.getBytes(FileChunk.getChars(43 * 31, ""));
			int wrmlen = wrm.length - 2;

			// 10 fixed bytes are the 4-byte length, four bytes of rights and version and the
			// 2-byte text length; a positive metadata size adds a 4-byte entry header plus that
			// many bytes, e.g. wrmlen 100 and 40 give 154.
			int payloadlen = 10 + wrmlen + (metaconfdata > 0 ? (2 + 2 + metaconfdata) : 0);
			
			data = new byte[payloadlen];
			
			int pos = 0;
			
			// length: 4 bytes
			BufferUtils.intToByteArray(payloadlen, data, pos, 4, true);
			pos += 4;

			// Rights and runtime version are truncated to one byte each, each followed by a zero
			// byte.
			data[pos++] = (byte) rights;
			data[pos++] = (byte) 0x0;
			data[pos++] = (byte) metaruntimeversion;
			data[pos++] = (byte) 0x0;

			// header entry length: 2 bytes
			BufferUtils.intToByteArray(wrmlen, data, pos, 2, true);
			pos += 2;

			// skip the two leading bytes and swap each byte pair
			for (int i=0; i<wrmlen/2; i++)
			{
				data[pos + (i<<1) + 0] = wrm[2 + (i<<1)+1];
				data[pos + (i<<1) + 1] = wrm[2 + (i<<1)+0];
			}
			pos += wrmlen;


			// metadata entry
			if (metaconfdata > 0)
			{
				// type: 2 bytes
				data[pos++] = 0x3;
				data[pos++] = 0x0;
				// length: 2 bytes
				data[pos++] = (byte) (metaconfdata & 0xFF);
				data[pos++] = (byte) ((metaconfdata >> 8) & 0xFF);
			}
				
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class);
			logger.error(FileChunk.getChars(29 * 39, "") + e.toString());
		}
		
		return data;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}
	
	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return this.algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	@Override
	public int getEncryptionType()
	{
		return 2;
	}
	
	@Override
	public int getSerializeSize() {
		// 20 fixed bytes match serialize: 2 format bytes, two 4-byte ints and five 2-byte length
		// fields.
		int size = 0;
		size += 2 + 18;
		size += ArrayUtils.length(keyId);
		size += ArrayUtils.length(seed);
		size += ArrayUtils.length(contentKey);
		size += ArrayUtils.length(checksum);
		size += StringUtils.length(licenseURL);
		return size;
	}
	
	@Override
	public byte[] serialize() {
		// The buffer is sized exactly, so serialize fills it completely.
		byte outBuf[] = new byte[getSerializeSize()];
		serialize(outBuf, 0);
		return outBuf;
	}
	
	@Override
	public int serialize(byte outBuf[], int pos) {
		// format header
		outBuf[pos++] = (byte) 1;
		outBuf[pos++] = (byte) 2;

		// algorithmId
		BufferUtils.intToByteArray(algorithmId, outBuf, pos, 4);
		pos += 4;

		// ivLen
		BufferUtils.intToByteArray(ivLen, outBuf, pos, 4);
		pos += 4;

		// keyId
		int keyIdLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLen, outBuf, pos, 2);
		pos += 2;
		if (keyId != null) {
			System.arraycopy(keyId, 0, outBuf, pos, keyIdLen);
			pos += keyIdLen;
		}

		// seed
		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, outBuf, pos, 2);
		pos += 2;
		if (seed != null) {
			System.arraycopy(seed, 0, outBuf, pos, seedLen);
			pos += seedLen;
		}

		// contentKey
		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, outBuf, pos, 2);
		pos += 2;
		if (contentKey != null) {
			System.arraycopy(contentKey, 0, outBuf, pos, contentKeyLen);
			pos += contentKeyLen;
		}

		// checksum
		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, outBuf, pos, 2);
		pos += 2;
		if (checksum != null) {
			System.arraycopy(checksum, 0, outBuf, pos, checksumLen);
			pos += checksumLen;
		}

		// licenseURL
		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, outBuf, pos, 2);
		pos += 2;
		if (licenseURL != null) {
			// getBytes() here uses the platform default charset.
			System.arraycopy(licenseURL.getBytes(), 0, outBuf, pos,
					licenseURLLen);
			pos += licenseURLLen;
		}

		return pos;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh instance instead of calling super.clone, so nothing here throws
		// CloneNotSupportedException; byte arrays are copied, strings are shared, and attributes
		// are copied through a snapshot map.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		keyInfo.algorithmId = this.algorithmId;
		keyInfo.ivLen = this.ivLen;
		keyInfo.licenseURL = this.licenseURL;
		keyInfo.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		keyInfo.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		keyInfo.wrmHeaderVersion = this.wrmHeaderVersion;
		keyInfo.wrmDSID = this.wrmDSID;
		keyInfo.addWRMCustomAttributes(this.getWRMCustomAttributes());

		if (this.keyId != null) {
			keyInfo.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}
		if (this.seed != null) {
			keyInfo.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}
		if (this.contentKey != null) {
			keyInfo.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}
		if (this.checksum != null) {
			keyInfo.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}

		return keyInfo;
	}
	
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	/**
	 * An existing name is replaced by the new value.
	 */
	public void addWRMCustomAttribute(String name, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(name, value);
		}
	}

	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attributes);
		}
	}
		
	/**
	 * Returns a snapshot copy; changing it does not affect this object's attributes.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();

		synchronized(wrmCustomAttributes)
		{
			attributes.putAll(wrmCustomAttributes);
		}
		
		return attributes;
	}
	
	public String getWRMCustomAttributes(String name)
	{
		synchronized(wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(name);
		}
	}

	public String getWRMDSID()
	{
		return this.wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

	
}
