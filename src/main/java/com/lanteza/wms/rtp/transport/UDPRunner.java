/*
 * Delivers received datagrams one at a time: handleMessage appends to a locked queue and puts this
 * runner on the executor only when no run is pending, and run takes messages from the front until
 * the queue is empty. The scheduled flag is read and written only under the queue lock, so at most
 * one run is working the queue and a handler never sees two messages at once. Without an executor,
 * each message is handled on the caller's thread and the queue is not used.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// hands received datagrams to a message handler on an executor, one at a time and in the order they arrived
public class UDPRunner implements Runnable
{
	class PendingMessage
	{
		SocketAddress address = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		PendingMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
		{
			this.address = address;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> pendingMessages = new LinkedList<PendingMessage>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;

		if (executor == null)
		{
			handler.handleMessage(address, message);
			return;
		}

		boolean schedule = false;
		synchronized(pendingMessages)
		{
			pendingMessages.add(new PendingMessage(address, handler, message));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			PendingMessage pendingMessage = null;
			synchronized(pendingMessages)
			{
				if (pendingMessages.isEmpty())
				{
					// Cleared while the lock is still held, so a message added right after this
					// check schedules a fresh run instead of waiting in the queue with nothing to
					// take it.
					scheduled = false;
					return;
				}
				pendingMessage = pendingMessages.removeFirst();
			}

			try
			{
				// A handler exception is logged and the loop goes on with the next message, so one
				// bad message doesn't stop the rest.
				pendingMessage.handler.handleMessage(pendingMessage.address, pendingMessage.message);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}
