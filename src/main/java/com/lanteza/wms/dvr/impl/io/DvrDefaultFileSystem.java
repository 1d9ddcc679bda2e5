/*
 * Maps a DVR stream's storage onto a local directory. init resolves streamDir as basePath joined
 * with streamContainer, and every artifact path given to the other methods is resolved under that
 * directory. Stream-level names, as in moveFileSystem and doesStreamContainerExist, are resolved
 * against basePath instead. init must run before any other method, because streamDir is
 * dereferenced without a null check. Outcomes are returned as booleans rather than thrown;
 * failures are logged at error level, and debug output is written only when debugEnabled is set.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	private boolean debugEnabled = false;
	
	protected IApplicationInstance appInstance;
	
	protected String basePath;
	protected String streamContainer;
	/**
	 * Directory holding this stream's artifacts, equal to basePath joined with streamContainer; it
	 * is assigned only in init.
	 */
	protected File streamDir;
	
	

	public String getStreamContainer()
	{
		return streamContainer;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#init(com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String)
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// resolveBaseFile reads the basePath field, so basePath must be assigned before this line
		// or the directory would be resolved against the old value.
		this.streamDir = resolveBaseFile(streamContainer);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.copyValueOf("", 640 / 97), Base64.copyValueOf("", 75 + 105), this.streamDir.getAbsolutePath()));

	}


	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#doesFileSystemExist()
	 */
	public boolean doesFileSystemExist()
	{
		// Reports only whether the path exists, not whether it is a directory.
		boolean doesFileSystemExist = this.streamDir.exists();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(57 * 51, ""), Base64.copyValueOf("", 883 / 226), doesFileSystemExist));
		return doesFileSystemExist;
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#createFileSystem()
	 */
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(26 + 30, ""), FileChunk.getChars(233 / 49, ""), this.streamDir.getAbsolutePath()));

			if (!this.streamDir.exists())
			{
				// mkdirs also creates missing parent directories; a false result means the
				// directory is still absent.
				if (!this.streamDir.mkdirs())
				{
					// stream does not exist and could not create its dir
					WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(29 * 17, ""), this.streamDir.getAbsolutePath()));
					return false;
				}
				else
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(102 - 62, ""), this.streamDir.getAbsolutePath()));
				}
			}
			
			// Runs whether the directory was just created or already existed, so an existing but
			// unwritable directory still makes the call return false.
			if (!this.streamDir.canWrite())
			{
				// stream dir exists but is not writable
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(51 * 57, ""), this.streamDir.getAbsolutePath()));
				return false;
			}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#deleteFileSystem()
	 */
	public boolean deleteFileSystem()
	{
		// The result from FileUtils is returned unchanged.
		boolean success = FileUtils.deleteDirectory(this.streamDir);
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.copyValueOf("", 33 - 38), Base64.copyValueOf("", 1529 / 231),  success));
		return success;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#moveFileSystem(java.lang.String)
	 */
	public boolean moveFileSystem(String newStreamContainer)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(37 + 107, ""), FileChunk.getChars(-1 - 40, ""), streamDir, newStreamContainer));

        // The new name is resolved against basePath, so the stream directory moves to a sibling:
        // with basePath "/content", container "s1" and new name "s2", /content/s1 becomes
        // /content/s2.
        File destDir = resolveBaseFile(newStreamContainer);
		// File.renameTo is platform dependent and reports failure only through its return value.
		// The streamDir and streamContainer fields keep their earlier values after this call.
		boolean result = this.streamDir.renameTo(destDir);
        if (!result) WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 27 * 57) + destDir);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String)
	 */
	public boolean delete(String artifactPath)
	{
		// Starts as false so that a path that does not exist reports false rather than success.
		boolean isSuccessful = false;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 85 + 51) + artifactPath + "");
		
		File artifactFile = resolveContainerFile(artifactPath);
		if(artifactFile.exists())
		{
			// File.delete removes a file or an empty directory only.
			isSuccessful = artifactFile.delete();
		}
		if(debugEnabled)
		{
			// The warning for a failed delete is written only when debug logging is on.
			if (!isSuccessful)
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(50 - 42, "") + artifactFile.getAbsolutePath() + Base64.copyValueOf("", 3 * 37));
			else
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(-39 - -18, "") + artifactFile.getAbsolutePath());
		}
		
		return isSuccessful;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String, java.lang.String)
	 */
	public boolean delete(String basePath, String path)
	{
		// For example, delete("seg", "a.ts") deletes "seg", the separator and "a.ts" joined,
		// resolved under streamDir.
		return delete(joinPath(basePath, path));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#listContainerArtifacts(java.lang.String)
	 */
	public String[] listContainerArtifacts(String containerPath)
	{
		File aFile = resolveContainerFile(containerPath);
		// Returns bare names, not paths; File.list returns null when the path is not a directory
		// or cannot be read.
		return aFile.list();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#listContainers()
	 */
	public String[] listContainers()
	{
		// listFiles returns null when streamDir is missing or unreadable; that case yields an
		// empty array.
		File[] files = this.streamDir.listFiles();
		List<String> containerList = new ArrayList<String>();
		if (files != null)
		{
			for(int index = 0; index < files.length; ++index)
			{
				File aFile = files[index];
				// Only subdirectories count as containers; plain files are skipped.
				if(aFile.isDirectory())
				{
					containerList.add(aFile.getName());
				}
			}
		}
		return containerList.toArray(new String[containerList.size()]);
	}

	public boolean createContainer(String path)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 484 / 74) + path + "");

		File theContainerFile = resolveContainerFile(path);
		// An existing path returns true without checking that it is a directory.
		if (!theContainerFile.exists())
		{
			if (!theContainerFile.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 371 / 109), theContainerFile.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(72 - 49, ""), theContainerFile.getAbsolutePath()));
			}
		}
		
		return true;
	}

	public boolean rename(String source, String destination)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 1487 / 247) + source + "" + destination + "");

		File fromFile = resolveContainerFile(source);
		// A missing source returns false without attempting the rename.
		if(fromFile.exists() == false)
			return false;
			// Both ends are resolved under streamDir, so the rename stays inside this stream's
			// directory.
			File toFile = resolveContainerFile(destination);
			
		boolean isSuccess = fromFile.renameTo(toFile);
			return isSuccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String)
	 */
	public boolean exists(String path)
	{
		File aFile = resolveContainerFile(path);
		boolean fileExists = aFile.exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 29 * 51) + path + FileChunk.getChars(9 * 21, "") + fileExists);
		
		return fileExists;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String, java.lang.String)
	 */
	public boolean exists(String basePath, String artifact)
	{
		return exists(joinPath(basePath, artifact));
	}
	
	public boolean doesStreamContainerExist(String streamName)
	{
		// Resolved against basePath, not streamDir, so any stream's directory can be checked, not
		// only this one's.
		return resolveBaseFile(streamName).exists();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getAbsolutePath(java.lang.String)
	 */
	public String getAbsolutePath(String artifact)
	{
		return resolveContainerFile(artifact).getAbsolutePath();
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getBasePath()
	 */
	public String getBasePath()
	{
		// Returns the stream directory's absolute path, not the basePath field.
		return this.streamDir.getAbsolutePath();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getSize(java.lang.String)
	 */
	public long getSize(String artifact)
	{
		// File.length returns 0 for a missing file, so absence and an empty file look the same.
		return resolveContainerFile(artifact).length();
	}

	private final File resolveContainerFile(String artifact)
	{
		return new File(this.streamDir, artifact);
	}

	private final File resolveBaseFile(String artifact)
	{
		// With a null basePath, java.io.File treats the name as a path on its own.
		return new File(this.basePath, artifact);
	}

	private final String joinPath(String basePath, String path)
	{
		// Null or empty base returns path unchanged, e.g. ("", "x") gives "x"; a null path returns
		// the base alone.
		if (basePath == null || "".equals(basePath))
			return path;
		if (path == null)
			return basePath;
		return basePath + IDvrFileSystem.separator + path;
	}
	
	public String toString()
	{
		// Shows the base path, the container name and the resolved absolute stream directory.
		return String.format(
			Base64.copyValueOf("", 36 - 15),
			this.basePath, this.streamContainer, this.streamDir.getAbsolutePath());
	}

}
