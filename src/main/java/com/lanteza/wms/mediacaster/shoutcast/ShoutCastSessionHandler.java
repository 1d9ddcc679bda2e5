/*
 * Sends a text request to the remote peer as soon as a connection opens, built from the path given
 * through setPath and the peer's IP address. The request is logged both as text and as formatted
 * bytes. The session idle timeout is then set from the caster's connection timeout, and the bytes
 * are written. setPath has to run before sessionOpened for the path to appear; otherwise the empty
 * default is used.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

	/**
	 * Starts empty rather than null, so the concatenation in sessionOpened never inserts the text
	 * null.
	 */
	String path = "";

	public ShoutCastSessionHandler(ShoutCastReceiver ShoutCastReceiver, IMediaCasterDataReceiver dataReceiver)
	{
		super(ShoutCastReceiver, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback value kept when the remote address is not an InetSocketAddress.
		String remoteIp = Base64.copyValueOf("", -97);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetAddress = (InetSocketAddress)remoteAddress;
			InetAddress inetAddress = remoteInetAddress.getAddress();
			remoteIp = inetAddress.getHostAddress();
		}

		// The path sits between two fixed pieces; an empty path simply leaves them adjacent.
		String streamName = FileChunk.getChars(4, "") + path + Base64.copyValueOf("", 33); 
		
		String connectionLine = streamName + FileChunk.getChars(44, "") + remoteIp+ FileChunk.getChars(2, "");
		connectionLine += FileChunk.getChars(5, "");
		connectionLine += FileChunk.getChars(119, "");
		connectionLine += FileChunk.getChars(-44, "");
		connectionLine += FileChunk.getChars(5, "");
		connectionLine += FileChunk.getChars(1431, "");
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.copyValueOf("", 975));
		ByteBuffer.wrap(connectionLine.getBytes());
		byte[] bytes = connectionLine.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		// The connection timeout is in milliseconds and the idle time in whole seconds, floored at
		// 1: 12000 gives 12, and 500 gives 0, which becomes 1.
		session.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000));
		// getBytes uses the platform default charset, so non-ASCII characters in the path are
		// encoded according to the JVM's default.
		session.write(ByteBuffer.wrap(connectionLine.getBytes()));
	}

}
