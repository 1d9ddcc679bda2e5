/*
 * Rebuilds video frames from RTP packets that carry a QuickTime-style payload header. A
 * sample-description block in the payload can arrive in pieces across consecutive packets, so
 * those pieces are collected and parsed once to pull out the track's codec configuration. The
 * remaining payload bytes are gathered as fragments into one RTPPacket, which is sent when a
 * packet with the marker bit arrives. Sequence numbers recorded in lastSequence detect loss, and a
 * gap can flush the partial frame and drop input until the next marker. startup registers this
 * object as timecode provider for the RTCP time-sync handler, which reads keyTimestamp through
 * getAdjTimecode.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	
	/**
	 * Sample-description bytes gathered so far; pendingSeq is the sequence number of the last
	 * piece appended, or -1 when nothing is pending.
	 */
	private byte[] pendingData = null;
	private long pendingSeq = -1;
	private Object lock = new Object();
	
	/**
	 * RTP timestamp of the last accepted packet, -1 until the first marker is seen; getAdjTimecode
	 * converts it.
	 */
	private long keyTimestamp = -1;
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one with the marker bit set; startup replaces
	 * the initial value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timeSyncHandler = new RTCPEventHandlerGeneric();
		
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Once true, later sample-description blocks are skipped instead of collected.
	 */
	private boolean codecConfigReceived = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(29 - 15, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(-64 - -51, "")))
					return true;
			}
		}
		return false;
	}


	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtcpData, int off, int len)
	{
		if (debugLog)
		{
			int dataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(37 - -18, "") + track.getTrackId() + "" + len + Base64.copyValueOf("", 1181 / 220) + DebugUtils.formatBytesShort(rtcpData, off, dataLen) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddress, track, rtcpData, off, len))
			return;
			
		// handle RTCP packets
		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpData, off, len);
	}

	/**
	 * Copies the bytes into a new array of exactly len bytes before storing them on the track, and
	 * latches codecConfigReceived under lock.
	 */
	public void setCodecConfig(RTPTrack track, byte[] data, int off, int len)
	{
		synchronized(lock)
		{
			byte[] config = new byte[len];

			System.arraycopy(data, off, config, 0, len);
			track.setCodecConfig(config);
			codecConfigReceived = true;
		}
	}
	
	/**
	 * Picks up a configuration already present on the track, so collection also stops when the
	 * config came from elsewhere; once true it never goes back.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (fixed text when track is null) and the current
	 * time, formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String result = "";
		Date time = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.copyValueOf("", 1373 / 245), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		String contextName = track == null ? Base64.copyValueOf("", 57 * 19) : track.getStream().getStreamName();
		result = contextName + FileChunk.getChars(895 / 151, "")+formatter.format(time)+FileChunk.getChars(1369 / 246, "");
		return result;
	}		
	
	/**
	 * Returns at once unless the first four bytes match a fixed tag; input shorter than four bytes
	 * leaves qtfhStr empty, which fails the check.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] spData)
	{
		String qtfhStr = "";
		if (spData.length >= 4)
		{
			qtfhStr = BufferUtils.byteArrayToString(spData,0,4);
		}

		if (!qtfhStr.equals(Base64.copyValueOf("", 818 / 160)))
			return;
		
		// entries after the 8 byte header: dataSize[2 bytes] | dataType[2 bytes] | data[dataSize bytes]
		int offset = 8;
		while (offset < spData.length)
		{			
			int dataSize = 0;
			String dataType = null;
			
			dataSize = BufferUtils.byteArrayToInt(spData, offset, 2);
			dataType = BufferUtils.byteArrayToString(spData, offset+2, 2); 
			try
			{
				// For this entry type, ofs points at a length-prefixed description atom and
				// kdscEnd marks the first byte past it.
				if (dataType.equals(Base64.copyValueOf("", 34 + 1)))
				{
					int ofs = offset + 4;
					int kdscSize = BufferUtils.byteArrayToInt(spData, ofs, 4);
					int kdscEnd = ofs + kdscSize;
					ofs += 4;
					String kdscStr = BufferUtils.byteArrayToString(spData, ofs, 4);
					if (kdscStr.equals(Base64.copyValueOf("", 24 - -10)))
					{
						// Skips the atom's 4-byte type and 8 more bytes before the fixed fields
						// listed below.
						ofs += 4;
						ofs += 8;

						ofs += 4;	// reserved[4 bytes]
						ofs += 4;	// kdscVersion[4 bytes]
						ofs += 4;	// versionFourcc[4 bytes]
						ofs += 4;	// vendorFourcc[4 bytes]
						ofs += 2;	// revisionLevel[2 bytes]
						ofs += 2;	// vendorVersion[2 bytes]
						ofs += 4;   // temporalQuality[4 bytes]
						ofs += 4;	// spatialQuality[4 bytes]
						ofs += 4;	// width[4 bytes]
						ofs += 2;	// height[2 bytes]
						
						// length-prefixed compressor name
						int nameLen = BufferUtils.byteArrayToInt(spData, ofs, 1);
						String compressorName = BufferUtils.byteArrayToString(spData, ofs+1, nameLen);
						ofs += nameLen+1;
						ofs += 30;	// reserved[30 bytes] 
						
						// Walks child atoms until one has size zero or ofs reaches kdscEnd; a
						// matching atom's body, after its 8-byte size and type, becomes the codec
						// config, so atomSize 40 stores 32 bytes from ofs+8.
						while(true)
						{
							int atomSize = BufferUtils.byteArrayToInt(spData, ofs, 4);
							if (atomSize == 0)
								break;
							String atomStr = BufferUtils.byteArrayToString(spData, ofs+4, 4); 
							
							nextAtom:
							{
								if (!atomStr.equals(Base64.copyValueOf("", 48 - 7)))
									break nextAtom;
								
								setCodecConfig(track, spData, ofs+8, atomSize-8);
							}
							
							ofs += atomSize;
							if (ofs >= kdscEnd)
								break;
						}						
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, such as reading past the array, is logged and the loop moves on
				// to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(16 + 82, "")+e.toString());
				
				e.printStackTrace();
			}	
			
			// Each entry takes its 4-byte header plus dataSize bytes; the loop stops when fewer
			// than five bytes remain after offset.
			offset += 4+dataSize;
			
			if (offset+4 >= spData.length)
				break;
		}		
	}


	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtpData, int off, int len)
	{
		if (debugLog)
		{
			int headerLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1207 / 203) + track.getTrackId() + "" + len + FileChunk.getChars(877 / 233, "") + DebugUtils.formatBytesShort(rtpData, off, headerLen) + "");
		}
		
		// receiver reports
		receiverReportHandler.handleRTPPacket(remoteAddress, track, rtpData, off, len);

		if (!checkRTPSSRC(remoteAddress, track, rtpData, off, len))
			return;
		
		int dataLen = 0;
		int headerLen = 0;
		
		// dataLen is the packet length with RTP padding removed, and it bounds every later read.
		dataLen = removeRTPPadding(rtpData, off, len);
		
		sequence.handleRTPPacket(track, rtpData, off, dataLen);		
		
		// The RTP timestamp occupies bytes 4 to 7 of the fixed header.
		timestamp.set(BufferUtils.byteArrayToLong(rtpData, off+4, 4));

		setVideoCodecId(track, 7);
		
		try
		{
			// H.264 RTP header fields
			boolean marker = ((rtpData[off+1] >> 7) & 0x1) == 1;		// Marker: 1 bit
			
			// headerLen is the 12-byte fixed header plus any header extension.
			headerLen = skipRTPExtensions(rtpData, off, dataLen, 12);
			int baseOffset = 4;
			
			// Bits of the first payload-header byte: bit 1 marks a frame start and later sets
			// frame type 1, and bit 0 says a sample-description block follows the 4-byte payload
			// header.
			int au_type = (rtpData[off+headerLen+0] >> 2) & 0x3;
			int isQtStartFrag = ((rtpData[off+headerLen+0] >> 1) & 0x1) == 1?1:0;
			int isQtEndFrag = ((rtpData[off+headerLen+0] >>0) & 0x1) == 1?1:0;
			int payloadDescFlag = ((rtpData[off+headerLen+1] >> 7) & 0x1) == 1?1:0;
			int paddingDescFlag = ((rtpData[off+headerLen+2] >> 7) & 0x1) == 1?1:0;
			
			int isStartFrag = 0;
			int isEndFrag = 0;
			
			if(isQtEndFrag != 0)
			{
				// In the block's own header, bits 5 and 4 of the first byte mark its first and
				// last piece, and bytes 2 and 3 hold its length including that 4-byte header.
				isStartFrag = ((rtpData[off+headerLen+baseOffset+0] >> 5) & 0x1);
				isEndFrag = ((rtpData[off+headerLen+baseOffset+0] >> 4) & 0x1);
				
				int auLen = ((rtpData[off+headerLen+baseOffset+2] << 8) + (rtpData[off+headerLen+baseOffset+3] & 0xFF));
				
				//align 32 bits and remove header part
				int padLen = (4 - (auLen % 4));
				if(padLen == 4)
					padLen = 0;
				int alignAuLen = auLen + padLen;
				
				// A block shorter than its own header, or longer than the bytes left in the
				// packet, clears any pending assembly and drops the whole packet.
				if (alignAuLen < 4 || alignAuLen - 4 > dataLen - (headerLen+baseOffset+4))
				{
					pendingData = null;
					pendingSeq = -1;
					return;
				}
	
				// collect fragmented payload description data across consecutive packets
				if(!isCodecConfig(track))
				{
					// A first piece starts a new buffer; a later piece is appended only when its
					// sequence number directly follows pendingSeq, so with pendingSeq 100, packet
					// 101 is appended but packet 103 after a lost 102 is ignored.
					if(isStartFrag != 0)
					{
						pendingData = new byte[alignAuLen-4];
						System.arraycopy(rtpData, off+headerLen+baseOffset+4, pendingData, 0, pendingData.length);
						pendingSeq = sequence.longValue();
					}
					else
					{
						if(pendingData != null && pendingSeq != -1 && sequence.longValue() == pendingSeq + 1)
						{
							byte[] lastPendingData = pendingData;
							int oldLen = lastPendingData.length;
							pendingData = new byte[oldLen + (alignAuLen-4)];
							System.arraycopy(lastPendingData, 0, pendingData, 0, oldLen);
							System.arraycopy(rtpData, off+headerLen+baseOffset+4, pendingData, oldLen, alignAuLen-4);
							pendingSeq = sequence.longValue();
						}
					}							
					
					// The last piece triggers parsing of whatever was gathered, and pendingSeq is
					// cleared even when nothing was pending.
					if(isEndFrag != 0)
					{
						// parse the completed payload description
						if(pendingData != null)
						{
							parsePayloadDescription(track, pendingData);
							pendingData = null;
						}
						pendingSeq = -1;
					}
				}
				
				// The block is skipped in the payload whether or not it was collected.
				baseOffset += alignAuLen;
			}
					
			// parse the payload description header extension if exists
			if(payloadDescFlag != 0)
			{
				int auLen = (rtpData[off+headerLen+baseOffset+2] << 8) + (rtpData[off+headerLen+baseOffset+3] & 0xFF);
				//align 32 bits
				int padLen = (4 - (auLen % 4));
				if(padLen == 4)
					padLen = 0;
				int alignAuLen = auLen + padLen;
	
				baseOffset += alignAuLen;
			}
			
			// While waiting, each packet is counted and discarded; a marker ends the wait and
			// records its timestamp and sequence number, so the next packet is checked against
			// them.
			if (waitForFirstEnd)
			{
				if (marker)
				{
					keyTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd=false;
				}
				
				frameCount++;
				packet = null;
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(970 / 203, "")+frameCount);
				}					
			}
			else
			{
				long nextSequence = sequence.longValue();

				boolean reset = false;
				// An older or repeated sequence number is dropped without changing state. A single
				// lost packet (lastSequence+2) restarts waiting only when no frame is in progress
				// or the timestamp has not changed, and a larger gap always restarts waiting;
				// either way a partial frame is flushed.
				if (lastSequence != -1 && lastSequence+1 != nextSequence)
				{
					if (nextSequence <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(446 / 95, "")+nextSequence+Base64.copyValueOf("", -7 - 6)+lastSequence);
						return;
					}
					
					reset = true;
					
					if (lastSequence+2 == nextSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", 467 / 91)+nextSequence+FileChunk.getChars(29 * 5, "")+lastSequence);
					
						if (keyTimestamp == -1 || packet == null || keyTimestamp == timestamp.get())
						{
							waitForFirstEnd=true;
							frameCount = 0;
						}
					}
					else
					{
						waitForFirstEnd=true;
						frameCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(-3 - 22, "")+nextSequence+Base64.copyValueOf("", 101 + 10)+lastSequence);
					}
					
					if (reset)
					{
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(433 / 82, ""));
							
							// send last missed packet data
							sendPacket(track, packet, true);
						}
						packet = null;
					}
				}
				// After a reset that restarted waiting, the current packet is discarded too.
				if (waitForFirstEnd)
				{
					packet = null;
					return;
				}

				keyTimestamp = timestamp.get();
				lastSequence = nextSequence;
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(49 + 41, "")+(dataLen-(headerLen+baseOffset))+FileChunk.getChars(17 * 59, "")+timestamp+Base64.copyValueOf("", 6 + 62)+marker+Base64.copyValueOf("", 19 + 24)+sequence.longValue());
				}				
				
				// add the remaining payload as a fragment
				if (headerLen+baseOffset < dataLen)
				{
					if(packet == null)
					{
						// The frame takes type 1 when the QuickTime start bit was set on its first
						// fragment, otherwise type 2, and that fragment's timestamp becomes its
						// timecode.
						int frameType = isQtStartFrag != 0?1:2;
	
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}
					PacketFragment fragment = new PacketFragment(rtpData, off+headerLen+baseOffset, dataLen-(headerLen+baseOffset));
					packet.addFragment(fragment);
				}
				
				// The marker closes the frame: it is sent and cleared, so the next fragment starts
				// a new packet.
				if(marker)			
				{
					if (packet != null)
					{
						sendPacket(track, packet, false);
						packet = null;
					}
				}			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.copyValueOf("", 861 / 139)+e.toString());

			e.printStackTrace();
		}		
	}

	/**
	 * Registers this object with the RTCP time-sync handler so getAdjTimecode can be queried.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timeSyncHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timeSyncHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}


	/**
	 * Returns -1 until a key timestamp exists and RTCP time sync is ready for it; otherwise
	 * returns that timestamp converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (keyTimestamp == -1)
			return -1;
		
		if (rtcpHandler.isTimeSyncReady(track, keyTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(keyTimestamp, track.getTimescale());
		return -1;
	}
}
