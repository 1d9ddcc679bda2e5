/*
 * Builds and serves a Smooth Streaming on-demand index for one stream, with a manifest and
 * per-bitrate audio and video fragments. init must run first. It stores the session, application
 * context and play window, reads the manifest major and minor version from properties, and settles
 * the PlayReady key info. Subclasses register entries through addVideoEntry and addAudioEntry.
 * indexFile then opens the entries, rekeys them by bitrate and numbers them. getPlaylistStr
 * renders the manifest from the primary entries, and getFragment serves fragments by bitrate key
 * while holding fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	public static final String SINGLEBITRATE = "";

	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Before indexFile the keys are whatever the subclass passed. After it, each key is the
	 * measured or SMIL bitrate as a decimal string, which is what getFragment looks up.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap has no order, so this list keeps the registration order. indexFile uses it to pick
	 * primaryVideo as the first surviving key and to rekey entries in that order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Set to the first registered key. The primary entry supplies the manifest duration, the
	 * fragment timeline and the PlayReady media info.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

    protected String contextStr = "";
    /**
     * Defaults to version 2.1 unless init finds properties that override it. A major version of 2
     * or more selects the richer manifest layout.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
    protected IHTTPStreamerSession httpStreamerSession = null;
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
	/**
	 * Stored by init, but getPlaylistStr reads each entry's own play start and duration instead.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Stays -1 until setIndexVideoStartTimecode is called.
	 */
	protected long indexVideoStartTimecode = -1;

	/**
	 * Serializes entry lookup and fragment reads in getFragment.
	 */
	protected Object fragLock = new Object(); 

	/**
	 * Returns a one-element list, which holds null if init has not run.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{		
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
        // Context properties are read first. Instance properties are then read with the context
        // result as their default, so an instance setting wins and absent settings leave 2 and 1.
        smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(FileChunk.getChars(44 - 45, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(Base64.copyValueOf("", 19 + 54), smoothStreamingMediaMinorVersion);
        smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(FileChunk.getChars(-26 - 44, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 51 * 37), smoothStreamingMediaMinorVersion);
        // Used only as the log prefix when PlayReady is enabled.
        contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        
        // When the stream has no encryption info, an empty PlayReadyKeyInfo is passed instead, so
        // the module hook can still fill it in.
        PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if(encInfo == null)
			encInfo = new PlayReadyKeyInfo();

		// The cast requires the session to be a HTTPStreamerSessionSmoothStreamer, otherwise a
		// ClassCastException is thrown.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, encInfo);

		// Key info that is still incomplete after the hook is discarded, so the stream is served
		// without encryption.
		if(!encInfo.isComplete())
			encInfo = null;

		this.setPlayReadyKeyInfo(encInfo);
	}
	
	/**
	 * Creates separate audio and video encryptors from the same key info. Passing null stores null
	 * and creates nothing, and the encryptor fields keep whatever they held before.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		
		if (this.playReadyKeyInfo!=null) {
            this.playReadyEncryptorAudio = new PlayReadyEncryptor();
            this.playReadyEncryptorAudio.init(this.playReadyKeyInfo);
            this.playReadyEncryptorVideo = new PlayReadyEncryptor();
            this.playReadyEncryptorVideo.init(this.playReadyKeyInfo);
            
            // Logs the context string, the algorithm name and the key id through the Cupertino
            // packetizer's logger.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 569 / 111) + this.contextStr + FileChunk.getChars(22 - 35, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.getChars(62 - -37, "")+playReadyKeyInfo.getKeyIdAsString());
		}		
	}
	
	/**
	 * Binds the entry to this index and marks it as video. Re-adding an existing key replaces the
	 * map value but appends the key to videoOrder a second time.
	 */
	protected void addVideoEntry(String bitrateKey, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		videoEntries.put(bitrateKey, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);
		videoOrder.add(bitrateKey);
		if (primaryVideo == null)
			primaryVideo = bitrateKey;
	}
	
	/**
	 * Audio keeps no order list. indexFile keeps only the primary audio entry and drops the other
	 * entries from the map.
	 */
	protected void addAudioEntry(String bitrateKey, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		audioEntries.put(bitrateKey, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);
		
		if (primaryAudio == null)
			primaryAudio = bitrateKey;
	}

	/**
	 * Opens the entries and rebuilds both maps keyed by bitrate. It must run before getPlaylistStr
	 * and getFragment can find entries under bitrate keys.
	 */
	public void indexFile()
	{
		int audioEntryCnt = audioEntries.size();
		int videoEntryCnt = videoEntries.size();

		// With nothing registered, no entry is opened and the maps stay unchanged.
		if (audioEntryCnt == 0 && videoEntryCnt == 0)
			return;

		HTTPStreamerSmoothStreamerIndexEntry aidxe = null;
		// The primary audio entry is captured now because audioEntries is replaced further down.
		if (primaryAudio != null)
			aidxe = audioEntries.get(primaryAudio);
		List<String> removeTextTracks = new ArrayList<String>();

		// Opening an entry can reveal that it carries no video, for example a text track. Such
		// keys are collected and removed after the loop so the keySet is not modified during
		// iteration.
		for (String k : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry idxe = videoEntries.get(k);
			indexEntry(idxe);
			if (!idxe.isVideo())
				removeTextTracks.add(k);
		}
		if (removeTextTracks.size() > 0)
		{
			for (String k : removeTextTracks)
			{
				// remove returns the entry so it can be closed. primaryVideo is then re-picked as
				// the first key in videoOrder that is still present.
				videoEntries.remove(k).close();
			}
			primaryVideo = null;
			for (String k : videoOrder)
			{
				if (videoEntries.containsKey(k))
				{
					primaryVideo = k;
					break;
				}
			}
		}

		// The cast requires the application context to be a
		// HTTPStreamerApplicationContextSmoothStreamer.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is opened and kept. Example: measured bitrate 128000, entry
		// bitrate 0 and playlist bitrate "96000". With SMIL bitrates enabled the key becomes
		// "96000", otherwise it stays "128000".
		if (aidxe != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> replaceEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			indexEntry(aidxe);
			if (aidxe.isAudio())
			{
				int bitrate = aidxe.getMediaInfoAudio().getAudioBitrate();
				if (bitrate > 0)
				{
					String bitrateKey = bitrate + "";
					String bitrateValue = null;
					if (aidxe.getEntryBitrateAudio() > 0)
					{
						bitrateValue = aidxe.getEntryBitrateAudio() + "";
					}
					else if (aidxe.getPlaylistBitrate() != null)
					{
						bitrateValue = aidxe.getPlaylistBitrate();
					}
					if (smoothStreamingUseSMILBitrates && bitrateValue != null)
						bitrateKey = bitrateValue;
					replaceEntries.put(bitrateKey, aidxe);
					if (primaryAudio == null)
					{
						primaryAudio = bitrateKey;
					}
				}
			}
			// If the entry is not audio or its bitrate is not positive, it is closed and
			// audioEntries ends up empty.
			if (primaryAudio == null)
				aidxe.close();
			audioEntries = replaceEntries;
		}

		// Video entries are rekeyed in registration order. Removed text tracks return null and are
		// skipped, and entries with a bitrate of zero or less are closed and dropped. If two
		// entries share a key, the later one replaces the earlier in the map.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> replaceEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;

		for (String k : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry idxe = videoEntries.get(k);
			if (idxe == null)
				continue;
			int bitrate = idxe.getMediaInfoVideo().getVideoBitrate();
			if (bitrate > 0)
			{
				String bitrateKey = bitrate + "";

				String bitrateValue = null;
				if (idxe.getEntryBitrateVideo() > 0)
				{
					bitrateValue = idxe.getEntryBitrateVideo() + "";
				}
				else if (idxe.getPlaylistBitrate() != null)
				{
					bitrateValue = idxe.getPlaylistBitrate();
				}

				if (smoothStreamingUseSMILBitrates && bitrateValue != null)
					bitrateKey = bitrateValue;
				replaceEntries.put(bitrateKey, idxe);

				if (primaryVideo == null)
				{
					primaryVideo = bitrateKey;
				}
			}
			else
				idxe.close();
		}
		videoEntries = replaceEntries;

		// Numbering happens after rekeying, so the indexes refer to the final maps.
		assignEntryIndexes();
	}

	/**
	 * Numbers the video entries and the audio entries separately from 0, in HashMap iteration
	 * order rather than by bitrate. getPlaylistStr walks videoEntries in the same order, so its
	 * video index attribute matches these numbers.
	 */
	private final void assignEntryIndexes()
	{
		int i;
		i = 0;
		for (String k : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry idxe = videoEntries.get(k);
			idxe.setIndex(i);
			i++;
		}
		i = 0;
		for (String k : audioEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry idxe = audioEntries.get(k);
			idxe.setIndex(i);
			i++;
		}
	}

	/**
	 * Opens the entry with the session, the application instance and the manifest version.
	 * indexFile ignores the returned open flag and checks isVideo or isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry idxe)
	{
		idxe.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return idxe.isOpen();
	}

	/**
	 * The set removes duplicates, so an entry that sits in both maps appears once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}

	/**
	 * Exceptions are swallowed so one failing entry does not stop the others from closing. clear
	 * empties only the temporary set; the maps still hold the closed entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry idxe : allEntries)
		{
			try
			{
				idxe.close();
			}
			catch (Exception e)
			{

			}
		}

		allEntries.clear();
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void open()
	{
	}

	/**
	 * Renders the manifest: a header with the version and duration, an audio stream block, a video
	 * stream block and an optional protection block. It assumes indexFile has run, so that
	 * primaryVideo and primaryAudio name keys present in non-empty maps.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.copyValueOf("", 124 + 32));

		// stream index
		HTTPStreamerSmoothStreamerIndexEntry vidIdx = null;
		HTTPStreamerSmoothStreamerIndexEntry audIdx = null;

		SmoothStreamingMediaInfoVideo videoVM = null;
		SmoothStreamingMediaInfoAudio audioVM = null;
		
		PlayReadyMediaInfo playReadyMediaInfo = null;

		// The reported duration is the larger of the primary video and primary audio durations.
		long duration = 0;

		// video stream index
		if(videoEntries.size()>0)
		{
			vidIdx = videoEntries.get(primaryVideo);
			// The file's PlayReady media info is dropped when the entry decrypts. The audio block
			// runs later, so a non-null audio value overrides the video value.
			if(vidIdx.getPlayReadyMediaInfo()!=null)
			{
				playReadyMediaInfo = vidIdx.getPlayReadyMediaInfo();
				if(vidIdx.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			videoVM = vidIdx.getMediaInfoVideo();
			long currentDuration = videoVM.getVideoTrackDuration();
			
			// With a play window set, the duration runs from the first fragment's timecode to the
			// last fragment's end. A negative end falls back to the track duration. Example: first
			// timecode 20000000, end -1 and track 100000000 give 80000000.
			if(vidIdx.getPlayStart()>0 || vidIdx.getPlayDuration()>0)
			{
				SortedMap<Long, ?> videoFrags = vidIdx.getVideoFrags();
				if(videoFrags.size()>0)
				{
					SmoothStreamerIndexBaseFrag firstFIE = (SmoothStreamerIndexBaseFrag)videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFIE = (SmoothStreamerIndexBaseFrag)videoFrags.get(videoFrags.lastKey());
					long endTimecode = lastFIE.endTimecode<0?currentDuration:lastFIE.endTimecode;
					currentDuration = endTimecode - firstFIE.timecode;
				}
			}
			
			if (duration < currentDuration)
				duration = currentDuration;
		}

		// audio stream index
		if(audioEntries.size()>0)
		{
			audIdx = audioEntries.get(primaryAudio);
			if(audIdx.getPlayReadyMediaInfo()!=null)
			{
				playReadyMediaInfo = audIdx.getPlayReadyMediaInfo();
				if(audIdx.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			audioVM = audIdx.getMediaInfoAudio();
			long currentDuration = audioVM.getAudioTrackDuration();
			
			if(audIdx.getPlayStart()>0 || audIdx.getPlayDuration()>0)
			{
				SortedMap<Long, ?> audioFrags = audIdx.getAudioFrags();
				if(audioFrags.size()>0)
				{
					SmoothStreamerIndexBaseFrag firstFIE = (SmoothStreamerIndexBaseFrag)audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFIE = (SmoothStreamerIndexBaseFrag)audioFrags.get(audioFrags.lastKey());
					long endTimecode = lastFIE.endTimecode<0?currentDuration:lastFIE.endTimecode;
					currentDuration = endTimecode - firstFIE.timecode;
				}
			}
			
			if (duration < currentDuration)
				duration = currentDuration;
		}

		sb.append(Base64.copyValueOf("", -59 - -61) + this.smoothStreamingMediaMajorVersion +
				  FileChunk.getChars(491 / 117, "") + this.smoothStreamingMediaMinorVersion +
				  FileChunk.getChars(367 / 58, "") + duration + Base64.copyValueOf("", 23 * 39) + "\n");

		// audio
		if (audIdx != null)
		{
			// The play start and play duration are each added only when positive, with a separator
			// when both are present. A wrapper is then added, or a fixed default is used when
			// neither is set.
			String endfragStr = "";
			long playStart = audIdx.getPlayStart();
			long playDuration = audIdx.getPlayDuration();
			if(playStart>0)
			{
				if(endfragStr.length()>0)
					endfragStr += FileChunk.getChars(238 / 50, "");
				endfragStr += FileChunk.getChars(-39 - -35, "") + playStart;
			}
			if(playDuration>0)
			{
				if(endfragStr.length()>0)
					endfragStr += Base64.copyValueOf("", -63 - -59);
				endfragStr += FileChunk.getChars(313 / 46, "") + playDuration;
			}
			
			if(endfragStr.length()>0)
				endfragStr = FileChunk.getChars(15 * 13, "") + endfragStr;
			else
				endfragStr = Base64.copyValueOf("", 444 / 67);

			// Version 2 or later also writes the number of quality levels. Both layouts write the
			// fragment count of the primary entry.
			if (this.smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(FileChunk.getChars(12 + 58, "") + audIdx.getAudioFrags().size() +
						  FileChunk.getChars(371 / 118, "") + audioEntries.size() +
						  Base64.copyValueOf("", 125 + 79) + FileChunk.getChars(124 - 37, "") + Base64.copyValueOf("", 41 + 58) +
						  endfragStr + FileChunk.getChars(73 + 85, "") + "\n");
			}
			else
			{ //smoothStreamingMediaMajorVersion = 1
				sb.append(FileChunk.getChars(59 * 29, "") + audIdx.getAudioFrags().size() +
						  Base64.copyValueOf("", 61 * 29) + Base64.copyValueOf("", 9 * 47) + Base64.copyValueOf("", 66 - 28) +
						  endfragStr + FileChunk.getChars(70 + 24, "") + "\n");
			}

			// Writes one quality level per audio key. The index attribute is the map key, which is
			// the bitrate string after indexFile.
			for (String k : audioEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry idxe = audioEntries.get(k);
				SmoothStreamingMediaInfoAudio mediaInfoAudio = idxe.getMediaInfoAudio();
				
				String index = k;
				String privateDataAttr = "";
				
				// The wave format bytes are written as hex, and the attribute name depends on the
				// major version.
				if(mediaInfoAudio.getAudioWaveFormatEx()!=null)
				{
					String waveFormatAttrName = FileChunk.getChars(-46 + 123, "");
					if (smoothStreamingMediaMajorVersion >= 2)
						waveFormatAttrName = Base64.copyValueOf("", 29 * 59);
					privateDataAttr = " " + waveFormatAttrName + FileChunk.getChars(36 - 16, "") + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
				}

				String fourCC = mediaInfoAudio.getAudioFourCC();
				
				if(smoothStreamingMediaMajorVersion>=2){
				sb.append(FileChunk.getChars(-4 - -62, "") + index +
						  Base64.copyValueOf("", 98 - 64) + fourCC +
						  FileChunk.getChars(37 - -39, "") + mediaInfoAudio.getAudioSamplingRate() +
						  Base64.copyValueOf("", 23 * 13) + mediaInfoAudio.getAudioChannels() +
						  FileChunk.getChars(5 * 11, "") + mediaInfoAudio.getAudioBitsPerSample() +
						  Base64.copyValueOf("", 62 + 16) + mediaInfoAudio.getAudioPacketSize() +
						  FileChunk.getChars(118 - 68, "") + mediaInfoAudio.getAudioTag() + "" +
						  privateDataAttr + FileChunk.getChars(124 - 63, "") + "\n");
				} else {
				sb.append(FileChunk.getChars(684 / 153, "") + index + "" +
						  privateDataAttr + Base64.copyValueOf("", -60 - 41) + "\n");
				}
			}

			// Each fragment after the first writes its gap from the previous timecode, and the
			// last fragment also writes its own length. Example: timecodes 0, 20000000 and
			// 40000000 with a track of 50000000 write 20000000, 20000000 and then 10000000. A
			// single fragment writes only the final length.
			SortedMap<Long, ?> audioFrags = audIdx.getAudioFrags();
			if (audioFrags.size() > 0)
			{					
				long lastAudioTimecode = -1;

				Iterator<Long> it = audioFrags.keySet().iterator();
				while (it.hasNext())
				{
					Long key = it.next();
					SmoothStreamerIndexBaseFrag idcView = (SmoothStreamerIndexBaseFrag)audioFrags.get(key);

					long duration2 = 0;
					if (key.equals(audioFrags.firstKey()))
						lastAudioTimecode = idcView.timecode;
					else
					{
						duration2 = idcView.timecode - lastAudioTimecode;
						lastAudioTimecode = idcView.timecode;
						String startTimeStr = FileChunk.getChars(126 / 33, "") + duration2 + FileChunk.getChars(1199 / 246, "");
						sb.append(startTimeStr + "\n");
					}

					if (key.equals(audioFrags.lastKey()))
					{
						if(idcView.endTimecode>0)
							duration2 = idcView.endTimecode - lastAudioTimecode;
						else
							duration2 = audioVM.getAudioTrackDuration() - lastAudioTimecode;
						// A negative final length, for example from an end that precedes the last
						// timecode, is written as 0.
						if(duration2<0)
							duration2 = 0;
						sb.append(Base64.copyValueOf("", 8 - -35) + duration2 + FileChunk.getChars(110 + 57, "") + "\n");
					}
				}
			}

			sb.append(Base64.copyValueOf("", 49 * 3));
		}

		// video
		if (vidIdx != null)
		{
			String endfragStr = "";
			long playStart = vidIdx.getPlayStart();
			long playDuration = vidIdx.getPlayDuration();
			if(playStart>0)
			{
				if(endfragStr.length()>0)
					endfragStr += FileChunk.getChars(1181 / 178, "");
				endfragStr += FileChunk.getChars(549 / 88, "") + playStart;
			}
			if(playDuration>0)
			{
				if(endfragStr.length()>0)
					endfragStr += Base64.copyValueOf("", 13 * 7);
				endfragStr += Base64.copyValueOf("", 173 / 45) + playDuration;
			}
			
			if(endfragStr.length()>0)
				endfragStr = Base64.copyValueOf("", 119 - 74) + endfragStr;
			else
				endfragStr = Base64.copyValueOf("", 41 * 23);

			// largest rendition determines the stream's max size
			int width = 0;
			int height = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			int area = 0;

			for (String k : videoEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry idxe = videoEntries.get(k);
				SmoothStreamingMediaInfoVideo mediaInfoVideo = idxe.getMediaInfoVideo();
				// The area is an int product, and on a tie the first entry in HashMap order wins.
				int currentArea = (mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight());
				if (currentArea > area)
				{
					area = currentArea;
					width = mediaInfoVideo.getVideoWidth();
					height = mediaInfoVideo.getVideoHeight();
					displayWidth = mediaInfoVideo.getDisplayWidth();
					displayHeight = mediaInfoVideo.getDisplayHeight();
				}
			}

			if (smoothStreamingMediaMajorVersion >= 2)
			{
				// Version 2 writes the fragment count, the level count and the largest size and
				// display size. Version 1 writes the primary video's fourCC instead of the sizes.
				sb.append(Base64.copyValueOf("", 1150 / 190) + vidIdx.getVideoFrags().size() +
						Base64.copyValueOf("", 21 * 49) + videoEntries.size() +
						FileChunk.getChars(45 * 53, "") + width +
						FileChunk.getChars(117 - 102, "") + height +
						Base64.copyValueOf("", 941 / 140) + displayWidth +
						Base64.copyValueOf("", 117 + 63) + displayHeight + FileChunk.getChars(-56 - -62, "") +
						Base64.copyValueOf("", 126 + 107) + Base64.copyValueOf("", -19 - 26) + endfragStr +
						Base64.copyValueOf("", 55 * 11) + "\n");
			}
			else
			{
				//smoothStreamingMediaMajorVersion = 1
				sb.append(FileChunk.getChars(754 / 230, "") + videoVM.getVideoFourCC() +
						FileChunk.getChars(240 / 49, "") + vidIdx.getVideoFrags().size() +
						Base64.copyValueOf("", 564 / 127) + Base64.copyValueOf("", 103 - 29) + FileChunk.getChars(49 - 36, "") +
						endfragStr + FileChunk.getChars(969 / 164, "") + "\n");
			}

			int videoIndex = 0;

			for (String k : videoEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry idxe = videoEntries.get(k);
				SmoothStreamingMediaInfoVideo mediaInfoVideo = idxe.getMediaInfoVideo();
				String index = k;
				
				String privateDataAttr = "";
				if(mediaInfoVideo.getVideoCodecPrivateData()!=null)
				{
					privateDataAttr = Base64.copyValueOf("", 936 / 173) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
				}
				
				String fourCC = mediaInfoVideo.getVideoFourCC();
				// A fourCC equal to the fixed value tested here is replaced by the H.264 codec id
				// configured on the Smooth Streaming context.
				if(appContext!=null)
				{
					if(FileChunk.getChars(21 * 61, "").equals(fourCC))
						fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				}
				
				if(smoothStreamingMediaMajorVersion >= 2)
				{
					sb.append(FileChunk.getChars(-6 - -20, "") + videoIndex +
							Base64.copyValueOf("", 38 + 59) + index +
							FileChunk.getChars(547 / 106, "") + fourCC +
							Base64.copyValueOf("", 122 + 63) + mediaInfoVideo.getVideoWidth() +
							Base64.copyValueOf("", 1055 / 213) + mediaInfoVideo.getVideoHeight() + "" +
							privateDataAttr + Base64.copyValueOf("", 31 - 29) + "\n");
				} else {
					sb.append(FileChunk.getChars(9 * 19, "") + index +
							FileChunk.getChars(581 / 90, "") + fourCC +
							FileChunk.getChars(51 * 35, "") + mediaInfoVideo.getVideoWidth() +
							Base64.copyValueOf("", 369 / 65) + mediaInfoVideo.getVideoHeight() + "" + privateDataAttr +
							FileChunk.getChars(1063 / 241, "") + "\n");
				}

				videoIndex++;
			}

			// Video durations follow the same gap pattern as audio. Only the final length is
			// clamped at 0.
			SortedMap<Long, ?> videoFrags = vidIdx.getVideoFrags();

			if (videoFrags.size() > 0)
			{
				long lastVideoTimecode = -1;

				Iterator<Long> it = videoFrags.keySet().iterator();
				while (it.hasNext())
				{
					Long key = it.next();
					SmoothStreamerIndexBaseFrag idxe = (SmoothStreamerIndexBaseFrag)videoFrags.get(key);

					long duration2 = 0;
					if (key.equals(videoFrags.firstKey()))
						lastVideoTimecode = idxe.timecode;
					else
					{
						duration2 = idxe.timecode - lastVideoTimecode;
						lastVideoTimecode = idxe.timecode;
						String startTimeStr = FileChunk.getChars(61 * 25, "") + duration2 + FileChunk.getChars(17 + 80, "");
						sb.append(startTimeStr + "\n");
					}

					long idxDuration = duration2;

					if (key.equals(videoFrags.lastKey()))
					{
						if(idxe.endTimecode>0)
							duration2 = idxe.endTimecode - lastVideoTimecode;
						else
							duration2 = videoVM.getVideoTrackDuration() - lastVideoTimecode;
						idxDuration = duration2;
						if(idxDuration<0)
							idxDuration = 0;
						sb.append(FileChunk.getChars(321 / 104, "") + idxDuration + Base64.copyValueOf("", 59 * 7) + "\n");
					}
				}
			}

			sb.append(FileChunk.getChars(6 + 26, ""));
		}

		// Media info found in the file takes precedence. Otherwise the key info from init supplies
		// its protection header, Base64 encoded. With neither, no protection block is written.
		if(playReadyMediaInfo!=null)
		{
			String systemIDAttr = "";
			String systemIDStr = playReadyMediaInfo.getSystemIdAsString();
			if(systemIDStr!=null)
				systemIDAttr = FileChunk.getChars(35 * 25, "") + systemIDStr + "";
			
			String extraDataStr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if(extraData!=null)
				extraDataStr = Base64.encodeBytes(extraData, 8);
			
			sb.append(FileChunk.getChars(882 / 196, ""));
			sb.append(Base64.copyValueOf("", 55 - 32) + systemIDAttr + "" + extraDataStr + Base64.copyValueOf("", 68 - 34) + "\n");
			sb.append(Base64.copyValueOf("", 229 / 50));
		}
		else if(playReadyKeyInfo!=null)
		{
			String extraDataStr = "";
			byte[] extraData = playReadyKeyInfo.getProtectionHeaderBytes();
			if(extraData!=null)
				extraDataStr = Base64.encodeBytes(extraData, 8);
			
			sb.append(FileChunk.getChars(461 / 68, ""));
			sb.append(FileChunk.getChars(93 + 102, "") + extraDataStr + Base64.copyValueOf("", 20 - 13) + "\n");
			sb.append(Base64.copyValueOf("", 63 + 123));
		}
		
		sb.append(FileChunk.getChars(51 + 18, ""));
		
		return sb.toString();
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
	 * The int bitrate is turned into a decimal string key, so it matches only keys produced by
	 * indexFile. An unknown bitrate or a type other than 8 or 9 returns null.
	 */
	public PacketFragmentList getFragment(int type, int bitrate, long start, boolean seekToKeyFrame)
	{
		PacketFragmentList packetFrag = null;
		HTTPStreamerSmoothStreamerIndexEntry idxe = null;

		synchronized (fragLock)
		{
			// 8: audio, 9: video
			if (type == 8)
			{
				idxe = audioEntries.get(bitrate + "");
				if (idxe != null)
					packetFrag = idxe.getAudioFragment(start, seekToKeyFrame);
			}
			else if (type == 9)
			{
				idxe = videoEntries.get(bitrate + "");
				if (idxe != null)
					packetFrag = idxe.getVideoFragment(start, seekToKeyFrame);
			}
		}
		return packetFrag;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return this.playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	/**
	 * Returns -1 unless a value has been set.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
}
