package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test.MemoryReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaReaderH264Test
{
	public static final byte[] AVCC = {1, 66, 0, 30, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 66, 0, 30, 1, 0, 2, 0x68, (byte)0xCE};
	public static final byte[] ASC = {0x12, 0x10};

	private IOScheduler scheduler;

	// answers the given method names, everything else with null, false or 0
	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> type, final Object... nameValue)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			for (int i = 0; i < nameValue.length; i += 2)
				if (method.getName().equals(nameValue[i]))
					return nameValue[i + 1];
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r.isPrimitive() && r != void.class)
				return r == long.class ? (Object)0L : r == double.class ? (Object)0.0 : r == float.class ? (Object)0f : (Object)0;
			return null;
		});
	}

	@Before
	public void start()
	{
		scheduler = new IOScheduler();
		scheduler.init(2);
	}

	@After
	public void stop()
	{
		scheduler.terminate();
	}

	// the file: video samples at 1000 and 3000, audio frames at 2000; each sample filled with its own byte
	static byte[] file()
	{
		byte[] f = new byte[3700];
		int[][] samples = {{1000, 100, 0x10}, {1100, 200, 0x11}, {3000, 300, 0x12}, {3300, 400, 0x13}, {2000, 50, 0x20}, {2050, 50, 0x21}, {2100, 50, 0x22}};
		for (int[] s : samples)
			Arrays.fill(f, s[0], s[0] + s[1], (byte)s[2]);
		return f;
	}

	// the moov as open() parses it: the tracks with their sample entries and descriptions
	public static QTAtommoov moov(QTAtomtrak video, QTAtomtrak audio)
	{
		QTAtommoov moov = new QTAtommoov(new QTAtom("", 0, 0, 8));
		if (video != null)
		{
			video.getMdiaAtom().getMinfAtom().setMinfType(QTAtommoov.MINFTYPES_VIDEO[0]);
			AVCCData avcc = new AVCCData();
			avcc.setAvccBytes(AVCC);
			video.getMdiaAtom().getMinfAtom().getStblAtom().addDataType("avc1");
			video.getMdiaAtom().getMinfAtom().getStblAtom().addAVCCData(avcc);
			moov.addTrak(video);
		}
		if (audio != null)
		{
			audio.getMdiaAtom().getMinfAtom().setMinfType(QTAtommoov.MINFTYPES_AUDIO[0]);
			ESDSData esds = new ESDSData();
			esds.specData = ASC;
			audio.getMdiaAtom().getMinfAtom().getStblAtom().addDataType("mp4a");
			audio.getMdiaAtom().getMinfAtom().getStblAtom().addESDSData(esds);
			moov.addTrak(audio);
		}
		return moov;
	}

	// a reader as open() leaves it after parsing the moov: the container, a cursor on its tracks, the file stream
	public static <T extends MediaReaderH264> T opened(T reader, QTAtommoov moov, IRandomAccessReader file)
	{
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		container.setMoovAtom(moov);
		reader.container = container;
		reader.cursor = new H264Cursor(moov.getVideoTrack(0), moov.getAudioTrack(0), null, reader.cursorType);
		reader.videoFileStream = file;
		return reader;
	}

	private MediaReaderH264 reader()
	{
		IVHost vhost = stub(IVHost.class, "getIOScheduler", scheduler);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost);
		MediaReaderH264 reader = opened(new MediaReaderH264(), moov(H264CursorTest.video(), H264CursorTest.audio()), new MemoryReader(file()));
		reader.stream = stub(IMediaStream.class, "getStreams", new MediaStreamMap(appInstance), "isReceiveVideo", true, "isReceiveAudio", true);
		return reader;
	}

	private static String describe(AMFPacket p)
	{
		byte[] d = p.getData();
		return p.getType() + "@" + p.getAbsTimecode() + ":" + p.getSize() + ":" + Integer.toHexString(d[0] & 0xff) + "," + d[1] + "," + (d[p.getSize() - 1] & 0xff);
	}

	// the reader's job on an MP4 file: sample bytes read ahead from the file become FLV packets in time order, each track
	// led by its codec config packet; video packets carry the key frame flag and the composition offset
	@Test(timeout = 10000)
	public void turnsSamplesIntoFLVPackets()
	{
		MediaReaderH264 reader = reader();
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(1000);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, new PlaylistCursor(), control, results, new long[8], null);

		List<String> got = new ArrayList<String>();
		for (AMFPacket p : packets)
			got.add(describe(p));
		assertEquals(Arrays.asList("9@0:22:17,0,206", "9@0:105:17,1,16", "8@0:4:af,0,16", "8@0:52:af,1,32", "8@23:52:af,1,33",
				"9@40:205:27,1,17", "8@46:52:af,1,34", "9@80:305:17,1,18", "9@120:405:27,1,19"), got);
		assertTrue(results.isHitEnd());

		byte[] config = new byte[AVCC.length];
		System.arraycopy(packets.get(0).getData(), 5, config, 0, config.length);
		assertArrayEquals(AVCC, config);
		assertArrayEquals(new byte[] {(byte)0xAF, 0, 0x12, 0x10}, Arrays.copyOf(packets.get(2).getData(), 4));
		// composition offset of the first video frame: 80 ms
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 80}, Arrays.copyOf(packets.get(1).getData(), 5));
	}

	// a write without a time limit stops after the first video frame; the next one goes on without repeating the configs
	@Test(timeout = 10000)
	public void continuesWithoutRepeatingCodecConfigs()
	{
		MediaReaderH264 reader = reader();
		PlaylistCursor cursor = new PlaylistCursor();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, new PlaylistWriteControl(), new PlaylistReaderWriteResults(), new long[8], null);
		assertEquals(2, packets.size());

		packets.clear();
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(40);
		reader.writePackets(packets, cursor, control, new PlaylistReaderWriteResults(), new long[8], null);
		List<String> got = new ArrayList<String>();
		for (AMFPacket p : packets)
			got.add(describe(p));
		assertEquals(Arrays.asList("8@0:4:af,0,16", "8@0:52:af,1,32", "8@23:52:af,1,33"), got);
	}

	// the read-ahead runs on an IO thread and shares the file stream with the reader's own reads, which take the
	// stream's lock around each seek and read: a read-ahead of a single block waits for such a read to finish
	@Test(timeout = 10000)
	public void readAheadWaitsForTheReadersOwnRead() throws Exception
	{
		MediaReaderH264 reader = reader();
		reader.readAheadSize = 0;
		byte[] own = new byte[50];
		H264ReadAheadRequest request;
		synchronized (reader.videoFileStream)
		{
			reader.videoFileStream.seek(2000);
			request = reader.tiggerNextReadAhead(null);
			Thread waiter = new Thread(request::waitForComplete);
			waiter.start();
			waiter.join(1000);
			reader.videoFileStream.read(own, 0, own.length);
		}
		assertArrayEquals(Arrays.copyOfRange(file(), 2000, 2050), own);

		request.waitForComplete();
		H264ReadAheadPacket first = request.getReadAheadPacket(H264Cursor.TYPE_VIDEO, 0);
		assertArrayEquals(Arrays.copyOfRange(file(), 1000, 1100), Arrays.copyOfRange(first.getBuffer(), first.getBufferOffet(), first.getBufferOffet() + 100));
	}
}
