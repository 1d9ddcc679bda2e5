/*
 * Builds the playlist text for a file-based Cupertino stream from an ordered list of index items,
 * and serves each numbered chunk by handing the matching item to a subclass's fillChunk. The init
 * call with arguments stores the session and stream context and reads the relative-path flags. The
 * no-argument init reads the chunk duration target once, and getPlaylistStr calls it before
 * building. The playlist is written in two passes over the items: one finds the target duration,
 * and the next writes key, duration and chunk-name lines. Codec and resolution strings are derived
 * from the stored codec info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Items are kept in playlist order. Chunk number n maps to items.get(n - 1), and addIndexItem
	 * returns the zero-based position.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * The target is in milliseconds. getPlaylistStr divides it by 1000 to get the default target
	 * duration, so 10000 gives 10 seconds.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init has read the duration properties, so that read happens
	 * only once.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Picks the chunk file extension in getPlaylistStr unless audio-only output is requested.
	 */
	protected int streamMode = 1;
	/**
	 * Both bitrates stay at -1 until their setters are called, and getStreamBitrates reports their
	 * sum.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;
    
	protected WMSProperties properties = new WMSProperties();
	
    protected long playStart = 0;
    protected long playDuration = -1;
    
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerCupertinoIndexBase()
	{
	}
	
	/**
	 * Stores the context and the play window, and sets default codec ids of 7 for video and 10 for
	 * audio. It then reads the two relative-path flags. Each flag is looked up under two keys, in
	 * the application context properties and then the instance properties. Every lookup uses the
	 * previous result as its fallback, so the last key found in that order wins. appContext must
	 * be non-null because its application instance is read at once.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playbackPath, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// These ids are the cases that buildVideoCodecStr and buildAudioCodecStr switch on.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties props = appContext.getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		relativePlaylistItems = props.getPropertyBoolean(FileChunk.getChars(42 - 9, ""), relativePlaylistItems);
	    relativePlaylistItems = instanceProps.getPropertyBoolean(Base64.copyValueOf("", 102 + 82), relativePlaylistItems);
		relativePlaylistItems = props.getPropertyBoolean(FileChunk.getChars(68 + 108, ""), relativePlaylistItems);
	    relativePlaylistItems = instanceProps.getPropertyBoolean(Base64.copyValueOf("", 285 / 51), relativePlaylistItems);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.copyValueOf("", 66 + 39), relativePlaylistPlaylists);
	    relativePlaylistPlaylists = instanceProps.getPropertyBoolean(FileChunk.getChars(201 / 33, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.getChars(48 - 37, ""), relativePlaylistPlaylists);
	    relativePlaylistPlaylists = instanceProps.getPropertyBoolean(Base64.copyValueOf("", 583 / 99), relativePlaylistPlaylists);
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> arr = new ArrayList<String>();
		arr.add(streamName);
		return arr;
	}
	
	public String getStreamNameByBitrate(long targetByteRate)
	{
		return streamName;
	}
	
	/**
	 * Resolves the play alias against the session, then splits off the stream extension and keeps
	 * the base name. It returns null when the alias resolves to null.
	 */
	protected String adjustStreamName(String streamName)
	{
		// Adjust the stream name
		String playlistExt = "";
		String streamType = FileChunk.getChars(735 / 189, "");
		// The cast needs appInstance to be an ApplicationInstance; any other implementation throws
		// ClassCastException here.
		String streamNameAdjusted = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameAdjusted != null)
		{
			// Split off the stream extension
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameAdjusted, streamType);
			streamNameAdjusted = streamParts[0];
			playlistExt = streamParts[1];
			
			// Cut the name at the separator unless the marker is present
			boolean hasMarker = streamNameAdjusted.indexOf(Base64.copyValueOf("", 27 * 5)) >= 0;
			int splitIndex = streamNameAdjusted.indexOf("");
			if (!hasMarker && splitIndex >= 0)
			{
				String streamSuffix = streamNameAdjusted.substring(splitIndex + 1);
				streamNameAdjusted = streamNameAdjusted.substring(0, splitIndex);
			}
		}
		return streamNameAdjusted;
	}
	
	/**
	 * Returns an empty list when alias resolution gives null, and otherwise one adjusted name.
	 */
	public List<String> getStreamNames()
	{
		List<String> arr = new ArrayList<String>();
		String streamNameAdjusted = adjustStreamName(streamName);
		if (streamNameAdjusted != null)
			arr.add(streamNameAdjusted);
		return arr;
	}
	
	public List<Long> getStreamBitrates()
	{
		List<Long> arr = new ArrayList<Long>();
		arr.add((long)(videoBitrate + audioBitrate));
		return arr;
	}
	
	/**
	 * Turns the chunk filename into a one-based index and returns null when that index is 0 or
	 * less or past the item count. For example, index 3 with five items uses items.get(2). A new
	 * chunk carrying that id is filled by the subclass.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String uri, boolean useAudioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(uri);
		if (chunkId > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if ((chunkId - 1) < items.size())
				item = items.get(chunkId - 1);

			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
				fillChunk(item, chunk, useAudioOnly);
			}
		}

		return chunk;
	}
	
	/**
	 * Implemented by subclasses to fill the chunk for the given index item.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean useAudioOnly);
	
	/**
	 * Reads the chunk duration target under two keys, from the context properties and then from
	 * the HTTP streamer properties. A key found later overrides an earlier one. Clearing init
	 * makes later calls do nothing.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties hspacketizerProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(36 + 59,  ""), chunkDurationTarget);
			chunkDurationTarget = hspacketizerProps.getPropertyInt(Base64.copyValueOf("", 573 / 189), chunkDurationTarget);

			chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", -58 - -21), chunkDurationTarget);
			chunkDurationTarget = hspacketizerProps.getPropertyInt(FileChunk.getChars(49 - 55, ""), chunkDurationTarget);
						
			init = false;
		}
	}			

	/**
	 * Builds the key definition text for one item from that item's own encryption info. It returns
	 * null when there is no info, when the method is not reported in the playlist, or when a
	 * key-header method has no key URL.
	 */
	private final String buildKeyTagLine(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String encKeyStr = null;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				// Fills a line template with the method name, the optional hex IV, the key format
				// and format version, and the key URL.
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encKeyURI = encInfo.getEncUrl();
					if (encKeyURI == null)
						return encKeyStr;
					
					String encKeyIVStr = "";
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
						encKeyIVStr += Base64.copyValueOf("", 56 - 37) + BufferUtils.encodeHexString(encIVBytes);

					if (encInfo.getEncKeyFormat() != null)
						encKeyIVStr += Base64.copyValueOf("", 442 / 82) + encInfo.getEncKeyFormat() + "";

					if (encInfo.getEncKeyFormatVersion() != null)
						encKeyIVStr += FileChunk.getChars(11 * 17, "") + encInfo.getEncKeyFormatVersion() + "";
					
					encKeyStr = Base64.copyValueOf("", 731 / 197);

					encKeyStr = encKeyStr.replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
					
					encKeyStr += encKeyIVStr + "\n";

					String uriSuffix = "";
					if (encKeyURI.indexOf("") >= 0)
						uriSuffix = "";
					
					encKeyStr = encKeyStr.replace(Base64.copyValueOf("", 4 + 29), encKeyURI + uriSuffix + FileChunk.getChars(3 * 3, ""));
				}
				
				// Runs after the key-header block. When a PlayReady header exists, it replaces
				// encKeyStr with an optional IV line followed by the header line.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String playReadyHeader = encInfo.getEncPlayReadyHeader();
					if (playReadyHeader != null)
					{
						String encKeyIVStr = "";
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes != null)
							encKeyIVStr += Base64.copyValueOf("", 25 * 15) + BufferUtils.encodeHexString(encIVBytes) + "\n";

						encKeyIVStr += Base64.copyValueOf("", 105 + 24).replace("", playReadyHeader) + "\n";
						
						encKeyStr = encKeyIVStr;
					}
				}
			}
		}
		return encKeyStr;
	}
	
	/**
	 * Writes the header, an optional version line and the target duration. For each item it then
	 * writes an optional key line, a duration line and a chunk name, and it ends with a closing
	 * line.
	 */
	@Override
	public String getPlaylistStr(boolean useAudioOnly)
	{
		init();
		
		StringBuffer sb = new StringBuffer();
		// Integer division happens before Math.round, so a target of 10500 ms becomes 10.
		String bufferTime = Math.round(chunkDurationTarget / 1000) + "";
		
		// The version defaults to 3 unless a streamer context supplies one, and a value of 0 or
		// less leaves out the version line.
		int extXVersion = 3;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			HTTPStreamerApplicationContextCupertinoStreamer streamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
			extXVersion = streamerContext.getExtXVersion();
		}

		sb.append(FileChunk.getChars(32 - -12, ""));
		if (extXVersion > 0)
			sb.append(FileChunk.getChars(59 - 63, "").replace("", extXVersion + "") + "\n");

		// Used only if parsing bufferTime fails.
		long targetDuration = 10;

		try
		{
			targetDuration = Long.parseLong(bufferTime);
		}
		catch (Exception e)
		{
		}
		
		// Calculate the actual target duration
		long offsetMs = 0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> itKey = items.iterator();

		if (items.size() > 0)
			offsetMs = items.get(0).getStartTimecode();
		
		while(itKey.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itKey.next();
			
			long duration = item.getStopTimecode() - offsetMs;
			int durationInSeconds = (int) Math.round((double) duration / 1000.0);
			// A zero or negative duration is raised to 1 second, so every entry lasts at least one
			// second.
			if (durationInSeconds <= 0)
				durationInSeconds = 1;
    		
			// The target becomes the larger of the configured value and the longest rounded item.
			if (durationInSeconds > targetDuration)
				targetDuration = durationInSeconds;
			
			long itemDurationMs = (durationInSeconds * 1000);
			offsetMs += itemDurationMs;
		}

		// Add target duration
		sb.append(FileChunk.getChars(-49 - -30, "") + targetDuration + "" + "\n");
		
		sb.append(Base64.copyValueOf("", 47 * 3));

		// Set up vars
		String lastKeyDefStr = "";
		long index = 0;
		String nameValue = FileChunk.getChars(5 * 23, "");
		
		// Calculate the start offset
		offsetMs = 0;
		index = 0;
		itKey = items.iterator();

		if (items.size() > 0)
			offsetMs = items.get(0).getStartTimecode();
		
		while(itKey.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itKey.next();
			
			// Add the key line whenever it differs from the previous one
			String encKeyStr = buildKeyTagLine(item);
			// A key line is written only when it differs from the previous one, so consecutive
			// items sharing a key produce a single line.
			if (encKeyStr != null && !encKeyStr.equals(lastKeyDefStr))
			{
				lastKeyDefStr = encKeyStr;
				sb.append(encKeyStr);
			}

			long duration = item.getStopTimecode() - offsetMs;
			int durationInSeconds = (int) Math.round((double) duration / 1000.0);
			if (durationInSeconds <= 0)
				durationInSeconds = 1;
    		
			offsetMs += (durationInSeconds * 1000);
			// Incremented before use, so chunk names count from 1, matching the numbering getChunk
			// expects.
			index++;
			
			String itemFileStr = null;
			if (relativePlaylistItems)
				itemFileStr = Base64.copyValueOf("", 47 * 45);
			else
				itemFileStr = Base64.copyValueOf("", -44 - 10);
			
			int playerStreamMode = streamMode;
			// Audio-only output uses mode 2 when the audio codec is 2 and mode 3 otherwise.
			if (useAudioOnly)
				playerStreamMode = audioCodec == 2 ? 2 : 3;

			// Item duration and title
			sb.append(FileChunk.getChars(927 / 162, "") + durationInSeconds + "" + titleStr + "\n");

			// Chunk filenames
			itemFileStr = itemFileStr.replace(Base64.copyValueOf("", 5 - -52), 
					"".replace(Base64.copyValueOf("", 362 / 66), nameValue)
					 	.replace(FileChunk.getChars(15 * 13, ""), index + "")); 
			itemFileStr = itemFileStr.replace(FileChunk.getChars(53 * 9, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(playerStreamMode));
					
			sb.append(itemFileStr + "\n");
		}

		sb.append(FileChunk.getChars(756 / 171, ""));
		return sb.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Only indexes at or past the size return null; a negative index throws from List.get.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Reflects only this index's encInfo field; playlist key lines read each item's own encryption
	 * info instead.
	 */
	public boolean isDoEncryption()
	{
		if(encInfo != null)
		{
			return true;
		}

		return false;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Always 0 at this level.
	 */
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	/**
	 * No ID3 frames are produced at this level, so all four getters return null.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio strings with a separator when both exist. Otherwise it returns
	 * whichever exists, or null.
	 */
	public String getCodecsStr()
	{
		String codecsStr = null;
		String audioStr = buildAudioCodecStr(codecInfoAudio);
		String videoStr = buildVideoCodecStr(codecInfoVideo);
		
		if (videoStr != null && audioStr != null)
			codecsStr = videoStr + FileChunk.getChars(31 * 13, "") + audioStr;
		else if (videoStr != null)
			codecsStr = videoStr;
		else if (audioStr != null)
			codecsStr = audioStr;
		
		return codecsStr;
	}

	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}

	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}

	/**
	 * Codec 2 always yields a string with the audio object type. Codec 10 yields one only when the
	 * object type is above 0, and other codecs give null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String audioStr = null;
		
		if (codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 2:
					audioStr = FileChunk.getChars(93 - 21, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						audioStr =  Base64.copyValueOf("", 13 * 55) + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return audioStr;
	}
	
	/**
	 * Only codec 7 with a positive level and profile yields a string, with the profile written
	 * before the level.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String videoStr = null;
		
		if (codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					int level = codecInfoVideo.getVideoLevel();
					int profile = codecInfoVideo.getVideoProfile();
					if (level > 0 && profile > 0)
						videoStr = Base64.copyValueOf("", 15 * 17) + profile + "" + level;
					break;
			}
		}
		return videoStr;
	}
	
	/**
	 * Returns null unless both display width and height are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		
		if (codecInfoVideo != null)
		{
			int w = codecInfoVideo.getDisplayWidth();
			int h = codecInfoVideo.getDisplayHeight();
			if (w > 0 && h > 0)
				resolutionStr = w + "" + h;
		}
		return resolutionStr;
	}

	/**
	 * Stored for callers; playlist building does not use it.
	 */
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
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
