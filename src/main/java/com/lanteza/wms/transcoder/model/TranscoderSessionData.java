/*
 * Keeps named encode sessions in a map, next to one lock object exposed for callers. Adding a name
 * again replaces its entry, and an unknown name yields null.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode();
		encodes.put(name, encode);
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		return encodes.get(name);
	}
}
