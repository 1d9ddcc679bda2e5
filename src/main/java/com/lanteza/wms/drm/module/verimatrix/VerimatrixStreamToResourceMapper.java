/*
 * Maps stream names to Verimatrix resource settings read from the text file at mapPath. Each line
 * holds a stream name, the delimiter, then attribute pairs that parseResource() turns into a
 * ResourceHolder. mapPath must be set before init(), which does the first load. Each
 * streamToResource() call compares the file's modification time and size with those of the last
 * successful load and reloads when they differ. A load builds a separate map and swaps it in under
 * lock. An unknown stream name yields null.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper 
{
	/**
	 * -1 marks a value that was absent or could not be parsed.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int typeId = -1;
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * These record the file's stamps at the last successful load for mapFileChanged(). They stay
	 * -1 until a load succeeds.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String mapPath) {
		this.mapPath = mapPath;
	}
	
	/**
	 * The session and packetizer arguments go unused; both overloads resolve by stream name alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession) {
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
		{
			loadMapFile();
		}
		
		ResourceHolder rh = null;
		synchronized(lock)
		{
			rh = map.get(streamName);
		}
		
		VerimatrixResourceToStream result = null;
		
		if (rh != null)
		{
			result = new VerimatrixResourceToStream();	
			result.streamName = rh.streamName;
			((VerimatrixResource) result).resourceId = rh.resourceId;
			// positionCount and typeId are copied only when non-negative. A missing or unparsable
			// attribute leaves the result's own default in place.
			if (rh.positionCount >= 0)
				result.positionCount = rh.positionCount;
			if (rh.typeId >= 0)
				result.typeId = rh.typeId;
		}
		return result;
	}
	
	public ResourceHolder parseResource(String line)
	{
		ResourceHolder result = new ResourceHolder();

		line = line.trim();
		if (line.startsWith(""))
			line = line.substring(1);
		if (line.endsWith(""))
			line = line.substring(0, line.length()-1);
		
		// Each piece is trimmed and split at its separator into a name and a value, and names are
		// matched ignoring case. Blank pieces and pieces without a separator are skipped.
		String sa[] = line.split("");
		String sb = null;
		String sc = null;
		int index = 0;
		for(int i = 0; i< sa.length; i++)
		{
			sb = sa[i].trim();
			if (sb.length() <= 0)
				continue;
				
			index = sb.indexOf("");
			if (index < 0)
				continue;
			
			sc = sb.substring(0, index).trim();
			sb = sb.substring(index+1).trim();
			
			if (sc.equalsIgnoreCase(FileChunk.getChars(7 - 34, ""))) {
				// An unparsable number leaves -1. For resourceId, that makes loadMapFile() drop
				// the line.
				long l = -1;
				try {
					l = Long.parseLong(sb);
				} catch(Exception e) {}
				result.resourceId = l;
			} else if (sc.equalsIgnoreCase(Base64.copyValueOf("", 18 - 7))) {
				long l = -1;
				try {
					l = Long.parseLong(sb);
				} catch(Exception e) {}
				result.positionCount = l;
			} else if (sc.equalsIgnoreCase(Base64.copyValueOf("", 127 + 24))) {
				long l = -1;
				try {
					l = Long.parseLong(sb);
				} catch(Exception e) {}
				result.typeId = (int)l;
			}
			
		}
		return result;
	}
	
	public void loadMapFile()
	{
		// The live map changes only if the whole file is read. A missing file or a read error
		// keeps the previous mapping and stamps.
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
	
		BufferedReader br = null;
		long tempLastModDate = -1;
		long tempLastSize = -1;
		boolean isValid = false;
		
		try
		{
			File file = new File(mapPath);
			if (!file.exists())
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.copyValueOf("", 43 * 57) + mapPath + FileChunk.getChars(45 + 81, ""));
			else
			{
				br = new BufferedReader(new FileReader(file));

				String strLine = null;
				while((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.startsWith("") || strLine.length() == 0)
					{
						continue;
					}
					
					String streamName = null;
					String resourceItem = null;
				
					// The first delimiter splits the name from the attribute text, and the one
					// character at that index is dropped. Lines without the delimiter are ignored,
					// and a later line for the same stream replaces an earlier one.
					int index = strLine.indexOf(delimiter);
					if (index >= 0)
					{

						streamName = strLine.substring(0, index).trim();
						resourceItem = strLine.substring(index+1).trim();
						
						if (streamName != null && resourceItem != null)
						{
							ResourceHolder rh = parseResource(resourceItem);
							rh.streamName = streamName;

							// A zero, negative or unparsable resourceId is logged as a warning and
							// the line is skipped.
							if (rh.resourceId > 0)
							{
								tempMap.put(streamName, rh);
							}
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.copyValueOf("", 33 * 17) + streamName);

						}
					}
				}

				br.close();
				br = null;
				
				tempLastModDate = file.lastModified();
				tempLastSize = file.length();
				isValid = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.copyValueOf("", 612 / 135)+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (br != null)
			{
				br.close();
				br = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.copyValueOf("", 5 + 3)+e.toString());
		}

		if (isValid)
		{
			int cnt = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(tempMap);
				
				// File.lastModified() returns 0 when the time cannot be read. In that case the
				// previous stamps are kept.
				if (tempLastModDate > 0)
				{
					mapFileLastModDate = tempLastModDate;
					mapFileLastSize = tempLastSize;
				}
				cnt = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.copyValueOf("", 12 + 69)+cnt);
		}
		
	}
	
	public boolean mapFileChanged()
	{
		long lastModDate = -1;
		long lastFileSize = -1;

		try
		{
			File file = new File(mapPath);
			if (file.exists())		
			{
				lastModDate = file.lastModified();
				lastFileSize = file.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.getChars(76 - 67, "")+e.toString());
		}
		
		// A missing file leaves both values at -1 and reports no change, so the last loaded map
		// stays in use. For example, if a file was loaded at size 200 with time 1000, an edit that
		// keeps the size but moves the time to 2000 still counts as a change.
		return (lastModDate > 0 && lastModDate != mapFileLastModDate) || (lastFileSize > 0 && lastFileSize != mapFileLastSize);
	}

}
