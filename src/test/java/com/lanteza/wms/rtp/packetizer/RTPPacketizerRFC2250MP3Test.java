/*
 * Checks that the RFC 2250 MP3 packetizer splits a 2000-byte frame over two RTP packets with
 * consecutive sequence numbers. Each packet carries the four-byte MPEG audio header, whose last
 * two bytes give the fragment's offset in the frame. The setup matches the LATM test: a proxy
 * application instance and the channel helper of the H.264 packetizer test.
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

public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void largeFrameIsSplitWithItsFragmentOffsetInTheMpegAudioHeader()
	{
		final WMSProperties rtpProps = new WMSProperties();
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProps : null);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(appInstance, null);
		AMFPacket mp3 = new AMFPacket(8, 1, 1 + 2000);
		byte[] data = mp3.getData();
		// The single leading byte 0x2f comes before the MP3 data, so only the 2000 bytes after it
		// are packetized.
		data[0] = 0x2f;
		for (int i = 1; i < data.length; i++)
			data[i] = (byte)(i * 11);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, RTPPacketizerRFC3984H264Test.interleavedVideoTrack(), mp3, 0);
		List<byte[]> rtp = RTPPacketizerRFC3984H264Test.channel(out.toByteArray(), 0);

		assertEquals(2, rtp.size());
		byte[] first = rtp.get(0);
		byte[] second = rtp.get(1);
		// Sequence numbers are at bytes 2 and 3 and wrap at 16 bits, hence the mask on the
		// incremented value.
		assertEquals((RTPPacketizerRFC3984H264Test.u16(first, 2) + 1) & 0xffff, RTPPacketizerRFC3984H264Test.u16(second, 2));
		// Bytes 12 to 15 are the MPEG audio header that follows the RTP header. The offset in its
		// last two bytes is 0 for the first fragment.
		assertEquals(0, RTPPacketizerRFC3984H264Test.u16(first, 14));
		// The first packet carried 1356 frame bytes, so the second starts at offset 1356. From
		// byte 16 on it holds the remaining 644 bytes of the 2000.
		assertEquals(1356, RTPPacketizerRFC3984H264Test.u16(second, 14));
		assertArrayEquals(Arrays.copyOfRange(data, 1 + 1356, data.length), Arrays.copyOfRange(second, 16, second.length));
	}
}
