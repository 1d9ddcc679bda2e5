/*
 * Maps the playlist chunk indexes of one bitrate stream to store chunk indexes and DVR times.
 * Three sorted maps hold the alignment: items by playlist index, dvrStartToIndex from playlist DVR
 * start time to playlist index, and storeIndexToPlaylist from store index back to playlist index.
 * Lookups take the floor key and extrapolate linearly from that item, so one item stands for a
 * whole contiguous span. addSpan writes all three maps, while addGaps writes alternate items into
 * the first two only. markLastAlignment records where the next alignment continues, and
 * removeAlternatesOnEnd rolls that point back over trailing alternates.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
    /**
     * One alignment point: a playlist index, its store index, its start time on the playlist's DVR
     * timeline, and a delta that is subtracted to turn playlist time into store time. A non-null
     * altEntry marks the item as an alternate rather than real store content.
     */
    public class AlignerItem
    {
        public long playlistIndex;
        public long storeIndex;
        public long dvrStart;

        public long delta;
        public DvrMbrAlternateEntry altEntry;

        public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
        {
            this.playlistIndex = playlistIndex;
            this.storeIndex = storeIndex;
            this.dvrStart = dvrStart;
            this.delta = delta;
            this.altEntry = altEntry;
        }

        @Override
        public String toString()
        {
            if (altEntry == null)
            {
                return String.format(FileChunk.getChars(3233, ""), Long.valueOf(this.playlistIndex), Long.valueOf(this.storeIndex), Long.valueOf(this.dvrStart), Long.valueOf(this.delta));
            }
            return String.format(Base64.copyValueOf("", 105), Long.valueOf(this.playlistIndex), Long.valueOf(this.dvrStart), Long.valueOf(this.delta), this.altEntry);
        }
    }

    private String streamName;
    private IDvrStreamStore store;
    private long bitRate;
    /**
     * Keyed by playlist index; floor lookups here answer which span covers a given playlist index.
     */
    private final TreeMap<Long, AlignerItem> items = new TreeMap<Long, AlignerItem>();
    private final TreeMap<Long, Long> dvrStartToIndex = new TreeMap<Long, Long>();
    private final TreeMap<Long, Long> storeIndexToPlaylist = new TreeMap<Long, Long>();

    private IDvrMbrPlaylistAlignment alignment;
    /**
     * Stop timecode of the store's last recorded entry at the last alignment, used by
     * getDeltaSinceLastAlignment.
     */
    private long lastAlignmentTime = 0L;
    private int lastAlignmentStoreIndex = 0;
    private long nextPlaylistIndex = 0L;
    private long nextPlaylistDvrTime = 0L;
    private DvrChunkSpan lastSpan = null;

    public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
    {
        this.alignment = alignment;
        this.store = store;
        streamName = store.getStreamName();
        this.bitRate = bitRate;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public Collection<AlignerItem> getStoreItems()
    {
        return items.values();
    }

    public Long getBitRate()
    {
        return bitRate;
    }

    public IDvrStreamStore getStore()
    {
        return store;
    }

    public void setLastAlignmentTime(long lastAlignmentTime)
    {
        this.lastAlignmentTime = lastAlignmentTime;
    }

    public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
    {
        items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
        dvrStartToIndex.put(dvrStart, playlistIndex);
        // The reverse map is keyed by the absolute store index, so a negative index is stored
        // under its magnitude.
        storeIndexToPlaylist.put(Math.abs(storeIndex), playlistIndex);
    }

    public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
    {
        items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
        dvrStartToIndex.put(dvrStart, playlistIndex);
    }

    public synchronized void removeItem(AlignerItem item)
    {
        long pe = item.playlistIndex;
        long dvrStart = item.dvrStart;
        long storeIndex = item.storeIndex;

        items.remove(Long.valueOf(pe));
        dvrStartToIndex.remove(Long.valueOf(dvrStart));
        // The reverse map is only touched for non-negative store indexes.
        if (storeIndex >= 0L)
        {
            storeIndexToPlaylist.remove(Long.valueOf(storeIndex));
        }
    }

    /**
     * Drops trailing alternate items and rewinds the next index and time to the earliest one
     * removed. Example: items at 10 (real), 12 and 15 (alternates) remove 15, then 12, leaving the
     * next playlist index at 12.
     */
    public synchronized void removeAlternatesOnEnd()
    {
        while (!items.isEmpty())
        {
            Long key = items.lastKey();
            AlignerItem lastItem = items.get(key);
            if (lastItem != null && lastItem.altEntry != null)
            {
                nextPlaylistDvrTime = lastItem.dvrStart;
                nextPlaylistIndex = lastItem.playlistIndex;
                removeItem(lastItem);
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Uses the floor item, so an index inside a span counts; the result is true only when that
     * covering item is not an alternate.
     */
    public boolean hasEntry(long playlistIndex)
    {
        boolean result = false;
        AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
        if (item != null)
        {
            result = item.altEntry == null;
        }
        return result;
    }

    /**
     * Unlike hasEntry, matches only an item whose key is exactly this playlist index.
     */
    public boolean hasAlternative(long playlistIndex)
    {
        boolean result = false;
        AlignerItem item = items.get(playlistIndex);
        if (item != null)
        {
            result = item.altEntry != null;
        }
        return result;
    }

    /**
     * Finds the item whose DVR start is at or before the given time and reports whether it is real
     * content.
     */
    public boolean hasEntryByTime(long dvrTime)
    {
        boolean result = false;
        Long index = CollectionUtils.floorKey(dvrStartToIndex, dvrTime);
        if (index == null)
        {
            return result;
        }
        Long peLong = dvrStartToIndex.get(index);
        if (peLong == null)
        {
            return result;
        }
        AlignerItem item = items.get(peLong);
        if (item != null)
        {
            result = item.altEntry == null;
        }
        return result;
    }

    public boolean hasAlternativeByTime(long dvrTime)
    {
        boolean result = false;
        Long index = CollectionUtils.floorKey(dvrStartToIndex, dvrTime);
        if (index == null)
        {
            return result;
        }
        Long peLong = dvrStartToIndex.get(index);
        if (peLong == null)
        {
            return result;
        }
        AlignerItem item = items.get(peLong);
        if (item != null)
        {
            result = item.altEntry != null;
        }
        return result;
    }

    /**
     * Offsets from the covering item. Example: an item at playlist 10 with store index 25 maps
     * playlist 13 to 13 - (10 - 25) = 28. With no item at or below, the index is returned
     * unchanged.
     */
    public long getStoreIndex(long playlistIndex)
    {
        Long index = CollectionUtils.floorKey(items, playlistIndex);
        if (index == null)
        {
            return playlistIndex;
        }

        AlignerItem item = items.get(index);
        return playlistIndex - (index - item.storeIndex);
    }

    /**
     * Inverse of getStoreIndex: store 28 floors to 25, which maps to playlist 10, giving 10 + 3 =
     * 13. Returns -1 when no key is at or below the store index.
     */
    public long getPlaylistIndex(long storeIndex)
    {
        Long floorIndex = CollectionUtils.floorKey(storeIndexToPlaylist, storeIndex);
        if (floorIndex == null)
        {
            return -1L;
        }

        Long playlistIndexLong = storeIndexToPlaylist.get(floorIndex);
        if (playlistIndexLong == null)
        {
            return -1L;
        }
        long diff = storeIndex - floorIndex;
        return playlistIndexLong + diff;
    }

    /**
     * Subtracts the delta of the item whose DVR start covers the time: with delta -3000, time 5000
     * becomes 8000. With no covering item, the time is returned unchanged.
     */
    public long getStoreAdjustedTime(long dvrTime)
    {
        Long index = CollectionUtils.floorKey(dvrStartToIndex, dvrTime);
        if (index == null)
        {
            return dvrTime;
        }

        Long peLong = dvrStartToIndex.get(index);
        if (peLong == null)
        {
            return dvrTime;
        }

        AlignerItem item = items.get(peLong);
        long delta = item.delta;

        return dvrTime - delta;
    }

    /**
     * Returns 0 when no item covers the playlist index.
     */
    public long getStoreDelta(long playlistIndex)
    {
        long ret = 0L;
        AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
        if (item == null)
        {
            return ret;
        }

        ret = item.delta;
        return ret;
    }

    /**
     * Converts through the store manifest's DVR time before subtracting the last alignment's stop
     * timecode.
     */
    public long getDeltaSinceLastAlignment(int dvrTime)
    {
        return store.getManifest().getDvrTime(dvrTime) - lastAlignmentTime;
    }

    /**
     * The stored last span is replaced only by a non-null span, so a bitrate whose spans were all
     * skipped keeps any earlier one.
     */
    public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan)
    {
        this.nextPlaylistIndex = nextPlaylistIndex;
        this.nextPlaylistDvrTime = nextPlaylistDvrTime;
        DvrManifestEntry entry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
        if (entry != null)
        {
            lastAlignmentTime = entry.getStopTimecode();
            lastAlignmentStoreIndex = entry.getIndex();
        }
        if (lastSpan != null)
        {
            this.lastSpan = lastSpan;
        }
    }

    /**
     * @return the lastSpan
     */
    public DvrChunkSpan getLastSpan()
    {
        return lastSpan;
    }

    /**
     * Returns -1 when the entry has no items.
     */
    public long getLastPlaylistIndex()
    {
        if (items.isEmpty())
        {
            return -1L;
        }
        else
        {
            return items.lastKey().longValue();
        }
    }

    /**
     * @return the lastAlignmentStoreIndex
     */
    public int getLastAlignmentStoreIndex()
    {
        return lastAlignmentStoreIndex;
    }

    /**
     * @return the nextPlaylistIndex
     */
    public long getNextPlaylistIndex()
    {
        return nextPlaylistIndex;
    }

    public long getNextPlaylistDvrTime()
    {
        return nextPlaylistDvrTime;
    }

    public IDvrConstants.DvrTimeScale getTimeScale()
    {
        return alignment.getTimeScale();
    }

    @Override
    public String toString()
    {
        String ret = FileChunk.getChars(-44, "") + bitRate + FileChunk.getChars(413, "") + streamName + FileChunk.getChars(6, "");
        for (Long key : items.keySet())
        {
            ret += String.format(Base64.copyValueOf("", 153), key, items.get(key));
        }
        return ret;
    }
}
