/*
 * Indexes one media file, or the renditions of a playlist, as a list of items and serves per-item
 * data from that index: a bootstrap atom of segment and fragment tables, a playlist text covering
 * every item, and chunks looked up by bitrate and timecode. init builds the items. A playlist
 * gives one item per qualifying rendition, kept both in `order` and in `items` keyed by its
 * bitrate string. Any other content type gives a single item, kept only in `order`. Both
 * collections are guarded by the `items` monitor, and bulk operations work on a snapshot taken by
 * copyOrder. Bitrate lookups use the lone item when exactly one exists and the map otherwise.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Per-stream index that extends HTTPStreamerSanJoseIndexBase, whose fields (appInstance, stream,
 * streamName, streamExt, playStart, playDuration, httpStreamerSession) it reads and sets.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Items keyed by the decimal string of their total rendition bitrate, for example "800000".
	 * Only indexPlaylist fills it, and its monitor also guards `order`.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order, which sets item numbering in the playlist text and decides
	 * the single-item shortcut when its size is 1.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
		super();
	}
	
	/**
	 * Runs the base init first so appInstance, streamName and the play range are available, then
	 * attaches a disconnected stream and builds the item list from the content type.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String appContext, String fileName, String fileExt, long playStart, long playDuration)
    {
		super.init(httpStreamerAppContext, httpStreamerSession, appContext, fileName, fileExt, playStart, playDuration);
		
		// setup the stream initially
    	MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream with fresh properties carries this session's name and extension,
		// with no live source behind it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(fileExt, null, fileName, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
        // Content type 2 is indexed as a playlist of renditions, and anything else is indexed as
        // one item named file name plus extension.
        if (appInstance.getMediaReaderContentType(fileName) == 2)    	
    	{
    		indexPlaylist();
    	}
    	else
    	{
    		// The single item is added only to `order`, never to `items`. Later lookups rely on
    		// the `order.size() == 1` shortcut to find it, and bitrateStrToStreamName returns null
    		// for it.
    		HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = new HTTPStreamerSanJoseIndexItem(this);
    		httpStreamerSanJoseIndexItem.setStreamName(fileName+fileExt);
    		httpStreamerSanJoseIndexItem.setPlayStart(getPlayStart());
    		httpStreamerSanJoseIndexItem.setPlayDuration(getPlayDuration());
    		synchronized(items)
    		{
    			order.add(httpStreamerSanJoseIndexItem);
    		}
    	}
    }
	
    /**
     * Stream names exactly as stored on each item, in `order` sequence, with no adjustment.
     */
    public List<String> getStreamNamesRaw()
    {
    	List<String> list = new ArrayList<String>();
    	for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : copyOrder())
    	{
    		list.add(httpStreamerSanJoseIndexItem.getStreamName());
    	}
    	return list;
    }
    
    /**
     * Passes each stored name through adjustStreamName and silently drops any that come back null,
     * so the list can be shorter than `order`.
     */
    public List<String> getStreamNames()
    {
    	List<String> list = new ArrayList<String>();
    	for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : copyOrder())
    	{
    		String streamName = adjustStreamName(httpStreamerSanJoseIndexItem.getStreamName());
    		if (streamName != null)
    			list.add(streamName);
    	}
    	return list;
    }

    /**
     * One bitrate per item in `order` sequence, boxed as Long, whether or not a bitrate was ever
     * set on it.
     */
    public List<Long> getBitrates()
    {
    	List<Long> list = new ArrayList<Long>();
    	for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : copyOrder())
    	{
    		list.add(new Long(httpStreamerSanJoseIndexItem.getBitrate()));
    	}
    	return list;
    }

    /**
     * Looks the string up only in `items`, so a plain-file index or an unknown bitrate gives null.
     * The map read is locked, but adjustStreamName runs after the lock is released.
     */
    public String bitrateStrToStreamName(String bitrateStr)
    {
    	String streamName = null;
    	HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = null;
    	
    	synchronized(items)
    	{
   			httpStreamerSanJoseIndexItem = items.get(bitrateStr);
    	}
    	
   		if (httpStreamerSanJoseIndexItem != null)
   			streamName = adjustStreamName(httpStreamerSanJoseIndexItem.getStreamName());
    	
    	return streamName;
    }
    
    /**
     * Creates one item per eligible rendition of the first segment of the parsed media list. A
     * null list, a missing first segment or an empty rendition list each log a warning and add
     * nothing.
     */
    public void indexPlaylist()
    {
		// The parts are joined with empty separators, so they run together, and the result is used
		// only to identify the stream in log messages.
		String streamInfo = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
	   			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(49 - -16, "")+streamInfo+FileChunk.getChars(15 * 47, ""));
	   			return;
			}
			
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
	   			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", 16 - 6)+streamInfo+FileChunk.getChars(41 - 51, ""));
	   			return;
			}
			 
			List<MediaListRendition> renditions = firstSegment.getRenditions();
			
			// Stops before the loop when there are no renditions, so the index stays empty and
			// later lookups return null.
			if (renditions.size() <= 0)
			{
	   			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(12 + 66, "")+streamInfo+FileChunk.getChars(76 + 114, ""));
	   			return;
			}
			
			for(MediaListRendition rendition: renditions)
			{
				// only renditions of type 9 that are not audio only are indexed
				if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
					continue;
				
				// The rendition name becomes the item's stream name, and its total bitrate becomes
				// both the item bitrate and the map key.
				String renditionStreamName = rendition.getName();
				long renditionBitrate = rendition.getBitrateTotal();
				
				HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = new HTTPStreamerSanJoseIndexItem(this);
				httpStreamerSanJoseIndexItem.setStreamName(renditionStreamName);
				httpStreamerSanJoseIndexItem.setBitrate(renditionBitrate);
				// Rendition items are marked to resolve play aliases, which the plain-file item
				// from init does not set.
				httpStreamerSanJoseIndexItem.setResolvePlayAlias(true);
				httpStreamerSanJoseIndexItem.setPlayStart(getPlayStart());
				httpStreamerSanJoseIndexItem.setPlayDuration(getPlayDuration());
				synchronized(items)
				{
					// Two renditions with the same total bitrate share one key, so the later one
					// replaces the earlier in the map while both stay in `order`.
					items.put(renditionBitrate+"", httpStreamerSanJoseIndexItem);
					order.add(httpStreamerSanJoseIndexItem);
				}
			}
		} 
		catch (Exception e) 
		{
   			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 5 - 27)+streamInfo+Base64.copyValueOf("", 37 - -51)+e.toString());
		}
    }

    /**
     * Indexes every item from a snapshot. A failure on one item is logged with its
     * context-prefixed name, and the loop goes on to the next.
     */
    public void indexFile(IHTTPStreamerSession httpSession)
    {
		for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : copyOrder())
		{
			String streamName = appInstance.getContextStr()+""+httpStreamerSanJoseIndexItem.getStreamName();
			try
			{
				httpStreamerSanJoseIndexItem.indexFile(httpSession);
			}
			catch(Exception e)
			{
		   		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 94 + 5)+streamName+FileChunk.getChars(4 - -40, "")+e.toString());
			}
		}
    }
    
    /**
     * Copies `order` under the lock so callers can iterate and call into items without holding the
     * monitor, even while other threads add items.
     */
    private final List<HTTPStreamerSanJoseIndexItem> copyOrder()
    {
    	List<HTTPStreamerSanJoseIndexItem> list = new ArrayList<HTTPStreamerSanJoseIndexItem>();
    	synchronized(items)
    	{
    		list.addAll(order);
    	}
    	return list;
    }
    
    /**
     * Closes every item from a snapshot and logs each failure separately, so one item failing does
     * not stop the others from closing.
     */
    public void close()
    {
		for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : copyOrder())
		{
			String streamName = appInstance.getContextStr()+""+httpStreamerSanJoseIndexItem.getStreamName();
			try
			{
				httpStreamerSanJoseIndexItem.close();
			}
			catch(Exception e)
			{
		   		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 91 + 48)+streamName+FileChunk.getChars(47 * 5, "")+e.toString());
			}
		}
    }

    /**
     * Opens every item from a snapshot, and like close it logs each failure and continues.
     */
    public void open()
    {
		for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : copyOrder())
		{
			String streamName = appInstance.getContextStr()+""+httpStreamerSanJoseIndexItem.getStreamName();
			try
			{
				httpStreamerSanJoseIndexItem.open();
			}
			catch(Exception e)
			{
		   		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 3 * 53)+streamName+FileChunk.getChars(441 / 71, "")+e.toString());
			}
		}
    }
    
    /**
     * Picks the item the same way getChunk does. With exactly one item the bitrate string is
     * ignored. With several, a null string or a key that is not in the map gives null.
     */
    public byte[] getABSTData(String bitrateStr)
    {
    	init();
    	
    	byte[] data = null;
    	HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = null;
    	
    	synchronized(items)
    	{
        	if (order.size() == 1)
        	{
        		httpStreamerSanJoseIndexItem = order.get(0);
        	}
        	else if (bitrateStr != null && order.size() > 1)
        	{
       			httpStreamerSanJoseIndexItem = items.get(bitrateStr);
        	}
    	}

    	if (httpStreamerSanJoseIndexItem != null)
    		data = getABSTData(httpStreamerSanJoseIndexItem);
    	
    	return data;
    }
    
    /**
     * Serialises the item's index into a bootstrap atom that holds one segment run table and one
     * fragment run table, each with one entry per index record. Returns null for a null item, an
     * empty index or any exception.
     */
    public byte[] getABSTData(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem)
    {
    	init();
    	
    	byte[] data = null;
		if (httpStreamerSanJoseIndexItem == null)
			return null;
		
		SanJoseRandomAccessBuffer buff = null;
		
    	try
    	{
    		int indexItemCount = httpStreamerSanJoseIndexItem.getIndexCount();
    		// A bootstrap is only produced once the item has at least one index record. This also
    		// keeps the last-record lookup below in range.
    		if (indexItemCount <= 0)
    			return null;
    		
    		int abstVersion = 1;
    		int abstFlags = 0x00;
    		// With the flags fixed at zero, update and live are false and the profile is 0, so the
    		// profile byte written later is 0.
    		boolean abstUpdate = (abstFlags & 0x02) != 0;
    		boolean abstLive = (abstFlags & 0x04) != 0;
    		long abstProfile = (abstFlags >> 6) & 0x03;
    		String abstMediaProperties = "";
    		int abstEventCount = 0;
    		String abstTrackId = "";
    		long abstTimescale = 1000;
    		// The current media time is the stop timecode of the last index record, in the
    		// 1000-units-per-second timescale declared below.
    		long abstCurrentTime = indexItemCount > 0 ? httpStreamerSanJoseIndexItem.getIndexItem(indexItemCount-1).getStopTimecode() : 0;
    		long abstTrialTime = 0;
    		String abstQualityModifiers = "";
    		String abstDrmData  = "";
    		String abstMetaData = "";
    		int abstFragmentRunTableCount = 1;
    		String abstFragmentQualityModifiers = "";
    		
    		// Each segment run entry is two 32-bit fields, 8 bytes, and there is one entry.
    		int abstFragmentRunTableSize = 8*abstFragmentRunTableCount;
    		
    		// This running size is only the initial capacity of the buffer. The real atom sizes
    		// are written from file positions after the content is in place.
    		int abstSize = 8; // atom size
    		abstSize += 4; // atom name
    		abstSize += 4; // version and flags
    		abstSize += 1; // profile, live, update, etc.
    		abstSize += 4; // timescale
    		abstSize += 8; // current media time
    		abstSize += 8; // trial time

    		abstSize += SanJoseUtilities.getABSTStringLength(abstMediaProperties);
    		abstSize += 1;
    		abstSize += 1;
    		abstSize += 1;

    		abstSize += SanJoseUtilities.getABSTStringLength(abstTrackId)+SanJoseUtilities.getABSTStringLength(abstQualityModifiers)+SanJoseUtilities.getABSTStringLength(abstDrmData);
    		abstSize += 1; // segment run table count
    		abstSize += 8; // segment run table atom size and type
    		abstSize += 4; // segment run table version and flags
    		abstSize += 1; // quality entry count
    		abstSize += SanJoseUtilities.getABSTStringLength(abstMetaData);
    		
    		abstSize += 4; // segment run entry count
    		abstSize += abstFragmentRunTableSize; // segment run entries
    		
    		abstSize++; // fragment run table count
    		
    		abstSize += 8; // fragment run table atom size and type
    		abstSize += 4; // fragment run table version and flags
    		abstSize += 4; // time scale
    		abstSize += 1; // quality entry count
    		abstSize += SanJoseUtilities.getABSTStringLength(abstFragmentQualityModifiers);
    		
    		abstSize += 4; // fragment count
    		
    		// Each fragment run entry takes 16 bytes (32-bit first fragment, 64-bit start
    		// timestamp, 32-bit duration), which the initial size reserves on top of the fixed
    		// header.
    		buff = new SanJoseRandomAccessBuffer(abstSize+(indexItemCount*16));
    		
    		byte[] intBuffer = new byte[4];
    		byte[] longBuffer = new byte[8];
    		
    		// Remembers where the outer size field starts, so its four placeholder bytes can be
    		// overwritten once the whole atom is written.
    		long abstAtomSizeOffset = buff.getFilePointer();
    		buff.write(intBuffer);	// atom size ( 32-bit )
    		buff.write(FileChunk.getChars(71 - 49, "").getBytes());	// atom type ( 32-bit )
    		// version ( 8-bit )
    		BufferUtils.longToByteArray(abstVersion, intBuffer, 0, 1);
    		buff.write(intBuffer, 0, 1);
    		// flags ( 24-bit )
    		BufferUtils.longToByteArray(abstFlags, intBuffer, 0, 3);
    		buff.write(intBuffer, 0, 3);
    		
    		// bootstrap info version ( 32-bit )
    		BufferUtils.intToByteArray(1, intBuffer, 0, 4);
    		buff.write(intBuffer);
    		// Packs profile into the top two bits, update into 0x20 and live into 0x01. With all
    		// of them zero or false here, the byte is 0.
    		int abstByte = ( (int)abstProfile << 6 ) + ( abstUpdate ? 0x20 : 0 ) + ( abstLive ? 0x01 : 0 );
    		BufferUtils.intToByteArray(abstByte, intBuffer, 0, 1);	// profile, live, update, reserved
    		buff.write(intBuffer, 0, 1);
    		BufferUtils.longToByteArray(abstTimescale, longBuffer, 0, 4);	// time scale ( in units per second )
    		buff.write(longBuffer, 0, 4);
    		BufferUtils.longToByteArray(abstCurrentTime, longBuffer, 0, 8);	// current media time ( stop time of the last fragment )
    		buff.write(longBuffer);
    		BufferUtils.longToByteArray(abstTrialTime, longBuffer, 0, 8);	// trial time
    		buff.write(longBuffer);
    		// Each string field is its bytes followed by a zero terminator. Since every string
    		// here is empty, each field is a single 0 byte.
    		buff.write(abstMediaProperties.getBytes());
    		buff.write(0);
    		//  server entry table count
    		buff.write(1);
    		buff.write(abstEventCount);
    		//  quality entry table count
    		buff.write(1);
    		buff.write(abstTrackId.getBytes());
    		buff.write(0);
    		buff.write(abstQualityModifiers.getBytes());
    		buff.write(0);
    		buff.write(abstDrmData.getBytes());
    		buff.write(0);
    		//  segment run table count
    		buff.write(1);
    		
    		// The segment run table is a nested atom with its own size placeholder, which is
    		// filled in once its entries are written.
    		long segmentRunTableAtomSizeOffset = buff.getFilePointer();
    		buff.write(intBuffer); // segment run table atom size
    		buff.write(Base64.copyValueOf("", 44 - -48).getBytes()); // segment run table atom type
    		// segment run table version ( 8-bit )
    		BufferUtils.longToByteArray(1, intBuffer, 0, 1);
    		buff.write(intBuffer, 0, 1);
    		// segment run table flags ( 24-bit )
    		BufferUtils.longToByteArray(0, intBuffer, 0, 3);
    		buff.write(intBuffer, 0, 3);
    		buff.write(1);	// quality entry count
    		buff.write(abstMetaData.getBytes());
    		buff.write(0);
	    	// segment run entry count
    		BufferUtils.longToByteArray(abstFragmentRunTableCount, longBuffer, 0, 4);
    		buff.write(longBuffer, 0, 4);
    		
    		// first fragment
    		int abstFirstFragment = 1;
    		// Writes one run starting at fragment 1 and covering every index record. For 30
    		// records the entry is (1, 30).
    		for(int fd = 0; fd < abstFragmentRunTableCount; fd++)
    		{
	    		BufferUtils.longToByteArray(abstFirstFragment++, longBuffer, 0, 4);
	    		buff.write(longBuffer, 0, 4);
	    		BufferUtils.longToByteArray(indexItemCount, longBuffer, 0, 4);
	    		buff.write(longBuffer, 0, 4);
    		}
    		
    		// The inner segment table is closed first, before anything of the fragment table is
    		// written, so its size ends at its own last entry.
    		buff.writeAtomSize(segmentRunTableAtomSizeOffset);
    		
    		// fragment run table count
    		buff.write(1);
    		
    		// The fragment run table is another nested atom whose size placeholder is filled in
    		// after its entries.
    		long fragmentRunTableAtomSizeOffset = buff.getFilePointer();
    		buff.write(intBuffer); // fragment run table atom size

    		buff.write(Base64.copyValueOf("", -57 - 31).getBytes());
    		
    		// fragment run table version ( 8-bit )
    		BufferUtils.longToByteArray(1, intBuffer, 0, 1);
    		buff.write(intBuffer, 0, 1);
    		// fragment run table flags ( 24-bit )
    		BufferUtils.longToByteArray(0, intBuffer, 0, 3);
    		buff.write(intBuffer, 0, 3);
    		
    		BufferUtils.longToByteArray(abstTimescale, intBuffer, 0, 4);	// time scale ( in units per second )
    		buff.write(intBuffer, 0, 4);
    		buff.write(1);	// quality entry count
    		buff.write(abstFragmentQualityModifiers.getBytes());
    		buff.write(0);
    		
    		// fragment duration table entry count
    		BufferUtils.longToByteArray(indexItemCount, intBuffer, 0, 4);
    		buff.write(intBuffer);
    		// Fragment numbers are 1-based. For example, a record starting at 0 and stopping at
    		// 4000 becomes the entry (1, 0, 4000).
    		for(int x = 0; x < indexItemCount; x++)
    		{
    			long firstFragment = x+1;
				IHTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem2 = httpStreamerSanJoseIndexItem.getIndexItem(x);
    			long firstFragmentTimestamp = httpStreamerSanJoseIndexItem2.getStartTimecode();
    			long firstFragmentDuration= httpStreamerSanJoseIndexItem2.getStopTimecode()-httpStreamerSanJoseIndexItem2.getStartTimecode();

    			BufferUtils.longToByteArray(firstFragment, intBuffer, 0, 4);	// first fragment in this group
    			buff.write(intBuffer);
    			BufferUtils.longToByteArray(firstFragmentTimestamp, longBuffer, 0, 8);	// 64-bit ( start timestamp of the fragment ) 
    			buff.write(longBuffer);
    			BufferUtils.longToByteArray(firstFragmentDuration, intBuffer, 0, 4);	// 32-bit ( duration of the fragment )  
    			buff.write(intBuffer);
    		}    		
    		
    		// Inner atoms are sized before the outer one, so the outer size counts their finished
    		// bytes and is correct only if written last.
    		buff.writeAtomSize(fragmentRunTableAtomSizeOffset);
    		
    		buff.writeAtomSize(abstAtomSizeOffset);
    		
    		buff.close();
    		
    		data = buff.toArray();
    	}
    	catch(Exception e)
    	{
        	// On failure the stack trace is printed and null is returned, since `data` is only set
        	// after the buffer is converted.
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(3 * 13, "")+e.toString());
        	e.printStackTrace();
    	}
    	
    	return data;
    }
    
    /**
     * Builds a text document that describes the stream as a whole (largest dimensions, duration,
     * mime type) and then each item with its bitrate, bootstrap reference, size, play parameters
     * and metadata. It works from one snapshot of `order`.
     */
    public String getPlaylistStr()
    {
    	init();
    	
        StringBuffer sb = new StringBuffer();
    	
        int width = -1;
        int height = -1;
    	long duration = -1;
    	String mimeType = null;
    	List<HTTPStreamerSanJoseIndexItem> itemList = copyOrder();
    	for(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem : itemList)
    	{
    		int itemWidth = httpStreamerSanJoseIndexItem.getWidth();
    		int itemHeight = httpStreamerSanJoseIndexItem.getHeight();
    		// Replaces the current dimensions only when both width and height are larger, so for
    		// items 640x360 then 1280x720 the result is 1280x720.
    		if (itemHeight > 0 && itemWidth > 0 && (itemWidth > width && itemHeight > height))
    		{
    			width = itemWidth;
    			height = itemHeight;
    		}
    		
    		// Takes the first item's trimmed duration and moves on to later items only while the
    		// value is still negative.
    		if (duration < 0)
    		{
    			duration = httpStreamerSanJoseIndexItem.getTrimmedDuration();
    		}
    		
    		// Uses the first non-null mime type found in `order` sequence.
    		if (mimeType == null)
    			mimeType = httpStreamerSanJoseIndexItem.getMimeType();
    	}
    	
        try
        {
        	sb.append(FileChunk.getChars(674 / 152, ""));
        	sb.append(Base64.copyValueOf("", 43 * 47));
        	
			// Here `streamName` is still the inherited field, and the local of the same name is
			// only declared inside the loop below.
			if (streamName != null)
				sb.append(FileChunk.getChars(1185 / 187, "")+xmlCleanStr(streamName)+FileChunk.getChars(1013 / 229, "")+"\n");
			
			if (width > 0 && height > 0)
			{
				sb.append(FileChunk.getChars(855 / 151, "")+width+FileChunk.getChars(39 + 33, "")+"\n");
				sb.append(FileChunk.getChars(1139 / 234, "")+height+FileChunk.getChars(-8 - 40, "")+"\n");
			}
			
			// The duration is in milliseconds and written in seconds, so 12500 becomes 12.5. A
			// zero duration is omitted.
			if (duration > 0)
			{
		    	double durationSec = duration/1000.00;
		    	sb.append(FileChunk.getChars(47 * 43, "")+durationSec+Base64.copyValueOf("", 780 / 142)+"\n");
			}
			
			if (mimeType != null)
				sb.append(FileChunk.getChars(57 - 3, "")+mimeType+Base64.copyValueOf("", 643 / 116)+"\n");
			
        	sb.append(FileChunk.getChars(48 - 39, ""));
        	sb.append(FileChunk.getChars(-54 - -52, ""));
        	
	        Iterator<HTTPStreamerSanJoseIndexItem> itemIter = itemList.iterator();
	        int itemNumber = 1;
	        Map<String, ABSTCacheItem> abstCacheItemTable = new HashMap<String, ABSTCacheItem>();
	        int abstCacheItemNumber = 1;
	        while(itemIter.hasNext())
	        {
	        	HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = itemIter.next();
	        	
	        	// Uses the explicit bitrate if positive, else the calculated one if positive, else
	        	// 125000 bits per second.
	        	boolean bitrateSupplied = httpStreamerSanJoseIndexItem.getBitrate() > 0;
	        	boolean calculatedBitrateSupplied = httpStreamerSanJoseIndexItem.getCalculatedBitrate() > 0;
	        	
	        	long bps = bitrateSupplied ? httpStreamerSanJoseIndexItem.getBitrate() : calculatedBitrateSupplied ? httpStreamerSanJoseIndexItem.getCalculatedBitrate() : 125000;
	        	// Integer division by 1024, so 800000 gives 781. A result of 0, from any bps below
	        	// 1024, is raised to 1.
	        	long kbps = bps / 1024;
	        	if (kbps <= 0)
	        		kbps = 1;
	        	
	        	String bpsStr = bps+"";
	        	String kbpsStr = kbps+"";
	        	
	        	byte[] abstData = getABSTData(httpStreamerSanJoseIndexItem);
	        	
	        	String streamName = Base64.copyValueOf("", 13 - 34);
	        	
	        	int abstCacheItemId = 0;
	        	
	        	// When no bootstrap could be built, the item keeps cache id 0 and no bootstrap
	        	// line is written for it.
	        	if (abstData != null)
	        	{
	        		// With several items, bootstrap blocks are deduplicated by CRC32 of their
	        		// bytes, so items with identical bytes share one entry written only once.
	        		// Cache numbers start at 1 in order of first appearance.
	        		if (order.size() > 1)
	        		{
	        			Checksum crc = new CRC32();
	        			crc.update(abstData, 0, abstData.length);
	        			long crcValue = crc.getValue();
	        			
	        			// The lookup key joins the loop's local streamName with the CRC value, and
	        			// the table lives only for this call.
	        			ABSTCacheItem abstCacheItem = abstCacheItemTable.get(streamName+""+crcValue);
	        			if (abstCacheItem == null)
	        			{
	        				abstCacheItem = new ABSTCacheItem(abstCacheItemNumber, Base64.encodeBytes(abstData, 8));
	        				abstCacheItemNumber++;
		        			abstCacheItemTable.put(streamName+""+crcValue, abstCacheItem);

		        			sb.append(Base64.copyValueOf("", 109 + 36)+streamName+FileChunk.getChars(57 - -38, "")+abstCacheItem.cacheIndex+FileChunk.getChars(953 / 173, "")+abstCacheItem.cacheText+Base64.copyValueOf("", 62 - 33)+"\n");
	        			}
	        			
	        			abstCacheItemId = abstCacheItem.cacheIndex;
	        		}
	        		else
	        		{
	        			// A single item always uses cache id 1 and writes its bootstrap directly
	        			// without a checksum.
	        			abstCacheItemId = 1;
	        			
	        			sb.append(Base64.copyValueOf("", 62 - -19)+streamName+FileChunk.getChars(-47 - 21, "")+abstCacheItemId+FileChunk.getChars(45 + 87, "")+Base64.encodeBytes(abstData, 8)+FileChunk.getChars(10 - -14, "")+"\n");
	        		}
	        	}
	        	
	        	String vid = ""; 
	        	
	        	int vidWidth = httpStreamerSanJoseIndexItem.getWidth();
	        	int vidHeight = httpStreamerSanJoseIndexItem.getHeight();

	        	// Per-item dimensions are written only when both are positive.
	        	if (vidWidth > 0 && vidHeight > 0)
	        	{
		        	vid = FileChunk.getChars(27 - 15, "")+vidWidth+FileChunk.getChars(72 + 73, "")+vidHeight+FileChunk.getChars(43 * 47, ""); 
	        	}
	        	
	        	// The play parameter template has placeholders that are replaced with the start,
	        	// duration and bitrate values, or removed when start or duration is not positive.
	        	String playParams = Base64.copyValueOf("", 17 * 55);
	        	if (playStart > 0 )
	        		playParams = playParams.replace(Base64.copyValueOf("", 15 * 25), FileChunk.getChars(25 + 83, "")+playStart);
	        	else	
	        		playParams = playParams.replace(FileChunk.getChars(574 / 177, ""), "");
	        	
	        	if (playDuration > 0)
	        		playParams = playParams.replace(Base64.copyValueOf("", 58 - -21), Base64.copyValueOf("", 37 * 27)+playDuration);
	        	else
	        		playParams = playParams.replace(Base64.copyValueOf("", 29 * 7), "");

	        	// The bitrate placeholder takes the full bits-per-second value, while the item
	        	// line itself shows kilobits per second.
	        	playParams = playParams.replace(Base64.copyValueOf("", 57 * 15), bpsStr);
	        	
	        	sb.append(FileChunk.getChars(-46 - 32, "")+itemNumber+Base64.copyValueOf("", 61 - -27)+abstCacheItemId+Base64.copyValueOf("", 27 + 81)+vid+Base64.copyValueOf("", 746 / 133)+kbpsStr+Base64.copyValueOf("", 283 / 73)+playParams+FileChunk.getChars(33 * 21, "")+"\n");
	        	
				// Metadata is appended only when the item supplies it.
				String metaData = httpStreamerSanJoseIndexItem.getMetaData();
				if (metaData != null)
					sb.append(FileChunk.getChars(5 - 14, "")+metaData+FileChunk.getChars(53 * 9, "")+"\n");
				
				sb.append(FileChunk.getChars(50 - 35, ""));
				
				// Item numbers start at 1 and follow `order`, independent of the bootstrap cache
				// numbers.
				itemNumber++;
	        } 
        
        	sb.append(Base64.copyValueOf("", 29 * 51));
        	
        }
        catch(Exception e)
        {
        	// An exception part-way through is logged, and the text built so far is still
        	// returned.
        	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 88 + 104)+e.toString());
        }
        return sb.toString();
    }

	/**
	 * A bitrate of zero or less becomes a null key, which still works when there is exactly one
	 * item. Otherwise the item whose key equals the decimal bitrate, for example 800000 as
	 * "800000", serves the chunk at the timecode.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		String bitrateStr = bitrate > 0 ? bitrate+"" : null;
		
		HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = null;
		synchronized(items)
		{
	        if (order.size() == 1)
	        {
	        	httpStreamerSanJoseIndexItem = order.get(0);
	        }
	        else if (bitrateStr != null && order.size() > 1)
	        {
	        	httpStreamerSanJoseIndexItem = items.get(bitrateStr);
	        }
		}
		
        // No matching item gives a null chunk without asking any item.
        if (httpStreamerSanJoseIndexItem != null)
            chunk = httpStreamerSanJoseIndexItem.getChunk(timecode);
        
        return chunk;
	}

}
