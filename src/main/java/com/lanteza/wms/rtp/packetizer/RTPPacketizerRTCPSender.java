/*
 * Builds at most one compound RTCP packet per interval: a 28-byte sender report followed by an
 * SDES chunk whose CNAME is the track SSRC in hex, sent through the track. Packet and octet counts
 * come from the packetizer argument when it is an RTPPacketizerBase, and are zero otherwise.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// sends an RTCP sender report (RFC 3550 6.4.1) with an SDES CNAME chunk every few seconds while a track plays
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDREPORT_INTERVAL = 5000;

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected IRTPPacketizer packetizer = null;
	protected long lastSendTime = -1L;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		// The first call always sends; calls inside the interval send nothing and return 0.
		if (lastSendTime >= 0 && (now - lastSendTime) < SENDREPORT_INTERVAL)
			return 0;
		lastSendTime = now;

		long packetCount = 0;
		long octetCount = 0;
		if (packetizer instanceof RTPPacketizerBase)
		{
			packetCount = ((RTPPacketizerBase)packetizer).getPacketCount();
			octetCount = ((RTPPacketizerBase)packetizer).getRTCPOctetCount();
		}

		long ssrc = track.getSSRC();
		byte[] cname = Long.toHexString(ssrc).getBytes();
		int sdesLen = 4 + 4 + 2 + cname.length + 1;
		// Header, SSRC, item type and length, the name and a null end byte, rounded up to whole
		// words: 8 hex digits give 4+4+2+8+1 = 19, padded to 20.
		sdesLen = (sdesLen + 3) & ~3;

		byte[] data = new byte[28 + sdesLen];

		// sender report
		data[0] = (byte)0x80;
		// 200 is SR and 202 is SDES; 0x80 is version 2 with no report blocks, and 0x81 is version
		// 2 with one chunk.
		data[1] = (byte)200;
		// Length in 32-bit words minus one: 28 bytes make 7 words, so 6.
		BufferUtils.longToByteArray(6, data, 2, 2);
		BufferUtils.longToByteArray(ssrc, data, 4, 4);
		long ntpSeconds = now / 1000 + NTP_EPOCH_OFFSET;
		// Milliseconds scaled to 1/2^32 of a second: 500 ms gives 2^31.
		long ntpFraction = ((now % 1000) << 32) / 1000;
		BufferUtils.longToByteArray(ntpSeconds & 0xffffffffL, data, 8, 4);
		BufferUtils.longToByteArray(ntpFraction & 0xffffffffL, data, 12, 4);
		// Timecode in ms to clock units: 2000 ms at 90000 Hz gives 180000.
		long rtpTimestamp = (timecode * track.getTimescale()) / 1000;
		BufferUtils.longToByteArray(rtpTimestamp & 0xffffffffL, data, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xffffffffL, data, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xffffffffL, data, 24, 4);

		// source description: one chunk with the CNAME item
		data[28] = (byte)0x81;
		data[29] = (byte)202;
		BufferUtils.longToByteArray((sdesLen / 4) - 1, data, 30, 2);
		BufferUtils.longToByteArray(ssrc, data, 32, 4);
		// Item type 1 is CNAME; the null end byte and the padding are already zero in the new
		// array.
		data[36] = 1;
		data[37] = (byte)cname.length;
		System.arraycopy(cname, 0, data, 38, cname.length);

		return track.sendRCTPMessage(out, data, 0, data.length);
	}
}
