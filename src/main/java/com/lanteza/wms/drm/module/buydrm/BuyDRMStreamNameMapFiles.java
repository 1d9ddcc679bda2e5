/*
 * Registry of map files. getInstance builds the single instance under the class lock. getMapFile
 * returns the same BuyDRMStreamNameMapFile for every request with the same absolute path, creating
 * it on first use.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared stream name map files: one BuyDRMStreamNameMapFile per file path, and the delimiter
 * between pattern and alias that the map files use
 */
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	/**
	 * Static and shared by every map file, so a change affects all of them; its accessors take no
	 * lock.
	 */
	private static String nameDelimeter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static synchronized BuyDRMStreamNameMapFiles getInstance()
	{
		if (instance == null)
			instance = new BuyDRMStreamNameMapFiles();
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
