/*
 * Sets up a MINA demuxing codec factory that pairs MediaCasterDecoder for incoming data with
 * MediaCasterEncoder for outgoing data, and logs once when built.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
    public MediaCasterCodecFactory()
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(-51 - 47, ""));
        super.register(MediaCasterDecoder.class);
        super.register(MediaCasterEncoder.class);
    }
}
