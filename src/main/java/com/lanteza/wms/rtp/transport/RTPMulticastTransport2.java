/*
 * Shares one RTPMulticastListener2 thread per port across all bind calls for that port, each call
 * registering its listen address and handler on that thread. The listenersByPort map is guarded by
 * synchronizing on itself. The first bind for a port creates and starts the thread, and later
 * binds only add another address to it. unbind drops one address and stops the thread once the
 * returned count reaches zero, while unbindAll detaches every thread from the map and then stops
 * them outside the lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	
	private Map<Integer,MulticastListener> listenersByPort=new HashMap<Integer, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String listenAddress, int port, String multicastInterfaceAddress,int multicastPort,int mode)
	{
		InetSocketAddress addr = null;
		try
		{
			Executor executor = getExecutor();

			addr = (listenAddress == null) ? new InetSocketAddress(port) : new InetSocketAddress(listenAddress, port);
			// The listen address is replaced by the IP text of addr, which is the same form unbind
			// later derives with getHostAddress.
			listenAddress = addr.getAddress().getHostAddress();

			// The map key is the port alone; the host part of the address plays no role in
			// choosing the listener.
			Integer intPort=new Integer(port);
			MulticastListener listener=null;
			boolean newListener=false;
			
			// one listener per port
			// a port can have multiple interfaces
			// each interface is added as a separate handler
			synchronized(listenersByPort)
			{
				listener=listenersByPort.get(intPort);
				if(listener==null)
				{
					// The stored socketAddress is that of the first bind on this port.
					listener=new MulticastListener(addr, new RTPMulticastListener2(config, port, executor));
					listenersByPort.put(intPort, listener);
					newListener=true;
				}
			}

			// Every call, whether it created the listener or not, registers its address and
			// handler on the shared thread.
			listener.listener.bind(listenAddress, messageHandler);

			// Only the call that created the entry starts the thread, so each map entry's thread
			// is started once.
			if(newListener)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.copyValueOf("", -32 - -3) + ex.toString());
			ex.printStackTrace();
		}

		return addr;
	}

	public void unbindAll()
	{
		try
		{
			List<MulticastListener> listenerList=new ArrayList<MulticastListener>();
			synchronized(listenersByPort)
			{
				listenerList.addAll(listenersByPort.values());
				// Entries are copied and the map cleared under the lock, then stopped outside it,
				// so the stop calls do not hold the map lock.
				listenersByPort.clear();
			}
			
			for (MulticastListener ml:listenerList)
			{
				ml.listener.unbindAll();
				ml.listener.quit();
				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(45 * 19, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			int port=socketAddress.getPort();
			Integer intPort=new Integer(port);
			
			MulticastListener ml=null;
			
			synchronized(listenersByPort)
			{
				ml=listenersByPort.get(intPort);
				if(ml!=null)
				{
					int cnt=ml.listener.unbind(socketAddress.getAddress().getHostAddress());
					// With no registrations left the thread is told to quit and the port is freed,
					// so the next bind on it creates a new listener.
					if(cnt==0)
					{
						ml.listener.quit();
						listenersByPort.remove(intPort);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.copyValueOf("", 39 - -36) + ex.toString());
			ex.printStackTrace();
		}

	}

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
}
