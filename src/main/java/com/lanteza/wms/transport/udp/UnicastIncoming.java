/*
 * Opens incoming unicast UDP listeners spread over a fixed-size pool of MINA DatagramAcceptors.
 * init sizes the pool and takes the virtual host's transport executor, so it must precede bind.
 * bind picks an acceptor slot and binds the address with an RTPUDPHandler wrapping the caller's
 * handler. If that bind fails, it retries on the wildcard address, then records the connection and
 * bumps the per-slot and total counts. unbind reverses the bookkeeping under the same lock and
 * releases the address outside it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming {
	/**
	 * Per-acceptor fill threshold used by selectConnector. It is static and not final, so changing
	 * it affects every instance.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Slots stay null until selectConnector first fills them; each count tracks the live
	 * connections bound through that acceptor.
	 */
	private ConnectorHolder connectors[] = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	class ConnectorHolder {
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor) {
			this.acceptor = acceptor;
		}
	}
	
	public void init(int maxConnections, IVHost vhost) {
		this.maxConnectors = maxConnections;
		connectors = new ConnectorHolder[maxConnections];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Must run under lock. It walks slots in order: an empty slot gets a new acceptor and is
	 * chosen, and the first slot below MINCONNECTIONS is chosen; otherwise the least-loaded slot
	 * wins, with ties going to the lower index. For example, counts [20, 25, 20] give index 0. A
	 * zero-length pool returns 0, and the array access then throws into bind's outer catch.
	 */
	private final int selectConnector() {
		int selectedIndex = 0;
		int minConnections = Integer.MAX_VALUE;
		for(int i=0;i<connectors.length;i++) {
			if(connectors[i] == null){
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				selectedIndex = i;
				break;
			}
			
			if(connectors[i].count<MINCONNECTIONS) {
				selectedIndex = i;
				break;
			}
			
			if(connectors[i].count<minConnections) {
				selectedIndex = i;
				minConnections = connectors[i].count;
			}
		}
		return selectedIndex;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig connectionConfig,IUDPMessageHandler handler,String ipAddress,int port) {
		UnicastIncomingConnection udpConnection = null;
		try {
			synchronized (lock) {
				int connectorIndex = selectConnector();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				// A null host binds to the wildcard address on that port.
				InetSocketAddress address = ipAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port);
				boolean isBinded = false;
				// Placeholder message, replaced by the exception text of the last failed bind
				// attempt.
				String rtpMsg = FileChunk.getChars(-14 - 6, "");
				DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();
				// With the MANUAL thread model, session events are dispatched by the
				// ExecutorFilter on the virtual host's executor.
				cfg.setThreadModel(ThreadModel.MANUAL);
				cfg.getFilterChain().addLast(FileChunk.getChars(21 - 4, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = cfg.getSessionConfig();
				// The caller's datagram settings are applied only when a config is given and MINA
				// supplies a datagram session config.
				if (connectionConfig != null && sessionConfig instanceof DatagramSessionConfig)
					connectionConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,address,null);
				try {
					connectorHolder.acceptor.bind(address, handlerAdapter, cfg);
					isBinded = true;
				} catch(Exception e) {
					rtpMsg = e.toString();
				}
				// retry on the wildcard address when binding to the given host fails
				if (!isBinded && address.getAddress() != null) {
					address = new InetSocketAddress(address.getPort());
					// A new adapter is built so that it carries the wildcard address actually
					// bound.
					handlerAdapter = new RTPUDPHandler(handler,address,null);
					try {
						connectorHolder.acceptor.bind(address, handlerAdapter, cfg);
						isBinded = true;
					} catch(Exception e) {
						rtpMsg = e.toString();
					}
				}
				if(isBinded)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(31 + 10, "")+address.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(41 - -63, "")+address.toString()+FileChunk.getChars(-18 + 68, "")+rtpMsg);
				// A failed bind returns null without touching any counts.
				if(!isBinded)
					return null;
				// The slot index is kept so unbind decrements the same acceptor's count.
				udpConnection = new UnicastIncomingConnection(this,connectorHolder.acceptor, connectorIndex, handlerAdapter);
				connections.add(udpConnection);
				connectorHolder.count++;
				connectionCount++;				
			}
		} catch (Exception e) {
			// Any other exception is logged and bind returns null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.copyValueOf("", 59 + 63)+e.toString());
			e.printStackTrace();
		}
		return udpConnection;
	}

	/**
	 * Acts only on connections created here and still listed, so a second unbind of the same
	 * connection does nothing. Counts change under the pool lock. Releasing the address happens
	 * outside it, under the connection's own monitor.
	 */
	public void unbind(IUDPTransportIncomingConnection udpConnection) {
		UnicastIncomingConnection rtpUnicastUDPConnection = null;
		try {
			synchronized (lock) {
				if(udpConnection instanceof UnicastIncomingConnection) {
					if(connections.contains(udpConnection)) {
						rtpUnicastUDPConnection = (UnicastIncomingConnection)udpConnection;
						int index = rtpUnicastUDPConnection.connectorIndex;
						connectors[index].count--;
						connectionCount--;
						connections.remove(rtpUnicastUDPConnection);
					}
				}
			}
			if(rtpUnicastUDPConnection != null) {
				synchronized (rtpUnicastUDPConnection) {
					// The adapter is unbound before the acceptor releases the connection's
					// address.
					rtpUnicastUDPConnection.handlerAdapter.unbind();
					rtpUnicastUDPConnection.acceptor.unbind(rtpUnicastUDPConnection.getAddress());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.copyValueOf("", 61 * 51)+e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount() {
		synchronized(lock) {
			return connectionCount;
		}
	}
}
