/*
 * Callbacks for parsed ShoutCast data: header and metadata maps, AAC config and frames with their
 * AACFrame, MP3 frames with rate, samples per frame and channels, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> params);
	public void onHeaderData(Map<String, String> params);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long dataSize);
	public void onFrameAAC(AACFrame frame, byte[] dataFrame, long dataSize);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] dataFrame, byte[] audioHeader, byte[] dataHeader);
	public void onTrim();
}
