package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

// the command interface decoder cuts requests off the front of what has arrived on the connection
public class CommandInterfaceRequestDecoderTest
{
	// two requests that arrive in one read are decoded one after the other, each taking its own bytes
	@Test
	public void secondRequestInTheSameReadIsDecodedFromWhereTheFirstEnded() throws Exception
	{
		final List<Object> decoded = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		};
		ByteBuffer buf = ByteBuffer.wrap("GET /a HTTP/1.0\r\n\r\nGET /bb HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();

		for (int i = 0; i < 3 && buf.hasRemaining(); i++)
		{
			assertEquals(MessageDecoderResult.OK, decoder.decodable(null, buf));
			decoder.decode(null, buf, out);
		}

		assertEquals(2, decoded.size());
		assertFalse(buf.hasRemaining());
	}
}
