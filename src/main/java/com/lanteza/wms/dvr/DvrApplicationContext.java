/*
 * Holds the DVR settings for one application instance: the storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. It offers plain getters and setters
 * with no validation or shared state.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	/**
	 * Set only by the constructor, and no getter returns it.
	 */
	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.copyValueOf("", 6 + 42);
	private String archiveStrategy = FileChunk.getChars(370 / 118, "");
	/**
	 * Stays zero until setWindowDuration is called, and no range is checked.
	 */
	private int windowDuration = 0;
	/**
	 * Has no default, unlike the other strings, so it stays null until setRepeaterChunkOriginUrl
	 * is called.
	 */
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	public String toString()
	{
		// Formats storeName, storageDir, archiveStrategy, windowDuration and
		// repeaterChunkOriginUrl in that order, leaving applicationInstance out.
		return String.format(FileChunk.getChars(1188 / 234, ""),storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}

}
