/*
 * Lets several UDPTransportShared instances share one bound UDP socket per socket address. bind
 * looks the address up in sharedPorts and, on first use, creates a SharedPort whose real transport
 * (multicast or MINA unicast) is bound with the SharedPort itself as message handler; each
 * caller's handler is then added to that port. SharedPort passes every incoming datagram to all
 * registered handlers, each through its own UDPRunner and executor. unbind removes the caller's
 * handler and, once none remain, drops the port from the map and unbinds its transport. init must
 * run first, since portManager stays null until then.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager {
	
	private UDPPortManager portManager = null;
	/**
	 * One SharedPort per full socket address (host and port), read and changed only while holding
	 * lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	/**
	 * Guards the lookup-create-register sequence in bind and unbind, so two callers binding the
	 * same address cannot both create and bind a transport.
	 */
	private Object lock = new Object();

	
	public UDPPortSharingManager() {
		
	}
	
	public void init(IServer server) {
		this.portManager = server.getUDPPortManager();
	}

	public void shutdown() {
		
	}
	
	public boolean isPortAutoAssigned(int port) {
		return portManager.isPortAutoAssigned(port);
	}

	/**
	 * Returns a new shared transport initialised with this manager and the multicast flag; no
	 * socket is opened until that transport is bound.
	 */
	public IUDPTransport getTransport(boolean isMulticast) {
		UDPTransportShared udpTransport = new UDPTransportShared();
		udpTransport.init(this, isMulticast);
		return udpTransport;
	}
	
	/**
	 * Joins the caller to the port for ipAddress, creating and binding it if absent. sessionOpened
	 * is sent to the caller's handler, with the SharedPort as session, only on success; on failure
	 * nothing is cached, so the next bind for that address tries again.
	 */
	public void bind(UDPTransportShared udpTransport, InetSocketAddress ipAddress, IUDPMessageHandler handler,Executor executor,RTPUDPDatagramConfig connectionConfig) {
		SharedPort port = null;
		synchronized (lock) {
			port = sharedPorts.get(ipAddress);
			if (port == null) {
				port = new SharedPort();
				try {
					// The first caller's multicast flag fixes the transport type; later callers on
					// the same address share it whatever their own flag.
					if (udpTransport.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					port.transport.copyContext(udpTransport);
					// Passing the SharedPort as handler routes every received datagram through its
					// fan-out. A null result counts as failure and leaves the port out of the map.
					if (port.transport.bind(connectionConfig,port, ipAddress.getHostName(),  ipAddress.getPort(),null, -1, 1) == null)
						port = null;
				} catch (Exception e) {
					// The log line records whether a SharedPort had been created, the address and
					// the exception.
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.copyValueOf("", 43 * 29)+udpTransport.getLoggingContextStr()+""+(port != null)+FileChunk.getChars(43 * 51, "")+ipAddress.toString()+FileChunk.getChars(8 + 85, "")+e.toString());
					port = null;
				}
				if (port != null)
					sharedPorts.put(ipAddress, port);
			}
			if (port != null)
				port.addHandler(udpTransport, handler, executor);
		}

		// Called after the lock is released, so the handler's callback never runs while the
		// manager lock is held.
		if (port != null)
			handler.sessionOpened(port);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.copyValueOf("", 733 / 200)+udpTransport.getLoggingContextStr()+""+(port != null)+FileChunk.getChars(63 * 19, "")+ipAddress.toString());
	}
	
	/**
	 * Removes the caller's handler from the port for ipAddress. The port leaves the map before its
	 * transport is unbound, so a bind arriving afterwards creates a fresh port. A caller that was
	 * never registered gets no sessionClosed.
	 */
	public void unbind(UDPTransportShared udpTransport, InetSocketAddress ipAddress) {
		SharedPort port = null;
		SharedHandler handler = null;
		synchronized (lock) {
			port = sharedPorts.get(ipAddress);
			if (port != null) {
				handler = port.removeHandler(udpTransport);
				if (port.isEmpty()) {
					sharedPorts.remove(ipAddress);
					try {
						port.transport.unbind(ipAddress);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.copyValueOf("", 67 + 125)+udpTransport.getLoggingContextStr()+""+(port != null)+FileChunk.getChars(29 * 33, "")+ipAddress.toString()+Base64.copyValueOf("", 26 - -50)+e.toString());
					}
				}
			} 
		}
		// handler is the SharedHandler wrapper; its inner handler receives sessionClosed with the
		// SharedPort as the session.
		if(handler != null)
			handler.handler.sessionClosed(port);
				
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.copyValueOf("", 1519 / 226)+udpTransport.getLoggingContextStr()+""+(port != null)+FileChunk.getChars(777 / 226, "")+ipAddress.toString());

	}

	/**
	 * Pairs one caller's transport and handler with a UDPRunner that delivers messages on the
	 * executor supplied at bind time.
	 */
	class SharedHandler  {
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler,Executor executor) {
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
		
	}
	
	
	class SharedPort implements IUDPMessageHandler,IUDPTransportSession {
		private IUDPTransport transport = null;
		/**
		 * Keyed by the caller's transport and guarded by this port's own lock.
		 */
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Snapshot array replaced on each change, so handleMessage reads the handlers without
		 * taking the lock.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		@Override
		public void handleMessage(SocketAddress ipAddress, Object message) {
			int i;
			SharedHandler[] h = (SharedHandler[]) handlerArray.get();
			if (h != null)
				for (i = 0; i < h.length; i++)
					h[i].runner.handleMessage(ipAddress, h[i].handler, message);
		}
		
		/**
		 * Called only while holding this port's lock, which keeps the map and the snapshot
		 * consistent.
		 */
		private final void refreshHandlerArray() {
			SharedHandler[] out = (SharedHandler[]) handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(out);
		}
		
		/**
		 * put replaces any entry for the same transport, so binding one transport twice keeps only
		 * the latest handler.
		 */
		public void addHandler(UDPTransportShared udpTransport, IUDPMessageHandler handler,Executor executor) {
			synchronized(lock) {
				handlers.put(udpTransport, new SharedHandler(udpTransport, handler,executor));
				refreshHandlerArray();
			}
		}

		public boolean isEmpty() {
			boolean result = true;
			synchronized(lock) {
				result = handlers.isEmpty();
			}
			return result;
		}
		
		/**
		 * Returns null when the transport is not registered; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared udpTransport) {
			SharedHandler handler = null;
			synchronized(lock) {
				handler = handlers.remove(udpTransport);
				refreshHandlerArray();
			}
			return handler;
		}
		
		@Override
		public void sessionOpened(IUDPTransportSession session) {
			
		}

		@Override
		public void sessionClosed(IUDPTransportSession session) {
		}


		@Override
		public void write(byte[] buf, int offset, int length, SocketAddress remoteAddress) {
			
		}
	}
	
}
