/*
 * Acquires media caster stream items for the streams being repeated, at most once per instance,
 * and releases them later. lockRepeaterStreams resolves the media caster definition for the stream
 * type. Then, under the write lock of the application's media caster stream map, it acquires an
 * item for each mapped stream name and keeps the non-null ones. unlockRepeaterStreams releases
 * those items under the same write lock. Both methods synchronize on the repeaterStreams list,
 * which the code here uses only as a monitor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock {
	
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * This is set on the first lock attempt, even when no definition is found. Nothing here clears
	 * it or the item list.
	 */
	protected boolean repeaterStreamsLocked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String mediaCasterClassName, String streamExt, String streamTypeStr) {
		List<String> streamList = new ArrayList<String>();
		// The single-stream form wraps the name in a one-element list.
		streamList.add(streamName);
		lockRepeaterStreams(streamList, appInstance, mediaCasterClassName, streamExt, streamTypeStr);
	}
	
	public void lockRepeaterStreams(List<String> streamList, IApplicationInstance appInstance, String mediaCasterClassName, String streamExt, String streamTypeStr) {
		
		synchronized(repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				// The flag is set before resolving anything, so a missing definition still blocks
				// any later attempt.
				repeaterStreamsLocked = true;
				
		        // lock the streams being repeated and get the MediaCaster instances which will be repeating the streams
				IVHost vhost = appInstance.getVHost();
				
				StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				String defaultMediaCaster = Base64.copyValueOf("", 747 / 173);
				// The precedence is a fixed default, then the stream type's property, then the
				// application's stream properties.
				String mediaCasterName = streamType.getProperties().getPropertyStr(Base64.copyValueOf("", -18 - -25), defaultMediaCaster);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(18 + 33, ""), mediaCasterName);
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.copyValueOf("", -6 - -48) + mediaCasterName);
				}
				else
				{					
					WMSReadWriteLock mediaCasterLock = mediaCasterStreams.getLock();
					// The write lock is held across all acquires. An exception stops the remaining
					// names, but items already acquired stay in the list. finally always releases
					// the lock.
					mediaCasterLock.writeLock().lock();
					try
					{
						Iterator<String> streamNames = streamList.iterator();
						while(streamNames.hasNext())
						{
							String streamNameMapped = streamNames.next();
							// The mapped name is what gets acquired; the log below shows the name
							// as requested.
							streamNameMapped = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameMapped);

							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(streamNameMapped, mediaCasterClassName, streamExt, mediaCasterDef);
							if (mediaCasterStreamItem != null)
								repeaterStreamItems.add(mediaCasterStreamItem);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(772 / 186, "") + e.toString());
					}
					finally
					{
						mediaCasterLock.writeLock().unlock();
					}
					// This logging runs after the lock is released and covers every requested
					// name, including those whose acquire returned null or failed.
					Iterator<String> streamNames = streamList.iterator();
					while(streamNames.hasNext())
					{
						String streamName = streamNames.next();
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.copyValueOf("", 83 + 69) + mediaCasterClassName+""+streamExt+""+mediaCasterName+FileChunk.getChars(367 / 103, "") + streamName);
					}
				}
			}
		}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance) {
		synchronized(repeaterStreams)
		{
			// Nothing happens if locking never ran, no items were acquired, or no application
			// instance is given.
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> mediaCasterList = new ArrayList<String>();
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock mediaCasterLock = mediaCasterStreams.getLock();
				mediaCasterLock.writeLock().lock();
				try
				{
					Iterator<MediaCasterStreamItem> streamItems = repeaterStreamItems.iterator();
					while(streamItems.hasNext())
					{
						MediaCasterStreamItem mediaCasterStreamItem = streamItems.next();
						if (mediaCasterStreamItem == null)
							continue;
						mediaCasterStreamItem.release();
						mediaCasterList.add(mediaCasterStreamItem.getMediaCasterId());
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(947 / 176, "") + e.toString());
				}
				finally
				{
					mediaCasterLock.writeLock().unlock();
				}
				// The released media caster ids are logged only after the write lock is dropped.
				Iterator<String> iterClassIds = mediaCasterList.iterator();
				while(iterClassIds.hasNext()) {
					String mediaCasterId = iterClassIds.next();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(538 / 125, "")+mediaCasterId);
				}
			}
		}
	}

}
