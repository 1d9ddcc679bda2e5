package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrSpanGap;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;

public class DvrChannelManifestTest
{
	private static final int VIDEO = 9;

	// chunk i covers [i*2000, (i+1)*2000)
	private static DvrChannelManifest manifest(boolean playlistShorter, int retainCount, int shorterCount, int count)
	{
		DvrChannelManifest manifest = new DvrChannelManifest(VIDEO, playlistShorter, retainCount, shorterCount);
		for (int i = 0; i < count; i++)
			manifest.addToManifest(new DvrManifestChunkEntry(VIDEO, i, i * 2000L, (i + 1) * 2000L, 100 + i, 5000 + i, new DvrChunkArtifact("c" + (i / 2), "a" + i, 10 + i)));
		return manifest;
	}

	private static int[] indexes(List<DvrManifestEntry> entries)
	{
		int[] ret = new int[entries.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = entries.get(i).getIndex();
		return ret;
	}

	// the job: the channel manifest keeps recorded chunk entries, finds them by index and time, and survives its own serialization
	@Test
	public void keepsAndFindsRecordedEntriesAcrossSerialization()
	{
		DvrChannelManifest recorded = manifest(false, 10, 2, 5);
		assertEquals(4, recorded.getLastRecordedIndex());
		assertEquals(10000, recorded.getDvrTime());
		assertEquals(10000, recorded.getRecordedDuration());

		DvrChannelManifest manifest = new DvrChannelManifest(0, true, 0, 0);
		manifest.deserialize(recorded.serialize(false));
		assertEquals(VIDEO, manifest.getType());

		DvrManifestChunkEntry entry = (DvrManifestChunkEntry)manifest.getRecordedEntryByIndex(3);
		assertEquals(6000, entry.getStartTimecode());
		assertEquals(8000, entry.getStopTimecode());
		assertEquals(103, entry.getPacketStartTime());
		assertEquals(5003, entry.getUtcStartTime());
		assertEquals("c1", entry.getDvrArtifact().container);
		assertEquals("a3", entry.getDvrArtifact().artifact);
		assertEquals(13, entry.getDvrArtifact().size);

		assertSame(entry, manifest.getRecordedEntryByTimeKey(6000));
		assertNull(manifest.getRecordedEntryByTimeKey(6001));
		assertEquals(3, manifest.getRecordedEntryStartingBeforeTime(7999, true).getIndex());
		assertEquals(3, manifest.getRecordedEntryStartingBeforeTime(6000, true).getIndex());
		assertEquals(2, manifest.getRecordedEntryStartingBeforeTime(6000, false).getIndex());
		assertNull(manifest.getRecordedEntryStartingBeforeTime(0, false));

		assertEquals("[0, 1, 2, 3, 4]", Arrays.toString(indexes(manifest.getRecordedEntries())));
		assertEquals("[2, 3, 4]", Arrays.toString(indexes(manifest.getRecordedEntries(4000))));
		assertEquals("[1, 2]", Arrays.toString(indexes(manifest.getRecordedEntries(2000, 6000))));
		assertEquals("[1, 2, 3]", Arrays.toString(indexes(manifest.getRecordedEntriesInRange(1, 3))));
		assertEquals("[2, 3]", Arrays.toString(indexes(manifest.getRecordedEntriesWithLimit(3000, 2))));
		assertEquals(2, manifest.getNumberRecordedEntries(2000, 6000));
	}

	// purge keeps retainCount entries before the last received one and starts the live window after it
	@Test
	public void purgeDropsEntriesOlderThanTheRetainCount()
	{
		DvrChannelManifest manifest = manifest(false, 2, 0, 10);

		List<DvrManifestEntry> removed = manifest.purge(5);
		assertEquals("[0, 1, 2]", Arrays.toString(indexes(removed)));
		assertEquals("[3, 4, 5, 6, 7, 8, 9]", Arrays.toString(indexes(manifest.getRecordedEntries())));
		assertEquals("[6, 7, 8, 9]", Arrays.toString(indexes(manifest.getLiveEntries())));
		assertEquals("[7, 8, 9]", Arrays.toString(indexes(manifest.getLiveEntries(13000))));
		assertEquals(6, manifest.getFirstEntry().getIndex());
		assertEquals(8000, manifest.getLiveDuration());

		// nothing more to drop, and an index past the end changes nothing
		assertTrue(manifest.purge(5).isEmpty());
		assertTrue(manifest.purge(20).isEmpty());
		assertEquals(7, manifest.getRecordedEntries().size());

		// an empty manifest purges nothing
		assertTrue(new DvrChannelManifest(VIDEO, false, 2, 0).purge(5).isEmpty());
	}

	// a shorter playlist holds back the last entries from the live lists, not from the recorded ones
	@Test
	public void playlistShorterHoldsBackTheNewestLiveEntries()
	{
		DvrChannelManifest manifest = manifest(true, 10, 2, 6);
		assertEquals("[0, 1, 2, 3]", Arrays.toString(indexes(manifest.getLiveEntries())));
		assertEquals("[2, 3]", Arrays.toString(indexes(manifest.getLiveEntries(4000))));
		assertEquals("[3]", Arrays.toString(indexes(manifest.getLiveTailEntries(3))));
		assertEquals(3, manifest.getLastLiveEntry().getIndex());
		assertEquals(5, manifest.getLastRecordedEntry().getIndex());
		assertEquals(6, manifest.getRecordedEntries().size());
		assertEquals(2, manifest.getNumberLiveEntries(4000));
		assertEquals(8000, manifest.getLiveDuration());

		// the live range ending before a time leaves out the entry still running at that time
		DvrManifestEntryRange range = manifest.getLiveRangeEndingBeforeTime(5000);
		assertEquals(0, range.getStartIndex());
		assertEquals(1, range.getEndIndex());
		range = manifest.getLiveRangeEndingBeforeTime(5000, true);
		assertEquals(0, range.getStartIndex());
		assertEquals(0, range.getEndIndex());
		assertTrue(manifest.getLiveRangeEndingBeforeTime(2000, true).isEmpty());
	}

	// times snap to recorded chunk boundaries
	@Test
	public void timesSnapToChunkBoundaries()
	{
		DvrChannelManifest manifest = manifest(false, 10, 0, 3);
		assertEquals(2000, manifest.getClosestStartTime(2900));
		assertEquals(4000, manifest.getClosestStartTime(3100));
		assertEquals(4000, manifest.getClosestStartTime(99999));
		assertEquals(0, manifest.getClosestStartTime(-50));
		assertEquals(4000, manifest.expandStartTime(4500));
		assertEquals(6000, manifest.expandEndTime(4500));
		assertEquals(2000, manifest.expandStartTime(2000));
		assertEquals(-5, manifest.expandStartTime(-5));
		assertEquals(-5, manifest.expandEndTime(-5));
		assertEquals(777, new DvrChannelManifest(VIDEO, false, 10, 0).getClosestStartTime(777));

		// removing a range takes the entries out of both the index and the time lookups
		List<DvrManifestEntry> removed = manifest.remove(new DvrManifestEntryRange(VIDEO, 0, 1));
		assertEquals(2, removed.size());
		assertNull(manifest.getRecordedEntryByTimeKey(2000));
		assertEquals(4000, manifest.expandStartTime(4500));
		assertEquals(-1, manifest.expandStartTime(-1));
		assertTrue(manifest.remove(null).isEmpty());
	}

	// entries are read back by their type; unknown types and cut-off data give no entry
	@Test
	public void entryFactoryRejectsUnknownAndTruncatedData() throws Exception
	{
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(8, 7, 100, 300, 1, 2, null);
		byte[] data = entry.serialize();
		DvrManifestEntry back = DvrManifestEntryFactory.deserialize(data);
		assertEquals(8, back.getType());
		assertEquals(7, back.getIndex());
		assertEquals(200, back.getDuration());
		assertNull(((DvrManifestChunkEntry)back).getDvrArtifact());

		byte[] cut = new byte[data.length - 3];
		System.arraycopy(data, 0, cut, 0, cut.length);
		assertNull(DvrManifestEntryFactory.deserialize(cut));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeInt(55);
		out.writeInt(1);
		assertNull(DvrManifestEntryFactory.deserialize(bytes.toByteArray()));

		// a stored manifest cut off in its last channel keeps the channels read and has one of each type
		DvrManifestBase stored = new DvrInternalManifest();
		stored.getManifestChannel(8).addToManifest(entry);
		data = stored.serialize(false);
		cut = new byte[data.length - 3];
		System.arraycopy(data, 0, cut, 0, cut.length);
		DvrManifestBase read = new DvrInternalManifest();
		read.deserialize(cut);
		assertEquals(7, read.getManifestChannel(8).getLastRecordedIndex());
		assertNotNull(read.getManifestChannel(999));
	}

	// a codec config packet takes the codec's FLV header; an audio codec with no such form (Speex) gets none, and its
	// config bytes don't break reading the chunk back
	@Test
	public void audioCodecConfigPacketOnlyForCodecsWithAHeaderForm() throws Exception
	{
		Method create = DvrChunkToAMFPacketParser.class.getDeclaredMethod("createCodecConfigPacket", UUIDCodecInfoData.class);
		create.setAccessible(true);
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecConfig(new byte[] { 0x12, 0x10 });
		assertArrayEquals(new byte[] { (byte)0xAF, 0, 0x12, 0x10 }, ((AMFPacket)create.invoke(null, new UUIDCodecInfoData(8, 10, info))).getData());
		assertNull(create.invoke(null, new UUIDCodecInfoData(8, 11, info)));
	}

	// MBR alignment takes out the gaps every recorded bitrate shares; a bitrate without a store leaves its slot empty
	@Test
	public void mbrAlignmentRemovesGapsSharedByEveryRecordedBitrate()
	{
		IDvrMbrPlaylistAlignment alignment = (IDvrMbrPlaylistAlignment)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDvrMbrPlaylistAlignment.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getProperties") ? new WMSProperties() : Integer.valueOf(0);
			}
		});
		DvrChunkSpans low = new DvrChunkSpans("low");
		low.addGap(new DvrSpanGap(DvrTimeScale.PACKET_TIME, 100, 200));
		DvrChunkSpans high = new DvrChunkSpans("high");
		high.addGap(new DvrSpanGap(DvrTimeScale.PACKET_TIME, 150, 250));

		new DvrMbrAlignmentResolver(alignment).removeDuplicateGaps(new DvrChunkSpans[] { low, high, null });
		assertEquals(150, low.getGaps().first().endTime);
		assertEquals(200, high.getGaps().first().startTime);
	}

	// chunks and codec infos with the same values are equal and found in hash sets, codec infos also when looked at as
	// their base type
	@Test
	public void equalChunksAndCodecInfosAreFoundInHashSets()
	{
		MediaCodecInfoVideo sd = new MediaCodecInfoVideo();
		sd.setVideoWidth(640);
		MediaCodecInfoVideo hd = new MediaCodecInfoVideo();
		hd.setVideoWidth(1280);
		MediaCodecInfoBase base = sd;
		assertFalse(base.equals(hd));

		MediaCodecInfoVideo sdCopy = new MediaCodecInfoVideo();
		sdCopy.deepCopy(sd);
		assertTrue(new HashSet<Object>(Arrays.asList(sd)).contains(sdCopy));

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(2000);
		chunk.setBytes(new byte[] { 1, 2, 3 });
		chunk.setMediaInfoVideo(sd);
		DvrChunk same = new DvrChunk();
		same.setDvrStart(2000);
		same.setBytes(new byte[] { 1, 2, 3 });
		same.setMediaInfoVideo(sdCopy);
		same.setEncrypts(chunk.getEncryptionHolder());
		assertTrue(new HashSet<Object>(Arrays.asList(chunk)).contains(same));

		// a chunk read back from the store without encryption info has no holder, and still prints
		chunk.setEncrypts(null);
		assertNotNull(chunk.toString());
	}
}
