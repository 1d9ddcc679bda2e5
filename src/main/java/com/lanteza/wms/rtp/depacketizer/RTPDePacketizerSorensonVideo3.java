/*
 * Depacketizes RTP and RTCP traffic for one video track. RTCP packets that pass the SSRC check go
 * straight to the shared RTCP handler. Each RTP packet is fed to the receiver report handler
 * first, then checked for SSRC, stripped of padding and recorded in the sequence tracker. Its
 * 32-bit timestamp is then stored, the track's video codec id is set to 2, and the first four bits
 * of the payload header are read after any header extensions. startup must run before packets
 * arrive, because it registers this object as the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence				sequence= new RTPSequence();

	/**
	 * -1 means no packet timestamp has been recorded, and getAdjTimecode returns -1 while it
	 * holds.
	 */
	private long					lastTimecode		= -1;
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();
	private RolloverLong			timestamp			= new RolloverLong(32);

	/**
	 * Copied from the track in startup; it has no default of its own beyond false.
	 */
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 19 * 51));
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String codecString = rtpTrack.getSampleType();
			if (codecString != null && codecString.toLowerCase().startsWith(Base64.copyValueOf("", -25 - 59)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int maxLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 23 * 53) + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("", 47 * 3) + DebugUtils.formatBytesShort(buf, offset, maxLog) + "");
		}

		// A packet whose SSRC check fails is dropped here and never reaches the RTCP handler.
		if (!checkRTCPSSRC(address, rtpTrack, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buf, offset, length);

	}

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int maxLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(126 + 111, "") + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("", 9 + 100) + DebugUtils.formatBytesShort(buf, offset, maxLog) + "");
		}

		// The receiver report handler runs before the SSRC check, so it also sees packets that the
		// check then rejects.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, buf, offset, length);
		if (!checkRTPSSRC(address, rtpTrack, buf, offset, length))
			return;

		// Shrinks length to drop trailing RTP padding, so the reads below stop before it.
		length = removeRTPPadding(buf, offset, length);

		sequence.handleRTPPacket(rtpTrack, buf, offset, length);

		// Bytes 4 to 7 of the fixed RTP header hold the packet timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);

		timestamp.set(rtpTimestamp);

		int timecodeScale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 2);

		try
		{
			// DEBUG
			System.out.println(DebugUtils.formatBytes(buf, offset, Math.min(length, 128)));
			System.out.println(FileChunk.getChars(238 / 45, "") + timestamp.get() + Base64.copyValueOf("", 106 - 27) + length + FileChunk.getChars(8 + 17, "") + sequence.longValue());

			int extlen = 0;
			// The search starts at 12, the size of the fixed RTP header, and the returned index is
			// relative to offset.
			int index = skipRTPExtensions(buf, offset, length, 12);

			// The reader is bounded at offset + length, and skip takes bits, so the byte position
			// is shifted left by 3; with offset 0 and index 12 it skips 96 bits.
			BitReader reader = new BitReader(buf, offset + length);
			// seek to the byte position of the video info
			reader.skip((offset + index + extlen) << 3);
			
			reader.skip(1); // 1 bit - always zero
			int picTypeFlag = reader.getInt(1); // I = picTypeFlag, P = !picTypeFlag
			int freeFormat = reader.getInt(1); // must be zero
			int vCount = reader.getInt(1); // non-zero if has video packets

		}
		catch (Exception e)
		{
			// Any parse failure is logged, and the packet contributes nothing further.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(365 / 78, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		// Lets the RTCP event handler query this depacketizer's timecodes through
		// IRTPTimecodeProvider.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a timestamp has been recorded and the RTCP handler reports time sync
		// ready for it; after that the RTP timestamp is converted to the synced clock.
		if (lastTimecode == -1 || !(rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode)))
			return -1;

		long rtpTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return rtpTimecode;
	}

}
