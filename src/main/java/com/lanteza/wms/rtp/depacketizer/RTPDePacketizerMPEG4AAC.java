/*
 * Turns incoming RTP packets of an audio track, carrying AU-header framed payloads, into timed
 * audio packets written to the track, and relays RTCP packets to a shared RTCP handler. Until a
 * usable AU size or index width is found, the AU header field widths are read from the track info
 * on each packet. After that, each packet's header section is walked AU by AU with a BitReader, a
 * timecode is derived for each AU, and each complete AU is wrapped in an RTPPacket. Packets are
 * written only once the RTCP handler reports time sync is ready, with the codec config written
 * before the first. startup registers this object as the timecode provider that getAdjTimecode
 * serves from the last parsed timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.List;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared at the first flushed AU whether or not a codec config existed, so the config is
	 * written at most once.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * AU being assembled; it is nulled after each write and whenever time sync is not ready, so it
	 * never outlives the AU that created it.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Becomes true once the track info gives a nonzero AU size or index width; until then the
	 * track info is read again on each packet and no AU is parsed.
	 */
	private boolean paramsReady = false;
	private int sizeLength = 0;
	/**
	 * Extra bytes skipped before each payload, derived from sizeLength; stays 0 when sizeLength is
	 * 0.
	 */
	private int headerBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int streamStateLength = 0;
	private int profileLength = 0;
	
	private int auSizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxDataSizeLength = 0;

	/**
	 * Timecode of the last packet parsed without an exception; -1 until then, which getAdjTimecode
	 * reports as not available.
	 */
	private long lastTimecode = -1;
	/**
	 * Set from each packet's RTP timestamp, then moved per AU with setAbs.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	private boolean inferCodecConfig = false;	
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1353 / 206));
		
		// Reads a boolean property, keeping the field's current value (false) when the property is
		// absent.
		inferCodecConfig = properties.getPropertyBoolean(FileChunk.getChars(-27 - -3, ""), inferCodecConfig);	
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts any audio track; the payload format is not checked here.
		return rtpTrack.isAudio();
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			// At most the first 16 bytes are dumped, so long packets keep the log line short.
			int maxBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(751 / 116, "")+rtpTrack.getTrackId()+""+len+FileChunk.getChars(-43 - -53, "")+DebugUtils.formatBytesShort(data, offset, maxBytes)+"");
		}

		// Packets whose SSRC fails the check are dropped before reaching the RTCP handler.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, len);
	}

	/**
	 * Returns defaultValue when the key is missing or its value does not parse as an int, so a
	 * malformed track parameter acts like an absent one.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String key, int defaultValue)
	{
		int value = defaultValue;
		String paramValue = rtpTrack.getTrackInfo(key);
		if (paramValue != null)
		{
			try
			{
				value = Integer.parseInt(paramValue);
			}
			catch (Exception e)
			{
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int maxBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 33 * 27)+rtpTrack.getTrackId()+""+len+FileChunk.getChars(1189 / 208, "")+DebugUtils.formatBytesShort(data, offset, maxBytes)+"");
		}

		// Fed before the SSRC check, so the receiver report handler sees every packet, including
		// ones dropped below.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, len);

		if (!checkRTPSSRC(socketAddress, rtpTrack, data, offset, len))
			return;			

		boolean marker = false;

		// The length is cut so trailing RTP padding is never taken as payload.
		len = removeRTPPadding(data,offset,len);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, len);
		
		// Bytes 4 to 7 of the fixed RTP header hold the timestamp; it becomes the timecode of the
		// first AU.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);

		timecode.set(rtpTimecode);
		
		setAudioCodecId(rtpTrack, 10);

		try
		{

			// The marker flag is the top bit of the second header byte; it is only logged here.
			marker = (data[offset+1] >> 7 & 1) == 1;

			// offset relative to the start of the RTP packet
			int dataOffset = 0;
			int dataLen = len;

			// skip the fixed RTP header
			dataOffset += 12;
					
			// Moves dataOffset past any header extension so it points at the AU header section.
			dataOffset = skipRTPExtensions(data,offset,dataLen,dataOffset);
			
			if (!paramsReady)
			{
				// read the AU header field sizes from the track info
				sizeLength = getTrackInfoInt(rtpTrack, Base64.copyValueOf("", 436 / 111), 0);
				constantSize = getTrackInfoInt(rtpTrack, FileChunk.getChars(1489 / 243, ""), 0);
				constantDuration = getTrackInfoInt(rtpTrack, FileChunk.getChars(-66 - 30, ""), 0);
				streamStateLength = getTrackInfoInt(rtpTrack, Base64.copyValueOf("", 13 * 21), 0);
				profileLength = getTrackInfoInt(rtpTrack, FileChunk.getChars(957 / 194, ""), 0);

				auSizeLength = getTrackInfoInt(rtpTrack, FileChunk.getChars(24 + 26, ""), 0);
				indexLength = getTrackInfoInt(rtpTrack, Base64.copyValueOf("", 1 + 4), 0);
				indexDeltaLength = getTrackInfoInt(rtpTrack, Base64.copyValueOf("", 40 - 61), 0);
				ctsDeltaLength = getTrackInfoInt(rtpTrack, FileChunk.getChars(123 + 57, ""), 0);
				dtsDeltaLength = getTrackInfoInt(rtpTrack, FileChunk.getChars(-40 - 51, ""), 0);
				randomAccessLength = getTrackInfoInt(rtpTrack, Base64.copyValueOf("", 31 + 84), 0);
				auxDataSizeLength = getTrackInfoInt(rtpTrack, FileChunk.getChars(23 * 59, ""), 0);
				
				// Example: sizeLength 13 gives 13/8 = 1, plus 1 for the 5 leftover bits, plus 2,
				// so headerBytes is 4.
				if (sizeLength > 0)
					headerBytes = sizeLength/8 + (sizeLength%8 > 0 ? 1 : 0) + 2;	// number of bytes in each encapsulation header				

				// Without an AU size or index width the header section cannot be walked, so
				// parameters are read again on the next packet.
				if (auSizeLength+indexLength > 0)
					paramsReady = true;

				if (paramsReady && debugLog)
				{ 
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(27 - 10, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(20 + 109, "") + constantSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(41 - 31, "") + constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 62 - 38) + streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(51 * 39, "") + profileLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(447 / 99, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(258 / 39, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(893 / 169, "") + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 129 / 34) + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1403 / 208) + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 53 * 43) + randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 36 - -43) + auxDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 317 / 47) + sizeLength);
				}
			}

			if (paramsReady)
			{
				// The first two payload bytes give the length of the AU header section in bits,
				// high byte first.
				int aacHeaderBits = ((data[dataOffset + offset] & 0xff) << 8) | ((data[dataOffset + offset + 1] & 0xff));
				// Rounded up to whole bytes plus the 2-byte length field: 16 bits gives 2 + 0 + 2
				// = 4 bytes, 13 bits gives 1 + 1 + 2 = 4.
				int aacHeaderSize = aacHeaderBits / 8 + ((aacHeaderBits % 8) > 0 ? 1 : 0) + 2;

				int index = 0;

				BitReader bitReader = null;

				// When the declared headers run past the packet end, no reader is made and the
				// loop below exits at once without writing anything.
				if (aacHeaderSize <= dataLen - dataOffset)
				{
					// The reader gets only the header bits after the length field, so its count()
					// measures consumed bits against aacHeaderBits.
					byte[] dst = new byte[aacHeaderSize-2];
					System.arraycopy(data, dataOffset + offset + 2, dst, 0, aacHeaderSize-2);

					bitReader = new BitReader(dst);
				}

				int rtpTimescale = rtpTrack.getTimescale();
				int au = 0;
				boolean firstFragment = true;
				long startTimecode = timecode.get();
				int codedStreamOffset = 0;
				
				do
				{
					// A break leaves the do-while before its condition runs, so a null reader
					// never reaches count().
					if (bitReader == null)
						break;

					long trackTimecode = startTimecode;
					int payloadLen = 0;

					// Each field is read only when its width is nonzero, in the order size, index,
					// CTS, DTS, random access, aux size; any field that does not fit in the
					// remaining bits ends the loop.
					if (auSizeLength > 0)
					{
						if (bitReader.remaining() < auSizeLength)
							break;

						payloadLen = bitReader.getInt(auSizeLength);
					}
					else if (constantSize > 0)
						payloadLen = constantSize;

					// The first AU carries an absolute index, later ones a delta added to the
					// running index.
					if (firstFragment && indexLength > 0)
					{
						if (bitReader.remaining() < indexLength)
							break;

						index = bitReader.getInt(indexLength);
					}
					else if (!firstFragment && indexDeltaLength > 0)
					{
						if (bitReader.remaining() < indexDeltaLength)
							break;

						index += bitReader.getInt(indexDeltaLength);
					}

					int cts = 0;
					int hasCts = 0;

					if (ctsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;

						hasCts = bitReader.getBit();

						if (hasCts > 0)
						{
							if (bitReader.remaining() < ctsDeltaLength)
								break;
							
							cts = bitReader.getIntSigned(ctsDeltaLength);

							// The signed CTS delta is applied to the packet timestamp, not to the
							// previous AU's timecode.
							trackTimecode += cts;
						}
					}

					int dts = 0;
					int hasDts = 0;

					if (dtsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						
						hasDts = bitReader.getBit();
						
						if (hasDts > 0)
						{
							if (bitReader.remaining() < dtsDeltaLength)
								break;
							
							dts = bitReader.getIntSigned(dtsDeltaLength);
						}
					}

					int randomAccess = 0;
					if (randomAccessLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						
						randomAccess = bitReader.getBit();
					}

					int auxData = 0;

					if (auxDataSizeLength > 0)
					{
						if (bitReader.remaining() < auxDataSizeLength)
							break;

						auxData = bitReader.getInt(auxDataSizeLength);
					}

					// The first AU keeps the packet timestamp; each later AU follows the previous
					// one by constantDuration, else the track's samples per frame, unless it
					// carries a CTS. Example: timestamp 90000 and 1024 samples per frame put the
					// second AU at 91024 and the third at 92048.
					if (!firstFragment)
					{
						long originalTimecode = timecode.get();
						long newTimecode = 0;
						if(hasCts == 0)
						{
							if (constantDuration > 0)
							{
								newTimecode = originalTimecode + constantDuration;
							}
							else
							{
								newTimecode = originalTimecode + rtpTrack.getSamplesPerFrame();
							}
						}
						else
							newTimecode = trackTimecode;
						
						timecode.setAbs(newTimecode);
					}

					// A DTS delta moves the current timecode again, after any CTS-based placement.
					if (hasDts > 0)
					{
						long newTimecode = timecode.get() + dts;
						timecode.setAbs(newTimecode);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(834 / 183, "") + marker + FileChunk.getChars(51 + 84, "") + timecode.get() + Base64.copyValueOf("", 55 + 67) + payloadLen + FileChunk.getChars(20 - -21, "") + index + Base64.copyValueOf("", -21 - 31) + cts + Base64.copyValueOf("", 27 * 59) + dts + FileChunk.getChars(7 * 9, "") + randomAccess + FileChunk.getChars(67 + 57, "") + auxData);

					if (payloadLen > 0)
					{
						// Payloads start after the AU header section, then headerBytes, then the
						// sizes of the AUs already read, which codedStreamOffset totals.
						int dataIn = dataOffset + aacHeaderSize;

						int payloadPos = offset + dataIn + headerBytes + codedStreamOffset;
						// Bytes left from this payload's start to the end of the packet.
						int payloadSize = offset + dataLen - payloadPos;

						//if we have the entire packet
						if (payloadSize >= payloadLen)
						{
							// A new packet takes this AU's current timecode; type, codec and frame
							// type are fixed values.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecode.get());
							}
	
							PacketFragment packetFragment = new PacketFragment(data, payloadPos, payloadLen);
							pendingPacket.addFragment(packetFragment);
							
							List fragments = pendingPacket.getFragments();
							IPacketFragment firstPacketFragment = (IPacketFragment)fragments.get(0);
							// At least 7 bytes are needed to try decoding an ADTS header at the
							// start of the first fragment.
							if (firstPacketFragment!=null && firstPacketFragment.getLen()>=7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstPacketFragment.getBuffer(), firstPacketFragment.getOffset());
								if (aacFrame!=null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 397 / 73)+pendingPacket.getSize()+FileChunk.getChars(-61 - 11, "")+aacFrame.toString());
									
									// The bytes are treated as an ADTS header only when the frame
									// size they declare equals the assembled size, so payload
									// bytes that merely parse as a header are kept.
									if (aacFrame.getSize()==pendingPacket.getSize())
									{
										// no codec config in the track info: derive it from the ADTS header
										if (rtpTrack.getCodecConfig()==null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											rtpTrack.setCodecConfig(codecConfig);
										}
										
										// remove the ADTS header
										firstPacketFragment.setOffset(firstPacketFragment.getOffset()+7);									
										firstPacketFragment.setLen(firstPacketFragment.getLen()-7);
										
										pendingPacket.setSize(pendingPacket.getSize()-7);
									}
								}
							}
							
							// When time sync is not ready for this timecode, the AU is discarded
							// rather than held, and a missing-RTCP warning check runs instead.
							boolean canFlushTimecode = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							if (!canFlushTimecode)
								pendingPacket = null;

							if (!canFlushTimecode)
							{
								checkRTCPMissingWarning();
							}
							else
							{
								// Maps the RTP timecode through the track timescale onto the
								// synced timeline used for both the codec config and the audio.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), rtpTimescale);
								
								// The codec config, from the track info or derived from ADTS
								// above, is written once, ahead of the first flushed AU and with
								// its timecode.
								if (sendCodecConfig)
								{
									byte aacSpecificConfig[] = rtpTrack.getCodecConfig();
									if (aacSpecificConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 915 / 155)+DebugUtils.formatBytesShort(aacSpecificConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacSpecificConfig, 0);
											if (aacFrame!=null)
												WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 34 - -16)+aacFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, aacSpecificConfig);
									}

									sendCodecConfig = false;
								}

								if (debugLog)
								{
									pendingPacket.setDebugLog(true);
								}

								pendingPacket.write(rtpTrack, adjTimecode);
								pendingPacket = null;
							}
						}
					}
					
					// Advanced even when the AU was skipped for lack of bytes, so later AUs keep
					// their positions.
					codedStreamOffset += payloadLen;
					
					au++;
					
					// From here on index fields are read as deltas; the loop repeats while the
					// reader has consumed fewer bits than aacHeaderBits.
					firstFragment = false;
				}
				while (bitReader.count() < aacHeaderBits);
			}

			// Skipped when parsing throws, so getAdjTimecode keeps the last good value.
			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			// Any exception while parsing drops the rest of this packet; the next packet is
			// handled normally.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(17 + 38, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Makes this object the timecode provider for RTCP events and subscribes the event handler
		// to the shared RTCP handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// -1 means no timecode is available, either before the first parsed packet or before time
		// sync is ready.
		if (lastTimecode == -1)
			return -1;

		if (!rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}
	
}
