/*
 * Registers the decoder and encoder classes with MINA's demultiplexing factory, which then picks
 * among the registered codecs for each message.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

// MINA codec of the server sessions: RtmpRequestDecoder for what comes in, RtmpResponseEncoder for responses
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
