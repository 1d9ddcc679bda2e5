/*
 * Holds a speed multiplier and a direction, both fixed at construction, plus a start timecode and
 * a start offset that are set later. The constructor always overwrites the initial values 1.0 and
 * 1.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	protected double multiplier = 1.0;
	protected int direction = 1;
	protected long startTC = 0;
	protected long startTCOffset = 0;

	public FastPlaySettings(double multiplier, int direction)
	{
		this.multiplier = multiplier;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return this.multiplier;
	}

	public int getDirection()
	{
		return this.direction;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return this.startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
