/*
 * Models one media track of an RTP stream: its kind (audio, video or whole stream), frame sizes,
 * codec configuration and transport state such as ports, TTL and RTSP interleaving. During RTSP
 * setup the track parses the client's transport header, then either creates a depacketizer
 * (publish) or picks a destination or interleave channels (play); bind then opens RTPPort sockets
 * wired to the two inner message handlers. Incoming packets flow from those handlers into the
 * depacketizer under the owning stream's lock, and outgoing packets leave through
 * sendRTPMessage/sendRCTPMessage either framed on an OutputStream or over UDP. Most accessors lock
 * on stream.getStreamLock(), so setStream must run before them; shutdown unbinds ports and
 * releases the depacketizer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{

	/**
	 * Placeholder only; the constructor replaces it with the caller's id.
	 */
	private String trackId = Base64.copyValueOf("", -59 + 82);

	/**
	 * Owning stream. Its lock guards most fields here, and many methods dereference it, so it must
	 * be set before use.
	 */
	private RTPStream stream = null;
	/**
	 * Attribute map read by extractCodecConfigFromTrackInfo, getConfigBytes and
	 * getProfileLevelIdBytes; guarded by the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();

	/**
	 * isStreamTrack tests 0, isAudio tests 8 and isVideo tests 9.
	 */
	private int trackType = 0;
	/**
	 * Values of zero or less mean unknown; the getters then fill them lazily from codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Both handlers are bound to this track; bind registers them on the UDP ports and
	 * attachToWMSSession on the RTSP session for interleaved transport.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Created in setup for publishing streams, from the name resolved by announce; fed by the
	 * handlers and released in shutdown.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String rtpDePacketizerName = null;

	// Audio related info
	private int timescale = 0;
	/**
	 * Defaults to one channel until a setter supplies the real count.
	 */
	private int channelCount = 1;
	private String sampleType = "";

	// Announce data
	private String announceData = "";

	// Transport info
	private boolean interleaved = false;
	/**
	 * Set when setup assigns interleave channels itself; getTransportStr then reports those
	 * channels to the client.
	 */
	private boolean autoAllocatedPorts = false;
	/**
	 * sps and pps are derived from this either in setCodecConfig or directly from track info in
	 * extractCodecConfigFromTrackInfo.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;

	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup overrides this for RTSP publishing: true only when the transport is not interleaved
	 * and the bind address is multicast.
	 */
	private boolean waitForFirstEnd = true;

	/**
	 * Null means fall back to the owning stream's host or out host.
	 */
	private String host = null;
	private String outHost = null;
	/**
	 * Replaced in the constructor by a value from the SSRC generator; getTransportStr reports it
	 * in play mode.
	 */
	private long ssrc = 0;

	/**
	 * Stored for packetizing code; nothing in this class limits packet sizes with it.
	 */
	private int maxPacketSize = 1438;

	/**
	 * -1 means not set.
	 */
	private int rtpMapType = -1;
	private int mMapType = -1;
	/**
	 * -1 means not set; getBitrate prefers a positive MPEG-TS bitrate from the stream.
	 */
	private int bitrate = -1;

	// Used for logging RTP write errors
	private boolean logRtpSendErrors = true;
	/**
	 * Each flag lets only the first send failure be logged; bind turns both back on.
	 */
	private boolean logRtcpSendErrors = true;

	// Transport info
	private RTPPort rtpPort = null;
	/**
	 * Created lazily by bind and closed by unbind; clearPorts only drops the references.
	 */
	private RTPPort rtcpPort = null;
	/**
	 * Client ports from the transport header, or interleave channel numbers when interleaved; -1
	 * means unset.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * Local ports acquired from RTPContext as a pair, with RTCP at RTP plus one; -1 means none, 0
	 * asks addPorts for a fresh pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default TTL for both sockets, overridden by transport or connection data.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	/**
	 * Address counts handed to the ports in bind; updated from connection data.
	 */
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Cleared when the transport offers a single port or channel, which drops the RTCP socket and
	 * the RTCP part of the transport reply.
	 */
	private boolean rtcp = true;
	/**
	 * Pushed to the packetizer in bind; setup may change it for MPEG-TS output.
	 */
	private boolean rtpWrapped = true;
	/**
	 * True when the stream's preset RTPDestination is used; bind then opens no sockets and
	 * getTransportStr reports the destination.
	 */
	private boolean rtpDestinationSet = false;

	private String rtspSetupURL = null;
	/**
	 * Built once on first use and cached; later port or host changes do not rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Every track asks the shared generator for its own SSRC, so tracks of one stream can be told
	 * apart.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;

		// Each track may use a unique SSRC value
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	public String getOutHost()
	{
		// Falls back to the stream's out host, so stream must be set when no override exists.
		return outHost == null ? stream.getOutHost() : outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean isStreamTrack()
	{
		// Type checks take the stream lock because setTrackType can run on another thread.
		synchronized (stream.getStreamLock())
		{
			return (trackType == 0);
		}
	}

	public boolean isAudio()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 8);
		}
	}

	public boolean isVideo()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 9);
		}
	}

	public int getTrackType()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy of the keys so callers can iterate without holding the stream lock.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			list.addAll(trackInfo.keySet());
		}

		return list;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String rv = null;
		synchronized (stream.getStreamLock())
		{
			rv = trackInfo.get(key);
		}
		return rv;
	}

	public int getVideoCodecId()
	{
		// -1 when the stream has no media stream yet.
		int codecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishVideoCodecId();

		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishAudioCodecId();

		return codecId;
	}

	/**
	 * Parses codecConfig with the published video codec id and copies all four sizes under the
	 * stream lock. Non-video tracks, a missing config or an unparseable config leave the fields
	 * untouched. Called from the size getters while they hold the lock, which Java monitors allow
	 * because they are reentrant.
	 */
	private final void updateCodecDimensions()
	{
		if (!isVideo())
			return;

		// Local copy so a concurrent setCodecConfig cannot swap the array during parsing.
		byte[] codecConfig = this.codecConfig;
		if (codecConfig == null)
			return;

		ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
		if (codecConfigInfoVideo != null)
		{
			synchronized (stream.getStreamLock())
			{
				frameWidth = codecConfigInfoVideo.getFrameWidth();
				frameHeight = codecConfigInfoVideo.getFrameHeight();
				displayWidth = codecConfigInfoVideo.getDisplayWidth();
				displayHeight = codecConfigInfoVideo.getDisplayHeight();
			}
		}
	}

	/**
	 * Retries parsing on every call while the display width is unknown, then falls back to the
	 * frame width. Example: a config with frame width 1920 and display width 0 makes this return
	 * 1920.
	 */
	public int getDisplayWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateCodecDimensions();

			return (displayWidth > 0) ? displayWidth : frameWidth;
		}
	}

	public int getFrameWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateCodecDimensions();

			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	/**
	 * Same rule as getDisplayWidth: retry parsing while unknown, else use the frame height.
	 */
	public int getDisplayHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateCodecDimensions();

			return (displayHeight > 0) ? displayHeight : frameHeight;
		}

	}

	public int getFrameHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateCodecDimensions();

			return frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return (codecConfig != null);
		}
	}
	
	/**
	 * Returns the stored array itself, not a copy, so callers must not modify it.
	 */
	public byte[] getSPS()
	{
		synchronized (stream.getStreamLock())
		{
			return sps;
		}
	}

	public List<byte[]> getPPS()
	{
		synchronized (stream.getStreamLock())
		{
			return pps;
		}
	}

	
	public byte[] getCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return codecConfig;
		}
	}

	/**
	 * Clears sps and pps first so sets from an older config never outlive it; they stay null when
	 * the new config is null or breakAVCC cannot split it. The array is split as an AVCC record
	 * over its whole length.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps = null;
			sps = null;
			if(codecConfig != null)
			{
				H264CodecConfigParts data = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if(data != null)
				{
					pps = data.ppss;
					sps = data.sps;					
				}				
			}
		}
	}
	
	/**
	 * Decodes a hex string from a track-info entry; null when the entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] codecConfig = null;
		String configStr = this.getTrackInfo(Base64.copyValueOf("", 99 + 70));
		if (configStr != null)
		{
			codecConfig = BufferUtils.decodeHexString(configStr);
		}
		
		return codecConfig;
	}

	/**
	 * Returns null when the stream is told to ignore the profile-level id, when the entry is
	 * absent, or when hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] codecConfig = null;
		String profileLevelIdStr = this.getTrackInfo(Base64.copyValueOf("", 9 * 45));
		
		RTPStream rtpStream = getStream();
		// The ternary treats a missing stream as "do not ignore".
		if(rtpStream != null ? rtpStream.isRTPIgnoreProfileLevelId() : false)
			profileLevelIdStr = null;
		
		if (profileLevelIdStr != null)
		{
			try
			{
				codecConfig = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				codecConfig = null;
			}
		}
		
		return codecConfig;
	}


	/**
	 * For video, builds an H.264 config from Base64 parameter sets in track info; for audio, reads
	 * a Base64 or hex config. In both cases it then reads connection data to set host, TTL and
	 * address count. Existing codecConfig is kept when nothing new is extracted.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] spsBytes = null;
		List<byte[]> ppsBytesList = null;
		if (isVideo())
		{
			if (codecConfig == null)
			{
				String sprop = this.getTrackInfo(Base64.copyValueOf("", 14 - 12));
				if (sprop != null)
				{
					// Each non-empty token is one Base64-encoded NAL unit; a token that fails to
					// decode is skipped.
					String[] spropTokens = sprop.split(Base64.copyValueOf("", -66 + 110));

					int ppsCount = 0;
					for (int i = 0; i < spropTokens.length; i++)
					{
						if (spropTokens[i].trim().length() > 0)
						{
							byte[] bytes = Base64.decode(spropTokens[i].trim());
							if (bytes != null)
							{
								// The low five bits of the first byte are the H.264 NAL unit type:
								// 0x67 gives 7 (SPS), 0x68 gives 8 (PPS). The last SPS wins, while
								// every PPS is kept in order.
								int header = bytes[0] & 0x1F;
								if (header == 7)
								{
									spsBytes = bytes;
								}
								else if (header == 8)
								{
									if (ppsBytesList == null)
										ppsBytesList = new ArrayList<byte[]>();

									ppsBytesList.add(bytes);
									ppsCount++;
								}
							}
						}
					}

					// A config needs one SPS and at least one PPS; formatter errors are logged and
					// leave codecConfig unchanged.
					if (spsBytes != null && ppsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(spsBytes, ppsBytesList, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 109 - 41) + e.toString());
						}
					}
					else
					{
						// Each missing part gets its own warning.
						if (spsBytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 240 / 69));
						if (ppsBytesList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 156 / 49));
						else if (ppsBytesList.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(61 * 27, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			String codecConfigFormat = this.getTrackInfo(Base64.copyValueOf("", -57 - 29));
			// The Base64 config is read only when the format entry matches, compared
			// case-insensitively.
			if (codecConfigFormat != null && codecConfigFormat.equalsIgnoreCase(FileChunk.getChars(44 - 31, "")))
			{
				String codecConfigBase64Str = this.getTrackInfo(FileChunk.getChars(6 + 110, ""));
				if (codecConfigBase64Str != null)
				{
					codecConfig = com.lanteza.util.Base64.decode(codecConfigBase64Str);
				}
			}
			// Checked after the Base64 form, so a hex entry overrides it.
			String codecConfigStr = this.getTrackInfo(FileChunk.getChars(-16 - 56, ""));
			if (codecConfigStr != null)
			{
				codecConfig = BufferUtils.decodeHexString(codecConfigStr);
			}
		}

		if(codecConfig != null)
			this.codecConfig = codecConfig;
		
		// For video, sps and pps are replaced even when null, which clears sets left from earlier
		// calls; this path does not go through setCodecConfig.
		if(isVideo())
		{
			this.sps = spsBytes;
			this.pps = ppsBytesList;
		}
		
		// Track-level connection data takes precedence over the stream-level entry.
		String sessionHost = getTrackInfo(Base64.copyValueOf("", 3 * 11));
		if (sessionHost == null)
			sessionHost = getStream().getStreamInfo(Base64.copyValueOf("", 25 * 7));
		if (sessionHost != null)
		{
			String[] tokens = sessionHost.split(Base64.copyValueOf("", 53 + 108));
			// At least three tokens are needed; the third is the endpoint.
			if (tokens.length >= 3)
			{
				String endPoint = tokens[2];
				if (endPoint.indexOf("") >= 0)
				{
					String[] subTokens = endPoint.split("");

					// Sub-tokens give host, then TTL, then address count; missing or non-numeric
					// values keep the current settings. Example: sub-tokens host, 16, 2 set TTL 16
					// on both ports and address count 2.
					if (subTokens.length > 0)
						host = subTokens[0];

					if (subTokens.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(subTokens[1]);
						}
						catch (Exception e)
						{
						}
						// A negative TTL, including the -1 left by a failed parse, keeps the
						// defaults.
						if (ttl >= 0)
							rtpTTL = rtcpTTL = ttl;
					}

					if (subTokens.length > 2)
					{
						int count = -1;
						try
						{
							count = Integer.parseInt(subTokens[2]);
						}
						catch (Exception e)
						{
						}
						if (count >= 0)
							rtpAddressCount = rtcpAddressCount = count;
					}
				}
				else
				{
					host = endPoint;
				}
			}
		}
	}
	
	/**
	 * These four accessors lock on the track itself, not on the stream lock used elsewhere.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int portNum)
	{
		rtpOutPortNum = portNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int portNum)
	{
		rtcpOutPortNum = portNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Null when the stream has no vhost; bind, addPorts and unbind call methods on the result, so
	 * they need one.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}

	/**
	 * Skipped entirely when a preset destination is used or the transport is interleaved, apart
	 * from the packetizer flag and the logging reset. Existing ports are reused and only rebound,
	 * so calling bind twice does not create new sockets.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if(packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
		
		if (!rtpDestinationSet && !interleaved)
		{
			String bindAddress = getBindAddress();
			String sendHost = getOutHost();
			if (sendHost == null)
				sendHost = getRTPStream().getOutHost();
			boolean multicast = false;

			// Publishing receives, so the local bind address decides multicast; playing sends, so
			// the destination host does.
			if (getRTPStream().isModePublish())
			{
				multicast = NetworkUtils.isAddressMulticast(bindAddress);
			}
			else
			{				
				multicast = NetworkUtils.isAddressMulticast(sendHost);
			}

			// Unicast without a local port acquires a pair now. Multicast keeps rtpInPortNum as
			// set, including -1.
			if (!multicast && rtpInPortNum < 0)
			{
				rtpInPortNum = -1;
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}

			// Passed to RTPPort.bind: 1 when publishing, 2 when playing.
			int nicCount = getRTPStream().isModePublish() ? 1 : 2;

			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, sendHost, rtpOutPortNum, multicast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(nicCount);
			}

			// The RTCP socket is opened only while rtcp is on; setup turns it off when the client
			// gives one port.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, sendHost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(nicCount);
				}
			}
		}
		// Re-enables the one-shot send-error logging for the new binding.
		logRtpSendErrors = true;
		logRtcpSendErrors = true;
	}

	/**
	 * Closes both sockets and returns the local ports to RTPContext, then resets them to -1 so the
	 * next bind or addPorts acquires fresh ones.
	 */
	public void unbind()
	{
		if (rtpPort != null)
		{
			rtpPort.shutdown();
		}
		rtpPort = null;
		if (rtcpPort != null)
		{
			rtcpPort.shutdown();
		}
		rtcpPort = null;
		// Ports of 0 or -1 were never acquired, so nothing is released for them.
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP port with RTCP right after it is the shape acquireUDPPortPair returns,
			// so one release frees both; e.g. 5000/5001 is released once. Other combinations
			// release each number separately.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	public void shutdown(RTPRequestStatus status)
	{
		// Ports go first so no handler can feed the depacketizer while it shuts down.
		unbind();

		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * Multicast hosts and non-RTSP streams bind to the track host; unicast RTSP binds to the
	 * stream's RTSP bind IP.
	 */
	private final String getBindAddress()
	{
		String bindAddress = null;
		boolean isMulticast = false;
		String hostAddress = getHost();
		
		if (hostAddress != null && hostAddress.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(hostAddress);
		}
		
		if (isMulticast || ! stream.isRTSP())
			bindAddress = getHost();
		else
			bindAddress = stream.getRTSPBindIpAddress();
		return bindAddress;
	}

	public void addPorts()
	{
		// Acquires only when both ports are unset (zero or less), so explicitly set ports survive.
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = -1;
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Receives RTP packets from a UDP port or from interleaved RTSP data. Depacketizing happens
	 * under the stream lock, which serialises it with setup, where dePacketizer is assigned under
	 * the same lock; the counters are updated outside it.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress addr, byte[] message, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			synchronized (streamLock)
			{
				stream.touch();

				// Packets arriving before setup creates a depacketizer, or after shutdown clears
				// it, are dropped.
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(addr, track, message, offset, length);
			}

			// Used to get the packets/sec and bytes/sec of a stream
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);

			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				// Casts to MediaStream, so the media stream must be that implementation.
				MediaStream ms = (MediaStream) mediaStream;
				if (ms.isSendDirectMessages())
				{
					// Direct-message processing takes the stream lock again, separately from
					// depacketizing.
					synchronized (streamLock)
					{
						ms.processSendDirectMessages();
					}
				}

			}
		}
	}

	/**
	 * Only interleaved tracks register; the out port numbers serve as channel ids for routing RTSP
	 * interleaved frames to the two handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSession)
	{
		if (interleaved)
		{
			rtmpSession.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSession.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	/**
	 * Clears the session's interleave handlers without naming this track's channels.
	 */
	public void detachFromWMSSession(RtmpSessionInfo rtmpSession)
	{
		rtmpSession.clearRTPInterleaveHandler();
	}

	/**
	 * With inudp set, no local sockets are bound for this track.
	 */
	public void record(RTPRequestStatus status, boolean inudp)
	{
		if (!inudp)
			bind();
	}

	public void play(RTPRequestStatus status, boolean inudp)
	{
		if (!inudp)
			bind();
	}

	/**
	 * Nothing to do; ports stay bound while paused.
	 */
	public void pause(RTPRequestStatus status)
	{
	}

	/**
	 * Same flow as HandleRTPMessage, but hands packets to handleRTCPPacket.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress addr, byte[] message, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			synchronized (streamLock)
			{
				stream.touch();

				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(addr, track, message, offset, length);
			}

			// Used to get the packets/sec and bytes/sec of a stream
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);

			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				MediaStream ms = (MediaStream) mediaStream;
				if (ms.isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						ms.processSendDirectMessages();
					}
				}

			}
		}
	}

	public int getTimescale()
	{
		synchronized (stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized (stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		synchronized (stream.getStreamLock())
		{
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down or releasing their numbers; unbind does
	 * both.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Parses the best-matching transport into parameters and records the first one as bestMatch.
	 * Publishing then creates the depacketizer; playing chooses between the preset destination,
	 * MPEG-TS wrapping and auto-allocated interleave channels. Local ports are acquired last when
	 * needed. Errors inside the locked block are swallowed; earlier ones are logged.
	 */
	public void setup(RTPRequestStatus status, String transportHeader)
	{
		try
		{
			boolean tryingMulticast = false;
			String bestMatch = null;
			if (transportHeader != null)
			{
				String[] transportParts = getRTPStream().transportFindBestMatch(transportHeader).split(FileChunk.getChars(75 - 62, ""));
				for (int i = 0; i < transportParts.length; i++)
				{
					String v = transportParts[i].trim();
					if (v.length() > 0)
					{
						if (i == 0)
							bestMatch = v;
						// Two prefixes toggle the client's multicast request, which later decides
						// whether a preset destination fits.
						if (v.startsWith(Base64.copyValueOf("", -15 - 52)))
						{
							tryingMulticast = true;
						}
						else if (v.startsWith(Base64.copyValueOf("", 23 * 25)))
						{
							tryingMulticast = false;
						}
						else if (v.startsWith(Base64.copyValueOf("", 41 - -42)))
						{
							int klen = v.indexOf("");
							if (klen >= 0)
								v = v.substring(0, klen);
							int sIndex = v.indexOf("");
							if (sIndex < 0)
							{
								sIndex = v.indexOf("");
							}
							if (sIndex >= 0)
							{
								String clientPortStr = v.substring(sIndex + 1);
								String[] clientPorts = clientPortStr.split(FileChunk.getChars(87 - 5, ""));
								if (clientPorts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(clientPorts[0]);
										rtcpOutPortNum = Integer.parseInt(clientPorts[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (clientPorts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(clientPorts[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (v.startsWith(Base64.copyValueOf("", 211 / 32)))
						{
							int klen = v.indexOf("");
							if (klen >= 0)
							{
								String ttlStr = v.substring(klen + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch (Exception e)
								{
								}
								// Only a positive TTL is applied, and to both sockets.
								if (ttl > 0)
									rtpTTL = rtcpTTL = ttl;
							}
						}
						else if (v.startsWith(FileChunk.getChars(37 * 29, "")))
						{
							// Marks the track interleaved even when no channel numbers can be
							// parsed; any parsed channels go into the out port fields that
							// sendRTPMessage uses as channel ids.
							interleaved = true;

							int klen = v.indexOf("");
							if (klen < 0)
							{
								klen = v.indexOf("");
							}
							if (klen >= 0)
							{
								String iStr = v.substring(klen + 1);
								String[] il = iStr.split(Base64.copyValueOf("", 61 * 63));
								if (il.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(il[0]);
										rtcpOutPortNum = Integer.parseInt(il[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (il.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(il[0]);
										setRTCP(false);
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

			RTPContext rtpContext = getRTPStream().getRTPContext();

			try
			{
				synchronized (stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer is looked up by the name announce resolved; a missing
						// item logs a warning with the sample type and leaves dePacketizer null.
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(rtpDePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();

						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							String hostStr = getBindAddress();
							boolean multicast = false;
							if (hostStr != null)
							{
								multicast = NetworkUtils.isAddressMulticast(hostStr);
							}
							setWaitForFirstEnd(!isInterleaved() && multicast);
						}

						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(36 + 10, "") + getSampleType() + "");

						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						if (bestMatch != null)
						{
							RTPStream destRTPStream = getRTPStream();
							RTPDestination dest = destRTPStream.getRTPDestination();
							if (dest != null)
							{
								// The preset destination is used only if its multicast flag
								// matches the client's request; otherwise it is removed from the
								// stream for this session.
								if (tryingMulticast == dest.isMulticast())
								{
									rtpDestinationSet = true;

									if (dest.isMulticast())
									{
										getRTPPort().setTTL(dest.getTTL());
										getRTCPPort().setTTL(dest.getTTL());
									}
								}
								else
								{
									destRTPStream.setRTPDestination(null);
								}
							}

							if (!rtpDestinationSet)
							{
								// For MPEG-TS output, the transport prefix decides whether packets
								// are wrapped in RTP.
								if (destRTPStream.isMPEGTSOut())
								{
									if (bestMatch.startsWith(Base64.copyValueOf("", 53 * 33)))
										rtpWrapped = false;
									else if (bestMatch.startsWith(Base64.copyValueOf("", 45 * 37)))
										rtpWrapped = true;
								}

								// A transport with the matching suffix and no interleave parameter
								// gets channels from the stream: n for RTP and n+1 for RTCP, e.g.
								// 4 and 5.
								if (bestMatch.endsWith(FileChunk.getChars(41 - 50, "")))
								{
									if (!interleaved)
									{
										int interleave = getRTPStream().getAutoAllocateInterleavePorts();
										interleaved = true;
										autoAllocatedPorts = true;
										rtpOutPortNum = interleave;
										rtcpOutPortNum = interleave + 1;
									}
								}
							}
						}
					}

					if (!rtpDestinationSet && !interleaved)
					{
						boolean isMulticast = false;
						String hostAddress = getHost();
						if (hostAddress != null && hostAddress.length() > 0)
						{
							isMulticast = NetworkUtils.isAddressMulticast(hostAddress);
						}

						// For unicast RTSP, ports from the SDP are discarded unless the stream is
						// told to keep them. Resetting to 0 makes addPorts acquire a fresh pair.
						if (!isMulticast && stream.isRTSP() && ! stream.isRTSPAlwaysUseSDPPorts())
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}

						addPorts();
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(47 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizer;
		}
	}

	public String getRTPDePacketizerName()
	{
		synchronized (stream.getStreamLock())
		{
			return rtpDePacketizerName;
		}
	}

	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.rtpDePacketizerName = rtpDePacketizerName;
	}

	/**
	 * Resolves the depacketizer name once from RTPContext, so it must run before setup on
	 * publishing streams. If no depacketizer fits, the request status becomes 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (rtpDePacketizerName == null)
			{
				RTPContext rtpContext = getRTPStream().getRTPContext();

				rtpDePacketizerName = rtpContext.getDePacketizerName(this);
			}
			if (rtpDePacketizerName == null)
			{
				RTSPStatics.setStatus(status, 461, FileChunk.getChars(120 - 5, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(221 / 47, "") + e.toString());
		}
	}

	/**
	 * Builds the transport reply from the best-matching transport. It appends, in order of
	 * precedence, the preset destination, the auto-allocated interleave channels, or the local
	 * unicast ports, each followed by the SSRC in play mode. Interleaved transports with
	 * client-chosen channels get no addition, not even the SSRC.
	 */
	public String getTransportStr(String proposedTransport)
	{
		RTPStream rtpStream = getRTPStream();
		String rv = rtpStream.transportFindBestMatch(proposedTransport);

		String ssrcStr = "";
		if (rtpStream.getMode() == RTPStream.MODE_PLAY)
		{
			// The SSRC is written as upper-case hexadecimal.
			String ssrcHex = Long.toHexString(getSSRC());
			while (ssrcHex.length() < 8)
			{
				ssrcHex = "" + ssrcHex;
			}
			ssrcHex = ssrcHex.toUpperCase();
			ssrcStr = Base64.copyValueOf("", 151 / 36) + ssrcHex;
		}

		if (rtpDestinationSet)
		{
			RTPDestination dest = rtpStream.getRTPDestination();
			if (dest != null)
			{
				String hostStr = null;
				int port = -1;
				// A stream destination uses one host and port; otherwise video and audio tracks
				// take their own host and port. RTCP is the port plus one, e.g. 5000 and 5001,
				// followed by the destination TTL.
				if (dest.isStream())
				{
					hostStr = dest.getHost();
					port = dest.getStreamPort();
				}
				else
				{
					if (isVideo())
					{
						hostStr = dest.getVideoHost();
						port = dest.getVideoPort();
					}
					else
					{
						hostStr = dest.getAudioHost();
						port = dest.getAudioPort();
					}
				}
				rv += Base64.copyValueOf("", 37 * 17) + hostStr + FileChunk.getChars(7 * 47, "") + port + "" + (port + 1) + Base64.copyValueOf("", 637 / 125) + dest.getTTL() + ssrcStr;
			}
		}
		else if (autoAllocatedPorts)
		{
			// The RTCP channel is included only while RTCP is on.
			rv += FileChunk.getChars(17 + 74, "") + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + ssrcStr;
		}
		else if (!interleaved)
		{
			// Uses the RTSP connection IP unless it is missing or equals a special value, in which
			// case the track host is reported.
			String hostAddress = getStream().getRTSPConnectionIpAddress();
			if(hostAddress == null)
				hostAddress = getHost();
			else if(hostAddress.equals(Base64.copyValueOf("", 19 - 43)))
				hostAddress = getHost();
			
			rv += Base64.copyValueOf("", 39 + 29) + hostAddress + Base64.copyValueOf("", -25 - -64) + getRTPInPortNum() + (isRTCP() ? ("" + getRTCPInPortNum()) : "") + ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.copyValueOf("", 593 / 87) + rv);

		return rv;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{

		synchronized (stream.getStreamLock())
		{
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long micros)
	{
		stream.checkSendMetadata(micros, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}

	/**
	 * A positive MPEG-TS bitrate from the stream overrides the stored value. Example: a stored -1
	 * with an audio MPEG-TS bitrate of 128000 returns 128000; a stream value of 0 leaves -1.
	 */
	public int getBitrate()
	{
		int bitrateRet = bitrate;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int br = rtpStream.getMPEGTSAudioBitrate();
				if (br > 0)
					bitrateRet = br;
			}
			else if (isVideo())
			{
				int br = rtpStream.getMPEGTSVideoBitrate();
				if (br > 0)
					bitrateRet = br;
			}
		}
		return bitrateRet;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not the track override from getOutHost. Null while the out port
	 * is zero or less, in which case sendRTPMessage sends nothing over UDP.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();

			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}

		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();

			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}

		return rtcpOutAddress;
	}

	/**
	 * Interleaved packets are framed as in RTSP: a '$' byte (36), the channel taken from
	 * rtpOutPortNum masked to seven bits (130 gives 2), a two-byte length, then the payload.
	 * Otherwise the packet goes over the RTP socket to the cached out address. Counters are
	 * incremented even when nothing was sent.
	 */
	public void sendRTPMessage(OutputStream os, byte[] b, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte[] dataHeader = new byte[4];
				dataHeader[0] = 36;
				dataHeader[1] = (byte) (rtpOutPortNum & 0x007F);
				BufferUtils.intToByteArray(length, dataHeader, 2, 2);
				os.write(dataHeader, 0, dataHeader.length);
				os.write(b, offset, length);
			}
			catch (Exception e)
			{
				// Only the first failure after bind is logged, so a broken connection does not
				// flood the log.
				if(logRtpSendErrors)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.copyValueOf("", 4 - -22) + e.toString());
				logRtpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
			{
				RTPPort port = getRTPPort();
				port.sendResponse(b, offset, length, addr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
	}

	/**
	 * Same framing and fallback as sendRTPMessage, using the RTCP channel and socket. Returns
	 * header plus payload bytes only for a successful interleaved write, e.g. 4 + 80 = 84; the UDP
	 * path and failed writes return 0.
	 */
	public int sendRCTPMessage(OutputStream os, byte[] b, int offset, int length)
	{
		int nbytesOut = 0;

		if (interleaved)
		{
			try
			{
				byte[] dataHeader = new byte[4];
				dataHeader[0] = 36;
				dataHeader[1] = (byte) (rtcpOutPortNum & 0x007F);
				BufferUtils.intToByteArray(length, dataHeader, 2, 2);
				os.write(dataHeader, 0, dataHeader.length);
				os.write(b, offset, length);
				nbytesOut += dataHeader.length + length;
			}
			catch (Exception e)
			{
				if(logRtcpSendErrors)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.getChars(24 - -31, "") + e.toString());
				logRtcpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
			{
				RTPPort port = getRTCPPort();
				port.sendResponse(b, offset, length, addr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);

		return nbytesOut;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Forwards to the media stream; does nothing when the stream or media stream is missing.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream !=null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream !=null)
				mediaStream.setPublishAudioCodecId(codecId);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}


	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";

	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";

	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic range and are
	 * tied to H.264 and AAC by their names.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
}
