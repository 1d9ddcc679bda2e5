/*
 * Calls RequestConnectHandshake's static helpers with a Client on a proxy vhost and checks the
 * handshake type the server picks and the size of the S1 it builds for an encrypted C0/C1.
 */
package com.lanteza.wms.transport.security;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class RTMPTransportSecureHandshakeProviderTest
{
	// a client of a virtual host that answers every question with nothing
	static Client client()
	{
		// Every IVHost method returns 0 if its return type is int, and null otherwise.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
		return new Client(vhost, 1);
	}

	@Test
	public void encryptedHandshakeIsAnsweredByTheSecureProvider()
	{
		// S0: an encrypted client type (6) is kept by the provider, a plain one (3) answered plainly
		assertEquals(6, RequestConnectHandshake.getServerHandshakeType((byte)6));
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));

		// C1 with the client's public key where the key offset bytes (768 to 771) point: 8 + (1+2+3+4) % 632
		byte[] c0c1 = new byte[1 + RequestConnectHandshake.HANDSHAKE_SIZE];
		c0c1[0] = 6;
		// The offset bytes 1, 2, 3 and 4 sum to 10, so the key sits at 8 + 10 % 632 = 18 in C1,
		// index 19 in the array, and runs for 128 bytes.
		for (int i = 0; i < 4; i++)
			c0c1[1 + 768 + i] = (byte)(i + 1);
		for (int i = 0; i < 128; i++)
			c0c1[1 + 18 + i] = (byte)(i * 31 + 7);
		byte[] s1 = RequestConnectHandshake.generateServerHandshake(client(), c0c1, 1, 1, true);
		assertEquals(RequestConnectHandshake.HANDSHAKE_SIZE, s1.length);
	}
}
