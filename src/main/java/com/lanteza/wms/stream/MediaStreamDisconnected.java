/*
 * A MediaStream subclass whose publish and trim do nothing and which counts as a play stream from
 * construction.
 */
package com.lanteza.wms.stream;

// a stream without a client or publisher, used to open and read a media file on its own;
// it counts as a play stream so that naming it does not enter it in the stream map
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
		// Set after super(), so it overrides any value the base constructor leaves.
		this.isPlay = true;
	}

	public void publish()
	{
		// nothing is published through a disconnected stream
	}

	public void trim()
	{
		// it holds no packets
	}
}
