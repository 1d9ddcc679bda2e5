/*
 * Reassembles RTP H.264 video payloads into one frame per RTP timestamp and passes each frame on
 * with a one-frame delay. handleRTPPacket checks the SSRC, tracks sequence numbers and timestamps,
 * and appends fragments to currentPacket. A frame is flushed through sendPacket when the next
 * timestamp arrives. Single NAL units, STAP-A units and FU-A units each get a 4-byte big-endian
 * length in front, and FU-A lengths are patched in by resetFuState once the unit closes. A
 * sequence gap switches to a drop mode that lasts until a new timestamp begins, and startup
 * registers this object as the RTCP timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	/**
	 * Fed from each RTP header; its longValue() is compared with lastSequence to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();

	/**
	 * The frame being built for lastTimestamp; null between frames, after a size-cap discard and
	 * while in drop mode.
	 */
	private RTPPacket currentPacket = null;
	private byte pendingBytes[] = null;
	@SuppressWarnings("unused")
	private byte scratchBytes[] = null;
	private Object lock = new Object();
	private long adjTimecode = -1L;
	/**
	 * -1 means nothing has been accepted yet, so the next packet counts as contiguous.
	 */
	private long lastSequence = -1L;
	private boolean waitForFirstEnd = false;
	private int dropCount = 0;
	private boolean unusedFlag = false;
	/**
	 * Bytes counted so far for the open FU-A unit, including the rebuilt NAL header byte;
	 * resetFuState writes it into fuHeaderBuffer.
	 */
	private int fragmentRemaining = 0;
	/**
	 * 5-byte prefix of the open FU-A unit; it is already in currentPacket's fragment list, so
	 * patching it later changes the frame's bytes.
	 */
	private byte[] fuHeaderBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);

	private boolean hasCodecConfig = false;
	/**
	 * Timecode of the last packet handed to super.sendPacket, or -1 before the first one.
	 */
	private long previousTimecode = -1;
	/**
	 * -1 before the first packet, so the first timestamp seen does not count as a new one for drop
	 * mode.
	 */
	private long lastTimestamp = -1L;
	/**
	 * The finished frame held back one step so its timecode can be adjusted when the next frame
	 * arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Count of consecutive non-contiguous packets; reset by any contiguous one.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean startCodesToLengths = false;

	/**
	 * A value of 0 or less turns the frame size cap off.
	 */
	private long maxPacketSize = 0;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context, rtpDePacketizerItem);
		
		// Each property defaults to the field's current value, so a missing property leaves false
		// and 0.
		startCodesToLengths = properties.getPropertyBoolean(Base64.copyValueOf("",-16-29), startCodesToLengths);
		maxPacketSize = properties.getPropertyLong(FileChunk.getChars(22 - -29,""), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(87-72,""));
	}

	public boolean canHandle(RTPTrack rtpStream)
	{
		return rtpStream.isVideo();
	}

	public void handleRTCPPacket(SocketAddress inetAddr, RTPTrack rtpTrack, byte data[], int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("",62-35) + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(28 - -37,"") + DebugUtils.formatBytesShort(data, offset, debugCount) + "");
		}

		if (!checkRTCPSSRC(inetAddr, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(inetAddr, rtpTrack, data, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports a config this returns true from then on.
		if (!hasCodecConfig)
			hasCodecConfig = rtpTrack.isCodecConfig();
		return hasCodecConfig;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	private final void resetFuState()
	{
		// Null when no FU-A unit is open, so the call then only zeroes the counter. Example: a
		// 1000-byte start fragment plus one 500-byte continuation gives 999 + 498 = 1497, written
		// as 00 00 05 D9.
		if (fuHeaderBuffer != null)
		{
			// set the length of the fragments
			fuHeaderBuffer[0] = (byte) ((fragmentRemaining >> 24) & 0xFF);
			fuHeaderBuffer[1] = (byte) ((fragmentRemaining >> 16) & 0xFF);
			fuHeaderBuffer[2] = (byte) ((fragmentRemaining >> 8) & 0xFF);
			fuHeaderBuffer[3] = (byte) ((fragmentRemaining) & 0xFF);
		}

		fuHeaderBuffer = null;
		fragmentRemaining = 0;
	}

	private final void startPacket(long timecode)
	{
		// Only the first call per frame creates the packet, so the frame keeps the timecode of its
		// first packet.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String logContext = "";
		
		Date date = new Date();
		// Formats the current wall-clock time in the system default time zone and locale.
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.copyValueOf("",-23-3), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		return (rtpTrack == null ? Base64.copyValueOf("",57 - -46) : rtpTrack.getStream().getStreamName()) + FileChunk.getChars(109-67,"") + dateFormat.format(date) + FileChunk.getChars(-20-19,"") + logContext;
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String logContext = "";
		return rtpTrack == null ? Base64.copyValueOf("",474/149) : rtpTrack.getStream().getStreamName();
	}
	
	public void handleRTPPacket(SocketAddress inetAddr, RTPTrack rtpTrack, byte data[], int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("",16 - -31) + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("",104+113) + DebugUtils.formatBytesShort(data, offset, debugCount) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(inetAddr, rtpTrack, data, offset, length);

		if (!checkRTPSSRC(inetAddr, rtpTrack, data, offset, length))
			return;

		int packetLength = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(rtpTrack, data, offset, packetLength);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; get() on the rollover counter
		// is used from here on.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timestamp);
		setVideoCodecId(rtpTrack, 7);

		try
		{
			// get the marker bit
			boolean markerEnabled = ((data[offset + 1] >> 7) & 0x1) == 1;

			boolean newTimestamp = false;
			// A changed timestamp closes the frame: the FU-A length is patched before the frame is
			// queued. newTimestamp is set only if an earlier timestamp existed.
			if (timestampRollover.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					resetFuState();
					sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				if (lastTimestamp >= 0)
					newTimestamp = true;
				lastTimestamp = timestampRollover.get();
			}

			if (currentPacket != null)
			{
				// Checked before this packet's payload is added, so a frame can pass the cap by
				// one packet before it is discarded; later packets of the same timestamp start a
				// new packet.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(39 - -63,"")+logContext(rtpTrack)+Base64.copyValueOf("",761/253)+currentPacket.getSize()+FileChunk.getChars(1305/254,"")+maxPacketSize);
					currentPacket = null;
				}
			}
			
			int payloadOffset = 0;
			// 12 is the fixed RTP header size; the result is relative to offset.
			payloadOffset = skipRTPExtensions(data, offset, packetLength, 12);

			if (waitForFirstEnd)
			{
				// Every packet of the damaged frame's timestamp is discarded. The first packet of
				// a new timestamp ends drop mode, and setting lastSequence to one below it lets
				// the check below accept it as contiguous.
				if (!newTimestamp)
				{
					dropCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.getChars(91+40,"") + dropCount);
					return;
				}
				adjTimecode = timestampRollover.get();
				lastSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			long currentSequence = sequence.longValue();
			if (lastSequence == -1L || (lastSequence + 1L) == currentSequence)
			{
				adjTimecode = timestampRollover.get();
				lastSequence = sequence.longValue();
				lossCount = 0;
			}
			else
			{
				lossCount++;
				// More than 30 out-of-order packets in a row force drop mode even for late or
				// duplicate ones.
				if (lossCount > 30)
				{
					waitForFirstEnd = true;
					dropCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(36-3,"") + currentSequence + FileChunk.getChars(17*61,"") + lastSequence + FileChunk.getChars(1264/181,"")+lossCount);
				}
				else if (currentSequence <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("",110-26) + currentSequence + FileChunk.getChars(3*59,"") + lastSequence + Base64.copyValueOf("",51*11) + lossCount);
					return;
				}
				else
				{
					waitForFirstEnd = true;
					dropCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("",12-24) + currentSequence + Base64.copyValueOf("",120-29) + lastSequence + FileChunk.getChars(-30 - -39,"")+lossCount);
				}
				// Entering drop mode discards the partial frame and moves lastSequence to this
				// packet.
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			if (payloadOffset < packetLength)
			{
				if (startCodesToLengths)
				{
					// In this mode payloads are appended whole without reading NAL types;
					// sendPacket converts them later.
					startPacket(timestampRollover.get());
					PacketFragment packetFragment = new PacketFragment(data, offset + payloadOffset, packetLength - payloadOffset);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					int packetType = ((data[offset + payloadOffset + 0] & 0x1F) >> 0);

					// Type 30 is handled as a 12-byte prefix with another NAL header after it.
					if (packetType == 0x1E)
					{
						payloadOffset = payloadOffset + 12;
						packetType = ((data[offset + payloadOffset + 0] & 0x1F) >> 0);
					}

					// Single NAL unit: a 4-byte length goes before the whole payload, NAL header
					// included. Example: 1200 bytes gives 00 00 04 B0.
					if (packetType >= 0 && packetType <= 23)
					{
						int thisLength = packetLength - payloadOffset;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(33*43,"") + timestampRollover.get() + Base64.copyValueOf("",-61 - -20)+thisLength);
						if (thisLength > 0)
						{
							startPacket(timestampRollover.get());
							// Closes any open FU-A unit so its length covers only its own bytes.
							resetFuState();

							// append 4 bytes for length
							byte[] headerBytes = new byte[4];
							headerBytes[0] = (byte) ((thisLength >> 24) & 0xFF);
							headerBytes[1] = (byte) ((thisLength >> 16) & 0xFF);
							headerBytes[2] = (byte) ((thisLength >> 8) & 0xFF);
							headerBytes[3] = (byte) ((thisLength) & 0xFF);

							PacketFragment packetFragment = new PacketFragment(headerBytes, 0, headerBytes.length);
							currentPacket.addFragment(packetFragment);

							// append payload
							packetFragment = new PacketFragment(data, offset + payloadOffset, packetLength - payloadOffset);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (packetType == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(55*21,"") + timestampRollover.get());
						// STAP-A: group data starts after the 1-byte aggregation header, and each
						// unit has a 2-byte size. Example: with groupLength 20 and sizes 8 and 7,
						// count goes 2, 10, 12, 19, and then fewer than 2 bytes remain, so the
						// loop stops.
						int thisLength = 0;
						int groupLength = packetLength - payloadOffset - 1;
						int groupOffset = offset + payloadOffset + 1;
						int count = 0;
						do
						{
							if ((groupLength - count) < 2)
								break;

							thisLength = BufferUtils.byteArrayToInt(data, groupOffset + count, 2);

							if (thisLength == 0)
								break;

							count += 2;

							// A unit whose size runs past the group is skipped, and adding its
							// size to count then ends the loop.
							if (thisLength > 0 && thisLength <= (groupLength - count))
							{
								packetType = ((data[groupOffset + count] & 0x1F) >> 0);
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("",22-2) + timestampRollover.get()+Base64.copyValueOf("",45+12)+thisLength);
								// Types 0, 14 and above 23 are stepped over without being added.
								if (packetType < 1 || packetType > 23 || packetType == 14)
								{
									// ignore invalid types
								}
								else
								{
									startPacket(timestampRollover.get());
									resetFuState();

									// append 4 bytes for length
									byte[] headerBytes = new byte[4];
									headerBytes[0] = (byte) ((thisLength >> 24) & 0xFF);
									headerBytes[1] = (byte) ((thisLength >> 16) & 0xFF);
									headerBytes[2] = (byte) ((thisLength >> 8) & 0xFF);
									headerBytes[3] = (byte) ((thisLength) & 0xFF);

									PacketFragment packetFragment = new PacketFragment(headerBytes, 0, headerBytes.length);
									currentPacket.addFragment(packetFragment);

									// append payload
									packetFragment = new PacketFragment(data, groupOffset + count, thisLength);
									currentPacket.addFragment(packetFragment);
								}
							}
							count += thisLength;
						}
						while (count < groupLength);
					}
					else if (packetType == 28)
					{
						// An FU-A needs its indicator and header bytes before any payload can be
						// read.
						if (payloadOffset + 1 < packetLength)
						{
							// The start bit is the top bit of the FU header.
							boolean isStarting = ((data[offset + payloadOffset + 1] >> 7) & 0x1) == 1;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("",62+38) + timestampRollover.get() + FileChunk.getChars(35*47,"") + isStarting);

							startPacket(timestampRollover.get());

							if (isStarting)
							{
								resetFuState();
								int nalByte1 = (data[offset + payloadOffset + 0] & 0xFF);
								int nalByte2 = (data[offset + payloadOffset + 1] & 0xFF);

								int fuType = (nalByte2 & 0x1F);

								// Rebuilt NAL header: the F and NRI bits of the indicator with the
								// type from the FU header. Example: 0x7C and 0x85 give 0x60 | 5 =
								// 0x65.
								int fb = nalByte1 & 0xe0;
								int nalb = (fb | (fuType));

								fuHeaderBuffer = new byte[5];

								// reserve memory for length
								fragmentRemaining = packetLength - payloadOffset - 2 + 1; // payload without the FU indicator and header, plus the rebuilt NAL header byte
								fuHeaderBuffer[4] = (byte) ((nalb) & 0xFF);

								PacketFragment packetFragment = new PacketFragment(fuHeaderBuffer, 0, fuHeaderBuffer.length);
								currentPacket.addFragment(packetFragment);
							}
							else
							{
								// A continuation adds its payload minus the 2 FU bytes to the
								// running length.
								fragmentRemaining = fragmentRemaining + packetLength - payloadOffset - 2;
							}

							PacketFragment packetFragment = new PacketFragment(data, offset + payloadOffset + 2, packetLength - payloadOffset - 2);
							currentPacket.addFragment(packetFragment);

						}
					}
					else if (packetType == 25)
					{
						// STAP-B, MTAP and FU-B payloads are not unpacked; a throttled warning is
						// logged and the payload is dropped.
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.copyValueOf("",51*53));
					}
					else if (packetType == 26)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(-30+88,""));
					}
					else if (packetType == 27)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(87-63,""));
					}
					else if (packetType == 29)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(-56-31,""));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The packet is abandoned, and state fields keep whatever was set before the throw.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(1396/236,"") + ex.toString());
			ex.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Hooks the RTCP event handler up with this object as timecode provider, so RTCP events
		// can use getAdjTimecode.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for its
		// timestamp.
		if (adjTimecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecode))
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}

	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean isCurrent)
	{
		// Done before the packet is held, so the held packet is already in converted form.
		if (startCodesToLengths)
			rtpPacket.h264StartCodesToLengths();

		RTPPacket packetToSend = null;

		// Sends the previously held frame and holds the new one.
		RTPPacket pendingPacketLocal = pendingPacket;
		if (pendingPacketLocal != null)
		{
			packetToSend = pendingPacketLocal;
			long thisTimecode = pendingPacketLocal.getTimecode();
			long nextTimecode = rtpPacket.getTimecode();
			// A lower next timecode means reordered frames. Example: with previous 3000, pending
			// 9000 and next 6000, pending gets 4500 and an offset of ms(9000) minus ms(4500). With
			// no previous frame it gets 6000.
			if (nextTimecode < thisTimecode)
			{
				// try to reorder the timecodes
				long convertedThisTimecode = nextTimecode;
				long convertedNextTimecode = thisTimecode;

				if (previousTimecode != -1)
					convertedThisTimecode = (previousTimecode + nextTimecode) / 2L;

				int timescale = rtpTrack.getTimescale();
				long thisTimecodeMS = rtcpHandler.convertTimeSyncTimecode(convertedThisTimecode, timescale);
				long nextTimecodeMS = rtcpHandler.convertTimeSyncTimecode(convertedNextTimecode, timescale);
				pendingPacketLocal.setTimecode(convertedThisTimecode);
				pendingPacketLocal.setTimeoffset(nextTimecodeMS - thisTimecodeMS);
			}
		}
		// The newest frame is always held, so the last one waits until another frame arrives.
		pendingPacket = rtpPacket;

		if (packetToSend != null)
		{
			// Records the timecode as adjusted, which the next midpoint uses.
			previousTimecode = packetToSend.getTimecode();
			super.sendPacket(rtpTrack, packetToSend, isCurrent);
		}
	}

}
