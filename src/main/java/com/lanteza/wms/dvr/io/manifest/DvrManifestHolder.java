/*
 * Main manifest fields are kept as strings and parsed on each read. A missing or unparsable value
 * yields the caller's default.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

// the fields of a stream's main manifest (can record, can play, chunk group duration, purge times ...)
public class DvrManifestHolder
{
	private Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String name, String value)
	{
		this.properties.put(name, value);
	}

	/**
	 * A blank value gives the default. Any text other than true, in any case, gives false.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = this.properties.get(name);
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * A non-numeric or empty value gives the default; surrounding spaces are trimmed.
	 */
	public int getPropertyInt(String name, int defaultValue)
	{
		String value = this.properties.get(name);
		try
		{
			return (value == null) ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		String value = this.properties.get(name);
		try
		{
			// Same rules as getPropertyInt, for values beyond the int range.
			return (value == null) ? defaultValue : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	@Override
	public String toString()
	{
		// Prints the map as it stands, for example DvrManifestHolder{a=b}.
		return "DvrManifestHolder" + this.properties;
	}
}
