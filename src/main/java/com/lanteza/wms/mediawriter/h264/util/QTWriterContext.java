/*
 * Holds the shared state for writing one movie file: its tracks, the movie-wide timescale, a stack
 * of start offsets and the bookkeeping used when appending to an existing file. Tracks are created
 * on demand by type and kept both in a map keyed by type and in an insertion-ordered list. Each
 * packet a track reports goes through addPacket, which flushes every track once the context clock
 * has advanced by flushInterval. The temporary file set with setTmpOut receives the tracks'
 * spilled table blocks, so it must be set before any table fills a block. Movie duration is the
 * longest track duration, rescaled to the context timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equal to 2^32, one past the largest value an unsigned 32-bit field can hold.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0X100000000L;

	/**
	 * getWorkBuffer returns this same array on every call, so every caller shares one 64-byte
	 * scratch area.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.copyValueOf("r!`7", 180);
	private int majorBrandVersion = 0;
	/**
	 * getCompatibleBrands returns this array itself, so a change made through it is seen by every
	 * later caller.
	 */
	private String[] compatibleBrands = {FileChunk.getChars(64, ")2-."),Base64.copyValueOf("kw<;", 6),FileChunk.getChars(371, ">`#v") };
	
	/**
	 * The map keeps at most one track per type, while the list keeps every added track in order;
	 * addTrack with an existing type replaces the map entry but leaves both tracks in the list.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();

	/**
	 * Offsets come back in LIFO order; popStartLoc on an empty stack throws EmptyStackException.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	/**
	 * Ticks per second for movie-level times; flushInterval copies it here, so at the default a
	 * flush happens every 90000 ticks (one second), and a later setTimescale does not change that
	 * interval.
	 */
	private long timescale = 90000;
	private long creationTime = 0;
	/**
	 * -1 means the location has not been set.
	 */
	private long mdatLocation = -1;
	/**
	 * -1 until the first packet; addPacket then measures the flush interval from here.
	 */
	private long lastPacketTime = -1;
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * The two append offsets stay -1 until they are loaded; isAppendLoaded needs both.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		// Read once, so a later change to the logger level does not affect this context.
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		// Milliseconds since the Unix epoch; the next step turns them into seconds and adds the
		// epoch offset, for example 1,000,000,000,000 ms gives 1,000,000,000 + 2,082,844,800 =
		// 3,082,844,800.
		creationTime = new Date().getTime();
		// seconds between 1904-01-01 and 1970-01-01
		creationTime = (int)(creationTime / 1000L) + 2082844800L;
	}

	/**
	 * Keeps the largest version seen; since it starts at 0, negative versions are never recorded.
	 */
	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean isAppend)
	{
		this.append = isAppend;
	}
	
	public boolean isAppend()
	{
		return append;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return creationTime;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy of the list, so adding or removing through it does not change the
		// context, though the track objects are shared.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}
	
	/**
	 * Creates and registers a track the first time a type is requested, so getVideoTrack and the
	 * like always return the same object for a type.
	 */
	public QTWriterContextTrack getTrack(int type)
	{
		Integer trackType = new Integer(type);
		QTWriterContextTrack t = tracksByType.get(trackType);
		if (t == null)
		{
			t = new QTWriterContextTrack(this, type);
			tracksByType.put(trackType, t);
			tracks.add(t);
		}
		return t;
	}

	/**
	 * time is in the context timescale; at the default interval a first packet at 1000 sets the
	 * mark, a packet at 91000 is 90000 later, so all tracks write their pending packets as chunks
	 * without closing their tables and the mark moves to 91000.
	 */
	public void addPacket(RandomAccessFile mediaOut, long size, long time)
	{
		if (lastPacketTime < 0)
			lastPacketTime = time;
		if ((time - lastPacketTime) >= flushInterval)
		{
			flush(mediaOut, false);
			lastPacketTime = time;
		}
	}

	public void flush(RandomAccessFile mediaOut)
	{
		flush(mediaOut, true);
	}

	/**
	 * Tracks are flushed in map iteration order, which is also the order their chunks land in
	 * mediaOut; with flushTracks true each track also closes its tables, adding a final duration
	 * entry each time.
	 */
	public void flush(RandomAccessFile mediaOut, boolean flushTracks)
	{
		Collection<QTWriterContextTrack> cltn = tracksByType.values();
		Iterator<QTWriterContextTrack> itr = cltn.iterator();
		while(itr.hasNext())
		{
			QTWriterContextTrack trak = itr.next();
			trak.flush(mediaOut, flushTracks);
		}
	}

	public void pushStartLoc(long loc)
	{
		startLocStack.push(loc);
	}

	public long popStartLoc()
	{
		return startLocStack.pop().longValue();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * A video track holding 180000 at 90000 and an audio track holding 88200 at 44100 both rescale
	 * to 180000, so the result is 180000; with no tracks it is 0.
	 */
	public long getDuration()
	{
		Collection<QTWriterContextTrack> cltn = tracksByType.values();
		Iterator<QTWriterContextTrack> itr = cltn.iterator();
		long duration = 0;
		while(itr.hasNext())
		{
			QTWriterContextTrack trak = itr.next();
			long trakDuration = trak.getDuration(timescale);
			if (trakDuration > duration)
				duration = trakDuration;
		}
		return duration;
	}
	
	/**
	 * Derived from how many track types exist, so with two tracks it returns 3; it names the next
	 * id only when called before that track is added.
	 */
	public int getNextTrackId()
	{
		return tracksByType.size() + 1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are loaded and moov starts before mdat.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset );
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// For example 180000 ticks at 90000 gives 2000 ms; a zero timescale returns 0 instead of
		// dividing by zero.
		if (timescale != 0)
			return appendDuration * 1000L / timescale;
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
