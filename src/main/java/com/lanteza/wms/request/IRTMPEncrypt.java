package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] buf, int offset, int len);
}
