/*
 * Static build metadata: a fixed build timestamp, version and project strings, and a constant
 * build number, all read through static getters.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo {
	private static Date buildDate = new Date(1344978327701L);
	private static String version = Base64.copyValueOf("", 55 * 15);
	private static String project = FileChunk.getChars(47 * 7, "");
	
	public static final Date getBuildDate()
	{
		return buildDate;
	}
	
	public static final String getVersion()
	{
		return version;
	}
	
	public static final String getProject()
	{
		return project;
	}
	
	public static final int getBuildNumber()
	{
		return 1798;
	}
}
