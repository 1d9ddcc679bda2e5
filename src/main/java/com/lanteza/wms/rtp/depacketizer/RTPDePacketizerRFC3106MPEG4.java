/*
 * Rebuilds MPEG-4 video frames from RTP packets by grouping payloads that share an RTP timestamp.
 * When a packet arrives with a new timestamp, the pending frame is finished. The first frame is
 * dropped, codec config is taken once from the track or else from frame data and written to the
 * track, and later frames are formatted and written at their RTCP-synced timecode. Everything
 * after the RTP header and extensions is appended to the new pending frame once time sync is
 * ready. RTCP packets feed the shared handler, whose sync state governs both writing and
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame collecting the packets with one RTP timestamp; null only before the first packet.
	 */
	private RTPPacket pendingPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Timecode of the latest packet that passed the SSRC check, or -1 before any; getAdjTimecode
	 * uses it.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the frame collected before it is discarded.
	 */
	private boolean firstFrame = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared after the config is first written, so the track config is set and the config written
	 * only once.
	 */
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(36 + 47, ""));
	}

	/**
	 * Accepts video tracks whose lowercase sample type starts with the expected prefix; it does
	 * not check the RTP map type.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(33 * 37, "")))
					return true;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sendHost, RTPTrack track, byte[] rtcpPacketBuffer, int offset, int len)
	{
		if (debugLog)
		{
			int datalen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.getChars(-47 - 35, "") + track.getTrackId() + "" + len + FileChunk.getChars(95 + 48, "") + DebugUtils.formatBytesShort(rtcpPacketBuffer, offset, datalen) + "");
		}

		if (!checkRTCPSSRC(sendHost, track, rtcpPacketBuffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sendHost, track, rtcpPacketBuffer, offset, len);
	}

	private final RTPPacket createPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(10);
			pendingPacket.setFrameType(2);
			pendingPacket.setTimecode(timecode);
		}

		return pendingPacket;
	}

	public void handleRTPPacket(SocketAddress sendHost, RTPTrack track, byte[] rtpPacketBuffer, int offset, int len)
	{
		if (debugLog)
		{
			int datalen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.getChars(10 - 12, "") + track.getTrackId() + "" + len + Base64.copyValueOf("", 44 - 53) + DebugUtils.formatBytesShort(rtpPacketBuffer, offset, datalen) + "");
		}

		receiverReportHandler.handleRTPPacket(sendHost, track, rtpPacketBuffer, offset, len);

		if (!checkRTPSSRC(sendHost, track, rtpPacketBuffer, offset, len))
			return;

		len = removeRTPPadding(rtpPacketBuffer, offset, len);

		sequence.handleRTPPacket(track, rtpPacketBuffer, offset, len);
		
		long timestamp = BufferUtils.byteArrayToLong(rtpPacketBuffer, offset + 4, 4);
		
		timestampRollover.set(timestamp);
		
		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);

		long adjTimestamp = timestampRollover.get();
		syncTimecode = adjTimestamp;
		
		// A changed timestamp closes the pending frame; e.g. with packets at 1000, 1000 and 4600,
		// the 1000 frame is finished when the 4600 packet arrives.
		if (pendingPacket != null && pendingPacket.getTimecode() != adjTimestamp)
		{
			if (!firstFrame)
			{
				long playTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), timescale);

				if (codecConfig == null)
				{
					// Try to get codec data from the track.
					if (codecConfig == null)
					{
						// Config bytes supplied with the track take priority; only if they are
						// absent is frame data searched, and this repeats for each completed frame
						// until a config is found.
						codecConfig = track.getConfigBytes();
					}

					// Try to get codec data from the packet.
					if (codecConfig == null)
					{
						codecConfig = MPEG4Utils.extractCodecBytes(pendingPacket);		
					}
					
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 799 / 161) + codecConfigInfo.toString());
						}
					}
				}

				// The config is set on the track, the metadata flag is reset, and the config is
				// written at this frame's play timecode before the frame itself.
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();

					RTPUtils.writeCodecConfig(track, 10, playTimecode, codecConfig);
					codecConfigPending = false;
				}

				boolean formatted = MPEG4Utils.formatPacket(pendingPacket, codecConfig);

				// Frames are written only once a config exists and formatting succeeded; otherwise
				// they are dropped.
				if (codecConfig != null && formatted)
				{
					pendingPacket.write(track, playTimecode);
				}
			}

			// Also runs for the first frame, which is therefore discarded; the current packet then
			// opens a new pending frame.
			firstFrame = false;
			pendingPacket = null;
		}

		if (pendingPacket == null)
		{
			pendingPacket = createPacket(adjTimestamp);
		}

		try
		{
			// No payload header follows the RTP header, so once extensions are skipped the rest of
			// the packet is payload.
			int pos = 12;
			pos = skipRTPExtensions(rtpPacketBuffer, offset, len, pos);

			if (pendingPacket != null)
			{
				// Payload is appended only after RTCP time sync; before that frames collect no
				// data and a missing-RTCP warning check runs.
				boolean timeSynced = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
	
				if (!timeSynced)
				{
					if (!timeSynced)
						checkRTCPMissingWarning();
				}
				else
				{
					int left = len - pos;
					if (left > 0)
						pendingPacket.addFragment(new PacketFragment(rtpPacketBuffer, offset + pos, left));	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(61 - 36, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Copies the track's wait-for-first-end setting, then makes this object the RTCP event
		// handler's timecode provider and registers that handler.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the latest packet timecode through RTCP sync, or returns -1 before any packet or
	 * before sync is ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1L;
	}

}
