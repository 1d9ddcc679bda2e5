/*
 * Turns FLV-style audio (AAC and MP3) and H.264 video packets into 188-byte MPEG-2 transport
 * stream packets and sends them in blocks, each optionally led by a 12-byte RTP header, on the
 * stream's transport track. handleAMFPacket is the entry point: on its first call it reads
 * settings from the stream properties, then it emits PAT and PMT on a wall-clock interval, groups
 * audio frames in WaitingAAC before writing them as one PES packet, and rewrites each video frame
 * from length-prefixed NAL units into start-code form with AUD, SPS and PPS added where missing.
 * Every TS packet is reserved by startTSPacket, which advances the shared block, pcount and pptr
 * state and sends a full block before starting a new one; the caller then writes bytes at
 * block[pptr + n]. The PMT takes its stream types from the videoCodec and audioCodec fields, which
 * only extractStreamInfo sets, since handleAMFPacket works with local variables of the same names.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every PES packet is cut into 188-byte TS packets that share one running block buffer, so packets
 * from PAT/PMT, audio and video interleave in send order.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{	
	/**
	 * Default minimum wall-clock gap between PAT/PMT pairs, in milliseconds.
	 */
	public static final int		PATINTERVAL = 1000;
	public static final int		PCRINTERVAL = 36;
	public static final int		TS_PACKETLEN = 188;
	public static final int		TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the byte that opens every transport stream packet.
	 */
	public static final int		TS_SYNCBYTE = 71;
	/**
	 * Seven 188-byte packets give 1316 bytes of payload per block, or 1328 bytes with the RTP
	 * header.
	 */
	public static final int		TS_PACKETPERBLOCK = 7;
	/**
	 * Number of audio frames buffered in WaitingAAC before they are written together as one PES
	 * packet.
	 */
	public static final int		TS_AUDIOGROUPCOUNT = 3;

	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT pair in milliseconds; -1 forces one on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;	// 1s, in ms
	
	/**
	 * Block under construction; null means startTSPacket must allocate a fresh one. pcount is how
	 * many TS packets it holds, pptr the offset of the current one.
	 */
	protected byte [] block = null;
	protected int pcount = 0;
	protected int pptr=0;
	
	/**
	 * Default PIDs 0x100, 0x101 and 0x102; the audio and video PIDs are also written into the PMT.
	 */
	protected int videoPID = 0x100;		// video packet identifier
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;
	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters start at -1 so the first packet on each PID carries counter 1; only the
	 * low four bits reach the wire.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * One counter serves both the PAT and the PMT and rises once per pair.
	 */
	protected long patCCounter = 0;
	
	protected AACFrame aacFrame = null;	
	
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Last media timecodes in milliseconds, used by computePCRTimecode to place the clock
	 * reference.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	/**
	 * Holds audio frames until mpegtsAudioGroupCount of them are waiting.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	
	/**
	 * PCR is placed this many milliseconds behind the earliest media timecode, giving decoders a
	 * buffer margin.
	 */
	protected int pcrBufferTime = 750;
	
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;

	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	protected int lastAACSampleRate = -1;
	/**
	 * Despite its name this holds a running AAC sample count, not milliseconds.
	 */
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Values of -1 mean the stream type is derived from the codec; properties can set them
	 * explicitly.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

	protected int nalUnitLen = 4;
	
	public RTPPacketizerMPEGTS()
	{
		super();
		
		// Payload type 33 is used both in the RTP header and in the SDP built by getDescribeInfo.
		sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot and leaves pptr at its start. When the block is full it is
	 * sent first, stamped with the timecode of the packet about to start. A new block is
	 * zero-filled, so fields written with |= start from zero.
	 */
	private final void startTSPacket(OutputStream out, RTPTrack track, long timecode)
	{
		// A full block holds mpegtsPacketsPerBlock packets; with the default 7 the eighth call
		// sends it and begins a new block with pcount 1.
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(out, track, false, timecode, false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
			return;
		}		
		pcount++;
		pptr += TS_PACKETLEN;
	}
	
	/**
	 * Sends whatever packets the block holds and drops it, so the next startTSPacket allocates a
	 * new block instead of appending.
	 */
	private final void flushBlock(OutputStream out, RTPTrack track, boolean forceIt, long timecode, boolean clearSourceFlags)
	{
		if (block != null)
			sendBlock(out, track, forceIt, timecode, clearSourceFlags);
		
		block = null;
	}	

	/**
	 * Sends the used part of the block only, so a block flushed early with three packets goes out
	 * as 12 + 3 × 188 = 576 bytes when RTP-wrapped.
	 */
	private final void sendBlock(OutputStream out, RTPTrack track, boolean forceIt, long timecode, boolean clearSourceFlags)
	{
		if (block != null)
		{			
			if (isRTPWrapped)
			{
				// Callers pass 90 kHz values here, so the RTP timestamp shares the PES clock.
				long timestamp = timecode;
				long ssrc = track.getSSRC();
				fillHeader(block, clearSourceFlags, sequence, timestamp, ssrc, sdpTypeId);
				// The sequence number only advances for RTP-wrapped blocks; raw TS blocks carry no
				// header.
				sequence++;
			}

			int blockLen = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);

			track.sendRTPMessage(out, block, 0, blockLen);
		}
	}
	
	/**
	 * Writes one PAT packet and one PMT packet into consecutive slots, sharing patCCounter. It
	 * uses the transportTrack field, not the track argument.
	 */
	private final int writePATAndPMT(OutputStream out, IMediaStream stream, RTPTrack track, long timecode)
	{
		int writeCount = 0;

		startTSPacket(out, transportTrack, timecode);
		writeCount += TS_PACKETLEN;

		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		writeCount += TS_PACKETLEN;
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		// Stream types set through properties override the ones derived from the codec fields.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		startTSPacket(out, transportTrack, timecode);
		writeCount += TS_PACKETLEN;

		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		writeCount += TS_PACKETLEN;		

		patCCounter++;

		return writeCount;
	}
	
	/**
	 * Picks the earliest of the last audio and video timecodes, or whichever exists. A candidate
	 * below the last returned value is raised to it, negative results become 0, and the buffer
	 * time is then subtracted. Example: audio 2000 ms and video 1980 ms give 1980, minus 750 gives
	 * 1230 ms, which callers turn into 110700 ticks.
	 */
	private final long computePCRTimecode()
	{
		long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
				
		if ((lastPCRTimecode != -1) && (pcrTimecode < lastPCRTimecode))
			pcrTimecode = lastPCRTimecode;

		if (pcrTimecode < 0)
			pcrTimecode = 0;

		// Values under the buffer time are left unshifted, so early in a stream 500 ms stays 500
		// ms rather than going negative.
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode = pcrTimecode - pcrBufferTime;
		
		lastPCRTimecode = pcrTimecode;
		
		return pcrTimecode;
	}
	
	/**
	 * Returns the byte count accumulated for TS packets written by this call; audio may return 0
	 * (apart from PAT/PMT) while frames are still being grouped.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{
		int writeCount = 0;
		// Example: 1000 ms becomes 90000 ticks at 90 kHz.
		long timestamp = timecode * 90L;		// 90000 ticks/sec
		long blockTimestamp = timestamp;
		
		// Settings are read once, on the first packet; later property changes are not picked up.
		if (!inited)
		{
			if (stream==null)
				stream = videoTrack.getRTPStream().getStream();
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					this.pcrBufferTime = props.getPropertyInt(FileChunk.getChars(2 - 6, ""), this.pcrBufferTime);
					this.pcrBufferTime = props.getPropertyInt(FileChunk.getChars(9 * 59, ""), this.pcrBufferTime);

					this.mpegtsPacketsPerBlock = props.getPropertyInt(Base64.copyValueOf("", -27 - 15), this.mpegtsPacketsPerBlock);
					this.mpegtsAudioGroupCount = props.getPropertyInt(Base64.copyValueOf("", 23 * 13), this.mpegtsAudioGroupCount);					
					this.mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.getChars(29 * 31, ""), mpegtsFlushEveryPacket);
					this.debugAACTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", -49 - -16), debugAACTimecodes);
					this.mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.copyValueOf("", 59 * 21), this.mpegtsAlwaysSendZeroPacketLen);
					this.moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.getChars(46 - -63, ""), this.moreAccurateTimecodes);
					
					videoPID  = props.getPropertyInt(FileChunk.getChars(10 - -37, ""), videoPID );
					// Only the low eight bits of the configured value are kept for the stream ID
					// byte.
					videoStreamID = (byte)(props.getPropertyInt(Base64.copyValueOf("", 23 * 41), videoStreamID ) & 0xFF);
					videoStreamType = props.getPropertyInt(FileChunk.getChars(1054 / 209, ""), videoStreamType);
					
					audioPID  = props.getPropertyInt(FileChunk.getChars(-57 - -23, ""), audioPID );
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.getChars(29 - 61, ""), audioStreamID ) & 0xFF);
					audioStreamType = props.getPropertyInt(Base64.copyValueOf("", 25 * 35), audioStreamType);
					
					this.patInterval = props.getPropertyInt(Base64.copyValueOf("", 45 + 91), patInterval);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.copyValueOf("", 75 - 7)+mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}
		
		// send PAT periodically
		long now = System.currentTimeMillis();
		// The interval is measured in wall-clock time, not media time, so a paused or bursty
		// source still gets PAT/PMT at most about once per patInterval.
		if (lastPAT == -1 || (now - lastPAT) > patInterval)
		{
			lastPAT = now;
			writeCount += writePATAndPMT(out, stream, videoTrack, timestamp);
		}
		
		int packetType = amfPacket.getType();

		if (transportTrack == null)
			transportTrack = videoTrack.getRTPStream().getTrack(Base64.copyValueOf("", 19 * 13));

		// The label lets any unusable or still-buffering packet skip straight to the optional
		// flush at the end.
		packetHandling:
		if (transportTrack != null && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			if (packetType == 0x08)
			{
				byte[] data = amfPacket.getData();
				int packetOffset = 0;
				int packetSize = amfPacket.getSize();
				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				// For AAC, secondByte 0 is the codec configuration, which is decoded and kept;
				// only secondByte 1 carries raw frames.
				if(audioCodec == 10 && secondByte != 1)
				{
			    	if (secondByte == 0)
			    		aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
			    	break packetHandling;
				}
				// Raw AAC frames that arrive before any configuration cannot be framed and are
				// dropped.
				if(audioCodec == 10 && aacFrame == null)
					break packetHandling;
				int audioDataOffset = 0;
				if(audioCodec == 10)
					audioDataOffset = 2;
				else if (audioCodec == 2)
					audioDataOffset = 1;
				else
					break packetHandling;

				if(audioCodec == 10)
				{
					if (moreAccurateTimecodes)
					{
						// Advances a sample count by one frame and keeps it while it agrees with
						// the incoming millisecond timecode within 1 ms. Example at 44100 Hz:
						// 44100 samples plus 1024 gives 45124, about 1023 ms; with timecode 1023
						// the timestamp becomes 92090 ticks instead of 1023 × 90 = 92070.
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							long estimatedSampleCount = lastAACTimecode + aacFrame.getSampleCount();
							long estimatedTimecode = Math.round(((double)estimatedSampleCount * 1000.0)/(double)lastAACSampleRate);
							int timecodeDiffMS = (int)Math.abs(estimatedTimecode - timecode);
							if (debugAACTimecodes)
								System.out.println(Base64.copyValueOf("", 942 / 140)+timecodeDiffMS+FileChunk.getChars(514 / 103, "")+estimatedTimecode+""+timecode+""+lastAACSampleRate);
							if (timecodeDiffMS <= 1)
							{
								lastAACTimecode = estimatedSampleCount;
								timestamp = Math.round(((double)(lastAACTimecode * 90000L))/(double)lastAACSampleRate);
							}
							else
							{
								// On a larger gap the sample count restarts from the incoming
								// timecode and the timestamp stays timecode × 90.
								lastAACTimecode = Math.round(((double)(timecode * (long)lastAACSampleRate))/1000.0);
								if (debugAACTimecodes)
									System.out.println(Base64.copyValueOf("", 13 * 25)+timecodeDiffMS+FileChunk.getChars(52 - 42, "")+(lastAACTimecode));
							}
						}
						else
						{
							// First frame or new sample rate: only the counter is seeded, this
							// frame keeps timecode × 90.
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(((double)(timecode * (long)lastAACSampleRate))/1000.0);
						}
					}
					
					
					// strip audio header
					aacFrame.setSize(packetSize-audioDataOffset + 7);
					// Each raw AAC frame gets a 7-byte header built from the decoded
					// configuration; the size set above counts that header plus the payload.
					byte[] frameBuffer = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, frameBuffer, 0);
					waitingAAC.fragments.add(new PacketFragment(frameBuffer, 0, frameBuffer.length));
					waitingAAC.dataSize += frameBuffer.length;

					waitingAAC.fragments.add(new PacketFragment(data, packetOffset+audioDataOffset, packetSize-audioDataOffset));
					waitingAAC.dataSize += (packetSize-audioDataOffset);
					waitingAAC.frameCount++;
					
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = timestamp;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp;
				}
				else if(audioCodec == 2)
				{
					waitingAAC.fragments.add(new PacketFragment(data, packetOffset+audioDataOffset, packetSize-audioDataOffset));
					waitingAAC.dataSize += (packetSize-audioDataOffset);
					waitingAAC.frameCount++;
					
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = timestamp;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp;
				}
				
				// Until the group is full the frame just waits; the whole group later goes out as
				// one PES stamped with the first frame's time.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break packetHandling;
				
				// The audio PCR input is the group's first timecode, not the latest.
				lastAudioTimecode = waitingAAC.firstTimecode;
				 
				 int datalen = waitingAAC.dataSize;
				 
				 long pts = waitingAAC.firstTimestamp;
				 long dts = waitingAAC.firstTimestamp;
				 int dtspos = 0;
				 boolean setFirst = true;
				 boolean hasDTS = false;
				 
				 // Payload is copied from the fragment list in order; offset tracks the position
				 // inside the current fragment, dtspos the bytes of PES payload written so far.
				 PacketFragment fragment = waitingAAC.fragments.remove(0);
				 int offset = 0;
				 int fragmentOffset = fragment.getOffset();
				 int fragmentLen = fragment.getLen();
				 byte[] fragmentBuffer = fragment.getBuffer();
				 
				 boolean writePCR = false;
				 long pcrTimecode = pts;
				 
				 // audio only: audio carries the PCR
				 if (videoCodec == -1)
				 {
					 // The PCR rides on the first audio TS packet of each group only when
					 // extractStreamInfo found no video codec.
					 pcrTimecode = computePCRTimecode();
					 writePCR = true;
				 }
				 
				 while(true)
				 {
					 blockTimestamp = dts;
					 startTSPacket(out, transportTrack, blockTimestamp);
					 
					 writeCount += TS_PACKETLEN;
					 int tspos = 0;
					 block[pptr + tspos++] = TS_SYNCBYTE;
					 // 0x40 sets payload_unit_start on the first TS packet of the PES; the upper
					 // five PID bits share the byte.
					 block[pptr + tspos++] = (byte)(((audioPID >> 8) & 0x1F) + (setFirst ? 0x40 : 0x00));
					 block[pptr + tspos++] = (byte)(audioPID & 0xFF);
					 if (audioCCounter == -1)
						 audioCCounter = 1;
					 else
						 audioCCounter++;
					 // 0x10 marks payload present; 0x20 is OR-ed in later when an adaptation field
					 // is added.
					 block[pptr + tspos++] = (byte)(0x10 + (audioCCounter & 0x0F));

					 int pusiHeaderLength = 0;
					 if (setFirst)
						 pusiHeaderLength = 9  + (hasDTS ? 10 : 5);
					 
					 int packetLen = (TS_PACKETLEN - tspos - pusiHeaderLength);
					 if (packetLen > datalen-dtspos)
						 packetLen = (datalen-dtspos);
					 
					if (writePCR)
					{
						block[pptr + 3] |= 0x20;
						 
						// Eight bytes: adaptation length, flags, and six PCR bytes.
						int pcrFillLen = 8;
						packetLen = (TS_PACKETLEN - tspos - pusiHeaderLength - pcrFillLen);
						if (packetLen > datalen-dtspos)
							packetLen = (datalen-dtspos);
					
						// Any room left after the PCR and payload is filled with stuffing inside
						// the same adaptation field.
						int padSize = (TS_PACKETLEN - (tspos + packetLen + pusiHeaderLength + pcrFillLen));
						if (padSize < 0) padSize = 0;
						 
						block[pptr + tspos++] = (byte)(((pcrFillLen-1) + padSize) & 0xFF);		// adaptation field length
						
						int adaptionFlags = 0x10;
						if (isFirstAudioPacket)
							adaptionFlags |= 0x90;				// 0x80=Discontinuity Point; 0x10=PCR Flag
						block[pptr + tspos++] = (byte)adaptionFlags; 								// Adaptation field control
						
						long pcr = pcrTimecode*90L;
								
						// Shifting the 90 kHz base left by 7 places its 33 bits across the last
						// five bytes, taking the array's last byte as lowest as the indexing does;
						// 0x7E fills six reserved bits and leaves the 9-bit extension zero.
						byte[] pcrValue = BufferUtils.longToByteArray(pcr << 7);
											
						block[pptr + tspos+4] = (byte)((pcrValue[7] & 0x80) + 0x7E);
						block[pptr + tspos+3] = (byte)(pcrValue[6] & 0xFF);
						block[pptr + tspos+2] = (byte)(pcrValue[5] & 0xFF);
						block[pptr + tspos+1] = (byte)(pcrValue[4] & 0xFF);
						block[pptr + tspos+0] = (byte)(pcrValue[3] & 0xFF);
						
						tspos += 6;
						
						if (padSize > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tspos, padSize);
							tspos += padSize;
						}
						
						packetLen = (TS_PACKETLEN - tspos - pusiHeaderLength);
						if (packetLen > datalen-dtspos)
							packetLen = (datalen-dtspos);
					}
					else
					{
						// Short final packets are padded with an adaptation field. Example: 4-byte
						// header and 100 payload bytes leave 84; the length byte says 83, a zero
						// flags byte follows, then 82 stuffing bytes, totalling 188.
						if (tspos + packetLen + pusiHeaderLength < TS_PACKETLEN)
						{
							int padSize = (TS_PACKETLEN - (tspos + packetLen + pusiHeaderLength));
							
							block[pptr + 3] |= 0x20;
							if (padSize > 1)
							{
								padSize--;
								
								block[pptr + tspos++] = (byte)(padSize & 0xFF);		// adaptation field length
								block[pptr + tspos++] = (byte)0;
								
								padSize--;
								if (padSize > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tspos, padSize);
								}
								tspos += padSize;
							}
							else
								block[pptr + tspos++] = (byte)0;
						}
					}
					
					writePCR = false;
					 
					if (setFirst)
					{
						setFirst = false;
						isFirstAudioPacket = false;
						
						// Packet Start Code Prefix
						block[pptr + tspos++] = (byte)0x00;
						block[pptr + tspos++] = (byte)0x00;
						block[pptr + tspos++] = (byte)0x01;
		
						block[pptr + tspos++] = audioStreamID;										// Stream ID = 0xC0 - 0xDF are for MPEG-2 or MPEG-1 Audio Stream Number 0 - 32 ; 0xBD is for Private Stream 1
						
		
						int ptsLen = (hasDTS ? 10 : 5);

						 // PES Packet Length
						int pesPacketLen = datalen+ptsLen+3;
						// A zero PES length means unbounded, which the option forces for every
						// PES.
						if (this.mpegtsAlwaysSendZeroPacketLen)
							pesPacketLen = 0;
						
						int bpos = pptr + tspos;
						BufferUtils.intToByteArray(pesPacketLen, block, bpos, 2);
						tspos += 2;
						
						block[pptr + tspos++] = (byte)0x80;
						
						int endianFlag = (hasDTS ? 0xC0 : 0x80);										
						block[pptr + tspos++] = (byte)endianFlag;		// PTS/DTS flags, etc; 0x80=PTS only; 0xC0=PTS & DTS
						block[pptr + tspos++] = (byte)ptsLen;
						
						long ptsts = pts;
						// Packs the 33-bit PTS into five bytes with marker bits; the first byte's
						// prefix is 0x20 for PTS only or 0x30 when a DTS follows. Example: 90000
						// gives 21 00 05 BF 21.
						block[pptr + tspos+4] = (byte)(((ptsts & 0x7F)<<1) + 1);
						ptsts = ptsts >> 7;
						block[pptr + tspos+3] = (byte)(ptsts & 0xFF);
						ptsts = ptsts >> 8;
						block[pptr + tspos+2] = (byte)(((ptsts & 0x7F)<<1) + 1);
						ptsts = ptsts >> 7;
						block[pptr + tspos+1] = (byte)(ptsts & 0xFF);
						ptsts = ptsts >> 8;
						block[pptr + tspos+0] = (byte)(((ptsts & 0x07)<<1) + 1 + (hasDTS ? 0x30 : 0x20));

						tspos += 5;
						
						if (hasDTS)
						{
							long dtsts = dts;
							block[pptr + tspos+4] = (byte)(((dtsts & 0x7F)<<1) + 1);
							dtsts = dtsts >> 7;
							block[pptr + tspos+3] = (byte)(dtsts & 0xFF);
							dtsts = dtsts >> 8;
							block[pptr + tspos+2] = (byte)(((dtsts & 0x7F)<<1) + 1);
							dtsts = dtsts >> 7;
							block[pptr + tspos+1] = (byte)(dtsts & 0xFF);
							dtsts = dtsts >> 8;
							// The DTS prefix is 0x10; the alternative is never taken because this
							// runs only when hasDTS is true.
							block[pptr + tspos+0] = (byte)(((dtsts & 0x07)<<1) + 1 + (hasDTS ? 0x10 : 0x20));

							tspos += 5;
						}
					}
					// Fills the rest of this TS packet, crossing fragment boundaries as needed.
					do 
					{
						 int copylen = packetLen;
						 if (copylen > fragmentLen-offset)
							 copylen = fragmentLen-offset;
						 System.arraycopy(fragmentBuffer,  fragmentOffset+offset, block, pptr + tspos, copylen);
						 offset += copylen;
						 tspos += copylen;
						 dtspos += copylen;
						 packetLen -= copylen;
						 if (offset >= fragmentLen)
						 {
							 offset = 0;
							 if (waitingAAC.fragments.size() > 0)
							 {
								 fragment = waitingAAC.fragments.remove(0);
								 fragmentOffset = fragment.getOffset();
								 fragmentLen = fragment.getLen();
								 fragmentBuffer = fragment.getBuffer();
							 }
						 }
					}
					while (tspos < TS_PACKETLEN && dtspos < datalen);
					 
					// Leaves once every buffered byte is written; otherwise the next TS packet
					// continues the same PES.
					if(dtspos >= datalen)
						break;
				}
				waitingAAC.clear();
			}
			if (packetType == 0x09)		// video
			{
				// Updated for every video tag, including the configuration record.
				lastVideoTimecode = timecode;
				
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				
				byte[] data = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				
				if (videoCodec == 0x07 && secondByte == 0)	// avcdecoderconfigrecord
				{
					// Sequence header: the AVC configuration starts after the 5-byte FLV video
					// header; its parts supply SPS, PPS and the NAL length size.
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, packetSize-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
				}
				else if (videoCodec != 0x07 || secondByte == 1)
				{
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
					long dts = timecode * 90L;
					// Example: timecode 1000 ms with offset 80 gives DTS 90000 and PTS 97200; a
					// zero offset writes PTS only.
					long pts = (timecodeOffset == 0 ? timecode * 90L : (timecode + (long)timecodeOffset) * 90L);
					boolean hasDTS = (timecodeOffset != 0);
					  
		       		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		       		
					// One shared 4-byte start code replaces each NAL length prefix.
					byte[] NALUHeaderStartBuf = new byte[4];
					NALUHeaderStartBuf[3] = 1;
					
					int nalOffset = 5;
					// The length prefix width comes from the decoded configuration, defaulting to
					// 4 bytes when none has arrived.
					int nalLen = (h264CodecConfigInfo != null ? h264CodecConfigInfo.nalUnitLen : 4);
					int nalCount = 0;
					int videoDataLen = 0;
					boolean foundSPS = false;
					boolean foundPPS = false;
					boolean foundAUD = false;						
					
					while (nalOffset+nalLen <= packetSize)
					{
						int readNalLen = BufferUtils.byteArrayToInt(data, nalOffset, nalLen);
						nalOffset += nalLen;

						// A zero or negative length, or one running past the packet, ends parsing
						// and keeps the NALs found so far.
						if (readNalLen <= 0 || (nalOffset+readNalLen) > packetSize)
							break;
						
						// check for SPS, PPS and AUD
						int nalType = data[nalOffset]&0x1F;
						// NAL types 7, 8 and 9 are SPS, PPS and access unit delimiter.
						if (nalType == 7)
							foundSPS = true;
						else if (nalType == 8)
							foundPPS = true;
						else if (nalType == 9)
							foundAUD = true;
						
						
						fragments.add(new PacketFragment(NALUHeaderStartBuf, 0, NALUHeaderStartBuf.length));
						videoDataLen += NALUHeaderStartBuf.length;
						
						fragments.add(new PacketFragment(data, nalOffset, readNalLen));
						videoDataLen += readNalLen;
						nalCount++;
						
						nalOffset += readNalLen;
						
						 if (nalOffset >= packetSize)
							 break;
					}
					
					int frameType = FLVUtils.getFrameType(firstByte);

					// Insertion point for generated NALs; each NAL takes two fragments, start code
					// and body.
					int fragmentIndex = 0;

					// if no AUD add AUD first
					if (!foundAUD)
					{
						// simulate AUD
						if (!foundAUD)
						{
							// Generated AUD: start code, NAL type 9, then primary_pic_type in the
							// top three bits with a stop bit: 0 for keyframes (frameType 1), 2 for
							// frameType 3, 1 otherwise.
							byte[] audFragment = new byte[6];
							audFragment[3] = 1;
							audFragment[4] = 9;
							
							if (frameType == 1)
								audFragment[5] = (byte)0x10;
							else if (frameType == 3)
								audFragment[5] = (byte)0x50;
							else
								audFragment[5] = (byte)0x30;

							fragments.add(fragmentIndex++, new PacketFragment(audFragment, 0, audFragment.length));
							videoDataLen += audFragment.length;
							nalCount++;
							foundAUD = true;
						}
					}
					else
						fragmentIndex += 2;


					// add SPS/PPS
					if (frameType == 1 && (!foundSPS || !foundPPS))
					{
						// Keyframes missing SPS or PPS get them from the stored configuration,
						// after the AUD and SPS before PPS; without a configuration nothing is
						// added.
						if (frameType == 1)
						{
							if (foundSPS)
								fragmentIndex += 2;
							else
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{
									byte[] spsFragment = new byte[4];
									spsFragment[3] = 1;
									fragments.add(fragmentIndex++, new PacketFragment(spsFragment, 0, spsFragment.length));
									fragments.add(fragmentIndex++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									videoDataLen += spsFragment.length + h264CodecConfigPart.sps.length;
									nalCount++;
									foundSPS = true;
								}
							}
						}
						
						if (frameType == 1)
						{
							if (foundPPS)
								fragmentIndex += 2;
							else
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
								{
									for (byte[] pps : h264CodecConfigPart.ppss)
									{
										byte[] ppsFragment = new byte[4];
										ppsFragment[3] = 1;
										fragments.add(fragmentIndex++, new PacketFragment(ppsFragment, 0, ppsFragment.length));
										fragments.add(fragmentIndex++, new PacketFragment(pps, 0, pps.length));
										videoDataLen += ppsFragment.length + pps.length;
										nalCount++;
										foundPPS = true;
									}
								}
							}
						}
					}
					
					if (nalCount > 0)
					{
						PacketFragment fragment = fragments.remove(0);
						int offset = 0;
						int datalen = videoDataLen;
						int dtspos = 0;

						int fragmentOffset = fragment.getOffset();
						int fragmentLen = fragment.getLen();
						byte[] fragmentBuffer = fragment.getBuffer();
						
						long pcrTimecode = computePCRTimecode();
						
						// 65522 payload bytes plus 13 header bytes with PTS and DTS gives 65535,
						// the largest 16-bit PES length.
						int mpegtsNALUPESPacketSize = 65522;
						if (this.mpegtsAlwaysSendZeroPacketLen)
							mpegtsNALUPESPacketSize = Integer.MAX_VALUE;
					
						int mpegtsNALUPESPacketSizeOffset = 0; 
						boolean pesFirstPacket = true;
						
						// split the frame into PES packets of at most mpegtsNALUPESPacketSize bytes
						do
						{
							// Each PES packet of a frame starts with a PCR-carrying TS packet.
							boolean writePCR = true;
														
							// Example: a 70000-byte frame becomes PES packets of 65522 and 4478
							// bytes.
							int pesPacketSize = Math.min(datalen - mpegtsNALUPESPacketSizeOffset, mpegtsNALUPESPacketSize);
							int pesPacketOffset = 0;
							boolean pesPacketSetFirst = true;
							
							do
							{
								blockTimestamp = timestamp;
								startTSPacket(out, transportTrack, blockTimestamp);
								writeCount += TS_PACKETLEN;
								
								int tspos = 0;
								block[pptr + tspos++] = TS_SYNCBYTE;
								block[pptr + tspos++] = (byte)(((videoPID >> 8) & 0x1F) + (pesPacketSetFirst ? 0x40 : 0x00));
								block[pptr + tspos++] = (byte)(videoPID & 0xFF);
								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[pptr + tspos++] = (byte)(0x10 + (videoCCounter & 0x0F));
		
								int pusiHeaderLength = 0;
								if (pesPacketSetFirst)
									pusiHeaderLength = 9  + (hasDTS ? 10 : 5);
											
								int packetLen = (TS_PACKETLEN - tspos - pusiHeaderLength);
								if (packetLen > pesPacketSize-pesPacketOffset)
									packetLen = (pesPacketSize-pesPacketOffset);
								
								if (writePCR)
								{
									block[pptr + 3] |= 0x20;		// adapted field
									
									int pcrFillLen = 8;
									packetLen = (TS_PACKETLEN - tspos - pusiHeaderLength - pcrFillLen);
									if (packetLen > pesPacketSize-pesPacketOffset)
										packetLen = (pesPacketSize-pesPacketOffset);
								
									int padSize = 0;
									if ((tspos + packetLen + pusiHeaderLength + pcrFillLen) < TS_PACKETLEN)
										padSize = (TS_PACKETLEN - (tspos + packetLen + pusiHeaderLength + pcrFillLen));
									
									block[pptr + tspos++] = (byte)(((pcrFillLen-1) + padSize) & 0xFF);		// adaptation field length
									
									int adaptionFlags = 0x10; 				// PCR present
									if(isFirstVideoPacket)
										adaptionFlags |= 0x80;              // Video is first, then set the discontinuity indicator
									
									// 0x40 marks a random access point on keyframes.
									if(frameType==1)
										adaptionFlags |= 0x40;				// random access
									
									block[pptr + tspos++] = (byte)adaptionFlags; 								// Adaptation field control
									
									long pcr = pcrTimecode * 90L;
		
									byte[] pcrValue = BufferUtils.longToByteArray(pcr << 7);
														
			    					block[pptr + tspos+4] = (byte)((pcrValue[7] & 0x80) + 0x7E);
			    					block[pptr + tspos+3] = (byte)(pcrValue[6] & 0xFF);
			    					block[pptr + tspos+2] = (byte)(pcrValue[5] & 0xFF);
			    					block[pptr + tspos+1] = (byte)(pcrValue[4] & 0xFF);
			    					block[pptr + tspos+0] = (byte)(pcrValue[3] & 0xFF);
									
									tspos += 6;
									
									if (padSize > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tspos, padSize);
										tspos += padSize;
									}
									
									packetLen = (TS_PACKETLEN - tspos - pusiHeaderLength);
									if (packetLen > pesPacketSize-pesPacketOffset)
										packetLen = (pesPacketSize-pesPacketOffset);
								}
								else
								{
									if (tspos + packetLen + pusiHeaderLength < TS_PACKETLEN)
									{
										int padSize = (TS_PACKETLEN - (tspos + packetLen + pusiHeaderLength));
										
										block[pptr + 3] |= 0x20;		// adapted field
										if (padSize > 1)		// stuffing bytes
										{
											padSize--;
											
											block[pptr + tspos++] = (byte)(padSize & 0xFF);		// adaptation field length
											block[pptr + tspos++] = (byte)0;
											
											padSize--;
																							
											if (padSize > 0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tspos, padSize);
											}
											tspos += padSize;
										}
										else
											block[pptr + tspos++] = (byte)0;		// adaptation field length
									}
								}
								
								writePCR = false;
								
								if (pesPacketSetFirst)
								{
									pesPacketSetFirst = false;
									isFirstVideoPacket = false;
									// Packet Start Code Prefix
									block[pptr + tspos++] = (byte)0x00;
									block[pptr + tspos++] = (byte)0x00;
									block[pptr + tspos++] = (byte)0x01;
					
			            			block[pptr + tspos++] = videoStreamID;										// Stream ID
					
		
									int ptsLen = (hasDTS ? 10 : 5);
									
									int pesPacketLen = pesPacketSize+ptsLen+3;
									if (this.mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;
			            			
			            			if (pesPacketLen >= 65536)
			            				System.out.println(Base64.copyValueOf("", 25 * 33) + pesPacketLen);
			            			
									int bpos = pptr + tspos;
									BufferUtils.intToByteArray(pesPacketLen, block, bpos, 2);
									tspos += 2;
									
									int scramblingControl = 0x00;
									int data_alignment_indicator = 0x04;
									int copyright = 0;
									int original_or_copy = 0;
									
									// only the first PES packet of a frame is data aligned
									if (pesFirstPacket)
										data_alignment_indicator = 0x04;
									else
										data_alignment_indicator = 0x00;
									
									block[pptr + tspos++] = (byte)(0x80 + scramblingControl + data_alignment_indicator + copyright + original_or_copy);
									
									int endianFlag = (hasDTS ? 0xC0 : 0x80);										
									block[pptr + tspos++] = (byte)endianFlag;		// PTS/DTS flags, etc; 0x80=PTS only; 0xC0=PTS & DTS
									block[pptr + tspos++] = (byte)ptsLen;
									
									long ptsts = pts;
									block[pptr + tspos+4] = (byte)(((ptsts & 0x7F)<<1) + 1);
									ptsts = ptsts >> 7;
									block[pptr + tspos+3] = (byte)(ptsts & 0xFF);
									ptsts = ptsts >> 8;
									block[pptr + tspos+2] = (byte)(((ptsts & 0x7F)<<1) + 1);
									ptsts = ptsts >> 7;
									block[pptr + tspos+1] = (byte)(ptsts & 0xFF);
									ptsts = ptsts >> 8;
									block[pptr + tspos+0] = (byte)(((ptsts & 0x07)<<1) + 1 + (hasDTS ? 0x30 : 0x20));
			
									tspos += 5;
									
									if (hasDTS)
									{
										long dtsts = dts;
										block[pptr + tspos+4] = (byte)(((dtsts & 0x7F)<<1) + 1);
										dtsts = dtsts >> 7;
										block[pptr + tspos+3] = (byte)(dtsts & 0xFF);
										dtsts = dtsts >> 8;
										block[pptr + tspos+2] = (byte)(((dtsts & 0x7F)<<1) + 1);
										dtsts = dtsts >> 7;
										block[pptr + tspos+1] = (byte)(dtsts & 0xFF);
										dtsts = dtsts >> 8;
										block[pptr + tspos+0] = (byte)(((dtsts & 0x07)<<1) + 1 + (hasDTS ? 0x10 : 0x20));
										
										tspos += 5;
									}
								}
	
								do 
								{
									 int copylen = packetLen;
									 if (copylen > fragmentLen-offset)
										 copylen = fragmentLen-offset;
									 System.arraycopy(fragmentBuffer,  fragmentOffset+offset, block, pptr + tspos, copylen);
									 offset += copylen;
									 tspos += copylen;
									 dtspos += copylen;
									 packetLen -= copylen;
									 pesPacketOffset += copylen;
									 if (offset >= fragmentLen)
									 {
										 offset = 0;
										 if (fragments.size() > 0)
										 {
											 fragment = fragments.remove(0);
											 fragmentOffset = fragment.getOffset();
											 fragmentLen = fragment.getLen();
											 fragmentBuffer = fragment.getBuffer();
										 }
											 
									 }
								}
								while (tspos < TS_PACKETLEN && pesPacketOffset < pesPacketSize && dtspos < datalen);
								
								// Cleared after the first TS packet, so later PES packets of the
								// same frame lose the alignment flag.
								pesFirstPacket = false;
							}
							while (pesPacketOffset < pesPacketSize && dtspos < datalen);
							
							// Moves to the next slice of the frame; pesPacketSize is recomputed
							// from what remains.
							mpegtsNALUPESPacketSizeOffset += pesPacketSize;
						}
						while (dtspos < datalen);
					}
				}
			}
		}

		// With per-packet flushing, a partly filled block is sent at once instead of waiting for
		// mpegtsPacketsPerBlock packets.
		if (transportTrack != null && writeCount > 0 && mpegtsFlushEveryPacket)
			flushBlock(out, transportTrack, false, blockTimestamp, packetType == 0x09);
		
		return writeCount;
	}

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
	{
		return 0;
	}

	/**
	 * Records codec identities for the PMT. The first packet decides the kind: type 0x08 sets the
	 * audio codec, and for AAC the second packet's configuration supplies the object type; type
	 * 0x09 sets the video codec.
	 */
	@Override
	public void extractStreamInfo(RTPTrack videoTrack, AMFPacket videoPacket, AMFPacket audioPacket)
	{
		if (videoPacket == null)
			return;
		
		if (videoPacket.getType() == 0x08)
		{
			audioCodec = FLVUtils.getAudioCodec(videoPacket);
			
			if (audioCodec == 10)
			{
				if (audioPacket != null && audioPacket.getSize() > 2)
				{
					byte[] buf = audioPacket.getData();
					if (buf != null)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(buf, 2);
						if (frame != null)
						{
							audioObjectType = frame.getProfileObjectType();
						}
					}
				}
			}
		}
		else if (videoPacket.getType() == 0x09)
			videoCodec = FLVUtils.getVideoCodec(videoPacket);		
	}	

	/**
	 * Builds a single SDP line from the payload type and the 90000 clock, matching the 90 kHz
	 * timestamps written in PES headers and RTP blocks.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int clientBandwidth, int useRTPWrapper)
	{
	 	StringBuffer sdpBuf = new StringBuffer();

	 	RTPDescribeInfo describeInfo = null;
	 	int payloadTypeId = sdpTypeId;
	 	int timescale = 90000;
	 	try
 		{
	 		sdpBuf.append(Base64.copyValueOf("", 120 - 96)+payloadTypeId+Base64.copyValueOf("", -12 - 45)+timescale+Base64.copyValueOf("", 19 - 14));
 		}
 		catch(Exception e)
 		{
 			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", -48 - 34)+e.toString());
 		}

		
		describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}


	/**
	 * Pending audio frames as header and payload fragments, with the first frame's times used for
	 * the PES header.
	 */
	class WaitingAAC
	 {
		 long firstTimecode = -1;	// ms
		 long firstTimestamp = -1;	// 90000 ticks/sec
		 long lastTimecode = -1; // ms
		 long lastTimestamp = -1;	// 90000 ticks/sec
		 int frameCount = 0;
		 int dataSize = 0;
		 List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		 
		 /**
		  * Resetting firstTimecode to -1 makes the next queued frame record fresh first times.
		  */
		 public void clear()
		 {
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			dataSize = 0;
			fragments.clear();
		 }
	 }	
}
