/*
 * Bundles a source's video and audio settings with its properties. init passes this source to both
 * parts so they can read those properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();

	public void init(TranscoderStream transcoderStream)
	{
		video.init(this);
		audio.init(this);
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
