/*
 * Two-step reader over one MP4 file whose lock, cursor and file stream come from the base class.
 * indexFile runs once per stream and fills an index item with metadata, frame size, bitrate and
 * the list of fragments; fillChunk runs per request and, for one of those fragments, moves the
 * shared cursor to its start and copies samples into the chunk. Both methods hold lock for their
 * whole run because they move the same cursor. Both log and swallow any exception, leaving the
 * item or chunk partly filled.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// reads an MP4 (H.264/AAC) file for HTTP dynamic streaming: the file is split into fragments at video key frames
// and each fragment's samples are written to the chunk as FLV tags (codec configuration first)
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	/**
	 * A fragment is cut once at least fragmentTargetDuration minus fragmentMinDuration, 3500 ms,
	 * has passed since its starting key frame.
	 */
	private int fragmentMinDuration = 500;			// ms
	private int fragmentTargetDuration = 4000;		// ms

	/**
	 * Items carry the fragment's first video sample and the key frame sample that starts the next
	 * fragment; -1 means none, and fillChunk then stops by time instead.
	 */
	private final void addIndexItem(HTTPStreamerSanJoseIndexItem m, int index, long startTimecode, long stopTimecode, long startVideoSample, long lastVideoSample)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setIndex(index);
		item.setStartTimecode(startTimecode);
		item.setStopTimecode(stopTimecode);
		item.setStartVideoSample(startVideoSample);
		item.setLastVideoSample(lastVideoSample);
		m.addIndexItem(item);
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem m)
	{
		synchronized(lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaData != null)
					m.setMetaData(metaData);
				m.setDuration(duration);

				// Audio and video track byte sizes are summed for the bitrate estimate below.
				long trackSize = 0;
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak atrk = moov.getAudioTrack(trackIndexAudio);
				if (atrk != null)
					trackSize += cursor.audioGetTotalTrackSize();

				// atrk is reused for the video track; frame size, display size and AVC profile and
				// level come from its sample table.
				atrk = moov.getVideoTrack(trackIndexVideo);
				if (atrk != null)
				{
					trackSize += cursor.videoGetTotalTrackSize();
					QTAtomstbl stbl = atrk.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						m.setWidth(stbl.getFrameWidth());
						m.setHeight(stbl.getFrameHeight());
						m.setDisplayWidth(stbl.getDisplayWidth());
						m.setDisplayHeight(stbl.getDisplayHeight());
						AVCCData avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							m.setAvcLevel(avcc.getAvcLevel());
							m.setAvcProfile(avcc.getAvcProfile());
						}
					}
				}
				// Bits per second from bytes and milliseconds: 5,000,000 bytes over 100,000 ms
				// gives 5,000,000 * 8000 / 100,000 = 400,000.
				if (trackSize > 0 && duration > 0)
					m.setCalculatedBitrate(trackSize * 8000 / duration);

				long playStart = m.getPlayStart();
				long playDuration = m.getPlayDuration();
				// The indexed range ends at the duration, or earlier when a play duration is set:
				// duration 60000, start 10000 and play duration 20000 give 30000; play duration 0
				// gives 60000.
				long stopTimecode = (playDuration > 0) ? Math.min(duration, playStart + playDuration) : duration;
				int cnt = 0;

				int keyframeCount = cursor.getVideoKeyFrameCount();
				if (keyframeCount > 0)
				{
					long startTime = -1;
					long startSample = -1;
					for (int i = 0; i < keyframeCount; i++)
					{
						long kfSample = cursor.getVideoKeyFrameSample(i);
						// Negative key frame samples are skipped.
						if (kfSample < 0)
							continue;
						long kfTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(kfSample));

						// the first fragment starts at the last key frame at or before the play start
						if (startTime < 0 || kfTime <= playStart)
						{
							startTime = kfTime;
							startSample = kfSample;
							continue;
						}

						// A key frame at or past the stop time ends the scan; the fragment still
						// open is closed after the loop.
						if (kfTime >= stopTimecode)
							break;

						// With key frames every 2000 ms from 0 and play start 0, the 2000 ms frame
						// is passed over and the 4000 ms frame closes fragment 1 as [0, 4000) and
						// starts fragment 2.
						if ((kfTime - startTime) >= (fragmentTargetDuration - fragmentMinDuration))
						{
							addIndexItem(m, ++cnt, startTime, kfTime, startSample, kfSample);
							startTime = kfTime;
							startSample = kfSample;
						}
					}
					// The last open fragment runs to stopTimecode with no end sample, so fillChunk
					// stops it by time; it is added only when its start lies before stopTimecode.
					if (startTime >= 0 && startTime < stopTimecode)
						addIndexItem(m, ++cnt, startTime, stopTimecode, startSample, -1);
				}
				else
				{
					// no video: fragments of the target duration
					long startTime = Math.max(playStart, 0);
					// With play start 0 and stop 10000 this gives [0, 4000), [4000, 8000) and
					// [8000, 10000).
					while (startTime < stopTimecode)
					{
						long stopTime = Math.min(startTime + fragmentTargetDuration, stopTimecode);
						addIndexItem(m, ++cnt, startTime, stopTime, -1, -1);
						startTime = stopTime;
					}
				}

				// The session's file info records the file length and the duration in seconds
				// under the stream name.
				IHTTPStreamerSession httpStreamerSession = m.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
					httpStreamerSession.putFileInfo(m.getStreamName(), new HTTPStreamerFileInfo(m.getStreamName(), length, duration / 1000.0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error("MediaReaderH264SanJose.indexFile: " + e.toString());
			}
		}
	}

	// positions the cursor at the fragment's first video sample, audio and data following from the same time
	private final void seekToVideoSample(long startVideoSample)
	{
		// Sample to timecode to milliseconds, then that millisecond time is mapped back into audio
		// and data sample numbers, so all three tracks start together at the key frame.
		long timecode = cursor.videoSampleToTimecode(startVideoSample);
		long startTimeMillis = cursor.videoTimecodeToTimeMillis(timecode);
		long startAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTimeMillis));
		long startDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startTimeMillis));
		setStreamPosition(new H264StreamPosition(startAudioSample, startVideoSample, startDataSample));
		cursor.resetVideoAtEnd();
		cursor.resetAudioAtEnd();
	}

	private final void addTag(LiveStreamPacketizerSanJoseChunk chunk, int type, byte[] data, long timecode)
	{
		// Header, payload and footer must go in this order for the chunk to hold a complete tag;
		// incDataSize counts only the payload length.
		chunk.addRTMPHeader(type, data.length, timecode);
		chunk.addBlock(data, 0, data.length);
		chunk.addRTMPFooter(data.length);
		chunk.incDataSize(data.length);
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem m, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				long startVideoSample = -1;
				long lastVideoSample = -1;
				if (indexItem instanceof HTTPStreamerSanJoseIndexItemH264)
				{
					startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
					lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				}

				chunk.setStartTimecode(startTimecode);
				// The chunk's duration is the item's span: start 4000 and stop 8000 give 4000.
				chunk.setDuration(stopTimecode - startTimecode);

				// Items with a start video sample seek by sample, so the chunk begins exactly on
				// its key frame; the others seek by time.
				if (startVideoSample >= 0)
					seekToVideoSample(startVideoSample);
				else
					seek(startTimecode, 3);

				// Last sample descriptions seen; -1 forces a codec config tag before the first
				// audio and the first video sample, and again whenever the description changes
				// inside the fragment.
				long lastAudioSD = -1;
				long lastVideoSD = -1;
				while (!cursor.isAtEnd())
				{
					int curType = cursor.getCurrentType();
					long time = cursor.getTimeMillis();
					long curSD = cursor.getSampleDesc();

					// The loop ends at the first video sample at or past the end sample, or at the
					// first sample at or past the stop time unless it is video and an end sample
					// is set.
					if (curType == 9 && lastVideoSample >= 0 && cursor.getVideoSample() >= lastVideoSample)
						break;
					if (time >= stopTimecode && (curType != 9 || lastVideoSample < 0))
						break;

					// Tag body prefix length: 1 byte for all samples, 2 for audio with codec 10, 5
					// for video (first byte, packet type, 24-bit composition offset).
					int headerSize = 1;
					int ctts = 0;
					if (curType == 8)
					{
						if (audioCodec == 10)
						{
							if (lastAudioSD != curSD)
							{
								byte[] asc = getAudioCodecConfig(curSD);
								if (asc != null)
								{
									// Two-byte prefix, then the codec config; byte 1 stays 0, the
									// AAC packet type of a sequence header.
									byte[] config = new byte[asc.length + 2];
									config[0] = (byte)0xaf;	// AAC sequence header
									System.arraycopy(asc, 0, config, 2, asc.length);
									addTag(chunk, 8, config, time);
								}
								lastAudioSD = curSD;
							}
							headerSize++;
						}
					}
					else if (curType == 9)
					{
						if (lastVideoSD != curSD)
						{
							byte[] avcc = getVideoCodecConfig(curSD);
							if (avcc != null)
							{
								// Five-byte prefix, then the AVC config record; bytes 1 to 4 stay
								// 0, giving packet type 0 and composition offset 0.
								byte[] config = new byte[avcc.length + 5];
								config[0] = 0x17;	// AVC key frame, sequence header
								System.arraycopy(avcc, 0, config, 5, avcc.length);
								addTag(chunk, 9, config, time);
							}
							lastVideoSD = curSD;
						}
						headerSize += 4;
						// The composition offset, in milliseconds, goes into bytes 2 to 4.
						ctts = cursor.getCTTSMillis();
					}

					long filePos = cursor.getFileLoc();
					int dataLen = (int)cursor.getSize();
					if ((curType == 8 || curType == 9) && dataLen > 0)
					{
						byte[] data = new byte[dataLen + headerSize];
						data[0] = getFirstByte(cursor);
						if (headerSize > 1)
							data[1] = 1;	// raw AAC frame / AVC NAL units
						if (headerSize > 2)
						{
							// Only the low 24 bits are written, big-endian: a ctts of 40 gives
							// 0x00 0x00 0x28.
							data[2] = (byte)((ctts >> 16) & 0xff);
							data[3] = (byte)((ctts >> 8) & 0xff);
							data[4] = (byte)(ctts & 0xff);
						}

						boolean readOK = false;
						// The file stream is shared, so seek and read happen together under its
						// own lock; a short read drops the sample, but the cursor still moves on.
						synchronized(videoFileStream)
						{
							videoFileStream.seek(filePos);
							readOK = (dataLen == videoFileStream.read(data, headerSize, dataLen));
						}
						if (readOK)
						{
							addTag(chunk, curType, data, time);
							if (curType == 8)
								chunk.incAudioCount();
							else
							{
								chunk.incVideoCount();
								// A high nibble of 1 in the first byte marks a video key frame.
								if ((data[0] & 0xf0) == 0x10)
									chunk.incVideoKeyCount();
							}
						}
					}

					cursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error("MediaReaderH264SanJose.fillChunk: " + e.toString());
			}
		}
	}
}
