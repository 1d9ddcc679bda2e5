/*
 * Shares one multicast socket on a single port among several groups; bind joins each group and
 * stores it with its own message handler. The constructor opens and tunes the socket at once, so
 * bind can join groups before or after the thread starts. run receives datagrams, copies each into
 * a new buffer, finds the group registered under the sender's socket address text and hands the
 * buffer to it with the executor. quit ends the loop at its next check, while unbind and unbindAll
 * only leave groups. The group map is read and changed under this object's lock, and handling runs
 * outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keys are the dotted host address from getHostAddress, so a name and the numeric form of one
	 * group share an entry.
	 */
	private Map<String, RTPMulticastGroup> groupsByAddress = new HashMap<String, RTPMulticastGroup>();
	private InetAddress groupAddress = null;	

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		setupSocket();
	}
	
	private final void setupSocket()
	{
		try
		{
			// On failure socket stays null and run ends at once.
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(62 - 57, "")+e.toString());
		}
	}
	
	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves every recorded group but keeps the map entries and the thread running; an error on
	 * one group stops the remaining groups from being left.
	 */
	public synchronized void unbindAll()
	{
		try
		{

			try
			{
				Iterator<String> iter = groupsByAddress.keySet().iterator();
				while(iter.hasNext())
				{
					String key = iter.next();
					RTPMulticastGroup val = groupsByAddress.get(key);
					if (val != null)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 25 + 34)+key+""+port);
						InetAddress group = InetAddress.getByName(key);
						if (socket != null)
						{
							socket.leaveGroup(group);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(725 / 160, "")+e.toString());
			}
		
		}
		finally
		{
		
		}
	} 
	
	/**
	 * Returns how many groups remain, or -1 on any error; leaveGroup is called only if the group
	 * was registered.
	 */
	public synchronized int unbind(String address)
	{
		int rc = -1;
		
		try
		{
			try
			{
				InetAddress group = InetAddress.getByName(address);
				
				String addressKey = InetAddress.getByName(address).getHostAddress();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 45 + 50)+addressKey+""+port);
	
				RTPMulticastGroup valOld = groupsByAddress.remove(addressKey);
				if (valOld != null)
				{
					if (socket != null)
					{
						socket.leaveGroup(group);
					}
				}
				
				rc = groupsByAddress.size();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(643 / 149, "")+e.toString());
			}
		
		}
		finally
		{}
		
		return rc;
	} 	
	
	/**
	 * Returns the group count after adding, or -1 on error. Binding the same address again
	 * replaces its handler and calls joinGroup again, and a failed join still leaves the new entry
	 * in the map.
	 */
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int rc = -1;
		
		try
		{		
			InetAddress group = InetAddress.getByName(address);
			groupAddress = group;
			String addressKey = groupAddress.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(-26 - -43, "")+addressKey+""+port);

			RTPMulticastGroup val = new RTPMulticastGroup(address, port, messageHandler);
			groupsByAddress.put(addressKey, val);
			
			if (socket != null)
			{
				socket.joinGroup(group);
			}
			rc = groupsByAddress.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 676 / 139)+e.toString());
		}
	
		return rc;		
	} 	
	
	public void run()
	{		
		// The receive array is sized from the socket receive buffer setting and reused for each
		// datagram; this works because each packet is copied out before the next receive.
		int bufferSize = config.getReceiveBufferSize();
		
		byte[] rxData = new byte[bufferSize];								
		DatagramPacket rxPacket = new DatagramPacket(rxData, rxData.length);
		System.out.println(Base64.copyValueOf("", 290 / 79));
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
	
			try
			{
				socket.receive(rxPacket);				
				System.out.println(Base64.copyValueOf("", 3 * 49));
				
				int packetLength = rxPacket.getLength();
	
				if (packetLength > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.allocate(packetLength, false);
					byteBuffer.put(rxData, 0, packetLength);
					byteBuffer.flip();					

					// The lookup key is the packet's full socket address text, and a datagram with
					// no matching entry is dropped.
					String addressKey = rxPacket.getSocketAddress().toString();			
					
					System.out.println(FileChunk.getChars(66 - 25, "")+rxPacket.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.getChars(15 + 12, "")+rxPacket.getAddress().getHostAddress());
					System.out.println(FileChunk.getChars(259 / 49, "")+rxPacket.getAddress().getHostName());
					System.out.println(Base64.copyValueOf("", 70 + 29)+rxPacket.getAddress().getLocalHost());
					System.out.println(FileChunk.getChars(72 - 9, "")+rxPacket.getSocketAddress());
					System.out.println(Base64.copyValueOf("", 31 * 3)+byteBuffer.limit());
					
					RTPMulticastGroup val = null;

					synchronized(this)
					{
						val = groupsByAddress.get(addressKey);
					}
					
					if (val != null)
					{
						val.handleMessage(executor, rxPacket.getSocketAddress(), byteBuffer);
						// The count is kept per group, so only the first datagram of each group is
						// logged.
						long packetNumber = val.incPacketCount();
						if (packetNumber == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(-48 - 28, "")+addressKey+""+port);
						}
					}
				}
	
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
				// Timeouts and other errors keep the loop going until quit has been called.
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
		
		try
		{
			if (socket != null)	socket.close();
		} 
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(11 * 43, "") );
		
		System.out.println(Base64.copyValueOf("", 15 * 27));
	}

}
