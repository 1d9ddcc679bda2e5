/*
 * Keeps local copies of URL contents in one base directory, each file named by a hex message
 * digest of the URL string. cacheURL downloads a URL's content only while no file exists for it,
 * and getFile returns the cached copy or null. setBasePath must be called before any path is
 * built, because every path begins with basePath.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * @PackageName	com.lanteza.util
 * @ClassName	FileCache
 * @Description Http file caching system
 */
public final class FileCache
{
	private static FileCache instance = null;
	private File basePath = null;

	/**
	 * @Description 
	 * Return a singleton instance of this class
	 * 
	 * @return FileCache
	 */
	public static FileCache getInstance()
	{
		// Created on the first call; later calls return the same object.
		if (instance == null)
		{
			instance = new FileCache();
		}
		return instance;
	}

	/**
	 * @Description Set base cache path
	 * 
	 * @param basePath Local system directory path.
	 */	
	public void setBasePath(File basePath)
	{
		this.basePath = basePath;
		// File.mkdir creates only the last directory level, so the parent of basePath must already
		// exist.
		if(!this.basePath.exists())
			this.basePath.mkdir();
		
	}
	
	public String getCacheName(URL url)
	{
		String hexHash = "";

		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.copyValueOf("",3 - -54));
			md.update(url.toString().getBytes(Base64.copyValueOf("",9 * 33)));
			byte[] digest = md.digest();
			// Each digest byte becomes hex text through Integer.toHexString; on any failure the
			// error is logged and hexHash is returned as it stands.
			for (int i=0; i < digest.length; i++)
			{
				int v = digest[i] & 0xFF;
				if (v < 16)
					hexHash = hexHash + "";
				hexHash = hexHash + Integer.toHexString(v);
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.getChars(947 / 144, "")+e.toString());
		}
		return hexHash;
	}
	public String urlToPath(URL url)
	{
		String hashName = getCacheName(url);
		return basePath.toString()+File.separatorChar+hashName;
	}
	
	private final String getCacheFilePath(URL url)
	{
		String hashName = getCacheName(url);
		return new String(basePath.toString()+File.separatorChar+""+hashName);
	}

	public File getFile(URL url)
	{
		File f = new File(urlToPath(url));
		if(f.exists())
			return f;
		// null marks a URL that has not been cached yet.
		return null;
	}
	
	public void cacheURL(URL url)
	{
		try
		{
			File f = new File(urlToPath(url));
			// An existing file counts as cached, so stored content is never refreshed.
			if(!f.exists())
			{
                URLConnection urlC = url.openConnection();

				BufferedInputStream bisFile = new BufferedInputStream(urlC.getInputStream());
				File tempFile = new File(getCacheFilePath(url));
				BufferedOutputStream bisImg = new BufferedOutputStream(new FileOutputStream(tempFile));
	
				byte[] buffer = new byte[10240];
				int x = 0;
				// Copies in 10240-byte blocks until read returns -1; the file is written at the
				// getCacheFilePath location and then renamed to the urlToPath one.
				do
				{
					x = bisFile.read(buffer);
					if (x > 0)
						bisImg.write(buffer, 0, x);
				}
				while (x != -1);
				bisFile.close();
				bisImg.flush();
				bisImg.close();
				WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.getChars(1263 / 233, "")+getCacheName(url)+""+url.toString());
				tempFile.renameTo(f);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.copyValueOf("",508 / 96)+e.toString());
		}
	}
}
