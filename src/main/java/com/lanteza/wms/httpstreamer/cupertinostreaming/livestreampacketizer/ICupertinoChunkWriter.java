/*
 * Defines a writer that builds one chunk from packet holders. startChunk receives the stream mode,
 * the codecs with their infos and the video and audio start timecodes; addToChunk takes each
 * holder; endChunk closes the chunk at a timecode. The isPacketize flags report which of audio,
 * video and data the writer accepts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public void startChunk(int streamMode, int streamVideoCodec, MediaCodecInfoVideo videoCodecInfo, int streamAudioCodec, MediaCodecInfoAudio audioCodecInfo, long timecode, long audioTimecode);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
}
