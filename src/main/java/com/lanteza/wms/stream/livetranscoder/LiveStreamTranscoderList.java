/*
 * Keeps an application's transcoder definitions keyed by name, together with a limit on concurrent
 * transcodes.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	/**
	 * getLiveStreamTranscoderDefs hands out this map itself, so definitions are added through it.
	 * A lookup of an absent name returns null.
	 */
	protected Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * -1 until setMaximumConcurrentTranscodes runs.
	 */
	protected int maximumConcurrentTranscodes = -1;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return this.liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return this.liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return this.liveStreamTranscoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return this.maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
