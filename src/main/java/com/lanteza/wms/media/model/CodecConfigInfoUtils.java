/*
 * Picks the decoder for a video codec config by numeric codec id and returns its result as the
 * shared video-info interface; a null config or an id other than 7, 10 or 11 gives null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Same numbers as the video codec ids in TransportStreamUtils.
	 */
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	// parses the codec config bytes of a video codec (AVCC for H.264, VOL/sequence headers for MPEG-4/MPEG-2)
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;

		switch (codecId)
		{
			case CODEC_VIDEO_H264:
				return H264Utils.decodeAVCC(codecConfig, 0);
			case CODEC_VIDEO_MPEG4:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case CODEC_VIDEO_MPEG2:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}
