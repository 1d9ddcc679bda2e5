/*
 * Turns FLV-framed H.264 video packets into RTP payloads following RFC 3984, and builds the
 * matching SDP description. Each call to handleAMFPacket first lets the RTCP sender act. It then
 * either stores codec configuration from an AVC sequence header, or walks the length-prefixed NAL
 * units of a frame and queues payload blocks that are written at the end of the call. Small NAL
 * units go out alone or grouped into STAP-A aggregates, and NAL units larger than maxPacketSize
 * are split into FU-A fragments. The stored configuration sets the length-prefix size for later
 * frames, with four bytes assumed until a sequence header has been seen.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound in bytes for a NAL unit sent whole or for an aggregate's payload; larger NAL
	 * units are fragmented.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be packed into one aggregate by flushPendingFragments in the multi
	 * path; pendingCount and pendingSize must match its count and summed length.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * In the multi path, chooses equal-sized FU-A fragments over maximum-sized fragments followed
	 * by a short remainder.
	 */
	protected boolean isBalanced = true;      

	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Last RTP timecode computed for a media packet, in track timescale units; it is -1 until one
	 * is computed.
	 */
	protected long lastTimecode = -1;

	/**
	 * Selects handleAMFPacketSingleOptimization over the multi path, and can be replaced once from
	 * the stream properties.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	/**
	 * Replaced by each AVC sequence header; the info's nalUnitLen gives the length-prefix size of
	 * the frames that follow.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in RTP's dynamic payload type range; it is used both in the SDP and when writing
		// packets.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream msi, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		// Stream properties are read on the first packet only, so later property changes do not
		// switch paths.
		if (!inited)
		{
			if (msi != null)
			{
				WMSProperties props = msi.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(FileChunk.getChars(51 - 35, ""), singleOptimization);
			}
			
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, msi, track, amfPacket, timecode);
		
		return handleAMFPacketMultiOptimization(outputStream, msi, track, amfPacket, timecode);
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream msi, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int deltaSent = 0;

		// RTCP gets its turn before any media is handled, and its byte count is part of the
		// returned total even for packets that are skipped.
		deltaSent += rtcpSender.sendRTCP(outputStream, this, msi, track, amfPacket, timecode);

		try
		{
			// Nine bytes is the five-byte FLV video header plus one four-byte length prefix;
			// shorter packets hold no NAL unit and are ignored.
			if (amfPacket.getSize() >= 9)
			{
				
				byte[] buf = amfPacket.getData();
				int len = amfPacket.getSize();
				int videoBType = amfPacket.getFirstByte();
				int videoControl = amfPacket.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(videoBType);

				// Codec id 7 is AVC. Control value 0 is a sequence header whose configuration is
				// stored, and other values except 1 are dropped; everything else, including other
				// codecs, is handled as media.
				if (videoCodec == 7 && videoControl != 1)
				{
					if (videoControl == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, len-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
					}
				}
				else
				{
					// Keeps any other configuration packet from being sent as media.
					if (FLVUtils.isVideoCodecConfig(amfPacket))
						return deltaSent;
					
					int timescale = track.getTimescale();

					// Timecode in milliseconds plus the composition offset, scaled to the track
					// clock: 1000 ms with offset 0 at 90000 Hz gives 90000.
					long outTimecode = ((timecode+FLVUtils.getVideoTimecodeOffset(buf)) * timescale) / 1000;
					lastTimecode = outTimecode;

					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					int pos = 5;
					
					// Each NAL unit is preceded by a length of nalUnitLen bytes; a zero, negative
					// or overrunning length stops parsing for the rest of the packet.
					while(pos+nalUnitLen <= len)
					{
						int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);pos+=nalUnitLen;
						if (nalLen <= 0 || pos+nalLen > len)
							break;

						// A NAL unit too big for one packet first forces out any pending
						// aggregate, so packets stay in NAL order.
						if (nalLen > maxPacketSize)
						{
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, outTimecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if (isBalanced)
							{
								// calculate the fragment size and number of fragments
								int nalLenNoHeader = nalLen-1;
								// The NAL header byte is not copied, so nalLen-1 bytes are split,
								// and each fragment spends two bytes on the FU indicator and FU
								// header.
								int maxFragmentDataLen = maxPacketSize-2;   
								int fragCount = ((nalLenNoHeader)/(maxFragmentDataLen))+(((nalLenNoHeader)%(maxFragmentDataLen) > 0) ? 1 : 0);
								// With maxPacketSize 1360 and nalLen 3000, 2999 bytes at most 1358
								// per fragment gives 3 fragments of 1000, then 1000, then a
								// trimmed 999.
								int fragLen = ((nalLenNoHeader)/fragCount)+(((nalLenNoHeader)%fragCount > 0) ? 1 : 0);
								int offset = 1;
								int nalUnitType = buf[pos] & 0x1f;
								int fragNumber = 0;
								
								while(offset < nalLen)
								{
									if (offset+fragLen > nalLen)
									{
										fragLen = nalLen - offset;
									}
									byte[] fragBuf = new byte[RTPHEADERSIZE + 2 + fragLen];
									// Blocks are queued in sending order before being filled, and
									// the first RTPHEADERSIZE bytes are not written here.
									PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
									addPendingBlock(pendingBlock);
									// The FU indicator keeps the forbidden and NRI bits of the
									// original NAL header, with type 28 (FU-A).
									fragBuf[RTPHEADERSIZE] = (byte)((buf[pos] & 0xe0) + 28);
									// The FU header sets the start bit on the first fragment and
									// the end bit on the fragment that reaches nalLen, and carries
									// the original NAL unit type.
									fragBuf[13] = (byte)(((fragNumber==0)?0x80:0x00) + (((offset+fragLen) == nalLen)?0x40:0x00) + (nalUnitType & 0x1f));
									System.arraycopy(buf, pos+offset, fragBuf, RTPHEADERSIZE+2, fragLen);
									
									fragNumber++;
									offset += fragLen;
								}                                
							}
							else
							{
								int offset = 1;
								int nalUnitType = buf[pos] & 0x1f;
								int fragNumber = 0;
								while(offset < nalLen)
								{
									// With fixed-size fragments, the same 3000-byte NAL unit
									// becomes 1358, 1358 and 283 bytes.
									int fragLen = maxPacketSize-2;
									if (offset+fragLen > nalLen)
									{
										fragLen = nalLen - offset;
									}
									byte[] fragBuf = new byte[RTPHEADERSIZE + 2 + fragLen];
									PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
									addPendingBlock(pendingBlock);
									fragBuf[RTPHEADERSIZE] = (byte)((buf[pos] & 0xe0) + 28);
									fragBuf[13] = (byte)(((fragNumber==0)?0x80:0x00) + (((offset+fragLen) == nalLen)?0x40:0x00) + (nalUnitType & 0x1f));
									System.arraycopy(buf, pos+offset, fragBuf, RTPHEADERSIZE+2, fragLen);
									
									fragNumber++;
									offset += fragLen;
								}                                
							}
						}
						else
						{
							// An aggregate costs one STAP-A header byte, two length bytes per NAL
							// unit and the NAL data. With 2 pending units totalling 1000 bytes and
							// a 400-byte unit, 1+6+1400=1407 exceeds 1360, so the pending units
							// are sent first.
							if (1+2*(pendingCount+1)+(pendingSize+nalLen) > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, outTimecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							pendingFragments.add(new PacketFragment(buf, pos, nalLen));
							pendingCount++;
							pendingSize += nalLen;
						}

						pos+=nalLen;
						if (pos >= len)
							break;
					}
					
					// Aggregates never span media packets, because each packet carries its own
					// timecode.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, outTimecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					// All blocks queued for this packet are written here with the H.264 payload
					// type, and the returned byte count is added to the RTCP count.
					deltaSent += writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.copyValueOf("", 505 / 81) + e.toString());
			e.printStackTrace();
		}
		return deltaSent;		
	}

	/**
	 * Empties pendingFragments into one queued block. A single NAL unit is sent as is; several
	 * become a STAP-A sized from count and size, so those must match the list. Units of 10 and 20
	 * bytes give a payload of 1+2*2+30=35 bytes.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int count, int size, long outTimecode)
	{
		int fragSizeSum = 0;
		PacketFragment fragLen = null;
		
		int numFrags = pendingFragments.size();
		if (numFrags > 0)
		{
			byte[] fragBuf = null;
			
			if (numFrags == 1)
			{
				fragLen = pendingFragments.remove(0);
				fragBuf = new byte[RTPHEADERSIZE + (fragLen.getLen())];
				PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
				addPendingBlock(pendingBlock);

				System.arraycopy(fragLen.getBuffer(), fragLen.getOffset(), fragBuf, RTPHEADERSIZE, fragLen.getLen());						
			}
			else
			{
				fragBuf = new byte[RTPHEADERSIZE + 1 + count*2 + size];
				PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
				addPendingBlock(pendingBlock);

				// 24 is the STAP-A type, and each unit then follows its own two-byte length.
				fragBuf[RTPHEADERSIZE] = 24;
				fragSizeSum = 1;
				while(numFrags > 0)
				{
					fragLen = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragLen.getLen(), fragBuf, RTPHEADERSIZE+fragSizeSum, 2);
					fragSizeSum+=2;
					System.arraycopy(fragLen.getBuffer(), fragLen.getOffset(), fragBuf, RTPHEADERSIZE+fragSizeSum, fragLen.getLen());
					fragSizeSum+=fragLen.getLen();
					numFrags--;
				}
			}
		}
	}
	
	/**
	 * Sends nothing and returns zero.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream msi, RTPTrack track)
	{
		return 0;
	}
	
	/**
	 * Builds the SDP lines for the video track from the AVC configuration in metaData, and falls
	 * back to values stored on the stream's video track. The timescale defaults to 90000 when it
	 * is not positive.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream ms, AMFPacket amfPacket, AMFPacket metaData, int index, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			String sdpParameterSetsStr = FileChunk.getChars(727 / 117, "");
			
			String sizeStr = null;
			String sizeStrAlt = null;
			double sdpFrameRate = 0.0;

			boolean useDisplayDimensions = false;
			// A switch in the application's RTP properties decides whether display size or coded
			// size is advertised.
			if (track != null)
			{
				RTPStream rtpStream=track.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						useDisplayDimensions = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(47 * 21, ""), useDisplayDimensions);
				}				
			}
			
			long controlTimecode = 0;
			if (amfPacket != null)
				controlTimecode = amfPacket.getAbsTimecode();

			// At least seven bytes are needed before the configuration is parsed for parameter
			// sets, size and frame rate.
			if (metaData != null && metaData.getSize() >= 7)
			{
				byte[] buf = metaData.getData();
				
				// skip over the tag headers that we don't need
				int offset = 5;
				int len = metaData.getSize() - offset;
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(buf, offset, len);

				if (h264CodecConfigParts != null)
				{
					try
					{
						// A decode failure is swallowed, so profile and parameter sets are still
						// advertised even without size or frame rate.
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(metaData.getData(), offset);
						if (h264CodecConfigInfo != null)
						{
							sdpFrameRate = h264CodecConfigInfo.frameRate;
							
							if (useDisplayDimensions)
							{
								sizeStr = h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
								sizeStrAlt = FileChunk.getChars(10 - -2, "") + h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
							}
							else
							{
								sizeStr = h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
								sizeStrAlt = Base64.copyValueOf("", 41 * 55) + h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
							}
						}
					}
					catch(Exception e) {}
					
					// The profile level id, upper-cased, and the sprop parameter sets are each
					// appended only when non-empty.
					String profileLevelIDStr = h264CodecConfigParts.getProfileLevelIdStr();
					if (profileLevelIDStr.length() > 0)
						sdpParameterSetsStr = sdpParameterSetsStr + FileChunk.getChars(763 / 162, "")+profileLevelIDStr.toUpperCase();
					
					String spropParameterSetsStr = h264CodecConfigParts.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length() > 0)
						sdpParameterSetsStr = sdpParameterSetsStr + FileChunk.getChars(41 - -41, "")+spropParameterSetsStr;
				}
			}
			
			// Sizes still missing are taken from the stream's video track; a track size is used
			// only when both width and height are positive.
			if ((sizeStrAlt == null || sizeStr == null) && ms != null)
			{
				RTPStream rtpStream = ms.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if (sizeStrAlt == null)
						{
							String trackSizeStr = videoTrack.getTrackInfo(FileChunk.getChars(-17 - -36, ""));
							if (trackSizeStr != null)
								sizeStrAlt = trackSizeStr;
						}
						
						if (sizeStr == null)
						{
							int trackWidth = videoTrack.getFrameWidth();
							int trackHeight = videoTrack.getFrameHeight();
							
							if (useDisplayDimensions)
							{
								trackWidth = videoTrack.getDisplayWidth();
								trackHeight = videoTrack.getDisplayHeight();
							}
							
							if (trackWidth > 0 && trackHeight > 0)
								sizeStr = trackWidth + "" + trackHeight;
						}
					}
				}
			}
			
			int rtpTypeId = sdpTypeId;
			
			// The first two lines always appear; the size and frame rate lines appear only when a
			// value was found.
			sdp.append(Base64.copyValueOf("", 15 - -23)+rtpTypeId+FileChunk.getChars(248 / 37, "")+timescale+FileChunk.getChars(59 - -13, ""));
			sdp.append(Base64.copyValueOf("", -11 - -45) + rtpTypeId + " " + sdpParameterSetsStr + FileChunk.getChars(55 * 19, ""));
			if (sizeStrAlt != null)
				sdp.append(FileChunk.getChars(-31 - -55, "") + sizeStrAlt + Base64.copyValueOf("", 63 + 46));
			if (sizeStr != null)
				sdp.append(Base64.copyValueOf("", 7 * 59)+ rtpTypeId + " " + sizeStr + Base64.copyValueOf("", 5 * 43));
			if (sdpFrameRate > 0.0)
				sdp.append(FileChunk.getChars(8 - 30, "")+sdpFrameRate+FileChunk.getChars(97 + 125, ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 42 - 2) + e.toString());
		}

		// The description is returned even after an exception, holding whatever SDP text was built
		// up to that point.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

	/**
	 * Chooses per packet between one STAP-A holding every NAL unit and one packet per NAL unit,
	 * measuring all units in a first pass.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream msi, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int deltaSent = 0;
		
		deltaSent += rtcpSender.sendRTCP(outputStream, this, msi, track, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				
				byte[] buf = amfPacket.getData();
				int len = amfPacket.getSize();
				int videoBType = amfPacket.getFirstByte();
				int videoControl = amfPacket.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(videoBType);

				if (videoCodec == 7 && videoControl != 1)
				{
					if (videoControl == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, len-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
					}
				}
				else
				{
					if (FLVUtils.isVideoCodecConfig(amfPacket))
						return deltaSent;
					
					int timescale = track.getTimescale();

					long outTimecode = ((timecode+FLVUtils.getVideoTimecodeOffset(buf)) * timescale) / 1000;
					lastTimecode = outTimecode;

					int fragCount = 0;
					int fragSizeSum = 0;
					boolean hasMaxPacketSize = false;

					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					int pos = 5;

					while(pos+nalUnitLen <= len)
					{
						int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);
						pos+=nalUnitLen;
						if (nalLen <= 0 || pos+nalLen > len)
							break;

						// fragSizeSum adds two length bytes plus the data for each unit; the
						// STAP-A header byte is added after the loop.
						fragCount++;
						fragSizeSum += 2 + nalLen;

						if (nalLen > maxPacketSize)
							hasMaxPacketSize = true;

						pos+=nalLen;
						if (pos >= len)
							break;
					}

					fragSizeSum+=1;

					// Aggregation is used only with at least two units, none larger than
					// maxPacketSize, and all fitting together. Units of 20, 8 and 500 bytes give
					// 22+10+502+1=535, so they share one packet.
					if (hasMaxPacketSize || fragCount <= 1 || fragSizeSum > maxPacketSize)
					{
						pos = 5;
						while(pos+nalUnitLen <= len)
						{
							int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);pos+=nalUnitLen;
							if (nalLen <= 0 || pos+nalLen > len)
								break;

							if (nalLen > maxPacketSize)
							{
								// Oversized units are split into fixed fragments of
								// maxPacketSize-2 bytes, as in the unbalanced multi path.
								int offset = 1;
								int nalUnitType = buf[pos] & 0x1f;
								int fragNumber = 0;
								while(offset < nalLen)
								{
									int fragLen = maxPacketSize-2;
									if (offset+fragLen > nalLen)
									{
										fragLen = nalLen - offset;
									}
									byte[] fragBuf = new byte[RTPHEADERSIZE + 2 + fragLen];
									PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
									addPendingBlock(pendingBlock);
									fragBuf[RTPHEADERSIZE] = (byte)((buf[pos] & 0xe0) + 28);
									fragBuf[13] = (byte)(((fragNumber == 0)?0x80:0x00) + (((offset + fragLen) >= nalLen)?0x40:0x00) + (nalUnitType & 0x1f));
									System.arraycopy(buf, pos + offset, fragBuf, RTPHEADERSIZE + 2, fragLen);

									fragNumber++;
									offset += fragLen;
								}
							}
							else
							{
								// Units that fit are sent whole as single NAL unit packets, header
								// byte included.
								byte[] fragBuf = new byte[RTPHEADERSIZE + nalLen];
								PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
								addPendingBlock(pendingBlock);
								System.arraycopy(buf, pos, fragBuf, RTPHEADERSIZE, nalLen);
							}

							pos+=nalLen;
							if (pos >= len)
								break;
						}
					}
					else
					{
						// The buffer is sized from the first pass, and the second walk uses the
						// same stop conditions so its writes match that size.
						byte[] fragBuf = new byte[RTPHEADERSIZE + fragSizeSum];
						PendingBlock pendingBlock = new PendingBlock(fragBuf, fragBuf.length, outTimecode); 
						addPendingBlock(pendingBlock);
						int fragSizeCounter = 0;
						fragBuf[RTPHEADERSIZE+fragSizeCounter] = 24;
						fragSizeCounter++;

						pos = 5;
						while(pos+nalUnitLen <= len)
						{
							int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);
							pos+=nalUnitLen;
							if (nalLen <= 0 || pos+nalLen > len)
								break;

							BufferUtils.intToByteArray(nalLen, fragBuf, RTPHEADERSIZE+fragSizeCounter, 2);fragSizeCounter+=2;
							System.arraycopy(buf, pos, fragBuf, RTPHEADERSIZE+fragSizeCounter, nalLen);fragSizeCounter+=nalLen;

							pos+=nalLen;
							if (pos >= len)
								break;
						}

					}

					deltaSent += writePendingBlocks(outputStream, track, sdpTypeId);

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.copyValueOf("", 70 + 2) + e.toString());
			e.printStackTrace();
		}

		return deltaSent;
	}
}
