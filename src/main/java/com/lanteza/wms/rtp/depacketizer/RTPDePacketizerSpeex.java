/*
 * Depacketizes an audio track with codec id 11, turning each RTP packet into one output packet of
 * type 8. After the SSRC check, padding removal and sequence tracking, the payload after any
 * header extensions becomes one fragment, minus up to two trailing terminator bytes. The packet is
 * written with the RTCP-converted timecode only when time sync is ready; otherwise a missing-RTCP
 * warning is checked and the packet is discarded. The timestamp of every packet that is processed
 * is kept in lastTimecode, which getAdjTimecode converts for the RTCP event handler registered in
 * startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();
	private RTPSequence				sequence			= new RTPSequence();

	/**
	 * -1 until the first packet has been processed; after that it holds the latest packet
	 * timestamp, whether or not that packet was written.
	 */
	private long					lastTimecode		= -1;
	private RolloverLong			timestamp			= new RolloverLong(32);
	/**
	 * Created at the start of a packet and cleared at the end of each successful call, so normally
	 * it holds one fragment.
	 */
	private RTPPacket				packet				= null;
	private int						fragmentCount		= 0;
	/**
	 * One-shot flag, so the sample-rate warning is logged at most once per instance.
	 */
	private boolean					shouldWarnSampleRate = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(103 - 47, ""));
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String codecString = rtpTrack.getSampleType();
			if (codecString != null && codecString.toLowerCase().startsWith(FileChunk.getChars(442 / 73, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int maxLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-8 - 29, "") + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(29 * 13, "") + DebugUtils.formatBytesShort(buf, offset, maxLog) + "");
		}

		if (!checkRTCPSSRC(address, rtpTrack, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buf, offset, length);

	}

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int maxLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(7 + 112, "") + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(5 * 3, "") + DebugUtils.formatBytesShort(buf, offset, maxLog) + "");
		}

		receiverReportHandler.handleRTPPacket(address, rtpTrack, buf, offset, length);
		if (!checkRTPSSRC(address, rtpTrack, buf, offset, length))
			return;

		length = removeRTPPadding(buf, offset, length);

		sequence.handleRTPPacket(rtpTrack, buf, offset, length);

		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		int timecodeScale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		
		timestamp.set(rtpTimestamp);

		setAudioCodecId(rtpTrack, 11);

		try
		{
			
			int index = skipRTPExtensions(buf, offset, length, 12);

			if(packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
	
				// Frame type is channelCount + 1: mono gives 2 and stereo gives 3.
				int frameType = (channelCount-1)+2;
				// Warns when the track timescale is anything other than 16000.
				if(timecodeScale != 16000 && shouldWarnSampleRate) {
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-19 + 37, ""));
					shouldWarnSampleRate = false;
				}
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());				
			}

			int speexFrameLen = 0;
			// trim up to two trailing 0xFF/0x7F terminator bytes
			for (int pos = 1; pos < 3 && (buf[offset + length - pos] == -1 || buf[offset + length - pos] == 127); pos++)
			{
				speexFrameLen++;
				if (buf[offset + length - pos] == 127)
					break;
			}
			int extlen = 0;
			
			// The fragment starts after the header and extensions and leaves out the trimmed
			// bytes; for length 50, index 12 and 2 trimmed bytes it covers 36 bytes starting at
			// offset + 12.
			PacketFragment fragment = new PacketFragment(buf, offset + index + extlen, length - (index + extlen + speexFrameLen));
			packet.addFragment(fragment);
			fragmentCount++;
			
			// Sync is judged against the packet's own timestamp, which was set when it was
			// created.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// get the client clock info
				long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timecodeScale);
				if (debugLog)
					packet.setDebugLog(true);

				packet.write(rtpTrack, timecode);
			}
			
			// The packet is dropped whether or not it was written, so no audio is carried over to
			// the next RTP packet.
			packet = null;
			fragmentCount = 0;
			// Recorded even when sync is not ready, so getAdjTimecode can start returning values
			// as soon as RTCP sync arrives.
			lastTimecode = timestamp.get();
			
			
		}
		catch (Exception e)
		{
			// Exceptions are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 45 * 27) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 when no timestamp has been seen yet or sync is not ready; otherwise it
		// converts the last timestamp using the track timescale.
		if (lastTimecode == -1 || !(rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode)))
			return -1;

		long rtpTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return rtpTimecode;
	}
}
