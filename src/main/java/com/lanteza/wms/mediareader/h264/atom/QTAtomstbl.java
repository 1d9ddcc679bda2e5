package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	double frameRate = 0;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	int aacAOT = 2;
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String type, long position, long size, long headerSize)
	{
		super(type,position,size,headerSize);
	}

	public QTAtomstbl(QTAtom rootAtom)
	{
		super(rootAtom.type, rootAtom.offset, rootAtom.size, rootAtom.headerSize);
	}

	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.getChars(88+80, "")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.getChars(527, "")) >= 0); 
	}
	
	private final boolean isVideoType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.copyValueOf("", 57-(-31))) >= 0);
	}
	
	private final boolean isDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.copyValueOf("", 361)) >= 0 || dataType.toLowerCase().indexOf(Base64.copyValueOf("", 1355/214)) >= 0 || dataType.toLowerCase().indexOf(FileChunk.getChars(697, "")) >= 0);
	}
	
	private final boolean isAmfDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.copyValueOf("", 70+98)) >= 0 || dataType.toLowerCase().indexOf(FileChunk.getChars(99, "")) >= 0);
	}

	private final boolean isTextDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.getChars(-1-43, "")) >= 0);
	}

	
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		if (isVideoType(dataType))
			validVideoFormat = true;
		if (isDataType(dataType))
		{
			validDataFormat = true;
			if (isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		return Base64.copyValueOf("", 4+66)+super.type+Base64.copyValueOf("", -9-(-62))+super.offset+FileChunk.getChars(176, "")+super.size+Base64.copyValueOf("", 58+72)+frameWidth+Base64.copyValueOf("", 29*35)+frameHeight+FileChunk.getChars(141, "")+framesPerSample+FileChunk.getChars(-66, "")+(dataTypes.size() > 0 ? dataTypes.get(0) : Base64.copyValueOf("", 6-(-49)))+"";
	}
	
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData = null;
		for (int i = index; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}
		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;
		for (int i = index; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
		}
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(),esdsDataList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				boolean ok = true;
				if (isAudioType(dataType))
					validAudioFormat = true;
				else if (isVideoType(dataType))
					validVideoFormat = true;
				else
					ok = false;
				if (ok)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
					
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}
	
	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}	
}
