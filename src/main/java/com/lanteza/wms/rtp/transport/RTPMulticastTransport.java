/*
 * Starts one daemon RTPMulticastListener thread per bind call and keeps it in a map keyed by the
 * address it was bound to, so later unbind and packet-count calls find it by that same address.
 * bind picks the address from the listen pair or the multicast pair depending on mode, then
 * configures and starts the thread. unbind removes and stops one entry, and unbindAll stops each
 * entry and then empties the map. Failures are logged and swallowed, so the caller only sees the
 * returned address, which is null if it could not be built.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	
	/**
	 * Keyed by the address that bind returns; a second bind with an equal address replaces the map
	 * entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String listenAddress, int port, String multicastInterfaceAddress,int multicastPort,int mode)
	{
		String srcIp=null;
		int srcPort=0;
		InetSocketAddress addr=null;
		try
		{
			// mode 1 binds to the listen address, any other mode to the multicast interface address
			if(mode == 1)
			{
				srcIp=listenAddress;
				srcPort=port;
				addr = (listenAddress == null) ? new InetSocketAddress(port) : new InetSocketAddress(listenAddress, port);
			}
			else
			{
				srcIp=multicastInterfaceAddress;
				srcPort=multicastPort;
				addr = (multicastInterfaceAddress==null) ? new InetSocketAddress(multicastPort) : new InetSocketAddress(multicastInterfaceAddress, multicastPort);
			}

			RTPMulticastListener listener =new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, executor, messageHandler, srcIp, srcPort,mode);
			// The entry is registered right after the listener's bind, so unbind can reach it even
			// if a setter below throws.
			listeners.put(addr, new MulticastListener(addr, listener));

			listener.setTimeToLive(timeToLive);
			// The interface comes from the transport's own multicastInterfaceAddress field, not
			// from the bind parameter of the same name.
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			
			// Daemon, so a running listener does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.copyValueOf("", 49 * 11) + ex.toString());
			ex.printStackTrace();
		}

		// Null only when building the address failed; otherwise the address is returned even if
		// listener setup threw afterwards.
		return addr;
	}

	
	public void unbindAll()
	{
		try
		{
			for (InetSocketAddress socketAddress:listeners.keySet())
			{
				MulticastListener ml = listeners.get(socketAddress);
				if (ml != null)
					ml.listener.unbind();
			}
			// The clear runs only after every listener has been unbound; an exception partway
			// through skips it and leaves all entries in the map.
			listeners.clear();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(41 * 41, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The entry is removed before unbinding, so it is gone from the map even if the unbind
			// throws.
			MulticastListener ml = listeners.remove(socketAddress);
			if (ml != null)
				ml.listener.unbind();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(456 / 96, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// Unknown addresses report zero rather than failing.
		long cnt = 0;

		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			cnt = listener.listener.getReceivedPacketCount();

		return cnt;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		// As with received counts, an address with no listener reports zero.
		long cnt = 0;

		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			cnt = listener.listener.getSentPacketCount();

		return cnt;
	}

	/**
	 * Pairs a listener with the address it is keyed by.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
}
