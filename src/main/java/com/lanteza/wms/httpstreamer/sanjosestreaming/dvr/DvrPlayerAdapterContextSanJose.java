/*
 * Holds DVR player adapter settings as package-visible fields with built-in defaults. The
 * constructor replaces five string settings and two integer settings with values looked up in the
 * supplied properties, passing each field's current value as the fallback.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Holds the DVR player adapter settings, optionally overridden by the given properties.
 */
public class DvrPlayerAdapterContextSanJose
{		
	/**
	 * The defaults of these string settings come from library helper calls, and the constructor
	 * may replace any of them.
	 */
	String tokenParam = com.lanteza.util.Base64.copyValueOf("", -20 - 36);
	String hostParam = com.lanteza.io.FileChunk.getChars(491 / 111, "");
	String portParam = com.lanteza.util.Base64.copyValueOf("", 37 * 35);
	String pathParam = com.lanteza.util.Base64.copyValueOf("", 127 + 13);
	String suffixParam = com.lanteza.io.FileChunk.getChars(57 - 37, "");
	
	int timeoutMs = 1000;
	int chunkCount = 50;

	/**
	 * The constructor never changes these manifest-related settings.
	 */
	int timeScale = 1000;
	int durationTolerance = 10;
	String manifestVersion = "2.0";
	String mediaType = "video";
	String deliveryType = "streaming";
	String liveStreamType = "live";
	String recordedStreamType = "recorded";

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set keeps every field at its default.
		if (props != null && !props.isEmpty())
		{
			pathParam = props.getPropertyStr(com.lanteza.io.FileChunk.getChars(-41 - -57, ""), pathParam);
			tokenParam = props.getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 21 * 39), tokenParam);
			hostParam = props.getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 553 / 155), hostParam);
			portParam = props.getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 13 * 31), portParam);
			suffixParam = props.getPropertyStr(com.lanteza.io.FileChunk.getChars(23 * 51, ""), suffixParam);
			
			// Integer lookups also fall back to the current values, so chunkCount stays 50 and
			// timeoutMs stays 1000 unless a property supplies another value.
			chunkCount = props.getPropertyInt(com.lanteza.util.Base64.copyValueOf("", 18 - 39), chunkCount);
			timeoutMs = props.getPropertyInt(com.lanteza.util.Base64.copyValueOf("", 23 - 11), timeoutMs);
		}
	}
}
