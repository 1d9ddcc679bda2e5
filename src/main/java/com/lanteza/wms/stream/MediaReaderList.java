/*
 * Holds reader definitions in a HashMap keyed by name; looking up an unknown name returns null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	protected Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	/**
	 * Returns the map itself, so entries added through it show up in later lookups.
	 */
	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return this.mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return this.mediaReaderDefs.get(name);
	}
}
