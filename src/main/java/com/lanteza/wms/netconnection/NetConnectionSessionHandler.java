/*
 * Bridges MINA session events for one net connection to the application instance and its vhost. A
 * new session gets a session-info attribute and the connection as a second attribute, and is
 * registered with the vhost. Opening, each received message and each idle event go through
 * serviceAndRespond, which runs NetConnectionAdapter.service, writes any response, notifies the
 * vhost once per session, and closes the session when the response asks for it. messageReceived
 * and sessionIdle share an in-handler counter and a message queue in the session info, guarded by
 * this handler's lock, so one caller at a time handles the session and drains what the others
 * queue.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter {
	/**
	 * Every callback uses this connection for the app instance, vhost and idle handler, so one
	 * handler instance serves all sessions of the connection.
	 */
	private INetConnection netConnection = null;
	/**
	 * Cached once at construction and passed to every RtmpResponseMessage this handler builds.
	 */
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection netConnection) {
		this.netConnection = netConnection;

		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 78 - 52));

		// Requires the connection to already have an app instance and vhost; a null at either step
		// throws here.
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}

	/**
	 * Reads the session info that sessionCreated attached; callers cast without a null check, so
	 * the attribute must be present.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session) {
		return (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(110 + 110, ""));
	}

	public void sessionCreated(IoSession session) {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(21 * 43, ""));

		// Session info and connection are attached before the vhost sees the session, so later
		// callbacks can read them.
		session.setAttribute(Base64.copyValueOf("", 10 - -10), new RtmpSessionInfo(false, FileChunk.getChars(45 * 23, "")));
		session.setAttribute(FileChunk.getChars(76 - 27, ""), netConnection);

		((VHost) netConnection.getAppInstance().getVHost()).addSession(session);
	}

	/**
	 * Deregisters from the vhost and tells the idle handler, if any; the session info is not
	 * changed here.
	 */
	public void sessionClosed(IoSession session) {
		((VHost) netConnection.getAppInstance().getVHost()).removeSession(session);

		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null) {
			idleHandler.onSessionClosed(netConnection, session);
		}
	}

	public void sessionOpened(IoSession session) {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(31 - 18, ""));

		String ipAddress = FileChunk.getChars(125 + 86, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress) {
			// InetAddress.toString gives the host-name/literal form, which replaces the default
			// address string only for socket-based remote addresses.
			ipAddress = ((InetSocketAddress) socketAddress).getAddress().toString().replace("", "");
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(500 / 78, ""));
		// Protocol 1 makes serviceAndRespond write the raw response body rather than the response
		// object.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);

		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
		// A null request services the connection open itself; any response is written straight
		// away.
		serviceAndRespond(session, sessionInfo, null, rtmpResponse);

		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null) {
			idleHandler.onSessionOpened(netConnection, session);
		}
	}

	/**
	 * Casts the queued or received object to a request; anything that is not a RtmpRequestMessage
	 * throws ClassCastException here.
	 */
	private final void processRequest(IoSession session, Object message) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 57 * 7));
		RtmpRequestMessage rtmpRequest = (RtmpRequestMessage) message;
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
		serviceAndRespond(session, sessionInfo, rtmpRequest, rtmpResponse);
	}

	/**
	 * Synthesizes an idle request so the adapter sees idle events through the same service path as
	 * client messages.
	 */
	private final void processIdle(IoSession session) {
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null) {
			idleHandler.onIdle(netConnection, session);
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", -4 - -37));
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);
		rtmpRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
		// Elapsed milliseconds since MINA last read from the session, e.g. now 10000 and last read
		// 7500 gives 2500.
		rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		serviceAndRespond(session, sessionInfo, rtmpRequest, rtmpResponse);
	}

	/**
	 * An idle event is queued as null when another call is already handling this session, so it
	 * runs in order with pending messages.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		Object queueMessage = null;
		synchronized (this) {
			// A positive counter means another thread is inside the drain loop for this session;
			// that thread will pick up the queued entry.
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(null);
				return;
			}

			sessionInfo.incInHandler();
		}

		// The drain loop handles the current entry (null means idle), then under the lock takes
		// the next queued entry until the queue is empty.
		while (true) {
			if (queueMessage == null)
				processIdle(session);
			else
				processRequest(session, queueMessage);

			synchronized (this) {
				// Records whether the entry just handled was an idle event, to decide whether a
				// following idle entry is handled.
				boolean wasNull = queueMessage == null;
				if (!sessionInfo.isMessageQueueEmpty()) {
					queueMessage = sessionInfo.getFirstMessageQueue();
					// A message is always handled; an idle entry is handled only when the previous
					// entry was a message, so two idle events in a row end the loop.
					if (queueMessage != null || !wasNull)
						continue;

					// Releases the counter before leaving when an idle entry follows an idle one;
					// the break after the lock then ends the loop.
					sessionInfo.decInHandler();
				} else {
					sessionInfo.decInHandler();
					break;
				}
			}
			break;
		}
	}

	/**
	 * Example: with message B queued behind an idle entry while A arrives at an idle handler, A is
	 * handled, then idle, then B, and the counter drops back once the queue is empty.
	 */
	public void messageReceived(IoSession session, Object message) {
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		Object queueMessage = null;
		synchronized (this) {
			// Busy session: the message is queued for the thread already draining it and this call
			// returns at once.
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}

			sessionInfo.incInHandler();
			queueMessage = message;
		}

		while (true) {
			if (queueMessage == null)
				processIdle(session);
			else
				processRequest(session, queueMessage);

			synchronized (this) {
				boolean wasNull = queueMessage == null;
				if (!sessionInfo.isMessageQueueEmpty()) {
					queueMessage = sessionInfo.getFirstMessageQueue();
					if (queueMessage != null || !wasNull)
						continue;

					sessionInfo.decInHandler();
				} else {
					sessionInfo.decInHandler();
					break;
				}
			}
			break;
		}
	}

	/**
	 * Logs the error, marks the session info closed with client id -1 and closes the session, the
	 * same teardown as a close requested by a response.
	 */
	public void exceptionCaught(IoSession session, Throwable e) {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(109 - 24, "") + e.toString());

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(775 / 247, ""));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	/**
	 * The passed info drives protocol and close state; the open-notify flag is read from the info
	 * stored on the session.
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response) {
		RtmpSessionInfo currentSessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(netConnection, request, response);
		int requestProtocol = sessionInfo.getProtocol();
		if (response.getContentLength() > 0) {
			// Protocol 1 writes the body bytes without waiting; any other protocol writes the
			// whole response and blocks until the write completes.
			if (requestProtocol == 1)
				session.write(response.getBody());
			else
				session.write(response).join();
		}

		// Only the first serviced event per session notifies the vhost; the flag stops later
		// requests from notifying again.
		if (!currentSessionInfo.isDidNotifySessionOpen()) {
			((VHost) netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			currentSessionInfo.setDidNotifySessionOpen(true);
		}

		if (response.isDidClose()) {
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}
