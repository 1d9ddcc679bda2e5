/*
 * Holds one reassembled RTP media payload as an ordered list of buffer fragments and pushes it
 * into an IMediaStream as an FLV-style video, audio or data packet. For H.264, write first
 * reframes start-code payloads through fixWrappedNalUnits (when fixH264WrappingProblems is set),
 * then walks 4-byte length-prefixed NAL units with a PacketFragmentListReader to choose the frame
 * type, gather SPS/PPS, optionally drop NAL units by type and update the track's codec config.
 * Only then does it emit a prefix and the fragments. size is meant to equal the sum of fragment
 * lengths: addFragment and clearFragments keep it so, and every method that rebuilds the fragment
 * list resets it. Stream properties are read once, on the first write that has a stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
    /**
     * Payload pieces in order; every reader treats their concatenation as the packet body. clone
     * gets a new list holding the same fragment objects, so buffers are shared between a packet
     * and its clones.
     */
    protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
    
	protected long seq = 0;

    protected long timecode = 0;

    protected long timecodeMillis = 0;

    /**
     * Composition time offset, written as three bytes (high, middle, low) into prefix bytes 2-4
     * for codecs 7, 8, 10 and 11; bits above 24 are dropped, e.g. 0x012345 gives 0x01, 0x23, 0x45.
     */
    protected long timeoffset = 0;

    /**
     * Running sum of fragment lengths; getBytes, toArray, the readers and the final size passed to
     * the stream all rely on it matching the fragments.
     */
    protected int size = 0;

    // FLV tag type: 9 = video
    protected int type = 9;

    // FLV video codec: 7 = AVC
    protected int codec = 7;

    /**
     * For video it is shifted into the high nibble of the first prefix byte, for audio it fills
     * the low nibble; the AVC path in write resets it to 2 and raises it to 1 for key frames or
     * sets 3 for slice types 1/6.
     */
    protected int frameType = 0;
    
    protected boolean debugLog = false;
    
	/**
	 * When set, debug messages go out at info level instead of debug, loadStreamProperties also
	 * turns on debugLog, and write logs extra codec config detail.
	 */
	protected boolean isRTPPacketDebug = false;

	/**
	 * Non-positive values disable NAL filtering; a positive value keeps only NAL units whose type
	 * is below it. Loaded with a default of 0.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	/**
	 * When set, every non-IDR slice NAL unit forces frame type 1, overriding the slice_type
	 * decision.
	 */
	protected boolean isAllISliceKey = false;

	/**
	 * True until loadStreamProperties has read the stream properties; clones copy it, so a clone
	 * of an already loaded packet does not reload them.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When the track already has a codec config and the new one differs, also emits a new codec
	 * config packet instead of only storing it on the track.
	 */
	protected boolean sendCodecConfigChanges = false;
	
    /**
     * Copies the first min(maxlen, size) bytes of the concatenated fragments; returns null when
     * that length is zero or negative. Example: fragments of 3 and 5 bytes with maxlen 4 copy 3
     * bytes from the first and 1 from the second, then stop.
     */
    public byte[] getBytes(int maxlen)
    {
    	byte[] rc = null;
    	int totalLen = 0;
    	int len,tmpLen;
    	maxlen = Math.min(maxlen, size);
    	if (maxlen > 0)
    	{
			rc = new byte[maxlen];

	        for(IPacketFragment fragment : fragments)
	        {
	        	tmpLen = maxlen - totalLen;
	        	// The last fragment copied is cut short so the total never passes maxlen.
	        	len = tmpLen > fragment.getLen() ? fragment.getLen():tmpLen;
	        	System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rc, totalLen, len);
	        	totalLen += len;
	        	if (totalLen >= maxlen)
	        		break;
	        }
    	}
        
    	return rc;
    }

    public RTPPacket()
    {

    }
    
    /**
     * Copies the scalar state and builds a new fragment list over the same fragment objects, so a
     * clone can be rebuilt without changing this packet's list.
     */
    @Override
    public RTPPacket clone()
    {
    	RTPPacket rc = new RTPPacket();
    	rc.seq = seq;    	
    	rc.timecode = timecode;
    	rc.timecodeMillis = timecodeMillis;
    	rc.timeoffset = timeoffset;
    	rc.size = size;
    	rc.type = type;
    	rc.codec = codec;
    	rc.frameType = frameType;
    	rc.debugLog = debugLog;
    	rc.isRTPPacketDebug = isRTPPacketDebug;
    	rc.nalUnitFilter = nalUnitFilter;
    	rc.isISliceKey = isISliceKey;
    	rc.isAllISliceKey = isAllISliceKey;
    	rc.getProperties = getProperties;
    	rc.fixH264WrappingProblems = fixH264WrappingProblems;
    	
    	rc.fragments.addAll(fragments);

    	return rc;
    }
    
    public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * Fragments start empty and size at 0; they are filled through addFragment.
	 */
	public RTPPacket(long seq, long timecode)
    {
        this.seq = seq;
        this.timecode = timecode;
    }

    public List<IPacketFragment> getFragments()
    {
		return fragments;
	}
    
    /**
     * Returns null rather than throwing when there are no fragments.
     */
    public IPacketFragment getFirstFragment()
    {
    	if (fragments.size() > 0)
    		return fragments.get(0);
    	
    	return null;
    }

    public IPacketFragment getLastFragment()
    {
    	int fragmentCount = fragments.size();
    	if (fragmentCount > 0)
    		return fragments.get(fragmentCount-1);
    	
    	return null;
    }

    public long getSeq()
    {
        return seq;
    }

    public void setSeq(long sequence)
    {
        this.seq = sequence;
    }

    public long getTimecode()
    {
        return timecode;
    }

    public void setTimecode(long timecode)
    {
        this.timecode = timecode;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    /**
     * Changes size without touching the fragments, so the caller must keep the sum consistent with
     * what it added.
     */
    public void incSize(int delta)
    {
        this.size += delta;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
    
    public int getCodec()
    {
        return codec;
    }

    public void setCodec(int codec)
    {
        this.codec = codec;
    }

    public int getFrameType()
    {
        return frameType;
    }

    public void setFrameType(int frameType)
    {
        this.frameType = frameType;
    }

    /**
     * Appends and grows size by the fragment length, keeping the size invariant.
     */
    public void addFragment(PacketFragment fragment)
    {
    	fragments.add(fragment);
        size += fragment.getLen();
    }

    /**
     * Inserts at the given list position; size grows the same way as for an append.
     */
    public void addFragment(int index, PacketFragment fragment)
    {
    	fragments.add(index, fragment);
        size += fragment.getLen();
    }
    
    public void clearFragments()
    {
    	fragments.clear();
    	size = 0;
    }
    
    public long getTimeoffset()
    {
        return timeoffset;
    }

    public void setTimeoffset(long timeoffset)
    {
        this.timeoffset = timeoffset;
    }
    
    /**
     * Normal entry point, equivalent to write with isTestMetadata false.
     */
    public void write(RTPTrack rtpTrack, long videoTimecode) 
    {
    	write(rtpTrack, videoTimecode, false);
    }
    
    /**
     * Returns null for an empty packet. A single fragment at offset 0 returns that fragment's own
     * buffer without copying, so writes to the result change the fragment; otherwise copies every
     * fragment in order into a new size-byte array.
     */
    public byte[] toArray()
    {
    	int startIndex = 0;
    	
    	byte[] codecConfigBytes = null;
    	
    	int fragmentCount = fragments.size();
    	if (fragmentCount <= 0)
    		return null;
    	
    	if (fragmentCount == 1)
    	{
	        IPacketFragment fragment = fragments.get(0);
	        if (fragment.getOffset() == 0)
	        	codecConfigBytes = fragment.getBuffer();
    	}
    		
    	if (codecConfigBytes == null)
    	{
    		codecConfigBytes = new byte[size];

	        for(IPacketFragment fragment : fragments)
	        {
	        	System.arraycopy(fragment.getBuffer(), fragment.getOffset(), codecConfigBytes, startIndex, fragment.getLen());
	        	startIndex += fragment.getLen();
	        }
    	}
    	
    	return codecConfigBytes;
    }

    /**
     * Handles a payload that is one length-prefixed unit wrapping start-code framing. It reads the
     * first 4 bytes as the outer length and the next 4 bytes, so the reader passed in is consumed
     * and callers must build a new one afterwards. Exceptions while reading are caught and never
     * reach the caller.
     */
    private final boolean fixWrappedNalUnits(RTPTrack rtpTrack, PacketFragmentListReader fragmentReader)
    {
		boolean hasChanged = false;
		byte[] nalHeaderBytes = new byte[5]; 
		
    	int totalRemaining = getSize();
    	
    	if (fragmentReader.remaining() > 8)
    	{
    		try
			{
				fragmentReader.get(nalHeaderBytes, 0, 4);
				int nalSize = BufferUtils.byteArrayToInt(nalHeaderBytes, 0, 4);

				fragmentReader.get(nalHeaderBytes, 0, 4);
				
				// First case: the outer length covers the rest of the packet and the unit begins
				// with 00 00 00 01. Example: outer length 12 over [00 00 00 01][a b][00 00 00
				// 01][c d] (16 bytes total) becomes [len 2][a b][len 2][c d], and the fragment
				// starts at 4 so the outer prefix is dropped.
				if (nalSize == totalRemaining-4 && nalHeaderBytes[0] == 0 && nalHeaderBytes[1] == 0 && nalHeaderBytes[2] == 0 && nalHeaderBytes[3] == 1)
				{
					byte[] nalBytes = toArray();

					int offset = -1;
					
					for(int i=4;i<nalBytes.length-4;i++)
					{
						if (nalBytes[i] == 0 && nalBytes[i+1] == 0 && nalBytes[i+2] == 0 && nalBytes[i+3] == 1)
						{
							// Each start code found is overwritten with the distance from the
							// previous code to this one minus 4, i.e. the length of the unit that
							// follows the previous code.
							if (offset >= 0)
								BufferUtils.intToByteArray(i-offset-4, nalBytes, offset, 4);
							offset = i;
						}
					}
					
					// The last unit runs to the end of the packet, so its length is measured from
					// the final start code to the array end.
					if (offset >= 0)
						BufferUtils.intToByteArray(nalBytes.length-offset-4, nalBytes, offset, 4);
					
					fragments.clear();
					fragments.add(new PacketFragment(nalBytes,4,nalBytes.length-4));
					
					this.size = nalBytes.length-4;
					hasChanged = true;
				}
				
				// After the second read, nalHeaderBytes[0] is the first byte inside the outer
				// unit, so this is that unit's type.
				int nalUnitType = nalHeaderBytes[0] & 0x1f;
				
				String mode = rtpTrack.getTrackInfo(Base64.copyValueOf("",27*39));
				// A missing track info value counts as empty, which is what allows the second
				// case.
				if (mode == null)
					mode = "";
				
				// NAL unit types 1 and 5 are coded slices
				if (!hasChanged && mode.equals("") && nalSize == totalRemaining-4 && (nalUnitType != 1 && nalUnitType != 5))
				{
					// Second case: the outer length covers the rest but the inner unit is not a
					// slice and holds embedded 4-byte start codes. offset starts at 0, so the
					// outer prefix itself is rewritten. Example: outer length 9 over [67 x y][00
					// 00 00 01][68 z] becomes [len 3][67 x y][len 2][68 z].
					byte[] nalBytes = toArray();

					int offset = 0;
					
					for(int i=4;i<nalBytes.length-4;i++)
					{
						if (nalBytes[i] == 0 && nalBytes[i+1] == 0 && nalBytes[i+2] == 0 && nalBytes[i+3] == 1)
						{
							if (offset >= 0)
								BufferUtils.intToByteArray(i-offset-4, nalBytes, offset, 4);
							offset = i;
						}
					}

					if (offset >= 0)
						BufferUtils.intToByteArray(nalBytes.length-offset-4, nalBytes, offset, 4);

					fragments.clear();
					fragments.add(new PacketFragment(nalBytes,0,nalBytes.length));
					
					this.size = nalBytes.length;
					hasChanged = true;
				}
			}
			catch (Exception e)
			{
			}
    	}
		
		return hasChanged;
    }

    /**
     * Walks the length-prefixed NAL units and collects SPS (type 7) and PPS (type 8), including
     * units decoded out of an access unit delimiter. The AUD path may also set frameType to 1 as a
     * side effect. Missing SPS or PPS is taken from the track; if either is still missing the
     * result is null.
     */
    public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
    {
    	RTPPacketCodecConfigInfo codecConfigInfo = null;
    	
    	byte[] nalHeaderBytes = new byte[5]; 
    	
    	int totalRemaining = getSize();
        PacketFragmentListReader fragmentReader = new PacketFragmentListReader(fragments, totalRemaining);
        
        // fixWrappedNalUnits consumes bytes from the reader, so size and the reader are rebuilt
        // before the walk.
        if (this.fixH264WrappingProblems)
        {
        	fixWrappedNalUnits(rtpTrack, fragmentReader);
        	totalRemaining = getSize();
        	fragmentReader = new PacketFragmentListReader(fragments, totalRemaining);
        }
        
    	while(fragmentReader.remaining() >= 5)
    	{
    		// Each unit starts with a 4-byte length followed by its header byte; the length counts
    		// the header byte but not the 4 length bytes.
    		fragmentReader.get(nalHeaderBytes);
            int nalSize = BufferUtils.byteArrayToInt(nalHeaderBytes,0,4);
            int nalUnitType = nalHeaderBytes[4] & 0x1f;
    		
    		// Counts body bytes read past the header byte, so the skip below lands on the next
    		// unit. Example: a 10-byte unit that is not read skips 9 bytes; an SPS of 10 bytes
    		// reads 9 and skips 0.
    		int nalBytesRead = 0;
    		
    		// look for SPS (7) and PPS (8)
    		if (nalSize > 1 && (nalUnitType==7 || nalUnitType==8))
    		{
    			if(fragmentReader.remaining() >= nalSize-1-nalBytesRead)
    			{
	    			byte[] nalBytes = new byte[nalSize];

	    			nalBytes[0] = nalHeaderBytes[4];
		            nalBytesRead = nalSize-1;
		            fragmentReader.get(nalBytes, 1, nalBytesRead);

		            if (codecConfigInfo == null)
		            	codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalUnitType==7)
					{
						codecConfigInfo.sps = nalBytes;
					}
					else if (nalUnitType==8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						
						codecConfigInfo.ppss.add(nalBytes);
					}
				}
    		}
    		// access unit delimiter
    		else if (nalSize > 1 && (nalUnitType==9 && fragmentReader.remaining() >= nalSize-1-nalBytesRead))
    		{
    			byte[] nalBytes = new byte[nalSize];
    			int skipNalStartCode = 3;

    			nalBytes[0] = nalHeaderBytes[4];
	            nalBytesRead += nalSize-1;
	            fragmentReader.get(nalBytes, 1, nalBytesRead);
    			
				AudDecode decodeResult = decodeAud(nalBytes, skipNalStartCode, nalBytes.length-skipNalStartCode);
				if (decodeResult.isKeyFrame)
	    			this.frameType = 1;
				if (decodeResult.codecConfigInfo != null)
					codecConfigInfo = decodeResult.codecConfigInfo;
    		}
            
	    	// A unit whose declared length runs past the data ends the walk; what was collected so
	    	// far is still used.
	    	if (fragmentReader.remaining() < nalSize-1-nalBytesRead)
	    		break;
	    	
	    	fragmentReader.skip(nalSize-1-nalBytesRead);
	    	
	    	if (fragmentReader.remaining() == 0)
	    		break;
    	}

    	if (codecConfigInfo != null)
    	{
	    	if (codecConfigInfo.sps == null && rtpTrack != null)
	    		codecConfigInfo.sps = rtpTrack.getSPS();
	    	if (codecConfigInfo.ppss == null && rtpTrack != null)
	    		codecConfigInfo.ppss = rtpTrack.getPPS();
	    	
	    	if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
	    		codecConfigInfo = null;
    	}
    	
    	return codecConfigInfo;
    }
    
    /**
     * Accumulates results across all NAL units decoded by one decodeAud call.
     */
    class AudDecode
    {
    	public boolean isKeyFrame = false;
    	public RTPPacketCodecConfigInfo codecConfigInfo = null;
    }

    /**
     * Classifies one NAL unit given the offset of its header byte: type 5 marks a key frame, types
     * 7/8 are copied into the config, and type 1 is key only when its slice_type is 2 or 7. Empty
     * input is ignored.
     */
    public void decodeAudNALUnit(AudDecode decodeResult, byte[] nalBytes, int offset, int length)
    {
		if (length < 1)
			return;
		int nalUnitType = nalBytes[offset] & 0x1f;
		if (nalUnitType == 5)
    	{
    		decodeResult.isKeyFrame = true;
    	}
		else if (nalUnitType == 7 || nalUnitType == 8)
		{
            if (decodeResult.codecConfigInfo == null)
            	decodeResult.codecConfigInfo = new RTPPacketCodecConfigInfo();
            
        	byte[] nalUnit = new byte[length];
			System.arraycopy(nalBytes, offset, nalUnit, 0, length);
            
			if (nalUnitType == 7)
			{
				decodeResult.codecConfigInfo.sps = nalUnit;
			}
			else
			{
				if (decodeResult.codecConfigInfo.ppss == null)
					decodeResult.codecConfigInfo.ppss = new ArrayList<byte[]>();
				decodeResult.codecConfigInfo.ppss.add(nalUnit);
			}
		    
		}
    	else if (nalUnitType == 1)
		{
			// strip emulation prevention bytes from the start of the slice header
			byte[] pSliceBytes = new byte[20];
			int pSliceBytesIndex = 0;
			// Copies up to 20 bytes after the header byte, dropping each 0x03 that follows two
			// zero bytes, so the Exp-Golomb fields are read from unescaped data.
			for (int j=1;j<pSliceBytes.length+1 && j<length;j++)
			{
				if (j<2 || nalBytes[offset+j] != 0x03 || (nalBytes[offset+j-1] != 0x00 || nalBytes[offset+j-2]!=0x00))
		    	{		    	
					pSliceBytes[pSliceBytesIndex] = nalBytes[offset+j];
					pSliceBytesIndex++;
		    	}
			}
			
			BitReader reader = new BitReader(pSliceBytes, pSliceBytesIndex);
			// Both fields are unsigned Exp-Golomb codes. Example: first byte 0x88 (bits 1 0001000)
			// gives first_mb_in_slice 0 and slice_type 7, so the unit counts as a key frame.
			reader.readExpGolomb();	// first_mb_in_slice
			int slice_type = reader.readExpGolomb();	// slice_type
			if (slice_type==2||slice_type==7)
			{
				decodeResult.isKeyFrame = true;
			}
		}    	
    }
    
    /**
     * Splits the buffer on 3-byte start codes 00 00 01 and decodes each unit between consecutive
     * codes, with the last one running to the end. Bytes before the first code are ignored, and
     * nothing is decoded when no code is found.
     */
    public AudDecode decodeAud(byte[] buf, int offset, int length)
    {
    	AudDecode decodeResult = new AudDecode();

    	int nalCount = 0;
    	int startOffset = -1;
    	// The bound length-3 keeps i+2 inside the range, so a start code occupying the last three
    	// bytes is not detected.
    	for(int i=0;i<length-3;i++)
    	{
    		if (buf[offset+i] == 0 && buf[offset+i+1] == 0 && buf[offset+i+2] == 1)
    		{
    			if (startOffset >= 0)
    			{
    				nalCount++;
    				decodeAudNALUnit(decodeResult, buf, offset+startOffset, i-startOffset);
    			}
    			
    			startOffset = i+3;
    		}
    	}

    	if (startOffset > 0)
    	{
    		nalCount++;
    		decodeAudNALUnit(decodeResult, buf, offset+startOffset, length-startOffset);
    	}
		return decodeResult;
    }
    
    /**
     * Reads five stream properties once per packet. nalUnitFilter defaults to 0 (off), while the
     * flags keep their current values as defaults.
     */
    private final void loadStreamProperties(IMediaStream stream)
	{
    	if (getProperties && stream != null)
    	{
			nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.getChars(670/125,""), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.copyValueOf("",324/51), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.getChars(59-14,""), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.copyValueOf("",73+63), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.copyValueOf("",237/61), isRTPPacketDebug);
			if (isRTPPacketDebug)
    			debugLog = true;
			getProperties = false;
    	}
	}
    
    /**
     * Flattens the fragments and converts start-code framing into 4-byte length prefixes. Payloads
     * shorter than 4 bytes, or not beginning with a start code, are left as they are.
     */
    public void h264StartCodesToLengths()
    {
        
    	int totalLen = getSize();
    	byte[] nalBytes = new byte[totalLen];
		int pos = 0;
        for(IPacketFragment fragment : fragments)
        {
        	System.arraycopy(fragment.getBuffer(), fragment.getOffset(), nalBytes, pos, fragment.getLen());
        	pos += fragment.getLen();
        }

        if (totalLen >= 4)
    	{
        	// With 4-byte start codes each code is overwritten in place by the length of the unit
        	// after it, and the result becomes one fragment of unchanged size.
        	if (nalBytes[0] == 0 && nalBytes[1] == 0 && nalBytes[2] == 0 && nalBytes[3] == 1)
        	{
        		int offset = 0;
	    	    for(int i=4; i<nalBytes.length-4; i++) 
	    	    {
	    	    	if (nalBytes[i] == 0 && nalBytes[i+1] == 0 && nalBytes[i+2] == 0 && nalBytes[i+3] == 1)
	    	    	{
   		    	    	if (offset >= 0)
		    	    	{
		    	    		BufferUtils.intToByteArray(i-offset-4, nalBytes, offset, 4);
		    	    	}
	    	    		offset = i;
	    	    	}
	    	    }
	
		    	if (offset >= 0)
 	    		{
	    	    	BufferUtils.intToByteArray(nalBytes.length-offset-4, nalBytes, offset, 4);
		    	}
	
		    	fragments.clear();
		    	fragments.add(new PacketFragment(nalBytes,0,nalBytes.length));
				
				this.size = nalBytes.length;
        	}
        	else if (nalBytes[0] == 0 && nalBytes[1] == 0 && nalBytes[2] == 1)
        	{
        	   	fragments.clear();
        		int offset = 0;
				this.size = 0;
                
        	   	for(int i=3; i<nalBytes.length-3; i++) 
        	    {
        	    	if (nalBytes[i] == 0 && nalBytes[i+1] == 0 && nalBytes[i+2] == 1)
        	    	{
        	    		if (offset >= 0)
        	    		{
        	    			int nalLength = i-offset-3;
        	    			byte[] nalLengthBytes = BufferUtils.intToByteArray(nalLength, 4);
        	    			fragments.add(new PacketFragment(nalLengthBytes,0,nalLengthBytes.length));
        	    			fragments.add(new PacketFragment(nalBytes,offset+3,nalLength));
        	    			this.size += nalLength + nalLengthBytes.length;
        	    		}
        	    		offset = i;
        	    	}
        	    }

        	    if (offset >= 0)
        	    {
		    		int nalLength = nalBytes.length-offset-3;
	    			byte[] nalLengthBytes = BufferUtils.intToByteArray(nalLength, 4);
	    			fragments.add(new PacketFragment(nalLengthBytes,0,nalLengthBytes.length));
	    			fragments.add(new PacketFragment(nalBytes,offset+3,nalLength));
	    			this.size += nalLength + nalLengthBytes.length;
        	    }
		    	
        	}
        	
    	}
    }
    
    /**
     * Builds the packet prefix from type, codec and frameType, running the H.264 analysis first
     * for AVC video. It then writes the prefix and the fragments to the track's stream, in the
     * order timecode, size, start, prefix, data. A true isTestMetadata returns without touching
     * the stream or the packet.
     */
    public void write(RTPTrack rtpTrack, long videoTimecode, boolean isTestMetadata)
    {
    	if (isTestMetadata)
    		return;
		
		try
		{
			byte[] mediaPrefixBytes = null;
			// The stream may be null. Properties are then not loaded and nothing is written, but
			// H.264 parsing and the track codec config update still run.
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			
			int totalLen = 0;
			
			boolean isNALUnitDisplayed = true;
			
	    	loadStreamProperties(stream);
			
			// video
			if (type == 9)
			{
				// AVC
				if (codec == 7)
				{
					frameType = 2;
					
					byte[] nalHeaderBytes = new byte[5]; 
					// A 20-byte window of the slice header is enough to reach first_mb_in_slice
					// and slice_type.
					byte[] pSliceBytes = new byte[20];
					byte[] nalBytesFiltered = new byte[20];
					
					int totalRemaining = getSize();
		            PacketFragmentListReader fragmentReader = new PacketFragmentListReader(fragments, totalRemaining);
		            
		            // fixWrappedNalUnits reads 8 bytes from the reader, so a fresh reader over the
		            // possibly rebuilt fragments is needed.
		            if (fixH264WrappingProblems)
		            {
		            	fixWrappedNalUnits(rtpTrack, fragmentReader);		            	
		            	totalRemaining = getSize();
		            	fragmentReader = new PacketFragmentListReader(fragments, totalRemaining);
		            }
		            
		            RTPPacketCodecConfigInfo codecConfigInfo = null;
		            
		            boolean hasPFrameFiltered = false;
		            int nalCurrentOffset = 0;
		            // Each kept entry records the flat-buffer offset and length (length prefix
		            // included) of one unit. Its buffer stays null until the flattened copy is
		            // attached after the walk.
		            List<IPacketFragment> fragmentsFiltered = nalUnitFilter > 0 ? new ArrayList<IPacketFragment>() : null;
		            
		            // only written if a slice or other displayable NAL unit is found
		            isNALUnitDisplayed = false;
		            
			    	while(true)
			    	{
			    		// Fewer than 5 bytes cannot hold a length and header. The packet is
			    		// trimmed to the bytes consumed so far, and a warning is logged.
			    		if (fragmentReader.remaining() < 5)
			    		{
	    					totalLen = fragmentReader.count();
	    					if (totalLen < 0)
	    						totalLen = 0;
	    					
	    					if (totalLen > 0)
	    						PacketFragmentListReader.trim(fragments, totalLen);
				    		this.size = totalLen;
				    		
				    		if (!isTestMetadata)
				    			WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.copyValueOf("",49*21));
				    		
				    		break;
			    		}
			    		
			    		nalCurrentOffset = fragmentReader.count();
			    		fragmentReader.get(nalHeaderBytes);
			            int nalSize = BufferUtils.byteArrayToInt(nalHeaderBytes,0,4);
		                byte nalHeaderByte = nalHeaderBytes[4];
			            
			    		int nalUnitType = nalHeaderByte & 0x1f;
			    		int nalBytesRead = 0;
						
			            // A negative length, or one longer than the remaining data, stops parsing
			            // without trimming, leaving the packet as it is.
			            if (nalSize-1 > fragmentReader.remaining() || nalSize < 0)
			            {
			            	break;
			            }
			            
			            if (debugLog)
			            {
			            	String logMsg = FileChunk.getChars(-19 - -48,"")+Integer.toHexString(nalHeaderByte & 0xff) + FileChunk.getChars(21*31,"") + nalSize + ""+totalRemaining +Base64.copyValueOf("",18+50)+ H264Utils.nalUnitTypeToStr(nalUnitType);
			    			if (isRTPPacketDebug)
			    				WMSLoggerFactory.getLogger(RTPPacket.class).info(logMsg);
			    			else
			    				WMSLoggerFactory.getLogger(RTPPacket.class).debug(logMsg);
			            }
			    		
			    		// IDR slice
			    		if (nalUnitType == 5)
				    	{
		    				this.frameType = 1;
		    				isNALUnitDisplayed = true;
			    		}
			    		// access unit delimiter
			    		else if (nalUnitType == 9)
			    		{
			    			isNALUnitDisplayed = true;
			    			// The AUD body is read whole, and its embedded start-code units are
			    			// decoded from 3 bytes into the unit, which can mark a key frame or
			    			// supply SPS/PPS.
			    			if (fragmentReader.remaining() >= nalSize-1-nalBytesRead)
			    			{
			                	byte[] nalBytes = new byte[nalSize];
			        			nalBytes[0] = nalHeaderBytes[4];
			        
			        			nalBytesRead += nalSize-1;
			        			fragmentReader.get(nalBytes, 1, nalBytesRead);
				    			
			        			AudDecode decodeResult = decodeAud(nalBytes, 3, nalBytes.length-3);
			    				if (decodeResult.isKeyFrame)
			    	    			this.frameType = 1;
			    				if (decodeResult.codecConfigInfo != null)
			    					codecConfigInfo = decodeResult.codecConfigInfo;
			    			}
			    		}
			    		// non-IDR slice
			    		else if (nalUnitType == 1)
			    		{
			    			isNALUnitDisplayed = true;
			    			// Reads at most 20 bytes, clipped to the data left and to the unit
			    			// body; nalBytesRead records the count so the later skip stays
			    			// aligned.
			    			nalBytesRead = pSliceBytes.length;
			    			if (nalBytesRead > fragmentReader.remaining())
			    				nalBytesRead = fragmentReader.remaining();
			    			if (nalBytesRead > nalSize-1)
			    				nalBytesRead = nalSize-1;
		    			
			    			fragmentReader.get(pSliceBytes,0,nalBytesRead);
			    			
			    			int bytesLen = 0;
			    			for (int j=0;j<nalBytesRead;j++)
			    			{
			    				if (j<2 || pSliceBytes[j] != 0x03 || (pSliceBytes[j-1] != 0x00 || pSliceBytes[j-2]!=0x00))
				    			{		    	
				    				nalBytesFiltered[bytesLen] = pSliceBytes[j];
					    			bytesLen++;
				    			}
			    			}
			    			
			    			BitReader reader = new BitReader(nalBytesFiltered, bytesLen);
			    			reader.readExpGolomb();	// first_mb_in_slice
			    			int slice_type = reader.readExpGolomb();	// slice_type
			    			// Maps slice types to FLV frame types: I (2/7) gives 1 or 2 depending
			    			// on isISliceKey, B (1/6) gives 3, and P slices keep 2. Example: a
			    			// first header byte 0xC0 decodes slice_type 0 and leaves 2.
			    			if (slice_type==2||slice_type==7)
			    			{
			    				this.frameType = isISliceKey ? 1 : 2;
			    			}
			    			else if (slice_type==1 || slice_type==6)
			    			{
				    			this.frameType = 3;
			    			}
			    			
			    			// force a key frame for every non-IDR slice
			    			if (isAllISliceKey)
			    				this.frameType = 1;


			    			if (debugLog)
			    			{
			    				String logMsg = Base64.copyValueOf("",90+25)+slice_type + Base64.copyValueOf("",82-73) +this.frameType + ""+FLVUtils.frameTypeToString(this.frameType) + FileChunk.getChars(61*45,"") + isISliceKey + Base64.copyValueOf("",63*61) + isAllISliceKey;
			    				if (isRTPPacketDebug)
			    					WMSLoggerFactory.getLogger(RTPPacket.class).info(logMsg);
			    				else
			    					WMSLoggerFactory.getLogger(RTPPacket.class).debug(logMsg);
			    			}
			    		}
			    		// SPS or PPS
			    		else if (nalUnitType == 7 || nalUnitType == 8)
			    		{
			    			// Parameter sets are kept only when the whole unit is present.
			    			if (fragmentReader.remaining() >= nalSize-1-nalBytesRead)
			    			{
			    				byte[] nalBytes = new byte[nalSize];
			    				nalBytes[0] = nalHeaderBytes[4];
	
			    				nalBytesRead += nalSize-1;
			    				fragmentReader.get(nalBytes, 1, nalBytesRead);
	
			    				if (codecConfigInfo == null)
			    					codecConfigInfo = new RTPPacketCodecConfigInfo();
			    				
			    				if (nalUnitType == 7)
			    				{
			    					codecConfigInfo.sps = nalBytes;
			    				}
			    				else
			    				{
			    					if (codecConfigInfo.ppss == null)
			    						codecConfigInfo.ppss = new ArrayList<byte[]>();
			    					codecConfigInfo.ppss.add(nalBytes);
			    				}
			    			}
			    		}
			    		else if (nalUnitType <= 6)
			    		{
			    			isNALUnitDisplayed = true;
			    		}
			    		
			    		if (fragmentsFiltered != null)
			    		{
			    			// Units of a type below the filter are kept; dropping any other unit
			    			// sets the flag that triggers the rebuild. Example: a filter of 6
			    			// keeps slice types 1-5 and drops SEI and parameter sets.
			    			if (nalUnitType < nalUnitFilter)
			   			    	fragmentsFiltered.add(new PacketFragment(null,nalCurrentOffset,nalSize+4));
			   			    else
			   			    	hasPFrameFiltered = true;
			    		}
			    		
				    	if (fragmentReader.remaining() < nalSize-1-nalBytesRead)
				    	{
	    					// A unit cut short trims the packet back to where that unit started:
	    					// the reader position minus its 5 header bytes and any body bytes
	    					// already read. Example: position 125 after a 5-byte header and 20
	    					// slice bytes trims to 100.
	    					totalLen = fragmentReader.count()-5-nalBytesRead;
	    					if (totalLen < 0)
	    						totalLen = 0;
	    					
	    					if (totalLen > 0)
	    						PacketFragmentListReader.trim(fragments, totalLen);
				    		this.size = totalLen;
				    		
				    		if (!isTestMetadata)
				    			WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.copyValueOf("",85+4));
				    		
				    		break;
				    	}
				    	fragmentReader.skip(nalSize-1-nalBytesRead);
				    	
				    	if (fragmentReader.remaining() == 0)
				    		break;
			    	}
			    	
			    	// The kept entries hold offsets into the flattened payload, so the current
			    	// fragments are copied into one buffer first and the entries are pointed at
			    	// it. size is then recomputed from their lengths.
			    	if (fragmentsFiltered != null && hasPFrameFiltered && getSize() >= 0)
			    	{
			    		byte[] buf = new byte[this.getSize()];
			    		int offset = 0;
			        	for(IPacketFragment fragment : fragments)
			            {
			            	int len = fragment.getLen();
			                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, offset, len);
			                offset += len;
			            }
		    		
			        	this.size = 0;
			        	for (IPacketFragment fragment : fragmentsFiltered)
			        	{
			        		fragment.setBuffer(buf);
			        		this.size += fragment.getLen();
			        	}
			    		fragments = fragmentsFiltered;
			    	}

		    		// The AVC config is built from SPS, PPS and the track's profile-level-id. The
		    		// first config seen is stored on the track and written; later ones are stored
		    		// only when their bytes differ, and written only when sendCodecConfigChanges
		    		// is set.
		    		if (codecConfigInfo != null)
		    		{
		    			boolean writeConfig = false;
		    			boolean setConfig = false;
		    			byte[] codecConfigBytes = null;
		    			
		    			if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
		    	    	{
		    				byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
		    				codecConfigBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss,profileLevelIdBytes);
		    				if (codecConfigBytes != null)
		    				{
		    					byte[] currentCodecConfigBytes = rtpTrack.getCodecConfig();
	
		    					if (currentCodecConfigBytes == null)
		    					{
		    						writeConfig = true;
		    						setConfig = true;
		    					}
		    					else
		    					{
	    			    	    	if (isRTPPacketDebug)
	    		    		    	{
	    		    		    		H264CodecConfigInfo sdpCodecInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
	    		    		    		
	        			    	    	H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);

	    	                    		String codecConfigStr = "";
	    				    	    	if (parts != null)
				    				    {
				    						String str = parts.getProfileLevelIdStr();
				    						if (str.length() > 0)
				    						{
				    							codecConfigStr += Base64.copyValueOf("",49-59) + str.toUpperCase();
				    						}
				    						str = parts.getSpropParameterSetsStr();
				    						if (str.length() > 0)
				    						{
				    							codecConfigStr += FileChunk.getChars(1156/166,"") + str;
				    						}
	    			    				}
	    		    		    		WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.copyValueOf("",-61-41)+codecConfigStr);
	    	    		    			WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.copyValueOf("",54+104)+BufferUtils.encodeHexString(codecConfigInfo.sps));
	    	    		    			WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.copyValueOf("",2-48)+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));

	    		    		    		WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.copyValueOf("",1074/164) + sdpCodecInfo.toString());	        			    			    		
	    		    		    	}
		    						setConfig = !Arrays.equals(currentCodecConfigBytes, codecConfigBytes);
		    						if (sendCodecConfigChanges)
		    							writeConfig = setConfig;
		    					}
		    				}
		    	    	}
		    	    	
		    			if (setConfig)
		    				rtpTrack.setCodecConfig(codecConfigBytes);
		    			
		    			if (writeConfig)
		    				RTPUtils.writeCodecConfig(rtpTrack, videoTimecode, codecConfigBytes);
		    		}
		    		
		    	}
				
				// For codecs 7, 8, 10 and 11 the prefix is 5 bytes: frameType in the high nibble
				// and codec in the low nibble, then packet type 1, then the 24-bit timeoffset.
				// Example: codec 7 with frameType 1 gives 0x17, and with frameType 2 gives 0x27.
				switch(codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						// frame/codec byte, packet type and composition time offset
						mediaPrefixBytes = new byte[5];
						mediaPrefixBytes[0] = (byte)(codec + (this.frameType << 4));
						mediaPrefixBytes[1] = 1;
						mediaPrefixBytes[2] = (byte)(timeoffset >> 16 & 0xFF);
						mediaPrefixBytes[3] = (byte)(timeoffset >> 8 & 0xFF);
						mediaPrefixBytes[4] = (byte)(timeoffset & 0xFF);
						break;
					
					default:
						mediaPrefixBytes = new byte[1];
						mediaPrefixBytes[0] = (byte)(codec + (this.frameType << 4));
						break;
				}
			}
			// audio
			else if (type == 8)
			{
				// For audio, codec goes in the high nibble and frameType in the low nibble.
				// Example: codec 10 with frameType 15 gives 0xAF, and AAC adds a second byte of 1.
				switch(codec)
				{
					// AAC
					case 10:
						mediaPrefixBytes = new byte[2];
						mediaPrefixBytes[0] = (byte)((codec << 4) + frameType);
						mediaPrefixBytes[1] = 1;
						break;
						
					default:
						mediaPrefixBytes = new byte[1];
						mediaPrefixBytes[0] = (byte)((codec << 4) + frameType);
						break;
				}				
			}
			
			// Non-AVC packets keep isNALUnitDisplayed true, so for them only an empty payload
			// blocks the write. The size given to the stream includes the prefix.
			if (isNALUnitDisplayed && getSize() > 0)
			{
				totalLen = getSize() + (mediaPrefixBytes == null ? 0 : mediaPrefixBytes.length);
				
				if (stream != null)
				{
					rtpTrack.checkSendMetadata(videoTimecode);
				
					if (debugLog)
					{
						String logMsg = Base64.copyValueOf("",-64 - -32)+((type == 9 ? Base64.copyValueOf("",45+82) : Base64.copyValueOf("",64-58)))+Base64.copyValueOf("",55*3)+totalLen+FileChunk.getChars(47+70,"")+videoTimecode+""+timecode+""+System.currentTimeMillis()+""+timeoffset+ (type == 9 ? Base64.copyValueOf("",13*43) + (this.frameType == 1) : "");											
		    			if (isRTPPacketDebug)
		    				WMSLoggerFactory.getLogger(RTPPacket.class).info(logMsg);
		    			else
		    				WMSLoggerFactory.getLogger(RTPPacket.class).debug(logMsg);
					}
					
					byte[] nalBytes = null;
					int offset = 0;
					if (type == 9)
					{
						int nalSize = mediaPrefixBytes.length;

			        	for(IPacketFragment fragment : fragments)
			            {
			            	nalSize += fragment.getLen();
			            }
						
						// The stream gets the videoTimecode argument, not this packet's timecode
						// field, which appears only in the debug log.
						stream.setVideoTC(videoTimecode, true);
						stream.setVideoSize(totalLen);
						stream.startVideoPacket();
			            stream.addVideoData(mediaPrefixBytes, 0, mediaPrefixBytes.length);
					}
					else if (type == 8)
					{
						stream.setAudioTC(videoTimecode, true);
						stream.setAudioSize(totalLen);
						stream.startAudioPacket();
						stream.addAudioData(mediaPrefixBytes, 0, mediaPrefixBytes.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(videoTimecode, true);
						stream.setDataSize(totalLen);
						stream.startDataPacket();
						if (mediaPrefixBytes != null)
							stream.addDataData(mediaPrefixBytes, 0, mediaPrefixBytes.length);
					}

		        	for(IPacketFragment fragment : fragments)
		        	{
						// Zero-length fragments, such as filter entries for empty units, are
						// skipped instead of being written as empty data.
						if (fragment.getLen() <= 0)
							continue;
						
						if (type == 9)
						{
							if (nalBytes != null)
							{
			                    System.arraycopy(fragment.getBuffer(), fragment.getOffset(), nalBytes, offset, fragment.getLen());
								offset += fragment.getLen();
							}
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if (type == 8)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
		        	}
					
					if (nalBytes != null)
					{
						int maxNalPriority = 0; 
						
						int pos = 0;
						int nalLength = 0;
						int nalCount = 0;
						while(nalBytes.length-pos >= 5)
						{
							nalLength = BufferUtils.byteArrayToInt(nalBytes, pos, 4);
			    			int nalUnitType = nalBytes[pos + 4] & 0x1f;
			    			int nalPriority = (nalBytes[pos + 4] >> 5) & 0x07;
							if (nalPriority > maxNalPriority)
								maxNalPriority = nalPriority;
							
							pos = pos + nalLength + 4;
							nalCount++;
							if (pos >= nalBytes.length)
								break;
						}
						if (pos != nalBytes.length)
							return;
						
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception anywhere in the write path is logged with its stack trace and not
			// rethrown, so the stream may already hold part of the packet.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(FileChunk.getChars(-42 - -17,"")+e.toString());
			e.printStackTrace();
		}
		
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	/**
	 * Read by getH264CodecConfigInfo and write before they parse; when false, payloads are walked
	 * as length-prefixed units exactly as they arrived.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	/**
	 * Stored only through this accessor and copied by clone; nothing shown here reads it back
	 * except getTimecodeMillis.
	 */
	public void setTimecodeMillis(long rtpTimecodeMillis)
	{
		this.timecodeMillis = rtpTimecodeMillis;
	}
}
