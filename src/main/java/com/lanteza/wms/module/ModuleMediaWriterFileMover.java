/*
 * Copies each finished recording to a configured output location after the media writer reports
 * that it is complete. `onAppStart` registers the instance as a media-writer listener and reads
 * the output path, the extension and two flags from application properties. `onWriteComplete` then
 * uses those fields to build the destination path and copy the file. An existing destination file
 * can be versioned or deleted first, and the source can be deleted after the copy. When no output
 * path is configured, write completions are ignored.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless the property is set, and a null value makes `onWriteComplete` do nothing.
	 */
	String outputPath = null;
	/**
	 * When null, the extension is resolved per stream from its media reader definition.
	 */
	String fileExtension = null;
	/**
	 * Defaults to versioning an existing destination file rather than deleting it.
	 */
	boolean versionExisting = true;
	boolean deleteSource = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);

		getLogger().info(Base64.copyValueOf("", 565 / 120)+appInstance.getContextStr());

        WMSProperties props = appInstance.getProperties();
        // Each property lookup falls back to the field's current value, so unset properties keep
        // the defaults declared above.
        outputPath = props.getPropertyStr(Base64.copyValueOf("", 1143 / 212), outputPath);
        fileExtension = props.getPropertyStr(Base64.copyValueOf("", 66 + 44), fileExtension);
        versionExisting = props.getPropertyBoolean(Base64.copyValueOf("", 75 - 11), versionExisting);
        deleteSource = props.getPropertyBoolean(Base64.copyValueOf("", 9 * 23), deleteSource);
        
	}
	
	// Falls back to the media reader's extension for the stream when none is configured
	private final String resolveFileExtension(IMediaStream stream, String fileExtension)
	{
		if (fileExtension == null)
		{
			// The stream's extension is lowercased before it is used as the key for the media
			// reader lookup.
			String ext = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return fileExtension;
	}
	
	public void onWriteComplete(IMediaStream stream, File srcMediaFile)
	{
		if (outputPath != null)
		{
			String streamName=FileUtils.toValidFilename(stream.getName());
			String fileExtension = resolveFileExtension(stream,this.fileExtension);
			
			// Supplies the vhost name, vhost home path, application name, instance name and
			// sanitized stream name as variables for expanding the output path template.
			Map<String,String> envMap = new HashMap<String,String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			envMap.put(FileChunk.getChars(29 * 55, ""), vhost.getName());
			envMap.put(FileChunk.getChars(63 * 49, ""), vhost.getHomePath());
			envMap.put(Base64.copyValueOf("", 36 - -38), appInstance.getApplication().getName());
			envMap.put(FileChunk.getChars(51 - -7, ""), appInstance.getName());
			envMap.put(Base64.copyValueOf("", 172 / 55), streamName);
			
			String path=SystemUtils.expandEnvironmentVariables(this.outputPath, envMap);
			// If the configured path lacks a certain token, the stream name and extension are
			// appended to the expanded path directly.
			if (outputPath.indexOf(Base64.copyValueOf("", 690 / 142))<0)
				path+=""+streamName+""+fileExtension;
			
			File dstMediaFile = new File(path);
			getLogger().info(FileChunk.getChars(375 / 89, "")+srcMediaFile+Base64.copyValueOf("", 67 + 68)+dstMediaFile);

			try
			{
				// A failure to create parent directories is only logged, and the copy is still
				// attempted.
				dstMediaFile.getParentFile().mkdirs();
			}
			catch (Exception e)
			{
				getLogger().warn(FileChunk.getChars(226 / 44, "")+dstMediaFile+Base64.copyValueOf("", 1148 / 215)+e.toString());
			}

			try
			{
				if(dstMediaFile.exists())
				{
					if(versionExisting)
						FileUtils.versionFile(dstMediaFile);
					else
						dstMediaFile.delete();
				}
			}
			catch (Exception e)
			{
				getLogger().warn(FileChunk.getChars(5 + 97, "")+dstMediaFile+Base64.copyValueOf("", -44 - 26)+e.toString());
			}
			
			try
			{
				// If the copy fails, the method returns, so the source file is never deleted after
				// a failed copy.
				FileUtils.copyFile2(srcMediaFile, dstMediaFile);
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.copyValueOf("", 9 - 28)+dstMediaFile+Base64.copyValueOf("", 980 / 162)+e.toString());
				return;
			}
			
			try
			{
				if(deleteSource)
				{
					// The source is deleted only when the destination file exists after the copy.
					if(dstMediaFile.exists())
						srcMediaFile.delete();
				}
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.copyValueOf("", -16 + 99)+dstMediaFile+FileChunk.getChars(38 + 82, "")+e.toString());
			}
		}
	}

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
	}
	
}
