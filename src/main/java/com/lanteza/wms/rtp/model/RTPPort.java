/*
 * Binds one RTP track's UDP port pair through the stream's UDP transport and carries traffic both
 * ways: incoming datagrams arrive in handleMessage and go to the registered IRTPMessageHandler,
 * and sendResponse writes outgoing packets through the transport session that sessionOpened
 * stored. A track must be set before bind, getUDPTransport or sendResponse run, because they reach
 * the stream and virtual host through it. Each time bind runs, it reads the multicast interface,
 * the datagram config and the UDP-out blocking flag from the application, the virtual host and the
 * stream. The session field is shared with the transport callbacks and is guarded by the port's
 * monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler {
	private RTPTrack track = null;

	private String inIpAddress = Base64.copyValueOf("", 66 + 69);
	private String outIpAddress = Base64.copyValueOf("", 978 / 192);
	private int inPort = -1;
	private int outPort = -1;

	private IRTPMessageHandler handler = null;

	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;

	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection connection = null;
	/**
	 * Delivery mode fixed on the first send with an open session: 0 means not yet decided, 1 means
	 * the stream is played interleaved and nothing goes out over UDP, and -1 means packets are
	 * written to the UDP session.
	 */
	private int interleavedState = 0;

	/**
	 * Overwritten from the stream on every bind, so a value given to setBlockUDPOut before bind
	 * does not survive it.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast) {
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;

		this.outIpAddress = outIpAddress;
		this.outPort = outPort;

		this.multicast = multicast;

		// Both flags are computed once from the addresses given here and are not recomputed later.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack() {
		return track;
	}

	public void setTrack(RTPTrack track) {
		this.track = track;
	}

	/**
	 * The multicast flag picks which of the stream's transports is used, so bind and unbind must
	 * see the same flag to reach the same transport.
	 */
	public IUDPTransport getUDPTransport() {
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress() {
		return inIpAddress;
	}

	public String getOutIpAddress() {
		return outIpAddress;
	}

	public int getInPort() {
		return inPort;
	}

	public int getOutPort() {
		return outPort;
	}

	public void bind(int inOutType) {
		try {
			// Rebinding first releases the previous address so the port never holds two bindings.
			if (boundAddress != null) {
				unbind();
			}

			IUDPTransport listner = getUDPTransport();
			IVHost vhost = track.getVHost();
			listner.setRTPContext(vhost.getRTPContext());
			listner.setTimeToLive(ttl);

			// Stays null when the application has no such property or the lookup fails; the
			// failure is only logged, so binding goes on without a multicast interface.
			InetAddress inetAddress = null;
			try {
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null) {
					String s = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(383 / 58, ""), null);
					if (s != null) {
						inetAddress = InetAddress.getByName(s);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.getChars(48 + 95, "") + e.toString());
			}
			listner.setMulticastInterfaceAddress(inetAddress);

			// bind to port to allow for a connection
			RTPUDPDatagramConfig config = null;
			// Only the value 1 selects the incoming datagram config; every other value selects the
			// outgoing one.
			if (inOutType == 1) {
				config = vhost.getRTPDatagramConfigIncoming();
			} else {
				config = vhost.getRTPDatagramConfigOutgoing();
			}

			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null) {
				blockUDPOut = rtpStream.isBlockUDPOut();
			}

			// If anything above throws, the error is logged and boundAddress is left null, so a
			// later unbind does nothing.
			this.boundAddress = listner.bind(config, this, inIpAddress, inPort, outIpAddress, outPort, inOutType);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.copyValueOf("", -54 - -20) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind() {
		try {
			if (boundAddress != null) {
				IUDPTransport listner = getUDPTransport();
				listner.unbind(boundAddress);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.copyValueOf("", 1368 / 203) + e.toString());
		} finally {
			// Cleared even when the transport's unbind throws, so the port always counts as
			// unbound afterwards.
			boundAddress = null;
		}
	}

	public void shutdown() {
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler() {
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler) {
		this.handler = handler;
	}

	public void sendMessage(byte[] data, int offset, int len) {
		try {
			if (connection != null) {
				connection.sendMessage(data, offset, len);
			}
		} catch (Exception e) {
		}
	}

	public void sendResponse(byte[] data) {
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] data, int offset, int len) {
		sendResponse(data, offset, len, null);
	}

	/**
	 * With no open session the packet is dropped and only a debug message is logged; the delivery
	 * mode stays undecided until a session exists.
	 */
	public void sendResponse(byte[] data, int offset, int len, SocketAddress address) {
		synchronized (this) {
			if (session == null) {
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.copyValueOf("", 57 - 18));
			} else {
				if (interleavedState >= 0) {
					if (interleavedState == 0) {
						RTPStream rtpStream = track.getRTPStream();
						// Example: a stream in play mode that forces RTSP interleaving moves to
						// state 1, and this call and every later one skip the UDP write; any other
						// stream moves to -1.
						if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved()) {
							interleavedState = 1;
						} else {
							interleavedState = -1;
							
							if (blockUDPOut) {
								WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.copyValueOf("", 23*29));
							}
						}
					}
				}
				// interleaved streams are not written over UDP
				if (interleavedState < 0) {
					// In state -1 the write happens only when blockUDPOut is false; a write
					// failure is logged and the packet is lost.
					try {
						if (!blockUDPOut || interleavedState >= 0) 
							session.write(data, offset, len, address);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.getChars(9 * 49, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Managed delivery attributes are set only when both the delay and the count are positive, the
	 * session is a MINA session and the stream has an application instance.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session) {
		this.session = session;

		if (track != null) {
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null) {
				int deliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int deliveryCount = rtpStream.getUDPManagedDeliveryCount();

				if (deliveryDelay > 0 && deliveryCount > 0) {
					if (session instanceof RTPUDPTransportMinaSession) {
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null) {
							WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.getChars(1221 / 200, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + FileChunk.getChars(996 / 175, "")
									+ deliveryCount + FileChunk.getChars(-47 - 61, "") + deliveryDelay);
							RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession) session;
							// The delay and count are stored on the underlying MINA session as
							// Integer attributes.
							transportSession.session.setAttribute(FileChunk.getChars(-27 - -51, ""), new Integer(deliveryDelay));
							transportSession.session.setAttribute(FileChunk.getChars(28 - 4, ""), new Integer(deliveryCount));
						}
					}
				}
			}
		}
	}

	/**
	 * Clearing the session makes later sendResponse calls drop their packets until a new session
	 * opens.
	 */
	public synchronized void sessionClosed(IUDPTransportSession session) {
		this.session = null;
	}

	/**
	 * Messages are assumed to be MINA ByteBuffers; anything else fails the cast, and the error is
	 * logged.
	 */
	public void handleMessage(SocketAddress address, Object message) {
		try {
			ByteBuffer ioBuffer = (ByteBuffer) message;
			if (this.handler != null) {
				// The handler gets the buffer's backing array from index 0 up to the buffer's
				// limit.
				byte[] data = ioBuffer.array();
				this.handler.handleMessage(address, data, 0, ioBuffer.limit());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.copyValueOf("", 147 / 35) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast() {
		return inMulticast;
	}

	public boolean isOutMulticast() {
		return outMulticast;
	}

	public boolean isMulticast() {
		return multicast;
	}

	public int getTTL() {
		return this.ttl;
	}

	public void setTTL(int ttl) {
		this.ttl = ttl;
	}

	public int getAddressCount() {
		return addressCount;
	}

	public void setAddressCount(int addressCount) {
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}
}
