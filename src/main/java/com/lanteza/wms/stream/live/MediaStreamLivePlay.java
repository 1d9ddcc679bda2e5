/*
 * Live play stream using a LivePlayer, which is created before super.init so the base init
 * initialises it; a player set earlier is kept.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		if (this.player == null)
			this.player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
