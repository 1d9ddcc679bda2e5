/*
 * Builds the RTMP handshake blocks in both directions. Plain S2 and C2 blocks echo the peer's
 * block byte for byte. An encrypted S1 is a fresh random block that an optional provider, loaded
 * by reflection, fills in. The provider is looked up once and shared by all connections; without
 * it, type 6 requests are answered as type 3 and S1 stays plain random bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

// the RTMP handshake: C0/S0 type byte, C1/S1 1536 byte blocks, C2/S2 echoes
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Loaded by name on first use, so the server still runs when this class is absent and only
	 * loses the encrypted handshake.
	 */
	public static final String SECURE_PROVIDER_CLASS = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	// Diffie-Hellman group of the encrypted handshake: the 1024 bit MODP group of RFC 2409, generator 2
	public static final BigInteger pHandshake = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
			"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
			"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
			"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
			"FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	// S1 the server sends: time and version zero, then random bytes
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshakeBlock();

	// C1 the server sends as a client on its own outgoing connections
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshakeBlock();

	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	/**
	 * Set before the load is tried, so a failed lookup is logged once, never retried, and
	 * secureProvider stays null for good.
	 */
	private static boolean secureProviderLoaded = false;

	/**
	 * Each call gives new random bytes, but the two public blocks above are built once at class
	 * load and shared by every connection.
	 */
	private static byte[] createHandshakeBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new SecureRandom().nextBytes(block);
		for (int i = 0; i < 8; i++)
			block[i] = 0;
		return block;
	}

	/**
	 * Synchronized so concurrent first handshakes load the provider only once; any exception from
	 * lookup, instantiation or the cast is caught and leaves null.
	 */
	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			secureProviderLoaded = true;
			try
			{
				secureProvider = (IRTMPTransportSecureHandshakeProvider) Class.forName(SECURE_PROVIDER_CLASS).newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn("RequestConnectHandshake: no secure handshake provider: " + e.toString());
			}
		}
		return secureProvider;
	}

	// S0: the client's type (3 plain, 6 encrypted) when it is one the server speaks
	public static byte getServerHandshakeType(byte clientType)
	{
		// Only type 6 reaches the provider; any other value, or 6 without a provider, is answered
		// with 3.
		if (clientType == 0x06)
		{
			IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
			if (provider != null)
				return provider.getServerHandshakeType(clientType);
		}
		return 0x03;
	}

	// where the client's digest lies in its C1 block (first scheme: offset from bytes 8 to 11)
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		int sum = 0;
		for (int i = 8; i < 12; i++)
			sum += data[offset + i] & 0xFF;
		// Four bytes of 0..255 sum to 0..1020, so the result lies in 12..739; bytes 1, 2, 3, 4
		// give 10 % 728 + 12 = 22.
		return (sum % 728) + 12;
	}

	// S2: the client's C1 block sent back
	public static byte[] generateServerHandshake(byte[] data, int offset, int clientHandshakeLocation, boolean encrypted)
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		// data must hold HANDSHAKE_SIZE bytes from offset, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, offset, handshake, 0, HANDSHAKE_SIZE);
		return handshake;
	}

	// S1 of an encrypted handshake: the secure provider puts the server's key in and sets the client's ciphers
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int clientHandshakeLocation, boolean encrypted)
	{
		byte[] handshake = createHandshakeBlock();
		IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
		// Without the flag or a provider, the block goes out as plain random bytes with its zeroed
		// header.
		if (encrypted && provider != null)
			provider.generateServerHandshake(handshake, client, data, offset, 0);
		return handshake;
	}

	// C2: the server's S1 block sent back
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		// Same bound as the S2 copy: data needs HANDSHAKE_SIZE bytes from offset.
		System.arraycopy(data, offset, handshake, 0, HANDSHAKE_SIZE);
		return handshake;
	}
}
