/*
 * Builds a container's manifest file name by wrapping the container name in a fixed prefix and
 * suffix; the container parser appends this name to the container path.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_FILENAME="manifest.txt";

	public static String createContainerManifestName(String contName)
	{
		return FileChunk.getChars(59 + 32, "")+contName+Base64.copyValueOf("", 35 * 13);
	}

}
