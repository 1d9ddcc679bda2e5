/*
 * Checks that H264Cursor merges the samples of an MP4 video track and audio track into one
 * sequence, in decode time order or in file order. It also checks that positions can be saved,
 * restored, stepped back and seeked. video and audio build the tracks through QTMediaCursorTest
 * helpers. walk turns a cursor into a string of type, sample index, optional time in ms, file
 * offset, size and key mark, so a whole order is checked in one assertion. Because walk leaves the
 * cursor at its end, tests restore a position or build a new cursor before walking again.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursorTest;

import org.junit.Test;

public class H264CursorTest
{
	// video at 90 kHz: four 40 ms samples in two chunks, key frames 1 and 3, the first shown 80 ms late
	static QTAtomtrak video()
	{
		// 3600 ticks at 90000 per second is 40 ms. Two samples per chunk put the samples at 1000
		// and 1100, then 3000 and 3300. Key frames 1 and 3 are samples 0 and 2, and the first
		// sample's offset of 7200 ticks is the 80 ms that getCTTSMillis reports.
		QTAtomstbl stbl = QTMediaCursorTest.stbl(new long[] {4, 3600}, new long[] {1, 2, 1}, 4, new long[] {1000, 3000},
				new long[] {100, 200, 300, 400}, new long[] {1, 3}, new long[] {1, 7200, 3, 0});
		return QTMediaCursorTest.track(90000, stbl);
	}

	// AAC at 44.1 kHz: three frames of 1024 samples and 50 bytes in one chunk
	static QTAtomtrak audio()
	{
		// 1024 samples at 44100 Hz last about 23.2 ms, so the frames start at 0, 23 and 46 ms; the
		// fixed size of 50 bytes puts them at 2000, 2050 and 2100.
		QTAtomstbl stbl = QTMediaCursorTest.stbl(new long[] {3, 1024}, new long[] {1, 3, 1}, 4, new long[] {2000}, null, null, null);
		stbl.setSampleSize(50);
		return QTMediaCursorTest.track(44100, stbl);
	}

	private static String walk(H264Cursor c, boolean withTime)
	{
		StringBuilder s = new StringBuilder();
		while (!c.isAtEnd())
		{
			s.append(c.getCurrentType() == H264Cursor.TYPE_VIDEO ? "v" : "a").append(c.getSample());
			if (withTime)
				s.append('@').append(c.getTimeMillis());
			s.append(':').append(c.getFileLoc()).append('+').append(c.getSize()).append(c.isKeyFrame() ? "K " : " ");
			c.moveNextSample();
		}
		return s.toString().trim();
	}

	// the reader's job on an MP4 file: the tracks' samples as one sequence in decode time order (video first on a tie)
	@Test
	public void mergesVideoAndAudioSamplesInTimeOrder()
	{
		H264Cursor c = new H264Cursor(video(), audio(), null, H264Cursor.CURSORTYPE_TIMEORDER);
		assertEquals(4, c.getVideoSampleCount());
		assertEquals(3, c.getAudioSampleCount());
		assertEquals(80, c.getCTTSMillis());
		assertEquals("v0@0:1000+100K a0@0:2000+50K a1@23:2050+50K v1@40:1100+200 a2@46:2100+50K v2@80:3000+300K v3@120:3300+400",
				walk(c, true));

		// the same samples in file order
		c = new H264Cursor(video(), audio(), null, H264Cursor.CURSORTYPE_FILEORDER);
		assertEquals("v0:1000+100K v1:1100+200 a0:2000+50K a1:2050+50K a2:2100+50K v2:3000+300K v3:3300+400", walk(c, false));
	}

	// a saved position plays on from the same packet; stepping back picks the track with the latest previous sample
	@Test
	public void restoresPositionsAndStepsBack()
	{
		H264Cursor c = new H264Cursor(video(), audio(), null);
		// In time order, three moves pass v0, a0 and a1 and leave the cursor on v1 at 40 ms.
		for (int i = 0; i < 3; i++)
			c.moveNextSample();
		assertEquals(H264Cursor.TYPE_VIDEO, c.getCurrentType());
		H264CursorPosition pos = c.getCurrentPosition();
		String rest = walk(c, true);

		c.setCurrentPosition(pos);
		assertEquals(rest, walk(c, true));

		c.setCurrentPosition(pos);
		// From v1, the latest earlier sample is a1 at 23 ms, not v0 at 0.
		c.movePrevSample();
		assertEquals(H264Cursor.TYPE_AUDIO, c.getCurrentType());
		assertEquals(1, c.getSample());
		assertEquals(23, c.getTimeMillis());

		// a seek: video to the key frame before its sample 3, audio to the frame playing at 80 ms; the earlier one comes first
		c.setVideoSample(c.videoFindKeySample(3, 1));
		// Audio lands on sample 2 at 46 ms, which is earlier than video sample 2 at 80 ms, so the
		// cursor starts on audio.
		c.setAudioSample(c.audioTimecodeToSample(c.audioTimeMillisToTimecode(80)));
		assertEquals(H264Cursor.TYPE_AUDIO, c.getCurrentType());
		assertEquals("a2@46:2100+50K v2@80:3000+300K v3@120:3300+400", walk(c, true));

		// in file order stepping back picks the sample that lies just before in the file: from v2@3000 that is a2@2100
		c = new H264Cursor(video(), audio(), null, H264Cursor.CURSORTYPE_FILEORDER);
		// In file order, five moves pass v0, v1, a0, a1 and a2 and reach v2 at offset 3000.
		for (int i = 0; i < 5; i++)
			c.moveNextSample();
		assertEquals(3000, c.getFileLoc());
		c.movePrevSample();
		assertEquals(H264Cursor.TYPE_AUDIO, c.getCurrentType());
		assertEquals(2100, c.getFileLoc());
	}
}
