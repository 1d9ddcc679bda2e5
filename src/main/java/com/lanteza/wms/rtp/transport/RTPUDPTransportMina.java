/*
 * Sets up RTP UDP endpoints through MINA datagram services. Direction 2 opens a session through a
 * pooled DatagramConnector, optionally aimed at a remote address; any other direction binds a
 * pooled DatagramAcceptor on the local address. Before either step the requested address is
 * reserved with acquireSocketAddress under the base class socket lock, and the reservation is
 * released if setup fails or on unbind. Each success stores an AcceptorHolder in the acceptors map
 * under the requested address, and unbind, unbindAll and the packet-count getters look it up by
 * that key. The counts come from each binding's RTPUDPHandler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * acceptor stays null for connector bindings (direction 2). bindAddress is the address
	 * actually bound, which can differ from the map key after the wildcard fallback in bind.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress localAddress)
		{
			super();
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = localAddress;
		}
	}

	/**
	 * put, remove and clear synchronize on the map itself; the packet-count getters read it
	 * without that lock.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina()
	{
	}

	/**
	 * Probes by opening a DatagramSocket on the address and closing it at once. Any exception,
	 * such as the port being in use or the host not owning the IP, makes the result false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress bindAddress)
	{
		boolean ret = false;
		DatagramSocket ds = null;
		try
		{
			ds = new DatagramSocket(bindAddress);
			ret = true;
		}
		catch (Exception e)
		{
		}
		try
		{
			if (ds != null)
				ds.close();
			ds = null;
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	// the requested address is the key used to store the acceptor in the acceptors Map
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddressStr, int bindPort, String remoteHostName, int remotePort, int direction)
	{
		// The key is fixed before any fallback, so callers that unbind with the address they
		// requested still find the entry.
		InetSocketAddress listenKey = bindAddressStr == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddressStr, bindPort);
		InetSocketAddress bindAddress = listenKey;

		boolean addressAcquired = false;
		synchronized (getSocketLock())
		{
			// If the reservation is refused, a warning is logged and bind returns null before any
			// MINA object is created.
			if (acquireSocketAddress(listenKey))
			{
				// check if we can bind to the originally requested host/ip
				// by checking to see if we can open a datagram socket
				// on the requested host/port. if not,
				// we'll use SocketAddress(port) and bind on any host
				if (bindAddressStr != null && !isAddressAvailable(bindAddress))
					bindAddress = new InetSocketAddress(bindPort);
				addressAcquired = true;
			}
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.copyValueOf("", 867 / 176) + loggingContextStr + Base64.copyValueOf("", 359 / 63) + listenKey.toString());
		}

		if (!addressAcquired)
			return null;

		boolean createListenerSuccess = false;
		Executor executor = getExecutor();

		try
		{
			if (direction == 2)
			{
				InetSocketAddress remoteAddress = null;

				// A remote port of zero or less leaves remoteAddress null, so the session is
				// connected with no fixed peer.
				if (remotePort > 0)
					remoteAddress = remoteHostName == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteHostName, remotePort);

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector rtpDatagramConnector = rtpContext.getUDPTransportManager().getNextConnector();

				// MANUAL adds no thread model of MINA's own; the ExecutorFilter then runs session
				// events on the executor from the base class.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(FileChunk.getChars(5 * 61, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(rtpDatagramConnector.getRecycler());
				IoSessionConfig sconfig = connectorConfig.getSessionConfig();
				// Caller datagram options are applied only when given and only to a datagram
				// session config.
				if (config != null && sconfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sconfig);

				RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);
				DatagramConnector connector = rtpDatagramConnector.getConnector();
				boolean connected = false;
				String errMessage = Base64.copyValueOf("", -28 - -9);
				try
				{
					// getSession waits for the connect future, so a failed connect surfaces here
					// as an exception instead of going unnoticed.
					connector.connect(remoteAddress, bindAddress, rtpUDPHandler, connectorConfig).getSession();
					connected = true;
				}
				catch (Exception e)
				{
					errMessage = e.toString();
				}
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 5 - 55) + loggingContextStr + Base64.copyValueOf("", 288 / 64) + bindAddress.toString() + Base64.copyValueOf("", 25 * 35) + (remoteAddress == null ? FileChunk.getChars(35 - -3, "") : remoteAddress.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.copyValueOf("", 39 * 15) + loggingContextStr + FileChunk.getChars(319 / 48, "") + bindAddress.toString() + FileChunk.getChars(1125 / 239, "") + errMessage);
				// Only a successful connect is recorded; otherwise the reservation is released
				// further down.
				createListenerSuccess = connected;

				if (connected)
				synchronized (acceptors)
				{
					acceptors.put(listenKey, new AcceptorHolder(rtpUDPHandler, null, direction, bindAddress));
				}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor rtpDatagramAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(FileChunk.getChars(569 / 183, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding this acceptor does not close its sessions by itself, so unbind and
				// unbindAll close the handler's active sessions explicitly.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(rtpDatagramAcceptor.getRecycler());
				IoSessionConfig sconfig = acceptorConfig.getSessionConfig();
				if (config != null && sconfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sconfig);

				RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);
				DatagramAcceptor acceptor = rtpDatagramAcceptor.getAcceptor();
				boolean connected = false;
				String errMessage = FileChunk.getChars(66 - 2, "");
				try
				{
					// The acceptor can be shared with other bindings through the manager's pool;
					// this call adds one more bound address with its own handler.
					acceptor.bind(bindAddress, rtpUDPHandler, acceptorConfig);
					connected = true;
				}
				catch (Exception e)
				{
					errMessage = e.toString();
				}
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(127 + 10, "") + loggingContextStr + FileChunk.getChars(-16 - -7, "") + bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(941 / 202, "") + loggingContextStr + FileChunk.getChars(37 + 24, "") + bindAddress.toString() + Base64.copyValueOf("", 41 * 9) + errMessage);
				createListenerSuccess = connected;

				if (connected)
				synchronized (acceptors)
				{
					acceptors.put(listenKey, new AcceptorHolder(rtpUDPHandler, acceptor, direction, bindAddress));
				}
			}
		}
		catch (Exception e)
		{
			// Reached for failures outside the inner connect or bind attempt;
			// createListenerSuccess is then still false, so the reservation is released below.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("", 27 * 21) + loggingContextStr + Base64.copyValueOf("", 55 - 8) + e.toString());
			e.printStackTrace();
		}

		if (createListenerSuccess == false && listenKey != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 7 * 61) + loggingContextStr + Base64.copyValueOf("", 526 / 139) + listenKey.toString());
			// Releasing on every failure lets a later bind acquire the same address again.
			releaseSocketAddress(listenKey);
		}

		// Returns the requested key, not the possibly fallen-back bindAddress, because the key is
		// what unbind and the count getters look up.
		return createListenerSuccess ? listenKey : null;
	}

	@Override
	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under its lock, and teardown runs outside the lock, so
			// slow unbind and close calls do not block other users of the map.
			Map<InetSocketAddress, AcceptorHolder> map = new HashMap<InetSocketAddress, AcceptorHolder>();

			synchronized (acceptors)
			{
				map.putAll(acceptors);
				acceptors.clear();
			}

			for (InetSocketAddress address : map.keySet())
			{
				AcceptorHolder holder = map.get(address);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 98 - 8) + loggingContextStr + FileChunk.getChars(21 * 21, "") + address.toString());
					// The reservation is released before teardown. Teardown errors are ignored for
					// each holder so that one failure does not stop the rest.
					releaseSocketAddress(address);
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						for (IoSession session : holder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch (Exception e1)
					{
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(13 * 17, "") + loggingContextStr + FileChunk.getChars(962 / 158, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		long count = 0;

		// An unknown address yields 0. The lookup uses the requested key returned by bind.
		AcceptorHolder holder = acceptors.get(bindAddress);
		if (holder != null)
			count = holder.handlerAdapter.getReceivedPacketCount();

		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		long count = 0;

		AcceptorHolder holder = acceptors.get(bindAddress);
		if (holder != null)
			count = holder.handlerAdapter.getSentPacketCount();

		return count;
	}

	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		AcceptorHolder holder = null;
		synchronized (acceptors)
		{
			// Removing under the lock means only one caller gets the holder and tears the binding
			// down, even if unbind runs twice at once.
			holder = acceptors.remove(bindAddress);
		}

		try
		{
			if (holder != null)
			{
				// Counts are read before teardown so the log line shows the final totals.
				long uniqueRxCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPackets = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 752 / 250) + loggingContextStr + FileChunk.getChars(49 * 31, "") + bindAddress.toString() + Base64.copyValueOf("", 61 * 61) + sentPackets + FileChunk.getChars(41 - 23, "") + uniqueRxCount);

				releaseSocketAddress(bindAddress);
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for (IoSession session : holder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch (Exception e1)
				{
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(39 * 47, "") + loggingContextStr + Base64.copyValueOf("", 1041 / 253) + e.toString());
			e.printStackTrace();
		}
	}
}
