/*
 * Builds a running long from successive raw readings, masking each one and adding the signed
 * shortest step from the previous one.
 */
package com.lanteza.util;

// widens a counter of the given bit width (RTP timestamps: 32, MPEG-TS: 33) that wraps around into a long
public class RolloverLong
{
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// At 64 bits, 1L << 64 wraps back to 1, so the mask is set to all ones directly.
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	// takes the next raw (wrapping) value; the step from the last one is taken as the shorter way round
	public void set(long raw)
	{
		raw &= this.mask;
		if (!this.isSet)
		{
			this.value = raw;
			this.isSet = true;
			return;
		}
		long delta = (raw - (this.value & this.mask)) & this.mask;
		// With 32 bits, a last value of 0xFFFFFFF0 and a raw value of 0x10 give a delta of 0x20, a
		// step of +32. A last value of 0x10 and a raw value of 0xFFFFFFF0 give a delta above half
		// the range, so the delta becomes -32.
		if (delta > (this.mask >>> 1))
			delta -= this.mask + 1;
		this.value += delta;
	}

	// sets the widened value itself
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return this.value;
	}
}
