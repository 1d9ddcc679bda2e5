/*
 * Records a published stream by handing its audio, video and data packets to a RecordReceiver that
 * is created in the constructor and configured in init. Each add*Data and get*Missing call copies
 * the inherited per-type timecode and size fields under the inherited lock, then passes the copies
 * to the receiver after the lock is released. The publishing-control and codec accessors pass
 * straight through to the receiver. play, trim, reset and resetNoLookup are overridden to do
 * nothing, so this stream only records. length and size come from the superclass when isPlay is
 * true and from the receiver otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Created once per instance and never replaced, so every delegating method below can call it
	 * directly.
	 */
	private RecordReceiver	recordReceiver		= null;

	public MediaStreamRecord()
	{
		super();
		recordReceiver = new RecordReceiver(this);
	}

	public void init(MediaStreamMap streamMap, int streamID, WMSProperties connectionProperties)
	{
		super.init(streamMap, streamID, connectionProperties);
		// Both flags default to false when the property is absent, and both are set on the
		// receiver before its init call runs.
		boolean versionFile = getProperties().getPropertyBoolean(FileChunk.getChars(310 / 76, ""), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.copyValueOf("", 1 - 21), false);
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int len, int type)
	{
		long videoRollOverTC = 0;
		int videoRollOverCount = 0;
		long videoTC = 0;
		// Reads videoTC and videoSize together under the lock so the pair matches, then calls the
		// receiver outside it. videoSize is passed as the rollover count, and because
		// videoRollOverTC stays 0 the timecode passed equals the copy of videoTC.
		synchronized (lock)
		{
			videoTC = this.videoTC;
			videoRollOverCount = this.videoSize;
		}

		recordReceiver.addVideoData(data, len, type, videoRollOverCount, videoRollOverTC + videoTC);
	}

	public void addDataData(byte[] data, int len, int type)
	{
		long dataRollOverTC = 0;
		int dataRollOverCount = 0;
		long dataTC = 0;
		// Same copy-then-forward pattern as addVideoData, using dataTC and dataSize.
		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataRollOverCount = this.dataSize;
		}
		recordReceiver.addDataData(data, len, type, dataRollOverCount, dataRollOverTC + dataTC);
	}

	public void addAudioData(byte[] data, int len, int type)
	{
		long audioRollOverTC = 0;
		int audioRollOverCount = 0;
		long audioTC = 0;

		// Same copy-then-forward pattern as addVideoData, using audioTC and audioSize.
		synchronized (lock)
		{
			audioTC = this.audioTC;
			audioRollOverCount = this.audioSize;
		}

		recordReceiver.addAudioData(data, len, type, audioRollOverCount, audioRollOverTC + audioTC);
	}

	public int getAudioMissing()
	{
		int audioRollOverCount = 0;
		// Only the size counter is needed here. It is read under the lock, and the receiver's
		// result is returned unchanged.
		synchronized (lock)
		{
			audioRollOverCount = this.audioSize;
		}
		return recordReceiver.getAudioMissing(audioRollOverCount);
	}

	public int getVideoMissing()
	{
		int videoRollOverCount = 0;
		synchronized (lock)
		{
			videoRollOverCount = this.videoSize;
		}

		return recordReceiver.getVideoMissing(videoRollOverCount);
	}

	public int getDataMissing()
	{
		int dataRollOverCount = 0;
		synchronized (lock)
		{
			dataRollOverCount = this.dataSize;
		}

		return recordReceiver.getDataMissing(dataRollOverCount);
	}

	public void publish()
	{
		recordReceiver.publish();
		// Calls the superclass reset rather than this class's empty reset, so the inherited state
		// is cleared only after the receiver has been told to publish.
		super.reset();
	}

	/**
	 * Empty override. Trimming, playback and both resets do nothing on this stream, and play
	 * always reports false.
	 */
	public void trim()
	{

	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{

	}

	public void reset()
	{

	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging values are refreshed only when the stream is not in play mode.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	/**
	 * Returns length of media
	 * 
	 * @see com.lanteza.wms.stream.MediaStream#length()
	 */
	public double length()
	{
		double value = 0.0;
		// In play mode the superclass length is used; otherwise the receiver's length is reported.
		// size follows the same rule.
		if (isPlay())
			value = super.length();
		else
			value = recordReceiver.length();
		return value;
	}

	public long size()
	{
		long value = 0;
		if (isPlay())
			value = super.size();
		else
			value = recordReceiver.size();
		return value;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}
}
