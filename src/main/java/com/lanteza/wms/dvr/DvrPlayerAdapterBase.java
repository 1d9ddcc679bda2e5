package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Abstract base class that provides common functionality for building DVR playlists.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{

	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	private static final Object logTag = Base64.copyValueOf("", -28 - 55);

	// Enable to show debug messages for DVR player streamer
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean b = debug;
		if (appContext != null)
		{
			b = appContext.getProperties().getPropertyBoolean(Base64.copyValueOf("", 51 * 15), b);
			b = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.copyValueOf("", 59 * 33), b);
		}
		return b;
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean b = debugDvrShifted;
		if (appContext != null)
		{
			b = appContext.getProperties().getPropertyBoolean(Base64.copyValueOf("", 37 - 11), b);
			b = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.getChars(48 - 49, ""), b);
		}
		return b;
	}

	// debug the manifest for a store that is missing a record index
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		boolean b = debugDvrDetailsOnRecordDNE;
		if (appContext != null)
		{
			b = appContext.getProperties().getPropertyBoolean(Base64.copyValueOf("", 674 / 199), b);
			b = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.copyValueOf("", 122 - 102), b);
		}
		return b;
	}

	/**
	 * <p>
	 * Determines which stream version to play for <code>streamName</code>.
	 * 
	 * <p>If <code>streamName</code> carries an explicit version, that store is used. Otherwise the default streaming store is used, and failing that, the store with the highest version.
	 * 
	 * @param dsm
	 *            The {@link IDvrStreamManager} for the <code>streamName</code>.
	 * @param streamName
	 *            The original stream name.
	 * @return The versioned stream name, or <code>null</code> if none could be determined.
	 */
	public String determineStreamVersion(IDvrStreamManager dsm, String streamName)
	{
		String versionedStreamName = null;

		if (dsm != null)
		{
			IDvrStreamStore dvrStore = null;

			// check for explicit index ...
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				dvrStore = dsm.getStreamStore(streamName);

			// If not retrieved, then retrieve the Live or default streamStore
			if (dvrStore == null)
				dvrStore = dsm.getDefaultStreamingStore();

			// If not retrieved, then use the store with the highest version
			if (dvrStore == null)
				dvrStore = dsm.getHighestVersionedStore();

			// Get at the streamName so it's versioned with the number
			if (dvrStore != null)
				versionedStreamName = dvrStore.getStreamName();

		}

		return versionedStreamName;
	}

	/**
	 * Determine the DVR start time
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
		{
			return startTime;
		}

		// Assume video
		int trackType = 9;
		// Check that we have at least audio
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			trackType = 8;

		return determineDvrStartTime(trackType, startTime, dvrStreamStore);
	}

	/**
	 * Determine the DVR end time based on the requested end time
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
		{
			return endTime;
		}

		// Assume video
		int trackType = 9;
		// Check that we have at least audio
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			trackType = 8;

		return dvrStreamStore.getClosestStartTime(trackType, endTime);
	}

	/**
	 * Determine the DVR start time based on the requested <code>startTime</code>.
	 * 
	 * @param trackType
	 *            The track type (8 for audio, 9 for video).
	 * @param startTime
	 *            The requested start time.
	 * @param dsStore
	 *            The DVR Store.
	 * @return The <code>long</code> playlist start time.
	 */
	protected long determineDvrStartTime(int trackType, long startTime, IDvrStreamStore dsStore)
	{
		if (dsStore == null)
		{
			return startTime;
		}

		int storageWinSecs = dsStore.getDvrStorageWindowSeconds();
		/**
		 * When a storage window time is set, the start time is not allowed to precede the window.
		 */
		if (storageWinSecs > 0)
		{
			long minTimeMS = dsStore.getPurgeController().getCurrentTime() - (storageWinSecs * 1000L);
			if (minTimeMS < 0)
				minTimeMS = 0;
			if (startTime < minTimeMS)
				startTime = minTimeMS;
		}

		// Return the available time based on available start timecode information
		return dsStore.getClosestStartTime(trackType, startTime);
	}

	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null || !dvrStore.isLoaded())
		{
			return false;
		}
		else
		{
			if (dvrStore.getDvrManager() == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -44 - 59), logTag, dvrStore));
				return false;
			}

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
			{
				return false;
			}

			if (request == null)
			{
				request = new DvrPlaylistRequest();
			}

			// Convert the request times to the DVR time scale
			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
			if (dvrRequest == null)
			{
				dvrRequest = new DvrPlaylistRequest();
			}

			// Get our start and stop times
			long startTime = dvrRequest.getPlaylistStart();
			long endTime = dvrRequest.getPlaylistEnd();
			// Figure out what track type to check (8 audio, 9 video)
			int checkPid = 8;
			if (dvrStore.hasVideo())
			{
				checkPid = 9;
			}

			int numAllowed = 0;
			if (request.isLiveRequest())
			{
				numAllowed = manifest.getNumberLiveEntries(checkPid, startTime);
			}
			else
			{
				numAllowed = manifest.getNumberRecordedEntries(checkPid, startTime, endTime);
			}

			// If we have any allowed, then the playlist is considered "ready"
			if (numAllowed > 0)
			{
				return true;
			}
		}
		return false;
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(dvrStores))
		{
			return false;
		}
		// Mark ready iff all of dvrStores is ready
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			if (isPlaylistReady(dvrStore, request) == false)
				return false;
		}
		return true;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long duration = 0;

		if (shiftedEntries != null)
		{
			int size = shiftedEntries.size();
			if (size > 1)
			{
				DvrMbrShiftedEntry sme = null;
				sme = shiftedEntries.get(size-1);
				long end = sme.stop;
				sme = shiftedEntries.get(0);
				long start = sme.start;
				duration = end - start;
			}
		}

		return duration;
	}

	/**
	 * Calculate the bitrate (bits per second) from at most five recorded entries up to the specified maxRecordTime.
	 */
	public int calcBitrate(IDvrStreamStore dvrStore, int trackType, long maxRecordTime)
	{
		// Limit the total number to sample
		return calcBitrate(dvrStore.getManifest().getRecordedEntriesWithLimit(trackType, maxRecordTime, 5));
	}

	public int calcBitrate(List<? extends DvrManifestEntry> entryList)
	{
		int bitsPerSec = 0;

		if (entryList != null && !entryList.isEmpty())
		{
			long entrySizeTotal = 0;
			long totalDuration = 0;

			for (DvrManifestEntry e : entryList)
			{
				if (e instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry ce = (DvrManifestChunkEntry) e;
					entrySizeTotal += ce.getDvrArtifact().size;
					totalDuration += ce.getDuration();
				}
			}

			if (totalDuration > 0)
			{
				// Scale to bits per second
				long normalTime = 1000;

				bitsPerSec = (int)(entrySizeTotal * 8 * normalTime / totalDuration);
			}
		}

		return bitsPerSec;
	}

	/**
	 * Get the manifest entries based on the supplied <code>request</code> parameters and information from the <code>dvrStreamStore</code>.
	 * 
	 * @param dvrStreamStore
	 *            The {@link IDvrStreamStore} with the manifest available.
	 * @param request
	 *            The {@link DvrPlaylistRequest} with the request parameters.
	 * @return The matching entries, or <code>null</code> if the store has neither video nor audio.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request, boolean expand)
	{
		if (dvrStreamStore == null)
		{
			return null;
		}

		// Check for video or audio
		if (dvrStreamStore.hasVideo())
		{
			return getEntries(9, dvrStreamStore, request, expand);
		}
		else if (dvrStreamStore.hasAudio())
		{
			return getEntries(8, dvrStreamStore, request, expand);
		}

		return null;
	}

	/**
	 * Get the manifest entries based on the supplied <code>request</code> parameters and information from the <code>dvrStreamStore</code>.
	 * 
	 * @param trackType
	 *            The track type (8 for audio, 9 for video).
	 * @param dvrStreamStore
	 *            The {@link IDvrStreamStore} with the manifest available.
	 * @param request
	 *            The {@link DvrPlaylistRequest} with the request parameters.
	 * @param expand
	 *            Boolean flag to expand the beginning time of the entry to include all previous disparate entries that make up a video frame or audio frame
	 * @return The matching entries.
	 */
	protected List getEntries(int trackType, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request, boolean expand)
	{
		if (dvrStreamStore == null)
		{
			return null;
		}

		IDvrManifest manifest = dvrStreamStore.getManifest();

		if (request == null)
		{
			return manifest.getLiveEntries(trackType, 0);
		}

		boolean liveTracks = request.isLiveRequest() && dvrStreamStore.isLive();

		// convert request timestamps into DVR time units
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);

		long startTime = dvrRequest.getPlaylistStart();

		if (expand)
		{
			startTime = manifest.expandStartTime(trackType, startTime);
		}

		// figure out what entries to add based on time and media type
		List<DvrManifestEntry> entries = null;
		if (liveTracks)
		{
			entries = manifest.getLiveEntries(trackType, startTime);
		}
		else if (dvrRequest.hasSpecifiedEnd())
		{
			long endTime = dvrRequest.getPlaylistEnd();
			if (expand)
			{
				endTime = manifest.expandEndTime(trackType, endTime);
			}
			entries = manifest.getRecordedEntries(trackType, startTime, endTime);
		}
		else
		{
			entries = manifest.getRecordedEntries(trackType, startTime);
		}

		return entries;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (appContext == null)
			return dvrProps;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProps;

		WMSProperties props = appInstance.getDvrProperties();
		if (props == null)
			return dvrProps;

		return props;
	}

	/**
	 * <p>
	 * Responsible for constructing a {@link DvrPlaylistRequest} from the supplied parameters.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore sourceStore, Map<String, String> additionalParams)
	{
		// default to use DvrBasePlaylistRequestDelegate
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		String delegateClassName = getDvrProperties(appContext).getPropertyStr(Base64.copyValueOf("", 51 * 49), "");
		if (!StringUtils.isEmpty(delegateClassName))
		{
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		}

		if (delegate != null)
		{
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, sourceStore, additionalParams);
		}

		return playlistRequest;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> sourceStores, Map<String, String> additionalParams)
	{
		// default to use DvrBasePlaylistRequestDelegate
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		String delegateClassName = getDvrProperties(appContext).getPropertyStr(Base64.copyValueOf("", 13 - -37), "");
		if (!StringUtils.isEmpty(delegateClassName))
		{
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		}

		if (delegate != null)
		{
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, sourceStores, additionalParams);
		}

		return playlistRequest;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStore)
	{
		if (dvrStore != null)
		{
			// Get the shared encryption delegate
			IDvrStreamManager dvrManager = dvrStore.getDvrManager();
			if (dvrManager != null)
			{
				return dvrManager.getEncryptionDelegate();
			}
		}

		return null;
	}

	/**
	 * Converts manifest entries into shifted entries, applying the playlist alignment when one is supplied
	 * and dropping entries that fall before the requested playlist start.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, List<? extends DvrManifestEntry> dvrEntryList, DvrPlaylistRequest request,
			DvrPlaylistAlignmentEntry playlistAlignment)
	{

		boolean debug = isMbrShiftDebug(appContext);

		List<DvrMbrShiftedEntry> dvrMediaList = new ArrayList<DvrMbrShiftedEntry>();

		DvrPlaylistAlignmentEntry.AlignerItem[] storeItems = null;

		// Get the length and have a peek at the first entry
		int len = 0;

		len = dvrEntryList.size();
		if (len <= 0)
		{
			return dvrMediaList;
		}

		DvrManifestEntry firstEntry = dvrEntryList.get(0);

		int dvrEntryType = firstEntry.type;
		int firstRecIndex = firstEntry.getIndex();
		int lastRecIndex = dvrEntryList.get(len - 1).getIndex();

		IDvrConstants.DvrTimeScale scale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		long playlistStart = 0;

		if (request != null)
		{
			scale = request.getTimeScale();
			playlistStart = request.getPlaylistStart();
		}

		// If our manifest contains shifted entries, prepare to add them into the media list...
		if (playlistAlignment != null)
		{
			storeItems = playlistAlignment.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);

			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 19 - -37), playlistStart, scale, request));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(292 / 49, ""), firstRecIndex, lastRecIndex));
				logAlignerItems(FileChunk.getChars(-41 - -59, ""), storeItems);
			}

			// Assume the alignment items
			len = storeItems.length;

			if (len > 0)
			{
				// find the correct alignment item to start with...
				// assume currStoreIndex is > all previous storeIndex entries
				int itemIndex = 0;
				int startingItem = 0;

				if (firstRecIndex > storeItems[0].storeIndex)
				{
					// Step back from the playlist and we'll find the correct item to start from
					for (itemIndex = len - 1; itemIndex > 0; itemIndex--)
					{
						if ((storeItems[itemIndex].storeIndex >= 0) && (storeItems[itemIndex].storeIndex <= firstRecIndex))
						{
							startingItem = itemIndex;
							break;
						}
					}
				}

				// Loop all items starting from 'startingItem'
				for (itemIndex = startingItem; itemIndex < len; itemIndex++)
				{

					DvrPlaylistAlignmentEntry.AlignerItem item = storeItems[itemIndex];

					// is this a switch entry?
					if (item.altEntry != null)
					{
						DvrMbrShiftedEntry shiftedEntry = null;
						DvrMbrAlternateEntry alternateEntry = item.altEntry;
						long adjustedStart = item.dvrStart;

						// We have an alternate entry for this track, so add it to our list!
						if (isEntryWithinDvrWindow(scale, playlistStart, alternateEntry.entry) && isTimeWithinDvrWindow(scale, playlistStart, adjustedStart))
						{
							DvrManifestEntry altDvrEntry = alternateEntry.store.getRecordedEntryByIndex(dvrEntryType, alternateEntry.entry.getIndex());

							if (altDvrEntry != null)
							{
								long adjustedStop = adjustedStart + altDvrEntry.getDuration();
								shiftedEntry = new DvrMbrShiftedEntry(alternateEntry.store, altDvrEntry, item.playlistIndex, adjustedStart, adjustedStop);

								dvrMediaList.add(shiftedEntry);

							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(73 + 114, ""), dvrEntryType, alternateEntry));

								if (isDebugDetailsOnRecordDNE(appContext))
								{
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(656 / 152, ""), request));
									logMissingRecordDetails(storeItems, alternateEntry.store, alternateEntry.entry.getIndex());
								}
							}
						}

					} // if altEntry
					else if (itemIndex == (len - 1))
					{               // final item in our list...

						long adjustedStart, adjustedStop;
						DvrManifestEntry thisEntry;

						long dvrDelta = item.delta;
						long indexDelta = item.playlistIndex - item.storeIndex;

						for (int i = (int)Math.max(item.storeIndex, firstRecIndex); i <= lastRecIndex; i++)
						{
							thisEntry = dvrStore.getRecordedEntryByIndex(dvrEntryType, i);

							if (thisEntry != null)
							{
								adjustedStart = thisEntry.dvrStart + dvrDelta;

								if (isEntryWithinDvrWindow(scale, playlistStart, thisEntry) && isTimeWithinDvrWindow(scale, playlistStart, adjustedStart))
								{
									adjustedStop = adjustedStart + thisEntry.getDuration();

									// set index relative to playlist
									long adjustedIndex = thisEntry.getIndex() + indexDelta;

									dvrMediaList.add(new DvrMbrShiftedEntry(dvrStore, thisEntry, adjustedIndex, adjustedStart, adjustedStop));

								}

							}
						}

					}
					else
					{            // We have a start or middle item and look at the NEXT item to determine the range

						// our next item is guaranteed to be valid
						long nextIndex = storeItems[itemIndex + 1].playlistIndex;
						long startIndex = item.playlistIndex;
						long rangeCount = nextIndex - startIndex;

						long dvrDelta = item.delta;
						long adjustedStart, adjustedStop;
						long indexDelta = item.playlistIndex - item.storeIndex;

						DvrManifestEntry thisEntry;

						// assume: startIndex <= nextIndex

						for (int idx = 0; idx < rangeCount; idx++)
						{
							try
							{ // surround with try/catch to allow iteration to continue in case of error
								thisEntry = dvrStore.getRecordedEntryByIndex(dvrEntryType, (int)(item.storeIndex + idx));
								if (thisEntry != null)
								{
									adjustedStart = thisEntry.dvrStart + dvrDelta;

									if (isEntryWithinDvrWindow(scale, playlistStart, thisEntry) && isTimeWithinDvrWindow(scale, playlistStart, adjustedStart))
									{
										adjustedStop = adjustedStart + thisEntry.getDuration();

										// set index relative to playlist
										long adjustedIndex = thisEntry.getIndex() + indexDelta;

										dvrMediaList.add(new DvrMbrShiftedEntry(dvrStore, thisEntry, adjustedIndex, adjustedStart, adjustedStop));

									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}

					}

				} // for alignmentEntry Items
			}

			if (debug)
			{
				logShiftedEntries(dvrMediaList);
			}

		}

		else
		{

			// Keep only the entries that fall within the requested window
			for (int i = 0; i < len; i++)
			{
				DvrManifestEntry dvrEntry = dvrEntryList.get(i);

				if (dvrEntry != null)
				{
					long adjustedStart = dvrEntry.getStartTimecode();

					if (isEntryWithinDvrWindow(scale, playlistStart, dvrEntry) && isTimeWithinDvrWindow(scale, playlistStart, adjustedStart))
					{
						long adjustedStop = dvrEntry.getStopTimecode();
						long index = dvrEntry.getIndex();

						dvrMediaList.add(new DvrMbrShiftedEntry(dvrStore, dvrEntry, index, adjustedStart, adjustedStop));
					}
				}
			}
		}

		return dvrMediaList;
	}
	
	private final void logMissingRecordDetails(DvrPlaylistAlignmentEntry.AlignerItem[] storeItems, IDvrStreamStore dvrStore, int recIndex)
	{
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(Base64.copyValueOf("", 170 / 35));
			
			DvrManifestEntry dvra = dvrStore.getRecordedEntryByIndex(8, recIndex);
			DvrManifestEntry dvrv = dvrStore.getRecordedEntryByIndex(9, recIndex);
			
			logger.info(String.format(Base64.copyValueOf("", 40 - -56), recIndex, dvra));
			logger.info(String.format(FileChunk.getChars(899 / 196, ""), recIndex, dvrv));			
			
			if (dvrStore.hasAudio())
			{
				logStoreTrackDetails(dvrStore, 8);
			}
			
			if (dvrStore.hasVideo())
			{
				logStoreTrackDetails(dvrStore, 9);
			}
			
			logAlignerItems("", storeItems);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private final void logStoreTrackDetails(IDvrStreamStore dvrStore, int trackType)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		try 
		{
			DvrManifestEntry first = dvrStore.getManifest().getFirstEntry(trackType);
			DvrManifestEntry lastRecordedEntry = dvrStore.getManifest().getLastRecordedEntry(trackType);
			
			String streamName = dvrStore.getStreamName();			
			logger.info(String.format(FileChunk.getChars(62 - -11, ""), streamName, trackType, first.getIndex(), lastRecordedEntry.getIndex()));
			logger.info(String.format(Base64.copyValueOf("", 51 * 25), streamName, trackType, first.getStartTimecode(), lastRecordedEntry.getStartTimecode()));
			logger.info(String.format(Base64.copyValueOf("", -35 - -8), streamName, trackType, first.getPacketStartTime(), lastRecordedEntry.getPacketStartTime()));
			logger.info(String.format(Base64.copyValueOf("", 449 / 84), streamName, trackType, first.getUtcStartTime(), lastRecordedEntry.getUtcStartTime()));
						
			List<DvrManifestEntry> entries = dvrStore.getManifest().getRecordedEntries(trackType);
			boolean missingIndex = false;
			
			int prevIndex = -1;
			for(DvrManifestEntry dme : entries) 
			{
				int index = dme.getIndex();
				if (prevIndex != -1 && (prevIndex +1) != index) {
					missingIndex = true;
					logger.info(String.format(Base64.copyValueOf("", 47 + 62), streamName, trackType, prevIndex, index));
				}
				prevIndex = index;
			}
			
			if (!missingIndex)
			{
				logger.info(String.format(Base64.copyValueOf("", 5 * 39), streamName ));
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		for (DvrMbrShiftedEntry s : shiftedEntries) 
		{
			String me =  Base64.copyValueOf("", -22 - -8) + s;
			logger.info(me);
		}
	}
	
	private final void logAlignerItems(String prefix, DvrPlaylistAlignmentEntry.AlignerItem[] storeItems)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		for (DvrPlaylistAlignmentEntry.AlignerItem item : storeItems) 
		{
			String me = prefix + Base64.copyValueOf("", 106 + 64) + item;
			logger.info(me);
		}		
	}

	private final boolean isTimeWithinDvrWindow(IDvrConstants.DvrTimeScale timeScale, long requestTime, long adjustedStart)
	{

		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			if (adjustedStart + 100 < requestTime)
			{
				return false;
			}
		}

		return true;
	}

	private final boolean isEntryWithinDvrWindow(IDvrConstants.DvrTimeScale timeScale, long requestTime, DvrManifestEntry dvrEntry)
	{

		if (dvrEntry == null)
		{
			return false;
		}

		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (dvrEntry.packetTime + 100 < requestTime)
			{
				return false;
			}
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (dvrEntry.utcTime + 1000 < requestTime)
			{
				return false;
			}
		}

		return true;

	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		if (session == null)
		{
			return null;
		}

		DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();

		if (dvrSessionInfo == null)
		{
			return null;
		}

		String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();

		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignmentId);
	}

	/**
	 * Parses UUIDDvrHeaderData from a DvrChunk
	 * 
	 * @param chunk
	 *            The DvrChunk.
	 * @return The UUIDDvrHeaderData
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		// get raw byte array
		byte[] bytes = chunk.getBytes();
		if (bytes.length == 0)
			return null;

		// get atoms from byte array
		AtomBytesToTree bytesToAtoms = new AtomBytesToTree();

		// get top level atom
		IAtom atom = bytesToAtoms.bytesToAtoms(bytes).getAtom(FileChunk.getChars(294 / 45, ""));
		if (atom == null)
			return null;

		// get dvrHeaderInfo atom
		atom = atom.getAtom(FileChunk.getChars(7 * 57, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (atom == null)
			return null;

		// parse details
		UUIDDvrHeaderData data = AtomDetailParser.parseUUIDDvrHeader(atom);

		return data;
	}
}
