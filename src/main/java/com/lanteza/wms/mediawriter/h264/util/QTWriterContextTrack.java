/*
 * Keeps the sample bookkeeping for one track: packet payloads wait in a pending list until the
 * context flushes, then they are written as one contiguous chunk to the media file and the chunk's
 * offset and sample count are recorded. Each addPacket also feeds the sample tables for sync
 * samples, sizes, composition offsets and durations, held in six table objects built in the
 * constructor. When appending, sample and chunk numbers start after the counts loaded from the
 * existing file, so new entries continue the old numbering. Times are kept in the track's own
 * timescale and rescaled against the context's where a shared measure is needed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "amf0";
	public static final String DATATYPE_AMF3 = "amf3";

	/**
	 * -1 means not set, so getWidth and getHeight fall back to the codec configs.
	 */
	private int width = -1;
	private int height = -1;
	
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;

	/**
	 * The track's own ticks per second, independent of the context timescale.
	 */
	private long timescale = 90000L;
	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	private long sampleCount = 0;
	/**
	 * -1 until the first sample; addPacket uses it to work out each sample's duration.
	 */
	private long lastTimestamp = -1;
	/**
	 * Holds the last sample's timestamp until the final flush adds the last sample's duration.
	 */
	private long accumulatedDuration = 0L;
	/**
	 * Stays -1 until the third sample, since the second sample records a raw timestamp instead.
	 */
	private long lastSampleDuration = -1;
	/**
	 * PacketHolder keeps the caller's array reference, so those bytes must stay unchanged until
	 * flush writes them.
	 */
	private List<PacketHolder> pendingPackets = new ArrayList<PacketHolder>();

	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	public QTWriterContextTrack(QTWriterContext context, int type)
	{
		this.context = context;
		this.trackType = type;
		// Any type other than the three listed keeps the SAMPLE_H264 default.
		switch (trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}

		this.cttsAtom = new QTWriterContextTrackCTTS(this);
		this.stcoAtom = new QTWriterContextTrackSTCO(this);
		this.stscAtom = new QTWriterContextTrackSTSC(this);
		this.stssAtom = new QTWriterContextTrackSTSS(this);
		this.stszAtom = new QTWriterContextTrackSTSZ(this);
		this.sttsAtom = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums the item counts inside all configs rather than counting the configs.
	 */
	public int getCodecConfigCount()
	{
		int t = 0;
		Iterator<QTWriterContextTrackCodecConfig> configs = codecConfigs.iterator();
		while(configs.hasNext())
		{
			QTWriterContextTrackCodecConfig cc = configs.next();
			t += cc.getItemCount();
		}
		return t;
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> newCodecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
		newCodecConfigs.addAll(codecConfigs);
		return newCodecConfigs;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig cc)
	{
		codecConfigs.add(cc);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}

	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}
	
	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}
	
	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}
	
	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Serializes, in AMF0, a list of a name string followed by an object carrying firstSourceTime;
	 * on failure the error is logged with the output path and null is returned.
	 */
	public byte[] getOnTimeCoordInfoPacket(double firstSourceTime)
	{
		byte[] data = null;
		try
		{
			AMFDataObj onTimeCoordInfo = new AMFDataObj();
			onTimeCoordInfo.put(Base64.copyValueOf("!'&07:u88(31++e", 242),new AMFDataItem(firstSourceTime));
			
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.copyValueOf("ccZf}tQ|{gr^v\u007fu", 140)));
			dataList.add(onTimeCoordInfo);
			data = dataList.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.getChars(1167 / 242, "UQQua}oyOb`{uifGftu|6~\u007foSsJvmdAlkwbNfoe[mnejdJ")+context.getOutPath()+Base64.copyValueOf("|0: >.\u0011wn", -26)+e.toString()); 
		}
		
		return data;
	}
	
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] data, int offset, int size)
		{
			this.buffer = data;
			this.offset = offset;
			this.size = size;
		}
	}

	public void addPacket(RandomAccessFile mediaOut, byte[] data, int offset, int length, boolean isKeyFrame, long timestamp)
	{
		addPacket(mediaOut, data, offset, length, isKeyFrame, timestamp, 0);
	}
	
    public void addPacket(RandomAccessFile mediaOut, byte[] data, int offset, int length, boolean isKeyFrame, long timestamp, long compositionOffset)
	{
		pendingPackets.add(new PacketHolder(data, offset, length));
		// For example, at a track timescale of 44100 and a context timescale of 90000, timestamp
		// 44100 becomes 90000.
		long scaledTimestamp = timestamp * context.getTimescale() / timescale;	// timestamp in the context's timescale
		context.addPacket(mediaOut, length, scaledTimestamp);
		// Sync sample numbers are 1-based and continue after appended samples: with 100 appended
		// and none new, the first key frame is sample 101.
		if (isKeyFrame)
			stssAtom.addSyncSample(appendSampleCount + sampleCount+1);
		stszAtom.addSize(length);
		cttsAtom.addOffset(compositionOffset);
		// Durations are recorded one sample behind; for timestamps 0, 3000 and 6000 the first call
		// adds nothing, the second adds the raw timestamp 3000, the third adds 6000 - 3000 = 3000.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
				sttsAtom.addDuration(timestamp);
			else
			{
				lastSampleDuration = timestamp - lastTimestamp;
				sttsAtom.addDuration(lastSampleDuration);
			}
		}
		lastTimestamp = timestamp;
		accumulatedDuration = lastTimestamp;
		sampleCount++;
	}

	/**
	 * Writes all pending packets as one chunk at the current file position; with flushTracks true
	 * it also adds the last sample's duration and has every table write its open row.
	 */
	public void flush(RandomAccessFile mediaOut, boolean flushTracks)
	{
		if (pendingPackets.size() > 0)
		{
			// If the file position cannot be read, 0 is recorded as the chunk offset and the
			// packets are still written.
			long fileLoc = 0;
			try
			{
				fileLoc = mediaOut.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.copyValueOf("GCOksoyo]pnug{pQtfkb$m`x}gK", 22)+context.getOutPath()+Base64.copyValueOf("9c`rAaeo[cd`{ucO)4", 3)+e.toString());
			}
			
			stcoAtom.addOffset(fileLoc);
			// Chunk numbers are 1-based and continue after appended chunks: with 5 appended and 2
			// written, this chunk is 8.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1, pendingPackets.size(), codecConfigs.size());
			
			Iterator<PacketHolder> ppi = pendingPackets.iterator();
			while(ppi.hasNext())
			{
				PacketHolder ph = ppi.next();
				try
				{
					// A failed write is logged and the loop goes on, so the chunk is still counted
					// and the pending list cleared.
					mediaOut.write(ph.buffer, ph.offset, ph.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.copyValueOf("GCOksoyo]pnug{pQtfkb$m`x}gK", 22)+context.getOutPath()+Base64.copyValueOf("9swosmT0+", 3)+e.toString());
				}
			}
			chunkCount++;
			pendingPackets.clear();
		}

		if (flushTracks)
		{
			// The last sample takes the previous gap as its duration (3000 in the 0, 3000, 6000
			// example, giving 9000 in all); with fewer than three samples it gets 0.
			if (lastSampleDuration != -1)
			{
				sttsAtom.addDuration(lastSampleDuration);
				accumulatedDuration = accumulatedDuration + lastSampleDuration;
			}
			else
				sttsAtom.addDuration(0L);
			
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}

	/**
	 * The context's append duration is converted from the context timescale to this track's:
	 * 180000 at 90000 becomes 88200 at 44100, then this track's own duration is added.
	 */
	public long getDuration()
	{
		return context.getAppendDuration() * timescale / context.getTimescale() + accumulatedDuration;
	}

	/**
	 * Rescales from the track timescale to scaleTo, for example 88200 at 44100 to 180000 at 90000.
	 */
	public long getDuration(long scaleTo)
	{
		return getDuration() * scaleTo / timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * For example 1000 ms at a timescale of 90000 gives 90000.
	 */
	public long millisToTimecode(long millis)
	{
		return (millis * timescale) / 1000L;
	}
	
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}
	
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Without an explicit width, uses the first codec config whose width is not negative, and 0 if
	 * none has one.
	 */
	public int getWidth()
	{
		if (width >= 0)
			return width;
		else
		{
			int w = 0;
			Iterator<QTWriterContextTrackCodecConfig> configs = codecConfigs.iterator();
			while(configs.hasNext())
			{
				QTWriterContextTrackCodecConfig cc = configs.next();
				if (cc.getVideoWidth() >= 0)
				{
					w = cc.getVideoWidth();
					break;
				}
			}
			return w;
		}
	}

	/**
	 * The config is chosen by the same width test as getWidth, so both values come from the same
	 * config.
	 */
	public int getHeight()
	{
		if (height >= 0)
			return height;
		else
		{
			int h = 0;
			Iterator<QTWriterContextTrackCodecConfig> configs = codecConfigs.iterator();
			while(configs.hasNext())
			{
				QTWriterContextTrackCodecConfig cc = configs.next();
				if (cc.getVideoWidth() >= 0)
				{
					h = cc.getVideoHeight();
					break;
				}
			}
			return h;
		}
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
