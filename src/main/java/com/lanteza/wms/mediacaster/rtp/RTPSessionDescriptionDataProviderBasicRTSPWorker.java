/*
 * Drives the client side of an RTSP exchange that pulls a stream for a media caster. doConnect
 * opens the connection and onOpen sends the first request. Each reply is matched to its request by
 * CSeq in pendingRequests and moves handleRequestResponse to the next step: authentication
 * retries, fetching and parsing the session description, one per-track setup request at a time,
 * and finally the rebuilt description stored in sdpData. sessionStart then sends the request that
 * starts delivery. In interleaved mode it also maps channel numbers to track handlers, so
 * onMessage can split RTP/RTCP frames out of the same TCP stream. doIdle sends keepalives once a
 * description exists, and close releases UDP port pairs and sends a last request before closing
 * the socket.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Smallest capacity allocated for pendingBuffer in decodeMessage; a larger first read sizes
	 * the buffer to that read instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Command names that the constructor copies, lowercased, into rtspCommandNames.
	 */
	public static final String[] RTSP_COMMANDS = new String[] {
		FileChunk.getChars(35 * 37, ""),
		FileChunk.getChars(1099 / 225, ""),
		Base64.copyValueOf("", 73 + 38),
		FileChunk.getChars(-3 - -18, ""),
		FileChunk.getChars(111 - 18, ""),
		FileChunk.getChars(3 + 40, ""),
		FileChunk.getChars(31 * 3, ""),
		FileChunk.getChars(9 * 31, ""),
		Base64.copyValueOf("", -33 - 11),
		FileChunk.getChars(41 * 47, ""),
		FileChunk.getChars(55 + 58, ""),
	};

	/**
	 * Supplies the media caster properties read in the constructor and, through its VHost, the
	 * RTPContext used to acquire and release UDP port pairs.
	 */
	private IApplicationInstance appInstance = null;

	/**
	 * Rebuilt session description from updateSessionDescription; it stays null until every track
	 * has been set up, and sessionStart does nothing while it is null.
	 */
	private String sdpData = null;
	/**
	 * Raw description body from the server's reply, kept as received before it is split into
	 * per-track lines.
	 */
	private String sdpBody = null;

	/**
	 * URL exactly as passed to doConnect.
	 */
	private String requestedUrl = null;
	/**
	 * Target of the connection-level requests; doConnect sets it to the requested URL and, when
	 * stripUserInfo is on, cuts the credentials part out of it.
	 */
	private String targetUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	/**
	 * Network session returned by doConnect; onClose nulls it, which stops doIdle pings and makes
	 * close skip the final request.
	 */
	private IoSession session = null;
	/**
	 * Created with this worker and handed to the connect call, so connection events come back to
	 * onOpen, onMessage and onClose.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;

	/**
	 * Next CSeq to assign; each outgoing request takes the current value and then increments it,
	 * so values start at 1 and grow by one per request.
	 */
	private int cseq = 1;

	/**
	 * Bytes gathered by decodeMessage on the non-interleaved path; pendingOffset marks how much
	 * has been parsed and pendingLength how much is filled.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;

	/**
	 * Sent requests keyed by CSeq, so handleResponse can find which request a reply answers.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Track ids in the order they are set up; only sections that pass the audio/video filters are
	 * listed.
	 */
	private List<String> trackNames = new ArrayList<String>();
	/**
	 * Parsed description sections keyed by track id, including one entry holding the session-level
	 * lines, stored under a fixed key before the first media section.
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	/**
	 * Position in trackNames of the next track to set up; it only grows, so each listed track gets
	 * one setup request.
	 */
	private int trackIndex = 0;
	private String sessionId = null;
	/**
	 * Timeout reported with the session id; when positive, half of it becomes the keepalive
	 * interval.
	 */
	private int sessionTimeout = 0;
	/**
	 * Keepalive interval used when the server reports no session timeout; a property can replace
	 * it.
	 */
	private int defaultTimeout = 15000;

	private boolean excludeUnmatchedTracks = false;
	private boolean stripUserInfo = true;
	private String mediaCasterOptions = null;
	private int clientBandwidth = 0;

	/**
	 * First port of each UDP pair taken from the RTPContext; close hands each one back and empties
	 * the list.
	 */
	private List<Integer> allocatedPortPairs = new ArrayList<Integer>();

	private Set<String> rtspCommandNames = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * Time of the last keepalive; -1 keeps doIdle from pinging until updateSessionDescription sets
	 * it.
	 */
	private long lastPingTime = -1;
	/**
	 * Milliseconds between keepalives; replaced in updateSessionDescription from the session or
	 * default timeout.
	 */
	private int pingIntervalMs = 30 * 1000;
	/**
	 * Credentials part of the requested URI, or null when there is none; a 401 can only be
	 * answered when it is set.
	 */
	private String userInfo = null;

	/**
	 * When true and the server supplied a base URL, per-track and start requests are addressed
	 * relative to that base instead of targetUrl.
	 */
	private boolean useSessionBaseUrl = true;

	/**
	 * When true, user name and password are URL-decoded before they go into the digest.
	 */
	private boolean decodeAuthParams = true;

	// when set, digest auth uses the full request URI instead of only its path
	private boolean useFullUriForAuth = false;

	/**
	 * Tail of an interleaved read that did not yet hold a whole frame or message; it is put in
	 * front of the next buffer.
	 */
	private RtmpLeftover leftoverBuffer = null;
	/**
	 * Counts interleaved setups; setup number n asks for channels 2n and 2n+1.
	 */
	private int interleavedChannelCounter = 0;

	/**
	 * Session passed to sessionStart; used to look up tracks when building sender reports and
	 * cleared in close.
	 */
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler for that track's RTP or RTCP data; filled
	 * by sessionStart.
	 */
	private Map<Integer, TrackHolder> interleavedTrackMap = new HashMap<Integer, TrackHolder>();
	/**
	 * Messages found while the instance lock is held, delivered by onMessage after the lock is
	 * released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();

	/**
	 * Base URL taken from a header of the description reply; also the logging label of parsed
	 * replies.
	 */
	private String contentBaseUrl = null;

	private boolean debugLogging = false;

	/**
	 * Shared nonce count for digest answers; the first digest retry and every AuthInfo.getResponse
	 * call advance it.
	 */
	private int authNonceCounter = 1;

	/**
	 * When true, the credentials used to answer a challenge are kept in authInfo, so later
	 * requests carry an authorization header too.
	 */
	private boolean storeAuthInfo = true;
	private AuthInfo authInfo = null;

	/**
	 * Optional text added for audio or video sections that lack a certain attribute line; see
	 * updateSessionDescription.
	 */
	private String audioTrackOption = null;
	private String videoTrackOption = null;

	/**
	 * Either UDP or interleaved; decides how onMessage decodes input and what transport each setup
	 * request asks for.
	 */
	private int transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;

	private MediaCaster mediaCaster = null;

	/**
	 * Filters applied when description sections are turned into tracks to set up.
	 */
	private boolean includeAudioTracks = true;
	private boolean includeVideoTracks = true;

	/**
	 * True while one thread is draining queuedBuffers, so other callers only enqueue; this flag
	 * and the queue are guarded by bufferLock.
	 */
	private boolean messageInProgress = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();

	/**
	 * The caster's own transport mode applies first when it is an RTPMediaCaster, and a property
	 * can then force UDP or interleaved. Every other setting keeps its field default unless its
	 * property is present.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance)
	{
		this.provider = provider;
		this.appInstance = appInstance;

		mediaCaster = provider.getMediaCaster();

		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();

			if (props.containsKey(Base64.copyValueOf("", 78 + 82)))
			{
				if (props.getPropertyBoolean(Base64.copyValueOf("", 1111 / 193), false))
					transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE;
				else
					transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
			}

			defaultTimeout = props.getPropertyInt(Base64.copyValueOf("", 762 / 158), defaultTimeout);
			mediaCasterOptions = props.getPropertyStr(Base64.copyValueOf("", 592 / 169), mediaCasterOptions);
			clientBandwidth = props.getPropertyInt(Base64.copyValueOf("", 32 - -51), clientBandwidth);
			useSessionBaseUrl = props.getPropertyBoolean(FileChunk.getChars(78, ""), useSessionBaseUrl);
			excludeUnmatchedTracks = props.getPropertyBoolean(FileChunk.getChars(104 + 62, ""), excludeUnmatchedTracks);
			debugLogging = props.getPropertyBoolean(FileChunk.getChars(310 + -145, ""), debugLogging);

			decodeAuthParams = props.getPropertyBoolean(FileChunk.getChars(328 / 61, ""), decodeAuthParams);
			stripUserInfo = props.getPropertyBoolean(FileChunk.getChars(-61 - -43, ""), stripUserInfo);

			useFullUriForAuth = props.getPropertyBoolean(Base64.copyValueOf("", 802 / 219), useFullUriForAuth);

			includeAudioTracks = props.getPropertyBoolean(FileChunk.getChars(207 / 46, ""), includeAudioTracks);
			includeVideoTracks = props.getPropertyBoolean(FileChunk.getChars(96 - 28, ""), includeVideoTracks);

			storeAuthInfo = props.getPropertyBoolean(FileChunk.getChars(4 + 54, ""), storeAuthInfo);

			clientBandwidth = props.getPropertyInt(FileChunk.getChars(77 + 70, ""), clientBandwidth);

			audioTrackOption = props.getPropertyStr(Base64.copyValueOf("", 52 - -63), audioTrackOption);
			videoTrackOption = props.getPropertyStr(Base64.copyValueOf("", 59 * 59), videoTrackOption);
		}

		// A logger with debug enabled turns debugLogging on whatever the property says.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			debugLogging = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
		{
			rtspCommandNames.add(RTSP_COMMANDS[i].toLowerCase());
		}
	}

	/**
	 * Writes at debug level when it is enabled and otherwise at info, so messages gated by
	 * debugLogging still show when only the property turned it on.
	 */
	public void logDebug(String s)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}

	public void logDebug(WMSLogger logger, String s)
	{
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}

	/**
	 * Keepalive sent by doIdle. It goes into pendingRequests like any other request, so its reply
	 * is matched and consumed by handleResponse. Failures are logged and swallowed.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

			req.setCommand(Base64.copyValueOf("", 55 * 53));
			req.setTarget(targetUrl);
			req.setCSeq(cseq);

			// Stored credentials are recomputed for this command and target, which advances the
			// digest nonce count.
			if (authInfo != null)
				req.addHeader(FileChunk.getChars(127 + 16, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));

			if (this.sessionId != null)
				req.addHeader(Base64.copyValueOf("", -1 - -61), this.sessionId);

			this.pendingRequests.put(new Integer(cseq), req);
			cseq++;

			provider.rtspMessageHook(req);

			byte[] msg = req.getMessage();

			if (debugLogging)
				logDebug(FileChunk.getChars(49 - -26, "") + req.getCommand());

			// Uses the session field; doIdle only calls this while that field is non-null.
			session.write(ByteBuffer.wrap(msg));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-30 - -55, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Connection is up: credentials from an earlier connection are dropped and the first request
	 * is sent. It is flagged as initial so that its reply triggers the next request in
	 * handleRequestResponse.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				this.authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

				req.setCommand(FileChunk.getChars(21 * 23, ""));
				req.setTarget(targetUrl);
				req.setCSeq(cseq);
				req.addHeader(FileChunk.getChars(62 - -26, ""), "");
				req.setInitialReq(true);
				this.pendingRequests.put(new Integer(cseq), req);
				cseq++;

				this.provider.rtspMessageHook(req);

				byte[] msg = req.getMessage();

				if (debugLogging)
					logDebug(FileChunk.getChars(26 - 63, "") + req.getCommand() + "" + targetUrl + "\n" + req.toString());

				session.write(ByteBuffer.wrap(msg));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(3 * 29, "") + e.toString());
			e.printStackTrace();
		}

		// Registration happens even when building or writing the request failed; onClose removes
		// it under the same targetUrl.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * Clearing the field under the lock stops doIdle and close from writing to a closed
	 * connection.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(564 / 81, ""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Only one thread decodes at a time. A caller that finds a drain in progress leaves its buffer
	 * in the queue and returns, and the draining thread loops until the queue is empty, so buffers
	 * are decoded in arrival order.
	 */
	public void onMessage(IoSession session, ByteBuffer incomingBuffer)
	{
		// queue incoming buffers and let one caller work through the queue
		ByteBuffer buffer = null;
		synchronized (bufferLock)
		{
			queuedBuffers.add(incomingBuffer);
			if (!messageInProgress)
			{
				buffer = queuedBuffers.remove(0);
				messageInProgress = true;
			}
			else
				return;
		}

		do
		{
			// Decoding runs under the instance lock, so it cannot interleave with requests sent by
			// doIdle, close or sessionStart.
			if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
			{
				synchronized (this)
				{
					this.decodeMessageInterleaved(session, buffer);
				}

				// call the message handlers now that we've released the lock.
				Iterator<PenndingInterleaveMessage> iterator = pendingInterleaveMessages.iterator();
				// Entries are delivered after the lock is dropped, so track handlers never run
				// while this worker is locked; each handler gets null as its first argument.
				while (iterator.hasNext())
				{
					PenndingInterleaveMessage pendingMsg = iterator.next();
					pendingMsg.handler.handleMessage(null, pendingMsg.data, pendingMsg.offset, pendingMsg.length);
				}
				pendingInterleaveMessages.clear();
			}
			else
			{
				synchronized (this)
				{
					this.decodeMessage(session, buffer);
				}
			}

			// need to check if there is another buffer we need to process
			synchronized (bufferLock)
			{
				// Checked under bufferLock, so a buffer queued during decoding is either taken
				// here or finds messageInProgress cleared and starts its own drain.
				if (queuedBuffers.size() > 0)
				{
					buffer = queuedBuffers.remove(0);
				}
				else
				{
					messageInProgress = false;
					break;
				}
			}
		}
		while (true);

	}

	/**
	 * One frame or generated packet waiting for delivery; data is shared rather than copied, so
	 * offset and length point into the array it came from.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	// interleaved version of decodeMessage
	public void decodeMessageInterleaved(IoSession session, ByteBuffer byteBuffer)
	{
		// Splits a TCP byte stream that mixes binary frames and text replies. A frame starts with
		// byte 0x24 and has a 4-byte header: the channel in the second byte and a big-endian
		// 16-bit payload length in the next two. Anything else is parsed as a reply, whose header
		// and body lengths come from quickParseHeader. An incomplete tail is saved in
		// leftoverBuffer for the next call.
		byte[] buffer = byteBuffer.array();
		int bufferLen = byteBuffer.limit();
		int leftover = 0;

		// Example: a 3-byte leftover and a 100-byte read give a 103-byte array with the leftover
		// first, so a frame split across reads is put back together.
		if (leftoverBuffer != null)
		{
			RtmpLeftover tmp = leftoverBuffer;
			leftoverBuffer = null;

			byte[] newbuffer = new byte[bufferLen + tmp.len];
			System.arraycopy(tmp.buffer, tmp.offset, newbuffer, 0, tmp.len);
			System.arraycopy(buffer, 0, newbuffer, tmp.len, bufferLen);

			buffer = newbuffer;
			bufferLen = buffer.length;
		}

		// leftover is the read position in buffer, not a remainder; the loop ends when it reaches
		// bufferLen or when the next piece is incomplete.
		do
		{
			// check to see if this is an RTP packet
			if (buffer[leftover] == (byte) 0x24)
			{
				// verify that we have enough data for an interleaved RTP packet
				if (bufferLen - leftover < 4)
					break;

				// Example: header bytes 0x24 0x02 0x05 0xDC give channel 2 and rtpLen 1500, so
				// 1504 bytes must be present from this position.
				int rtpLen = ((buffer[leftover + 2] & 0xFF) << 8) + ((buffer[leftover + 3] & 0xFF));

				if (bufferLen - leftover < rtpLen + 4)
					break;

				int inPort = (buffer[leftover + 1] & 0xFF);

				// get track for this port
				TrackHolder trackHolder = this.interleavedTrackMap.get(new Integer(inPort));
				// Frames on channels that sessionStart did not map are skipped by moving past
				// them.
				if (trackHolder != null)
				{
					// handle RTP packet stored in the buffer
					PenndingInterleaveMessage pendingMsg = new PenndingInterleaveMessage();
					// The payload offset skips the 4-byte header. The array is not copied, which
					// works because a later leftover is copied into a new array rather than
					// reused.
					pendingMsg.data = buffer;
					pendingMsg.offset = leftover + 4;
					pendingMsg.length = rtpLen;
					pendingMsg.handler = trackHolder.messageHandler;
					pendingInterleaveMessages.add(pendingMsg);

					// Only the first frame seen on each channel is logged.
					if (trackHolder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.copyValueOf("", -47 - 22) + inPort);
						trackHolder.firstPacket = false;
					}
				}

				leftover += (rtpLen + 4);
			}
			else
			{
				// check for RTSP commands
				int[] outParts = RTSPRequestMessage.quickParseHeader(buffer, leftover, bufferLen - leftover);
				// null means the header is not complete yet. Otherwise outParts[0] and outParts[1]
				// are used as header and body lengths, and the whole message must be present
				// before it is parsed.
				if (outParts == null)
					break;

				if (bufferLen - leftover < outParts[0] + outParts[1])
					break;

				this.parseResponses(session, buffer, leftover, outParts[0] + outParts[1]);
				leftover += outParts[0] + outParts[1];
			}
		}
		while (leftover < bufferLen);

		// The unconsumed tail is copied so the next read continues from it.
		if (leftover < bufferLen)
		{
			byte[] newbuffer = new byte[bufferLen - leftover];
			System.arraycopy(buffer, leftover, newbuffer, 0, bufferLen - leftover);

			RtmpLeftover leftoverBuffer = new RtmpLeftover();
			leftoverBuffer.buffer = newbuffer;
			leftoverBuffer.offset = 0;
			leftoverBuffer.len = newbuffer.length;
			this.leftoverBuffer = leftoverBuffer;
		}

	}

	/**
	 * Non-interleaved input: bytes are added to pendingBuffer, and every complete reply from
	 * pendingOffset on is parsed; a partial reply waits for the next call. Exceptions are logged
	 * and the call returns.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer byteBuffer)
	{
		try
		{
			if (byteBuffer == null)
				return;

			int bufferLen = byteBuffer.remaining();

			// allocate temporary buffer
			if (pendingBuffer == null)
			{
				pendingOffset = 0;
				pendingLength = 0;
				// Example: a first read of 500 bytes allocates 2048; a first read of 3000
				// allocates 3000.
				pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, bufferLen)];
			}

			// expand pending buffer
			if (pendingLength + bufferLen > pendingBuffer.length)
			{
				byte[] tmpBuffer = new byte[pendingLength + bufferLen];
				System.arraycopy(pendingBuffer, 0, tmpBuffer, 0, pendingLength);
				pendingBuffer = tmpBuffer;
			}

			// copy current buffer
			byteBuffer.get(pendingBuffer, pendingLength, bufferLen);
			pendingLength += bufferLen;

			int lengthParsed = this.parseResponses(session, pendingBuffer, pendingOffset, pendingLength - pendingOffset);

			pendingOffset += lengthParsed;

			// Once everything received has been parsed, the buffer is dropped and the next read
			// starts fresh at offset 0.
			if (pendingOffset == pendingLength)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(89 + 52, "") + e.toString());
		}
	}

	/**
	 * Splits bufferLen bytes from offset into whole replies, then handles them in order, and
	 * returns how many bytes were consumed. A length of 0, or one longer than the data left, means
	 * the next message is incomplete, which ends the split. All messages are parsed before any is
	 * handled.
	 */
	private final int parseResponses(IoSession session, byte[] buffer, int offset, int bufferLen)
	{
		int len = 0;
		int lengthParsed = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> inResps = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{
			do
			{
				len = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, offset, bufferLen);

				if (len == 0 || len > bufferLen)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse inResp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Once the content base URL is known it labels log output from the parsed reply;
				// before that a fixed label is used.
				inResp.setLoggingContext(contentBaseUrl == null ? Base64.copyValueOf("", 83 + 21) : contentBaseUrl);
				inResp.parseMessage(buffer, offset, len);
				inResps.add(inResp);

				offset += len;
				bufferLen -= len;
				lengthParsed += len;
			}
			while (bufferLen != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(341 / 95, "") + e.toString());
		}

		try
		{
			Iterator<RTPSessionDescriptionDataProviderBasicRTSPResponse> inRespItr = inResps.iterator();

			while (inRespItr.hasNext())
			{
				handleResponse(session, inRespItr.next());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(7 - 49, "") + e.toString());
		}

		return lengthParsed;
	}

	/**
	 * Routes one parsed message. A message whose protocol matches the checked constant gets an
	 * immediate reply that echoes its CSeq. Any other message is matched to the pending request
	 * with the same CSeq and passed to handleRequestResponse.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse inResp)
	{
		try
		{
			int cseq = inResp.getCSeq();
			// A message without a usable CSeq cannot be matched, so it is logged and dropped.
			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", -14 - 57));
				return;
			}

			String respProtocol = inResp.getProtocol();

			WMSLogger respLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

			if (debugLogging)
				logDebug(respLogger, FileChunk.getChars(49 * 49, "") + inResp.toString());

			if (respProtocol.equalsIgnoreCase(FileChunk.getChars(116 + 2, "")))
			{
				// The first session id seen is kept; later ones are ignored.
				if (this.sessionId == null)
				{
					String sessionId = inResp.getSessionId();
					if (sessionId != null)
					{
						this.sessionId = sessionId;
						this.sessionTimeout = inResp.getSessionTimeout();
					}
				}

				// Reply to the incoming message: its command is the message's getResponse value,
				// with a fixed target and protocol and the session and auth headers. It reuses the
				// incoming CSeq, so it does not use up one of this worker's CSeq values.
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(inResp.getResponse());
				req.setTarget(FileChunk.getChars(49 - -54, ""));
				req.setProtocol(Base64.copyValueOf("", 33 * 61));
				if (this.sessionId != null)
					req.addHeader(FileChunk.getChars(68 - 66, ""), this.sessionId);

				if (this.authInfo != null)
					req.addHeader(FileChunk.getChars(52 + 110, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));

				req.setCSeq(inResp.getCSeq());

				this.provider.rtspMessageHook(req);

				if (debugLogging)
					logDebug(respLogger, FileChunk.getChars(153 / 35, "") + req.getCommand() + " " + req.getTarget() + " " + req.getProtocol() + Base64.copyValueOf("", -65 - 46) + inResp.getCSeq() + FileChunk.getChars(122 + 4, "") + sessionId);

				session.write(ByteBuffer.wrap(req.getMessage()));
			}
			else
			{
				// A reply whose CSeq is no longer pending is only logged.
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = this.pendingRequests.get(new Integer(cseq));

				if (req != null)
				{
					handleRequestResponse(session, req, inResp);

					// remove the pending requests with lower, consecutive cseq values
					int tmpCSeq = cseq;
					// Example: with 3, 4 and 5 pending, a reply to 5 removes 4 and 3 and stops at
					// the missing 2; entry 5 itself stays in the map but is marked handled.
					do
					{
						tmpCSeq--;

						if (this.pendingRequests.remove(new Integer(tmpCSeq)) == null)
							break;
					}
					while (true);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", -47 - 45) + cseq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 91 + 48) + e.toString());
		}
	}

	/**
	 * Acts on the reply to one of this worker's requests, choosing a branch by status and then by
	 * the request's command. Most branches send the next request, so the exchange only advances as
	 * replies arrive. The request is marked handled at the end, and any further reply to it is
	 * ignored.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse inResp)
	{
		try
		{
			if (debugLogging)
				logDebug(FileChunk.getChars(7 * 9, "") + req.getCommand() + FileChunk.getChars(4 + 84, "") + inResp.getHeader(FileChunk.getChars(7 - 38, "")) + FileChunk.getChars(454 / 98, "") + inResp.getStatus() + Base64.copyValueOf("", 35 - 27) + req.isHandled());

			{
				if (req.isHandled())
					return;

				int status = inResp.getStatus();

				// A session id can arrive on any reply; the first one seen is kept for later
				// requests.
				if (this.sessionId == null)
				{
					String sessionId = inResp.getSessionId();
					if (sessionId != null)
					{
						this.sessionId = sessionId;
						this.sessionTimeout = inResp.getSessionTimeout();
					}
				}

				RTPContext rtpContext = appInstance.getVHost().getRTPContext();

				// Authentication challenge: a retry is built from userInfo and the challenge
				// headers. A challenge to a request that was itself a retry only logs a warning,
				// which keeps retries from repeating without end.
				if (status == 401)
				{
					// auth

					// check to see if this is an auth response
					if (req.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 35 * 15) + status + FileChunk.getChars(82 - 56, ""));
					}
					else if (userInfo != null)
					{
						// userInfo is split at the separator into user name and password; with no
						// separator the whole value is the user name and the password stays empty.
						int coPos = userInfo.indexOf("");

						String username = userInfo;
						String password = "";

						if (coPos >= 0)
						{
							password = userInfo.substring(coPos + 1);
							username = userInfo.substring(0, coPos);
						}

						if (decodeAuthParams)
						{
							// URL-decode the user name and password used for the digest
							if (password != null)
								try
								{
									password = URLDecoder.decode(password, FileChunk.getChars(81 + 57, ""));
								}
								catch (Exception e)
								{
								}

							if (username != null)
								try
								{
									username = URLDecoder.decode(username, FileChunk.getChars(29 + 82, ""));
								}
								catch (Exception e)
								{
								}
						}

						// Among all challenge headers, one prefix selects the digest path and
						// another the alternative path. failAuthHeader ends up as the last header
						// seen and is used only in the warning.
						List<String> authTypes = inResp.getHeaderList(FileChunk.getChars(280 / 50, ""));

						String authHeader = null;
						String altAuthHeader = null;
						String failAuthHeader = null;

						Iterator<String> headerItr = authTypes.iterator();
						while (headerItr.hasNext())
						{
							String value = headerItr.next();
							if (value.toLowerCase().startsWith(Base64.copyValueOf("", -41 - 36)))
								authHeader = value;
							else if (value.toLowerCase().startsWith(Base64.copyValueOf("", 1028 / 155)))
								altAuthHeader = value;

							failAuthHeader = value;
						}

						if (authHeader != null)
						{
							// The parameters after the scheme prefix are parsed into a
							// name-to-value map.
							String authValuesStr = authHeader.substring(FileChunk.getChars(664 / 158, "").length());

							Map<String, String> authValues = AuthenticationUtils.parseAuthenticationValues(authValuesStr);

							String uri = null;
							String nc = null;
							String cnonce = null;
							String response = null;

							try
							{
								URI tmpRequestUrl = new URI(this.targetUrl);
								URI tmpUri = new URI(tmpRequestUrl.getScheme(), null, tmpRequestUrl.getHost(), tmpRequestUrl.getPort(), tmpRequestUrl.getPath(), tmpRequestUrl.getQuery(), tmpRequestUrl.getFragment());

								if (useFullUriForAuth)
									uri = tmpUri.toString();
								else
									uri = tmpRequestUrl.getPath();
							}
							catch (Exception e)
							{
							}

							String method = req.getCommand();
							String realm = authValues.get(Base64.copyValueOf("", 21 * 35));
							String nonce = authValues.get(FileChunk.getChars(-52 - 5, ""));

							String qop = authValues.get(Base64.copyValueOf("", 693 / 167));
							// A value for this key in the challenge replaces the URI computed
							// above.
							if (authValues.containsKey(Base64.copyValueOf("", 110 + 21)))
								uri = authValues.get(FileChunk.getChars(344 / 71, ""));

							// With a quality-of-protection value the answer also needs a client
							// nonce, here 16 random bytes hex-encoded, and a nonce count taken
							// from authNonceCounter.
							if (qop != null)
							{
								byte[] cnonceBytes = new byte[16];
								SecureRandom rand = new SecureRandom();
								rand.nextBytes(cnonceBytes);

								cnonce = BufferUtils.encodeHexString(cnonceBytes);

								nc = "" + authNonceCounter;
								while (nc.length() < 8)
									nc = "" + nc;

								authNonceCounter++;
							}

							// Stored so later requests on this connection compute their own digest
							// via getResponse; without it only this retry carries credentials.
							if (storeAuthInfo)
							{
								authInfo = new AuthInfo();
								authInfo.method = method;
								authInfo.uri = uri;
								authInfo.username = username;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nc = nc;
								authInfo.cnonce = cnonce;
							}

							response = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);

							String authValueStr = "";

							authValueStr += Base64.copyValueOf("", 924 / 145) + username + "";
							authValueStr += FileChunk.getChars(-60 - 31, "") + realm + "";
							authValueStr += Base64.copyValueOf("", 1227 / 183) + nonce + "";
							authValueStr += Base64.copyValueOf("", 90 + 63) + uri + "";

							if (qop != null)
							{
								authValueStr += Base64.copyValueOf("", 569 / 82) + qop + "";
								authValueStr += Base64.copyValueOf("", -19 - 33) + nc;
								authValueStr += FileChunk.getChars(487 / 71, "") + cnonce + "";
							}

							authValueStr += Base64.copyValueOf("", 1138 / 215) + response + "";

							// The challenged request is cloned and resent under a new CSeq,
							// flagged as an auth response so a second challenge is not answered
							// again.
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = req.clone();

							authReq.setCSeq(this.cseq);
							authReq.addHeader(Base64.copyValueOf("", 235 / 45), Base64.copyValueOf("", -52 - 34) + authValueStr);
							authReq.setAuthResponse(true);

							this.pendingRequests.put(new Integer(this.cseq), authReq);
							this.cseq++;

							this.provider.rtspMessageHook(authReq);

							if (debugLogging)
								logDebug(Base64.copyValueOf("", 127 - 84) + authReq.getCommand() + "\n" + authReq.toString());

							session.write(ByteBuffer.wrap(authReq.getMessage()));
						}
						else if (altAuthHeader != null)
						{
							// The alternative path encodes the raw userInfo, not the decoded
							// parts. It stores the complete header value as fixedResponse, so
							// later requests reuse it unchanged.
							String authValuesStr = altAuthHeader.substring(FileChunk.getChars(6 - -43, "").length());

							AuthenticationUtils.parseAuthenticationValues(authValuesStr);
							String encodedAuthValue = "" + " " + Base64.encodeBytes(this.userInfo.getBytes());

							if (storeAuthInfo)
							{
								authInfo = new AuthInfo();
								authInfo.fixedResponse = FileChunk.getChars(86 - 28, "") + encodedAuthValue;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = req.clone();

							authReq.setCSeq(this.cseq);
							authReq.addHeader(Base64.copyValueOf("", 7 * 57), Base64.copyValueOf("", 57 * 41) + encodedAuthValue);
							authReq.setAuthResponse(true);

							this.pendingRequests.put(new Integer(this.cseq), authReq);
							this.cseq++;

							this.provider.rtspMessageHook(authReq);

							if (debugLogging)
								logDebug(Base64.copyValueOf("", -47 - -4) + authReq.getCommand() + "\n" + authReq.toString());

							session.write(ByteBuffer.wrap(authReq.getMessage()));
						}
						else
						{
							// A challenge with neither supported scheme ends the exchange here.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 61 * 47) + status + FileChunk.getChars(49 * 49, "") + failAuthHeader);
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(99 - 80, "") + status + FileChunk.getChars(980 / 239, ""));
				}
				else if (req.getCommand().equals(FileChunk.getChars(23 * 49, "")))
				{
					// Only the reply to the opening request from onOpen leads on; it is answered
					// with the next request addressed to targetUrl.
					if (req.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest outReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						outReq.setCommand(Base64.copyValueOf("", 56 - 22));
						outReq.setTarget(targetUrl);
						outReq.setCSeq(this.cseq);

						if (this.authInfo != null)
							outReq.addHeader(FileChunk.getChars(35 * 49, ""), authInfo.getResponse(outReq.getCommand(), outReq.getTarget()));

						this.pendingRequests.put(new Integer(this.cseq), outReq);
						this.cseq++;

						this.provider.rtspMessageHook(outReq);

						if (debugLogging)
							logDebug(Base64.copyValueOf("", 49 * 19) + outReq.getCommand() + "\n" + outReq.toString());

						session.write(ByteBuffer.wrap(outReq.getMessage()));
					}
				}
				else if (req.getCommand().equals(Base64.copyValueOf("", 183 / 37)))
				{
					// This branch handles the reply that carries the session description; a
					// non-200 status only logs, and the exchange stops.
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 794 / 253) + status);
					}
					else
					{
						// remember the base url from the response
						String baseUrlStr = inResp.getHeader(FileChunk.getChars(88 - 18, ""));
						if (baseUrlStr != null)
							contentBaseUrl = baseUrlStr;

						// get SDP from the response message body
						this.sdpBody = inResp.getBodyAsString();
						// A reply without a body leaves the track lists untouched and sends
						// nothing.
						if (this.sdpBody != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);

							if (debugLogging)
								logDebug(logger, this.sdpBody);

							// Any earlier parse is discarded, so a repeated reply rebuilds the
							// track lists from scratch.
							trackNames.clear();
							tracksById.clear();

							// the first entry holds the session-level lines
							RTSPTrack currentTrack = new RTSPTrack();
							currentTrack.trackId = Base64.copyValueOf("", 59 - 57);
							tracksById.put(currentTrack.trackId, currentTrack);

							// track id is used as index into the container as well as Request-URI creation

							// normalize line separators before breaking into lines
							String tmpSDPBody = this.sdpBody;
							// Line breaks are unified before splitting; doubled separators produce
							// empty lines, which are still stored.
							tmpSDPBody = tmpSDPBody.replace(FileChunk.getChars(1 - -48, ""), "\n");
							tmpSDPBody = tmpSDPBody.replace("\r", "\n");

							String[] sdpLines = tmpSDPBody.split("\n");

							// isTrackFound decides whether connection data sets session defaults
							// or applies to the current track. sdpDstAddr, isMulticast and ttl
							// hold those defaults and are copied into each new track.
							boolean isTrackFound = false;
							String sdpDstAddr = null;
							int ttl = -1;
							boolean isMulticast = false;
							String currentMediaType = "";

							for (int i = 0; i < sdpLines.length; i++)
							{
								String line = sdpLines[i].trim();

								// does this line start a new track?
								if (line.startsWith(FileChunk.getChars(308 / 68, "")))
								{
									isTrackFound = true;

									currentTrack = new RTSPTrack();
									if (sdpDstAddr != null)
									{
										currentTrack.destination = sdpDstAddr;
										currentTrack.multicast = isMulticast;
									}

									if (ttl > 0)
										currentTrack.ttl = ttl;

									// The first field of the media line is the media type and the
									// second the port. A positive port P gives client ports P and
									// P+1, for example 5004 and 5005; a malformed port is ignored
									// and the track keeps 0.
									String[] mSplit = line.substring(2).split(FileChunk.getChars(39 * 55, ""));
									if (mSplit.length > 1)
									{
										try
										{
											currentMediaType = mSplit[0];

											String[] pSplit = mSplit[1].split("");
											int clientPort0 = Integer.parseInt(pSplit[0]);
											if (clientPort0 > 0)
											{
												currentTrack.clientPort = clientPort0;
												currentTrack.clientCPort = clientPort0 + 1;
											}
										}
										catch (Exception e)
										{
										}
									}
								}
								else if (line.startsWith(Base64.copyValueOf("", 8 - 22)))
								{
									// Connection line: the third field is the address, optionally
									// followed by a TTL after a separator. Before any media
									// section it sets the defaults; inside one it applies only to
									// the current track.
									String netTypeStr = line.substring(2).trim();
									if (netTypeStr.length() > 0)
									{
										String[] cSplit = netTypeStr.split(Base64.copyValueOf("", 256 / 69));
										if (cSplit.length >= 3)
										{
											String addressStr = cSplit[2].trim();

											String ttlStr = null;

											int slashPos = addressStr.indexOf("");
											if (slashPos >= 0)
											{
												ttlStr = addressStr.substring(slashPos + 1);
												addressStr = addressStr.substring(0, slashPos);
											}

											if (ttlStr != null)
											{
												int tmpTTL = -1;
												try
												{
													tmpTTL = Integer.parseInt(ttlStr);
												}
												catch (Exception e)
												{
												}

												// Only a positive TTL is kept.
												if (tmpTTL > 0)
												{
													if (!isTrackFound)
														ttl = tmpTTL;
													else
														currentTrack.ttl = tmpTTL;
												}
											}

											boolean destMulticast = NetworkUtils.isAddressMulticast(addressStr);
											if (!isTrackFound)
											{
												sdpDstAddr = addressStr;
												isMulticast = destMulticast;
											}
											else
											{
												currentTrack.destination = addressStr;
												currentTrack.multicast = destMulticast;
											}
										}
									}
								}
								else if (line.startsWith(Base64.copyValueOf("", 5 + 16)))
								{
									// Attribute that names the track: the text after the first
									// separator becomes its id, but only inside a media section
									// and only if the audio/video filters let it through.
									int colon = line.indexOf("");
									if (colon >= 0)
									{
										String arg = line.substring(colon + 1);

										if (isTrackFound)
										{
											boolean addTrack = true;

											boolean audioTypeTrack = false;
											boolean videoTypeTrack = false;

											if (currentMediaType.toLowerCase().indexOf(FileChunk.getChars(97 - 73, "")) >= 0)
												videoTypeTrack = true;
											else if (currentMediaType.toLowerCase().indexOf(Base64.copyValueOf("", 35 * 55)) >= 0)
												audioTypeTrack = true;

											if (audioTypeTrack)
											{
												// check to see if we are including audio tracks
												if (!this.includeAudioTracks)
													addTrack = false;
											}

											if (videoTypeTrack)
											{
												// check to see if we are including video tracks
												if (!this.includeVideoTracks)
													addTrack = false;
											}

											// Sections that are neither kind are kept unless
											// excludeUnmatchedTracks is set.
											if (!audioTypeTrack && !videoTypeTrack)
												addTrack = !this.excludeUnmatchedTracks;

											// A filtered-out section still collects its lines, but
											// it is not in trackNames, so it is never set up or
											// written into sdpData.
											if (addTrack)
											{
												trackNames.add(arg);

												currentTrack.trackId = arg;
												tracksById.put(currentTrack.trackId, currentTrack);
											}
										}
									}
								}

								// add this line to the current track 
								currentTrack.lines.add(line);
							}

							// This fallback applies only when a media section was seen; with none,
							// trackNames stays empty and no setup request is sent.
							if (trackNames.size() <= 0)
							{
								// no track was added: register the last media track under an empty id
								if (currentTrack != null && isTrackFound)
								{
									String trackName = "";
									trackNames.add(trackName);

									currentTrack.trackId = trackName;
									tracksById.put(currentTrack.trackId, currentTrack);
								}
							}

							if (debugLogging)
							{
								String dbgStr = "";
								Iterator<String> tracksItr = tracksById.keySet().iterator();
								while (tracksItr.hasNext())
								{
									if (dbgStr.length() > 0)
										dbgStr += "";
									String trackName = tracksItr.next();
									if (trackName.length() <= 0)
										trackName = FileChunk.getChars(12 - 29, "");
									dbgStr += trackName;
								}
								logDebug(FileChunk.getChars(31 * 37, "") + trackNames.size() + FileChunk.getChars(-7 - 9, "") + dbgStr + "");
							}

							// Starts the per-track chain with the first listed track; each later
							// track is requested from the reply to the previous one.
							if (trackNames.size() > trackIndex)
							{
								String trackName = trackNames.get(trackIndex);

								RTSPTrack track = tracksById.get(trackName);

								trackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest newReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								newReq.setCommand(Base64.copyValueOf("", 53 + 58));

								// A track id containing the checked marker becomes the whole
								// target. Otherwise it is joined to contentBaseUrl, or inserted
								// into targetUrl before the position found, with the rest of
								// targetUrl kept after it.
								if (trackName.indexOf(FileChunk.getChars(7 * 53, "")) >= 0)
									newReq.setTarget(trackName);
								else
								{
									if (this.useSessionBaseUrl && this.contentBaseUrl != null)
									{
										String reqTargetStr = this.contentBaseUrl + trackName;

										if (!this.contentBaseUrl.endsWith("") && !trackName.startsWith(""))
											reqTargetStr = this.contentBaseUrl + "" + trackName;

										newReq.setTarget(reqTargetStr);
									}
									else
									{
										int coPos = this.targetUrl.indexOf("");
										if (coPos >= 0)
										{
											String prefixStr = this.targetUrl.substring(0, coPos) + "" + trackName;
											String postfixStr = this.targetUrl.substring(coPos);

											newReq.setTarget(prefixStr + postfixStr);
										}
										else
											newReq.setTarget(this.targetUrl + "" + trackName);
									}
								}

								if (this.sessionId != null)
									newReq.addHeader(FileChunk.getChars(19 * 61, ""), this.sessionId);

								// Interleaved: asks for the channel pair 2n and 2n+1, so counter 0
								// gives 0 and 1 and counter 1 gives 2 and 3.
								if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
								{
									newReq.addHeader(FileChunk.getChars(77 + 120, ""), Base64.copyValueOf("", 1101 / 249) + ((this.interleavedChannelCounter << 1) + 0) + "" + ((this.interleavedChannelCounter << 1) + 1));
									this.interleavedChannelCounter++;
								}
								else
								{
									// allocate UDP port pair
									if (track.multicast)
									{
										// Multicast tracks reuse the destination, ports and TTL
										// read from the description instead of taking local ports.
										String transParamValueStr = FileChunk.getChars(-28 - 39, "") + track.destination + Base64.copyValueOf("", 1319 / 222) + track.clientPort + "" + track.clientCPort + (track.ttl > 0 ? Base64.copyValueOf("", 328 / 50) + track.ttl : "");

										newReq.addHeader(Base64.copyValueOf("", 19 * 43), transParamValueStr);
									}
									else
									{
										// Unicast UDP takes a fresh port pair from the shared
										// RTPContext, and recording it lets close release it.
										// Example: 6970 gives client ports 6970 and 6971.
										int udpRtpPort = rtpContext.acquireUDPPortPair();

										this.allocatedPortPairs.add(new Integer(udpRtpPort));

										String transParamValueStr = FileChunk.getChars(1096 / 229, "") + udpRtpPort + "" + (udpRtpPort + 1);
										newReq.addHeader(FileChunk.getChars(5 + 90, ""), transParamValueStr);
									}
								}

								if (clientBandwidth > 0)
									newReq.addHeader(FileChunk.getChars(81 - 57, ""), clientBandwidth + "");

								newReq.setCSeq(this.cseq);

								if (this.authInfo != null)
									newReq.addHeader(Base64.copyValueOf("", 15 * 59), this.authInfo.getResponse(newReq.getCommand(), newReq.getTarget()));

								// The track id on the request lets its reply find the matching
								// RTSPTrack.
								newReq.setTrackId(trackName);
								this.pendingRequests.put(new Integer(this.cseq), newReq);
								this.cseq++;

								this.provider.rtspMessageHook(newReq);

								if (debugLogging)
									logDebug(FileChunk.getChars(7 * 63, "") + newReq.getCommand() + "\n" + newReq.toString());

								session.write(ByteBuffer.wrap(newReq.getMessage()));
							}
						}
					}
				}
				else if (req.getCommand().equals(Base64.copyValueOf("", 416 / 107)))
				{
					// Reply to a per-track setup: the server's transport header is stored on the
					// track for RTSPTrack to parse later, then the next track is requested.
					String trackId = req.getTrackId();
					RTSPTrack currentTrack = tracksById.get(trackId);

					if (currentTrack != null)
						currentTrack.transport = inResp.getHeader(Base64.copyValueOf("", 118 - 96));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(177 / 38, "") + trackId);

					// When trackIndex reaches the end, every listed track is set up and the final
					// description is built.
					if (trackNames.size() > trackIndex)
					{
						String trackName = trackNames.get(trackIndex);

						RTSPTrack nextTrack = tracksById.get(trackName);

						trackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest newReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						newReq.setCommand(Base64.copyValueOf("", 704 / 105));

						if (trackName.indexOf(Base64.copyValueOf("", 55 - -26)) >= 0)
							newReq.setTarget(trackName);
						else
						{
							if (this.useSessionBaseUrl && this.contentBaseUrl != null)
							{
								String reqTargetStr = this.contentBaseUrl + trackName;

								if (!this.contentBaseUrl.endsWith("") && !trackName.startsWith(""))
									reqTargetStr = this.contentBaseUrl + "" + trackName;

								newReq.setTarget(reqTargetStr);
							}
							else
							{
								int coPos = this.targetUrl.indexOf("");
								if (coPos >= 0)
								{
									String prefixStr = this.targetUrl.substring(0, coPos) + "" + trackName;
									String postfixStr = this.targetUrl.substring(coPos);

									newReq.setTarget(prefixStr + postfixStr);
								}
								else
									newReq.setTarget(this.targetUrl + "" + trackName);
							}
						}

						// Same target and transport rules as the first setup request above.
						if (this.sessionId != null)
							newReq.addHeader(Base64.copyValueOf("", 84 + 45), this.sessionId);

						// allocate UDP port pair
						if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
						{
							// configure interleaved mode
							newReq.addHeader(FileChunk.getChars(-14 - -25, ""), FileChunk.getChars(599 / 117, "") + ((this.interleavedChannelCounter << 1) + 0) + "" + ((this.interleavedChannelCounter << 1) + 1));
							this.interleavedChannelCounter++;
						}
						else
						{
							if (nextTrack.multicast)
							{
								String transParamValueStr = Base64.copyValueOf("", 13 - 9) + nextTrack.destination + FileChunk.getChars(29 * 31, "") + nextTrack.clientPort + "" + nextTrack.clientCPort + (nextTrack.ttl > 0 ? Base64.copyValueOf("", -56 - 29) + nextTrack.ttl : "");

								newReq.addHeader(FileChunk.getChars(55 * 47, ""), transParamValueStr);
							}
							else
							{
								int udpRtpPort = rtpContext.acquireUDPPortPair();

								this.allocatedPortPairs.add(new Integer(udpRtpPort));

								String transParamValueStr = Base64.copyValueOf("", -36 - 56) + udpRtpPort + "" + (udpRtpPort + 1);
								newReq.addHeader(FileChunk.getChars(31 * 21, ""), transParamValueStr);
							}
						}

						if (clientBandwidth > 0)
							newReq.addHeader(FileChunk.getChars(-36 - -31, ""), clientBandwidth + "");

						newReq.setCSeq(this.cseq);

						if (this.authInfo != null)
							newReq.addHeader(Base64.copyValueOf("", -15 - 27), this.authInfo.getResponse(newReq.getCommand(), newReq.getTarget()));

						newReq.setTrackId(trackName);
						this.pendingRequests.put(new Integer(this.cseq), newReq);
						this.cseq++;

						this.provider.rtspMessageHook(newReq);

						byte[] newReqBytes = newReq.getMessage();

						session.write(ByteBuffer.wrap(newReqBytes));

						if (debugLogging)
							logDebug(FileChunk.getChars(1468 / 228, "") + newReq.getCommand() + "\n" + newReq.toString());
					}
					else
						updateSessionDescription();
				}
				else if (req.getCommand().equals(Base64.copyValueOf("", 965 / 167)))
				{
					// In interleaved mode, the reply to the start request may carry per-track
					// timing. Each entry becomes an RTCP sender report queued for that track's
					// RTCP handler, which onMessage calls after the lock is released. This needs
					// the rtpSession set by sessionStart.
					if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE && this.rtpSession != null)
					{
						RTPStream rtpStream = this.rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							String rtpInfoValue = inResp.getHeader(Base64.copyValueOf("", 353 / 55));
							if (rtpInfoValue != null)
							{
								String rtpInfoValueTrimmed = rtpInfoValue.trim();
								if (rtpInfoValueTrimmed.length() > 0)
								{
									long nowMs = System.currentTimeMillis();
									long ntpMs = RTCPUtils.toNtpTime(nowMs);

									// build a sender report for each listed track

									String[] rtpInfoSplit = rtpInfoValueTrimmed.split(FileChunk.getChars(-3 - -20, ""));

									for (int infoIdx = 0; infoIdx < rtpInfoSplit.length; infoIdx++)
									{
										String infoStr = rtpInfoSplit[infoIdx].trim();

										if (infoStr.length() > 0)
										{
											String uriStr = null;
											long rtpTime = -1;
											long wallClockTime = -1;
											long rtpSeq = -1;

											String[] infoValueStrSplit = infoStr.split(Base64.copyValueOf("", 33 * 45));

											for (int valueIdx = 0; valueIdx < infoValueStrSplit.length; valueIdx++)
											{
												String valueStr = infoValueStrSplit[valueIdx].trim();
												if (valueStr.length() > 0)
												{
													String valueNameStr = valueStr;
													String valueValueStr = null;
													int eqIndex = valueStr.indexOf("");
													if (eqIndex >= 0)
													{
														valueNameStr = valueStr.substring(0, eqIndex).trim();
														valueValueStr = valueStr.substring(eqIndex + 1).trim();
													}

													if (valueNameStr.equalsIgnoreCase(FileChunk.getChars(40 - 39, "")))
														uriStr = valueValueStr;
													else if (valueNameStr.equalsIgnoreCase(FileChunk.getChars(298 / 65, "")))
													{
														try
														{
															rtpTime = Long.parseLong(valueValueStr);
														}
														catch (Exception e)
														{
														}
													}
													else if (valueNameStr.equalsIgnoreCase(FileChunk.getChars(52 + 64, "")))
													{
														try
														{
															rtpSeq = Long.parseLong(valueValueStr);
														}
														catch (Exception e)
														{
														}
													}
												}
											}

											// An entry needs both a URI and a non-negative RTP
											// time to produce a report.
											if (uriStr != null && rtpTime >= 0)
											{
												// look up the track
												String uriStrEndName = uriStr;
												// The track is looked up by the last path segment of
												// the URI.
												int lastSlash = uriStr.lastIndexOf("");
												if (lastSlash >= 0)
													uriStrEndName = uriStr.substring(lastSlash + 1);

												RTPTrack trackInfo = rtpStream.getTrack(uriStrEndName);
												if (trackInfo != null)
												{
													// The report pairs the current wall clock, converted
													// by RTCPUtils.toNtpTime, with the server's RTP time
													// for that track.
													byte[] sendRtcpPacket = RTCPUtils.createSenderReport(trackInfo, ntpMs, rtpTime, 0, 0);
													if (sendRtcpPacket != null)
													{
														PenndingInterleaveMessage pendingMsg = new PenndingInterleaveMessage();
														pendingMsg.data = sendRtcpPacket;
														pendingMsg.offset = 0;
														pendingMsg.length = sendRtcpPacket.length;
														pendingMsg.handler = trackInfo.getRTCPMessageHandler();
														pendingInterleaveMessages.add(pendingMsg);

														WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.copyValueOf("", -22 - 36) + uriStrEndName);

														rtpStream.setResyncAudioVideoOnSR(false);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (req.getCommand().equals(FileChunk.getChars(52 - -32, "")))
				{
					// The reply to this command closes the connection, which leads to onClose.
					session.close();
				}

				// Reached after every branch unless an exception is thrown; a repeated reply to
				// this request is then ignored.
				req.setHandled(true);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(97 - 18, "") + e.toString());
		}
	}

	/**
	 * Builds sdpData from the parsed sections. It starts with the session-level lines minus those
	 * with one prefix, then an extra line carrying mediaCasterOptions, then each set-up track's
	 * lines with media lines rewritten to the granted ports. It also sets the keepalive schedule,
	 * which is what lets doIdle start pinging.
	 */
	private final void updateSessionDescription()
	{
		try
		{
			String sdpDataStr = "";
			// The session-level entry stored under its fixed key during parsing.
			RTSPTrack firstTrack = tracksById.get(FileChunk.getChars(17 * 59, ""));
			if (firstTrack != null)
			{
				Iterator<String> lineItr = firstTrack.lines.iterator();

				while (lineItr.hasNext())
				{
					String line = lineItr.next();

					if (line.startsWith(Base64.copyValueOf("", 21 * 53)))
						continue;

					sdpDataStr += line + Base64.copyValueOf("", -56 - 62);
				}
			}

			if (mediaCasterOptions != null)
			{
				sdpDataStr += FileChunk.getChars(49 - -6, "") + mediaCasterOptions + FileChunk.getChars(114 - 8, "");
			}

			Iterator<String> trackItr = trackNames.iterator();

			while (trackItr.hasNext())
			{
				String trackName = trackItr.next();

				RTSPTrack track = tracksById.get(trackName);
				if (track != null)
				{
					boolean hasTransport = false;
					int interleaveChannel = -1;
					String mediaKindStr = null;

					Iterator<String> lineItr = track.lines.iterator();
					while (lineItr.hasNext())
					{
						String line = lineItr.next();
						String sdpTransportInfo = line;
						String sdpSSRCTransportInfo = null;
						String sdpClientPortInfo = null;
						String sdpDestinationInfo = null;

						// A line with this prefix sets hasTransport, which suppresses the option
						// line added further down.
						if (line.startsWith(FileChunk.getChars(11 * 51, "")))
							hasTransport = true;
						else if (line.startsWith(FileChunk.getChars(7 * 35, "")))
						{
							// Media line rewrite: the port field becomes the granted client port,
							// or 0 when interleaved. The first field gives mediaKindStr, and a
							// numeric fourth field is kept as interleaveChannel. Fields are joined
							// back with single spaces.
							String[] tSplit = line.substring(2).split(Base64.copyValueOf("", 7 - 51));

							// getClientPort parses the stored transport on first use, so a port
							// the server granted replaces the one read from the description.
							int clientPort = track.getClientPort();
							if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
								clientPort = 0; // clear port when in interleave mode

							if (tSplit.length > 1)
								tSplit[1] = clientPort + "";

							if (tSplit.length > 0)
								mediaKindStr = tSplit[0].trim().toLowerCase();

							if (tSplit.length > 3)
							{
								try
								{
									interleaveChannel = Integer.parseInt(tSplit[3].trim());
								}
								catch (Exception e)
								{
								}
							}

							sdpTransportInfo = Base64.copyValueOf("", 25 * 61);

							for (int tSplitIdx = 0; tSplitIdx < tSplit.length; tSplitIdx++)
							{
								if (tSplitIdx > 0)
									sdpTransportInfo += " ";
								sdpTransportInfo += tSplit[tSplitIdx];
							}

							// A positive SSRC from the transport adds an extra line; 0 means none
							// was given.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								sdpSSRCTransportInfo = FileChunk.getChars(1 - 16, "") + ssrc + Base64.copyValueOf("", 25 * 15);

							if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
								sdpClientPortInfo = FileChunk.getChars(23 * 11, "") + track.getClientPort() + "" + track.getClientCPort() + "";

							if (track.multicast)
								sdpDestinationInfo = FileChunk.getChars(1037 / 240, "") + track.getDestination() + (track.getTTL() > 0 ? "" + track.getTTL() : "");
						}

						// Lines starting with this prefix are dropped; every other line, rewritten
						// or not, is copied.
						if (!sdpTransportInfo.startsWith(FileChunk.getChars(75 + 12, "")))
							sdpDataStr += sdpTransportInfo + Base64.copyValueOf("", 113 - 62);
						if (sdpDestinationInfo != null)
							sdpDataStr += sdpDestinationInfo + Base64.copyValueOf("", 71 + 29);
						if (sdpSSRCTransportInfo != null)
							sdpDataStr += sdpSSRCTransportInfo + Base64.copyValueOf("", 41 * 27);
						if (sdpClientPortInfo != null)
							sdpDataStr += sdpClientPortInfo + FileChunk.getChars(49 - 25, "");
					}

					// Without that attribute, a configured option line is added for video or audio
					// tracks that have a parsed interleaveChannel; the warning records what was
					// added.
					if (!hasTransport)
					{
						if (interleaveChannel >= 0 && mediaKindStr != null)
						{
							String transportLine = null;
							String sdpSSRCTransportInfo = null;

							if (mediaKindStr.equals(Base64.copyValueOf("", 3 * 15)))
							{
								if (this.videoTrackOption != null)
									transportLine = FileChunk.getChars(101 + 49, "") + interleaveChannel + " " + this.videoTrackOption;
								sdpSSRCTransportInfo = FileChunk.getChars(100 - 53, "");
							}
							else if (mediaKindStr.equals(Base64.copyValueOf("", -54 - -3)))
							{
								if (this.audioTrackOption != null)
									transportLine = Base64.copyValueOf("", 49 * 23) + interleaveChannel + " " + this.audioTrackOption;
								sdpSSRCTransportInfo = FileChunk.getChars(897 / 219, "");
							}

							if (transportLine != null)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 7 * 15) + mediaKindStr + FileChunk.getChars(38 - -18, "") + transportLine);

								sdpDataStr += transportLine + FileChunk.getChars(-28 - 1, "");
							}
						}
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugLogging)
				logDebug(logger, sdpDataStr);

			// sdpData is published under the lock, so getSDPData and sessionStart see it.
			synchronized (this)
			{
				this.sdpData = sdpDataStr;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(816 / 174, "") + sessionId + Base64.copyValueOf("", 41 - -38) + sessionTimeout);

				// Example: a session timeout of 60000 gives a 30000 ms interval; with none,
				// defaultTimeout (15000 unless configured) is used. Setting lastPingTime starts
				// the keepalive schedule.
				if (this.sessionTimeout > 0 || this.defaultTimeout > 0)
				{
					if (this.sessionTimeout > 0)
						this.pingIntervalMs = this.sessionTimeout / 2;
					else if (this.defaultTimeout > 0)
						this.pingIntervalMs = this.defaultTimeout;

					this.lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-44 - 31, "") + e.toString());
		}
	}

	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a keepalive once pingIntervalMs has passed since lastPingTime. Example: with an
	 * interval of 30000 and the last ping at 1000, the next goes at 31000 or later.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && this.lastPingTime > 0)
			{
				long nowMs = System.currentTimeMillis();

				if (nowMs - this.lastPingTime >= this.pingIntervalMs)
				{
					this.lastPingTime = nowMs;

					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", -2 - 31) + e.toString());
		}
	}

	/**
	 * Returns null until every track is set up.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Releases every UDP port pair and forgets the interleaved mapping. If still connected, it
	 * sends a final request and waits for the write to complete before closing, so the request
	 * leaves before the socket goes away.
	 */
	public synchronized void close()
	{
		this.rtpSession = null;
		this.interleavedTrackMap.clear();

		// release UDP RTP port pairs
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		Iterator<Integer> udpPortItr = this.allocatedPortPairs.iterator();
		while (udpPortItr.hasNext())
		{
			int udpRtpPort = udpPortItr.next();

			rtpContext.releaseUDPPortPair(udpRtpPort);
		}

		this.allocatedPortPairs.clear();

		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.getChars(-34 - 31, ""));
			req.setTarget(targetUrl);
			if (sessionId != null)
				req.addHeader(Base64.copyValueOf("", 5 * 39), sessionId);
			req.setCSeq(this.cseq);

			if (authInfo != null)
				req.addHeader(Base64.copyValueOf("", 353 / 112), authInfo.getResponse(req.getCommand(), req.getTarget()));

			this.pendingRequests.put(new Integer(this.cseq), req);
			this.cseq++;

			this.provider.rtspMessageHook(req);

			if (debugLogging)
				logDebug(FileChunk.getChars(17 * 3, "") + req.getCommand() + "\n" + req.toString());

			WriteFuture writeFuture = session.write(ByteBuffer.wrap(req.getMessage()));
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(-59 - 29, ""));
				try
				{
					writeFuture.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(678 / 147, "") + e.toString());
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(25 * 57, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Records the URL, extracts host, port and credentials, and connects through the VHost's
	 * MediaCasterConnection; returns true only when a session was obtained. The first request is
	 * sent later, from onOpen.
	 */
	public synchronized boolean doConnect(String streamNameURI, int timeout)
	{
		boolean rc = false;

		this.requestedUrl = streamNameURI;
		this.targetUrl = streamNameURI;

		userInfo = null;

		String path = "";
		// Used when the URI carries no port.
		int port = 554;
		String host = null;
		try
		{
			URI streamURI = new URI(streamNameURI);

			host = streamURI.getHost();

			if (streamURI.getPort() > 0)
				port = streamURI.getPort();

			if (streamURI.getPath() != null)
				path = streamURI.getPath();

			// path is only used in the debug log.
			if (streamURI.getQuery() != null)
				path += "" + streamURI.getQuery();

			if (streamURI.getUserInfo() != null)
				userInfo = streamURI.getUserInfo();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 46 - -10) + e.toString());
		}

		// Cuts the credentials out of targetUrl: the text from just after the scheme marker up to
		// and including the separator found after it is removed. userInfo itself is kept for
		// answering challenges.
		if (stripUserInfo && userInfo != null)
		{
			// remove userinfo portion of the literal URI
			try
			{
				int schemePos = streamNameURI.indexOf(FileChunk.getChars(93 + 68, ""));
				if (schemePos >= 0)
				{
					schemePos += 3;
					int coPos = streamNameURI.indexOf("", schemePos);
					if (coPos >= 0)
					{
						String prefixStr = streamNameURI.substring(0, schemePos);
						String postfixStr = streamNameURI.substring(coPos + 1);

						targetUrl = prefixStr + postfixStr;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(113 - 49, "") + streamNameURI + Base64.copyValueOf("", 74 - 39) + e.toString());
			}
		}

		// A URI that failed to parse or has no host leaves session untouched and returns false.
		if (host != null)
		{
			// The timeout arrives in milliseconds and is rounded to whole seconds, at least 1:
			// 2500 gives 3, and 400 gives 0, then 1.
			int timeoutSec = (int) Math.round((double) timeout / 1000.0);
			if (timeoutSec <= 0)
				timeoutSec = 1;

			if (debugLogging)
				logDebug(Base64.copyValueOf("", 19 * 39) + host + FileChunk.getChars(58 + 107, "") + port + FileChunk.getChars(5 * 51, "") + timeoutSec + FileChunk.getChars(117 + 46, "") + mediaCasterOptions + FileChunk.getChars(21 + 34, "") + path);

			MediaCasterConnection connModel = ((VHost) appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				session = connModel.connect(handler, host, port, timeoutSec, mediaCasterOptions);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 5 * 49) + e.toString());
			}

			if (session != null)
				rc = true;
		}

		return rc;
	}

	/**
	 * Sends the request that starts delivery, only once connected and after the description is
	 * built; the target is contentBaseUrl when allowed, else targetUrl. rtpSession and the channel
	 * map are set under the same lock as reply handling, so the reply cannot be processed before
	 * they are in place.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && this.sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

				req.setCommand(Base64.copyValueOf("", 33 - -49));

				if (this.sessionId != null)
					req.addHeader(Base64.copyValueOf("", -48 - -2), this.sessionId);

				if (this.useSessionBaseUrl && this.contentBaseUrl != null)
					req.setTarget(this.contentBaseUrl);
				else
					req.setTarget(targetUrl);

				req.setCSeq(this.cseq);

				if (this.authInfo != null)
					req.addHeader(Base64.copyValueOf("", -30 - 36), authInfo.getResponse(req.getCommand(), req.getTarget()));

				req.addHeader(Base64.copyValueOf("", 39 - 19), "");

				this.pendingRequests.put(new Integer(this.cseq), req);
				this.cseq++;

				this.provider.rtspMessageHook(req);

				if (debugLogging)
					logDebug(Base64.copyValueOf("", 5 * 57) + req.getCommand() + "\n" + req.toString());

				session.write(ByteBuffer.wrap(req.getMessage()));

				this.rtpSession = rtpSession;

				if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
				{
					// Map keys are the tracks' in-port numbers, which decodeMessageInterleaved
					// compares with the channel byte of each frame.
					this.interleavedTrackMap.clear();

					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							Iterator<String> trackItr = rtspStream.getTrackNames().iterator();
							while (trackItr.hasNext())
							{
								String trackName = trackItr.next();
								RTPTrack track = rtspStream.getTrack(trackName);
								if (track != null)
								{
									if (track.getRTPInPortNum() >= 0)
										this.interleavedTrackMap.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));

									if (track.getRTCPInPortNum() >= 0)
										this.interleavedTrackMap.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(33 + 52, "") + e.toString());
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Not synchronized; onMessage reads the mode once per buffer, so a change applies from the
	 * next buffer.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Handler for one channel plus a flag so only its first frame is logged.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler messageHandler = null;

		public TrackHolder(IRTPMessageHandler messageHandler)
		{
			this.messageHandler = messageHandler;
		}
	}

	/**
	 * One description section: its raw lines, its id and the transport header the server granted.
	 * Port, SSRC, destination and mode are filled lazily from transport; destination, multicast,
	 * ports and ttl are also set directly while the description is parsed.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		private boolean parsed = false;

		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;

		/**
		 * 0 until parsed; set to 2 or 1 from the first element of transport, with 1 winning when
		 * both substrings are present.
		 */
		private int transportKind = 0;

		/**
		 * Splits transport into elements and fills the fields by prefix. parsed is set even after
		 * an error or while transport is still null, so a getter called before the setup reply
		 * arrives fixes the defaults for good.
		 */
		private final void parseTransport()
		{
			try
			{
				if (this.transport != null)
				{
					String[] tSplit = this.transport.split(Base64.copyValueOf("", 57 * 7));
					if (tSplit.length > 0)
					{
						String valueStr = tSplit[0].trim();

						if (valueStr.indexOf(Base64.copyValueOf("", 15 + 25)) >= 0)
							this.transportKind = 2;

						if (valueStr.indexOf(Base64.copyValueOf("", 23 * 23)) >= 0)
							this.transportKind = 1;
					}

					for (int i = 0; i < tSplit.length; i++)
					{
						String valueStr = tSplit[i].trim();

						if (valueStr.equalsIgnoreCase(FileChunk.getChars(11 + 93, "")))
							multicast = true;
						else if (valueStr.startsWith(Base64.copyValueOf("", 1244 / 203)))
						{
							int pos = valueStr.indexOf("");
							if (pos < 0)
								pos = valueStr.indexOf("");

							if (pos >= 0)
							{
								this.ssrcStr = valueStr.substring(pos + 1);
								// The value is decoded by BufferUtils.decodeHexString and its
								// bytes packed into a long; a null decode leaves ssrc at 0.
								byte[] ssrcBytes = BufferUtils.decodeHexString(this.ssrcStr);
								if (ssrcBytes != null)
									this.ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (valueStr.startsWith(FileChunk.getChars(63 + 38, "")))
						{
							int pos = valueStr.indexOf("");
							if (pos < 0)
								pos = valueStr.indexOf("");

							if (pos >= 0)
								this.destination = valueStr.substring(pos + 1);
						}
						else if (valueStr.startsWith(FileChunk.getChars(87 + 110, "")))
						{
							int pos = valueStr.indexOf("");
							if (pos < 0)
								pos = valueStr.indexOf("");

							if (pos >= 0)
								this.mode = valueStr.substring(pos + 1);
						}
						else if (valueStr.startsWith(Base64.copyValueOf("", 39 * 51)))
						{
							int pos = valueStr.indexOf("");
							if (pos < 0)
								pos = valueStr.indexOf("");

							if (pos >= 0)
							{
								String tmpStr = valueStr.substring(pos + 1);

								// The pair is split into RTP and RTCP parts; if only the first
								// parses, clientPort changes and clientCPort keeps its earlier
								// value.
								pos = tmpStr.indexOf("");
								if (pos >= 0)
								{
									String rtpStr = tmpStr.substring(0, pos);
									String rtcpStr = tmpStr.substring(pos + 1);

									try
									{
										this.clientPort = Integer.parseInt(rtpStr);
										this.clientCPort = Integer.parseInt(rtcpStr);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (valueStr.startsWith(FileChunk.getChars(13 + 91, "")))
						{
							// For transportKind 2 this port key is not applied; only a warning is
							// logged.
							if (this.transportKind == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 34 + 71) + this.transport);
							else
							{
								int pos = valueStr.indexOf("");
								if (pos < 0)
									pos = valueStr.indexOf("");

								if (pos >= 0)
								{
									String tmpStr = valueStr.substring(pos + 1);

									pos = tmpStr.indexOf("");
									if (pos >= 0)
									{
										String rtpStr = tmpStr.substring(0, pos);
										String rtcpStr = tmpStr.substring(pos + 1);

										try
										{
											this.clientPort = Integer.parseInt(rtpStr);
											this.clientCPort = Integer.parseInt(rtcpStr);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(114 + 71, "") + e.toString());
			}

			this.parsed = true;
		}

		/**
		 * Does not trigger parsing, so it is null until another getter has run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();

			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();

			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();

			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();

			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();

			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();

			return multicast;
		}

		/**
		 * ttl comes only from the description, so no parsing is needed.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * Credentials and challenge values from the last answered challenge, used to build the
	 * authorization header of later requests. fixedResponse, when set, is returned as is;
	 * otherwise a new digest is computed for each request.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nc = null;
		String cnonce = null;
		String fixedResponse = null;

		/**
		 * The URI is recomputed from the request target the same way as for the first digest
		 * answer; if the target cannot be parsed, the previous uri is reused. The nonce count
		 * comes from the worker's shared counter and advances on each call, while cnonce stays the
		 * value chosen at challenge time.
		 */
		public String getResponse(String method, String uri)
		{
			String authValueStr = "";
			String response;

			if (this.fixedResponse != null)
			{
				authValueStr = this.fixedResponse;
			}
			else
			{
				// need to create digest response for each request 

				try
				{
					URI tmpRequestUrl = new URI(uri);
					URI tmpUri = new URI(tmpRequestUrl.getScheme(), null, tmpRequestUrl.getHost(), tmpRequestUrl.getPort(), tmpRequestUrl.getPath(), tmpRequestUrl.getQuery(), tmpRequestUrl.getFragment());

					if (useFullUriForAuth)
						this.uri = tmpUri.toString();
					else
						this.uri = tmpRequestUrl.getPath();
				}
				catch (Exception e)
				{
				}

				nc = "" + authNonceCounter;
				while (nc.length() < 8)
					nc = "" + nc;

				authNonceCounter++;

				this.method = method;
				response = MD5DigestUtils.generateAuth(method, this.uri, username, password, realm, nonce, qop, nc, cnonce);

				authValueStr += Base64.copyValueOf("", 62 + 47) + username + "";
				authValueStr += Base64.copyValueOf("", 13 - -18) + realm + "";
				authValueStr += Base64.copyValueOf("", 308 / 45) + nonce + "";
				authValueStr += Base64.copyValueOf("", 125 - 102) + this.uri + "";

				if (qop != null)
				{
					authValueStr += FileChunk.getChars(-7 + 70, "") + qop + "";
					authValueStr += FileChunk.getChars(-9 - -39, "") + nc;
					authValueStr += FileChunk.getChars(117 + 61, "") + cnonce + "";
				}

				authValueStr += Base64.copyValueOf("", 57 - 43) + response + "";

				authValueStr = Base64.copyValueOf("", -27 - 12) + authValueStr;
			}

			return authValueStr;
		}
	}

}
