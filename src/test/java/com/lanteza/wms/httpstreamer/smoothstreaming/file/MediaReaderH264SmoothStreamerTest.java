/*
 * Indexes an in-memory MP4 (a moov built by test helpers) through MediaReaderH264SmoothStreamer
 * and checks the fragment maps and media info each index entry receives. entry() is the shared
 * path. It marks the entry as video or audio, sets the play window and opens the reader over the
 * moov and a zero-filled 13000-byte reader. It then copies the flags, sets Smooth version 2.1 and
 * calls indexEntry last. All times are in 100 ns units, and frags() flattens each map into strings
 * so whole lists can be compared.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264Test;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursorTest;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test.MemoryReader;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.junit.Test;

/*
 * Smooth Streaming VOD: an index entry opens the Smooth reader for its file and has it index the entry's track. The
 * reader's own file access and the MP4 parsing stop at hidden strings here, so the reader is given the parsed atoms
 * as open() leaves them. A fragment's moof box takes its box types from hidden strings, so fragments are seen as the
 * index holds them: start, end and the samples they hold.
 */
public class MediaReaderH264SmoothStreamerTest
{
	/**
	 * One second in 100 ns units.
	 */
	static final long S = 10000000L;

	// video at 90 kHz: six 1 s samples of 10 to 15 bytes, key frames at 0, 2 and 4 s
	static QTAtomtrak video()
	{
		QTAtomstbl stbl = QTMediaCursorTest.stbl(new long[] {6, 90000}, new long[] {1, 6, 1}, 4, new long[] {0},
				new long[] {10, 11, 12, 13, 14, 15}, new long[] {1, 3, 5}, null);
		QTAtomtrak trak = QTMediaCursorTest.track(90000, stbl);
		trak.getMdiaAtom().setDuration(6 * 90000);
		return trak;
	}

	// AAC at 44.1 kHz: 258 frames of 1024 samples and 50 bytes
	static QTAtomtrak audio()
	{
		QTAtomstbl stbl = QTMediaCursorTest.stbl(new long[] {258, 1024}, new long[] {1, 258, 1}, 4, new long[] {100}, null, null, null);
		stbl.setSampleSize(50);
		QTAtomtrak trak = QTMediaCursorTest.track(44100, stbl);
		trak.getMdiaAtom().setDuration(258 * 1024);
		return trak;
	}

