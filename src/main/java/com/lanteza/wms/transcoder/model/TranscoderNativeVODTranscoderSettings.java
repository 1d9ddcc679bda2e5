/*
 * The defaults ask for pass-through video with the default implementation, letterbox fitting and a
 * GPU ID of -1.
 */
package com.lanteza.wms.transcoder.model;

// the video encode settings that a VOD transcode hands to the native transcoder
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	public int videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
	/**
	 * Width, height and bitrate stay 0 until the caller sets them.
	 */
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
