/*
 * Tracks the output size for a frame: it starts from the requested width and height and recomputes
 * them from the real source size. calculateActualSize first shrinks the source size by the crop
 * margins, or replaces it with the source rectangle. It then applies the fit mode and snaps both
 * sides to a multiple of round. The results are held in actualWidth and actualHeight. The
 * constructor must run with a non-null frame size, because calculateActualSize reads it with no
 * null check.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{	
	private TranscoderVideoFrameSize videoFrameSize = null; // user defined width, height, etc
	/**
	 * Starts at -1 until setFrameIndex is called; it is only read by toString and the debug log.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;		// actual width of the frames
	private long actualHeight = -1;		// actual height of the frames
	private int round = 2;				// rounding used for actual width and height	
	
	/**
	 * Seeds the actual size with the requested size, so a fit mode that computes only one side
	 * keeps the requested value for the other side.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(55 * 29, ""));
		sb.append(FileChunk.getChars(118 - 52, "") + frameIndex + FileChunk.getChars(61 - 22, ""));
		sb.append(Base64.copyValueOf("", 36 - -22) + ((videoFrameSize==null)?FileChunk.getChars(45 + 7, ""):(videoFrameSize.width + "" + videoFrameSize.height)) + Base64.copyValueOf("", 862 / 175));
		sb.append(Base64.copyValueOf("", 964 / 185) + actualWidth + "" + actualHeight + Base64.copyValueOf("", 13 * 39));
		sb.append(FileChunk.getChars(29 * 63, "") + ((videoFrameSize==null)?FileChunk.getChars(23 * 11, ""):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + FileChunk.getChars(23 * 47, ""));
		sb.append(FileChunk.getChars(-30 + 31, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * The parameters hide the fields of the same names: they carry the source size and are changed
	 * locally, while the results are written to this.actualWidth and this.actualHeight.
	 */
	public void calculateActualSize(long actualWidth, long actualHeight)
	{
		int[] cropSa = null;
		int[] srcRect = null;
		
		cropSa = videoFrameSize.getCrop();
		srcRect = videoFrameSize.getSrcRect();
		// Crop takes precedence over the source rectangle. Each result is clamped to at least 1,
		// so the aspect-ratio divisions below never divide by zero after a crop.
		if (cropSa != null)
		{			
			actualWidth = actualWidth - cropSa[0] - cropSa[1];
			actualHeight = actualHeight - cropSa[2] - cropSa[3];
			if (actualWidth <= 0)
				actualWidth = 1;
			if (actualHeight <= 0)
				actualHeight = 1;
		}
		else if (srcRect != null)
		{
			// Elements 2 and 3 of the source rectangle are used as its width and height; its
			// position is ignored here.
			actualWidth = srcRect[2];
			actualHeight = srcRect[3];
			if (actualWidth <= 0)
				actualWidth = 1;
			if (actualHeight <= 0)
				actualHeight = 1;
		}
		
		// Each flag marks the side that was computed from the aspect ratio, so the rounding
		// warning below is not raised for that side.
		boolean isFixedWidth = false;
		boolean isFixedHeight = false;

		// set actual width and height
		switch (videoFrameSize.fitMode)
		{
			// Example: a requested width of 640 with a 1920x1080 source gives a height of 640 *
			// 1080 / 1920 = 360; the width stays as seeded by the constructor.
			case 2:
				// keep the width, scale the height to the source aspect ratio
				this.actualHeight = videoFrameSize.width * actualHeight / actualWidth;
				isFixedHeight = true;
				break;
			case 3:
				// keep the height, scale the width to the source aspect ratio
				this.actualWidth = videoFrameSize.height * actualWidth / actualHeight;
				isFixedWidth = true;
				break;
			// Passes the cropped or rectangle-derived source size through unchanged.
			case 6:
				this.actualWidth = actualWidth;
				this.actualHeight = actualHeight;
				break;
			// Any other mode keeps the requested size from the constructor.
			default:
				break;
		}	
		
		// round the actual width and height
		long aw = this.actualWidth;
		long ah = this.actualHeight;
		// Rounds to the nearest multiple, with halves going up. For round 16, 360 gives 352 + 16 =
		// 368 (remainder 8 >= 8), and 359 gives 352. For round 2, 101 gives 102.
		this.actualWidth = this.actualWidth / round * round  + ((this.actualWidth % round >= round / 2) ? round : 0);
		this.actualHeight = this.actualHeight / round * round  + ((this.actualHeight % round >= round / 2) ? round : 0);

		// warn if rounding changed a dimension that was not scaled
		if (round > 2 && ((isFixedWidth == false && aw != this.actualWidth) || (isFixedHeight == false && ah != this.actualHeight)))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(FileChunk.getChars(333 / 51, "") + round + Base64.copyValueOf("", 9 * 5) + aw + "" + ah + FileChunk.getChars(1251 / 199, "") + this.actualWidth + "" + this.actualHeight);

		// The debug line logs the source size after crop next to the rounded result.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);		
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.getChars(25 - -35, "") + frameIndex + FileChunk.getChars(41 - -19, "") + actualWidth + "" + actualHeight + Base64.copyValueOf("", 41 - 17) + this.actualWidth + "" + this.actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
