/*
 * Represents a codec-change point in a DVR manifest, holding optional video and audio codec
 * descriptions at one timecode. The type is fixed at 999 and stop equals start, so the duration is
 * always zero. serialize writes the record that the 999 branch of
 * DvrManifestEntryFactory.deserialize reads, and both write and read the video codec before the
 * audio codec.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	
	public DvrManifestCodecEntry(int index, long start, long packetTime, long utcTime, MediaCodecInfoAudio aCodec, MediaCodecInfoVideo vCodec) {
		// 999 is the tag the factory switches on; passing start as both start and stop makes
		// getDuration return 0.
		super(999, index, start, start, packetTime, utcTime);
		videoCodec = vCodec;
		audioCodec = aCodec;
	}

	public MediaCodecInfoVideo getVideoCodec() {
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec() {
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream stream) {
		try {
			// Unlike chunk entries, no stop time is written; the reader rebuilds stop from start
			// through this constructor.
			stream.writeByte(SERIALIZE_CURRENT_VERSION);			
			stream.writeInt(type);
			stream.writeInt(index);			
			stream.writeLong(dvrStart);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);
			// A zero length marks a missing codec; the reader skips zero lengths and leaves that
			// codec null.
			if(videoCodec == null) {
				stream.writeInt(0);
			} else {
				// The buffer is sized from getSerializeSize before serialize fills it from offset
				// 0, and that same size is written as the length prefix.
				int codecDataSize = videoCodec.getSerializeSize();
				byte[] serialized = new byte[codecDataSize];
				videoCodec.serialize(serialized, 0);
				stream.writeInt(codecDataSize);
				stream.write(serialized);
			}
			if(audioCodec == null) {
				stream.writeInt(0);
			} else {		
				int codecDataSize = audioCodec.getSerializeSize();
				byte[] serialized = new byte[codecDataSize];
				audioCodec.serialize(serialized, 0);
				stream.writeInt(codecDataSize);
				stream.write(serialized);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(43 - 12, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		// encodeBytes turns a null or empty codec serialization into an empty string, so a missing
		// codec yields an empty value instead of failing.
		String p_codecs = String.format(Base64.copyValueOf("", 1138 / 232), FileChunk.getChars(649 / 147, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), FileChunk.getChars(-31 - -60, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + p_codecs + Base64.copyValueOf("", 174 / 53);
	}
	
	@Override
	public String toString() {
		return String.format(FileChunk.getChars(92 - 55, ""), FileChunk.getChars(248 / 41, ""), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
}
