/*
 * Records where one stored chunk lives. getPath joins the public container and artifact fields
 * with the file-system separator, and size travels alongside for listing and logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{

	// public variables
	public String container = null;
	public String artifact = "";
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 483 / 102), container, artifact, size);
	}

}
