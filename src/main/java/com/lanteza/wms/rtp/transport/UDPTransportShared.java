/*
 * Sends each bind either through a UDPPortSharingManager or through one private transport.
 * Direction 1 on a port that is not auto-assigned goes to the sharing manager; everything else
 * goes to a transport created on first use, RTPMulticastTransport or RTPUDPTransportMina depending
 * on the multicast flag. An AddressHolder for each address records which path was taken, so unbind
 * reaches the same one. init must run before bind, because bind queries the sharing manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;

	private IUDPTransport transport = null;

	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;

		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}

	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();

	public UDPTransportShared()
	{
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * Created on first use and given this object's context through copyContext. Changing multicast
	 * after that does not replace the existing transport.
	 */
	private final IUDPTransport getTransport()
	{
		synchronized (lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			return transport;
		}

	}

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddressStr, int bindPort, String remoteHostName, int remotePort, int direction)
	{
		InetSocketAddress address;

		if (bindAddressStr != null)
			address = new InetSocketAddress(bindAddressStr, bindPort);
		else
			address = new InetSocketAddress(bindPort);

		boolean autoAssignedPort = portSharingManager.isPortAutoAssigned(bindPort);
		// Example: direction 1 on a port that is not auto-assigned is shared; direction 1 on an
		// auto-assigned port, or any other direction, uses the private transport.
		boolean shared = (direction == 1) && !autoAssignedPort;

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.getChars(1103 / 169, "") + getLoggingContextStr() + Base64.copyValueOf("", 17 + 33) + bindPort + FileChunk.getChars(641 / 118, "") + (direction == 1) + Base64.copyValueOf("", 48 - 52) + autoAssignedPort + FileChunk.getChars(1 + 58, "") + shared);

		IUDPTransport transport = null;
		synchronized (lock)
		{
			if (!shared)
				transport = getTransport();
			// A second bind on the same address replaces its holder, so a later unbind follows
			// only the most recent path.
			addressHolders.put(address, new AddressHolder(address, shared));
		}

		Executor executor = getExecutor();

		// The address returned by the private transport is not used; the address built above is
		// returned in both cases.
		if (transport != null)
			transport.bind(config, messageHandler, bindAddressStr, bindPort, remoteHostName, remotePort, direction);
		else
			portSharingManager.bind(this, address, messageHandler, executor, config);

		return address;
	}

	/**
	 * transport is null only when the holder is shared, because callers fetch it only for holders
	 * that are not shared.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if (holder == null)
			return;

		if (!holder.shared)
			transport.unbind(holder.address);
		else
			portSharingManager.unbind(this, holder.address);
	}

	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		AddressHolder response = null;
		IUDPTransport transport = null;
		synchronized (lock)
		{
			response = addressHolders.remove(bindAddress);
			if (response != null && !response.shared)
				transport = getTransport();
		}

		unbind(response, transport);
	}

	@Override
	public void unbindAll()
	{
		// Holders are collected and the map is cleared under the lock, and teardown runs outside
		// it. The transport is fetched only if some holder is not shared.
		List<AddressHolder> keepList = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;

		synchronized (lock)
		{
			for (AddressHolder holder : addressHolders.values())
			{
				if (holder != null)
				{
					if (!holder.shared)
						transport = getTransport();
					keepList.add(holder);
				}
			}
			addressHolders.clear();
		}

		for (AddressHolder value : keepList)
		{
			unbind(value, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
