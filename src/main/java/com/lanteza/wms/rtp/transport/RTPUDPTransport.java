/*
 * Binds UDP listeners that each run on their own thread, keyed by local socket address, so binding
 * an address again replaces the listener already on it. The first bind creates one UDPRunner from
 * the base class executor, and every listener created afterwards shares it. unbind and unbindAll
 * remove entries from the listeners map and stop their threads.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the InetSocketAddress that bind builds, so unbind must be given an equal address to
	 * find the listener.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public RTPUDPTransport()
	{
	}

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddressStr, int bindPort, String remoteHostName, int remotePort, int direction)
	{
		InetSocketAddress bindAddress = null;

		try
		{
			Executor executor = getExecutor();
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}

			// A bind address equal to either of two fixed strings, or empty, is treated as absent,
			// so the listener binds the wildcard address with only the port.
			if (bindAddressStr != null && (bindAddressStr.equals(Base64.copyValueOf("", 367 / 60)) || bindAddressStr.equals(Base64.copyValueOf("", 573 / 110)) || bindAddressStr.equals("")))
				bindAddressStr = null;

			if (bindAddressStr != null)
				bindAddress = new InetSocketAddress(bindAddressStr, bindPort);
			else
				bindAddress = new InetSocketAddress(bindPort);

			// Any listener already on this key is unbound and stopped before the new one is
			// created, so each key has at most one listener.
			RTPUDPListener rtpListener = listeners.remove(bindAddress);
			if (rtpListener != null)
			{
				rtpListener.unbind();
				rtpListener.quit();
			}

			rtpListener = new RTPUDPListener(config, bindAddress, messageHandler, runner);
			listeners.put(bindAddress, rtpListener);

			// Daemon threads do not keep the JVM alive at shutdown.
			rtpListener.setDaemon(true);
			rtpListener.setName(Base64.copyValueOf("", 14 - -33) + bindAddress.toString());
			rtpListener.setPriority(Thread.MAX_PRIORITY);
			rtpListener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(291 / 83, "") + bindAddress + Base64.copyValueOf("", 816 / 142) + e.toString());
		}

		// Returned even when setup threw, so a non-null result alone does not show that the
		// listener started.
		return bindAddress;
	}

	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			RTPUDPListener rtpListener = listeners.remove(bindAddress);
			if (rtpListener != null)
			{
				rtpListener.unbind();
				rtpListener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("", 35 * 19) + bindAddress + Base64.copyValueOf("", 31 * 9) + e.toString());
		}
	}

	@Override
	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map while this loop
		// runs.
		List<SocketAddress> keys = new ArrayList<SocketAddress>(listeners.keySet());
		for (SocketAddress key : keys)
			unbind((InetSocketAddress) key);
	}

}
