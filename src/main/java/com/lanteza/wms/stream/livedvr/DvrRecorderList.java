/*
 * Holds DVR recorder definitions keyed by name. The map itself is returned, so callers fill it
 * through getDvrRecorderDefs, and an unknown name gives null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	protected Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return this.dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return this.dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return this.dvrRecorderDefs.containsKey(name);
	}
}
