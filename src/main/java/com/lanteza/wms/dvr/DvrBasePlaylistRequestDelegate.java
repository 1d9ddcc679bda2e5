package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> loggerClass = DvrBasePlaylistRequestDelegate.class;

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> paramMap)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);

		if (isLoggingEnabled(appContext))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-29 - 48, ""), Base64.copyValueOf("", 59 - -54),
					streamStore.getContextStr(), defaultRequest));

		return defaultRequest;
	}

	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		return dvrProperties.getPropertyBoolean(FileChunk.getChars(7 * 45, ""), false);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> aggregateStreamStores,
			Map<String, String> paramMap)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(chooseTimeScale(aggregateStreamStores), aggregateStreamStores);

		if (isLoggingEnabled(appContext))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 43 * 57), FileChunk.getChars(72 - 2, ""),
					joinStoreContexts(aggregateStreamStores), defaultRequest));

		return defaultRequest;
	}

	private final Object joinStoreContexts(List<IDvrStreamStore> aggregateStreamStores)
	{
		String streamStoreContexts = "";
		for (IDvrStreamStore store : aggregateStreamStores)
		{
			streamStoreContexts += store.getContextStr() + FileChunk.getChars(-65 - 38, "");
		}

		return streamStoreContexts + "";
	}

	/**
	 * Method returns the default way get the DvrPlaylistRequest. Based on whether or not the stream this is for is currently live, the DvrPlaylistRequest
	 * will be different. To override this behavior, just implement
	 * {@link DvrBasePlaylistRequestDelegate#getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale, IDvrStreamStore)} or
	 * {@link DvrBasePlaylistRequestDelegate#getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale, IDvrStreamStore)} to meet your needs
	 *
	 * @param timeScale -- time scale used for the {@link DvrPlaylistRequest} builder
	 * @param streamStore View for which to get default request for
	 * @return {@link DvrPlaylistRequest}
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;

		if (isStoreLive(streamStore))
			return getDefaultLivePlaylistRequest(timeScale, streamStore);

		return getDefaultRecordedPlaylistRequest(timeScale, streamStore);
	}

	/**
	 * Override this method if special handling is needed to return the DvrPlaylistRequest for a given live stream view.
	 *
	 * @param streamStore stream store
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;

		int defaultManifestType = chooseManifestType(streamStore);

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return null;

		long firstEntryTime = getFirstEntryTime(timeScale, defaultManifestType, manifest);

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		if (firstEntryTime != -1)
			playlistRequest.setPlaylistStart(firstEntryTime);

		return playlistRequest;
	}

	/**
	 * Override this method if special handling is needed to return the DvrPlaylistRequest for a given recorded stream view.
	 *
	 * @param streamStore stream store
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;

		int defaultManifestType = chooseManifestType(streamStore);

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return null;

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		long firstEntryTime = getFirstEntryTime(timeScale, defaultManifestType, manifest);
		long lastEntryTime = getLastEntryTime(timeScale, defaultManifestType, manifest);

		if (firstEntryTime != -1)
			playlistRequest.setPlaylistStart(firstEntryTime);
		if (lastEntryTime != -1)
			playlistRequest.setPlaylistEnd(lastEntryTime);

		return playlistRequest;
	}
	protected int chooseManifestType(IDvrStreamStore streamStore)
	{
		int defaultManifestType = 9;
		// audio-only stores use the audio manifest type
		if (streamStore != null && !streamStore.hasVideo() && streamStore.hasAudio())
			defaultManifestType = 8;
		return defaultManifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return true; // defaults to live
		return streamStore.isLive();
	}

	/**
	 * Method returns the default way get the DvrPlaylistRequest. Based on whether or not the stream this is for is currently live, the DvrPlaylistRequest
	 * will be different. To override this behavior, just implement
	 * {@link DvrBasePlaylistRequestDelegate#getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale, List)} or
	 * {@link DvrBasePlaylistRequestDelegate#getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale, List)} to meet your needs
	 *
	 * @param timeScale -- time scale used for the {@link DvrPlaylistRequest} builder
	 * @param streamStores Views for which to get default request for
	 * @return {@link DvrPlaylistRequest}
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;

		if (areStoresLive(streamStores))
			return getDefaultLivePlaylistRequest(timeScale, streamStores);

		return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
	}

	/**
	 * Override this method if special handling is needed to return the DvrPlaylistRequest for a given set of live streams.
	 *
	 * @param timeScale -- time scale used for the {@link DvrPlaylistRequest} builder
	 * @param streamStores -- the views for the live stream
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;

		int defaultManifestType = chooseManifestType(streamStores);
		long earliestStart = getEarliestStart(timeScale, streamStores, defaultManifestType);

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		playlistRequest.setTimeScale(timeScale);
		if (earliestStart != -1)
			playlistRequest.setPlaylistStart(earliestStart);

		return playlistRequest;
	}

	/**
	 * Override this method if special handling is needed to return the DvrPlaylistRequest for a given set of recorded streams.
	 *
	 * @param timeScale -- time scale used for the {@link DvrPlaylistRequest} builder
	 * @param streamStores -- the views for the recorded stream
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;

		if (!hasRecordedEntries(streamStores))
			return null;

		int defaultManifestType = chooseManifestType(streamStores);
		long earliestStart = getEarliestStart(timeScale, streamStores, defaultManifestType);
		long latestEnd = getLatestEnd(timeScale, streamStores, defaultManifestType);

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (earliestStart != -1)
			playlistRequest.setPlaylistStart(earliestStart);
		if (latestEnd != -1)
			playlistRequest.setPlaylistEnd(latestEnd);

		playlistRequest.setTimeScale(timeScale);

		return playlistRequest;
	}

	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : streamStores)
		{
			if (store == null)
				continue;

			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}

		return timeScale;
	}

	private final boolean hasRecordedEntries(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		for (IDvrStreamStore store : streamStores)
		{
			// Every store must have entries
			if (!hasLiveEntries(store))
				return false;
		}

		return true;
	}

	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		if (store == null)
			return false;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;

		return (manifest.getNumberLiveEntries(chooseManifestType(store), 0L) > 0);
	}

	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		boolean isLive = true;
		for (IDvrStreamStore store : streamStores)
		{
			// All stores are live
			if (!isStoreLive(store))
			{
				isLive = false;
				break;
			}
		}
		return isLive;
	}

	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		int defaultManifestType = 9;
		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore store : streamStores)
			{
				defaultManifestType = chooseManifestType(store);
				if (!store.hasVideo() && store.hasAudio())
					defaultManifestType = 8;
			}
		}

		return defaultManifestType;

	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties properties = new WMSProperties();
		if (appContext == null)
			return properties;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return properties;

		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return properties;

		return dvrProperties;
	}

	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int defaultManifestType, IDvrManifest manifest)
	{
		long entryTime = -1;

		if (manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(defaultManifestType);
			if (firstEntry != null)
			{
				switch (timeScale)
				{
				case DVR_TIME:
					entryTime = firstEntry.getStartTimecode();
					break;
				case UTC_TIME:
					entryTime = firstEntry.getUtcStartTime();
					break;
				case PACKET_TIME:
					entryTime = firstEntry.getPacketStartTime();
					break;
				default: // do nothing
				}
			}
		}

		return entryTime;
	}

	private final long getLastEntryTime(IDvrConstants.DvrTimeScale timeScale, int defaultManifestType, IDvrManifest manifest)
	{
		long entryTime = -1;

		if (manifest != null)
		{
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(defaultManifestType);
			if (lastEntry != null)
			{
				switch (timeScale)
				{
				case DVR_TIME:
					entryTime = lastEntry.getStopTimecode();
					break;
				case UTC_TIME:
					entryTime = lastEntry.getUtcStartTime() + lastEntry.getDuration();
					break;
				case PACKET_TIME:
					entryTime = lastEntry.getPacketStartTime() + lastEntry.getDuration();
					break;
				default: // do nothing
				}
			}
		}

		return entryTime;
	}

	private final long getEarliestStart(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int defaultManifestType)
	{
		long earliestStart = -1;

		for (IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;

			long firstEntryTime = getFirstEntryTime(timeScale, defaultManifestType, manifest);
			if (firstEntryTime == -1)
				continue;

			if (earliestStart == -1)
				earliestStart = firstEntryTime;
			else
				earliestStart = Math.min(earliestStart, firstEntryTime);
		}

		return earliestStart;
	}

	private final long getLatestEnd(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int defaultManifestType)
	{
		long lastEntryTime = -1;

		for (IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;

			long entryTime = getLastEntryTime(timeScale, defaultManifestType, manifest);
			if (entryTime == -1)
				continue;

			if (lastEntryTime == -1)
				lastEntryTime = entryTime;
			else
				lastEntryTime = Math.max(lastEntryTime, entryTime);
		}

		return lastEntryTime;
	}

}
