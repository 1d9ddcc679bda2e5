/*
 * Carries five flags for a DVR stream store (recording, paused, live, can record, can play) and
 * converts them to and from a two-byte form: a format byte of 1 followed by one flag byte.
 * serialize and deserialize must use the same bit values. Errors are logged, and when reading they
 * produce a null result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private final static Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}
	
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}
	
	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}
	
	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}
	
	/**
	 * canRecord and canPlay return the same fields as isCanRecord and isCanPlay.
	 */
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Writes into an in-memory buffer, so the returned array normally holds the two bytes
	 * described below.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bst = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bst);
		serialize(out);
		return bst.toByteArray();
	}

	/**
	 * Bit values are recording 1, paused 2, live 4, can record 8 and can play 16. For example,
	 * recording with can play gives 1 + 16 = 17, and all five set gives 31, which fits in a signed
	 * byte.
	 */
	public void serialize(DataOutputStream out)
	{
		try
		{
			byte v = 1;
			out.writeByte(v);
			byte flags = 0;
			if (recording)
				flags +=  1;
			if (recordingPaused)
				flags +=  2;
			if (live)
				flags +=  4;
			if (canRecord)
				flags +=  8;
			if (canPlay)
				flags += 16;
			out.writeByte(flags);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(47 * 23, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer in)
	{
		try
		{
			// The format byte is read and ignored, and only the flag byte decides the result.
			// Fewer than two remaining bytes makes get throw, which is caught and gives null.
			in.get();
			byte flags = in.get();
			// Each bit is tested on its own, so a flag byte of 17 gives recording and can play
			// true and the other three false.
			return new DvrStreamStoreState((flags&1)!=0, (flags&2)!=0, (flags&4)!=0, (flags&8)!=0, (flags&16)!=0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -60 - -19) + e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(162 / 36, ""), recording, recordingPaused, live, canRecord, canPlay);
	}
}
