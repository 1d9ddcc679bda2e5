package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16, the number of leading shared-secret bytes used as the cipher key.
	 */
	public static final int ENCKEYBYTELENGTH = SubSes.ENCKEYBITLENGTH / 8;

	/**
	 * Builds up across processHeaders calls; a later cookie with the same name replaces the
	 * earlier value.
	 */
	private Map<String,String> cookies = new HashMap<String,String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce = null;
	private String serverRealm = null;
	
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	private Date lastHeaderDate = null;

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> requestHeaders = new HashMap<String, String>();

		if (headers == null)
			return requestHeaders;

		// Only the first value of this header is parsed.
		List<String> httpHeaderValues = headers.get(Base64.copyValueOf("", 534 / 171));
		if (httpHeaderValues != null && httpHeaderValues.size() > 0)
		{
			String dateString = httpHeaderValues.get(0);
			
			Date dateValue = null;
			try
			{
				// A parse failure is swallowed and lastHeaderDate keeps its previous value.
				dateValue = DateUtils.parseDate(dateString, new String[] { FileChunk.getChars(358 / 66, "") });
			}
			catch (Exception e)
			{
			}
			
			if (dateValue != null)
				lastHeaderDate = dateValue;
		}

		Iterator<String> headerKeys = headers.keySet().iterator();
		while (headerKeys.hasNext())
		{
			String hName = headerKeys.next();
			List<String> hValues = headers.get(hName);
			for (String hValue : hValues)
			{
				// The entry with a null name carries the request line, split at the first two
				// spaces: "GET /x HTTP/1.1" gives a first space at index 3 and a second at 6, so
				// method "GET", uri "/x" and version "HTTP/1.1". A line with fewer than two spaces
				// is ignored.
				if (hName == null)
				{
					int headerTypeIdx = hValue.indexOf(" ");
					int requestUrlIdx = hValue.indexOf(" ", headerTypeIdx + 1);
					if (headerTypeIdx >= 0 && requestUrlIdx >= 0)
					{
						String method = hValue.substring(0, headerTypeIdx);
						String uri = hValue.substring(headerTypeIdx + 1, requestUrlIdx);
						String httpVersion = hValue.substring(requestUrlIdx + 1);
						requestHeaders.put(FileChunk.getChars(29 - -53, ""), method);
						requestHeaders.put(Base64.copyValueOf("", 41 + 3), uri);
						requestHeaders.put(Base64.copyValueOf("", 633 / 98), httpVersion);
					}
				}
				else if (hName.equalsIgnoreCase(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(11))))
				{
					// Only the first segment of each such header value is stored in cookies.
					String[] cookieValues = hValue.split(FileChunk.getChars(683 / 146, ""));
					if (cookieValues.length > 0)
					{
						int eIdx = cookieValues[0].indexOf("");
						String cName = cookieValues[0].substring(0, eIdx).trim();
						String cValue = cookieValues[0].substring(eIdx + 1).trim();
						cookies.put(cName, cValue);
					}
				}
				else if (hName.equalsIgnoreCase(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(10))))
				{
					String[] pragmaMatches = HTTPUtils.splitPragmas(hValue);
					if (pragmaMatches != null)
					{
						for (int p = 0; p < pragmaMatches.length; p++)
						{
							String pragma = pragmaMatches[p];
							int eIdx = pragma.indexOf("");
							if (eIdx >= 0)
							{
								String hKey = pragma.substring(0, eIdx).trim();
								String hValue2 = pragma.substring(eIdx + 1).trim();
								// One leading and one trailing double quote are removed, so "abc"
								// in quotes is stored as abc.
								if (hValue2.charAt(0) == '"')
									hValue2 = hValue2.substring(1);
								if (hValue2.charAt(hValue2.length() - 1) == '"')
									hValue2 = hValue2.substring(0, hValue2.length() - 1);
								requestHeaders.put(hKey, hValue2);
							}
						}
					}
				}
			}
		}
		return requestHeaders;
	}

	public String getValidateResponse(String serverNonce, String suffix)
	{
		String validateResponse = null;
		try
		{
			// Includes the hex shared secret, which is set only by calculateEncryptionKey.
			validateResponse = MD5DigestUtils.generateHash(serverNonce+""+this.sharedSecret+""+suffix);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(3 - 37,"")+e.toString());
		}
		return validateResponse;
	}

	public String generateNonce()
	{
		// Cached after the first call, so each later call returns the same nonce, and authorize
		// checks against it.
		if (nonce == null)
		{
			byte[] randomBytes = new byte[32];
			new SecureRandom().nextBytes(randomBytes);
			// Mixes the current time, a fixed text and the hex of 32 fresh random bytes, and then
			// MD5-hashes the result.
			String nonceBase = System.currentTimeMillis()+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(3))+BufferUtils.encodeHexString(randomBytes);
			nonce = MD5DigestUtils.generateHash(nonceBase);
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String nonce, String keyPasswd)
	{
		String authorizeResponse = null;
		try
		{
			// The peer holding the same key password computes the same hash from the nonce and the
			// two fixed texts.
			authorizeResponse = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(3))+""+keyPasswd);
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 31 + 118)+e.toString());
		}
		return authorizeResponse;
	}

	public boolean authorize(String authorizeResponse, String keyPasswd)
	{
		try
		{
			// Recomputes the expected hash from the stored nonce. The comparison ignores case, so
			// hex in either case matches. If an exception is thrown, authenticated keeps its
			// previous value.
			authenticated = authorizeResponse.equalsIgnoreCase(getAuhtorizeResponse(nonce, keyPasswd));
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 86 + 118)+e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		// Entries are joined with a separator in HashMap iteration order, which is not specified.
		StringBuffer cvBuff = new StringBuffer();
		Iterator<String> cIt = cookies.keySet().iterator();
		while (cIt.hasNext())
		{
			String cK = cIt.next();
			String cV = cookies.get(cK);
			if (cvBuff.length() > 0)
				cvBuff.append(FileChunk.getChars(10 - -61, ""));
			cvBuff.append(cK + "" + cV);
		}
		return cvBuff.toString();
	}

	public String getDHKey()
	{
		String pubKeyEncodedHex = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			// The third argument is the bit length of the random private exponent, here 1023.
			DHParameterSpec dh_params = new DHParameterSpec(p, g, 1023);
			
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
			keyGen.initialize(dh_params);
			// The pair is kept so that calculateEncryptionKey can use its private key.
			keyPair = keyGen.genKeyPair();
			
			DHPublicKey dhPubKey = (DHPublicKey) keyPair.getPublic();
			// BigInteger.toString(16) drops leading zeros, and the text is then re-encoded through
			// BufferUtils.
			pubKeyEncodedHex = dhPubKey.getY().toString(16);
			byte[] pubKeyEncodedHexBytes = BufferUtils.decodeHexString(pubKeyEncodedHex);
			pubKeyEncodedHex = BufferUtils.encodeHexString(pubKeyEncodedHexBytes);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(13 * 53,"")+e.toString());
		}

		return pubKeyEncodedHex;
	}

	public void calculateEncryptionKey(String remotePubKeyEncodedHex)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			
			// The peer's public value is read as hex and combined with the same p and g as
			// getDHKey.
			BigInteger keyValue = new BigInteger(remotePubKeyEncodedHex,16);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
			DHPublicKeySpec keySpec = new DHPublicKeySpec(keyValue, p, g);
			DHPublicKey receivedPubKey = (DHPublicKey) keyFactory.generatePublic(keySpec);

			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
			// Needs the key pair from getDHKey. Without it the call throws, the error is printed,
			// and the key fields keep their previous values.
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(receivedPubKey, true);
			byte[] fullSharedSecretByteArray = keyAgree.generateSecret();
			
			// The whole secret in hex is kept for getValidateResponse.
			sharedSecret = BufferUtils.encodeHexString(fullSharedSecretByteArray);
			
			encKey = new byte[ENCKEYBYTELENGTH];
			// Only the first 16 bytes become the cipher key.
			System.arraycopy(fullSharedSecretByteArray, 0, encKey, 0, encKey.length);

			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
			kgen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 147 / 41)+e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	public byte[] decodeFromStr(String hexStr)
	{
		// When the hex decoding gives null, null is returned without trying to decrypt.
		byte[] src = BufferUtils.decodeHexString(hexStr);
		if (src != null)
			return decode(src, 0, src.length);
		return null;
	}

	public byte[] decode(byte[] src, int startOffset, int length)
	{
		// Null until calculateEncryptionKey has built the key spec.
		if (encKeySpec == null)
			return null;

		byte[] decodedBytes = null;
		try
		{
			// A fresh Cipher is created for each call, so no cipher state carries over between
			// calls.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decodedBytes = cipher.doFinal(src, startOffset, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 653 / 131)+e.toString());
		}
		return decodedBytes;
	}

	public String encodeToStr(byte[] src, int startOffset, int length)
	{
		String encStr = null;
		// A null result from encode, from a missing key or a failure, is passed on as null.
		byte[] encBytes = encode(src, startOffset, length);
		if (encBytes != null)
			encStr = BufferUtils.encodeHexString(encBytes);
		return encStr;
	}

	public byte[] encode(byte[] src, int startOffset, int length)
	{
		if (encKeySpec == null)
			return null;
		byte[] encodedBytes = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encodedBytes = cipher.doFinal(src, startOffset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(-30 - -48,"")+e.toString());
		}
		return encodedBytes;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
