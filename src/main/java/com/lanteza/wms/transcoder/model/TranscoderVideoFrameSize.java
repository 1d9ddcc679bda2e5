/*
 * A value object compared field by field: two sizes are equal only when dimensions, fit mode,
 * fourcc, rounding and the contents of crop and source rectangle all match. That equality is what
 * lets TranscoderSessionVideo find a shared holder.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

// an encoder's wanted frame size; encoders that want the same size share one scaled frame
public class TranscoderVideoFrameSize
{
	public int width = 0;
	public int height = 0;
	public int fitMode = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
	public int round = 2;
	/**
	 * The arrays are kept as passed, so changing them afterwards changes what equals reports.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int fourcc = 0;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.crop = crop;
		this.srcRect = srcRect;
		this.fourcc = fourcc;
		this.round = round;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof TranscoderVideoFrameSize))
			return false;
		TranscoderVideoFrameSize size = (TranscoderVideoFrameSize)other;
		// Arrays.equals compares contents and treats two null arrays as equal.
		return width == size.width && height == size.height && fitMode == size.fitMode && fourcc == size.fourcc && round == size.round && Arrays.equals(crop, size.crop) && Arrays.equals(srcRect, size.srcRect);
	}

	public int hashCode()
	{
		// Uses only width, height and fit mode, a subset of what equals compares, so equal sizes
		// always hash alike. For example, 640x360 gives (640*31+360)*31 = 626,200 plus the fit
		// mode.
		return (width * 31 + height) * 31 + fitMode;
	}
}
