/*
 * Opens outgoing unicast UDP connections over a fixed-size pool of MINA DatagramConnectors, chosen
 * by the same fill-then-least-loaded rule as the incoming side. init must run first to size the
 * pool and take the virtual host's executor. connect starts an asynchronous connect and
 * immediately returns a UnicastOutgoingConnection holding the ConnectFuture, counted even before
 * the session exists. disconnect uncounts the connection, marks it closed and closes its session
 * if one was established.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing {
	/**
	 * Fill threshold for selectConnector; static and not final, so it is shared by all instances.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder connectors[] = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	class ConnectorHolder {
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector) {
			this.connector = connector;
		}
	}
	
	public void init(int maxConnections, IVHost vhost) {
		this.maxConnectors = maxConnections;
		connectors = new ConnectorHolder[maxConnections];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Must run under lock. The first null slot gets a new connector, the first slot under
	 * MINCONNECTIONS is taken, and otherwise the least-loaded slot is used, with ties going to the
	 * lower index.
	 */
	private final int selectConnector() {
		int selectedIndex = 0;
		int minConnections = Integer.MAX_VALUE;
		for(int i=0;i<connectors.length;i++) {
			if(connectors[i] == null){
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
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

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig connectionConfig,String ipAddress,int port) {
		UnicastOutgoingConnection udpConnection = null;
		try {
			synchronized (lock) {
				int connectorIndex = selectConnector();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				// A null host targets the wildcard address on the given port.
				InetSocketAddress ipSocketAddress = ipAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port);
				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
				cfg.setThreadModel(ThreadModel.MANUAL);
				cfg.getFilterChain().addLast(Base64.copyValueOf("", 55 * 49), new ExecutorFilter(new ExecutorExecutor(executor)));
				
				cfg.setSessionRecycler(new ExpiringSessionRecycler(0));	
	            
				IoSessionConfig sessionConfig = cfg.getSessionConfig();
				if (connectionConfig != null && sessionConfig instanceof DatagramSessionConfig)
					connectionConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				// The adapter has no message handler, only the remote address.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null,ipSocketAddress,null);
				// The connect does not wait for completion, so sendMessage later checks that a
				// connected session exists before writing.
				ConnectFuture future = connectorHolder.connector.connect(ipSocketAddress, handlerAdapter, cfg);
				udpConnection = new UnicastOutgoingConnection(this,connectorHolder.connector, connectorIndex, handlerAdapter,future);
				connections.add(udpConnection);
				connectorHolder.count++;
				connectionCount++;
			}
		} catch (Exception e) {
			// On an exception the error is logged and null is returned; counts change only after
			// the future was obtained.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(118 + 47, "")+e.toString());
			e.printStackTrace();
		}
		return udpConnection;
	}

	/**
	 * Acts only on listed connections, so repeated calls are no-ops. The session is read from the
	 * future under the pool lock. Closing happens under the connection's monitor, the same one
	 * sendMessage holds, so no send overlaps the close.
	 */
	public void disconnect(IUDPTransportOutgoingConnection udpConnection) {
		IoSession session = null;
		UnicastOutgoingConnection rtpUnicastUDPConnection = null;
		try {
			synchronized (lock) {
				if(udpConnection instanceof UnicastOutgoingConnection) {
					if(connections.contains(udpConnection)) {
						rtpUnicastUDPConnection = (UnicastOutgoingConnection)udpConnection;
						int index = rtpUnicastUDPConnection.connectorIndex;
						connectors[index].count--;
						connectionCount--;
						session = rtpUnicastUDPConnection.connectFuture.getSession();
						connections.remove(rtpUnicastUDPConnection);
					}
				}
			}
			if(rtpUnicastUDPConnection != null) {
				synchronized (rtpUnicastUDPConnection) {
					rtpUnicastUDPConnection.isOpen = false;
					// If the future has no session yet, only the open flag is cleared.
					if(session != null)
						session.close();	
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(50 + 73, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount() {
		synchronized(lock) {
			return connectionCount;
		}
	}
	
}
