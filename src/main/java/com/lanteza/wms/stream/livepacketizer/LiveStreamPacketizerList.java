/*
 * Holds live packetizer definitions keyed by name. getLiveStreamPacketizerDefs returns the map
 * itself for filling, and looking up an unknown name returns null.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamPacketizerList
{
	protected Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return this.liveStreamPacketizerDefs;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return this.liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return this.liveStreamPacketizerDefs.containsKey(name);
	}
}
