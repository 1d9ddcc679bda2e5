/*
 * Hands out shared MINA UDP acceptors and connectors in round-robin order, creating each one only
 * when first needed for the virtual host given to init. init must therefore run before the first
 * getNextAcceptor or getNextConnector call. killSession only queues a session; the next doIdle
 * call closes every queued session. The multicast processor counts are stored and reported here
 * but not used.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;

	/**
	 * The unicast counts cap the acceptor and connector pools and set the round-robin period.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	/**
	 * Guards both pools and both next indices together.
	 */
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;

	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void killSession(IoSession session)
	{
		synchronized (sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}

	public void doIdle()
	{
		// The queue is swapped out under its lock and the sessions are closed outside it, so
		// killSession callers never wait on a close.
		List<IoSession> keepList = new ArrayList<IoSession>();
		synchronized (sessionsToKill)
		{
			keepList.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		for (IoSession session : keepList)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
				// A failure closing one session does not stop the others from being closed.
				continue;
			}
		}
		keepList.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor rtpDatagramAcceptor = null;
		synchronized (lock)
		{
			// The index rises by one per call, so the pool grows only while the index equals its
			// size. Example with a count of 2: calls return new item 0, new item 1, then 0, 1, 0
			// and so on. Lowering the count leaves extra items unused after the next wrap, raising
			// it grows the pool, and a count of 0 throws ArithmeticException at the modulo.
			if (nextAcceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			rtpDatagramAcceptor = unicastAcceptors.get(nextAcceptorIndex);
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return rtpDatagramAcceptor;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector rtpDatagramConnector = null;
		synchronized (lock)
		{
			// Same lazy growth and round robin as getNextAcceptor, with its period set by the
			// unicast outgoing count.
			if (nextConnectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			rtpDatagramConnector = unicastConnectors.get(nextConnectorIndex);
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return rtpDatagramConnector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(FileChunk.getChars(560 / 153, ""));
		ret.append(FileChunk.getChars(371 / 95, "") + unicastIncomingProcessorCount + "");
		ret.append(FileChunk.getChars(49 * 55, "") + unicastOutgoingProcessorCount + "");
		ret.append(Base64.copyValueOf("", 633 / 155) + multicastIncomingProcessorCount + "");
		ret.append(Base64.copyValueOf("", 534 / 81) + multicastOutgoingProcessorCount + "");
		ret.append("");
		return ret.toString();
	}
}
