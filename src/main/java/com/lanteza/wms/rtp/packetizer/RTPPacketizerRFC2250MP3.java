/*
 * Splits each MP3 audio tag into RTP packets whose four-byte header carries the fragment offset,
 * and builds the SDP description from the first frame header of the audio config packet.
 * handleAMFPacket sends any RTCP that is due, queues one PendingBlock per fragment and writes the
 * queue before it returns, so flushPackets has nothing left to send. getDescribeInfo also keeps
 * the timescale and channel count it derives in the matching fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;	// includes the 4-byte RFC 2250 header
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Both fields are reset and filled by getDescribeInfo; handleAMFPacket uses the track's
	 * timescale instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;
		
	public RTPPacketizerRFC2250MP3()
	{
		// 14 is the static RTP payload type for MPEG audio, so the SDP needs no dynamic payload
		// mapping for it.
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long playbackTime)
	{
		int bytesWritten = 0;

		bytesWritten+= rtcpSender.sendRTCP(os, this, stream, streamTrack, amfPacket, playbackTime);

		try
		{				
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();

				int audioCodecId = FLVUtils.getAudioCodec(firstByte);
								
				switch(audioCodecId)
				{
					// Only audio codec id 2 is packetized; other ids, and tags under two bytes,
					// produce only the RTCP bytes.
					case 2:
						
						byte[] audioData = amfPacket.getData();
						// Skips the single tag header byte; the rest is sent unchanged.
						int audioOffset = 1;
						int audioSize = amfPacket.getSize() - audioOffset;
						
						int dataOffset = 0;
						
						int timescale = streamTrack.getTimescale();
						
						byte[] rtpHeaderData = null;
						PendingBlock pendingBlock = null;						

						do
						{
							// Each fragment carries up to 1356 payload bytes, so a 3000-byte
							// payload becomes fragments at offsets 0, 1356 and 2712, the last one
							// holding 288 bytes. All fragments share the same timestamp.
							int rtpPacketSize = maxPacketSize - 4;
							if (rtpPacketSize > audioSize - dataOffset)
								rtpPacketSize = audioSize - dataOffset;

							// The first two bytes of the four-byte header stay zero, and the
							// fragment offset goes into the last two.
							rtpHeaderData = new byte[RTPHEADERSIZE + 4 + rtpPacketSize];

							pendingBlock = new PendingBlock(rtpHeaderData, rtpHeaderData.length, (playbackTime * timescale / 1000));
							addPendingBlock(pendingBlock);
							
							// RFC 2250
							BufferUtils.intToByteArray(dataOffset, rtpHeaderData, RTPHEADERSIZE + 2, 2);

							// data
							System.arraycopy(audioData, audioOffset + dataOffset, rtpHeaderData, RTPHEADERSIZE + 4, rtpPacketSize);
							
							dataOffset+= rtpPacketSize;
						}
						while (dataOffset < audioSize);

						bytesWritten += writePendingBlocks(os, streamTrack, sdpTypeId);
							
						break;					
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 45 * 51)+ex.toString());
			ex.printStackTrace();
		}
		
		return bytesWritten;
	}

	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack streamTrack)
	{
		return 0;
	}
	
	/**
	 * The third argument is read as the audio config packet here, the reverse of the order used by
	 * the H.263 packetizer.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket videoConfigPacket, int audioRate, int videoRate)
	{
		StringBuffer sdpFlags = new StringBuffer();
		
		// channels stays 0 when there is no config packet, no frame sync, or an h_mode outside 0
		// to 3. The timescale starts from the videoRate argument.
		channels = 0;
		timescale = videoRate;
		
		try
		{
			if(audioConfigPacket != null)
			{
				byte[] audioHeaderData = audioConfigPacket.getData();
		
				int audioOffset = 1;
				int audioSize = audioConfigPacket.getSize() - audioOffset;
				
				byte[] frameHeader = new byte[4];
				// The four bytes after the tag header byte are parsed as an MP3 frame header. A
				// config packet under five bytes throws here, which leaves the SDP string empty.
				System.arraycopy(audioHeaderData, audioOffset + 0, frameHeader, 0, frameHeader.length);

				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int frame_bytes = MP3BufferedDecoder.syncHeader((byte)0, frameHeader, mp3HeaderData);
				if (frame_bytes != 0)
				{         
					MP3BufferedDecoder.decodeHeader(frame_bytes,0, mp3HeaderData);
				
					// The header's sampling frequency is used only when the passed rate is not
					// positive.
					if(timescale <= 0)
						timescale = MP3BufferedDecoder.frequency(mp3HeaderData);

					channels = 0;
					switch (mp3HeaderData.h_mode)
					{
						case 0:  //stereo
							channels = 2;
							break;

						case 1:  //joint_stereo
							channels = 2;
							break;

						case 2:  //dual_channel
							channels = 2;
							break;

						case 3:  //single_channel
							channels = 1;
							break;
					}
				}
			}

			sdpFlags.append(FileChunk.getChars(332 / 74, "")+sdpTypeId+FileChunk.getChars(48 - 11, "") +
							timescale+"" +
							channels+Base64.copyValueOf("", 26 - 41));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.getChars(2 + 76, "")+ex.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpFlags.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
