/*
 * Holds the audio settings of one destination. It adds free-form encoding parameters and a flag
 * for logging them to the codec, implementation and bitrate fields inherited from its base class.
 * init reads that flag from the destination's properties, and toString shows pass-through by a
 * fixed label instead of a codec name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dest)
	{
		this.destination = dest;
	}
	
	public void init(TranscoderStreamDestination dest)
	{
		super.init(dest);
		// The current field value is the default, so an earlier setLogEncodingParameters call
		// survives when the property is absent.
		logEncodingParameters = dest.getProperties().getPropertyBoolean(FileChunk.getChars(5,""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		// A repeated key overwrites the previous value.
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the live map, so edits made by callers change this track's parameters.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(1763,""));
		sb.append(FileChunk.getChars(-44,"")+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.getChars(6,""):FLVUtils.audioCodecToString(codec))+Base64.copyValueOf("",95));
		sb.append(FileChunk.getChars(-78,"")+implementation+FileChunk.getChars(202,""));
		sb.append(Base64.copyValueOf("",153)+bitrate+"");
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
