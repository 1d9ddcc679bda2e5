package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	// from the AVCDecoderConfigurationRecord
	public int configurationVersion = 0;
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;

	// from the first sequence parameter set
	public int seqParameterSetId = 0;
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public int log2MaxFrameNum = 4;
	public int picOrderCntType = 0;
	public int maxNumRefFrames = 0;
	public boolean frameMbsOnly = true;
	public int width = 0;
	public int height = 0;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public long numUnitsInTick = 0;
	public long timeScale = 0;
	public boolean fixedFrameRate = false;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("{H264CodecConfigInfo: ");
		ret.append("profile:" + H264Utils.profileIDCToString(profileIDC) + ", ");
		ret.append("level:" + H264Utils.levelIDCToString(levelIDC) + ", ");
		ret.append("frame:" + width + "x" + height + ", ");
		ret.append("display:" + displayWidth + "x" + displayHeight + ", ");
		ret.append("sar:" + sarWidth + ":" + sarHeight + ", ");
		ret.append("frameRate:" + frameRate + ", ");
		ret.append("nalUnitLen:" + nalUnitLen + "}");
		return ret.toString();
	}
}
