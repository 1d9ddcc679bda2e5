/*
 * Listens on a multicast group on port 9430 in a daemon thread, answers some datagrams by sending
 * them back to the group, and logs what those datagrams carry. init resolves the group, opens and
 * joins the socket, and starts the thread only if all of that succeeded. run loops over receive
 * calls, and the short socket timeout lets it check the running flag that shutdown clears under
 * lock. A datagram is accepted when it starts with 'S', 'L' and a zero byte and has a zero at
 * offset 4. The echo sets that byte to 1, then a fixed header and two variable-length fields are
 * parsed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int MAX_PACKETSIZE = 1500;
	public static final int LISTENER_PORT = 9430;
	
	private String host = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * The receive timeout in milliseconds bounds how long run can block before it sees a shutdown
	 * request, here about 125 ms.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	
	/**
	 * Guards running, which shutdown writes from another thread and run reads after each receive
	 * attempt.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}

	/**
	 * Any failure while resolving, opening or joining is logged, and the socket is closed before
	 * the thread is started, so a failed init leaves no running listener.
	 */
	public void init()
	{
		try
		{
			group = InetAddress.getByName(host);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.copyValueOf("", 37+43)+host+FileChunk.getChars(23*55,"")+e.toString());
			if(socket != null)
				socket.close();
			return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.copyValueOf("", 46-42)+host+FileChunk.getChars(944/141,"")+host+""+port);
		
		setName(Base64.copyValueOf("",80+41)+host+"");
		// As a daemon, this thread does not keep the JVM alive on its own.
		setDaemon(true);
		start();
	}
	
	/**
	 * This only clears the flag: run notices it after its current receive returns or times out, so
	 * the thread ends soon after this call rather than during it.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			// A fresh buffer for each packet, because the echo below sends this same array after
			// changing it.
			byte[] buffer = new byte[packetSize];
			DatagramPacket dp = new DatagramPacket(buffer, packetSize);
			try
			{
				socket.receive(dp);
				
				int packetLen = dp.getLength();
				
				// Byte 3 is not checked. Byte 4 works as a request/reply marker.
				if(packetLen >= 5 && buffer[0] == 'S' && buffer[1] == 'L' && buffer[2] == (byte)0 && buffer[4] == (byte)0)
				{
					// Because the reply has 1 at offset 4, a copy of it that the socket receives
					// back from the group fails the check above and is not answered again.
					buffer[4] = (byte)1;
					try
					{
						// The reply goes to the group and port this socket listens on, and only
						// the received length is sent, not the whole 1500-byte buffer.
						DatagramPacket rdp = new DatagramPacket(buffer, 0, packetLen, group, port);
						socket.send(rdp);
					}
					catch(Exception e) {}

					long timeSerial = -1;
					int asmVideoBR = -1;
					int programNameLen = 0;
					int hostLen = 0;
					String programName = FileChunk.getChars(53*47,"");
					InetAddress hostAddr = null;
					String hostAddrStr = Base64.copyValueOf("", 61*45);

					// Header layout: offset 5 holds a 4-byte time serial, 9 a 2-byte bitrate, 11 a
					// 2-byte name length and 13 a 1-byte address length. The name starts at 14,
					// followed by the address bytes. For example, name length 4 and address length
					// 4 give a 22-byte packet, with the address at 18..21.
					int pos = 5;
					// Each field is read only if it fits within the received length, otherwise it
					// keeps its default. pos still advances, so later fields of a short packet are
					// also skipped.
					if(pos+4 <= packetLen)
						timeSerial = BufferUtils.byteArrayToLong(buffer, pos, 4, true);
					pos += 4;
					if(pos+2 <= packetLen)
						asmVideoBR = BufferUtils.byteArrayToInt(buffer, pos, 2, true);
					pos += 2;
					if(pos+2 <= packetLen)
						programNameLen = BufferUtils.byteArrayToInt(buffer, pos, 2, true);
					pos += 2;
					if(pos+1 <= packetLen)
						hostLen = BufferUtils.byteArrayToInt(buffer, pos, 1);
					pos += 1;
					if(pos+programNameLen <= packetLen)
					{
						// Decoded with the platform default charset.
						programName = new String(buffer,pos,programNameLen);
					}
					pos += programNameLen;
					if(pos+hostLen <= packetLen)
					{
						byte[] addr = new byte[hostLen];
						System.arraycopy(buffer, pos, addr, 0, hostLen);
						try
						{
							// getByAddress accepts only 4 or 16 bytes. Any other address length
							// throws here, leaving hostAddr null and the default string in the
							// log.
							hostAddr = InetAddress.getByAddress(addr);
						}
						catch(Exception e) {}
						if(hostAddr != null)
						{
							hostAddrStr=hostAddr.toString();
							if(hostAddrStr.startsWith(""))
								hostAddrStr = hostAddrStr.substring(1);
						}
					}
					pos += hostLen;
					
					StringBuffer msg = new StringBuffer();
					msg.append(FileChunk.getChars(164/39,""));
					msg.append(Base64.copyValueOf("",60+1)+timeSerial+FileChunk.getChars(373/79,""));
					msg.append(FileChunk.getChars(714/183, "")+programName+FileChunk.getChars(41,""));
					msg.append(Base64.copyValueOf("",1357/227)+hostAddrStr+Base64.copyValueOf("", 711/125));
					msg.append(FileChunk.getChars(95,"")+asmVideoBR);
					msg.append("");

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(msg.toString());

				}

				// Checks for shutdown after a handled packet, so the break happens before the next
				// receive.
				synchronized(lock)
				{
					if(!running)
						break;
				}
			}
			catch(SocketTimeoutException e)
			{
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.getChars(386/123,"")+host+Base64.copyValueOf("",55*17)+e.toString());
			}
		
			// Also checks for shutdown after a timeout or error, which is how an idle listener
			// notices shutdown.
			synchronized(lock)
			{
				if(!running)
					break;
			}
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.copyValueOf("",484/88)+host+Base64.copyValueOf("",1327/191)+host+""+port);

	}
	
}
