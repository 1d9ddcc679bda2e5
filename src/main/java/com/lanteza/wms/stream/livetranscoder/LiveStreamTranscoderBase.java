/*
 * Common state for live transcoders. init records the stream, its name, a session ID, the
 * application instance and the definition item. It then runs the item's properties through
 * WMSProperties.cloneProperties into the transcoder's own property set. The getters return what
 * init stored.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IMediaStream mediaStream = null;
	/**
	 * The factory passes the definition item's name here.
	 */
	protected String sessionID = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem transcoderItem = null;
	/**
	 * Created for each instance, so every transcoder has a property set of its own, separate from
	 * the item's set.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream mediaStream, String sessionID, IApplicationInstance appInstance, LiveStreamTranscoderItem provider)
	{
		this.streamName = streamName;
		this.mediaStream = mediaStream;
		this.sessionID = sessionID;
		this.appInstance = appInstance;
		this.transcoderItem = provider;
		// With a null item, the property set stays empty.
		if (provider != null)
			WMSProperties.cloneProperties(provider.getProperties(), this.properties);
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
