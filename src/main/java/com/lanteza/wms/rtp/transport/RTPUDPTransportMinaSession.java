/*
 * Lets callers send a byte range over a MINA IoSession and counts each write on the linked
 * RTPUDPHandler. init must be called first; until then write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{

	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public RTPUDPTransportMinaSession()
	{
	}

	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	@Override
	public void write(byte[] buffer, int offset, int length, SocketAddress destinationAddress)
	{
		try
		{
			if (session != null)
			{
				// An explicit destination is used only with a BroadcastIoSession; otherwise it is
				// ignored and the data goes to the session's own peer.
				if (destinationAddress != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession) session).write(ByteBuffer.wrap(buffer, offset, length), destinationAddress);
				else
					session.write(ByteBuffer.wrap(buffer, offset, length));	
				// The count rises once the write is handed to MINA, which sends it asynchronously,
				// so it counts writes queued, not packets confirmed sent.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.copyValueOf("", -6 - -34) + e.toString());
		}
	}

}
