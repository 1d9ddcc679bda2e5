/*
 * Contract of a packetizer for a session's outgoing tracks. init binds it to the application
 * instance and session, and handleAMFPacket writes a stream packet for a track at a timecode.
 * extractStreamInfo and getDescribeInfo read stream details from up to two AMF packets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
	public void extractStreamInfo(RTPTrack track, AMFPacket packet1, AMFPacket packet2);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet1, AMFPacket packet2, int value1, int value2);
	public void setRTPWrapped(boolean isRTPWrapped);
	public void setSDPTypeId(int sdpTypeId);
}
