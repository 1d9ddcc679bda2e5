/*
 * Receives UDP datagrams on a plain DatagramSocket in its own thread and passes each non-empty
 * one, with its sender, to a UDPRunner together with the message handler. Outgoing data is queued
 * by write from any thread and sent by the receive loop after each packet or receive timeout, so
 * the configured socket timeout bounds how long a queued message waits while no packets arrive.
 * The loop ends when the socket is null, or after a pass once quit has been requested. The handler
 * gets sessionOpened before the loop and sessionClosed in the finally block, where the socket is
 * also closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * running and quitRequested are read and written only under this object's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	/**
	 * requestedAddress keeps what the caller asked for; boundAddress starts equal to it and
	 * becomes the wildcard address if the first bind fails.
	 */
	private InetSocketAddress requestedAddress = null;
	private InetSocketAddress boundAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Sender of the latest packet, used as the target for queued messages without a destination.
	 */
	private SocketAddress lastRemoteAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress requestedAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.requestedAddress = requestedAddress;
		this.boundAddress = requestedAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String excString = FileChunk.getChars(560 / 116, "");

			try
			{
				this.socket = new DatagramSocket(boundAddress);
			}
			catch (Exception ex)
			{
				excString = ex.toString();
			}

			// If socket failed to bind check if host was applied and try wildcard address
			if (this.socket == null && boundAddress.getAddress() != null)
			{
				boundAddress = new InetSocketAddress(boundAddress.getPort());

				try
				{
					this.socket = new DatagramSocket(boundAddress);
				}
				catch (Exception ex)
				{
					excString = ex.toString();
				}
			}

			if (this.socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", -66 - 56) + boundAddress.toString());
			}
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(17 * 57, "") + requestedAddress.toString() + "" + boundAddress.toString() + FileChunk.getChars(-13 + 85, "")
						+ excString);

			// Options apply only if a bind succeeded; with no socket, run ends on its first pass,
			// so the handler gets sessionOpened followed at once by sessionClosed.
			if (this.socket != null)
			{
				this.socket.setTrafficClass(config.getTrafficClass());
				this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
				this.socket.setSendBufferSize(config.getSendBufferSize());
				this.socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive return periodically so the loop can flush writes and
				// check quit; a zero value makes receive block until a packet arrives.
				this.socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(49 - 62, "") + ex.toString());
		}

	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public synchronized void quit()
	{
		// Only sets a flag; the loop sees it after its current receive returns or times out.
		this.quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized int unbind()
	{
		final int NONE = -1;

		try
		{
			// Closing the socket makes a blocked receive throw, and the loop ends once it sees the
			// null socket.
			if (this.socket != null)
				this.socket.close();
			this.socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(748 / 146, "") + e.toString());
		}

		return NONE;
	}

	public void write(byte[] data, int offset, int length, SocketAddress socketAddress)
	{
		// The array is queued by reference, so the caller must not change it until the loop has
		// sent it.
		SendMessage message = new SendMessage();
		message.buffer = data;
		message.offset = offset;
		message.len = length;
		message.destination = socketAddress;

		synchronized (pendingMessages)
		{
			pendingMessages.add(message);
		}
	}

	private final void sendPendingMessages()
	{
		List<SendMessage> pendingList = null;

		// The queue is taken and emptied under its lock and sent outside it, so write never waits
		// on a network send.
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				pendingList = new ArrayList<SendMessage>();
				pendingList.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (pendingList == null)
			return;

		for (SendMessage sm : pendingList)
		{
			// A null destination falls back to the last sender; if no packet has arrived yet, the
			// message is dropped.
			if (sm.destination == null)
				sm.destination = lastRemoteAddress;

			if (sm.destination == null)
				continue;

			// Send errors are swallowed per message, so one failure does not stop the rest.
			try
			{
				DatagramPacket packet = new DatagramPacket(sm.buffer, sm.offset, sm.len, sm.destination);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}

	}

	@Override
	public void run()
	{
		openSocket();

		// Datagrams longer than this are truncated to it; each receive uses a new array, so a
		// buffer handed to the runner is never overwritten by a later receive.
		int max = config.getDatagramMaximumPacketSize();
		ByteBuffer byteBuffer = null;

		RTPUDPTransportSession minaSession = new RTPUDPTransportSession();
		minaSession.init(this);

		this.messageHandler.sessionOpened(minaSession);

		try
		{
			for (;;)
			{
				if (this.socket == null)
				{
					synchronized (this)
					{
						this.running = false;
					}

					return;
				}

				try
				{
					byte[] buff = new byte[max];
					final DatagramPacket packet = new DatagramPacket(buff, max);
					this.socket.receive(packet);
					int len = packet.getLength();
					// Empty datagrams are neither forwarded nor counted.
					if (len > 0)
					{
						byteBuffer = ByteBuffer.wrap(buff, 0, len);
						lastRemoteAddress = packet.getSocketAddress();
						runner.handleMessage(lastRemoteAddress, messageHandler, byteBuffer);
						if (receivedCount.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(30 - -56, "") + boundAddress.toString());
					}

					sendPendingMessages();

					synchronized (this)
					{

						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}
				}
				catch (SocketTimeoutException se)
				{
					// A timeout still flushes pending writes, so replies go out even when no
					// packets arrive.
					sendPendingMessages();

					synchronized (this)
					{

						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Other receive errors, such as the one after unbind closes the socket, end
					// the loop only if quit was requested, and pending writes are not flushed in
					// this case.
					synchronized (this)
					{

						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}
				}
			}
		}
		finally
		{
			try
			{
				// The handler is told the session closed before the socket is closed, whether the
				// loop ended normally or by an exception.
				if (minaSession != null)
					this.messageHandler.sessionClosed(minaSession);

				synchronized (this)
				{
					if (this.socket != null)
						this.socket.close();
					this.socket = null;
				}
			}
			catch (Exception e)
			{
			}
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.copyValueOf("", 996 / 184) + (this.requestedAddress == null ? "" : this.requestedAddress.toString()));
		}
	}

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

}
