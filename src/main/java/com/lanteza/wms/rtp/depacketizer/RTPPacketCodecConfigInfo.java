/*
 * Plain holder for one SPS and a list of PPS byte arrays, both null until set.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// H.264 parameter sets gathered from the NAL units of a stream
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
