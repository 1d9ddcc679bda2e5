/*
 * Packs the frames of one holder into a byte array: a moof box that opens with its writer boxes,
 * then mdat. createDvrChunk flattens a group holder and converts each item with toMediaPacket,
 * which strips the FLV tag header. It then counts keyframes and bytes, writes every box in order
 * into a buffer sized beforehand, and trims it. The returned DvrChunk carries the holder's times,
 * the codec info and the bitrate. Any exception is logged and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// turns the packets of one chunk into a DVR chunk: an MP4 fragment (moof with trun, sdtp, duration, codec info and
// DVR header boxes, then mdat with the raw frames) as DvrChunkToAMFPacketParser reads it back
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	// one frame of the chunk, its time relative to the chunk start
	static class DvrMediaPacket implements IMP4MediaPacket
	{
		/**
		 * Milliseconds after the first holder of the chunk, not an absolute time.
		 */
		private long timecode;
		/**
		 * Composition offset taken from the H.264 header; 0 for every other frame.
		 */
		private long ctts;
		/**
		 * 1 marks a keyframe and 0 any other frame.
		 */
		private int frameType;
		private PacketFragmentList fragmentList = new PacketFragmentList();
		private int size = 0;

		/**
		 * A zero or negative len leaves the fragment list empty and the size at 0.
		 */
		DvrMediaPacket(long timecode, long ctts, int frameType, byte[] data, int offset, int len)
		{
			this.timecode = timecode;
			this.ctts = ctts;
			this.frameType = frameType;
			if (len > 0)
				this.fragmentList.addPacketFragment(new PacketFragment(data, offset, len));
			this.size = Math.max(len, 0);
		}

		public int getSize()
		{
			return this.size;
		}

		public long getTimecode()
		{
			return this.timecode;
		}

		public long getCTTS()
		{
			return this.ctts;
		}

		public int getFrameType()
		{
			return this.frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return this.fragmentList;
		}
	}

	/**
	 * The buffer is sized by DvrOnMetadataChunkWriter and trimmed to the bytes actually written.
	 * The chunk has duration 0 and no UTC start.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket onMetadataPacket)
	{
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(onMetadataPacket)];
			int pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, context, onMetadataPacket);

			DvrChunk dvrChunk = new DvrChunk();
			dvrChunk.setBytes(Arrays.copyOf(buffer, pos));
			dvrChunk.setDvrStart(dvrTime);
			dvrChunk.setPacketStart(packetTime);
			dvrChunk.setDuration(0);
			return dvrChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrOnMetadataChunk: " + e.toString(), e);
		}
		return null;
	}

	public DvrChunk createDvrAudioChunk(long dvrTime, int parentIndex, int duration, DvrPacketHolder audioPacketHolder)
	{
		// 8 is the FLV audio tag type, which toMediaPacket and the codec info box also use.
		return createDvrChunk(8, dvrTime, parentIndex, duration, audioPacketHolder);
	}

	public DvrChunk createDvrVideoChunk(long dvrTime, int parentIndex, int duration, DvrPacketHolder videoPacketHolder)
	{
		// 9 is the FLV video tag type.
		return createDvrChunk(9, dvrTime, parentIndex, duration, videoPacketHolder);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int parentIndex, int duration, DvrPacketHolder dataPacketHolder)
	{
		// 18 is the FLV script data tag type; its payload is copied whole.
		return createDvrChunk(18, dvrTime, parentIndex, duration, dataPacketHolder);
	}

	/**
	 * Returns null for a null holder or any failure while writing.
	 */
	private final DvrChunk createDvrChunk(int type, long dvrTime, int parentIndex, int duration, DvrPacketHolder holder)
	{
		if (holder == null)
			return null;

		try
		{
			List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
			// A group is replaced by its items. A group with a null list falls back to the group
			// holder itself.
			if (holder.isGroup() && holder.getHolders() != null)
				holders.addAll(holder.getHolders());
			else
				holders.add(holder);

			// Frame timecodes are made relative to this one. For example, a holder at 5000 and an
			// item at 5040 give a timecode of 40.
			long baseTimecode = holder.getPacketTimecode();
			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
			int keyframeCount = 0;
			int mediaSize = 0;
			for (DvrPacketHolder item : holders)
			{
				// codec config goes into the codec info box, not into the frames
				if (item.isCodecConfig() || item.getPacket() == null)
					continue;

				DvrMediaPacket packet = toMediaPacket(type, item, baseTimecode);
				if (packet == null)
					continue;
				if (packet.getFrameType() == 1)
					keyframeCount++;
				mediaSize += packet.getSize();
				packets.add(packet);
			}

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = packets;
			media.trackType = type;
			// The fragment sequence number counts from 1, so parent index 0 gives 1.
			media.sequenceNumber = parentIndex + 1;
			media.timescaleAdjust = 10000;
			media.startTimecode = 0;
			// The duration is scaled by the same factor as timescaleAdjust. A 2000 ms chunk gives
			// 20,000,000, while lastTimecode keeps the unscaled 2000.
			media.duration = duration * 10000L;
			media.lastTimecode = duration;

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			// The size must cover every box written below, or arraycopy and the writers run past
			// the buffer.
			byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, holder, true)];

			// Each writer returns the next position. The order sets the nesting: traf with tfhd,
			// trun, sdtp and uuid closes before the codec info and DVR header boxes, and both sit
			// inside moof.
			int pos = MP4FragmentWriter.writeStartMOOF(buffer, 0, context);
			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, context);
			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, context);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, context, holder.getCodecInfo(), type, packets.size());
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, context, holder, dvrTime, packets.size(), keyframeCount);
			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, context);

			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, context);
			// Frame bytes are copied in the order of packets, which is the order trun describes
			// them in.
			for (IMP4MediaPacket packet : packets)
			{
				for (Object fragmentObj : packet.getFragmentList().getFragments())
				{
					PacketFragment fragment = (PacketFragment)fragmentObj;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
					pos += fragment.getLen();
				}
			}
			pos = MP4FragmentWriter.writeStopMDAT(buffer, pos, context);

			DvrChunk dvrChunk = new DvrChunk();
			dvrChunk.setBytes(Arrays.copyOf(buffer, pos));
			dvrChunk.setDvrStart(dvrTime);
			dvrChunk.setUtcStart(holder.getUtcTimecode());
			dvrChunk.setPacketStart(holder.getPacketTimecode());
			dvrChunk.setPacketStart90(holder.getPacketTimecode90());
			dvrChunk.setDuration(duration);
			// Bytes times 8000 over milliseconds gives bits per second. For example, 250,000 bytes
			// in 2000 ms gives 1,000,000. The long math avoids int overflow, and a zero duration
			// leaves the bitrate unset.
			if (duration > 0)
				dvrChunk.setBitrate((int)((mediaSize * 8L * 1000L) / duration));
			dvrChunk.setEncrypts(holder.getEncryptions());

			IMediaCodecInfo codecInfo = holder.getCodecInfo();
			// Only one of the two media infos is set, chosen by the codec info's class; other
			// types set neither.
			if (codecInfo instanceof MediaCodecInfoVideo)
				dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);

			return dvrChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrChunk[type " + type + "]: " + e.toString(), e);
		}
		return null;
	}

	// strips the FLV tag header of a frame: video 1 byte (H.264 5: frame/codec, packet type, 24 bit composition time),
	// audio 1 byte (AAC 2: format, packet type), data none
	private final DvrMediaPacket toMediaPacket(int type, DvrPacketHolder item, long baseTimecode)
	{
		AMFPacket amfPacket = item.getPacket();
		byte[] data = amfPacket.getData();
		if (data == null)
			return null;

		int offset = 0;
		long ctts = 0;
		int frameType = 0;
		if (type == 9)
		{
			if (data.length < 1)
				return null;
			// The low nibble is the codec id; 7 is H.264, which carries the extra 4 header bytes.
			int codec = data[0] & 0x0F;
			// A frame is key if the holder says so or the upper nibble (frame type) is 1.
			frameType = item.isKey() || ((data[0] >> 4) & 0x0F) == 1 ? 1 : 0;
			offset = 1;
			if (codec == 7)
			{
				if (data.length < 5)
					return null;
				// The 24-bit composition time is signed, so bit 23 is extended into the top byte.
				// For example, 0xFFFFFE becomes -2.
				int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
				if ((cts & 0x800000) != 0)
					cts |= 0xFF000000;
				ctts = cts;
				offset = 5;
			}
		}
		else if (type == 8)
		{
			if (data.length < 1)
				return null;
			int codec = (data[0] >> 4) & 0x0F;
			// Codec 10 is AAC, whose packet type byte is skipped too.
			offset = (codec == 10) ? 2 : 1;
			// Every audio and data frame is marked as a keyframe.
			frameType = 1;
		}
		else
			frameType = 1;

		// headers only (end of sequence and the like) carry no frame
		if (offset >= data.length)
			return null;
		// Returns null when data is null or too short; the caller then skips the item.
		return new DvrMediaPacket(item.getPacketTimecode() - baseTimecode, ctts, frameType, data, offset, data.length - offset);
	}
}
