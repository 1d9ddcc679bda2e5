/*
 * Turns each received byte buffer into one MediaCasterMessage that holds a copy of its bytes, and
 * logs at info when built and on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter 
{

	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(29 * 39, ""));
	}

	/**
	 * Returns OK for any buffer, so this decoder takes all incoming data without looking at its
	 * contents.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer inbuffer) 
	{		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(29 * 3, ""));
		
		return MessageDecoderResult.OK;
	}


	public MessageDecoderResult decode(IoSession session, ByteBuffer inbuffer, ProtocolDecoderOutput out) throws Exception 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(105 + 61, ""));
	    MediaCasterMessage msg = new MediaCasterMessage();
	    // The array is sized from inbuffer.limit() and filled from the buffer's current position,
	    // so the message holds its own copy apart from the buffer.
	    byte[] b = new byte[inbuffer.limit()];
	    inbuffer.get(b);
	    msg.setMessage(b);
	    out.write(msg);
	    
		return MessageDecoderResult.OK;
    }


}
