/*
 * Checks that the MPEG-4 LATM packetizer puts a 1600-byte AAC frame into a single RTP packet whose
 * payload starts with the full length prefix. The application instance is a proxy that answers
 * only getRTPProperties, with empty properties. The interleaved output is split back into RTP
 * packets by the channel helper of the H.264 packetizer test.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerMPEG4LATMTest
{
	@Test
	public void largeFrameGetsTheFullPayloadLengthPrefix()
	{
		final WMSProperties rtpProps = new WMSProperties();
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProps : null);
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(appInstance, null);
		packetizer.timescale = 48000;
		AMFPacket aac = new AMFPacket(8, 1, 2 + 1600);
		byte[] data = aac.getData();
		// The two leading bytes, 0xaf then 1, come before the frame, so only the 1600 bytes after
		// them should reach the payload.
		data[0] = (byte)0xaf;
		data[1] = 1;
		for (int i = 2; i < data.length; i++)
			data[i] = (byte)(i * 11);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, RTPPacketizerRFC3984H264Test.interleavedVideoTrack(), aac, 0);
		List<byte[]> rtp = RTPPacketizerRFC3984H264Test.channel(out.toByteArray(), 0);

		// 1600 = 6 * 255 + 70
		assertEquals(1, rtp.size());
		byte[] p = rtp.get(0);
		// The prefix starts right after the 12-byte RTP header: six 0xff bytes, which read as -1
		// in signed Java bytes, then 70.
		assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, 70}, Arrays.copyOfRange(p, 12, 19));
		// The frame itself follows the seven-byte prefix unchanged, from byte 19 to the end of the
		// packet.
		assertArrayEquals(Arrays.copyOfRange(data, 2, data.length), Arrays.copyOfRange(p, 19, p.length));
	}
}
