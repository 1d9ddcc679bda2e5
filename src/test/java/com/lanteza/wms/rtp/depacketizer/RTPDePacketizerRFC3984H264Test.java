/*
 * Tests H.264 depacketization from end to end. FLV AVC frames are built by hand and either sent
 * through the RFC 3984 packetizer or cut into hand-made STAP-A and FU-A RTP packets. The packets
 * are then fed to the depacketizer, and the Sink captures each output video packet as its own byte
 * buffer with its timecode. The tracks run at 90000 ticks per second, so 3600 ticks is 40 ms. The
 * AAC test reuses videoTrack, rtp and the timing setup.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerRFC3984H264Test
{
	// the published stream the depacketizer writes its FLV video packets into
	public static class Sink extends MediaStreamDisconnected
	{
		/**
		 * There is one buffer per startVideoPacket call, and addVideoData appends to the newest
		 * one, so data must never arrive before the first start.
		 */
		public List<ByteArrayOutputStream> videoPackets = new ArrayList<ByteArrayOutputStream>();
		List<Long> videoTimecodes = new ArrayList<Long>();

		public void startVideoPacket()
		{
			videoPackets.add(new ByteArrayOutputStream());
			// The timecode is read when the packet starts, so it is the value the stream holds for
			// that packet.
			videoTimecodes.add(getVideoTC());
		}

		public void addVideoData(byte[] data, int offset, int length)
		{
			videoPackets.get(videoPackets.size() - 1).write(data, offset, length);
		}
	}

	// an RTP stream with one video track, its published stream set as RTPStream.createStream sets it
	public static RTPTrack videoTrack(IMediaStream sink) throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "1");
		// The private stream field is written by reflection, which makes the sink the track's
		// stream without a running server.
		Field stream = RTPStream.class.getDeclaredField("stream");
		stream.setAccessible(true);
		stream.set(rtpStream, sink);
		rtpStream.setSession(new RTPSession("1"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		// Interleaved RTP goes out on channel 0 and RTCP on channel 1, so channel(out, 0) later
		// picks out the RTP packets.
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	static IApplicationInstance appInstance()
	{
		final WMSProperties rtpProps = new WMSProperties();
		// The proxy answers getRTPProperties with an empty property set and returns null for every
		// other method.
		return (IApplicationInstance)Proxy.newProxyInstance(RTPDePacketizerRFC3984H264Test.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProps : null);
	}

	// an FLV AVC video tag body: frame type/codec, packet type 1, composition time 0, then length-prefixed NAL units
	static AMFPacket avcFrame(boolean key, byte[]... nals)
	{
		// Five tag header bytes plus a 4-byte length for each NAL unit. For SPS, PPS and a
		// 3000-byte IDR that is 5 + 14 + 8 + 3004 = 3031.
		int size = 5;
		for (byte[] nal : nals)
			size += 4 + nal.length;
		AMFPacket packet = new AMFPacket(9, 1, size);
		byte[] data = packet.getData();
		// Byte 1 is 1 for NAL unit data, and bytes 2 to 4 stay zero as the composition time.
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		int pos = 5;
		for (byte[] nal : nals)
		{
			// The length is written big-endian in four bytes.
			data[pos] = (byte)(nal.length >> 24);
			data[pos+1] = (byte)(nal.length >> 16);
			data[pos+2] = (byte)(nal.length >> 8);
			data[pos+3] = (byte)nal.length;
			System.arraycopy(nal, 0, data, pos + 4, nal.length);
			pos += 4 + nal.length;
		}
		return packet;
	}

	public static byte[] nal(int header, int len)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)header;
		// Each filler byte is i * 7 + 3, cut to a byte, so the content is fixed and reproducible
		// across runs.
		for (int i = 1; i < len; i++)
			nal[i] = (byte)(i * 7 + 3);
		return nal;
	}

	// splits interleaved RTSP data ('$', channel, 16 bit length, packet) into the packets of one channel
	static List<byte[]> channel(byte[] interleaved, int channel)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		// The loop runs while a 4-byte frame header fits. The length is a big-endian unsigned
		// 16-bit value, and frames on other channels are skipped but still stepped over.
		while (pos + 4 <= interleaved.length)
		{
			assertEquals('$', interleaved[pos]);
			int len = ((interleaved[pos+2] & 0xff) << 8) | (interleaved[pos+3] & 0xff);
			byte[] packet = new byte[len];
			System.arraycopy(interleaved, pos + 4, packet, 0, len);
			if (interleaved[pos+1] == channel)
				packets.add(packet);
			pos += 4 + len;
		}
		return packets;
	}

	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	@Test
	public void packetizedKeyFrameIsReassembledIntoTheSameVideoPacket() throws Exception
	{
		RTPTrack sendTrack = videoTrack(null);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance(), null);

		AMFPacket keyFrame = avcFrame(true, SPS, PPS, nal(0x65, 3000));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, sendTrack, keyFrame, 0);
		// Timecodes 0, 40 and 80 ms. As the assertions below show, the two small frames let the
		// key frame out but are not output yet themselves.
		packetizer.handleAMFPacket(out, null, sendTrack, avcFrame(false, nal(0x41, 40)), 40);
		packetizer.handleAMFPacket(out, null, sendTrack, avcFrame(false, nal(0x41, 40)), 80);
		List<byte[]> rtp = channel(out.toByteArray(), 0);

		Sink sink = new Sink();
		RTPTrack receiveTrack = videoTrack(sink);
		receiveTrack.setWaitForFirstEnd(false);
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, null);
		dePacketizer.startup(receiveTrack);
		for (byte[] packet : rtp)
			dePacketizer.handleRTPPacket(null, receiveTrack, packet, 0, packet.length);

		// the codec config found in the key frame goes first, then the key frame as it was sent
		assertEquals(2, sink.videoPackets.size());
		byte[] config = sink.videoPackets.get(0).toByteArray();
		// The codec config packet is marked as a key frame (0x17), and its second byte is 0, the
		// AVC sequence header packet type, unlike the 1 that avcFrame writes.
		assertEquals(0x17, config[0]);
		assertEquals(0, config[1]);
		assertArrayEquals(keyFrame.getData(), sink.videoPackets.get(1).toByteArray());
	}

	// an RTP packet of payload type 96 with a fixed SSRC
	static byte[] rtp(int seq, long timestamp, byte[]... payloads)
	{
		int len = 12;
		for (byte[] payload : payloads)
			len += payload.length;
		byte[] p = new byte[len];
		// The byte is 0x80 for version 2 with no padding, extension or CSRCs. The next byte is
		// payload type 96 with the marker bit clear.
		p[0] = (byte)0x80;
		p[1] = 96;
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		p[4] = (byte)(timestamp >> 24);
		p[5] = (byte)(timestamp >> 16);
		p[6] = (byte)(timestamp >> 8);
		p[7] = (byte)timestamp;
		// Bytes 8 to 11 hold the SSRC, which is the same for every packet.
		p[8] = 0x12;
		p[11] = 0x34;
		int pos = 12;
		for (byte[] payload : payloads)
		{
			System.arraycopy(payload, 0, p, pos, payload.length);
			pos += payload.length;
		}
		return p;
	}

	static byte[] stapA(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The STAP-A header byte is type 24 with F and NRI zero, and each unit follows with a
		// 16-bit big-endian length.
		out.write(24);
		for (byte[] nal : nals)
		{
			out.write(nal.length >> 8);
			out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	static byte[] fuA(byte[] nal, int from, int to)
	{
		byte[] p = new byte[2 + to - from];
		// The FU indicator keeps the original F and NRI bits with type 28. The FU header sets S
		// when the slice starts at byte 1, since byte 0 is the NAL header it replaces, sets E when
		// it reaches the end, and carries the original type. For the 60-byte slice with header
		// 0x41, fuA(slice, 1, 20) gives 0x5C then 0x81 and 19 payload bytes.
		p[0] = (byte)((nal[0] & 0xe0) | 28);
		p[1] = (byte)((from == 1 ? 0x80 : 0) | (to == nal.length ? 0x40 : 0) | (nal[0] & 0x1f));
		System.arraycopy(nal, from, p, 2, to - from);
		return p;
	}

	// the packets of a STAP-A key frame (ts 0), a P frame in three FU-A fragments (ts 3600) and two more frames
	public static List<byte[]> stream(byte[] idr, byte[] slice, int firstSeq)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		// The sequence number is masked to 16 bits, so a start of 0xfffd runs fffd, fffe, ffff, 0,
		// 1, 2, 3.
		packets.add(rtp(firstSeq, 0, stapA(SPS, PPS, idr)));
		packets.add(rtp((firstSeq + 1) & 0xffff, 3600, fuA(slice, 1, 20)));
		packets.add(rtp((firstSeq + 2) & 0xffff, 3600, fuA(slice, 20, 40)));
		packets.add(rtp((firstSeq + 3) & 0xffff, 3600, fuA(slice, 40, slice.length)));
		packets.add(rtp((firstSeq + 4) & 0xffff, 7200, nal(0x41, 10)));
		packets.add(rtp((firstSeq + 5) & 0xffff, 10800, nal(0x41, 10)));
		packets.add(rtp((firstSeq + 6) & 0xffff, 14400, nal(0x41, 10)));
		return packets;
	}

	static Sink depacketize(List<byte[]> packets) throws Exception
	{
		Sink sink = new Sink();
		RTPTrack track = videoTrack(sink);
		track.setWaitForFirstEnd(false);
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		return sink;
	}

	@Test
	public void stapAAndFuAAcrossTheSequenceWrapAreJoinedIntoFrames() throws Exception
	{
		byte[] idr = nal(0x65, 20);
		byte[] slice = nal(0x41, 60);
		// The three FU-A fragments take sequence numbers 0xfffe, 0xffff and 0x0000, so they span
		// the wrap.
		Sink sink = depacketize(stream(idr, slice, 0xfffd));

		// codec config, then the key frame, the P frame and the next frame (the last two are still held back)
		assertEquals(4, sink.videoPackets.size());
		assertArrayEquals(avcFrame(true, SPS, PPS, idr).getData(), sink.videoPackets.get(1).toByteArray());
		assertArrayEquals(avcFrame(false, slice).getData(), sink.videoPackets.get(2).toByteArray());
		// The P frame's 3600 ticks / 90000 = 40 ms.
		assertEquals(Long.valueOf(40), sink.videoTimecodes.get(2));
	}

	@Test
	public void frameMissingAFragmentIsDroppedAndTheNextFrameGoesOn() throws Exception
	{
		byte[] slice = nal(0x41, 60);
		List<byte[]> packets = stream(nal(0x65, 20), slice, 0xfffd);
		// Index 2 is the middle FU-A fragment, so the P frame at 3600 cannot be completed.
		packets.remove(2);
		Sink sink = depacketize(packets);

		assertEquals(3, sink.videoPackets.size());
		assertEquals(Long.valueOf(0), sink.videoTimecodes.get(1));
		// The next frame, at 7200 ticks, is 80 ms. The incomplete P frame at 40 ms never appears.
		assertEquals(Long.valueOf(80), sink.videoTimecodes.get(2));
		// Five tag header bytes, a 4-byte length and the 10-byte NAL unit.
		assertEquals(5 + 4 + 10, sink.videoPackets.get(2).size());
	}

	@Test
	public void lengthPrefixWrappingStartCodeNalUnitsIsRewrittenIntoLengthPrefixedNalUnits() throws Exception
	{
		byte[] idr = nal(0x65, 20);
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		// The outer length covers three 4-byte start codes plus the units: 12 + 10 + 4 + 20 = 46.
		wrapped.write(new byte[] {0, 0, 0, (byte)(3 * 4 + SPS.length + PPS.length + idr.length)});
		for (byte[] unit : new byte[][] {SPS, PPS, idr})
		{
			wrapped.write(new byte[] {0, 0, 0, 1});
			wrapped.write(unit);
		}
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(wrapped.toByteArray(), 0, wrapped.size()));
		Sink sink = new Sink();
		packet.write(videoTrack(sink), 0, false);

		// the codec config, then the key frame with each NAL unit's own length
		assertEquals(2, sink.videoPackets.size());
		assertArrayEquals(avcFrame(true, SPS, PPS, idr).getData(), sink.videoPackets.get(1).toByteArray());
	}
}
