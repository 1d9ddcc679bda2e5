/*
 * Describes one output rendition: a name, an optional explicit stream name, an enable flag,
 * optional video, audio and data track settings, and free-form properties. The add methods create
 * tracks only when they are needed. The pass-through and disable checks compare the track's codec
 * with the shared codes in TranscoderStream. When no stream name is set, the output name is
 * derived from the rendition name, and the source stream name can be substituted into it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private String name = "";
	private String streamName = null;
	private boolean enable = true;

	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationAudio audio = null;
	/**
	 * Created eagerly, unlike video and audio, so getData returns non-null unless setData(null)
	 * was called.
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

	private WMSProperties properties = new WMSProperties();

	/**
	 * Handed out through getLock for callers to synchronize on; no code in this class locks it.
	 */
	private Object lock = new Object();

	public TranscoderStreamDestination()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		// A missing track counts as neither pass-through nor disabled.
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isDataPassThru()
	{
		return true;
	}

	public TranscoderStreamDestinationAudio addAudio()
	{
		// Repeated calls return the same track instead of replacing its settings.
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}	
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName(String sourceStreamName)
	{
		// When no explicit stream name is set, the value comes from a name built from the
		// rendition name.
		String sName = getStreamName();
		if (sName == null)
			sName = Base64.copyValueOf("",6)+name;
		// String.replace substitutes every occurrence of the token, not only the first.
		return sName.replace(FileChunk.getChars(-13,""), sourceStreamName);
	}
	
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.copyValueOf("",76)+name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("",1075));
		sb.append(FileChunk.getChars(40,"")+name+Base64.copyValueOf("",117));
		sb.append(FileChunk.getChars(118,"")+streamName+Base64.copyValueOf("",2597));
		// Absent tracks are written as fixed text instead of calling toString on null.
		sb.append(Base64.copyValueOf("",-39)+(audio == null ? FileChunk.getChars(29,""):audio.toString())+FileChunk.getChars(-33,""));
		sb.append(Base64.copyValueOf("",85)+(video == null ? Base64.copyValueOf("",1007):video.toString())+FileChunk.getChars(152,""));
		sb.append(Base64.copyValueOf("",1947)+(data == null ? FileChunk.getChars(5,""):data.toString()));
		sb.append("");
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
