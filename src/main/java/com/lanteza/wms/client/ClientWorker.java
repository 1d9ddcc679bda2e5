/*
 * Drains a client's queued RTMP data on a pool thread. run records its thread, then repeatedly
 * takes the next queued request under its own lock and hands the bytes to processNextReq. It stops
 * when the queue is empty or running has been cleared, so running must already be true when run
 * starts or the loop ends at once.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// works off the RTMP bytes a client queued, on a pool thread
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	// the thread working now, null while waiting for one
	public synchronized Thread getThread()
	{
		return thread;
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData;
				// taken and stopped under the lock the client queues under
				synchronized (this)
				{
					// A cleared running flag counts as an empty queue, so setRunning(false) from
					// another thread stops the worker before its next item, not in the middle of
					// one.
					requestData = running ? client.getNextRequestData() : null;
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				ByteBuffer buffer = requestData.getByteBuffer();
				processNextReq(client.getVHost(), client, buffer, buffer.position(), buffer.remaining());
			}
		}
		catch (Exception e)
		{
			// An exception ends this run; whatever is still queued waits for the next one.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
		}
		finally
		{
			// Always reset, so isRunning and getThread report idle even after a failure.
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	// decodes the RTMP chunks of the body and runs the function calls they hold
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int bodyOffset, int bodyLen)
	{
		List requests = new ArrayList();
		// The decode step fills the list with function calls, which are executed only after the
		// whole body has been decoded.
		RequestProcessData.processNextRequest(vhost, client, body, bodyOffset, bodyLen, requests);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, requests);
		client.touch();
	}
}
