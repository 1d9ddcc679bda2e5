/*
 * Builds FLV style input for the HLS packetizer: AVC and AAC config packets, length-prefixed NAL
 * video and raw AAC frames. It fakes the publishing stream with dynamic proxies and reads the
 * resulting chunk back with a minimal MPEG-TS demuxer, PSI section and CRC check, PES timestamp
 * decoder and program table parser. packetizer() resets and then starts the stream before packets
 * are fed, and chunkBytes() joins a finished chunk's blocks into one byte array for demux(). The
 * helpers are public static, so other packetizer tests import them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/*
 * Live HLS: FLV style packets go into the packetizer, whose packet handler cuts chunks on key frames and hands
 * the holders back to the packetizer, which muxes them into MPEG-TS chunks.
 */
public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * Only used as search patterns: avcConfig embeds them, and the key frame PES must contain them
	 * with start codes.
	 */
	public static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x02, (byte)0x80, (byte)0xbf, (byte)0xe5, (byte)0x84};
	public static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	/* ---------------- input: FLV style packets ---------------- */

	public static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	public static AMFPacket avcConfig(long timecode)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed prefix is followed by a one-byte SPS count (298 writes the PPS count), and
		// each parameter set gets a two-byte big-endian length whose high byte is written as 0, so
		// each set must stay under 256 bytes.
		out.write(new byte[]{0x17, 0x00, 0x00, 0x00, 0x00, 0x01, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1}, 0, 11);
		out.write(0);
		out.write(SPS.length);
		out.write(SPS, 0, SPS.length);
		out.write(1);
		out.write(0);
		out.write(PPS.length);
		out.write(PPS, 0, PPS.length);
		return packet(9, timecode, out.toByteArray());
	}

	// one NAL unit of the given type and size, its bytes marked by seed
	public static byte[] nal(int nalType, int size, int seed)
	{
		byte[] nal = new byte[size];
		// The low five bits carry the NAL type as in an H.264 NAL header. The filler lies in
		// 0x10..0xef and is never zero, so no 00 00 01 start code can appear inside a body; for
		// example seed 1 gives nal[1] = 0x12.
		nal[0] = (byte)(0x60 | nalType);
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(0x10 + ((seed + i) % 0xe0));
		return nal;
	}

	public static AMFPacket video(long timecode, boolean key, int cts, byte[] nal)
	{
		// The body is 5 header bytes (frame type, packet type 1, 24-bit composition offset) plus a
		// 4-byte NAL length of which only the low two bytes are set, so a NAL must stay under
		// 65536 bytes; cts 80 is written as 00 00 50.
		byte[] body = new byte[5 + 4 + nal.length];
		body[0] = (byte)(key ? 0x17 : 0x27);
		body[1] = 0x01;
		body[2] = (byte)(cts >> 16);
		body[3] = (byte)(cts >> 8);
		body[4] = (byte)cts;
		body[7] = (byte)(nal.length >> 8);
		body[8] = (byte)nal.length;
		System.arraycopy(nal, 0, body, 9, nal.length);
		return packet(9, timecode, body);
	}

	public static AMFPacket aacConfig(long timecode)
	{
		return packet(8, timecode, new byte[]{(byte)0xaf, 0x00, 0x12, 0x10});	// AAC LC, 44.1 kHz, stereo
	}

	public static byte[] aacRaw(int seed)
	{
		// Each byte is 0x21 + seed + i, so every seed gives a different frame and the audio check
		// can tell the frames' order.
		byte[] raw = new byte[20];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte)(0x21 + seed + i);
		return raw;
	}

	public static AMFPacket aac(long timecode, byte[] raw)
	{
		// A second byte of 0x01 marks a raw frame, where aacConfig uses 0x00.
		byte[] body = new byte[2 + raw.length];
		body[0] = (byte)0xaf;
		body[1] = 0x01;
		System.arraycopy(raw, 0, body, 2, raw.length);
		return packet(8, timecode, body);
	}

	/* ---------------- the publishing stream ---------------- */

	public static Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		// Answers are looked up by method name alone, so all overloads share one answer;
		// unanswered methods return false, 0, "" or null, depending on the return type.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class)
					return Integer.valueOf(0);
				if (rt == long.class)
					return Long.valueOf(0);
				if (rt == String.class)
					return "";
				return null;
			}
		});
	}

	public static IMediaStream stream(int videoCodec, int audioCodec)
	{
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "live");
		Map<String, Object> appInstance = new HashMap<String, Object>();
		appInstance.put("getName", "_definst_");
		appInstance.put("getApplication", proxy(IApplication.class, app));
		Map<String, Object> stream = new HashMap<String, Object>();
		stream.put("getName", "cam");
		// A real MediaStreamMap over a proxy app instance that answers only its name and its
		// application, which is named "live".
		stream.put("getStreams", new MediaStreamMap((IApplicationInstance)proxy(IApplicationInstance.class, appInstance)));
		stream.put("getPublishVideoCodecId", Integer.valueOf(videoCodec));
		stream.put("getPublishAudioCodecId", Integer.valueOf(audioCodec));
		return (IMediaStream)proxy(IMediaStream.class, stream);
	}

	// a packetizer as the server has it after the stream (re)started: its handler writes into it
	static LiveStreamPacketizerCupertino packetizer(IMediaStream stream)
	{
		// A reset followed by a start is the state the packetizer has after a stream (re)start;
		// its packet handler then writes chunks into it.
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.internalResetStream(stream);
		packetizer.internalStartStream(stream);
		return packetizer;
	}

	public static byte[] chunkBytes(LiveStreamPacketizerCupertino packetizer, int index)
	{
		// Finished chunks are looked up as media_<index>.ts; a chunk that has not been closed yet
		// returns null.
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_" + index + ".ts");
		if (chunk == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/* ---------------- output: a small MPEG-TS reader ---------------- */

	static class Unit
	{
		int pid;
		boolean randomAccess;
		/**
		 * -1 means the unit's first packet carried no PCR.
		 */
		long pcr = -1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	static class TS
	{
		List<Unit> units = new ArrayList<Unit>();
		/**
		 * The first and the last continuity counter seen on each PID.
		 */
		Map<Integer, Integer> firstCC = new HashMap<Integer, Integer>();
		Map<Integer, Integer> lastCC = new HashMap<Integer, Integer>();

		List<Unit> of(int pid)
		{
			List<Unit> list = new ArrayList<Unit>();
			for (Unit unit : units)
			{
				if (unit.pid == pid)
					list.add(unit);
			}
			return list;
		}
	}

	// splits 188-byte packets into payload units per PID; checks sync bytes and that continuity counters step by one
	static TS demux(byte[] ts)
	{
		// Every packet must be exactly 188 bytes and start with sync byte 0x47.
		assertEquals(0, ts.length % 188);
		TS result = new TS();
		Map<Integer, Unit> open = new HashMap<Integer, Unit>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos] & 0xff);
			// payload_unit_start_indicator, the 13-bit PID, adaptation_field_control and
			// continuity_counter, from the 4-byte TS header.
			boolean start = (ts[pos+1] & 0x40) != 0;
			int pid = ((ts[pos+1] & 0x1f) << 8) | (ts[pos+2] & 0xff);
			int control = (ts[pos+3] >> 4) & 0x03;
			int cc = ts[pos+3] & 0x0f;
			// Every packet must carry a payload; a packet with only an adaptation field fails
			// here.
			assertTrue((control & 0x01) != 0);
			Integer last = result.lastCC.get(pid);
			// Counters wrap modulo 16, so 15 must be followed by 0.
			if (last != null)
				assertEquals("continuity counter of PID " + pid, (last + 1) & 0x0f, cc);
			else
				result.firstCC.put(pid, cc);
			result.lastCC.put(pid, cc);

			int p = pos + 4;
			boolean randomAccess = false;
			long pcr = -1;
			if ((control & 0x02) != 0)
			{
				int afLen = ts[p] & 0xff;
				if (afLen > 0)
				{
					int flags = ts[p+1] & 0xff;
					// 0x40 is random_access_indicator and 0x10 is PCR_flag. The PCR value is the
					// 33-bit base taken from the first six bytes; the extension is ignored.
					randomAccess = (flags & 0x40) != 0;
					if ((flags & 0x10) != 0)
						pcr = ((ts[p+2] & 0xffL) << 25) | ((ts[p+3] & 0xffL) << 17) | ((ts[p+4] & 0xffL) << 9) | ((ts[p+5] & 0xffL) << 1) | ((ts[p+6] & 0x80) >> 7);
				}
				p += 1 + afLen;
			}
			// A unit starts only on packets with the start flag and keeps that first packet's
			// random access flag and PCR; a continuation packet before any start fails the
			// assertNotNull.
			if (start)
			{
				Unit unit = new Unit();
				unit.pid = pid;
				unit.randomAccess = randomAccess;
				unit.pcr = pcr;
				result.units.add(unit);
				open.put(pid, unit);
			}
			Unit unit = open.get(pid);
			assertNotNull("payload without unit start on PID " + pid, unit);
			unit.data.write(ts, p, pos + 188 - p);
		}
		return result;
	}

	static boolean crcOK(byte[] section, int len)
	{
		// MSB-first CRC-32 with polynomial 0x04c11db7, starting from all ones and with no final
		// XOR. Run over a section including its own CRC, it leaves 0 when the section is intact.
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
		{
			crc ^= (section[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc == 0;
	}

	// the section carried by a PSI unit (after the pointer field), checked by its CRC
	public static byte[] section(Unit unit, int tableId)
	{
		byte[] data = unit.data.toByteArray();
		// Skips the pointer field; the section length is the 12-bit section_length plus the 3
		// bytes before it.
		int start = 1 + (data[0] & 0xff);
		assertEquals(tableId, data[start] & 0xff);
		int len = 3 + (((data[start+1] & 0x0f) << 8) | (data[start+2] & 0xff));
		byte[] section = new byte[len];
		System.arraycopy(data, start, section, 0, len);
		assertTrue(crcOK(section, len));
		return section;
	}

	static long timestamp(byte[] pes, int pos)
	{
		// Joins a 33-bit PTS or DTS from five bytes, masking off the marker bits.
		return ((pes[pos] & 0x0eL) << 29) | ((pes[pos+1] & 0xffL) << 22) | ((pes[pos+2] & 0xfeL) << 14) | ((pes[pos+3] & 0xffL) << 7) | ((pes[pos+4] & 0xfeL) >> 1);
	}

	static int indexOf(byte[] data, byte[] part, int from)
	{
		for (int i = from; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i+j] == part[j])
				j++;
			if (j == part.length)
				return i;
		}
		return -1;
	}

	public static byte[] annexB(byte[] nal)
	{
		// Prefixes a NAL with the 4-byte start code 00 00 00 01.
		byte[] out = new byte[4 + nal.length];
		out[3] = 0x01;
		System.arraycopy(nal, 0, out, 4, nal.length);
		return out;
	}

	// PIDs of the program: [pmt, video, audio, pcr]
	static int[] program(TS ts)
	{
		// The PAT on PID 0 must list program 1, and its PMT PID comes from bytes 10-11.
		byte[] pat = section(ts.of(0).get(0), 0x00);
		assertEquals(1, ((pat[8] & 0xff) << 8) | (pat[9] & 0xff));
		int pmtPid = ((pat[10] & 0x1f) << 8) | (pat[11] & 0xff);
		byte[] pmt = section(ts.of(pmtPid).get(0), 0x02);
		int pcrPid = ((pmt[8] & 0x1f) << 8) | (pmt[9] & 0xff);
		// Elementary stream entries start after program_info and end before the 4 CRC bytes.
		// Stream type 0x1b is H.264 and 0x0f is ADTS AAC; other types are skipped and leave the
		// PID at -1.
		int pos = 12 + (((pmt[10] & 0x0f) << 8) | (pmt[11] & 0xff));
		int videoPid = -1;
		int audioPid = -1;
		while (pos < pmt.length - 4)
		{
			int streamType = pmt[pos] & 0xff;
			int pid = ((pmt[pos+1] & 0x1f) << 8) | (pmt[pos+2] & 0xff);
			if (streamType == 0x1b)
				videoPid = pid;
			else if (streamType == 0x0f)
				audioPid = pid;
			// Each entry is 5 bytes plus its ES info length.
			pos += 5 + (((pmt[pos+3] & 0x0f) << 8) | (pmt[pos+4] & 0xff));
		}
		return new int[]{pmtPid, videoPid, audioPid, pcrPid};
	}

	/* ---------------- tests ---------------- */

	// the HLS job: H.264 + AAC in, a chunk of 188-byte TS packets out with PAT, PMT and PES packets of the fed frames
	@Test
	public void packetsBecomeTransportStreamChunk()
	{
		IMediaStream stream = stream(7, 10);
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		byte[] idr = nal(5, 400, 1);
		byte[] slice = nal(1, 60, 2);
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, aacConfig(0));
		packetizer.internalHandlePacket(stream, video(0, true, 0, idr));
		packetizer.internalHandlePacket(stream, aac(0, aacRaw(0)));
		packetizer.internalHandlePacket(stream, aac(23, aacRaw(1)));
		packetizer.internalHandlePacket(stream, video(40, false, 80, slice));
		packetizer.internalHandlePacket(stream, aac(46, aacRaw(2)));
		// The key frame at 10000 closes chunk 1; the audio at and after 10000 goes into chunk 2,
		// which stays open, so chunk 2 reads as null.
		packetizer.internalHandlePacket(stream, video(10000, true, 0, nal(5, 100, 3)));
		packetizer.internalHandlePacket(stream, aac(10000, aacRaw(3)));
		packetizer.internalHandlePacket(stream, aac(10023, aacRaw(4)));
		packetizer.internalHandlePacket(stream, aac(10046, aacRaw(5)));

		byte[] chunk = chunkBytes(packetizer, 1);
		assertNotNull(chunk);
		assertNull(chunkBytes(packetizer, 2));
		TS ts = demux(chunk);

		// the chunk starts with the PAT and the PMT: H.264 and AAC streams, PCR on the video PID
		assertEquals(0, ts.units.get(0).pid);
		int[] pids = program(ts);
		assertEquals(pids[0], ts.units.get(1).pid);
		assertTrue(pids[1] > 0 && pids[2] > 0 && pids[1] != pids[2]);
		assertEquals(pids[1], pids[3]);

		// video: two access units; the key frame carries AUD, SPS, PPS and the IDR slice, a PCR and the random access flag
		List<Unit> videoUnits = ts.of(pids[1]);
		assertEquals(2, videoUnits.size());
		byte[] keyPes = videoUnits.get(0).data.toByteArray();
		// Stream id 0xe0 is the first video stream; the PCR is 0 because the key frame's timestamp
		// is 0.
		assertEquals(0xe0, keyPes[3] & 0xff);
		assertTrue(videoUnits.get(0).randomAccess);
		assertEquals(0, videoUnits.get(0).pcr);
		int sps = indexOf(keyPes, annexB(SPS), 0);
		int pps = indexOf(keyPes, annexB(PPS), 0);
		int slicePos = indexOf(keyPes, annexB(idr), 0);
		// The SPS and PPS are repeated in front of the key frame's IDR slice, and the slice must
		// end the PES with nothing after it.
		assertTrue(sps > 0 && pps > sps && slicePos > pps);
		assertEquals(keyPes.length, slicePos + 4 + idr.length);

		// the inter frame: PTS = DTS + composition offset, both in 90 kHz
		byte[] interPes = videoUnits.get(1).data.toByteArray();
		assertFalse(videoUnits.get(1).randomAccess);
		// Both PTS_DTS_flags bits must be set. PTS = (40 + 80) × 90 = 10800 and DTS = 40 × 90 =
		// 3600 ticks.
		assertEquals(0xc0, interPes[7] & 0xc0);
		assertEquals((40 + 80) * 90, timestamp(interPes, 9));
		assertEquals(40 * 90, timestamp(interPes, 14));
		assertTrue(indexOf(interPes, annexB(slice), 0) > 0);
		assertEquals(-1, indexOf(interPes, annexB(SPS), 0));

		// audio: the three frames of the chunk (a group) as ADTS frames in one PES packet
		List<Unit> audioUnits = ts.of(pids[2]);
		assertEquals(1, audioUnits.size());
		byte[] audioPes = audioUnits.get(0).data.toByteArray();
		// Stream id 0xc0 is audio; PES_packet_length counts everything after its own 6 header
		// bytes.
		assertEquals(0xc0, audioPes[3] & 0xff);
		assertEquals(audioPes.length - 6, ((audioPes[4] & 0xff) << 8) | (audioPes[5] & 0xff));
		// The payload starts after the 9 fixed header bytes plus PES_header_data_length.
		int frame = 9 + (audioPes[8] & 0xff);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(0xff, audioPes[frame] & 0xff);
			// The 0xf6 mask checks the rest of the 12-bit syncword and that the layer bits are 0.
			assertEquals(0xf0, audioPes[frame+1] & 0xf6);
			int frameLen = ((audioPes[frame+3] & 0x03) << 11) | ((audioPes[frame+4] & 0xff) << 3) | ((audioPes[frame+5] & 0xe0) >> 5);
			// The 13-bit frame length is a 7-byte header with no CRC plus the 20 raw bytes, 27 in
			// all.
			assertEquals(7 + 20, frameLen);
			byte[] raw = new byte[20];
			System.arraycopy(audioPes, frame + 7, raw, 0, 20);
			assertArrayEquals(aacRaw(i), raw);
			frame += frameLen;
		}
		// The three ADTS frames must fill the PES exactly.
		assertEquals(audioPes.length, frame);
	}

	// a chunk whose encryption fails (no key bytes) is left with none of its clear blocks
	@Test
	public void failedEncryptionKeepsNoClearBlocks()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(3);
		chunk.addBlock(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);

		// The key bytes are null, so encryption fails, and the assertion requires the chunk to
		// lose its unencrypted block rather than keep it.
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo("0123", null, "http://localhost/key"));

		assertTrue(chunk.getBlockList().isEmpty());
	}
}