	// an entry opened as the index opens it, its reader on the file's parsed atoms
	static HTTPStreamerSmoothStreamerIndexEntry entry(QTAtommoov moov, boolean isVideo, long playStart, long playDuration)
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "");
		entry.setVideo(isVideo);
		entry.setAudio(!isVideo);
		entry.setPlayStart(playStart);
		entry.setPlayDuration(playDuration);
		MediaReaderH264SmoothStreamer reader = MediaReaderH264Test.opened(new MediaReaderH264SmoothStreamer(), moov, new MemoryReader(new byte[13000]));
		reader.setSmoothVideo(entry.isVideo());
		reader.setSmoothAudio(entry.isAudio());
		// The flags and version are set before indexEntry, which is the call that fills the entry.
		reader.setSmoothStreamingMediaMajorVersion(2);
		reader.setSmoothStreamingMediaMinorVersion(1);
		reader.indexEntry(entry);
		return entry;
	}

	// each fragment as start-end:first sample+sample count, in 100 ns units
	static List<String> frags(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags)
	{
		List<String> list = new ArrayList<String>();
		for (Long key : frags.keySet())
		{
			SmoothStreamerIndexBaseFrag frag = frags.get(key);
			// Each map key must equal its fragment's own start timecode.
			assertEquals(key.longValue(), frag.timecode);
			list.add(frag.timecode + "-" + frag.endTimecode + ":" + frag.startSample + "+" + frag.sampleCount);
		}
		return list;
	}

	static long audioTime(long frame)
	{
		// Multiplies before dividing so the long division truncates only once. Frame 87 gives 87 ×
		// 1024 × 10^7 / 44100 = 20201360, about 2.02 s, and 258 frames still fit easily in a long.
		return frame * 1024 * S / 44100;
	}

	// the job: a video entry gets the video track's fragments, one per key frame at least 1.5 s from the last, and the
	// track's duration, bitrate and codec data for the manifest; an audio entry gets the audio track's fragments of 2 s
	@Test
	public void entriesIndexTheirTrackIntoFragments()
	{
		QTAtommoov moov = MediaReaderH264Test.moov(video(), audio());

		HTTPStreamerSmoothStreamerIndexEntry video = entry(moov, true, 0, -1);
		assertTrue(video.isVideo());
		assertNull(video.getAudioFrags());
		// Key frames at 0, 2 and 4 s are each at least 1.5 s from the last, so each starts a
		// two-sample fragment.
		assertEquals(List.of("0-" + 2 * S + ":0+2", 2 * S + "-" + 4 * S + ":2+2", 4 * S + "-" + 6 * S + ":4+2"), frags(video.getVideoFrags()));
		SmoothStreamingMediaInfoVideo videoInfo = video.getMediaInfoVideo();
		assertEquals(6 * S, videoInfo.getVideoTrackDuration());
		// The samples total 75 bytes over 6 s, so 75 × 8 / 6 = 100 bits per second.
		assertEquals(75 * 8 / 6, videoInfo.getVideoBitrate());
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, (byte)0xCE}, videoInfo.getVideoCodecPrivateData());

		HTTPStreamerSmoothStreamerIndexEntry audio = entry(moov, false, 0, -1);
		assertTrue(audio.isAudio());
		assertNull(audio.getVideoFrags());
		// 86 frames last 1.997 s and 87 last 2.020 s, so each fragment takes 87 frames; the last
		// gets the remaining 258 − 174 = 84.
		assertEquals(List.of("0-" + audioTime(87) + ":0+87", audioTime(87) + "-" + audioTime(174) + ":87+87", audioTime(174) + "-" + audioTime(258) + ":174+84"),
				frags(audio.getAudioFrags()));
		SmoothStreamingMediaInfoAudio audioInfo = audio.getMediaInfoAudio();
		assertEquals(audioTime(258), audioInfo.getAudioTrackDuration());
		assertEquals(44100, audioInfo.getAudioSamplingRate());
		assertEquals(2, audioInfo.getAudioChannels());
		assertArrayEquals(MediaReaderH264Test.ASC, audioInfo.getAudioWaveFormatEx());
	}

	// a play window starts at the last key frame (audio frame) at or before its start and stops at its end; an entry
	// whose track the file lacks is no longer video (audio), so the index drops it
	@Test
	public void playWindowsAndMissingTracks()
	{
		QTAtommoov moov = MediaReaderH264Test.moov(video(), audio());
		// Window 2.5 s to 4.5 s: the last key frame at or before 2.5 s is at 2 s, and the final
		// fragment is cut at 4.5 s, holding only sample 4.
		assertEquals(List.of(2 * S + "-" + 4 * S + ":2+2", 4 * S + "-" + 45 * S / 10 + ":4+1"), frags(entry(moov, true, 2500, 2000).getVideoFrags()));
		// Frame 107 starts at 2.485 s and frame 108 after 2.5 s, so the window opens at 107. It
		// ends at 5 s, after frame 215 (4.992 s), so the last fragment holds 22 frames.
		assertEquals(List.of(audioTime(107) + "-" + audioTime(194) + ":107+87", audioTime(194) + "-" + 5 * S + ":194+22"),
				frags(entry(moov, false, 2500, 2500).getAudioFrags()));

		// The moov has no video track, so the video entry ends up neither video nor indexed.
		assertFalse(entry(MediaReaderH264Test.moov(null, audio()), true, 0, -1).isVideo());
		assertFalse(entry(MediaReaderH264Test.moov(video(), null), false, 0, -1).isAudio());
	}
}
