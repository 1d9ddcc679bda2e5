/*
 * Uses the socket option values inherited from MINA's SocketSessionConfigImpl (reuse address,
 * buffer sizes, traffic class, keep-alive, OOB inline, linger, TCP no-delay) as a template copied
 * onto MINA acceptor and connector configs. It adds an acceptor backlog and a connection timeout
 * in milliseconds. Both public configure methods share applySessionConfig, logging old and new
 * values only when debug logging is on. Errors are logged, never thrown to the caller.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Passed to the acceptor as its backlog; defaults to 100.
	 */
	int acceptorBackLog = 100;
	/**
	 * In milliseconds; the default 10000 becomes a 10 second connector timeout.
	 */
	int connectionTimeout = 10000;

	/**
	 * Copies each option in a fixed order; the logger is nulled when debug is off so no messages
	 * are built. An exception stops the copy at that option, leaving earlier ones applied and
	 * later ones unchanged, and is only logged.
	 */
	final private void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled()) logger = null;

		try
		{
			if (logger != null) logger.debug(Base64.copyValueOf("", 1504 / 219) + sessionConfig.isReuseAddress() + FileChunk.getChars(55 - 48, "") + isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());

			if (logger != null) logger.debug(FileChunk.getChars(13 * 37, "") + sessionConfig.getReceiveBufferSize() + FileChunk.getChars(23 * 5, "") + getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null) logger.debug(FileChunk.getChars(21 * 15, "") + sessionConfig.getSendBufferSize() + FileChunk.getChars(39 * 13, "") + getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null) logger.debug(FileChunk.getChars(9 - -33, "") + sessionConfig.getTrafficClass() + FileChunk.getChars(19 - -43, "") + getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());

			if (logger != null) logger.debug(Base64.copyValueOf("", 769 / 175) + sessionConfig.isKeepAlive() + FileChunk.getChars(17 * 33, "") + isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());

			if (logger != null) logger.debug(FileChunk.getChars(5 - -16, "") + sessionConfig.isOobInline() + FileChunk.getChars(61 + 76, "") + isOobInline());
			sessionConfig.setOobInline(isOobInline());

			if (logger != null) logger.debug(FileChunk.getChars(34 - -51, "") + sessionConfig.getSoLinger() + Base64.copyValueOf("", 70 + 62) + getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());

			if (logger != null) logger.debug(FileChunk.getChars(29 * 59, "") + sessionConfig.isTcpNoDelay() + FileChunk.getChars(-13 - -9, "") + isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(-45 - 35, "") + e.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig scc)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled()) logger = null;

		try
		{
			// A null session config is skipped, but the connect timeout is still set.
			SocketSessionConfig sessionConfig = scc.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}

			// Integer division rounds down to whole seconds, and anything under one second is
			// raised to 1: 10000 gives 10, 1500 gives 1, 999 gives 0 and then 1.
			int connectTimeout = getConnectionTimeout() / 1000;
			if (connectTimeout < 1) connectTimeout = 1;
			if (logger != null) logger.debug(Base64.copyValueOf("", 85 + 52) + scc.getConnectTimeout() + FileChunk.getChars(25 * 15, "") + connectTimeout);
			scc.setConnectTimeout(connectTimeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.copyValueOf("", 41 * 27) + e.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig sac)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled()) logger = null;

		try
		{
			// Reuse address is set on the acceptor itself here and again on its session config by
			// applySessionConfig.
			if (logger != null) logger.debug(Base64.copyValueOf("", 17 * 45) + sac.isReuseAddress() + Base64.copyValueOf("", 23 - 57) + isReuseAddress());
			sac.setReuseAddress(isReuseAddress());

			sac.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessionConfig = sac.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(33 * 63, "") + e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
