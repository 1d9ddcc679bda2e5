package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHSType);

	public void generateServerHandshake(byte[] buf0, Client client, byte[] buf, int offset, int cryptoStatus);
}
