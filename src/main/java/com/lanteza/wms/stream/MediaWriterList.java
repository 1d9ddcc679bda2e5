/*
 * Holds writer definitions in a HashMap keyed by name; looking up an unknown name returns null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	protected Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	/**
	 * Returns the map itself, so entries added through it show up in later lookups.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return this.mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return this.mediaWriterDefs.get(name);
	}
}
