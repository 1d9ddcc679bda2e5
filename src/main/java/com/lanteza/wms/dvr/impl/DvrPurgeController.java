/*
 * Each call to setCurrentDvrTime records the time and, when the window has moved past the last
 * purge point, asks the manifest for the entries older than it. It removes them through the
 * manager when there is one, else through the store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

// keeps the DVR window of a recording store: entries older than the window are purged as the recording advances
public class DvrPurgeController implements IDvrPurgeController
{
	private IDvrStreamStore store;
	/**
	 * Both times are in milliseconds and are guarded by this object's lock.
	 */
	private long currentTime = 0;
	private long lastPurgeTime = 0;

	public DvrPurgeController(IDvrStreamStore store)
	{
		this.store = store;
	}

	public synchronized long getCurrentTime()
	{
		return this.currentTime;
	}

	public synchronized long getLastPurgeTime()
	{
		return this.lastPurgeTime;
	}

	/**
	 * The decision is made under the lock, but purge runs outside it so readers of the times do
	 * not wait on storage. With a 60 s window at time 125000, the first purge is at 65000. A later
	 * call at 125500 purges again from 65500.
	 */
	public void setCurrentDvrTime(long currentDvrTime)
	{
		long minTime = -1;
		synchronized(this)
		{
			this.currentTime = currentDvrTime;
			int windowSeconds = this.store.getDvrStorageWindowSeconds();
			// A window of zero or less turns purging off. A time that has not moved past the last
			// purge point does nothing.
			if (windowSeconds > 0 && currentDvrTime - (windowSeconds * 1000L) > this.lastPurgeTime)
			{
				minTime = currentDvrTime - (windowSeconds * 1000L);
				this.lastPurgeTime = minTime;
			}
		}
		if (minTime > 0)
			purge(minTime);
	}

	private final void purge(long minTime)
	{
		IDvrManifest manifest = this.store.getManifest();
		if (manifest == null)
			return;
		DvrManifestEntryRangeGroup entryGroup = manifest.getEntriesToPurge(minTime);
		if (entryGroup == null || entryGroup.isEmpty())
			return;

		// through the manager, so that repeaters purge too
		IDvrStreamManager manager = this.store.getDvrManager();
		if (manager instanceof DvrStreamManagerBase)
			((DvrStreamManagerBase)manager).purgeManifestEntries(this.store.getStreamName(), entryGroup);
		else
			this.store.purgeEntries(entryGroup);
	}
}
