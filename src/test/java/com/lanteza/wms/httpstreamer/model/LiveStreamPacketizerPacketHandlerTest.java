package com.lanteza.wms.httpstreamer.model;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerPacketHandlerTest
{
	// keeps the start and end timecode of each chunk
	static class Chunks implements ILiveStreamPacketizerChunkWriter
	{
		List<long[]> chunks = new ArrayList<long[]>();

		public boolean isPacketizeAudio() { return true; }
		public boolean isPacketizeVideo() { return true; }
		public boolean isPacketizeData() { return true; }
		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {}
		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
		public boolean isValidAudioCodec(int audioCodec) { return audioCodec == 10; }
		public boolean isValidVideoCodec(int videoCodec) { return videoCodec == 7; }
		public void addToChunk(LiveStreamPacketizerPacketHolder holder) {}

		public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
		{
			chunks.add(new long[]{timecode, -1});
		}

		public void endChunk(long timecode)
		{
			chunks.get(chunks.size() - 1)[1] = timecode;
		}
	}

	// a video frame at t and an audio frame that lags it by 300 ms
	static void frame(LiveStreamPacketizerPacketHandler handler, IMediaStream stream, long t, boolean key)
	{
		handler.handlePacket(stream, video(t, key, 0, nal(key ? 5 : 1, 30, (int)t)));
		if (t >= 300)
			handler.handlePacket(stream, aac(t - 300, aacRaw(0)));
	}

	// a stream reset makes the next key frame start a new chunk at once, before the target duration; a reset while
	// a chunk's end waits for the audio to reach its end key frame breaks the chunk after that one
	@Test
	public void resetStartsNewChunkAtNextKeyFrame()
	{
		IMediaStream stream = stream(7, 10);
		Chunks chunks = new Chunks();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		handler.setChunkWriter(chunks);
		handler.startStream(stream);
		handler.handlePacket(stream, avcConfig(0));
		handler.handlePacket(stream, aacConfig(0));
		for (long t = 0; t < 30000; t += 100)
		{
			if (t == 4000 || t == 10100)
				handler.resetStream(stream);
			frame(handler, stream, t, t % 2000 == 0);
		}

		long[] ends = {4000, 10000, 12000, 20000};
		assertEquals(ends.length + 1, chunks.chunks.size());
		for (int i = 0; i < ends.length; i++)
		{
			assertEquals(i == 0 ? 0 : ends[i - 1], chunks.chunks.get(i)[0]);
			assertEquals(ends[i], chunks.chunks.get(i)[1]);
		}
	}
}
