/*
 * Contract of a de-packetizer that receives the RTP and RTCP packets of a track, each as a byte
 * array slice with its sender address. canHandle tests a track, init, startup and shutdown set it
 * up and end it, and it offers a receiver report handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public boolean canHandle(RTPTrack track);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int len);
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int len);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
