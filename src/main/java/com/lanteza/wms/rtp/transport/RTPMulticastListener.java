/*
 * Runs one multicast group's socket on its own thread, either only sending (mode 2) or receiving
 * datagrams and passing them to a message handler. bind only stores the settings; the socket is
 * made, tuned and joined inside run, so bind, setTimeToLive and setInterfaceAddress must come
 * before start. Other threads queue outgoing data with write, and the thread drains that queue
 * between receives, or at least every second in send mode. unbind leaves the group and sets
 * stopRequested; the loop ends at its next check, closes the socket and closes the handler
 * session. sendQueue is guarded by its own monitor, and running and stopRequested by this object's
 * monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * True from construction, so isRunning reports true even before start; only run sets it false,
	 * when it exits.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private int timeToLive = 63;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	/**
	 * 2 means send only; any other value receives.
	 */
	private int mode = 1;
	private InetAddress groupAddress = null;	
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	/**
	 * One queued outgoing datagram; the buffer array is held by reference, not copied.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public  long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public  long getSentPacketCount()
	{
		return sentCount.get();
	}
	
	/**
	 * If leaveGroup fails, the logging steps are skipped, but the finally block still asks the
	 * thread to stop. The socket is closed by run once the loop sees the request, after the next
	 * datagram, receive timeout or one-second wait.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			long receivedMessageCount = receivedCount.get();
			long sentMessageCount = sentCount.get();
			
			StringBuffer logStr = new StringBuffer();
			
			logStr.append(Base64.copyValueOf("", 20 + 123));
			logStr.append(loggingContextStr);
			logStr.append(Base64.copyValueOf("", 39 + 23));
			logStr.append(address);
			logStr.append(port);
			logStr.append(Base64.copyValueOf("", 55 * 29));
			logStr.append(sentMessageCount);
			logStr.append(FileChunk.getChars(888 / 195, ""));
			logStr.append(receivedMessageCount);
		
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(logStr.toString());
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 43 * 51)+e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	} 
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	/**
	 * Only records the settings and the executor; nothing is opened here, and a second call before
	 * start just replaces them.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 84 + 115)+e.toString());
		}
	} 	
	
	private final void setupSocket()
	{
		try
		{
			StringBuffer logStr = new StringBuffer();
			
			logStr.append(Base64.copyValueOf("", 5 + 94));
			logStr.append(loggingContextStr);
			logStr.append(FileChunk.getChars(21 * 55, ""));
			logStr.append(address);
			logStr.append(port);

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(logStr.toString());
			
			groupAddress = InetAddress.getByName(address);
			// Each choice below is tried only while socket is still null, and the empty catches
			// let a failed binding fall through to the next choice. If every choice fails, the
			// first setter throws on null, the outer catch logs it, and run later finds no socket.
			socket = null;
			
			// mode 2: send only
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						// send only socket
						socket = new MulticastSocket();
					}
					catch(Exception e2) {};
				}
			}
			else
			{
				// Binding to the group address is tried first only when the config asks for it;
				// otherwise, or if that fails, the socket binds to the port alone.
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						// bind to the group address on the given port
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch(Exception e2) {};
				}
				
				if (socket == null)
				{
					try
					{
						// fall back to a socket bound to the port only
						socket = new MulticastSocket(port);
					}
					catch(Exception e2) {};
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());

			socket.setTimeToLive(timeToLive);
			
			// An explicit local address, set through setInterfaceAddress, selects the interface
			// used for multicast traffic.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 115 + 89)+interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
				
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// The group is joined in send-only mode too; a configured interface address picks the
			// network interface for the join, otherwise the default is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface netInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress mcastGroup = new InetSocketAddress(groupAddress, port);

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(8 - 1, "")+mcastGroup.toString()+""+netInterface.toString());
				
				socket.joinGroup(mcastGroup, netInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(68 + 43, "")+groupAddress.toString());
				
				// join to the multicast address
				socket.joinGroup(groupAddress);
			}
			
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 5 * 55)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Callable from any thread; the message waits in the queue until the run loop drains it, and
	 * notify wakes a send-only loop that is waiting on the queue.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		synchronized(sendQueue)
		{
			sendQueue.add(sendMessage);
			sendQueue.notify();
		}
	}
	
	private final void sendPendingMessages()
	{
		List<SendMessage> sendItems = null;
		
		// The queue is copied and cleared under the lock and the sends happen outside it, so write
		// never blocks behind socket I/O.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendItems = new ArrayList<SendMessage>();
				sendItems.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (sendItems == null)
			return;
		
		for(int i = 0; i < sendItems.size(); i++)
		{
			SendMessage sendMessage = sendItems.get(i);
			
			try
			{
				// Counted before sending, so the total includes sends that then fail; each failure
				// is ignored and the next message still goes out.
				sentCount.incrementAndGet();
				DatagramPacket sendPacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupAddress, port);
				socket.send(sendPacket);
			}
			catch(Exception e2)
			{
			}
		}
		
	}
	
	public void run()
	{		
		RTPMulticastTransportSession udpTransportSession = null;
		// The handler session is opened even when no socket could be made, and sessionClosed
		// follows when the loop ends.
		setupSocket();
		
		udpTransportSession = new RTPMulticastTransportSession();
		udpTransportSession.init(this);
		messageHandler.sessionOpened(udpTransportSession);
		
		if (socket != null)
		{
			if (mode == 2)
			{
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							// Waits at most one second, so a stop request is seen even when
							// nothing is written.
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}						
					} catch(Exception e){};
					
					sendPendingMessages();
					
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
			else
			{
				DatagramPacket rxPacket = null;
				
				int bufferSize = config.getDatagramMaximumPacketSize();
				while(true)
				{
					try
					{
						// A fresh array per datagram, because wrap shares the array with the
						// buffer given to the handler rather than copying it.
						byte[] rxData = new byte[bufferSize];								
						rxPacket = new DatagramPacket(rxData, rxData.length);
						socket.receive(rxPacket);
						
						int packetLength = rxPacket.getLength();
						if (packetLength > 0)
						{
							ByteBuffer byteBuffer = ByteBuffer.wrap(rxData, 0, packetLength);							
							udpRunner.handleMessage(rxPacket.getSocketAddress(), messageHandler, byteBuffer);
							long packetNumber = receivedCount.incrementAndGet();
							// Logs only the first datagram this listener receives.
							if (packetNumber == 1)
							{
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 88 - 53)+address+""+port);
							}
						}
						
						sendPendingMessages();
											
						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
					catch (SocketTimeoutException ste)
					{
						// A receive timeout, set from the config's multicast timeout, lets queued
						// sends go out and the stop flag be checked when no data arrives.
						sendPendingMessages();
											
						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
							
					}
					catch (Exception e)
					{
						// Other receive errors are ignored, and the loop goes on unless a stop was
						// requested.
						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
				}
			}			
		}
		else
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		try
		{
			if (udpTransportSession != null) messageHandler.sessionClosed(udpTransportSession);
			if (socket != null)	socket.close();
		} 
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(606 / 137, "") );
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress i)
	{
		interfaceAddress = i;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
