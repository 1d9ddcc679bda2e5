/*
 * Shared groundwork for RTP depacketizers. It merges properties before init, sets the publish
 * codec ids once, strips RTP padding and skips header extensions, and checks each stream's sender
 * address and SSRC. It also warns on a timer while RTCP sync stays absent, and registers an extra
 * RTCP event listener by reflection. Subclasses call init after setProperties, then pass each
 * inbound packet through the check methods before parsing its payload. The RTP and RTCP checks
 * share lastSsrc, so whichever packet arrives first pins the SSRC for both kinds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * -1 means no SSRC seen yet; the first RTP or RTCP packet checked sets it, and later packets
	 * of both kinds must match it.
	 */
	private long lastSsrc = -1L;
	/**
	 * Shared by RTP address, RTP SSRC and RTCP address mismatches, so only the first of these is
	 * logged per instance; RTCP SSRC mismatches use their own flag.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpSsrcWarned = false;
	
	protected boolean debugLog = false;
	/**
	 * The pending flags make the stream's check settings and the pinned address be read only on
	 * the first packet of each kind.
	 */
	private boolean rtpCheckPending = true;
	private boolean rtpCheckSsrc = true;
	private String rtpSourceAddress = null;
	private boolean rtcpCheckPending = true;
	private boolean rtcpCheckSsrc = true;
	private String rtcpSourceAddress = null;
	
	/**
	 * Milliseconds between missing-RTCP warnings; init may override it from properties, and zero
	 * or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1L;
	
	protected static final String RTCPWAITING_WARNING = "";
 
	/**
	 * Per RTP, bit 5 of the first header byte flags padding, and the last byte holds the pad
	 * count. Example: len 100, flag set, last byte 4 gives 96. A count larger than len clamps to
	 * 0, and len 0 is returned unchanged.
	 */
	protected int removeRTPPadding(byte[] data, int off, int len) {
		int newLen = len;
		int hasPadding = 0;
		if(len > 0) 
			hasPadding = (data[off+0] >> 5) & 1;
		if(hasPadding == 1) {
			int padding = data[off+len-1] & 0xff;
			newLen -= padding;
			if(newLen < 0)
				newLen = 0;
		}
		
		return newLen;
	}
	
	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	/**
	 * Only the first call sets the publish codec id; later calls are ignored even with a different
	 * id.
	 */
	protected void setVideoCodecId(RTPTrack videoTrack,int videoCodecId)
	{
		if(!setVideoCodecId)
		{
			videoTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId=true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack videoTrack,int audioCodecId)
	{
		if(!setAudioCodecId)
		{
			videoTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId=true;
		}
	}

	/**
	 * Merges into the existing map rather than replacing it, so earlier keys survive unless
	 * overwritten.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Must follow setProperties, because the warning interval is read from properties here with
	 * the current value as default.
	 */
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;

		rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.getChars(553/89, ""), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog() {
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * The first call only starts the clock. Later calls warn once more than rtcpMissingWarningTime
	 * has passed and then restart the clock, so the warning appears at most once per interval
	 * rather than on every packet.
	 */
	public void checkRTCPMissingWarning()
	{
		if(lastRTCPCheckTime == -1L)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if(rtcpMissingWarningTime > 0)
		{
			if((System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(78+35, ""));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Returns false when the packet should be dropped. On the first call it reads the stream's
	 * SSRC and address settings and, if address checking is on, pins the first sender's host.
	 * Packets from other hosts then fail. A sender that is not an InetSocketAddress passes the
	 * address test.
	 */
	public boolean checkRTPSSRC(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int off, int len)
	{
		boolean sourceAddressValid = true;
		
		boolean checkIpAddr = false;
		if(rtpCheckPending)
		{
			rtpCheckSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			checkIpAddr = rtpTrack.getRTPStream().isCheckIpAddr();
			if(checkIpAddr && socketAddr != null && socketAddr instanceof InetSocketAddress)
				rtpSourceAddress = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();	
			
			rtpCheckPending = false;
		}
		
		if(rtpSourceAddress != null)
		{
			if(socketAddr != null && socketAddr instanceof InetSocketAddress)
			{
				InetSocketAddress addr = (InetSocketAddress)socketAddr;
				if(!addr.getAddress().getHostAddress().equals(rtpSourceAddress))
				{
					sourceAddressValid = false;
				}
			}
	
			if(!sourceAddressValid)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(802/246, "")+((InetSocketAddress)socketAddr).getAddress().getHostAddress()+""+rtpSourceAddress);
					mismatchWarned = true;
				}
			}
		}

		boolean ssrcValid = true;
		if(rtpCheckSsrc)
		{
			ssrcValid = false;
			// The RTP SSRC sits in header bytes 8 to 11.
			long ssrc = BufferUtils.byteArrayToLong(data,off+8,4);
			if(lastSsrc == -1)
			{	
				lastSsrc = ssrc;
				ssrcValid = true;
			}
			else if(ssrc == lastSsrc)
			{
				ssrcValid = true; 
			}
		
			if(!ssrcValid)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(43*33, "")+Long.toHexString(lastSsrc)+""+Long.toHexString(ssrc));
					mismatchWarned = true;
				}
			}
		}
		return sourceAddressValid && ssrcValid; 
	}

	/**
	 * Uses the same scheme as checkRTPSSRC with its own pending flag and pinned address. It
	 * compares against the same lastSsrc, so RTP and RTCP from one sender must carry one SSRC.
	 */
	public boolean checkRTCPSSRC(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int off, int len)
	{
		boolean sourceAddressValid = true;
		
		boolean checkIpAddr = false;
		if(rtcpCheckPending)
		{
			rtcpCheckSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			checkIpAddr = rtpTrack.getRTPStream().isCheckIpAddr();
			if(checkIpAddr && socketAddr != null && socketAddr instanceof InetSocketAddress)
				rtcpSourceAddress = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
			
			rtcpCheckPending = false;
		}
		
		if(rtcpSourceAddress != null)
		{
			if(socketAddr != null && socketAddr instanceof InetSocketAddress)
			{
				InetSocketAddress addr = (InetSocketAddress)socketAddr;
				if(!addr.getAddress().getHostAddress().equals(rtcpSourceAddress))
				{					
					sourceAddressValid = false;
				}
			}
	
			if(!sourceAddressValid)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(-53-44, "")+((InetSocketAddress)socketAddr).getAddress().getHostAddress()+""+rtcpSourceAddress);
					mismatchWarned = true;
				}
			}
		}

		boolean ssrcValid = true;
		if(rtcpCheckSsrc)
		{
			ssrcValid = false;
			// In RTCP the sender SSRC follows the 4-byte common header, at bytes 4 to 7.
			long ssrc = BufferUtils.byteArrayToLong(data,off+4,4);
			if(lastSsrc == -1)
			{
				lastSsrc = ssrc;
				ssrcValid = true;
			}
			else if(ssrc == lastSsrc)
			{
				ssrcValid = true; 
			}
		
			if(!ssrcValid)
			{
				if(!rtcpSsrcWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.copyValueOf("", 823/203)+Long.toHexString(lastSsrc)+""+Long.toHexString(ssrc));
					rtcpSsrcWarned = true;
				}
			}
		}
		return sourceAddressValid && ssrcValid; 
	}
	
	/**
	 * Acts when the stream has an application instance and the properties name a class. It loads
	 * that class by reflection through its no-argument constructor, gives it the timecode provider
	 * and adds it to the given handler. Any failure to load, cast or construct is logged as an
	 * error, and no listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider rtpTimecodeProvider,RTCPHandler rtcpHandler,RTPTrack rtptrack) {
		// check to see if an app instance rtcp event handler has been set 
		IApplicationInstance appInstance = rtptrack.getStream().getAppInstance();
		if(appInstance != null) {
			String rtcpEventHandlerClassName = properties.getPropertyStr(FileChunk.getChars(-57-(-30), ""));
			if(rtcpEventHandlerClassName != null) {
				try {
					Class<IRTCPEventNotify> eventClass = null;
					@SuppressWarnings("unchecked")
					Class<IRTCPEventNotify> tmp = (Class<IRTCPEventNotify>)Class.forName(rtcpEventHandlerClassName);
					eventClass = tmp;
					if(eventClass != null) {
						IRTCPEventNotify eventHandler = (IRTCPEventNotify)eventClass.newInstance();
						if(eventHandler != null) {
							eventHandler.setTimecodeProvider(rtpTimecodeProvider);
							rtcpHandler.addEventListener(eventHandler);
						}
						else {
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.copyValueOf("", 11*31)+rtcpEventHandlerClassName);
						}
					}
					else {
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.copyValueOf("", 45*31)+rtcpEventHandlerClassName);
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.copyValueOf("", -36-(-7))+e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns the payload start: offset when bit 4 of the first byte (the extension flag) is
	 * clear, otherwise offset plus the extension. The 16-bit length at offset+2 counts 32-bit
	 * words after the 4-byte extension header, hence the +1 and the shift by 2. Example: offset
	 * 12, length 2 gives 3 words, so 12 + 12 = 24. A result at or past len falls back to offset.
	 */
	public int skipRTPExtensions(byte[] data, int off, int len, int offset) {
		int ret = offset;
		
		if(((data[off+0] >> 4) & 1) == 1) {
			// RTP header extension
			int hzLen = ((data[off+ret+2] & 0xff) << 8) + (data[off+ret+3] & 0xff) + 1; 
			ret += hzLen << 2;
			if(ret >= len)
				ret = offset;
		}

		return ret;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return receiverReportHandler;
	}	
}
