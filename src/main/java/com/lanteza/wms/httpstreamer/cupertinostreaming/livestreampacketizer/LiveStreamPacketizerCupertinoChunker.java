/*
 * fillChunk chooses the container, gives a sample encryptor to the shared CupertinoTSPacketizer,
 * writes a header block and then walks the packets in order. Audio is batched into groups; video
 * and data packets flush the pending audio first, and data packets go to listeners that supply ID3
 * frames. Chunk-level encryption runs last over all blocks, and the finally block always detaches
 * the encryptor. The packetizer's counters are reset at chunk start only when
 * onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

// writes the packets a VOD media reader read for one chunk into that chunk as MPEG-TS (stream mode 1) or packed MP3 (2) / AAC (3)
public class LiveStreamPacketizerCupertinoChunker
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * A single packetizer is kept across fillChunk calls, so its state carries from one chunk to
	 * the next.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Non-config audio packets per output block; fillChunk treats values below 1 as 1.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = false;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		this.tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * Video packets (type 9) read the codec from the low nibble of the first byte, other packets
	 * from the high nibble. For example video bytes 0x17, 0x00 give codec 7 with a second byte of
	 * 0, so the packet counts as config. Config packets add no counts or data size.
	 */
	private static boolean isCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data == null || packet.getSize() < 2)
			return false;
		int codec = (packet.getType() == 9) ? (data[0] & 0x0f) : ((data[0] & 0xf0) >> 4);
		return (codec == 7 || codec == 10) && data[1] == 0;
	}

	private void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		// Null or empty results are skipped, so the chunk never gets zero-length blocks.
		if (block != null && block.length > 0)
			chunk.addBlock(block, 0, block.length);
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, int streamMode)
	{
		// An empty group is a no-op, so callers can flush before every non-audio packet without
		// checking first.
		if (audioGroup.isEmpty())
			return;

		byte[] block = null;
		if (streamMode == STREAMMODE_MP3)
			block = tsPacketizer.audioPacketsToMP3(audioGroup);
		else if (streamMode == STREAMMODE_AAC)
			block = tsPacketizer.audioPacketsToAAC(audioGroup);
		else
			block = tsPacketizer.audioPacketsToTS(audioGroup);
		addBlock(chunk, block);

		// Every packet in the group is written into the block, but only non-config ones are
		// counted.
		for (CupertinoPacketHolder holder : audioGroup)
		{
			if (!isCodecConfig(holder.getPacket()))
			{
				chunk.incAudioCount();
				chunk.incDataSize(holder.getDataLen());
			}
		}
		// Clearing lets the caller reuse the same list for the next group.
		audioGroup.clear();
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem item, boolean cacheOnly,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames, ID3Frames id3FramesData, ICupertinoEncryptor encryptor)
	{
		// packetizeAllStreamsAsTS overrides the chunk's own mode.
		int streamMode = packetizeAllStreamsAsTS ? STREAMMODE_TS : chunk.getStreamMode();
		boolean sampleEncrypt = encryptor != null && encryptor.isSampleEncryptor();
		// Only a sample encryptor goes into the packetizer; a chunk encryptor is applied to the
		// finished blocks at the end.
		tsPacketizer.setEncryptor(sampleEncrypt ? encryptor : null);

		try
		{
			// A chunk start of 1000 gives 90000; when there are packets, the first packet's
			// getTimecode90 replaces it.
			long startTimecode90 = chunk.getStartTimecode() * 90L;
			if (!packets.isEmpty())
				startTimecode90 = packets.get(0).getTimecode90();

			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();

			if (streamMode == STREAMMODE_TS)
			{
				// The codec infos come from the index, not from the chunk.
				addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, idx.getCodecInfoVideo(), audioCodec, idx.getCodecInfoAudio(), sampleEncrypt));
				if (enableDataEvents && id3Frames != null && !id3Frames.isEmpty())
					addBlock(chunk, tsPacketizer.dataPacketsToTS(id3Frames, startTimecode90));
			}
			else
			{
				addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, idx.getCodecInfoAudio(), sampleEncrypt));
				if (enableDataEvents && id3Frames != null && !id3Frames.isEmpty())
					addBlock(chunk, id3Frames.serialize(true, false, 0));
			}

			List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
			int audioGroupPackets = 0;
			// Null packets are skipped, and types other than 8, 9, 15 and 18 fall through the
			// switch and are dropped.
			for (CupertinoPacketHolder holder : packets)
			{
				AMFPacket packet = holder.getPacket();
				if (packet == null)
					continue;

				switch (packet.getType())
				{
				case 8:
					audioGroup.add(holder);
					if (!isCodecConfig(packet))
						audioGroupPackets++;
					// With the default of 3, the third non-config audio packet triggers the flush;
					// config packets ride along without counting.
					if (audioGroupPackets >= Math.max(audioGroupCount, 1))
					{
						flushAudio(chunk, audioGroup, streamMode);
						audioGroupPackets = 0;
					}
					break;

				case 9:
					// Flushing pending audio first keeps the output blocks in packet order.
					flushAudio(chunk, audioGroup, streamMode);
					audioGroupPackets = 0;
					// Config packets only feed the packetizer and produce no block; outside TS
					// mode, video frames are not written.
					if (isCodecConfig(packet))
						tsPacketizer.videoCodecConfigIngest(packet);
					else if (streamMode == STREAMMODE_TS)
					{
						addBlock(chunk, tsPacketizer.videoPacketToTS(holder));
						chunk.incVideoCount();
						if (((packet.getData()[0] & 0xf0) >> 4) == 1)
							chunk.incVideoKeyCount();
						chunk.incDataSize(holder.getDataLen());
					}
					break;

				case 15:
				case 18:
					if (!enableDataEvents)
						break;
					flushAudio(chunk, audioGroup, streamMode);
					audioGroupPackets = 0;
					// The shared id3FramesData is cleared before each listener call; an empty
					// result writes nothing.
					ID3Frames dataFrames = (id3FramesData != null) ? id3FramesData : new ID3Frames();
					dataFrames.clear();
					if (appContext != null)
						appContext.notifyVODListenerOnFillChunkDataPacket(idx, item, chunk, cacheOnly, packet, dataFrames);
					if (!dataFrames.isEmpty())
					{
						if (streamMode == STREAMMODE_TS)
							addBlock(chunk, tsPacketizer.dataPacketsToTS(dataFrames, holder.getTimecode90()));
						else if (streamMode == STREAMMODE_MP3)
							addBlock(chunk, tsPacketizer.dataPacketsToMP3(dataFrames));
						else
							addBlock(chunk, tsPacketizer.dataPacketsToAAC(dataFrames));
					}
					break;
				}
			}
			// Writes audio still pending after the last packet.
			flushAudio(chunk, audioGroup, streamMode);

			// Runs after every block is added, so the headers are encrypted as well.
			if (encryptor != null && encryptor.isChunkEncryptor())
				LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}
		finally
		{
			// Runs even when an exception is thrown, so a later call never inherits this call's
			// encryptor.
			tsPacketizer.setEncryptor(null);
		}
	}
}
