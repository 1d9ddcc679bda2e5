// Stands in for the write listeners of the changed mina-core build the server used: mina-core 1.1.7 keeps no
// listeners on a session and no write id or client id on a write request. The filter sits next to the socket,
// numbers each write request, tells the session's listeners when it is queued and when it has been written.
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class WriteListenerFilter extends IoFilterAdapter
{
	private static final String NAME = WriteListenerFilter.class.getName();

	private static long nextWriteId = 0;

	// write id, client id and size of each write request that has not been written yet
	private static final Map<IoFilter.WriteRequest, long[]> writeInfo = new HashMap<IoFilter.WriteRequest, long[]>();

	private final List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
	private final LinkedList<IoFilter.WriteRequest> pending = new LinkedList<IoFilter.WriteRequest>();

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		WriteListenerFilter filter;
		synchronized(session)
		{
			filter = (WriteListenerFilter)session.getAttribute(NAME);
			if (filter == null)
			{
				filter = new WriteListenerFilter();
				session.setAttribute(NAME, filter);
				session.getFilterChain().addFirst(NAME, filter);
			}
		}
		filter.listeners.add(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteListenerFilter filter = (WriteListenerFilter)session.getAttribute(NAME);
		if (filter != null)
			filter.listeners.clear();
	}

	// the id of the oldest write request of the session that has not been written, -1 when none is waiting
	public static long getFirstWriteRequestId(IoSession session)
	{
		WriteListenerFilter filter = (WriteListenerFilter)session.getAttribute(NAME);
		if (filter == null)
			return -1;
		synchronized(filter.pending)
		{
			return filter.pending.isEmpty() ? -1 : getWriteId(filter.pending.getFirst());
		}
	}

	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		synchronized(writeInfo)
		{
			long[] info = writeInfo.get(writeRequest);
			return info == null ? -1 : info[0];
		}
	}

	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		synchronized(writeInfo)
		{
			long[] info = writeInfo.get(writeRequest);
			return info == null ? -1 : (int)info[1];
		}
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		synchronized(writeInfo)
		{
			long[] info = writeInfo.get(writeRequest);
			if (info != null)
				info[1] = clientId;
		}
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		long size = message instanceof ByteBuffer ? ((ByteBuffer)message).remaining() : 0;
		synchronized(writeInfo)
		{
			writeInfo.put(writeRequest, new long[]{nextWriteId++, -1, size});
		}
		synchronized(pending)
		{
			pending.add(writeRequest);
		}
		for (IWriteListener listener : listeners)
			listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		IoFilter.WriteRequest writeRequest = null;
		synchronized(pending)
		{
			// requests are written in the order they were queued
			if (!pending.isEmpty() && pending.getFirst().getMessage() == message)
				writeRequest = pending.removeFirst();
		}
		if (writeRequest != null)
		{
			long size;
			synchronized(writeInfo)
			{
				size = writeInfo.get(writeRequest)[2];
			}
			for (IWriteListener listener : listeners)
			{
				listener.onWriteWriteRequest(writeRequest, size);
				listener.onCompleteWriteRequest(writeRequest);
			}
			synchronized(writeInfo)
			{
				writeInfo.remove(writeRequest);
			}
		}
		nextFilter.messageSent(session, message);
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		List<IoFilter.WriteRequest> unwritten;
		synchronized(pending)
		{
			unwritten = new ArrayList<IoFilter.WriteRequest>(pending);
			pending.clear();
		}
		synchronized(writeInfo)
		{
			for (IoFilter.WriteRequest writeRequest : unwritten)
				writeInfo.remove(writeRequest);
		}
		nextFilter.sessionClosed(session);
	}
}
