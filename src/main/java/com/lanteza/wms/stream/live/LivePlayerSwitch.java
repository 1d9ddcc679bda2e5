/*
 * A pending switch of a live player to another stream, given by name, extension and transition,
 * with public fields that record how far the switch has progressed.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	protected String name = null;
	protected String extension = null;
	protected int playerTransition = 0;

	// switch progress, worked by LivePlayer while it moves to the new stream
	public long switchMode = -1;
	/**
	 * Fields set to -1 here start as not set; the offset starts at 0 and the found flag starts at
	 * false.
	 */
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;
	public boolean switchTimecodeFound = false;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String extension, int playerTransition)
	{
		this.name = name;
		this.extension = extension;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return this.name;
	}

	public int getPlayerTransition()
	{
		return this.playerTransition;
	}
}
