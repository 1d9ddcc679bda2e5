/*
 * Keeps playlist nodes in insertion order; get throws IndexOutOfBoundsException for an index
 * outside 0 to size()-1.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	protected List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public void add(PlaylistNode node)
	{
		this.nodes.add(node);
	}

	public PlaylistNode get(int index)
	{
		return this.nodes.get(index);
	}

	public int size()
	{
		return this.nodes.size();
	}
}
