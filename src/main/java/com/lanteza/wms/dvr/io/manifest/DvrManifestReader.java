/*
 * Loads a DVR manifest from the file system. It reads the primary manifest, then each container's
 * entries, and converts each entry by its numeric type into a chunk, time map, codec or metadata
 * entry. These are added to an in-memory manifest one container at a time, after which older
 * entries may be purged using timecode properties from the primary manifest. getManifest and
 * getMainManifestInfo return the results of the most recent load, and
 * setArtifactDoesntNeedToExistToLoad only affects loads that run after it is called.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestReader	
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	
	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance = null;
	/**
	 * A fresh instance replaces this at the start of every load, so a reference obtained earlier
	 * from getManifest no longer reflects later loads.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	
	/**
	 * When true, chunk and metadata entries are kept even if their file is absent from the
	 * container.
	 */
	private boolean artifactOptional = false;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return this.mainManifest;
	}

	public void setArtifactDoesntNeedToExistToLoad(boolean flag)
	{
		this.artifactOptional=flag;
	}
	
	/**
	 * Returns false if the primary manifest cannot be read or any step throws. When a step throws,
	 * the manifest keeps the containers that were added before the failure.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean success=false;
		
		this.manifest=new DvrInternalManifest();
		this.mainManifest=null;
		
		try
		{
			
			DvrPrimaryManifestParser mainManifestParser = new DvrPrimaryManifestParser(this.appInstance,this.fileSystem);
			this.mainManifest = mainManifestParser.retrieveManifest();
			if (this.mainManifest==null)
			{
				// The manifest stays empty when there is no primary manifest.
				return false;
			}
			
			DvrManifestContainerParser parser = new DvrManifestContainerParser(this.appInstance,this.fileSystem);
			
			String container_names[] = this.fileSystem.listContainers();
			if (container_names!=null && container_names.length>0)
			{
				for(int i=0; i<container_names.length; i++)
				{
					String containerName = container_names[i];

					String audioCodec=null;
					String videoCodec=null;

					DvrManifestEntry thisEntry = null;
					DvrEntryHolder thisHolder=null;
					
					List<DvrEntryHolder> entryList = parser.retrieveContainerManifest(containerName);
					// A container whose manifest text cannot be read is skipped, and the other
					// containers are still loaded.
					if (entryList==null)
						continue;
						
					// create entries from the manifest
					List<DvrManifestEntry> tmpEntries = new ArrayList<DvrManifestEntry>();
					
					Iterator<DvrEntryHolder> it = entryList.iterator();
					while(it.hasNext())
					{
						thisEntry = null;
		
						MediaCodecInfoAudio audioCodecInfo = null;
						MediaCodecInfoVideo videoCodecInfo = null;

						byte data[] = null;

						thisHolder = it.next();
						
						switch (thisHolder.type)
						{
							// audio, video and data chunks
							case 8:
							case 9:
							case 18:
							{
								// Unless the optional flag is set, an entry whose artifact file is
								// missing is dropped without any log message.
								if (this.artifactOptional || doesArtifactExist(containerName,thisHolder.path))
								{
									DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerName,thisHolder.path, thisHolder.size);
									
									thisEntry = new DvrManifestChunkEntry(thisHolder.type, thisHolder.index, thisHolder.start, thisHolder.stop, thisHolder.packetTime, thisHolder.utcTime, chunkArtifact);
									
									// Encryption info is attached only when the entry carried the
									// optional base64 attribute.
									if (thisHolder.encBase64!=null)
									{
										DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
										encryptions.deserializeBase64(thisHolder.encBase64);
										((DvrManifestChunkEntry)thisEntry).setEncryptions(encryptions);
									}
								}
								break;
							}
								
							// time map
							case 998:
							{
								// Time map entries reference no artifact, so they are added
								// without an existence check.
								TimeMapRecord tmpRecord = new TimeMapRecord(thisHolder.dvrTime, thisHolder.packetTime, thisHolder.utcTime, thisHolder.name);
								thisEntry = new DvrManifestTimeMapEntry(thisHolder.index, thisHolder.chunkIndex, thisHolder.start, thisHolder.packetTime, thisHolder.utcTime, tmpRecord);
								break;
							}
								
							// codec info
							case 999:
							{
								audioCodecInfo=null;
								videoCodecInfo=null;
								// A codec info object is built only when decoding yields at least
								// one byte, so an entry may carry audio only, video only, or
								// neither.
								data=Base64.decode(thisHolder.audioCodec);
								if (data!=null && data.length>0)
								{
									audioCodecInfo=new MediaCodecInfoAudio();
									audioCodecInfo.deserialize(data, 0, data.length);
								}
								data=Base64.decode(thisHolder.videoCodec);
								if (data!=null && data.length>0)
								{
									videoCodecInfo=new MediaCodecInfoVideo();
									videoCodecInfo.deserialize(data, 0, data.length);
								}
								
								thisEntry = new DvrManifestCodecEntry(thisHolder.index, thisHolder.start, thisHolder.packetTime, thisHolder.utcTime, audioCodecInfo, videoCodecInfo);
								break;
							}
								
							// onMetaData
							case 0:
							{
								if (this.artifactOptional || doesArtifactExist(containerName,thisHolder.path))
								{
									DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerName, thisHolder.path, thisHolder.size);
									data=Base64.decode(thisHolder.metadata);
									thisEntry = new DvrManifestOnMetadataEntry(thisHolder.index, thisHolder.start, thisHolder.packetTime, thisHolder.utcTime, chunkArtifact, data);
								}
								break;
							}
								
							default:
							{
								// Unknown types are logged with the holder's formatted fields and
								// then skipped.
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(59 * 33, "")+thisHolder);
								break;
							}								
						}
						if (thisEntry!=null)
							tmpEntries.add(thisEntry);
					}
					// Entries are added in one call per container, keeping each container's file
					// order.
					this.manifest.addToManifest(tmpEntries);
				}
			}
			
			// Purging runs only when both timecode properties are positive and more than 10000
			// apart. With a minimum of 5000 and a maximum of 12000 the gap is 7000 and nothing is
			// purged; a maximum of 20000 gives a gap of 15000, and the entries the manifest
			// selects for 5000 are removed.
			long minTimecode = this.mainManifest.getPropertyLong(FileChunk.getChars(13 * 29, ""), 0);
			if (minTimecode>0)
			{
				long maxTimecode = this.mainManifest.getPropertyLong(Base64.copyValueOf("", 990 / 160), 0);
				if (maxTimecode>0 && Math.abs(maxTimecode-minTimecode)>10000)
				{
					DvrManifestEntryRangeGroup entryGroup = this.manifest.getEntriesToPurge(minTimecode);
					this.manifest.purgeEntries(entryGroup);
				}
			}
			
			success=true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(676 / 224, ""), FileChunk.getChars(1174 / 243, "")), e);
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns false when no file system was supplied, so unless the optional flag is set, every
	 * chunk and metadata entry is then dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String artifactVal)
	{
		boolean exists=false;
		if (this.fileSystem!=null)
			exists = this.fileSystem.exists(containerName,artifactVal);
		return exists;
	}
	
			
}
