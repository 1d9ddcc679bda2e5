/*
 * Holds one session's event queue and drains it on an executor, so that handler calls for that
 * session run one at a time and in arrival order. addEvent appends under a lock and submits this
 * object to the executor only when no drain is already pending. run takes events until the queue
 * is empty and then clears the pending flag. setProtocol decides, through isThreaded, whether
 * callers route events here at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;

	/**
	 * True from the moment run is submitted until a drain finds the queue empty; it is guarded by
	 * lock, so each session has at most one drain pending or running.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Stays 0, reported as unknown, until setProtocol is called.
	 */
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();	
	
	// Only these protocol types have their events processed on the executor
	public boolean isThreaded()
	{
		return protocol == 1 || protocol == 16 || protocol == 17;
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;		
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
	public void addEvent(int event, Object message, IdleStatus status, Throwable cause)
	{
		boolean skipEvent = false;
		synchronized(lock)
		{
			// Add only one idle event at a time
			if (event == 5 && events.size() > 0)
			{
				if (events.getLast().getType() == 5)
					skipEvent = true;
			}
			
			if (!skipEvent)
			{
				ServerHandlerEvent serverHandlerEvent = new ServerHandlerEvent(event, message, status, cause);
				events.add(serverHandlerEvent);
				
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run()
	{
		while(true)
		{
			ServerHandlerEvent e = null;
			
			synchronized(lock)
			{
				// Polling and clearing the flag share one lock with addEvent, so a racing event is
				// either taken by this loop or sees the flag cleared and schedules a new drain.
				e = events.poll();
				
				if (e == null)
				{
					scheduled = false;
					break;
				}
			}
			
			try
			{
				switch (e.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, e.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, e.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, e.getCause());
						break;
				}
			}
			catch (Exception ex)
			{
				// Handler exceptions are logged at debug level and the loop goes on, so one
				// failing call does not drop the events queued after it.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.copyValueOf("", 1454 / 222)+ex.toString());
			}
		}
	}	
}
