/*
 * Turns DVR recordings into what HTTP streaming clients fetch: text manifests for one stream or a
 * multi-bitrate set, a binary bootstrap box of segment and fragment tables, and packetized media
 * chunks built from stored audio, video and data. The manifest and bootstrap builders take entries
 * from the stream store, convert the playlist request to the store's time scale, and read their
 * settings from a new adapter context on every call. Chunk conversion passes packets through
 * createPacketHolder, addPacketHolder, addTSHolder and addBlockToChunk, in that order. The only
 * mutable adapter state is the bootstrap sequence counter and the optional encryptor, and both are
 * shared by all calls on the same instance.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

    public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * Width and height for the manifest, 0 meaning unknown. The constructor takes height before
	 * width, so any caller passing non-zero values must keep that order or the two come out
	 * swapped.
	 */
	class DimensionHolder
	{
		public int width;
		public int height;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}	
	}	
    
	/**
	 * Points at the AMF body inside an RTMP block: block is the whole byte array, and boffset and
	 * bsize mark the slice that parseDimensions parses and the manifests Base64-encode.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * One row of the bootstrap fragment table: id is the 1-based fragment number, and startTime
	 * and duration are in the shifted entries' units, before generateAbst scales them to the
	 * timescale.
	 */
	protected class FragmentEntry
    {
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		public String toString()
		{
			return String.format(Base64.copyValueOf("",53*49), this.id, this.startTime, this.duration);
		}
	}
	
	/**
	 * Result of buildFragmentEntries. The entries list holds only the rows where the duration
	 * changes, while totalDuration sums every shifted entry, including the ones folded into an
	 * earlier row.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration = 0;
		
		public String toString()
		{
			return String.format(FileChunk.getChars(107 - 17,""), this.entries.size(), this.totalDuration);
		}
	}
    
	/**
	 * Bytes of a generated bootstrap together with the first and last timecodes, where -1 means
	 * unset.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstTimecode = -1L;
		long lastTimecode = -1L;
	}
	
    /**
     * When non-null, addTSHolder passes every block through encryptChunk before it joins the
     * chunk. When null, blocks are added as they are.
     */
    private SanJoseEncryptor encryptor = null;
    /**
     * Bootstrap sequence number, incremented once per generateAbst call. It is instance state, so
     * it keeps rising across streams and requests served by the same adapter.
     */
    private int abstSequence = 0;
    
    /**
     * Starts from the base class's debug flag and lets a property in the HTTP context's properties
     * override it. A null context keeps the base value.
     */
    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
    {
    	boolean debug = super.isDebug(httpContext);
    	if (httpContext != null)
    		debug = httpContext.getProperties().getPropertyBoolean(Base64.copyValueOf("",19 + 36), debug);	
        return debug;
    }
	
    /**
     * Turns a packet holder into an RTMP block and appends it to the chunk. Audio (type 8) and
     * video (type 9) holders flagged as codec config are dropped here, which is why the generated
     * config holders are built with that flag false. Any other type, such as data, is always
     * appended. A holder whose block conversion returns null adds nothing.
     */
    private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk ckOut, SanJosePacketHolder ph)
    {
    	SanJoseTSHolder tsHolder = null;
    	if (ph.getType() == 8)
    	{
    	    // Config packets taken straight from the stream are skipped, because convertDvrChunks
    	    // already placed a generated config holder at the front of the chunk.
    	    if (!ph.isCodecConfig())
    		{
	    		byte[] block = SanJoseUtilities.holderToRTMPBlock(ph);
	    		if (block != null)
	    		{
	        		tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), block, 0, block.length, ph.getTimecode());
	        		// The data length carries the payload size into the chunk's data-size total,
	        		// separate from the framed block length that may change after encryption.
	        		tsHolder.setDataLen(ph.getDataLen());
	        		addTSHolder(ckOut, tsHolder);
	    		}
    		}
    	}
    	else if (ph.getType() == 9)
    	{
    	    if (!ph.isCodecConfig())
    		{
	    		byte[] block = SanJoseUtilities.holderToRTMPBlock(ph);
	    		if (block != null)
	    		{
	        		tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), block, 0, block.length, ph.getTimecode());
	        		tsHolder.setDataLen(ph.getDataLen());
	        		if (ph.getType() == 9)
	        			tsHolder.setKey(ph.isKey());
	        		addTSHolder(ckOut, tsHolder);
	    		}
    		}
    	}
    	else
    	{
    		byte[] block = SanJoseUtilities.holderToRTMPBlock(ph);
    		if (block != null)
    		{
        		tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), block, 0, block.length, ph.getTimecode());
        		tsHolder.setDataLen(ph.getDataLen());
        		addTSHolder(ckOut, tsHolder);
    		}
    	}
    }

    /**
     * Optionally encrypts the holder's block and then hands it to addBlockToChunk. A null holder
     * is ignored.
     */
    private final void addTSHolder(LiveStreamPacketizerSanJoseChunk ckOut, SanJoseTSHolder tsHolder)
    {
    	if (tsHolder == null)
    		return;
    	
    	// If we're encrypting the file then we need to encrypt this holder
        if (encryptor != null)
        {
            byte[] inBuf = tsHolder.getBlock();
            int firstOffset = tsHolder.getOffset();
            int dataLen = tsHolder.getLen();
            // The encrypted bytes replace the block as a new array at offset 0. If encryptChunk
            // returns null, the original unencrypted bytes stay in the holder and are still added.
            byte[] encryptedChunk = encryptor.encryptChunk(inBuf, firstOffset, dataLen, true);
            if (encryptedChunk != null)
            {
	            tsHolder.setBlock(encryptedChunk);
	            tsHolder.setOffset(0);
	            tsHolder.setLen(encryptedChunk.length);
            }
        }

        addBlockToChunk(ckOut, tsHolder);
    }
    
    /**
     * Updates the per-type counters and appends the holder's byte range to the chunk. A null chunk
     * makes this a no-op.
     */
    private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk ckOut, SanJoseTSHolder tsHolder)
    {
        if (ckOut != null)
        {
        	byte[] block = tsHolder.getBlock();
        	
            // Type 9 counts as video (plus a key-frame count when flagged) and type 8 as audio.
            // Data and the size placeholder (type 18) are counted in neither, though their data
            // length still adds to the data size.
            switch(tsHolder.getType())
            {
	            case 9:
	            	ckOut.incVideoCount();
					if ( tsHolder.isKey() )
						ckOut.incVideoKeyCount();
	                break;
	            case 8:
	            	ckOut.incAudioCount();
	                break;
	            default:
	                break;
            }

            // Add this data.
            ckOut.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());

            // Keep track of total data size
            ckOut.incDataSize(tsHolder.getDataLen());
        }
        
        return;
    }
	
	
	/**
	 * Builds the bootstrap for one rendition of a multi-bitrate set. The alignment entry for this
	 * stream name lets dvrEntriesToShiftedEntries shift its fragment times to match the other
	 * renditions. A null store, manifest, entry list or bootstrap gives null, and any exception is
	 * logged and also yields null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			if (store == null)
				return null;
			
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (playlistAlignment != null)
				playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				return null;
			
			// Entries are looked up in the store's own time scale, but generateAbst below still
			// receives the unconverted request, which it uses for the live flag and the shifting
			// step.
			DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
	        List<DvrManifestEntry> manifestEntries = getEntries(store, dvrPlaylistRequest, false);
			if (manifestEntries == null || manifestEntries.isEmpty())
				return null;
			
			String streamName = store.getStreamName();
			// A null alignment map leaves playlistAlignmentEntry null, and generateAbst then
			// shifts nothing for alignment.
			byte[] abst = generateAbst(httpContext, store, manifestEntries, streamName, playlistRequest, playlistAlignmentEntry);
			if (abst == null)
				return null;
			
			return abst;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("",45 * 31),Base64.copyValueOf("",83 + 106),store.getContextStr()), e);
			e.printStackTrace();

		}
		
		return null;
	}

	/**
	 * Single-stream form of the bootstrap request. It differs from the multi-bitrate form only in
	 * the flag passed to getEntries and in passing no alignment entry.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (store == null)
				return null;
			
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				return null;
			
			DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
	        List<DvrManifestEntry> manifestEntries = getEntries(store, dvrPlaylistRequest, true);
			if (manifestEntries == null || manifestEntries.isEmpty())
				return null;
			
			String streamName = store.getStreamName();
			byte[] abst = generateAbst(httpContext, store, manifestEntries, streamName, playlistRequest, null);
			if (abst == null)
				return null;
			
			return abst;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1063 / 206,""),Base64.copyValueOf("",954 / 162),store.getContextStr()), e);
			e.printStackTrace();

		}
		
		return null;
	}
	
	/**
	 * Writes the bootstrap box field by field into a random-access buffer, then back-fills the
	 * size of each box once its content is complete. The layout is a header, the stream name and
	 * server strings, a segment table with one run per stream, and a fragment table from
	 * buildFragmentEntries. Returns null for an empty entry list, a null store, no shifted entries
	 * or any write failure.
	 */
	private final byte[] generateAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrManifestEntry> manifestEntries, String streamName, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		boolean debug = isDebug(httpContext);
		
		if (CollectionUtils.isEmpty(manifestEntries) || store == null)
			return null;
		
		DvrPlayerAdapterContextSanJose context = createAdapterContext(httpContext);
		
		// Factor from entry times to timescale units. For example, a timescale of 90000 gives
		// 90.0, so an entry start of 2000 becomes 180000; a timescale of 1000 leaves times
		// unchanged.
		double customDuration = 1.0 * context.timeScale / 1000.0;
		// Entries are shifted before anything is written, so every time in the box comes from the
		// shifted values and not from the raw manifest entries.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, manifestEntries, playlistRequest, playlistAlignmentEntry);
		int entryCount = shiftedEntries.size();
		if (entryCount <= 0)
			return null;
		
		// The box is marked live only when the request asks for live and the store is still
		// recording.
		boolean live = playlistRequest.isLiveRequest();
		if (store != null)
			live = live && store.isLive();

		SanJoseRandomAccessBuffer streamBuffer = null;
        ABSTData abstData = null;
        long firstTimecode = -1L;
		long lastTimecode = -1L;
		
        try
    	{
			int streamCount = 1;

			String url = FileChunk.getChars(13 * 49,"");
			String movie = "";
			String drm = "";
			String streamSourceURI = "";
			String streamEventName = "";

			// The first and last shifted entries bound the box: the last entry's start becomes the
			// current media time in the header.
			DvrMbrShiftedEntry startEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry stopEntry = shiftedEntries.get(entryCount - 1);

           if (debug)
            {
        	   WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(796/197,""),startEntry));
        	   WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",382/92),stopEntry));
            }

			// size of the bootstrap header
			int len = 0;
			// len totals the bytes of each field written below, in the same order. It serves only
			// as the initial capacity of the buffer, not as the final size.
			len += 8;
			len += 4;
			len += 4;
			len += 1;
			len += 4;
			len += 8;
			len += 8;
			
			// String fields are sized with getABSTStringLength, which must match the bytes written
			// for each string plus its zero terminator further down.
			len += SanJoseUtilities.getABSTStringLength(streamName);
			len += 1;
			len += 1;
			len += 1;
		    len += SanJoseUtilities.getABSTStringLength(url) + 
		    		SanJoseUtilities.getABSTStringLength(movie) + 
			        SanJoseUtilities.getABSTStringLength(drm);
		    
		    len += 1;
		    len += 8;
		    len += 4;
		    len += 1;
		    
		    // segment table
		    len += SanJoseUtilities.getABSTStringLength(streamSourceURI);
		    len += 4;
            // Each segment run takes 8 bytes, the 4-byte first segment plus the 4-byte fragment
            // count, so one stream adds 8.
            len += streamCount << 3;

            // fragment table
            len += 1;
            len += 8;
            len += 4;
            len += 4;
            len += 1;
            len += SanJoseUtilities.getABSTStringLength(streamEventName);
            len += 4;

            // Each fragment row takes 16 bytes: 4 for the id, 8 for the start time and 4 for the
            // duration. buildFragmentEntries can emit fewer rows than entryCount, so this is an
            // upper bound; 10 entries reserve 160 bytes.
            len += entryCount << 4;

            int bufSize = len;

            streamBuffer = new SanJoseRandomAccessBuffer(bufSize);
            
            int intArrayLen = 4;
            byte[] tsHeader = new byte[intArrayLen];
            byte[] longArrayLen = new byte[8];
            long bootStrapStart = 0;
            // Start offset of the outer box, kept so writeAtomSize can patch the outer size after
            // every nested box is written.
            bootStrapStart = streamBuffer.getFilePointer();

            // leave space for bootstrap length
            streamBuffer.write(tsHeader);
            // The four bytes just written are only a placeholder for the size; the tag bytes
            // follow them.
            streamBuffer.write(FileChunk.getChars(5*27,"").getBytes());

            // Version byte followed by three flag bytes, all zero here.
            BufferUtils.longToByteArray(1, tsHeader, 0, 1);
            streamBuffer.write(tsHeader, 0, 1);
            
            BufferUtils.longToByteArray(0, tsHeader, 0, 3);
            streamBuffer.write(tsHeader, 0, 3);

            // The post-increment writes the current counter and advances it, so consecutive calls
            // on this adapter produce 0, 1, 2 and so on.
            BufferUtils.intToByteArray(this.abstSequence++, tsHeader, 0, intArrayLen);
            streamBuffer.write(tsHeader);

            int profileFlags = 0;
            boolean flagBit = true;
            // If live then set bit 5
            int off = 0;
            // Packs the flags byte from profile bits, a live bit and a low bit. With profile 0,
            // live true and flagBit true this gives 0x20 + 0x01 = 0x21 (33); when not live it is
            // 1.
            int iUse = (profileFlags << 0x6) + (live?0x20:0) + (flagBit ? 0x01 : 0);
            
            if (debug) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",61 - -12), profileFlags, live, flagBit, iUse));
            
            BufferUtils.intToByteArray(iUse, tsHeader, off, 1);
            streamBuffer.write(tsHeader, off, 1);

            // Only the low 4 bytes of the 8-byte scratch array are filled and written, because the
            // timescale field is 4 bytes wide.
            BufferUtils.longToByteArray(context.timeScale,longArrayLen 		,0,4);
            streamBuffer.write(longArrayLen,0,4);
            
            // Current media time is the last entry's start scaled by customDuration. For example,
            // start 120000 with factor 90 writes 10800000.
            long ts = Math.round(customDuration * stopEntry.start);
            BufferUtils.longToByteArray(ts, longArrayLen 			,0,8);
            streamBuffer.write( longArrayLen );
            
            if (debug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(80 - 42,""), ts));
            
            // The 8-byte field after the media time is always written as zero.
            BufferUtils.longToByteArray(0L, longArrayLen 			,0,8);
            streamBuffer.write( longArrayLen  );

            // The name is written as raw platform-default bytes followed by a zero terminator. The
            // next three single bytes are fixed count and flag values, and the zero-terminated
            // url, movie and drm strings follow them.
            streamBuffer.write(streamName.getBytes());
        	streamBuffer.write(0);
        	streamBuffer.write(1);
        	streamBuffer.write(0);
        	streamBuffer.write(1);
            streamBuffer.write(url.getBytes());
        	streamBuffer.write(0);
        	streamBuffer.write(movie.getBytes());
        	streamBuffer.write(0);
        	streamBuffer.write(drm.getBytes());
        	streamBuffer.write(0);
        	streamBuffer.write(1);

            // segment table
        	long boxStart = streamBuffer.getFilePointer();
        	// The segment table box starts here with its own size placeholder, which
        	// writeAtomSize(boxStart) fills in after its runs are written.
        	streamBuffer.write(tsHeader);
        	streamBuffer.write(Base64.copyValueOf("",24 + 25).getBytes());
        	    
    	    BufferUtils.longToByteArray(1, tsHeader, 0, 1);	// profile flags
    	    streamBuffer.write(tsHeader, 0, 1);

            BufferUtils.longToByteArray(flagBit ? 1 : 0, tsHeader, 0, 3);
            streamBuffer.write(tsHeader, 0, 3);

        	// Quality-entry count of one, followed by the zero-terminated source string.
        	streamBuffer.write(1);
        	streamBuffer.write(streamSourceURI.getBytes());
        	streamBuffer.write(0);

        	BufferUtils.longToByteArray(streamCount, tsHeader, 0, intArrayLen);
        	streamBuffer.write(tsHeader);

        	// Segment numbering is 1-based. Each stream's run declares that every fragment lives
        	// in that one segment, so one stream with 12 entries writes the pair (1, 12).
        	int firstSegment = 1;

		    for (int kk = 0; kk < streamCount; kk++)
		    {
		    	if (debug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(24 - 6,""),kk, firstSegment, entryCount));

		        BufferUtils.longToByteArray(firstSegment, tsHeader, 0, intArrayLen);
		        streamBuffer.write(tsHeader);

		        BufferUtils.longToByteArray(entryCount, tsHeader, 0, intArrayLen);
		        streamBuffer.write(tsHeader);
		        
		        firstSegment++;
		    }
		    // Patches the segment table's size now that its content is complete. Calling it before
		    // the loop would record too small a size.
		    streamBuffer.writeAtomSize(boxStart);
            
        	// Generate fragment table.
			streamBuffer.write(0x01);	
        	// The fragment table box starts here and repeats the same pattern of a size
        	// placeholder, a tag, a version and flags.
        	boxStart = streamBuffer.getFilePointer();
            streamBuffer.write(tsHeader);
            streamBuffer.write(Base64.copyValueOf("",1090 / 173).getBytes());
           	    
	    	BufferUtils.longToByteArray(1, tsHeader, 0, 1);	// profile flags
	    	streamBuffer.write(tsHeader, 0, 1);

            BufferUtils.longToByteArray(flagBit ? 1 : 0, tsHeader, 0, 3);
            streamBuffer.write(tsHeader, 0, 3);

        	BufferUtils.intToByteArray(context.timeScale, tsHeader, 0, intArrayLen);
            streamBuffer.write(tsHeader);

            streamBuffer.write(0x01);
            streamBuffer.write(streamEventName.getBytes());
        	streamBuffer.write(0);

            // The tolerance comes from the adapter context, so durations within it of the previous
            // row collapse into that row and keep the table short.
            FragmentEntries fragEntries = buildFragmentEntries(shiftedEntries, context.durationTolerance);

            // The count written is the number of collapsed rows, not entryCount, and it has to
            // match the rows written by the loop below.
            BufferUtils.longToByteArray(fragEntries.entries.size(), tsHeader, 0, intArrayLen);
            streamBuffer.write(tsHeader);
            
            for (FragmentEntry f : fragEntries.entries)
            {
		    	BufferUtils.longToByteArray(f.id, tsHeader, 0, intArrayLen);
		    	streamBuffer.write(tsHeader);

		    	// Each row's start and duration are scaled by the same factor as the header time
		    	// and rounded. With factor 90, a duration of 2000 becomes 180000, written as a
		    	// 4-byte int.
		    	ts = Math.round(customDuration * f.startTime);
		        int duration = (int)Math.round(customDuration * f.duration);
		        if (debug) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",109 + 22),f.id, f.startTime, ts, f.duration, duration));
		    	
		        BufferUtils.longToByteArray(ts, longArrayLen, 0, 8);
		        streamBuffer.write( longArrayLen );
		        
		        BufferUtils.intToByteArray(duration, tsHeader, 0, 4);  
		        streamBuffer.write(tsHeader);
            }
            
            if (debug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(63 * 43,""),fragEntries.totalDuration));
            
            // The inner fragment box size is patched first, then the outer bootstrap size from its
            // saved start, so the outer size covers both nested tables.
            streamBuffer.writeAtomSize(boxStart);
            streamBuffer.writeAtomSize(bootStrapStart);
            
            // The buffer is closed before its bytes are read with toArray below.
            streamBuffer.close();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("",35 * 9),FileChunk.getChars(27+59,""),streamName), e);
			e.printStackTrace();
			return null;
    	}
        
			
        if (streamBuffer != null)
        {
	        abstData = this.new ABSTData();
	        abstData.bytes = streamBuffer.toArray();
	        abstData.firstTimecode = firstTimecode;
	        abstData.lastTimecode = lastTimecode;
        }
        
        // After a successful write streamBuffer is never null, so the finished bootstrap bytes are
        // returned directly.
        return streamBuffer.toArray();
	}

	/**
	 * Collapses consecutive entries whose durations differ by no more than zduration into a single
	 * fragment row. For example, with durations 2000, 2010, 1990 and 4000 and a tolerance of 20,
	 * only the first and fourth become rows, and totalDuration is 10000.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int zduration)
	{
		// Durations within zduration of the prior entry's duration are treated as equal, ignoring jitter in time.
		FragmentEntries f = new FragmentEntries();
		
		long totalDuration = 0;
		long priorDuration = -1;
		for(DvrMbrShiftedEntry entry : shiftedEntries)
		{
			long duration = entry.stop - entry.start;
			totalDuration += duration;
			// Comparison is against the last emitted row's duration, not the previous entry's,
			// because priorDuration only changes when a row is emitted. Slow drift therefore still
			// triggers a new row once it exceeds the tolerance.
			if (priorDuration != -1 && Math.abs(duration - priorDuration) <= zduration)
				continue;

			// Row ids are the entry index plus one, keeping fragment numbers 1-based like the
			// segment numbers.
			FragmentEntry fe = new FragmentEntry(entry.index + 1, entry.start, duration);
			f.entries.add(fe);
			priorDuration = duration;
		}

		f.totalDuration = totalDuration;
		return f;
	}	
    

	/**
	 * Assembles one media chunk from the matching video, audio and data chunks of a stream. The
	 * chunk opens with an 8-byte size placeholder, then generated video and audio config records,
	 * then the remaining video packets, then the audio packets, then all data packets. Returns
	 * null when the store is null or when neither audio nor video has both an entry and a chunk.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, int audioStartIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntryChunk, DvrChunk dataChunk, long timeOffset)
	{
	    if (store == null)
	    	return null;

	    boolean debug = isDebug(httpContext);
        
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",187/34),Base64.copyValueOf("",35*47),store.getContextStr(), audioStartIndex, videoEntry, audioEntry, dataEntryChunk, timeOffset));
		}
		
		// A track counts as present only when both its manifest entry and its chunk are non-null.
		boolean hasVideo = (videoEntry != null && videoChunk != null);
		boolean hasAudio = (audioEntry != null && audioChunk != null);
		
		// should have audio or video
		if (!hasAudio && !hasVideo)
			return null;	// nothing to send
		
		boolean hasData = (dataEntryChunk != null && dataChunk != null);
		// Stream mode is always 1 for chunks built here.
		int streamMode = 1;
		
		long chunkStartTimecode = 0;
		long chunkEndTimecode = 0;
		
		// get the chunk start and stop timecodes
		if (hasVideo)
		{
			// Video timing wins when both tracks exist; otherwise the audio entry's start and stop
			// define the chunk.
			if (videoEntry != null)
			{
				chunkStartTimecode = videoEntry.getStartTimecode();
				chunkEndTimecode = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				chunkStartTimecode = audioEntry.getStartTimecode();
				chunkEndTimecode = audioEntry.getStopTimecode();
			}
		}
		
		// audioStartIndex is passed straight to the chunk constructor.
		LiveStreamPacketizerSanJoseChunk ckOut = new LiveStreamPacketizerSanJoseChunk(audioStartIndex);

		// Duration is taken from the raw entry times, while the start timecode is moved by
		// timeOffset. For example, entry 10000 to 12000 with offset 500 gives start 10500 and
		// duration 2000.
		long chunkDuration = chunkEndTimecode - chunkStartTimecode;
		ckOut.setStartTimecode(chunkStartTimecode + timeOffset);
		ckOut.setCacheable(false);
		ckOut.setEncUrl(null);
		ckOut.setEncRepeaterBytes(null);
		ckOut.setStreamMode(streamMode);
		ckOut.setDuration(chunkDuration);
		
		if (audioChunk != null)
			ckOut.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		
		if (videoChunk != null)
			ckOut.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
        // Add a dummy TS holder for size
        byte[] initialBlock = new byte[8];
        // Bytes 4 to 7 hold the tag and bytes 0 to 3 stay zero until the real chunk size is
        // written into them at the end.
        System.arraycopy(FileChunk.getChars(845/144,"").getBytes(), 0, initialBlock, 4, 4);
        // Type 18 keeps the placeholder out of the audio and video counters, but it still becomes
        // the first block of the chunk.
        SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, initialBlock, 0, initialBlock.length, chunkStartTimecode + timeOffset);
        addTSHolder(ckOut, tsHolder);
        
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		// Packet timecodes are moved by the same timeOffset as the chunk start, so packets and
		// chunk header share one time base.
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffset);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffset);

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timeOffset);

		SanJosePacketHolder ph = null;
		
        // Add video config
        if (videoPackets != null && !videoPackets.isEmpty())
        {
			// The first packet of each track is used only to derive the codec configuration; the
			// loops below start at index 1, so that packet is never added itself. If it isn't a
			// decodable config, no config holder is added.
			ph = generateVideoConfigHolder(chunkStartTimecode + timeOffset, videoPackets.get(0));
			if (ph != null)
				addPacketHolder(ckOut, ph);
        }

        // Add audio config
        if (audioPackets != null && !audioPackets.isEmpty())
        {
			ph = generateAudioConfigHolder(chunkStartTimecode + timeOffset, audioPackets.get(0));
			if (ph != null)
				addPacketHolder(ckOut, ph);
        }
        
        // Add video packets
        if (videoPackets != null && !videoPackets.isEmpty())
        {
	        // Packets are added track by track, first all video then all audio, not merged by
	        // timecode.
	        for (int j=1; j<videoPackets.size(); j++)
	        {
	        	ph = createPacketHolder(videoPackets.get(j), 0);
	            addPacketHolder(ckOut, ph);
	        }
        }

        // Add audio packets
        if (audioPackets != null && !audioPackets.isEmpty())
        {
	        for (int j=1; j<audioPackets.size(); j++)
	        {
	        	ph = createPacketHolder(audioPackets.get(j), 0);
	            addPacketHolder(ckOut, ph);
	        }
        }

        // Add data packets
        if (dataPackets != null && !dataPackets.isEmpty())
        {
	        // Data packets start at index 0 because no data config record is generated.
	        for (int j=0; j<dataPackets.size(); j++)
	        {
	        	ph = createPacketHolder(dataPackets.get(j), 0);
	            addPacketHolder(ckOut, ph);
	        }
        }
        
		// Block 0 is the placeholder added first, and its buffer is patched in place with the
		// chunk's total size as a 4-byte value at its offset.
		LiveStreamingSanJoseBlock initialHolder = ckOut.getBlockList().get(0);
		byte[] buf = initialHolder.getBuffer();
		int off = initialHolder.getOffset();

		// Now set the size
		BufferUtils.longToByteArray(ckOut.getSize(), buf, off, 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",886 / 191), Base64.copyValueOf("",109 - 28),store.getContextStr(), ckOut.getAudioCount(), ckOut.getVideoCount(), ckOut.getBlockCount(), ckOut.getDataSize()));
		
		return ckOut;
	}
	
	/**
	 * Rebuilds a video sequence-header packet from the H.264 config decoded out of the given
	 * packet. This only works when that packet is itself a config packet that createPacketHolder
	 * could decode; otherwise it returns null.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder ph = null, phCodec = null;

		phCodec = createPacketHolder(packet, 0);
		if (phCodec.getCodec() == 7)
		{
			MediaCodecInfoVideo ciVideo = (MediaCodecInfoVideo)phCodec.getCodecInfo();
			if (ciVideo != null)
			{
				byte[] cc = ciVideo.getCodecConfig();
				if (cc != null)
				{
					// The payload is a 5-byte header followed by the config record, so a 40-byte
					// config gives a 45-byte packet. The three bytes after the existing markers
					// stay zero.
					byte[] videoSequence = new byte[cc.length + 5];
					videoSequence[0] = 0x17;	// key
					videoSequence[1] = 0x00;	// sequence headers
					System.arraycopy(cc, 0, videoSequence, 5, cc.length);
					AMFPacket videoHeader = new AMFPacket(9, 0, videoSequence.length);
					videoHeader.setAbsTimecode(timecode);
					videoHeader.addData(videoSequence, 0, videoSequence.length);
					// The holder is built with the codec-config flag false so that addPacketHolder
					// adds it instead of filtering it out.
					ph = new SanJosePacketHolder(videoHeader, 9, 7, false, timecode);
				}
			}
		}
		
		return ph;
	}
	
	/**
	 * Audio counterpart of generateVideoConfigHolder, used only for codec 10, which
	 * createPacketHolder decodes with the AAC utilities.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder ph = null, phCodec = null;

		phCodec = createPacketHolder(packet, 0);

		if (phCodec.getCodec() == 10)
		{
			MediaCodecInfoAudio ciAudio = (MediaCodecInfoAudio)phCodec.getCodecInfo();
			if (ciAudio != null)
			{
				byte[] cc = ciAudio.getCodecConfig();
				if (cc != null)
				{
					// The audio header is 2 bytes, so a 2-byte config yields a 4-byte packet.
					byte[] audioSequence = new byte[cc.length + 2];
					audioSequence[0] = (byte) 0xaf;
					audioSequence[1] = 0x00;
					System.arraycopy(cc, 0, audioSequence, 2, cc.length);
					AMFPacket audioHeader = new AMFPacket(8, 0, audioSequence.length);
					audioHeader.setAbsTimecode(timecode);
					audioHeader.addData(audioSequence, 0, audioSequence.length);
					// As with video, the codec-config flag is false so the holder survives
					// addPacketHolder.
					ph = new SanJosePacketHolder(audioHeader, 8, 10, false, timecode);
				}
			}
		}
		
		return ph;
	}	

	
	/**
	 * Wraps an AMF packet in a holder carrying its type, codec, key flag and config flag. For
	 * config packets it also decodes the codec details where it can. Every caller in this class
	 * passes 0 for zeroBaseAdj, so the holder timecode equals the packet's absolute timecode.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long zeroBaseAdj)
	{
	    long timecode = packet.getAbsTimecode();

		SanJosePacketHolder ph = null;
		AACFrame frame = null;
		
	    // Both checks run on every packet, so a packet is flagged as config if either the audio or
	    // the video test accepts it.
	    boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
	    boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	    
		int ptype = packet.getType();
		int codec = 0;
		if (ptype == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (ptype == 9)
			codec = FLVUtils.getVideoCodec(packet);
		
    	// The holder is created before any decoding, so a config packet that fails to decode still
    	// returns a holder, just without codec info.
    	ph = new SanJosePacketHolder(packet, ptype, codec, isCodecConfig, timecode + zeroBaseAdj);
    	ph.setKey(isKeyFrame);

		if (isCodecConfig)
		{
			if (ptype == 9 && codec == 7)
			{
				H264CodecConfigInfo h264Info = null;
				// The config record starts after the 5-byte video header, so packets of 5 bytes or
				// fewer are not decoded.
				if (packet.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(packet.getData(), 5);// packet data offset for avcc config record

				if (h264Info != null)
				{
					// The stored config bytes are everything after that 5-byte header, which is
					// what generateVideoConfigHolder later puts back behind a new header.
					byte[] codecBytes = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecBytes, 0, codecBytes.length);
					MediaCodecInfoVideo ciVideo = new MediaCodecInfoVideo();
					ciVideo.setCodecId(7);
					ciVideo.setVideoLevel(h264Info.levelIDC);
					ciVideo.setVideoProfile(h264Info.profileIDC);
					ciVideo.setVideoWidth(h264Info.width);
					ciVideo.setVideoHeight(h264Info.height);
					ciVideo.setDisplayWidth(h264Info.displayWidth);
					ciVideo.setDisplayHeight(h264Info.displayHeight);
					ciVideo.setFrameRate(h264Info.frameRate);
					ciVideo.setCodecConfig(codecBytes);

					ph.setCodecInfo(ciVideo);
				}
			}
			else if (ptype == 8)
			{
				if (codec == 10)
				{
					// AAC config begins after the 2-byte audio header and needs at least 4 bytes
					// in total; shorter packets leave frame null and attach no codec info.
					frame = null;
					if (packet.getSize() >= 4)
						frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);	// packet data offset for audio
	
					if (frame != null)
					{
						// The stored AAC config is the packet minus its 2-byte header.
						byte[] codecBytes = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecBytes, 0, codecBytes.length);
						MediaCodecInfoAudio ciAudio = new MediaCodecInfoAudio();
	
						ciAudio.setCodecId(10);
						ciAudio.setAudioObjectType(frame.getProfileObjectType());
						ciAudio.setAudioSamplesPerFrame(frame.getSampleCount());
						ciAudio.setAudioChannels(frame.getChannels());
						ciAudio.setAudioSampleFrequency(frame.getSampleRate());
						ciAudio.setCodecConfig(codecBytes);
	
						ph.setCodecInfo(ciAudio);
					}
				}
				else if (codec == 2)
				{
				    MP3HeaderData mp3hdr;
					// step past the first byte in the mp3 config record to get the int for sync header 
					if (packet.getSize() >= 5)
					{
						// Four bytes starting at offset 1 are copied so syncHeader sees them as
						// one candidate header int.
						byte[] cc = new byte[4];
						mp3hdr = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, cc, 0, 4);
						int hdr = MP3BufferedDecoder.syncHeader((byte) 0, cc, mp3hdr);
						// A zero result from syncHeader skips header decoding.
						if (hdr != 0)
						{
							MP3BufferedDecoder.decodeHeader(hdr, 0, mp3hdr);
							
		                    // Channel count defaults to 2 and only mode 3 reduces it to 1.
		                    int channels = 2;
							switch (mp3hdr.h_mode)
		                    {
		                        case 0: // Stereo
		                            channels = 2;
		                            break;
		                        case 1: // Joint Stereo
		                            channels = 2;
		                            break;
		                        case 2: // Dual Mono
		                            channels = 2;
		                            break;
		                        case 3: // Single Mono
		                            channels = 1;
		                            break;
		                        default:
		                            break;
		                    }
				            MediaCodecInfoAudio ciAudio = new MediaCodecInfoAudio();
				            ciAudio.setCodecId(2);
				            ciAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3hdr.h_layer));
				            ciAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hdr));
				            ciAudio.setAudioChannels(channels);
				            ciAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hdr));
						}
					}
				}
			}
		}
    	
		return ph;	
	}
	

	/**
	 * Builds the single-stream manifest by choosing the codec and metadata entries in force at the
	 * first playlist entry's start, then delegating to the overload that writes the text. Empty
	 * entries are logged as a warning and give null, as does any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;
		
		boolean debug = isDebug(httpContext);

		try
		{
		    // Unlike the bootstrap builders, this lookup uses the request without time-scale
		    // conversion; the overload converts it again only to choose the metadata start time.
		    List<DvrManifestEntry> manifestEntries = getEntries(store, playlistRequest, true);
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("",32 - -15),Base64.copyValueOf("",4 - -57),store.getContextStr()));
				return null;
			}
			
			long videoFrameOffset = manifestEntries.get(0).getStartTimecode();
			
			IDvrManifest manifest = store.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			// The instanceof checks make an entry of any other type count as absent, which leaves
			// dimensions and metadata to their fallbacks.
			Object codecEntryForTime = manifest.getCodecEntryForTime(videoFrameOffset);
			if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)codecEntryForTime;
			
			DvrManifestOnMetadataEntry metaEntry = null;
			Object metaEntryForTime = manifest.getMetadataEntryForTime(videoFrameOffset);
			if (metaEntryForTime != null && metaEntryForTime instanceof DvrManifestOnMetadataEntry)
				metaEntry = (DvrManifestOnMetadataEntry)metaEntryForTime;
			
			String playlistContent = getPlaylistF4M(httpContext, store, store.getStreamName(), manifestEntries, codecEntry, metaEntry, playlistRequest);
	
			// In debug mode the manifest goes to standard output as well as being returned.
			if (debug)
				System.out.println(FileChunk.getChars(15 * 59,"")+playlistContent);
					
			return playlistContent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("",19*27),FileChunk.getChars(9 + 125,""),store.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Copies the metadata record's bytes into a fresh buffer of the same length. Null or empty
	 * data leaves the packet without a data buffer instead of returning null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metaRecord)
	{
		AMFPacket metadataPacket = null;
		
		metadataPacket = new AMFPacket();

		byte[] metadataBuf = metaRecord.getData();
		if (metadataBuf != null)
		{
			int metadataBufLen = metadataBuf.length;
			if (metadataBufLen > 0)
			{
				byte[] buf = new byte[metadataBufLen];
				System.arraycopy(metadataBuf, 0, buf, 0, buf.length);
				
				metadataPacket.setDataBuffer(buf);
			}
		}
		
		return metadataPacket;
	}

	/**
	 * Frames the metadata as a type 18 RTMP block at the playlist start time and records where its
	 * AMF body lies. Returns null for a null record.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metaRecord, long playlistStart)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if (metaRecord == null)
			return null;
		
		AMFPacket onMetadataPacket = createAMFPacketFromMetadataRecord(metaRecord);
		if (onMetadataPacket == null)
			return null;

		// Type 18 with codec -1 marks the holder as data with no codec.
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(onMetadataPacket, 18, -1, false, playlistStart));
		// The body starts after the first 11 bytes (4 + 4 + 3) of the block.
		metaBlockHolder.boffset = 4+4+3;
		// The size leaves out those 11 leading bytes and 4 trailing ones. For example, a 100-byte
		// block gives offset 11 and size 85.
		metaBlockHolder.bsize = metaBlockHolder.block.length -4-4-3 -4;
		int leadingZeros = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + leadingZeros] == 0)
		{
		    leadingZeros++;
		}

		
		return metaBlockHolder;
	}
	
	/**
	 * Reads the width and height out of the metadata's second AMF item when it is an object (type
	 * 3) or a mixed array (type 8). A null holder, a parse failure or fewer than two items gives
	 * 0x0.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensions = new DimensionHolder(0,0);
		
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensions;
		
		AMFDataList amfList = null;
        try
        {
            // Parse errors are swallowed so bad metadata only loses the dimensions and does not
            // fail the manifest.
            amfList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
        }
        catch(Exception e) { }
        
		if (amfList == null || amfList.size()<2)
			return dimensions;
		
		int itemStreamType = amfList.getType(1);
        // Item 0 is the metadata name and item 1 holds the properties, so only item 1 is
        // inspected; other AMF types leave 0x0.
        if (itemStreamType == 3)
        {
        	AMFDataObj itemStreamObj = (AMFDataObj)amfList.get(1);
            dimensions.width = itemStreamObj.getInt(FileChunk.getChars(16 - -32,""));
            dimensions.height = itemStreamObj.getInt(FileChunk.getChars(61 * 5,""));
        }
        else if (itemStreamType == 8)
        {
        	AMFDataMixedArray itemStreamArray = (AMFDataMixedArray)amfList.get(1);
            dimensions.width = itemStreamArray.getInt(Base64.copyValueOf("",119 - 5));
            dimensions.height = itemStreamArray.getInt(FileChunk.getChars(15 * 25,""));
        }

		return dimensions;
	}
	
	/**
	 * Writes the single-stream manifest text: the header with name, dimensions, media, stream and
	 * delivery types, then either the DVR window for live or the duration for recorded, then the
	 * media element with bootstrap settings and optional metadata, and finally the bootstrap
	 * element. Returns null on empty entries or any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, String streamName, List<DvrManifestEntry> manifestEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metaRecord, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(manifestEntries)) 
			return null;
		
		boolean debug = false;
		if (httpContext != null)
			debug = isDebug(httpContext);
		
		DvrPlayerAdapterContextSanJose context = createAdapterContext(httpContext);
		
		try
		{
			long playlistStart = 0;
			// The stream is treated as live only when the store is still recording and the request
			// asks for live.
			boolean live = store.isLive() && playlistRequest.isLiveRequest();
			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart();
	        
			String contentType = live ? context.liveStreamType : context.recordedStreamType;
			
			long startSeconds = 0;
			long stopSeconds = 0;
			int durationSeconds = 0;
			int entries = manifestEntries.size();
			// Start and duration stay 0 unless there are at least two entries.
			if (entries > 1)
			{
				DvrManifestEntry startEntry = manifestEntries.get(0);
				startSeconds = startEntry.getStartTimecode() / 1000;
				
				DvrManifestEntry stopEntry = manifestEntries.get(entries - 1);
				stopSeconds = stopEntry.getStopTimecode() / 1000;
				
				// Seconds come from integer division of each time before subtracting. For example,
				// start 12500 and stop 73900 give 12 and 73, so the duration is 61.
				durationSeconds = (int)(stopSeconds - startSeconds);
				
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(48-30,""), startEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(86-21,""), stopEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",90-73), startSeconds, stopSeconds, durationSeconds));
				}
			}

			//for supporting unicode characters, use a StringBuffer
			StringBuffer sb = new StringBuffer();
			DimensionHolder dimHolder = new DimensionHolder(0,0);
			
			String bootstrapStreamID = FileChunk.getChars(5 * 29,"");
			
		    // Dimensions from the codec entry take priority; metadata is parsed only when either
		    // value is still not positive.
		    if (codecEntry != null)
		    {
			    MediaCodecInfoVideo ciVideo = codecEntry.getVideoCodec();
			    if (ciVideo != null && ciVideo.isVideo())
			    {
				     dimHolder.width = ciVideo.getVideoWidth();
					 dimHolder.height = ciVideo.getVideoHeight();
			    }
		    }
			
			if (playlistRequest != null)
			{
				// The playlist start is recomputed in the store's time scale so the metadata block
				// is stamped in the same units as stored packets.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);
				if (dvrPlaylistRequest != null)
					playlistStart = dvrPlaylistRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(metaRecord, playlistStart);
			
			if (dimHolder.height <= 0 || dimHolder.width <= 0)
			{
				if (hasMetaBlock(metaBlockHolder))
					dimHolder = parseDimensions(metaBlockHolder);
			}
			
			String metadataString = null;
			// The metadata body is Base64-encoded from the slice recorded by
			// createMetaBlockHolder, not from the whole block.
			if (hasMetaBlock(metaBlockHolder))
				metadataString = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			
			sb.append(Base64.copyValueOf("",19 * 7));
			//XML Header
			sb.append(FileChunk.getChars(-55 - 30,"") + context.manifestVersion + FileChunk.getChars(2 + 40,"")+"\n");
			
			//Header Information
			if (streamName != null)
				sb.append(FileChunk.getChars(271 / 57,"") + identity(streamName) + FileChunk.getChars(898 / 155,"")+"\n");

			if (dimHolder.width > 0 && dimHolder.height > 0)
			{
				sb.append(Base64.copyValueOf("",12 + 52) + dimHolder.width + FileChunk.getChars(284 / 78,"")+"\n");		
				sb.append(FileChunk.getChars(36 + 88,"") + dimHolder.height + Base64.copyValueOf("",54 + 97)+"\n");		
			}
			
			sb.append(Base64.copyValueOf("",50 - 35) + context.mediaType + Base64.copyValueOf("",30 - 26)+"\n");
			sb.append(FileChunk.getChars(27 - 21,"") + contentType + FileChunk.getChars(-48 - -34,"")+"\n");
			sb.append(FileChunk.getChars(46 - 48,"") + context.deliveryType + FileChunk.getChars(99 - 8,"")+"\n");

			String dvrStorageWindowStr = FileChunk.getChars(1136 / 211,"");
			// For every manifest version except one specific value, the DVR window element carries
			// the store's window seconds, with 0 or less written as -1.
			if (!FileChunk.getChars(55 - 56,"").equals(context.manifestVersion))
			{
				int dvrStorageWindowSize = store.getDvrStorageWindowSeconds();
				if (dvrStorageWindowSize <= 0)
					dvrStorageWindowSize = -1;
				
				dvrStorageWindowStr = String.format(Base64.copyValueOf("",1369 / 235), dvrStorageWindowSize);
			}
				
			// Live manifests carry the DVR window element and recorded ones carry the duration in
			// seconds.
			if (live)
			{
				sb.append("\t"+dvrStorageWindowStr+"\n");
			}
			else
			{
				sb.append(FileChunk.getChars(37 * 43,"") + durationSeconds + FileChunk.getChars(31 * 55,"")+"\n");
			}
					
			// The same fixed 125000 fills the byte-size token in both the media and bootstrap
			// elements.
			int bootstrapSize = 125000;
			String sizeStr = "";
			String dimStr = "";
			
			// A dimension attribute string is added only when both width and height are known.
			if (dimHolder.width > 0 && dimHolder.height > 0)
			{
				dimStr = FileChunk.getChars(51 * 51,"") + dimHolder.width + FileChunk.getChars(743 / 117,"")+dimHolder.height+FileChunk.getChars(53 - 52,"");
			}
			
			sb.append(Base64.copyValueOf("",51 * 61)+dimStr+sizeStr+Base64.copyValueOf("",1159 / 173)+replaceTimeTokens(FileChunk.getChars(63 * 9,"").replace("",getStoreRandomString(store)), bootstrapSize)+FileChunk.getChars(7 * 35,"")+"\n");		

			if (metadataString != null)
			{
				sb.append(Base64.copyValueOf("",111 + 8)+ metadataString +FileChunk.getChars(-55 - -13,"")+"\n");
			}
			
			sb.append(FileChunk.getChars(9 * 35,""));

			sb.append(Base64.copyValueOf("",748 / 152)+bootstrapStreamID+Base64.copyValueOf("",-22 - -18)+replaceStartToken(Base64.copyValueOf("",67 + 64), startSeconds, bootstrapSize)+FileChunk.getChars(-22 - 58,"")+"\n");		

			//Closing XML
			sb.append(FileChunk.getChars(-49 - 27,""));		
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",397 / 59),sb.toString()));
			
			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1406 / 209,""),FileChunk.getChars(731 / 112,""),streamName), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * A new context is built from the DVR properties on every call, so changes to those properties
	 * take effect on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSanJose(props, httpContext);
	}

	/**
	 * Substitutes maxBytes for the size token in the given template; the timecode argument is
	 * accepted but not used in the result.
	 */
	private final String replaceStartToken(String timeStr, long timecode, long maxBytes)
	{
		timeStr = timeStr.replace(FileChunk.getChars(49 * 41,""), ""+maxBytes);
		
		return timeStr;	
	}

	/**
	 * Puts maxBytes in place of one token and removes a second token entirely.
	 */
	private final String replaceTimeTokens(String timeStr, long maxBytes)
	{
		timeStr = timeStr.replace(FileChunk.getChars(220 / 72,""), ""+ maxBytes);
		timeStr = timeStr.replace(Base64.copyValueOf("",49 - -24), "");
		
		return timeStr;	
	}

	private final String identity(String arg)
	{
	    return arg;
	}
	
	/**
	 * Builds one manifest for all renditions listed in the index. The lists of names and bitrates
	 * are matched by position. Each stream's store, entries, codec data and metadata produce a
	 * pair of bootstrap and media elements, collected first and appended after the shared header.
	 * A missing store, empty entries or empty shifted entries for any rendition makes the whole
	 * manifest null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String appName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String multibitrateId, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// Live is the default for a null request and is cleared if any rendition's store has
		// stopped recording.
		boolean live = true;
		
		if (playlistRequest != null)
			live = playlistRequest.isLiveRequest();
		
		boolean debug = isDebug(httpContext);
		
		DvrPlayerAdapterContextSanJose context = createAdapterContext(httpContext);
		
		//for supporting unicode characters, use a StringBuffer
		StringBuffer sb = new StringBuffer();
	
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(37 * 27,""),FileChunk.getChars(233 / 36,""),playlistRequest,appInstance.getName(),dvrSessionInfo,multibitrateId));
		
		long dvrLength = -1;
		
		try
		{
			DimensionHolder dimHolder = new DimensionHolder(0,0);
	
			// Bitrate i must belong to stream name i; a shorter bitrate list would throw inside
			// the loop and the method would return null.
			List<Long> streamBitrates = index.getBitrates(); 
			List<String> streamNames = index.getStreamNames();

			int dvrStorageWindow = 0;
			StringBuffer bootstrapInfo = new StringBuffer();
			
			for(int i=0;i<streamNames.size();i++)
			{
				DimensionHolder dh = new DimensionHolder(0,0);
				
				String streamName = streamNames.get(i);
				// Each index name is resolved to the version stored for this DVR session before
				// the store is looked up.
				String dvrStreamName = dvrSessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), dvrStreamName);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(105 + 76,""),FileChunk.getChars(25 * 45,""),streamName));
					return null;
				}
				
				if (!store.isLive())
					live = false;
				
				DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
				
				IDvrManifest manifest = store.getManifest();
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

		        List<DvrManifestEntry> manifestEntries = getEntries(store, dvrPlaylistRequest, true);
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(63 - -17,""),Base64.copyValueOf("",1097 / 187),store.getContextStr()));
					return null;
				}
				
				// Shifting with the rendition's alignment entry puts every rendition on a common
				// timeline before start and duration are measured.
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, manifestEntries, playlistRequest, playlistAlignmentEntry);
				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;
				
				// Codec and metadata entries are chosen at the converted playlist start, in the
				// store's time scale.
				Object codecEntryForTime = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry codecEntry = null;
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)codecEntryForTime;
				
				Object metaEntryForTime = manifest.getMetadataEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				DvrManifestOnMetadataEntry metaRecord = null;
				if (metaEntryForTime != null && metaEntryForTime instanceof DvrManifestOnMetadataEntry)
					metaRecord = (DvrManifestOnMetadataEntry)metaEntryForTime;
				
				String bootstrapStreamID = FileChunk.getChars(63 * 17,"");
				
				// Renditions without video contribute no dimensions, either from the codec entry
				// or from metadata.
				if (store.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo ciVideo = codecEntry.getVideoCodec();
					if (ciVideo != null && ciVideo.isVideo())
					{
						dh.width = ciVideo.getVideoWidth();
						dh.height = ciVideo.getVideoHeight();
					}
				}
				
				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(metaRecord, dvrPlaylistRequest.getPlaylistStart());
				
				if (store.hasVideo() && (dh.width <= 0 || dh.height <= 0))
				{
					if (hasMetaBlock(metaBlockHolder))
					{
						DimensionHolder dhm = parseDimensions(metaBlockHolder);
						// Metadata dimensions replace the current ones only when they are wider,
						// and then width and height are taken together.
						if (dhm.width > dh.width)
						{
							// Use the max of the possible values.
							dh.width = dhm.width;
							dh.height = dhm.height;
						}
					}
				}
				
				String metadataString = null;
				if (hasMetaBlock(metaBlockHolder))
					metadataString = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				
				long startSeconds = 0;
				int durationSeconds = 0;

				int entries = shiftedEntries.size();
				// With a single shifted entry, start and duration stay 0.
				if (entries > 1)
				{
					long start = shiftedEntries.get(0).start;
					long stop = shiftedEntries.get(entries - 1).stop;
					// Start and duration are whole seconds by integer division. For example, start
					// 5200 and stop 65900 give 5 and 60.
					startSeconds = Math.round(start) / 1000;
					durationSeconds = Math.round((stop - start) / 1000L);
				}

				// The first rendition seeds the length, and later ones can only lower it. With 60,
				// 58 and 61 the result is 58; if the first is 0, it stays 0.
				if (dvrLength == -1)
					dvrLength = durationSeconds;
				
				if (dvrLength > 0)
					dvrLength = Math.min(dvrLength, durationSeconds);
				
                long bitrate = streamBitrates.get(i);
                // Kilobits use a 1024 divisor with a floor of 1. For example, 500000 gives 488 and
                // 800 gives 1.
                long bitrateKbps = bitrate / 1024;
                if (bitrateKbps <= 0)
                    bitrateKbps = 1;
                String bitrateStr = bitrate + "";
                String bitrateKbpsStr = bitrateKbps + "";
                String dimStr = "";
                
				if (dh.width > 0 && dh.height > 0)
				{
					dimStr = Base64.copyValueOf("",7 * 51) + dh.width + FileChunk.getChars(29 * 3,"")+ dh.height + Base64.copyValueOf("",63 * 13);
					
					// The overall header size takes the largest width and the largest height
					// independently, so they may come from different renditions.
					if (dh.width > dimHolder.width)
						dimHolder.width = dh.width;
					
					if (dh.height > dimHolder.height)
						dimHolder.height = dh.height;
				}
				
				// use the smallest time window as best practice				
				int dvrStorageWindowSize = store.getDvrStorageWindowSeconds();
				// The manifest's DVR window is the smallest positive window among the stores;
				// renditions with 0 or less are ignored, and if none is positive it ends up -1.
				if (dvrStorageWindowSize > 0)
				{
					if (dvrStorageWindow == 0)
						dvrStorageWindow = dvrStorageWindowSize;
					else
						dvrStorageWindow = Math.min(dvrStorageWindow, dvrStorageWindowSize);	
				}
				
				// Each rendition's id is a fixed prefix plus its raw bitrate, so the bootstrap and
				// media elements of one rendition are tied together by bitrate.
				String bitrateId = Base64.copyValueOf("",695 / 184) + bitrateStr;
	            // The bitrate, not a fixed size, fills the size token for each rendition.
	            bootstrapInfo.append(Base64.copyValueOf("",-7 - 58)+bitrateId+Base64.copyValueOf("",25 - -38)+bootstrapStreamID+Base64.copyValueOf("",636 / 109)+replaceStartToken(FileChunk.getChars(-35 - 10,""), startSeconds, bitrate)+FileChunk.getChars(-2 - 9,"")+"\n");
	            bootstrapInfo.append(String.format(Base64.copyValueOf("",17 * 33), bitrateId, dimStr, bitrateKbpsStr, replaceTimeTokens(Base64.copyValueOf("",60 - 8).replace("",getStoreRandomString(store)), bitrate))+"\n");
	            
				if (metadataString != null)
					bootstrapInfo.append(FileChunk.getChars(17 * 59,"")+ metadataString +FileChunk.getChars(51 * 61,"")+"\n");
				
	            bootstrapInfo.append(Base64.copyValueOf("",20 - 2));		
			}

			sb.append(Base64.copyValueOf("",72 + 39));
			
			//XML Header
			sb.append(FileChunk.getChars(-47 - 35,"")+context.manifestVersion+Base64.copyValueOf("",1332 / 205)+"\n");
			
			//Header Information
			if (multibitrateId != null)
				sb.append(Base64.copyValueOf("",72 + 96) + identity(multibitrateId) + FileChunk.getChars(-51 - 22,"")+"\n");

			if (dimHolder.width > 0 && dimHolder.height > 0)
			{
				sb.append(FileChunk.getChars(-1 - 7,"") + dimHolder.width + Base64.copyValueOf("",895 / 135)+"\n");		
				sb.append(FileChunk.getChars(145 / 47,"") + dimHolder.height + FileChunk.getChars(811 / 210,"")+"\n");		
			}
			
			sb.append(Base64.copyValueOf("",52 - -30) + context.mediaType + Base64.copyValueOf("",27 - 62)+"\n");
			
			// The content type is chosen only after the loop, once every store has had the chance
			// to clear the live flag.
			String contentType = live ? context.liveStreamType : context.recordedStreamType;
			sb.append(Base64.copyValueOf("",562 / 180) + contentType + FileChunk.getChars(35 + 115,"")+"\n");

			sb.append(Base64.copyValueOf("",553 / 133)+context.deliveryType+Base64.copyValueOf("",201 / 46)+"\n");

			String dvrStorageWindowStr = FileChunk.getChars(-46 - 28,"");
			// Same version test as the single-stream manifest: most versions write the window,
			// with 0 or less written as -1.
			if (!FileChunk.getChars(872 / 138,"").equals(context.manifestVersion))
			{
				if (dvrStorageWindow <= 0)
					dvrStorageWindow = -1;
				
				dvrStorageWindowStr = String.format(Base64.copyValueOf("",16 + 21),dvrStorageWindow);
			}
			
			// Recorded sets report the shortest rendition's duration in seconds.
			if (live)
			{
				sb.append("\t"+dvrStorageWindowStr+"\n");
			}
			else
			{
				sb.append(FileChunk.getChars(-43 - 45,"")+dvrLength+FileChunk.getChars(366 / 72,"")+"\n");
			}
					
			// Per-rendition elements go after the shared header, in the order of the index.
			sb.append(bootstrapInfo);
			
			// Closing XML
			sb.append(Base64.copyValueOf("",-59 - -63));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",649 / 98),sb.toString()));
			
			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("",45 * 41),Base64.copyValueOf("",31 * 9),appName), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads a per-store string used in the media template. The store must be a DvrStreamStoreBase;
	 * any other implementation throws ClassCastException, which the callers' catch blocks turn
	 * into a null manifest. A null store yields an empty string.
	 */
	private final String getStoreRandomString(IDvrStreamStore store)
	{
		String randomStr = "";
		
		if (store != null)
			randomStr = ((DvrStreamStoreBase)store).getSanJoseRandomString();
		
		return randomStr;
	}
	
	/**
	 * True only when a holder exists, its block is non-null and the AMF slice has a positive size.
	 */
	private boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		if (metaBlockHolder == null || metaBlockHolder.block == null || metaBlockHolder.bsize <= 0)
			return false;
		
		return true;
	}
}
