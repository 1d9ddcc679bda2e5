/*
 * Rebuilds MPEG video pictures from RTP packets that carry the four-byte video-specific header,
 * grouping the packets by RTP timestamp. A packet whose timestamp differs from the pending
 * packet's completes that picture. The first picture is dropped, codec config is pulled once from
 * picture data and written to the track, and later pictures are formatted and written at their
 * RTCP-synced timecode. The new packet then opens a new pending picture; its header is parsed for
 * the picture type and optional extension bytes, and its payload is appended once time sync is
 * ready. When dumping is enabled, each written picture is also appended to a file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Picture collecting all packets that share one RTP timestamp; it is replaced when a packet
	 * with another timestamp arrives.
	 */
	private RTPPacket pendingPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Timecode of the latest packet that passed the SSRC check; getAdjTimecode reads it.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * True until the first picture boundary; the picture collected before that boundary is
	 * discarded rather than written.
	 */
	private boolean firstFrame = true;
	/**
	 * Holds the first config bytes found; together with codecConfigPending it makes the track
	 * config be set and written only once.
	 */
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;
	private String dumpFilePath = FileChunk.getChars(101 + 5, "");
	private boolean dumpEnabled = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 324 / 54));

		// When dumping is on, any existing dump file is deleted at init so later writes append to
		// a fresh file; failures are ignored.
		if (dumpEnabled)
		{
			try
			{
				File f = new File(dumpFilePath);
				if (f.exists())
					f.delete();
			}			
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Accepts video tracks whose lowercase sample type starts with the expected prefix; unlike the
	 * MP3 depacketizer, it does not check the RTP map type.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(-43 - 29, "")))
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
					Base64.copyValueOf("", 39 * 33) + track.getTrackId() + "" + len + Base64.copyValueOf("", 3 + 21) + DebugUtils.formatBytesShort(rtcpPacketBuffer, offset, datalen) + "");
		}

		if (!checkRTCPSSRC(sendHost, track, rtcpPacketBuffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sendHost, track, rtcpPacketBuffer, offset, len);
	}

	/**
	 * Creates the pending picture only when none exists; the timecode set at creation identifies
	 * the picture for boundary detection.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(11);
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
					FileChunk.getChars(47 + 45, "") + track.getTrackId() + "" + len + Base64.copyValueOf("", 87 + 37) + DebugUtils.formatBytesShort(rtpPacketBuffer, offset, datalen) + "");
		}

		receiverReportHandler.handleRTPPacket(sendHost, track, rtpPacketBuffer, offset, len);

		if (!checkRTPSSRC(sendHost, track, rtpPacketBuffer, offset, len))
			return;

		len = removeRTPPadding(rtpPacketBuffer, offset, len);

		sequence.handleRTPPacket(track, rtpPacketBuffer, offset, len);
		
		long timestamp = BufferUtils.byteArrayToLong(rtpPacketBuffer, offset + 4, 4);
		
		timestampRollover.set(timestamp);
		
		int timescale = track.getTimescale();

		setVideoCodecId(track, 11);

		long adjTimestamp = timestampRollover.get();
		syncTimecode = adjTimestamp;
		
		// A timestamp change closes the pending picture; e.g. a picture pending at 9000 and a
		// packet at 12003 flush the 9000 picture before this packet starts a new one.
		if (pendingPacket != null && pendingPacket.getTimecode() != adjTimestamp)
		{
			if (!firstFrame)
			{
				long playTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), timescale);

				// Try to get codec data from the packet.
				if (codecConfig == null)
				{
					// Codec config is searched for in each completed picture until it is found.
					codecConfig = MPEG2Utils.extractCodecBytes(pendingPacket);		
					
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 17 + 73) + codecConfigInfo.toString());
						}
					}
				}

				// The config is set on the track, the metadata flag is reset, and the config is
				// written at this picture's play timecode ahead of the picture itself.
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();

					RTPUtils.writeCodecConfig(track, 11, playTimecode, codecConfig);
					codecConfigPending = false;
				}
		
				// Pictures are written only after a config exists and formatting succeeds;
				// otherwise they are discarded.
				boolean formatted = MPEG2Utils.formatPacket(pendingPacket, codecConfig);

				if (codecConfig != null && formatted)
				{
					pendingPacket.write(track, playTimecode);

					if (dumpEnabled)
					{
						try
						{
							File f = new File(dumpFilePath);
							// Opens the dump file and seeks to its end, so each picture's
							// fragments are appended in order; errors are ignored.
							RandomAccessFile file = new RandomAccessFile(f, FileChunk.getChars(31 * 41, ""));
							file.seek(file.length());
				
							for (IPacketFragment fragment : pendingPacket.getFragments())
							{
								file.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
				
							file.close();
						}			
						catch (Exception e)
						{
						}
					}
				}
			}

			// Also reached for the first picture, which is therefore discarded; each later
			// boundary goes through the write path above.
			firstFrame = false;
			pendingPacket = null;
		}


		if (pendingPacket == null)
		{
			pendingPacket = createPacket(adjTimestamp);
		}

		try
		{
			int pos = 12;
			pos = skipRTPExtensions(rtpPacketBuffer, offset, len, pos);

			boolean hasExtension = false;

			// Bit 2 of the first header byte flags an extension header after the fixed four bytes.
			hasExtension = ((rtpPacketBuffer[offset + pos] >> 2) & 0x01) == 0x01;
			// Steps past the first two header bytes.
			pos ++;
			pos ++;

			// Each header byte is read only while pos is still inside the packet; a truncated
			// header leaves the payload unappended.
			if (pos < len)
			{
				boolean isIFrame = ((rtpPacketBuffer[offset + pos] >> 7) & 0x01) == 0x01;
				boolean isPFrame = ((rtpPacketBuffer[offset + pos] >> 6) & 0x01) == 0x01;
				boolean isBFrame = ((rtpPacketBuffer[offset + pos] >> 5) & 0x01) == 0x01;
				boolean isDFrame = ((rtpPacketBuffer[offset + pos] >> 4) & 0x01) == 0x01;
				boolean isBTIFrame = ((rtpPacketBuffer[offset + pos] >> 3) & 0x01) == 0x01;
				// The low three bits of the third header byte give the picture type, which sets
				// the frame type below.
				int pictureType = (rtpPacketBuffer[offset + pos] & 0x07);
				pos ++;

				if (pos < len)
				{
					boolean isStartOfSlice = ((rtpPacketBuffer[offset + pos] >> 7) & 0x01) == 0x01;
					int blockCount = (rtpPacketBuffer[offset + pos] >> 4) & 0x07;
					boolean isPacketBreak = ((rtpPacketBuffer[offset + pos] >> 3) & 0x01) == 0x01;
					int mbz1 = (rtpPacketBuffer[offset + pos] & 0x07);
					// Steps over the fourth header byte; pos now points at either the extension
					// header or the payload.
					pos ++;

					if (pos < len)
					{
						if (hasExtension)
						{
							// Bit 6 of the first and of the fourth extension byte decide whether
							// more bytes follow; each skip returns early if it reaches the end of
							// the packet.
							boolean extParam1 = ((rtpPacketBuffer[offset + pos + 0] >> 6) & 0x01) == 0x01;
							boolean extParam2 = ((rtpPacketBuffer[offset + pos + 3] >> 6) & 0x01) == 0x01;
							pos += 4;
							if (pos >= len)
								return;

							if (extParam2)
							{
								pos += 4;
								if (pos >= len)
									return;
							}
							
							if (extParam1)
							{
								// The length byte counts 32-bit words, so a value of 3 skips 12
								// bytes.
								int extensionLength = rtpPacketBuffer[offset + pos] & 0xFF;
								pos += extensionLength<<2;
								if (pos >= len)
									return;
							}
						}

						if (pendingPacket != null)
						{
							// picture type 1 is a key frame, 3 and 4 are disposable
							int frameType = 2;
							if (pictureType == 1)
								frameType = 1;
							else if (pictureType == 3 || pictureType == 4)
								frameType = 3;
							// Every packet sets the frame type, so the last packet of the picture
							// decides it.
							pendingPacket.setFrameType(frameType);

							// Payload is appended only after RTCP time sync; before that the
							// picture collects no data and a missing-RTCP warning check runs.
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
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1486 / 251) + e.toString());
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
