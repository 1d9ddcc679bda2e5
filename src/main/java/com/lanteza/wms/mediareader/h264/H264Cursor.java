/*
 * Combines up to three per-track QTMediaCursor objects into one packet sequence. Each
 * moveNextSample advances only the current track. selectCurrent then picks the active track with
 * the smallest key, which is the decode time in milliseconds or the file position, so currentType
 * always names the track that supplies the next packet. The per-packet getters read from that
 * current cursor and return an empty default when no track is current. Whole positions can be
 * saved as H264CursorPosition and restored, and the per-track setters move one track and then
 * choose the current track again.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// walks the samples of the audio, video and data tracks of an MP4 file as one sequence of packets
public class H264Cursor
{
	/**
	 * getCurrentType returns one of these values and getCursor accepts them; any other value,
	 * including -1, selects no track.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	// order of the packets: by file position or by decode time
	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	/**
	 * A track that was not passed in stays null, and every method treats a null cursor like an
	 * ended track.
	 */
	QTMediaCursor audioCursor = null;
	QTMediaCursor videoCursor = null;
	QTMediaCursor dataCursor = null;
	int cursorType = CURSORTYPE_TIMEORDER;
	/**
	 * Is -1 when no track is current: none was given, all have ended, or close was called.
	 */
	int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrack != null)
			videoCursor = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			audioCursor = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			dataCursor = new QTMediaCursor(dataTrack);
		// Chooses the first packet now, so the getters are valid before any move.
		selectCurrent();
	}

	public void close()
	{
		// Drops the track cursors. Afterwards isAtEnd is true and every getter returns its empty
		// default.
		audioCursor = null;
		videoCursor = null;
		dataCursor = null;
		currentType = -1;
	}

	private final QTMediaCursor getCursor(int type)
	{
		switch (type)
		{
			case TYPE_AUDIO:
				return audioCursor;
			case TYPE_VIDEO:
				return videoCursor;
			case TYPE_DATA:
				return dataCursor;
		}
		// Any other type, including -1, has no cursor.
		return null;
	}

	private final QTMediaCursor getCurrent()
	{
		return getCursor(currentType);
	}

	private final boolean isActive(QTMediaCursor c)
	{
		return c != null && !c.isAtEnd();
	}

	// the next packet: the track whose current sample comes first; on equal times data, then video, then audio
	private final void selectCurrent()
	{
		// Stays -1 when no track is active. The strict comparison keeps the type that comes
		// earlier in the order when keys are equal, so video at 40 ms and audio at 40 ms make
		// video current.
		currentType = -1;
		long best = Long.MAX_VALUE;
		int[] order = {TYPE_DATA, TYPE_VIDEO, TYPE_AUDIO};
		for (int type : order)
		{
			QTMediaCursor c = getCursor(type);
			if (!isActive(c))
				continue;
			// Time order compares decode times in milliseconds. File order compares byte
			// positions, so packets come out in the order they lie in the file.
			long key = (cursorType == CURSORTYPE_FILEORDER) ? c.getFileLoc() : c.getTimeMillis();
			if (key < best)
			{
				best = key;
				currentType = type;
			}
		}
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		return !isActive(audioCursor) && !isActive(videoCursor) && !isActive(dataCursor);
	}

	public void moveNextSample()
	{
		// Only the current track advances and the others keep their sample. The next current track
		// is then chosen again and may be any track.
		QTMediaCursor c = getCurrent();
		if (c != null)
			c.moveNext();
		selectCurrent();
	}

	// steps back in packet order: the track whose previous sample is the latest becomes current
	public void movePrevSample()
	{
		int prevType = -1;
		long best = Long.MIN_VALUE;
		int[] order = {TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA};
		for (int type : order)
		{
			QTMediaCursor c = getCursor(type);
			// Tracks with no samples, or already on their first sample, have no previous packet to
			// offer.
			if (c == null || c.getSampleCount() <= 0)
				continue;
			long prev = c.getSample() - 1;
			if (prev < 0)
				continue;
			// In time order no move is needed, because the previous decode time comes from the
			// stts table. In file order the cursor must step, since it only knows the file
			// position of the sample it is on.
			long key;
			if (cursorType == CURSORTYPE_FILEORDER)
			{
				// the file position of the previous sample: step there and back
				c.movePrev();
				key = c.getFileLoc();
				c.moveNext();
			}
			else
				key = c.timecodeToTimeMillis(c.sampleToTimecode(prev));
			// Audio is tried first and the comparison is strict, so audio wins equal keys. This
			// mirrors the forward tie order, so a step back undoes a step forward: with video and
			// audio previous samples both at 40 ms, audio steps back first.
			if (key > best)
			{
				best = key;
				prevType = type;
			}
		}
		// When every track is on its first sample, nothing moves and currentType is left
		// unchanged.
		if (prevType < 0)
			return;
		getCursor(prevType).movePrev();
		currentType = prevType;
	}

	/**
	 * With no current track the packet getters return 0, except getSample, which returns -1.
	 */
	public long getTimeMillis()
	{
		QTMediaCursor c = getCurrent();
		return c == null ? 0 : c.getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		QTMediaCursor c = getCurrent();
		return c == null ? 0 : c.getTimeScaled(scale);
	}

	public long getFileLoc()
	{
		QTMediaCursor c = getCurrent();
		return c == null ? 0 : c.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor c = getCurrent();
		return c == null ? 0 : c.getSize();
	}

	public long getSample()
	{
		QTMediaCursor c = getCurrent();
		return c == null ? -1 : c.getSample();
	}

	public long getSampleDesc()
	{
		QTMediaCursor c = getCurrent();
		return c == null ? 0 : c.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor c = getCurrent();
		return c != null && c.isKeyFrame();
	}

	// composition time offset of the current video sample in milliseconds
	public int getCTTSMillis()
	{
		// Only video offsets are reported. Integer division truncates: an offset of 1001 at
		// timescale 30000 gives 1001000 / 30000 = 33 ms.
		if (currentType != TYPE_VIDEO || videoCursor == null)
			return 0;
		return (int)((videoCursor.getCTTS() * 1000) / videoCursor.getTimescale());
	}

	public H264CursorPosition getCurrentPosition()
	{
		// A missing track is stored as sample -1 and as ended.
		return new H264CursorPosition(getAudioSample(), audioCursor == null || audioCursor.isAtEnd(), getVideoSample(), videoCursor == null || videoCursor.isAtEnd(), getDataSample(), dataCursor == null || dataCursor.isAtEnd(), currentType);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// moveToSample clears the end flag, so the saved flag must be set after it, not before.
		if (audioCursor != null)
		{
			audioCursor.moveToSample(position.getAudioSample());
			if (position.isAudioAtEnd())
				audioCursor.setAtEnd();
		}
		if (videoCursor != null)
		{
			videoCursor.moveToSample(position.getVideoSample());
			if (position.isVideoAtEnd())
				videoCursor.setAtEnd();
		}
		if (dataCursor != null)
		{
			dataCursor.moveToSample(position.getDataSample());
			if (position.isDataAtEnd())
				dataCursor.setAtEnd();
		}
		// The saved current track is kept as long as it can still deliver a packet. Only otherwise
		// is the earliest track chosen again.
		currentType = position.getCurrentType();
		if (!isActive(getCurrent()))
			selectCurrent();
	}

	// audio track

	public boolean containsAudio()
	{
		// A track that was given but has no usable samples counts as absent here.
		return audioCursor != null && audioCursor.getSampleCount() > 0;
	}

	public long getAudioSampleCount()
	{
		return audioCursor == null ? 0 : audioCursor.getSampleCount();
	}

	public long getAudioSample()
	{
		return audioCursor == null ? -1 : audioCursor.getSample();
	}

	public void setAudioSample(long sample)
	{
		if (audioCursor == null)
			return;
		audioCursor.moveToSample(sample);
		// Chooses the current track again, so the moved track can take over.
		selectCurrent();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audioCursor != null && audioCursor.isSampleValid(sample);
	}

	public void resetAudioAtEnd()
	{
		// Does not choose the current track again: currentType stays as it is until the next move
		// or set call.
		if (audioCursor != null)
			audioCursor.resetAtEnd();
	}

	public long getAudioTimescale()
	{
		return audioCursor == null ? 0 : audioCursor.getTimescale();
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		// Without an audio track the time conversions return their input unchanged,
		// sampleToTimecode gives 0 and timecodeToSample gives -1. The video and data conversions
		// below follow the same rule.
		return audioCursor == null ? timeMillis : audioCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audioCursor == null ? timecode : audioCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audioCursor == null ? -1 : audioCursor.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audioCursor == null ? 0 : audioCursor.sampleToTimecode(sample);
	}

	public long audioGetTotalTrackSize()
	{
		return audioCursor == null ? 0 : audioCursor.getTotalTrackSize();
	}

	// video track

	public boolean containsVideo()
	{
		return videoCursor != null && videoCursor.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return videoCursor == null ? 0 : videoCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return videoCursor == null ? -1 : videoCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (videoCursor == null)
			return;
		videoCursor.moveToSample(sample);
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		if (videoCursor != null)
			videoCursor.resetAtEnd();
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return videoCursor == null ? timeMillis : videoCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return videoCursor == null ? timecode : videoCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return videoCursor == null ? -1 : videoCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return videoCursor == null ? 0 : videoCursor.sampleToTimecode(sample);
	}

	// seek mode 1: key frame at or before the sample, 2: at or after, 3: nearest
	public long videoFindKeySample(long sample, int seekMode)
	{
		return videoCursor == null ? -1 : videoCursor.findKeySample(sample, seekMode);
	}

	public int getVideoKeyFrameCount()
	{
		return videoCursor == null ? 0 : videoCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return videoCursor == null ? -1 : videoCursor.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return videoCursor == null ? 0 : videoCursor.getTotalTrackSize();
	}

	// data track

	public boolean containsData()
	{
		return dataCursor != null && dataCursor.getSampleCount() > 0;
	}

	public long getDataSampleCount()
	{
		return dataCursor == null ? 0 : dataCursor.getSampleCount();
	}

	public long getDataSample()
	{
		return dataCursor == null ? -1 : dataCursor.getSample();
	}

	public void setDataSample(long sample)
	{
		if (dataCursor == null)
			return;
		dataCursor.moveToSample(sample);
		selectCurrent();
	}

	public boolean isAtDataEnd()
	{
		return dataCursor == null || dataCursor.isAtEnd();
	}

	/**
	 * Ending the data track chooses the current track again, so audio or video takes over if
	 * either still has samples.
	 */
	public void setDataAtEnd()
	{
		if (dataCursor == null)
			return;
		dataCursor.setAtEnd();
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		if (dataCursor != null)
			dataCursor.resetAtEnd();
	}

	public boolean getDataSampleValid(long sample)
	{
		return dataCursor != null && dataCursor.isSampleValid(sample);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dataCursor == null ? timeMillis : dataCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dataCursor == null ? timecode : dataCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dataCursor == null ? -1 : dataCursor.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dataCursor == null ? 0 : dataCursor.sampleToTimecode(sample);
	}
}
