/*
 * Background thread that joins a multicast group on port 9875 and reads datagrams with a short
 * timeout. Each packet longer than 8 bytes is printed after skipping a header whose length comes
 * from the packet. quit sets a flag and closes the socket, and the loop checks the flag after
 * every receive or timeout. running is cleared when the loop ends.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread {

	private int port = 9875;
	private String multicastAddress = Base64.copyValueOf("", -10 - 9);
	private boolean running = true;
	/**
	 * Read and written only inside synchronized(this), so a quit from another thread is seen.
	 */
	private boolean quitRequested = false;
	/**
	 * Wakes receive at least every 100 ms so the quit flag is checked even when no traffic
	 * arrives.
	 */
	private int soTimeoutMs = 100;
	private int bufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public RTPSAPListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw, which ends the loop through the general
	 * catch.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
		if (socket != null)
			socket.close();
	}

	private final void openSocket()
	{
		try
		{
			byte[] buf = new byte[bufferSize];
			packet = new DatagramPacket(buf, buf.length);

			// If this constructor throws, socket stays null and run skips the loop entirely.
			socket = new MulticastSocket(port);
			socket.setSoTimeout(soTimeoutMs);
			socket.setReceiveBufferSize(bufferSize);
			socket.setReuseAddress(reuseAddress);
			InetAddress group = InetAddress.getByName(multicastAddress);
			socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.getChars(31 - 1, "") + e.toString());
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.getChars(-44 - -49, "") + multicastAddress + "" + port);

		openSocket();

		while (socket != null)
		{
			try
			{
				socket.receive(packet);
				// Zero-length packets are ignored.
				if (packet.getLength() > 0)
				{
					byte[] packetBytes = packet.getData();
					int packetLength = packet.getLength();

					System.out.println(Base64.copyValueOf("", 110 / 34) + packetLength + Base64.copyValueOf("", 70 - 13) + DebugUtils.formatBytes(packetBytes, 0, packetLength));

					if (packetLength > 8)
					{
						// The content starts 8 bytes in, plus an integer read from the two bytes
						// at offset 1. For example, a value of 4 gives offset 12, and a 100-byte
						// packet then yields 88 bytes of text. The bounds check keeps arraycopy in
						// range.
						int contentOffset = 8 + BufferUtils.byteArrayToInt(packetBytes, 1, 2);
						if (contentOffset >= 0 && contentOffset <= packetLength)
						{
							byte[] data = new byte[packetLength - contentOffset];
							System.arraycopy(packetBytes, contentOffset, data, 0, data.length);

							String sdp = new String(data, FileChunk.getChars(33 + 26, ""));
							System.out.println(sdp);
						}
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// no packet within the timeout; fall through to the quit check
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.copyValueOf("", 59 * 23) + e.toString());
				// Any other error, including the one raised after quit closes the socket, stops
				// the listener.
				break;
			}

			synchronized(this)
			{
				if (quitRequested)
					break;
			}
		}

		synchronized(this)
		{
			this.running = false;
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.getChars(-40 - -13, ""));
	}
}
