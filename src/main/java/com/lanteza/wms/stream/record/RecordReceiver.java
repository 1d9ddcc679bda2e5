/*
 * Assembles audio, video and data packets that arrive in pieces, turns each packet's absolute
 * chunk timer into a per-track delta, and queues packets in parallel packet and timestamp lists.
 * Each add call goes through a flush method into flushPackets, which tracks per-track time and
 * sets a sync point. Once startPublishing has been called and buffered time passes the end of the
 * current window, the older packets go to a MediaStreamRecordWriter, which runs on a single-thread
 * executor. publish() hands over whatever is left, waits for the writer, reads its duration and
 * then resets all queue state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum window in milliseconds for a hand-off; flushPackets uses the larger of this and the
	 * stream buffer time, so a buffer time of 8000 gives windows of 8000.
	 */
	public final static int RECORD_CHUNKTIME = 5000;
	IMediaStream stream = null;
	/**
	 * Each buffer holds one packet being assembled; null means no packet is in progress, and the
	 * first piece allocates it at exactly packetLen bytes.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * Parallel lists: entry i of a packet list matches entry i of its timestamp list, and
	 * dataTypes also parallels dataPackets; timestamps are deltas from the previous packet of the
	 * same track, except the first, which is the absolute chunk timer.
	 */
	private List audioPackets = new ArrayList();
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
	/**
	 * Last absolute chunk timer seen per track; -1 means the track has had no packet yet.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * The first* fields hold a track's first timestamp, and the last*PacketTime fields hold the
	 * running sum of its deltas, which is the time of its newest packet.
	 */
	private long lastAudioPacketTime = -1;
	private long firstAudioTime = -1;
	private long lastVideoPacketTime = -1;
	private long lastDataPacketTime = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * Start of the current window; -1 until enough media has arrived, then moved forward by one
	 * window after each hand-off.
	 */
	private long syncTime = -1;	
	/**
	 * Set on the first hand-off to the earliest first time of any track, and added to queued
	 * timestamps when splitting the lists.
	 */
	private long baseTime = -1;
	private boolean firstFlush = true;
	private boolean audioHeaderWritten = false;
	private boolean videoHeaderWritten = false;
	private boolean dataHeaderWritten = false;
	/**
	 * Returned by FLVUtils.adjustFirstPacketTCs on the first hand-off; later subtracted once from
	 * the first timestamp of a track that starts after that hand-off.
	 */
	private long timestampOffset = 0;
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * Packets are queued only while recording is true; until publishing is set, flushPackets
	 * queues packets but never hands them off, so they all wait for publish().
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards both codec ids, which the add methods write and the public getters and setters read.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Creates the executor lazily with one core thread, one maximum thread, a 3000 ms keep-alive
	 * and an unbounded queue, so submitted writer runs execute one at a time.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

		return executor;
	}
	
	/**
	 * Clears the field even after a failed shutdown, so the next getExecutor call builds a new
	 * pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try{executor.shutdown();}catch(Exception e){WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(117 - 43, "")+e.toString());}
		}
		
		executor = null;
	}
	
	/**
	 * Copies the current versionFile and waitForVideoKeyFrame flags into the new writer, so those
	 * setters only affect writers created after they are called.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
    {
	    String ext = stream.getExt().toLowerCase();
	    IMediaWriter mw = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
	    mw.setVersionFile(this.versionFile);
	    mw.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
	    return mw;
    }
	
	public void init()
	{
		recording = true;
	}
	
	/**
	 * A receiver whose earlier publish() turned recording off is reset first, so old counters and
	 * sync times do not carry into the new session.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Installs new lists instead of clearing the old ones, so lists already passed to the record
	 * writer are left as they were; the assembly buffers, codec ids, duration and option flags are
	 * not reset here.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		lastAudioPacketTime = -1;
		firstAudioTime = -1;
		lastVideoPacketTime = -1;
		lastDataPacketTime = -1;
		firstVideoTime = -1;
		firstDataTime = -1;		
		audioPacketCount = 0;
		videoPacketCount = 0;		
		dataPacketCount = 0;		
		syncTime = -1;	
		baseTime = -1;
		firstFlush = true;
		audioHeaderWritten = false;
		videoHeaderWritten = false;
		dataHeaderWritten = false;
		timestampOffset = 0;
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * A null mediaWriter marks a writer that has not been built yet; if creation throws, it stays
	 * null and the next call tries again.
	 */
	private final void ensureRecordWriter()
	{
		if (this.mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(this.stream,this.mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 24 - -44) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A buffer that is still present when a new packet starts belongs to an incomplete packet,
	 * which is dropped with a warning.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(738 / 196, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Appends one piece and flushes once the buffer holds packetLen bytes; for example, with
	 * packetLen 300 and pieces of 128, 128 and 44, the third call completes the packet. A piece
	 * larger than the space left makes put throw, and that error is caught and logged here.
	 */
	public void addVideoData(byte[] fillBuffer, int offset, int length, int packetLen, long chunkTimer)
	{
		ensureRecordWriter();
		try
		{
			if (videoBuffer == null)
			{	
				videoBuffer = ByteBuffer.allocate(packetLen);
			}
			
			videoBuffer.put(fillBuffer, offset, length);
			if (videoBuffer.position() == packetLen)
			{
				if (packetLen > 0)
				{
					// The codec id is the low four bits of the first byte, so a first byte of 0x17
					// gives 7.
					int codecId = videoBuffer.get(0) & 0x0f;
					synchronized(codecLock)
					{
						this.videoCodecId = codecId;
					}
				}
				flushVideo(chunkTimer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(41 * 5, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(29 * 55, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Assembles a data packet the same way, then parses the completed bytes as an AMF list to
	 * decide whether it is metadata or an ordinary data packet.
	 */
	public void addDataData(byte[] fillBuffer, int offset, int length, int packetLen, long chunkTimer)
	{
		ensureRecordWriter();
		try
		{			
			if (dataBuffer == null)
			{
				dataBuffer = ByteBuffer.allocate(packetLen);
			}

			dataBuffer.put(fillBuffer, offset, length);
			if (dataBuffer.position() == packetLen)
			{
				boolean flushPacket = true;
				try
				{
					// take a peek at the first data item
					dataBuffer.flip();
					// The backing array is exactly packetLen long because the buffer was allocated
					// at that size, so it holds the whole packet.
					byte[] db = dataBuffer.array();
					if (db != null && db.length > 0)
					{
						int startOffset = 0;
						// skip a leading zero byte
						if (db[startOffset] == 0)
							startOffset++;
						AMFDataList dataList = new AMFDataList(db, startOffset, db.length - startOffset);
						// A metadata packet needs at least three items: two leading strings and a
						// payload.
						if (dataList.size() >= 3)
						{
							// 2: string, 3: object, 8: mixed array
							if (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING)
							{
								String str1 = dataList.getString(0);
								String str2 = dataList.getString(1);
								// When both leading strings equal two fixed values, the third item
								// is copied into the media writer key by key and the packet is not
								// queued.
								if (str1.equals(FileChunk.getChars(42 - 22, "")) && str2.equals(FileChunk.getChars(17 - -17, "")))
								{
									// metadata packets go to the writer instead of the packet queue
									flushPacket = false;
									if (dataList.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
									{
										AMFDataObj obj = (AMFDataObj) dataList.get(2);
										for(String key : obj.getKeys())
										{
											AMFData amfData = obj.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, amfData);
										}
									}
									else if (dataList.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										AMFDataMixedArray obj = (AMFDataMixedArray) dataList.get(2);
										for(String key : obj.getKeys())
										{
											AMFData amfData = obj.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, amfData);
										}
									}							
								}
							}
						}					
					}					
				}
				catch (Exception e)
				{
					// A parse failure is only logged; unless the metadata match happened before
					// the failure, flushPacket stays true and the packet is queued as ordinary
					// data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.getChars(11 * 27, "") + e.toString());
				}
			
				// Dropping the buffer after metadata lets the next data packet allocate a fresh
				// one.
				if (flushPacket)
					flushData(chunkTimer, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 383 / 113) + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(43 * 15, ""));
			audioBuffer = null;
		}
	}

	/**
	 * Works like addVideoData, but a zero-length piece skips the put, so a packet with packetLen 0
	 * completes at once.
	 */
	public void addAudioData(byte[] fillBuffer, int offset, int length, int packetLen, long chunkTimer)
	{
		ensureRecordWriter();
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetLen);

			if (length > 0)
			{
				audioBuffer.put(fillBuffer, offset, length);
			}

			if (audioBuffer.position() == packetLen)
			{
				if (packetLen > 0)
				{
					// The codec id is the high four bits; the mask removes sign extension, so a
					// first byte of 0xAF, read as -81, gives 10.
					int codecId = (audioBuffer.get(0) >> 4) & 0x0F;
					synchronized(codecLock)
					{
						this.audioCodecId = codecId;
					}
				}
				flushAudio(chunkTimer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(1618 / 243, "")+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores a delta from the previous video packet; timers of 1000, 1040 and 1080 are stored as
	 * 1000, 40 and 40. Rewind puts the position back to 0 for the reader, and the buffer is
	 * cleared even when not recording.
	 */
	private final void flushVideo(long chunkTimer)
	{
		boolean isFirst = lastVideoTime == -1;
		long delta = lastVideoTime == -1 ? 0 : chunkTimer - lastVideoTime;

		long dTime = isFirst ? chunkTimer : delta;
		lastVideoTime = chunkTimer;

		if (recording)
		{
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimestamps.add(new Long(dTime));
			flushPackets(-1, dTime, -1);
		}

		videoBuffer = null;
	}

	/**
	 * Same delta scheme as video; the stream's current data type is queued alongside each packet.
	 */
	private final void flushData(long chunkTimer, int dataType)
	{
		boolean isFirst = lastDataTime == -1;
		long delta = lastDataTime == -1 ? 0 : chunkTimer - lastDataTime;

		long dTime = isFirst ? chunkTimer : delta;
		lastDataTime = chunkTimer;

		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimestamps.add(new Long(dTime));
			dataTypes.add(new Integer(dataType));
			flushPackets(-1, -1, dTime);
		}

		dataBuffer = null;
	}

	/**
	 * Same delta scheme as video, applied to audio.
	 */
	private final void flushAudio(long chunkTimer)
	{
		boolean isFirst = lastAudioTime == -1;
		long delta = lastAudioTime == -1 ? 0 : chunkTimer - lastAudioTime;

		long dTime = isFirst ? chunkTimer : delta;
		lastAudioTime = chunkTimer;

		if (recording)
		{
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimestamps.add(new Long(dTime));
			flushPackets(dTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Exactly one of the three arguments is non-negative and names the track that just received a
	 * packet. The method updates that track's counters, tries to set syncTime and, while
	 * publishing, hands off everything older than the end of the window.
	 */
	private final void flushPackets(long dTimeAudio, long dTimeVideo, long dTimeData)
	{
		ensureRecordWriter();		
		
		int recordChunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
		if (dTimeAudio >= 0)
		{
			audioPacketCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = dTimeAudio;
				lastAudioPacketTime = dTimeAudio;
			}
			else
			{
				// Adding each delta to the running total gives the newest packet's time, so 1000 +
				// 40 + 40 gives 1080.
				lastAudioPacketTime += dTimeAudio;
			}
		}
		else if (dTimeVideo >= 0)
		{
			videoPacketCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = dTimeVideo;
				lastVideoPacketTime = dTimeVideo;
			}
			else
			{
				lastVideoPacketTime += dTimeVideo;
			}
		}
		else if (dTimeData >= 0)
		{
			dataPacketCount++;
			if (firstDataTime == -1)
			{
				firstDataTime = dTimeData;
				lastDataPacketTime = dTimeData;
			}
			else
			{
				lastDataPacketTime += dTimeData;
			}
		}
		
		// is the sync time set
		if (syncTime == -1 && audioPacketCount > 0 && videoPacketCount > 0 && dataPacketCount > 0)
		{
			syncTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
		}

		// check for sync time
		if (syncTime == -1)
		{
			if (audioPacketCount > 0)
			{
				if ((firstAudioTime + recordChunkTime) < lastAudioPacketTime)
				{
					syncTime = firstAudioTime;
				}
			}
			else if (videoPacketCount > 0)
			{
				if ((firstVideoTime + recordChunkTime) < lastVideoPacketTime)
				{
					syncTime = firstVideoTime;
				}
			}
			else if (dataPacketCount > 0)
			{
				if ((firstDataTime + recordChunkTime) < lastDataPacketTime)
				{
					syncTime = firstDataTime;
				}
			}
		}
		
		if (!publishing)
			return;

		long timeThreshold = syncTime + recordChunkTime;
	
		// check for maximum chunk time
		long maxTime = 0;
		// A track with no packets counts as Long.MAX_VALUE, so it does not hold back the hand-off;
		// the hand-off waits for the slower of audio and video.
		long aMaxTime = audioPacketCount > 0 ?lastAudioPacketTime:Long.MAX_VALUE;
		long vMaxTime = videoPacketCount > 0 ?lastVideoPacketTime:Long.MAX_VALUE;
		long dMaxTime = dataPacketCount > 0 ?lastDataPacketTime:Long.MAX_VALUE;
		
		maxTime = Math.min(aMaxTime, vMaxTime);
		
		if (syncTime >= 0 && (maxTime >= timeThreshold))
		{
			int audioArraySize = audioTimestamps.size();
			int videoArraySize = videoTimestamps.size();
			int dataArraySize = dataTimestamps.size();
			
			// On the first hand-off, each track that already has queued packets is marked as done,
			// so the later offset correction applies only to tracks that start afterwards.
			if (firstFlush)
			{
				baseTime = Math.min(audioPacketCount > 0 ? firstAudioTime : Long.MAX_VALUE, Math.min(videoPacketCount > 0 ? firstVideoTime : Long.MAX_VALUE, dataPacketCount > 0 ? firstDataTime : Long.MAX_VALUE));
				timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
				audioHeaderWritten = audioArraySize > 0;
				videoHeaderWritten = videoArraySize > 0;
				dataHeaderWritten = dataArraySize > 0;
			}
			
			// update the first audio timestamp
			if (!audioHeaderWritten)
			{
				if (audioArraySize > 0)
				{
					long tmpTime = ((Long)audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(tmpTime - timestampOffset));
					audioHeaderWritten = true;
				}
			}
			
			// update the first video timestamp
			if (!videoHeaderWritten)
			{
				if (videoArraySize > 0)
				{
					long tmpTime = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(tmpTime - timestampOffset));
					videoHeaderWritten = true;
				}
			}
			
			// update the first data timestamp
			if (!dataHeaderWritten)
			{
				if (dataArraySize > 0)
				{
					long tmpTime = ((Long)dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(tmpTime - timestampOffset));
					dataHeaderWritten = true;
				}
			}
			
			// Detaches the current lists for the writer and installs empty ones; packets at or
			// past the threshold are then moved back into the new lists.
			List tmpAudioPacketList = this.audioPackets;
			List tmpVideoPacketList = this.videoPackets;
			List tmpDataPacketList = this.dataPackets;
			List tmpAudioTCList = this.audioTimestamps;
			List tmpVideoTCList = this.videoTimestamps;
			List tmpDataTCList = this.dataTimestamps;
			List tmpDataTypeList = this.dataTypes;
			
			this.audioPackets = new ArrayList();
			this.videoPackets = new ArrayList();
			this.dataPackets = new ArrayList();
			this.audioTimestamps = new ArrayList();
			this.videoTimestamps = new ArrayList();
			this.dataTimestamps = new ArrayList();			
			this.dataTypes = new ArrayList();			
			
			long adjustedTime = 0;
			
			ListIterator aTCIterator = null;
			ListIterator aPacketIterator = null;
			ListIterator vTCIterator = null;
			ListIterator vPacketIterator = null;
			ListIterator dTCIterator = null;		
			ListIterator dTypeIterator = null;		
			ListIterator dPacketIterator = null;
			
			// split out the audio high water mark
			aTCIterator = tmpAudioTCList.listIterator(tmpAudioTCList.size());
			aPacketIterator = tmpAudioPacketList.listIterator(tmpAudioPacketList.size());
			while (aTCIterator.hasPrevious() && aPacketIterator.hasPrevious())
			{
				Object packetTC = aTCIterator.previous();
				Object packet = aPacketIterator.previous();
				
				adjustedTime = baseTime + ((Long)packetTC).longValue();
				
				if (adjustedTime >= timeThreshold)
				{
					audioTimestamps.add(0, packetTC);
					audioPackets.add(0, packet);
					aTCIterator.remove();
					aPacketIterator.remove();
				}
				else
				{
					break;
				}
			}
			
			// split out the video high water mark
			vTCIterator = tmpVideoTCList.listIterator(tmpVideoTCList.size());
			vPacketIterator = tmpVideoPacketList.listIterator(tmpVideoPacketList.size());
			while (vTCIterator.hasPrevious() && vPacketIterator.hasPrevious())
			{
				Object packetTC = vTCIterator.previous();
				Object packet = vPacketIterator.previous();
				
				adjustedTime = baseTime + ((Long)packetTC).longValue();

				if (adjustedTime >= timeThreshold)
				{
					videoTimestamps.add(0, packetTC);
					videoPackets.add(0, packet);
					vTCIterator.remove();
					vPacketIterator.remove();					
				}
				else
				{
					break;
				}
			}

			// split out the data high water mark
			dTCIterator = tmpDataTCList.listIterator(tmpDataTCList.size());
			// The type list moves in step with the data timestamps and packets, so the three lists
			// stay the same length.
			dTypeIterator = tmpDataTypeList.listIterator(tmpDataTypeList.size());
			dPacketIterator = tmpDataPacketList.listIterator(tmpDataPacketList.size());
			while (dTCIterator.hasPrevious() && (dPacketIterator.hasPrevious() && dTypeIterator.hasPrevious()))
			{
				Object packetTC = dTCIterator.previous();
				Object packetTypeObj = dTypeIterator.previous();
				Object packet = dPacketIterator.previous();
				
				adjustedTime = baseTime + ((Long)packetTC).longValue();
				
				if (adjustedTime >= timeThreshold)
				{
					dataTimestamps.add(0, packetTC);
					dataTypes.add(0, packetTypeObj);
					dataPackets.add(0, packet);
					dTCIterator.remove();
					dTypeIterator.remove();
					dPacketIterator.remove();					
				}
				else
				{
					break;
				}
			}
									
			if (recordWriter != null)
			{
				// The writer is started on the executor only when it is not already running, and a
				// running writer is left to take up the newly added lists; the final argument is
				// false here and true from publish().
				synchronized (recordWriter) // only one add record buffer a time			
				{
					recordWriter.add(tmpAudioPacketList, tmpVideoPacketList, tmpDataPacketList, tmpAudioTCList, tmpVideoTCList, tmpDataTCList, tmpDataTypeList, firstFlush, false);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						this.getExecutor().execute(recordWriter);
					}
				}
			}
			
			firstFlush = false;
			
			// Moves the window forward by one span, for example from 1000 to 6000 with a 5000
			// window.
			syncTime += recordChunkTime;
		}
	}
	
	/**
	 * Returns how many bytes the current packet still needs; for a packetSize of 300 with 256
	 * buffered this is 44, and with no packet in progress it is the full size.
	 */
	public int getAudioMissing(int packetSize)
	{
		if (audioBuffer != null)
			packetSize -= audioBuffer.position();
		return packetSize;
	}

	public int getVideoMissing(int packetSize)
	{
		if (videoBuffer != null)
			packetSize -= videoBuffer.position();
		return packetSize;
	}

	public int getDataMissing(int packetSize)
	{
		if (dataBuffer != null)
			packetSize -= dataBuffer.position();
		return packetSize;
	}
	
	/**
	 * Returning early still runs the finally block, so a receiver that recorded nothing is also
	 * switched off and reset.
	 */
	public void publish()
	{
		try
		{
			if (!recording)
				return;
				
			if ((audioPacketCount + videoPacketCount + dataPacketCount) <= 0)
				return; 
							
			ensureRecordWriter();		
			
			if (recordWriter != null)
			{
				synchronized (recordWriter) // only one add record buffer a time			
				{
					int audioArraySize = audioTimestamps.size();
					int videoArraySize = videoTimestamps.size();
					int dataArraySize = dataTimestamps.size();
					int totalArraySize = audioArraySize + videoArraySize + dataArraySize;

					// The same first-hand-off setup as in flushPackets, for recordings that end
					// before any window was handed off.
					if (firstFlush && totalArraySize > 0)
					{
						baseTime = Math.min(audioPacketCount > 0 ? firstAudioTime : Long.MAX_VALUE, Math.min(videoPacketCount > 0 ? firstVideoTime : Long.MAX_VALUE, dataPacketCount > 0 ? firstDataTime : Long.MAX_VALUE));
						timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
						audioHeaderWritten = audioArraySize > 0;
						videoHeaderWritten = videoArraySize > 0;
						dataHeaderWritten = dataArraySize > 0;
					}
					
					// update the first audio timestamp
					if (!audioHeaderWritten)
					{
						if (audioArraySize > 0)
						{
							long tmpTime = ((Long)audioTimestamps.get(0)).longValue();
							audioTimestamps.set(0, new Long(tmpTime - timestampOffset));
							audioHeaderWritten = true;
						}
					}
					
					// update the first video timestamp
					if (!videoHeaderWritten)
					{
						if (videoArraySize > 0)
						{
							long tmpTime = ((Long)videoTimestamps.get(0)).longValue();
							videoTimestamps.set(0, new Long(tmpTime - timestampOffset));
							videoHeaderWritten = true;
						}
					}
					
					// update the first data timestamp
					if (!dataHeaderWritten)
					{
						if (dataArraySize > 0)
						{
							long tmpTime = ((Long)dataTimestamps.get(0)).longValue();
							dataTimestamps.set(0, new Long(tmpTime - timestampOffset));
							dataHeaderWritten = true;
						}
					}

					
					// Passes the live lists with the final flag set to true; resetRecord in the
					// finally block then replaces them.
					recordWriter.add(audioPackets, videoPackets, dataPackets, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstFlush, true);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						this.getExecutor().execute(recordWriter);
					}
				}

				// wait() releases the writer's monitor and blocks until notify is called on the
				// writer, and only if it is still running at this point.
				synchronized (recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}					

				shutdownExecutor();
				
				// The duration is read from the writer only after waiting has finished and the
				// executor has been shut down.
				duration = recordWriter.getDuration();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(35 - 30, "")+ e.toString());
			e.printStackTrace();
		}
		finally
		{		
			recording = false;
			publishing = false;

			resetRecord();
		}		
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * When the global recording-mode value equals a fixed string, publishes the stream file's
	 * path, base name, size (0 if the file is missing) and duration in seconds under fixed keys;
	 * for any other mode, size and duration are set to zero. A duration of 12500 ms is logged as
	 * 12.5.
	 */
	public void updateLoggingValues()
	{
		String recordingMode = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(-10 - 50, ""));
		if (recordingMode != null)
		{
			if (recordingMode.equals(FileChunk.getChars(58 + 29, "")))
			{
				File fl = stream.getStreamFileForRead();			
				String flName = fl.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57 * 15, ""), flName);					
				// The base name is the last part after splitting the path on a fixed pattern, and
				// an empty base name is not stored.
				String[] flNameParts = flName.split(Base64.copyValueOf("", 110 - 93));
				String flBaseName = "";
				if (flNameParts.length > 0)
					flBaseName = flNameParts[flNameParts.length-1];
				if (flBaseName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -3 - 29), flBaseName);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(7 * 23, ""), new Long(fl.exists()?fl.length():0));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -14 - 7), new Double(duration/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(341 / 96, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31 * 49, ""), new Double(0.0));
			}
		}		
	}	
	
	/**
	 * Converts the millisecond duration to seconds, so 12500 gives 12.5.
	 */
	public double length()
	{
		return ((double)duration)/((double)1000);
	}
	
	/**
	 * Returns 0 when there is no stream file or the file does not exist.
	 */
	public long size()
	{
		long size = 0;
		File fl = stream.getStreamFileForRead();			
		if (fl != null)
			size = fl.exists()?fl.length():0;
		return size;		
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean wait)
	{
		this.waitForVideoKeyFrame = wait;
	}
	
	/**
	 * Codec ids stay -1 until the first complete packet of that track or a setter call.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return this.videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return this.audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
