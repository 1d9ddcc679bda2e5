/*
 * Storage rooted at a base path holding stream containers and their artifacts, addressed by
 * relative paths, with each operation reporting success as a boolean.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Joins the application context and the stream name into a group name.
	 */
	public static final String separator = "/";

	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public String getBasePath();
	public boolean rename(String source, String destination);
	public boolean exists(String path);
	public boolean createContainer(String path);
	public boolean delete(String artifactPath);
	public long getSize(String artifact);
	public String[] listContainers();
	public boolean doesStreamContainerExist(String streamName);
	public boolean exists(String basePath, String artifact);
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean deleteFileSystem();
	public String[] listContainerArtifacts(String containerPath);
	public boolean delete(String basePath, String path);
}
