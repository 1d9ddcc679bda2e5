/*
 * Adapts MINA I/O events to an IUDPMessageHandler: an opened session is wrapped in an
 * RTPUDPTransportMinaSession stored as a session attribute, and each received message is forwarded
 * with the sender address when the session is a BroadcastIoSession. The handler reference, current
 * session, open flag and session list are guarded by one lock object; the handler is copied out
 * under it and called outside it. Once unbind or sessionClosed clears the open flag, any session
 * created later is handed to the context's transport manager to be killed. After unbind, messages
 * are dropped because the handler is null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{

	public static final String TRANSPORTSESSION = "";
	private IUDPMessageHandler messageHandler = null;
	/**
	 * The received count grows only for messages passed to a handler; the sent count grows only
	 * through incSentPacketCount.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress localAddress = null; // bound address
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and is never set back to true here, so after a close or unbind no new session
	 * becomes current.
	 */
	private boolean open = true;
	private RTPContext context = null;
	/**
	 * Every created session is tracked, including ones marked for killing, until sessionClosed
	 * removes it.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();

		synchronized (lock)
		{
			this.messageHandler = handler;
		}

		this.localAddress = localAddress;
		this.context = context;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 79 + 74) + handler);
	}
	
	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession session = null;

		synchronized (lock)
		{
			session = this.session;
		}

		return session;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		boolean kill = false;

		synchronized (lock)
		{
			if (open)
			{
				// Only the latest session is kept as current; earlier ones stay only in the
				// session list.
				this.session = session;
			}
			else
				kill = true;
			
			sessions.add(session);

		}

		// The kill runs outside the lock; without a context, the unwanted session is only recorded
		// in the list.
		if (kill && context != null)
			context.getUDPTransportManager().killSession(session);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 33 * 15));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler handler = null;

		synchronized (lock)
		{
			handler = this.messageHandler;
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(80 + 56, "") + handler);

		// With no handler, e.g. after unbind, no wrapper is created and no open callback is made.
		if (handler != null)
		{
			RTPUDPTransportMinaSession minaSession = new RTPUDPTransportMinaSession();
			minaSession.init(session, this);
			session.setAttribute(Base64.copyValueOf("", 34 - 40), minaSession);

			handler.sessionOpened(minaSession);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(27 * 23, ""));

		IUDPMessageHandler handler = null;

		synchronized (lock)
		{
			handler = this.messageHandler;
			// Closing any session closes the handler to future sessions and drops the current one,
			// even if the closed session was an older one.
			this.open = false;
			this.session = null;
			sessions.remove(session);

		}

		if (handler != null)
		{
			// The wrapper attached at open time is looked up; if none is found, no close callback
			// is made.
			RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession) session.getAttribute(FileChunk.getChars(46 - 38, ""));
			if (minaSession != null)
				handler.sessionClosed(minaSession);
		}
	}

	public List<IoSession> getActiveSessions()
	{
		// A copy is returned so callers can iterate without holding the lock.
		List<IoSession> list=new ArrayList<IoSession>();

		synchronized (lock)
		{
			list.addAll(sessions);
		}

		return list;
	}

	public IoSession unbind()
	{
		IoSession session = null;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(96 - 22, ""));

		synchronized (lock)
		{
			// The current session is handed back for the caller to close, while the handler is
			// detached and future sessions are refused.
			session = this.session;
			this.messageHandler = null;
			this.open=false;
			this.session = null;
		}

		return session;
	}

	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler handler = null;

		synchronized (lock)
		{
			handler = this.messageHandler;
		}

		if (handler != null)
		{
			SocketAddress socketAddress = null;
			
			// Other session types give the handler a null sender.
			if (session instanceof BroadcastIoSession)
				socketAddress = ((BroadcastIoSession) session).getRemoteAddress();

			handler.handleMessage(socketAddress, message);
			
			// Only the first forwarded message is logged, with the local address and the sender.
			if(receivedCount.incrementAndGet()==1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(51 - -2, "") + localAddress + FileChunk.getChars(492 / 131, "") + (socketAddress==null?FileChunk.getChars(342 / 73, ""):socketAddress.toString()));
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, and only when debug logging was on at construction.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.copyValueOf("", 720 / 183) + cause.toString()+FileChunk.getChars(45 * 13, "")+(cause.getCause() != null ? cause.getCause().toString() : Base64.copyValueOf("", 100 + 3)));
	}

}
