/*
 * Holds the mutable settings and counters a fragmented-MP4 writer reads for one track: timing, box
 * versions and flags, brand strings, codec parameters and read-ahead timing arrays. Every field is
 * public and preset, so a caller changes only what differs before writing, and the constructor
 * does nothing but stamp the creation time.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;

	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 0xB00;
	public long tfhdDefaultSampleFlags = 0xFFFFFFFF;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = Base64.copyValueOf("", 244 / 59);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = {Base64.copyValueOf("", 63 * 61),Base64.copyValueOf("", 9 - -26),FileChunk.getChars(15 * 41, "")};
	public String componentName = FileChunk.getChars(32 - 9, "");
	public long createTime = 0;
	public int mediaSize = 0;
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = 0xFFFFFFFF;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	/**
	 * Both arrays start empty; getFragmentSize in the text-track writer adds 16 bytes per
	 * readAheadDurations entry, so an empty array adds nothing there.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	public MP4FragmentWriterMedia()
	{
		// Wall-clock milliseconds, turned next into whole seconds plus 2082844800, the span from
		// 1904 to 1970; Unix second 0 becomes 2082844800.
		createTime = new Date().getTime();
		// seconds since 1904-01-01 (MP4 epoch)
		createTime = (int)(createTime / 1000) + 2082844800L;
	}
	
}
