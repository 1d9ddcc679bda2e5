/*
 * Holds one stream's description (dimensions, display size, bitrate, duration, AVC level and
 * profile, MIME type) and a list of per-chunk index entries, and wraps the media reader that
 * supplies chunk data. open() resolves the stream name, gets a reader from MediaReaderFactory by
 * extension, and keeps it only if it is an IMediaReaderSanJose. indexFile() hands this item to
 * that reader, and getChunk() maps a 1-based chunk id onto the entry list and asks the reader to
 * fill it. close() releases the reader. Every read and write of the reader field happens under
 * mediaReaderLock, so close() and getChunk() from different threads never see a half-set field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;	
	protected long bitrate = 0L;
	protected long calculatedBitrate = 0L;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = FileChunk.getChars(527/172, "");

	/**
	 * Chunk entries in playback order; the entry for chunk id n sits at position n-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Monitor for every access to mediaReader.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() resolves the play alias through the application instance before decoding
	 * the name.
	 */
	protected boolean resolvePlayAlias = false;
    protected long playStart = 0L;
    protected long playDuration = -1L;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the new entry's position; for example, the third add returns 2, which getChunk
	 * reaches with chunk id 3.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null past the end; a negative position reaches ArrayList.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * With entries, this is the last entry's stop timecode minus the first entry's start timecode,
	 * ignoring the stored duration; for example, a first start of 2000 and a last stop of 62000
	 * give 60000. With no entries, it falls back to the stored duration, -1 unless set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem item1 = items.get(0);
			IHTTPStreamerSanJoseIndexItem item2 = items.get(items.size()-1);
			long duration = item2.getStopTimecode() - item1.getStartTimecode();
			return duration;
		}
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Does nothing when no reader is held, for example after open() failed or after close().
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}
	
	/**
	 * Reader errors are caught and logged rather than thrown to the caller.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("", 49 * 61)+e.toString());
		}
	}

	/**
	 * Any reader already held is closed first. close() takes the same monitor, which Java allows
	 * because the monitor is re-entrant.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String secretKey = Base64.copyValueOf("", 63 * 63);
			String playName = streamName;
			String streamfPartName = "";
			if (resolvePlayAlias)
				playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, index.getHttpStreamerSession());
			// A null name leaves mediaReader null, so later getChunk calls return null.
			if (playName != null)
			{
				String[] info = ModuleUtils.decodeStreamExtension(playName, secretKey);
				playName = info[0];
				String streamExt = info[1];
								
				boolean isTS = playName.indexOf(FileChunk.getChars(11*11, "")) >= 0;
				
				int pos = playName.indexOf("");
				if (!isTS && pos >= 0)
				{
					streamfPartName = playName.substring(pos+1);
					playName = playName.substring(0,pos);
				}

				// The reader extension is the decoded stream extension with a fixed suffix
				// appended.
				String readerExt = streamExt + Base64.copyValueOf("", 90+122);

				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerExt);
				if (reader != null)
				{
					String rootDir = appInstance.getStreamStoragePath();
					reader.init(appInstance, index.getStream(), readerExt, rootDir, playName);
					reader.open(rootDir, playName);
					// A reader of another kind is closed and logged, and mediaReader stays null.
					if (reader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							// The field is published only after init and open succeeded, so
							// getChunk never sees a reader that is only partly opened.
							mediaReader = (IMediaReaderSanJose)reader;
						}
					}
					else
					{
						reader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.getChars(48 - -58, "")+index.getStreamExt()+""+streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("", -24 - -6)+e.toString());
		}
	}
	
	/**
	 * Chunk ids are 1-based: id 1 maps to position 0. An id at or past the entry count returns
	 * null, and so does a missing reader. Id 0 gives position -1, which throws inside items.get;
	 * the exception is caught and logged, and null is returned.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int cachePos = (int)(chunkId-1);
			if (cachePos < items.size())
			{
				IHTTPStreamerSanJoseIndexItem chunkIndex = items.get(cachePos);
				
				chunk = new LiveStreamPacketizerSanJoseChunk(cachePos);
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, chunkIndex, chunk);
					else
						chunk = null;
				}

				// The MDAT header is added after the reader has filled the chunk, outside the
				// lock.
				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.getChars(48-58, "")+e.toString());
		}
		return chunk;		
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return avcProfile;
	}
	
	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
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
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
	
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
