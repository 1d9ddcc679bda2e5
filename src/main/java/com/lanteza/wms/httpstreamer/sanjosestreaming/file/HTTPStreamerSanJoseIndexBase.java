/*
 * Abstract base that holds the per-request state shared by the index implementations: application
 * context and instance, stream name and extension, HTTP streamer session, playback window,
 * chunk-duration target and a maximum SMIL file size. The seven-argument init captures the request
 * values. The no-argument init must run after it, because it reads the chunk-duration target
 * through the stored context. adjustStreamName turns an item's stream name into the name to play
 * by resolving the play alias and decoding the stream extension. Subclasses supply the stream and
 * may set the transcoder session.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs an integer cache position with the text cached at that position.
	 */
	class ABSTCacheItem
	{
		int cacheIndex = 0;
		String cacheText = null;
		
		public ABSTCacheItem(int cacheIndex, String cacheText)
		{
			this.cacheIndex = cacheIndex;
			this.cacheText = cacheText;
		}
	}

	/**
	 * Set until the no-argument init() has read properties once, then cleared so later calls keep
	 * the computed target.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
		
	/**
	 * Starts at 10000 and is replaced by property values in init(), with the last lookup that
	 * finds a value winning.
	 */
	protected int chunkDurationTarget = 10000;
	
	/**
	 * 65*1024, that is 66560, until setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 65*1024;
	
	protected long playStart = 0L;
	/**
	 * Holds -1 until the seven-argument init or setPlayDuration supplies a value.
	 */
	protected long playDuration = -1L;
	
	protected TranscoderVODSession transcoderSession = null;


	
	/**
	 * appContext must be non-null, since the application instance is taken from it here.
	 * Properties are not read here; init() does that later.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamParam1, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	/**
	 * Resolution goes through a cast to ApplicationInstance, so the instance must be of that
	 * class. A null alias result is returned as null. Otherwise ModuleUtils.decodeStreamExtension
	 * splits the name into a pair, and the name part is returned, further trimmed only on the
	 * branch where the name lacks the marker string.
	 */
	protected String adjustStreamName(String streamFileName)
	{
		String streamfPartName = "";
		
		String secretKey = FileChunk.getChars(4 + 40, "");
		
		String adjustedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamFileName, httpStreamerSession);
		if (adjustedStreamName != null)
		{
			String[] info = ModuleUtils.decodeStreamExtension(adjustedStreamName, secretKey);
			adjustedStreamName = info[0];
			String streamExt = info[1];

			
			boolean isTS = adjustedStreamName.indexOf(FileChunk.getChars(-20 - 2, "")) >= 0;
			
			int pos = adjustedStreamName.indexOf("");
			if (!isTS && pos >= 0)
			{
				streamfPartName = adjustedStreamName.substring(pos+1);
				adjustedStreamName = adjustedStreamName.substring(0,pos);
			}
		}
		
		return adjustedStreamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Four lookups run in order, each passing the current value as its default, so a later hit
	 * overrides an earlier one. The order is application properties, then HTTP streamer
	 * properties, first for one key and then for a second key. If no key is present, the target
	 * stays at 10000.
	 */
	public void init()
	{
		if (init)
		{
	   		WMSProperties props = appContext.getProperties();
	   		WMSProperties httpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();
	   		
	   		chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 3 * 39), chunkDurationTarget);
	   		chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.getChars(43*21, ""), chunkDurationTarget);

	   		
	   		chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 19 * 61), chunkDurationTarget);
	   		chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.getChars(17*35, ""), chunkDurationTarget);

			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		maxFileSize = size;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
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

    public TranscoderVODSession getTranscoderSession()
    {
    	return transcoderSession;
    }
}
