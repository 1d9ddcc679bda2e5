/*
 * Serves DVR recordings to HTTP players as text manifests and as single-chunk fragment responses.
 * getAbsolutePlaylist builds a manifest for one stream store, and getMultibitratePlaylist builds
 * one across every bitrate of a live playlist; both assemble a header line, an audio stream index,
 * video stream indexes with per-chunk start times, and an optional protection header from the
 * private build* helpers. The fragment methods fetch a stored chunk either by aligned playlist
 * index or by time, can PlayReady-encrypt its packets, then rewrite its atom tree (chunk index,
 * time offset, read-ahead entries) and return its bytes. Timecodes are multiplied by 10000 to
 * reach the 10,000,000 timescale written into the manifests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first argument to every log format string in the class.
	 */
	private static final Object logPrefix = FileChunk.getChars(34+59, "");
	
	/**
	 * Clear-byte count passed to PlayReadyUtils.encryptVideo for every video packet; it is
	 * protected, so a subclass can change it before fragments are requested.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	
	// tolerance passed to getDvrChunkNearTime when looking up a chunk by time
	private long nearTimeTolerance = 50L;

	// PlayReady 
	private Object encryptorLock = new Object();
	
	/**
	 * Static, so it is shared by every adapter instance, and it is only ever incremented. Once
	 * eight PlayReady errors have been logged, later encryption failures still drop the chunk but
	 * are no longer logged.
	 */
	private static int encryptionErrorCount = 0;
	
	/**
	 * Starts from the base class flag and lets a boolean property on the application context
	 * override it. With a null context, the base value stands.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppContext)
	{
		boolean _debug = super.isDebug(httpAppContext);
		if (httpAppContext != null)
		{
			_debug = httpAppContext.getProperties().getPropertyBoolean(FileChunk.getChars(469/128, ""), _debug);
		}
		return _debug;
	}
	
	/**
	 * Builds a single-store manifest, returned as bytes. It returns null when there is no store,
	 * no video, no video entries or no shifted entries, or when any exception is thrown while
	 * building.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore,
			DvrPlaylistRequest playlistRequest)
	{
		// The null result for a missing store matches the other failure paths below, so callers
		// have only one case to handle.
		if (dvrStreamStore == null)
			return null;
		
		boolean _debug = isDebug(httpAppContext);

		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(13*49, ""), logPrefix, playlistRequest, dvrStreamStore.getContextStr()));

		// Per-request settings (versions, feature flags, codec tag) are read from the DVR
		// properties. Every builder called below reads from this one object.
		DvrPlayerAdapterContextSmooth smoothContext = createContextSmooth(httpAppContext);
		
		try
		{
			// Without a request, the manifest is treated as live and the codec entry is looked up
			// at time 0.
			boolean isLiveRequest = true;
			long requestStartTimecodeMS = 0;
			
			if (playlistRequest != null)
			{
				// The converted start is used only to choose the codec entry. If the conversion
				// returns null, the start stays at 0, while the live flag still comes from the
				// original request.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (convertedRequest != null)
					requestStartTimecodeMS = convertedRequest.getPlaylistStart();
				
				isLiveRequest = playlistRequest.isLiveRequest();
			}
			// Live output needs both a live request and a store that is still live, so a live
			// request against a finished recording gets the non-live header.
			boolean	isLiveStream = isLiveRequest && dvrStreamStore.isLive();
			// Read once here; the live header writes this value minus one.
			int minAvailableChunkCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer manifestBuff = new StringBuffer();
			manifestBuff.append(Base64.copyValueOf("", 7 - -52)).append("\n");
			
			boolean hasVideoChunks = dvrStreamStore.hasVideo();
			// Video is mandatory: a store without video logs a warning and yields no manifest,
			// even if it has audio.
			if (!hasVideoChunks)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 946/240), logPrefix, dvrStreamStore));
				return null;
			}

			// Track type 9 selects the video entries and type 8 further down selects the audio
			// ones; the fragment methods use the same two values to choose video or audio
			// encryption.
			List<DvrManifestChunkEntry> videoRecordedChunks = getEntries(9, dvrStreamStore, playlistRequest, true);
			if (videoRecordedChunks == null || videoRecordedChunks.isEmpty())
				return null;

			// codec entry with config info
			DvrManifestCodecEntry manifestCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(requestStartTimecodeMS);

			// Recorded entries become shifted entries (start, stop, index, entry), which the
			// builders write. There is no multi-bitrate alignment here, so null is passed as the
			// rendition-0 entry.
			List<DvrMbrShiftedEntry> videoShiftedChunks = dvrEntriesToShiftedEntries(httpAppContext, dvrStreamStore, videoRecordedChunks, playlistRequest, null);
			if (CollectionUtils.isEmpty(videoShiftedChunks))
				return null;

			// The request duration comes from the shifted video entries and is only written for a
			// non-live manifest.
			long requestDuration = calculateDuration(videoShiftedChunks);

			// A non-positive window setting gives 0 ms, so the live header then reports a zero
			// window.
			long dvrDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());

			// Every time written into the manifest is in units of this timescale.
			long timescale = 10000000L;

			// Milliseconds times 10000 give ticks at the 10,000,000 timescale. For example, a
			// 30-second window is 30000 ms and becomes 300,000,000 ticks.
			long ticksRequestDuration = requestDuration * 10000L;
			long ticksDvrWindowDuration = dvrDuration * 10000L;
			
			if (isLiveStream)
			{
				// The two flag strings are chosen from the context's dvrEnabled and
				// liveIndexEnabled settings and are formatted with the version numbers and
				// timescale into the live header.
				String ltfmInfo = smoothContext.dvrEnabled ? Base64.copyValueOf("", 81-23) : FileChunk.getChars(19*31, "");
				String sltfmInfo = smoothContext.liveIndexEnabled ? FileChunk.getChars(411/111, "") : FileChunk.getChars(49*33, "");

				manifestBuff.append(String.format(Base64.copyValueOf("", 103-63), smoothContext.majorVersion, smoothContext.minorVersion, timescale, ltfmInfo, sltfmInfo));
				// The live header also carries the minimum available chunk count minus one (3
				// gives 2) and the DVR window in ticks.
				manifestBuff.append(String.format(FileChunk.getChars(886/215, ""), minAvailableChunkCount-1, ticksDvrWindowDuration));
			}
			else
			{
				// The non-live header uses the sparseTracksEnabled and manifestEnabled flags
				// instead of the live ones.
				String ltfmInfo = smoothContext.sparseTracksEnabled ? FileChunk.getChars(20+71, "") : FileChunk.getChars(59*9, "");
				String sltfmInfo = smoothContext.manifestEnabled ? FileChunk.getChars(698/193, "") : Base64.copyValueOf("", 114-97);

				manifestBuff.append(String.format(FileChunk.getChars(784/140, ""), smoothContext.majorVersion, smoothContext.minorVersion, timescale, ltfmInfo, sltfmInfo));
				// A finished recording states its total duration in ticks, but only when audio is
				// enabled in the context; otherwise 0 is written.
				manifestBuff.append(String.format(Base64.copyValueOf("", 965/168), smoothContext.audioEnabled ? ticksRequestDuration : 0));
			}
			manifestBuff.append("\n");
			
			
			// video stream index
			int bandwidth = calcBitrate(videoRecordedChunks);
			// When no bitrate can be computed from the entries, a fixed 400000 is written for the
			// video quality level.
			if (bandwidth <= 0)
				bandwidth = 400000;

			// One video stream index with a single quality level (index 0). The codec entry chosen
			// at the request start supplies the dimensions and private data for the whole
			// manifest.
			manifestBuff.append(buildVideoStreamIndex(dvrStreamStore, smoothContext, videoShiftedChunks, manifestCodecEntry, bandwidth, null));

			// audio stream index
			if (dvrStreamStore.hasAudio())
			{
				// Audio entries are fetched from the same store and the same request as the video.
				List<DvrManifestChunkEntry> audioRecordedChunks = getEntries(8, dvrStreamStore, playlistRequest, true);
				// From here on, videoShiftedChunks holds the audio entries. So when the store has
				// audio, the protection header below is looked up from the first audio entry.
				videoShiftedChunks = dvrEntriesToShiftedEntries(httpAppContext, dvrStreamStore, audioRecordedChunks, playlistRequest, null);

				bandwidth = calcBitrate(audioRecordedChunks);
				// The audio fallback bitrate is 12500, the same default that
				// getMultibitratePlaylist starts from.
				if (bandwidth <= 0)
					bandwidth = 12500;

				manifestBuff.append(buildAudioStreamIndex(dvrStreamStore, smoothContext, videoShiftedChunks, manifestCodecEntry, bandwidth, null));
			}
			
			// Returns an empty string when there is no encryption delegate or no PlayReady key,
			// and in that case nothing is appended.
			String playreadyHeader = buildProtectionHeader(httpAppContext, dvrStreamStore, videoShiftedChunks);
			if (!StringUtils.isEmpty(playreadyHeader))
				manifestBuff.append(playreadyHeader);
			
			// The closing text must come last, after the stream indexes and the optional
			// protection header.
			manifestBuff.append(Base64.copyValueOf("", 932/207));
			
			if (_debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(15+64, ""), logPrefix, dvrStreamStore.getContextStr(), manifestBuff.toString()));
			
			// String.getBytes() uses the platform default charset.
			return manifestBuff.toString().getBytes();
		}
		catch (Exception ex)
		{
			// Any exception while building is logged with the store context and turns into the
			// null return below.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 17 - -60), logPrefix, dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Produces the protection-header block for a manifest, or an empty string. It asks the store's
	 * encryption delegate for encryption type 2 at the first entry's index and uses the result
	 * only if it is a PlayReadyKeyInfo.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> videoShiftedChunks)
	{
		StringBuffer buff = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionInfoManager = getChunkEncryptionDelegate(dvrStreamStore);
		if (encryptionInfoManager != null)
		{
			// An empty list gives no header, because the key lookup needs the first entry.
			if (!videoShiftedChunks.isEmpty())
			{
				DvrManifestEntry entry = videoShiftedChunks.get(0).entry;
				
				// The entry's index, not a timecode, is used for the key lookup, and it is
				// narrowed to int when passed.
				long time = entry.getIndex();
				
				IDvrEncryptionInfo encryptionInfo = encryptionInfoManager.getEncryptionInfo(2, (int)time, entry, httpAppContext, dvrStreamStore);
				if (encryptionInfo != null)
				{
					// Any other encryption type is logged and ignored, so the manifest is served
					// without a protection header.
					if (encryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encryptionInfo;
						String playReadyHeaderB64 = "";
						try
						{
							// If the key has no header bytes, the Base64 part stays empty but the
							// three wrapper lines are still written.
							byte[] encryptionHeaderBytes = keyInfo.getProtectionHeaderBytes();
							if (encryptionHeaderBytes != null)
								playReadyHeaderB64 = Base64.encodeBytes(encryptionHeaderBytes, 8);
		
							// The three appends run only after the header bytes were read and
							// encoded, so an exception from either leaves the buffer empty.
							buff.append(Base64.copyValueOf("", 61*57));
							buff.append(Base64.copyValueOf("", -45 - -57) + playReadyHeaderB64 + FileChunk.getChars(998/190, "") + "\n");
							buff.append(Base64.copyValueOf("", 51*51));
						}
						catch (Exception e)
						{
							// The shared static counter limits how many of these failures get
							// logged across all requests.
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(53*27, ""), logPrefix, dvrStreamStore.getContextStr(), time, encryptionInfo, e.getMessage(), entry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 596/137), logPrefix, encryptionInfo));
						encryptionInfo = null;
					}
				}
			}
		}

		return buff.toString();
	}

	/**
	 * Converts the DVR storage window from seconds to milliseconds, giving 0 for zero or negative
	 * input; for example, 60 gives 60000.
	 */
	protected long determineDvrWindowDuration(int dvrWindowSeconds)
	{
		long requestDuration = 0;
		if (dvrWindowSeconds > 0)
			requestDuration = dvrWindowSeconds * 1000;
		return requestDuration;
	}

	/**
	 * Builds a manifest across all bitrates of a live playlist. The audio index comes from one
	 * chosen store, and each bitrate whose store has video entries adds one quality level to a
	 * shared video index. It returns an empty string on any exception.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpAppContext, Map<String, String> queryStrMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String requestFilePath, boolean generateBandwidth, 
			SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment rendition0PlaylistAlignment)
	{
		try
		{
			StringBuffer response = new StringBuffer();

			boolean _debug = isDebug(httpAppContext);
			if (_debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(17*57, ""), logPrefix, playlistRequest, appInstance.getName(), sessionInfo, requestFilePath));

			// Every stream manager lookup below uses this session's DVR manager id together with a
			// rendition stream name.
			String sessionDvrManagerId = sessionInfo.getDvrManagerId();

			// -1 marks the count as not yet read. It is filled in from the first store reached,
			// either audio or video.
			int dvrMinAvailableChunks = -1;

			DvrPlayerAdapterContextSmooth smoothContext = createContextSmooth(httpAppContext);
			
			String streamNameRendition = null;

			// Stays 12500 unless a named playlist entry is found, and may be replaced by the
			// playlist's audio bitrate further down.
			int defaultBitrate = 12500;
			String defaultStreamName = null;
			String defaultAudioStreamName = livePlaylist.getAudioStreamName();

			List<String> bitrates = livePlaylist.getBitrates();
			// The first pass picks the default rendition: the first entry with a stream name,
			// together with its bitrate key. An entry named like the playlist's audio stream then
			// replaces the name but not the bitrate.
			for (String bitrateKey : bitrates)
			{
				// Bitrate keys must parse as integers; a NumberFormatException ends up in the
				// outer catch, which returns "".
				int liveBitrate = Integer.parseInt(bitrateKey);
				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);

				// skip entries without a stream name
				streamNameRendition = playlistEntry.getStreamName();
				if (streamNameRendition == null)
					continue;

				if (defaultStreamName == null)
				{
					defaultStreamName = streamNameRendition;
					defaultBitrate = liveBitrate;
				}

				// prefer the playlist's audio stream
				if (streamNameRendition.equals(defaultAudioStreamName))
					defaultStreamName = streamNameRendition;
			}
			
			IDvrStreamStore dvrPlaylistStreamStore = null;
			
			// If no entry had a stream name, this is null and the lookup below is made with a null
			// name.
			streamNameRendition = defaultStreamName;
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, sessionDvrManagerId, streamNameRendition, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -2 - -60), logPrefix, appInstance==null?"":appInstance.getContextStr(), streamNameRendition));
			}
			else
			{
				// The version is chosen per stream manager, and only the store for that version is
				// used.
				String streamVersion = determineStreamVersion(streamManager, streamNameRendition);
				
				dvrPlaylistStreamStore = streamManager.getStreamStore(streamVersion);
				if (dvrPlaylistStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(37*9, ""), logPrefix, appInstance==null?"":appInstance.getContextStr(), streamNameRendition, streamVersion));
				}
			}
			List<DvrManifestChunkEntry> recordedChunks = null;
			IDvrManifest dvrManifest;


			// build the index
			Map<String, IDvrStreamStore> bitrateStreamStores = new HashMap<String, IDvrStreamStore>();
			// The second pass maps each bitrate key to its store. Keys whose manager or store is
			// missing are logged and left out of the map, so later passes skip them.
			bitrates = livePlaylist.getBitrates();
			
			SmoothStreamingLivePlaylistEntry bitrateEntry = null;
			
			// check if all bitrates are live, then it is a live manifest request
			boolean isLiveStream = true;

			for (String bitrateKey : bitrates)
			{
				bitrateEntry = livePlaylist.get(bitrateKey);

				IDvrStreamStore streamStore = null;
				streamNameRendition = bitrateEntry.getStreamName();

				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, sessionDvrManagerId, streamNameRendition, true);
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(53+38, ""), logPrefix, appInstance==null?"":appInstance.getContextStr(), streamNameRendition));
					continue;
				}
				else
				{
					String streamVersion = determineStreamVersion(streamManager, streamNameRendition);
					
					streamStore = streamManager.getStreamStore(streamVersion);
					if (streamStore == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(51 - -7, ""), logPrefix, appInstance==null?"":appInstance.getContextStr(), streamNameRendition, streamVersion));
						continue;
					}
					bitrateStreamStores.put(bitrateKey, streamStore);

					// A single non-live store makes the whole manifest non-live.
					if (!streamStore.isLive())
						isLiveStream = false;
					
					// fall back to the first stream store with audio
					if (dvrPlaylistStreamStore == null)
					{
						// If the default rendition produced no store, the first mapped store that
						// has audio supplies the audio index instead.
						if (streamStore.hasAudio())
							dvrPlaylistStreamStore = streamStore;
					}
				}
			}
			
			// the request has to be live as well
			if (playlistRequest != null)
				isLiveStream = isLiveStream && playlistRequest.isLiveRequest();

			long timescale = 10000000L;
			
			// build the audio stream index
			long requestDuration = 0;
			long dvrDuration = 0;
			
			String audioStreamIndex = "";
			// The audio index is written only when a store was chosen and it has audio; otherwise
			// audioStreamIndex stays empty.
			if (dvrPlaylistStreamStore != null)
			{
				if (dvrPlaylistStreamStore.hasAudio())
				{
					dvrManifest = dvrPlaylistStreamStore.getManifest();
					
					// The request is converted through this store's own time map, so each store's
					// start is expressed in its own DVR time.
					DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

					// codec entry with config info
					DvrManifestCodecEntry manifestCodecEntry = dvrManifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
										
					// The minimum available chunk count is taken from the first store reached,
					// which here is the audio store.
					if (dvrMinAvailableChunks == -1)
						dvrMinAvailableChunks = dvrPlaylistStreamStore.getDvrManager().getMinimumAvailableChunks();
					
					// Track type 8 gives the audio entries. An empty result only logs a warning
					// and leaves the audio index out.
					recordedChunks = getEntries(8, dvrPlaylistStreamStore, convertedRequest, false);
					if (recordedChunks == null || recordedChunks.isEmpty())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 121+92), logPrefix, dvrPlaylistStreamStore.getContextStr()));
					}
					else
					{
						// A configured bitrate is used unless bandwidth is generated. For example,
						// with generateBandwidth false, an entry audio bitrate of 0 and an audio
						// bitrate string of "64000", the bandwidth becomes 64000.
						if (!generateBandwidth)
						{
							if (livePlaylist.getEntryBitrateAudio() > 0)
								defaultBitrate = livePlaylist.getEntryBitrateAudio();
							else if (livePlaylist.getAudioBitrate() != null)
								defaultBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
						}

						DvrPlaylistAlignmentEntry rendition0AudioEntry = null;
						// The rendition-0 alignment entry is looked up by this store's stream
						// name, so the audio entries are shifted to match the first rendition.
						if (rendition0PlaylistAlignment != null)
							rendition0AudioEntry = rendition0PlaylistAlignment.get(dvrPlaylistStreamStore.getStreamName());
						
						List<DvrMbrShiftedEntry> videoShiftedChunks = dvrEntriesToShiftedEntries(httpAppContext, dvrPlaylistStreamStore, recordedChunks, playlistRequest, rendition0AudioEntry);

						int bandwidth = defaultBitrate;
						
						// A computed bitrate of zero or less falls back to the configured default.
						if (generateBandwidth)
							bandwidth = calcBitrate(recordedChunks);
						if (bandwidth <= 0)
							bandwidth = defaultBitrate;
						
						audioStreamIndex = buildAudioStreamIndex(dvrPlaylistStreamStore, smoothContext, videoShiftedChunks, manifestCodecEntry, bandwidth, rendition0AudioEntry);
					}
				}
			}
			
			String playreadyHeader = "";
			
			// Video stream indexes
			int qualityLevelCount = 0;
			StringBuffer streamIndexBuff = new StringBuffer();
			
			// Filled once from the first bitrate that has entries; all quality levels share these
			// chunk times.
			String chunkTimes = "";
			boolean headerWritten = false;
			// -1 means the session's first chunk index has not been set yet.
			long firstChunkIndex = -1;
			// The third pass builds the video index in the playlist's bitrate order.
			for (String bitrateKey : bitrates)
			{
				int liveBitrate = Integer.parseInt(bitrateKey);
				
				// Bitrates whose store lookup failed in the second pass are skipped here as well.
				IDvrStreamStore streamStore = bitrateStreamStores.get(bitrateKey);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(18+52, ""), logPrefix, appInstance==null?"":appInstance.getContextStr(), bitrateKey));
					continue;
				}

				if (dvrMinAvailableChunks == -1)
					dvrMinAvailableChunks = streamStore.getDvrManager().getMinimumAvailableChunks();
				
				dvrManifest = streamStore.getManifest();

				// Conversion is done per store, because each rendition has its own time map.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
					
				// video entries of this bitrate
				recordedChunks = getEntries(9, streamStore, convertedRequest, false);
					
				// codec entry with config info
				DvrManifestCodecEntry manifestCodecEntry = dvrManifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
					
				// A bitrate with no video entries adds neither a quality level nor the header.
				if (recordedChunks.size() > 0)
				{
					DvrPlaylistAlignmentEntry rendition0VideoEntry = null;
					if (rendition0PlaylistAlignment != null)
						rendition0VideoEntry = rendition0PlaylistAlignment.get(streamStore.getStreamName());

					List<DvrMbrShiftedEntry> videoShiftedChunks = dvrEntriesToShiftedEntries(httpAppContext, streamStore, recordedChunks, playlistRequest, rendition0VideoEntry);
					
					// The session remembers the first playlist index of the first bitrate with
					// shifted entries; fragment requests by index are later resolved against it.
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(videoShiftedChunks))
					{
						firstChunkIndex = getFirstEntryIndex(videoShiftedChunks);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}

					// the header and protection data are taken from the first bitrate with entries
					if (!headerWritten)
					{
						// The protection header comes from the first bitrate with entries, even if
						// later bitrates hold other keys.
						playreadyHeader = buildProtectionHeader(httpAppContext, streamStore, videoShiftedChunks);

						// The header's quality-level count is the number of bitrates that had a
						// store, including any that then add no quality level because they have no
						// entries.
						streamIndexBuff.append(buildVideoStreamHeader(streamStore, bitrateStreamStores.size(), videoShiftedChunks, manifestCodecEntry));
						streamIndexBuff.append("\n");
						
						// The request duration and DVR window are both taken from the first
						// bitrate with entries.
						requestDuration = calculateDuration(videoShiftedChunks);
						
						dvrDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds());

						// The chunk times come only from the first bitrate with entries, so every
						// rendition is expected to share the same chunk boundaries.
						chunkTimes = buildChunkTimes(smoothContext, videoShiftedChunks);
						
						headerWritten = true;
					}
					
					// Quality-level indexes count only the bitrates that were written. For
					// example, if the first of two keys has no store, the second key gets index 0.
					streamIndexBuff.append(buildVideoQualityLevel(smoothContext, qualityLevelCount, videoShiftedChunks, manifestCodecEntry, liveBitrate));
					streamIndexBuff.append("\n");
					qualityLevelCount++;
				}
			}
			
			// The chunk times and the closing text of the video index are written once, after
			// every quality level.
			if (!StringUtils.isEmpty(chunkTimes))
			{
				streamIndexBuff.append(chunkTimes);
				streamIndexBuff.append(Base64.copyValueOf("", 959/228));
				streamIndexBuff.append("\n");
			}
			
			// Both durations are in milliseconds; multiplying by 10000 converts them to ticks at
			// the 10,000,000 timescale.
			long ticksRequestDuration = requestDuration * 10000L;
			long ticksDvrWindowDuration = dvrDuration * 10000L;

			if (isLiveStream)
			{
				String ltfmInfo = smoothContext.dvrEnabled ? Base64.copyValueOf("", 35-31) : Base64.copyValueOf("", 1486/247);
				String sltfmInfo = smoothContext.liveIndexEnabled ? Base64.copyValueOf("", 40-21) : Base64.copyValueOf("", 10 - -31);

				response.append(String.format(FileChunk.getChars(78-59, ""), smoothContext.majorVersion, smoothContext.minorVersion, timescale, ltfmInfo, sltfmInfo));
				// If no store was reached, dvrMinAvailableChunks is still -1 and -2 is written
				// here.
				response.append(String.format(FileChunk.getChars(55*59, ""), dvrMinAvailableChunks-1, ticksDvrWindowDuration));
			}
			else
			{
				String ltfmInfo = smoothContext.sparseTracksEnabled ? FileChunk.getChars(110+15, "") : FileChunk.getChars(51-35, "");	 
				String sltfmInfo = smoothContext.manifestEnabled ? FileChunk.getChars(18+81, "") : Base64.copyValueOf("", -64 - -35);

				response.append(String.format(FileChunk.getChars(22 - -31, ""), smoothContext.majorVersion, smoothContext.minorVersion, timescale, ltfmInfo, sltfmInfo));
				response.append(String.format(FileChunk.getChars(110+77, ""), smoothContext.audioEnabled ? ticksRequestDuration : 0));
			}
			// Body order: the audio index, then the video index, then any protection header, then
			// the closing text.
			response.append("\n");

			// stream indexes...
			response.append(audioStreamIndex);
			// stream qualities
			response.append(streamIndexBuff);

			if (!StringUtils.isEmpty(playreadyHeader))
				response.append(playreadyHeader);

			response.append(FileChunk.getChars(58+61, ""));

			if (_debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(118+116, ""), logPrefix, response.toString()));

			return response.toString();
		}
		catch (Exception ex)
		{
			// Exceptions are logged with the requested path, and the caller receives an empty
			// string rather than null.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 41*47), logPrefix, requestFilePath), ex);
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Writes a complete audio stream index: a header with the chunk count and one quality level,
	 * the single quality level, the per-chunk times, then the closing line. An empty list gives an
	 * empty string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrPlaylistStreamStore, DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> recordedChunks, DvrManifestCodecEntry manifestCodecEntry, int bandwidth, DvrPlaylistAlignmentEntry rendition0AudioEntry)
	{
		StringBuffer buff = new StringBuffer();
		 
		int numberOfChunks = recordedChunks.size();
		
		String dvrManagerRandomStr = getStoreRandomString(dvrPlaylistStreamStore);
		
		if (numberOfChunks > 0)
		{
			int streamIndexNumberOfChunks = numberOfChunks;

			// The store's random string sits between the two fixed parts of the fragment URL
			// template; with a null store, an empty string is used.
			String streamIndexUrl = Base64.copyValueOf("", 28+110) + dvrManagerRandomStr + FileChunk.getChars(59*35, "");

			// The second argument is the quality-level count, which is always 1 for audio.
			buff.append(String.format(Base64.copyValueOf("", 15+73), streamIndexNumberOfChunks, 1, streamIndexUrl)).append("\n");

			buff.append(buildAudioQualityLevel(smoothContext, 0, recordedChunks, manifestCodecEntry, bandwidth));
			buff.append("\n");

			// append the chunk run times
			buff.append(buildChunkTimes(smoothContext, recordedChunks));

			buff.append(Base64.copyValueOf("", -53-48)).append("\n");
		}
		return buff.toString();
	}

	/**
	 * Precondition: the list is not empty; both callers check for that first.
	 */
	private final long getFirstEntryIndex(List<DvrMbrShiftedEntry> recordedChunks)
	{
		return recordedChunks.get(0).index;
	}

	/**
	 * Formats one audio quality level from the codec entry's audio codec: bitrate, fourCC, sample
	 * rate, channel count, tag, and codec config bytes written as hex private data.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int qualityLevelIndex, List<DvrMbrShiftedEntry> recordedChunks, DvrManifestCodecEntry manifestCodecEntry, int bandwidth)
	{
		MediaCodecInfoAudio audioCodec = manifestCodecEntry.getAudioCodec();

		int audioCodecId = audioCodec.getCodecId();
		int sampleFrequency = audioCodec.getAudioSampleFrequency();
		byte[] audioBytes = audioCodec.getCodecConfig();			
		// The codec config bytes are written as a hex string into the private-data field.
		String codecConfigPrivateData = BufferUtils.encodeHexString(audioBytes);
		
		String fourCC = Base64.copyValueOf("", 32+64);
		String audioTag = FileChunk.getChars(851/229, "");
		// Codec ids 10 and 2 each select their own fourCC and tag pair; any other id keeps the
		// default pair set above.
		if (audioCodecId == 10)
		{
			fourCC = Base64.copyValueOf("", 57*9);
			audioTag = FileChunk.getChars(15-51, "");
		}
		else if (audioCodecId == 2)
		{
			fourCC = FileChunk.getChars(760/185, "");			
			audioTag = FileChunk.getChars(273/64, "");
		}

		// The format receives seven values in order: index, bandwidth, fourCC, sample rate,
		// channels, tag and private data.
		String samplingRate = String.format(FileChunk.getChars(116+39, ""), qualityLevelIndex, bandwidth, fourCC, sampleFrequency, audioCodec.getAudioChannels(), audioTag, codecConfigPrivateData);
		return samplingRate + Base64.copyValueOf("", 43*23);
	}

	/**
	 * Writes a complete single-rendition video stream index: a header with the chunk count, one
	 * quality level and the codec's display size, quality level 0, the per-chunk times, then the
	 * closing line. An empty list gives an empty string.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrPlaylistStreamStore, DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> recordedChunks, DvrManifestCodecEntry manifestCodecEntry, int bandwidth, DvrPlaylistAlignmentEntry rendition0VideoEntry)
	{
		StringBuffer buff = new StringBuffer();
		 
		int numberOfChunks = recordedChunks.size();
		
		String dvrManagerRandomStr = getStoreRandomString(dvrPlaylistStreamStore);
		
		if (numberOfChunks > 0)
		{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			int streamIndexNumberOfChunks = recordedChunks.size();

			String streamIndexUrl = Base64.copyValueOf("", 13*7) + dvrManagerRandomStr + FileChunk.getChars(45 - -37, "");

			// Width and height are each passed twice, filling two size pairs in the header format
			// from the same display dimensions.
			buff.append(String.format(Base64.copyValueOf("", 47*29), streamIndexNumberOfChunks, 1, videoWidth, videoHeight, videoWidth, videoHeight, streamIndexUrl)).append("\n");

			buff.append(buildVideoQualityLevel(smoothContext, 0, recordedChunks, manifestCodecEntry, bandwidth));
			buff.append("\n");

			// append the chunk run times
			buff.append(buildChunkTimes(smoothContext, recordedChunks));
			buff.append(FileChunk.getChars(67-27, "")).append("\n");
		}
		return buff.toString();
	}
	
	/**
	 * Writes only the opening line of a multi-bitrate video index, with the given bitrate count.
	 * Quality levels, chunk times and the closing line are appended by getMultibitratePlaylist.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrPlaylistStreamStore, int bitrateCount, List<DvrMbrShiftedEntry> recordedChunks, DvrManifestCodecEntry manifestCodecEntry)
	{
		String buff = "";
		
		int numberOfChunks = recordedChunks.size();
		
		String dvrManagerRandomStr = getStoreRandomString(dvrPlaylistStreamStore);
		
		if (numberOfChunks > 0)
		{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			int streamIndexNumberOfChunks = recordedChunks.size();

			String streamIndexUrl = FileChunk.getChars(60+107, "") + dvrManagerRandomStr + Base64.copyValueOf("", 61*45);

			buff = String.format(Base64.copyValueOf("", 873/183), streamIndexNumberOfChunks, bitrateCount, videoWidth, videoHeight, videoWidth, videoHeight, streamIndexUrl);
		}
		return buff;
	}

	/**
	 * Formats one video quality level from the codec entry's display size and AVC configuration.
	 * It returns an empty string for an empty list.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int qualityLevelIndex, List<DvrMbrShiftedEntry> recordedChunks, DvrManifestCodecEntry manifestCodecEntry, int bandwidth)
	{
		String responseBuff = "";
		
		if (CollectionUtils.isEmpty(recordedChunks))
			return responseBuff;
		
		int numberOfChunks = recordedChunks.size();
		if (numberOfChunks > 0)
		{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			byte[] videoCodecConfigBytes = videoCodec.getCodecConfig();
			String videoCodecPrivateData = "";
			
			// The AVC config is split into its parts. If that fails (null result), the private
			// data stays empty but the quality level is still written.
			H264CodecConfigParts videoCodecConfigParts = H264Utils.breakApartAVCC(videoCodecConfigBytes, 0, videoCodecConfigBytes.length);
			if (videoCodecConfigParts != null)
			{
				// The split parts are repacked by H264Utils into the private-data byte layout, and
				// a fixed prefix is put before the hex text.
				byte[] spsPayload = H264Utils.configPartsToSmoothPrivateData(videoCodecConfigParts);
				videoCodecPrivateData = FileChunk.getChars(114-98, "") + BufferUtils.encodeHexString(spsPayload) + "";
			}

			// The video tag comes from the context, not from the codec entry.
			String videoTag = smoothContext.h264CodecId;
			String qualityLevelInfo = String.format(FileChunk.getChars(1481/244, ""), qualityLevelIndex, bandwidth, videoTag, videoWidth, videoHeight, videoCodecPrivateData);
			responseBuff = qualityLevelInfo + Base64.copyValueOf("", 17*3);
		}
		return responseBuff;
	}

	/**
	 * Writes one line per shifted entry with its start in ticks. A duration is added only for the
	 * last entry, or for every entry when strict playback is on.
	 */
	private final String buildChunkTimes(DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> recordedChunks)
	{
		StringBuffer chunks = new StringBuffer();

		// chunk times
		for (int c = 0; c < recordedChunks.size(); c++)
		{
			DvrMbrShiftedEntry vce = recordedChunks.get(c);
			long duration = 0;
			
			long ticksDuration = 0L;
			long ticksStart = 0L;
			
			String triHandShakeAdditionalInfo = "";
			// The last entry always gets an explicit duration, because there is no following start
			// from which to infer it.
			if (smoothContext.strictPlayback || c + 1 == recordedChunks.size())
			{
				// use the actual duration
				duration = vce.stop - vce.start;

				ticksDuration = duration * 10000L;

				// For example, with start 4000 and stop 6000, the duration is 2000 and is written
				// as 20,000,000 ticks.
				triHandShakeAdditionalInfo = String.format(FileChunk.getChars(2+53, ""), ticksDuration);
			}

			// Start times are absolute: a start of 4000 becomes 40,000,000 ticks.
			ticksStart = vce.start * 10000L;

			chunks.append(String.format(FileChunk.getChars(-60-40, ""), ticksStart, triHandShakeAdditionalInfo)).append("\n");
		}

		return chunks.toString();
	}

	/**
	 * A new context is built for every call from the DVR properties, so property changes apply to
	 * the next request.
	 */
	private final DvrPlayerAdapterContextSmooth createContextSmooth(IHTTPStreamerApplicationContext httpAppContext)
	{
		WMSProperties props = getDvrProperties(httpAppContext);
		return new DvrPlayerAdapterContextSmooth(props, httpAppContext);
	}
	
	/**
	 * Returns the chunk for one playlist index as a single-fragment list, or null on any lookup or
	 * encryption failure. The master alignment maps the index to the store, store index and time
	 * delta that actually hold the chunk.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, int trackType, long requestChunkIndex, IDvrMbrPlaylistAlignment masterPlaylistAlignment)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean _debug = isDebug(httpAppContext);
		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(33*31, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, requestChunkIndex));

		PacketFragmentList fragmentList = null;

		DvrChunk dvrChunk = null;

		long requestRendition0Index = 0;
		requestRendition0Index = requestChunkIndex;

		// The requested index is a playlist index in the master alignment, not a store index; the
		// alignment may resolve it to a different store than the one passed in.
		DvrMbrAlignedEntry dvrAlignedEntry = masterPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, requestRendition0Index);
		// No aligned entry, or one without a store, is logged and returns null.
		if (dvrAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(1141/173, ""), logPrefix, requestRendition0Index, dvrStreamStore.getStreamName()));
			return fragmentList;
		}
		else if (dvrAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 121+35), logPrefix, requestRendition0Index, dvrStreamStore.getStreamName(), dvrAlignedEntry.actualStore));
			return fragmentList;
		}
		
		// This is for read ahead
		int readAheadChunks = getReadAheadChunkCount(dvrStreamStore);

		// Both the chunk and its manifest entry come from the aligned store at the aligned store
		// index; both must be present to continue.
		dvrChunk = dvrAlignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)dvrAlignedEntry.actualStoreIndex);
		DvrManifestEntry manifestEntry = dvrAlignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)dvrAlignedEntry.actualStoreIndex);
		
		// The aligned entry's delta is later added to the chunk's base time, and to each
		// read-ahead start.
		long streamX = dvrAlignedEntry.delta;
		
		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 42+11), logPrefix, dvrStreamStore.getContextStr(), manifestEntry, dvrChunk));

		if (dvrChunk != null && manifestEntry != null)
		{
			// Chunks with a header version below 3 still carry codec-config packets, which are
			// stripped before the packets are used.
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			// check for encryption
			DvrEncryptionInfoHolder encryptionInfo = null;
			// Only chunk entries carry encryption info; other entry types are served unencrypted.
			if (manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)manifestEntry;
				encryptionInfo = chunkEntry.getEncryptions();
			}

			PlayReadyEncryptor playReadyEncryptor = null;
			PlayReadySampleData playReadySampleData = null;
			
			encryptorLock = new Object();
			PacketFragmentList playReadyEncryptedFragments = null;
			if (encryptionInfo != null && !encryptionInfo.isEmpty())
			{
				// Type 2 is the PlayReady slot. Info of any other class is logged and ignored, so
				// the chunk goes out in the clear.
				IDvrEncryptionInfo playReadyEncryptionInfo = encryptionInfo.getEncryption(2);
				if (playReadyEncryptionInfo != null)
				{
					if (!(playReadyEncryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(341/108, ""), logPrefix, playReadyEncryptionInfo));
						playReadyEncryptionInfo = null;
					}
				}
				
				if (playReadyEncryptionInfo != null)
				{
					if (playReadyEncryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)playReadyEncryptionInfo;
						
						// create encryption context
						synchronized (encryptorLock)
						{
							try
							{
								playReadyEncryptor = new PlayReadyEncryptor();
								// If creating the encryptor fails, the chunk is dropped and the
								// caller gets null rather than unencrypted data.
								playReadyEncryptor.init(keyInfo);
							}
							catch (Exception e)
							{
								playReadyEncryptor = null;
								dvrChunk = null;
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(23*43, ""), logPrefix, dvrStreamStore.getContextStr(), requestChunkIndex, keyInfo, e.getMessage(), manifestEntry), e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			if (playReadyEncryptor != null)
			{
				// encrypt the packets in the chunk
				playReadySampleData = new PlayReadySampleData();
				
				synchronized (encryptorLock)
				{
					try
					{
						playReadyEncryptedFragments = new PacketFragmentList();
						
						// Each raw packet is encrypted separately, and the encrypted fragments and
						// per-sample results are collected in matching order.
						List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] rawPacket : rawPackets)
						{
							int rawBytesLen = rawPacket.length;

							PlayReadyEncryptionResult encResult = null;
							// Only track types 8 and 9 are encrypted. For any other type,
							// encResult stays null and nothing is collected.
							if (trackType == 8)
								encResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawPacket, 0, rawBytesLen);
							else if (trackType == 9)
								encResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawPacket, 0, rawBytesLen, dvrSmoothPlayReadyH264ClearSize);
							
							if (encResult != null)
							{
								playReadyEncryptedFragments.addPacketFragments(encResult.getFragments());
								playReadySampleData.add(encResult);
							}
						}
						
						// flush runs once after the last packet, before the sample data is turned
						// into a protection atom.
						playReadySampleData.flush();
					}
					catch (Exception e)
					{
						// An encryption failure drops the chunk, so no partly encrypted data is
						// returned.
						playReadySampleData = null;
						dvrChunk = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", -8 - -11), logPrefix, dvrStreamStore.getContextStr(), requestChunkIndex, playReadyEncryptor, e.getMessage(), manifestEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			
				if (playReadySampleData != null)
				{
					try
					{
						// The chunk's media data is replaced with the encrypted fragments and a
						// PlayReady protection atom is added to the track atom.
						dvrChunk = applyPlayReadyEncryption(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, playReadyEncryptedFragments);
					}
					catch (Exception e)
					{
						dvrChunk = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 48+5), logPrefix, dvrStreamStore.getContextStr(), requestChunkIndex, playReadyEncryptor, e.getMessage(), manifestEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
			
			// When the read-ahead count is zero or less, the chunk is returned as stored, without
			// the index, delta or read-ahead rewrite below.
			if (dvrChunk != null)
			{
				// setup for read ahead atoms
				if (readAheadChunks > 0)
				{
					// Read-ahead items are the following playlist indexes, up to readAheadChunks
					// of them; indexes that do not resolve are logged and left out.
					List<DvrStartDuration> readAheadItems = new ArrayList<DvrStartDuration>(); 
					for (int chunkOffset=1; chunkOffset <= readAheadChunks; chunkOffset++)
					{
						dvrAlignedEntry = masterPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, requestChunkIndex+chunkOffset);
						if (dvrAlignedEntry == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 608/108), logPrefix, dvrStreamStore.getContextStr(), requestChunkIndex+chunkOffset));
						}
						else if (dvrAlignedEntry.actualStore != null)
						{
							// The entry at the aligned store index is cast to a chunk entry, and
							// only its start and stop timecodes are used.
							manifestEntry = (DvrManifestChunkEntry)dvrAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)dvrAlignedEntry.actualStoreIndex);
							if (manifestEntry != null)
							{
								long itemStartTime = manifestEntry.getStartTimecode();
								long itemDuration = manifestEntry.getStopTimecode() - itemStartTime;

								// The delta is added to each start, so the read-ahead times match
								// the aligned timeline of the requested chunk.
								readAheadItems.add(new DvrStartDuration(itemStartTime+dvrAlignedEntry.delta, itemDuration));
							}
						}
					}

					// The requested playlist index, not the store index, is written into the
					// chunk, and its base time is moved by streamX.
					dvrChunk = applyAlignedChunkAtoms(trackType, dvrStreamStore.isLive(), (int)requestChunkIndex, dvrChunk, streamX, readAheadItems);
				}

				if (dvrChunk != null)
				{
					// The whole rewritten chunk is sent as one fragment.
					byte[] chunkFileBytes = dvrChunk.getBytes();
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkFileBytes));
				}
			}
		}
		
		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 17 - -29), logPrefix, dvrStreamStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), dvrChunk));
		
		return fragmentList;
	}
	
	/**
	 * Returns the chunk nearest a requested time as a single-fragment list, or null. Unlike the
	 * by-index path, there is no alignment: times, read-ahead entries and the chunk index come
	 * straight from this store.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, int trackType, long requestTimecode)
	{
		if (dvrStreamStore == null)
			return null;

		
		boolean _debug = isDebug(httpAppContext);
		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 1271/241), logPrefix, dvrStreamStore.getContextStr(), trackType, requestTimecode));

		PacketFragmentList fragmentList = null;

		DvrChunk dvrChunk = null;

		if (dvrStreamStore != null)
		{
			int readAheadChunks = getReadAheadChunkCount(dvrStreamStore);

			
			// The chunk is looked up within nearTimeTolerance, while the manifest entry is looked
			// up by exact time key. Both must be found for the chunk to be served.
			dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, requestTimecode, nearTimeTolerance);
			DvrManifestEntry manifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, requestTimecode);
			
			if (dvrChunk == null)
			{
				// A request for time 1 that finds nothing is retried at time 0.
				if (requestTimecode == 1L)
				{
					dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, 0L, nearTimeTolerance);
					manifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0L);
				}
			}
			
			if (dvrChunk != null && manifestEntry != null)
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				// check for encryption
				DvrEncryptionInfoHolder encryptionInfo = null;
				if (manifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)manifestEntry;
					encryptionInfo = chunkEntry.getEncryptions();
				}

				PlayReadyEncryptor playReadyEncryptor = null;
				PlayReadySampleData playReadySampleData = null;
				
				encryptorLock = new Object();
				PacketFragmentList playReadyEncryptedFragments = null;
				if (encryptionInfo != null && !encryptionInfo.isEmpty())
				{
					IDvrEncryptionInfo playReadyEncryptionInfo = encryptionInfo.getEncryption(2);
					if (playReadyEncryptionInfo != null)
					{
						if (!(playReadyEncryptionInfo instanceof PlayReadyKeyInfo))
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 50-43), logPrefix, playReadyEncryptionInfo));
							playReadyEncryptionInfo = null;
						}
					}
					
					if (playReadyEncryptionInfo != null)
					{
						if (playReadyEncryptionInfo instanceof PlayReadyKeyInfo)
						{
							PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)playReadyEncryptionInfo;
							
							// create encryption context
							synchronized (encryptorLock)
							{
								try
								{
									playReadyEncryptor = new PlayReadyEncryptor();
									playReadyEncryptor.init(keyInfo);
								}
								catch (Exception e)
								{
									playReadyEncryptor = null;
									dvrChunk = null;
									if (encryptionErrorCount < 8)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(57*25, ""), logPrefix, dvrStreamStore.getContextStr(), requestTimecode, keyInfo, e.getMessage(), manifestEntry), e);
										encryptionErrorCount++;
										e.printStackTrace();
									}
								}
							}
						}
					}
				}

				if (playReadyEncryptor != null)
				{
					// encrypt the packets in the chunk
					playReadySampleData = new PlayReadySampleData();
					
					synchronized (encryptorLock)
					{
						try
						{
							playReadyEncryptedFragments = new PacketFragmentList();
							
							List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for (byte[] rawPacket : rawPackets)
							{
								int rawBytesLen = rawPacket.length;

								PlayReadyEncryptionResult encResult = null;
								if (trackType == 8)
									encResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawPacket, 0, rawBytesLen);
								else if (trackType == 9)
									encResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawPacket, 0, rawBytesLen, dvrSmoothPlayReadyH264ClearSize);
								
								if (encResult != null)
								{
									playReadyEncryptedFragments.addPacketFragments(encResult.getFragments());
									playReadySampleData.add(encResult);
								}
							}
							
							playReadySampleData.flush();
						}
						catch (Exception e)
						{
							playReadySampleData = null;
							dvrChunk = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(1384/237, ""), logPrefix, dvrStreamStore.getContextStr(), requestTimecode, playReadyEncryptor, e.getMessage(), manifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				
					if (playReadySampleData != null)
					{
						try
						{
							dvrChunk = applyPlayReadyEncryption(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, playReadyEncryptedFragments);
						}
						catch (Exception e)
						{
							dvrChunk = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(35 - -38, ""), logPrefix, dvrStreamStore.getContextStr(), requestTimecode, playReadyEncryptor, e.getMessage(), manifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			// As in the by-index path, an encryption failure has already set dvrChunk to null, so
			// no fragment is returned.
			if (dvrChunk != null)
			{
				if (readAheadChunks > 0)
				{
					// One more entry than the read-ahead count is fetched from the request time,
					// and the first is skipped, leaving up to readAheadChunks following entries.
					List<DvrManifestEntry> qryEntries = dvrStreamStore.getRecordedEntriesWithLimit(trackType, requestTimecode, readAheadChunks + 1);
					// With one or no entries, there is nothing to read ahead and the chunk goes
					// out without the atom rewrite.
					if (qryEntries.size() > 1)
					{
						qryEntries = qryEntries.subList(1, qryEntries.size());
						
						List<DvrStartDuration> deltaList = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry mapEntry : qryEntries)
						{
							long mapChunkTimecode = mapEntry.getStartTimecode();
							long mapChunkDuration = mapEntry.getStopTimecode() - mapChunkTimecode;

							// The times are stored as recorded, with no delta, since this path has
							// no alignment offset.
							deltaList.add(new DvrStartDuration(mapChunkTimecode, mapChunkDuration));
						}
						dvrChunk = applyChunkReadAhead(trackType, dvrStreamStore.isLive(), dvrChunk, deltaList);
					}
				}
				
				byte[] chunkFileBytes = dvrChunk.getBytes();
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(chunkFileBytes));
			}
		}

		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(30 - -35, ""), logPrefix, dvrStreamStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), dvrChunk));

		return fragmentList;
	}

	/**
	 * Returns a rewritten copy of a chunk for the aligned path. It removes the two DVR-only atoms,
	 * stamps the chunk index, moves the base time by streamX, and either fills or removes the
	 * read-ahead atom. The edits are made on a new DvrChunk populated by deepCopy.
	 */
	private final DvrChunk applyAlignedChunkAtoms(int track, boolean live, int chunkIndex, final DvrChunk original, long streamX, final List<DvrStartDuration> readAheadList)
	{
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.deepCopy(original);
		
		byte[] chunkFileBytes = dvrChunk.getBytes();

		// bytes to atom
		AtomBytesToTree dvrAtomParser = new AtomBytesToTree();
		IAtom atoms = dvrAtomParser.bytesToAtoms(chunkFileBytes);

		// All atoms edited here sit under one container atom found by type at the root of the
		// tree.
		IAtom containerAtom = atoms.getAtom(FileChunk.getChars(159/50, ""));
		// remove the 2 Dvr Chunk atoms.
		containerAtom.removeAtom(FileChunk.getChars(-38-48, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(FileChunk.getChars(13*9, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// The chunk index atom is optional; if it is absent, the index is simply not stamped.
		IAtom chunkIndexAtom = containerAtom.getAtom(Base64.copyValueOf("", 61-37));

		if (chunkIndexAtom != null)
		{
			byte[] chunkIndexBytes = chunkIndexAtom.getData();

			// The index is written as 4 bytes at offset 4 of the atom data, replacing the value
			// the chunk was stored with.
			BufferUtils.intToByteArray(chunkIndex, chunkIndexBytes, 4, 4);

			chunkIndexAtom.setData(chunkIndexBytes);
		}

		IAtom trackAtom = containerAtom.getAtom(FileChunk.getChars(884/153, ""));
		// A zero delta leaves the base time unchanged.
		if (streamX != 0)
		{
			IAtom durationAtom = trackAtom.getAtom(Base64.copyValueOf("", 117+18), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] basePtrBytes = durationAtom.getData();
				// The 8-byte value at offset 20 of the duration atom is shifted by the delta in
				// ticks. For example, a delta of 2000 adds 20,000,000.
				long basePtr = BufferUtils.byteArrayToLong(basePtrBytes, 20, 8);

				basePtr += (streamX * 10000L);
				BufferUtils.longToByteArray(basePtr, basePtrBytes, 20, 8);

				durationAtom.setData(basePtrBytes);
			}
		}
		
		// Live output fills the read-ahead placeholder with the collected items; non-live output
		// removes the placeholder entirely.
		if (live)
		{
			// add the read ahead items and set the time
			IAtom readAheadAtom = trackAtom.getAtom(FileChunk.getChars(11*39, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				byte[] readAheadAtomData = buildReadAheadBytes(readAheadList);
				readAheadAtom.setData(readAheadAtomData);
			}
		}
		else
		{
			// remove the read ahead placeholder
			trackAtom.removeAtom(FileChunk.getChars(26+115, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		// write the updated atom tree back to the chunk
		byte[] update = new AtomTreeToBytes().toBytes(atoms);
		// The whole tree is serialized again, so any size changes from the edits above are
		// reflected in the bytes.
		dvrChunk.setBytes(update);
		
		return dvrChunk;
	}
	
	/**
	 * Same rewrite as applyAlignedChunkAtoms, but without the chunk index or base-time changes;
	 * used by the by-time path. An empty chunk is returned as copied.
	 */
	private final DvrChunk applyChunkReadAhead(int track, boolean live, final DvrChunk original, final List<DvrStartDuration> readAheadList)
	{
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.deepCopy(original);
		
		byte[] chunkFileBytes = dvrChunk.getBytes();
		// With no bytes there is no atom tree to parse.
		if (chunkFileBytes.length == 0)
			return dvrChunk;

		// bytes to atom
		AtomBytesToTree dvrAtomParser = new AtomBytesToTree();
		IAtom atoms = dvrAtomParser.bytesToAtoms(chunkFileBytes);

		IAtom containerAtom = atoms.getAtom(FileChunk.getChars(1393/214, ""));
		// remove the 2 Dvr Chunk atoms.
		containerAtom.removeAtom(Base64.copyValueOf("", 512/84), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(FileChunk.getChars(30+6, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom trackAtom = containerAtom.getAtom(Base64.copyValueOf("", 5*27));
		if (live)
		{
			// add the read ahead items and set the time
			IAtom readAheadAtom = trackAtom.getAtom(Base64.copyValueOf("", 571/94), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				byte[] readAheadAtomData = buildReadAheadBytes(readAheadList);
				readAheadAtom.setData(readAheadAtomData);
			}
		}
		else
		{
			// remove the read ahead placeholder
			trackAtom.removeAtom(Base64.copyValueOf("", 53*23), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		// write the updated atom tree back to the chunk
		byte[] update = new AtomTreeToBytes().toBytes(atoms);
		dvrChunk.setBytes(update);
		
		return dvrChunk;
	}

	/**
	 * Returns a copy of the chunk whose media data atom holds the encrypted fragments and whose
	 * track atom gains a PlayReady protection atom.
	 */
	private final DvrChunk applyPlayReadyEncryption(DvrChunk original, PlayReadyKeyInfo keyInfo, PlayReadySampleData sampleData, PacketFragmentList encryptedFragmentList)
	{
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.deepCopy(original);
		
		byte[] chunkFileBytes = dvrChunk.getBytes();

		// bytes to atom
		AtomBytesToTree dvrAtomParser = new AtomBytesToTree();
		IAtom atoms = dvrAtomParser.bytesToAtoms(chunkFileBytes);

		IAtom containerAtom = atoms.getAtom(Base64.copyValueOf("", 3*17));
		IAtom trackAtom = containerAtom.getAtom(FileChunk.getChars(113+24, ""));

		// The media data atom is found at the root of the tree, not under the container atom.
		IAtom dataAtom = atoms.getAtom(FileChunk.getChars(13*41, ""));
		dataAtom.setData(encryptedFragmentList.toByteArray());
		
		// add the pr header atom
		IAtom playReadyAtom = buildPlayReadyProtectionAtom(sampleData);
		// The tree is written back only when a protection atom was built; otherwise the copy keeps
		// its original bytes.
		if (playReadyAtom != null)
		{
			trackAtom.addAtom(playReadyAtom);
			
			// write the updated atom tree back to the chunk
			byte[] update = new AtomTreeToBytes().toBytes(atoms);
			dvrChunk.setBytes(update);
		}
		return dvrChunk;
	}
	
	/**
	 * Builds the data of a read-ahead atom from start/duration pairs scaled by 10000.
	 */
	private final byte[] buildReadAheadBytes(List<DvrStartDuration> readAheadList)
	{
		int readAheadListSize = readAheadList.size();

		// The buffer holds a 29-byte fixed part plus 16 bytes per item (two 8-byte values). For
		// example, two items give 61 bytes.
		byte[] atomData = new byte[29 + (readAheadListSize << 4)];
		MP4FragmentWriterContext readAheadContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia readAheadMedia = new MP4FragmentWriterMedia();

		// scale start times and durations to the 10000000 timescale
		readAheadMedia.readAheadStartTimes = new long[readAheadListSize];
		readAheadMedia.readAheadDurations = new long[readAheadListSize];

		for (int i = 0; i < readAheadListSize; i++)
		{
			DvrStartDuration startDuration = readAheadList.get(i);
			// Each start and duration is multiplied by 10000 to convert it to ticks at the
			// 10,000,000 timescale.
			readAheadMedia.readAheadStartTimes[i] = startDuration.startTime * 10000L;
			readAheadMedia.readAheadDurations[i] = startDuration.duration * 10000L;
		}

		// The whole atom, including its header, is written at offset 0 of the buffer.
		MP4FragmentWriter.writeAtomUUIDReadAhead(atomData, 0, readAheadContext, readAheadMedia);

		// The first 8 bytes are dropped, so only the atom data is returned for setData on the
		// existing atom; two items give 53 bytes.
		byte[] returnData = new byte[atomData.length-8];
		System.arraycopy(atomData, 8, returnData, 0, returnData.length);
		return returnData;
	}
		
	/**
	 * Writes the PlayReady track atom for the sample data into a buffer sized by
	 * MP4FragmentWriter, then parses it back into a single atom for insertion into the tree.
	 */
	private final IAtom buildPlayReadyProtectionAtom(PlayReadySampleData playReadySampleData)
	{
		int sz = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
		byte[] buff = new byte[sz];

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

		media.playReadySampleData = playReadySampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buff, 0, context, media);

		AtomBytesToTree dvrAtomParser = new AtomBytesToTree();
		IAtom playReadyAtom = dvrAtomParser.bytesToAtom(buff);
		
		return playReadyAtom;
	}
	
	/**
	 * One less than the minimum available chunk count. For example, 3 gives two read-ahead items,
	 * and 1 gives 0, which skips the read-ahead rewrite.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore dvrStreamStore)
	{
		int readAheadChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks()-1;
		return readAheadChunks;
	}
	
	/**
	 * Returns the store's random string, used in fragment URLs, or "" for a null store. The cast
	 * requires the store to be a DvrStreamStoreBase.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String dvrManagerRandomStr = "";
		if (dvrStreamStore != null)
		{
			DvrStreamStoreBase baseStreamStore = (DvrStreamStoreBase)dvrStreamStore;
			dvrManagerRandomStr = baseStreamStore.getSmoothRandomString();
		}

		return dvrManagerRandomStr;
	}
	
	/**
	 * Maps a request time to a master playlist index through the alignment's entry closest to that
	 * time. It returns -1 for a null store, when no entry is found, or when the entry has no
	 * store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, int trackType, long requestTime, IDvrMbrPlaylistAlignment masterPlaylistAlignment)
	{
		if (dvrStreamStore == null)
			return -1;
		
		boolean _debug = isDebug(httpAppContext);
		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 55*59), logPrefix, dvrStreamStore.getContextStr(), trackType, requestTime));

		// locate the closest time
		DvrMbrAlignedEntry entry = masterPlaylistAlignment.getAlignedEntryByTime(dvrStreamStore, requestTime);
		
		if (_debug)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 27*13), logPrefix, entry));
		
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 59*11), logPrefix, requestTime, dvrStreamStore.getStreamName()));
			return -1;
		}
		else if (entry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(72+60, ""), logPrefix, requestTime, dvrStreamStore.getStreamName(), entry.actualStore));
			return -1;
		}
		
		// The store index is translated back into the playlist index of the store that actually
		// holds the chunk.
		long foundStoreIndex = entry.actualStoreIndex;
		return masterPlaylistAlignment.getPlaylistIndexByStoreIndex(entry.actualStore, foundStoreIndex);
	}


	/**
	 * Start time and duration of one read-ahead item, in the same units as the manifest timecodes.
	 * buildReadAheadBytes reads both private fields directly from the enclosing class.
	 */
	public class DvrStartDuration
	{
		private long startTime = 0;
		private long duration = 0;

		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			// Formats the start and duration for the debug log lines.
			return String.format(FileChunk.getChars(551/119, ""), startTime, duration);
		}
	}
}
