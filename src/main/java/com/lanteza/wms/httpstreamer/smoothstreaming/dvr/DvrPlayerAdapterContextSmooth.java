/*
 * Holds Smooth Streaming DVR player settings: a major/minor version pair, several feature flags, a
 * strict-playback flag and an H.264 codec id. The constructor first takes the codec id from a
 * Smooth Streaming application context when one is passed. It then lets each setting be overridden
 * from the properties, passing the current value as the default so that a missing key leaves that
 * setting unchanged.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	boolean dvrEnabled = true;
	boolean liveIndexEnabled = true;
	boolean sparseTracksEnabled = true;
	boolean manifestEnabled = true;
	boolean audioEnabled = true;
	boolean strictPlayback = false;
	String h264CodecId = Base64.copyValueOf("", 63 * 55);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties properties, IHTTPStreamerApplicationContext context)
	{	    
		if (context instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)context).getH264CodecId();
		
		// With null or empty properties, the field defaults and any codec id taken from the
		// context are kept as they are.
		if (properties == null || properties.isEmpty())
			return;
		
		dvrEnabled = properties.getPropertyBoolean(FileChunk.getChars(-46 - 29, ""), dvrEnabled);
		liveIndexEnabled = properties.getPropertyBoolean(Base64.copyValueOf("", -14 - 42), liveIndexEnabled);
		sparseTracksEnabled = properties.getPropertyBoolean(Base64.copyValueOf("", -45 - 42), sparseTracksEnabled);
		manifestEnabled = properties.getPropertyBoolean(Base64.copyValueOf("", 19 * 25), manifestEnabled);
		audioEnabled = properties.getPropertyBoolean(FileChunk.getChars(17 * 37, ""), audioEnabled);

		majorVersion = properties.getPropertyInt(FileChunk.getChars(12 + 59, ""), majorVersion);
		minorVersion = properties.getPropertyInt(FileChunk.getChars(937 / 161, ""), minorVersion);
		strictPlayback = properties.getPropertyBoolean(FileChunk.getChars(579 / 121, ""), strictPlayback);
		// This is read last, so a codec id in the properties replaces the one taken from the
		// context.
		h264CodecId = properties.getPropertyStr(FileChunk.getChars(-59 - -33, ""), h264CodecId);
	}
}
