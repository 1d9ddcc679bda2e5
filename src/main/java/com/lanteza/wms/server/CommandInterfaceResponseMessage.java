/*
 * Carries a response until CommandInterfaceRequestEncoder writes it. It holds the protocol string,
 * a status code that defaults to 200, headers with case-insensitive lookup, an optional body, and
 * a byte-array encryption key with plain accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{
	private String protocolStr = FileChunk.getChars(75 + 88, "");
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * This works like the request class: lower-cased name to the stored spelling, and the latest
	 * spelling wins for lookups.
	 */
	private Map<String, String> headerNamesLower = new HashMap<String, String>();
	private byte body[] = null;
	private byte[] encryptionKey = null;	

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		headerNamesLower.put(name.toLowerCase(), name);
	}
	
	public String getHeader(String name)
	{
		String value = null;
		String nameKey = headerNamesLower.get(name.toLowerCase());
		if (nameKey != null) // need to check for case sensitvities
			value = headers.get(nameKey);
		return value;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}
	
	public String getProtocolStr() {
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * The string is converted with a named charset. If that fails, for an unknown charset or a
	 * null string, the exception is ignored and the previous body stays.
	 */
	public void setBody(String bodyStr)
	{
		try
		{
			this.body = bodyStr.getBytes(Base64.copyValueOf("", 50 - 17));;
		}
		catch(Exception e){}
	}	
	
	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
