/*
 * Checks whether a byte range holds well-formed Speex frames by walking its bits with an
 * IBitReader. validateFrame skips up to two wideband layer headers using WB_SKIP_TABLE, then reads
 * a narrowband submode and either skips that frame's bits using NB_SKIP_TABLE or handles in-band
 * and terminator codes, returning a VALIDFRAMERESULT code. validatePacket calls it while at least
 * 43 bits remain and returns false on the first error.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;

	public static final int SPEEX_CHANNELS_MONO = 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;
	
	/**
	 * Indexed by the 4-bit in-band signal id; each entry is the number of bits to skip.
	 */
	public final static int INBAND_SKIP_TABLE[] = {1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64};
	
	/**
	 * Total bits per 3-bit wideband submode. The -1 entries mark codes 5 to 7, which validateFrame
	 * rejects.
	 */
	public final static int WB_SKIP_TABLE[] = {4, 36, 112, 192, 352, -1, -1, -1};
	
	/**
	 * Indexed 0 to 8 by narrowband submode. validateFrame subtracts the 5 bits already read, which
	 * are the flag bit and the 4-bit submode.
	 */
	public final static int NB_SKIP_TABLE[] = {5, 43, 119, 160, 220, 300, 364, 492, 79};
	
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	public static int validateFrame(IBitReader br)
	{
		if (br.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		int frameCount = 0;
		int submode;
		int bitLength;
		
		while (br.remaining() >= 5)
		{
			int submodeidx = 0;
			
			// loop through subband info
			while (br.remaining() >= 4 && br.getInt(1) != 0)
			{
				submode = br.getInt(3);
				bitLength = WB_SKIP_TABLE[submode];
				
				if (bitLength < 0)
					return VALIDFRAMERESULT_ERROR;
				
				// skip the submode_bits
				bitLength -= NB_SUBMODE_BITS;
				if (br.remaining() < bitLength)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(bitLength);
				
				// A third wideband layer in one frame is an error.
				if (++submodeidx > 2)
					return VALIDFRAMERESULT_ERROR;
				
				// check for more subband info
				if (br.remaining() < 1 || br.peekInt(1) == 0)
					break;
			}
			
			// if we found a valid NB frame, then thats ok
			if (frameCount > 0)
				return VALIDFRAMERESULT_GOODFRAME;
			
			if (br.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;
			
			// The zero flag bit was consumed by the loop condition, so with these 4 bits the frame
			// has used 5 bits.
			submode = br.getInt(NB_SUBMODE_BITS);
			
			if(submode == 0xF)
				return VALIDFRAMERESULT_ENDSEQUENCE;
			
			if(submode == 0xE)
			{
				// in-band signal; next 4 bits contain signal id
				if (br.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;
				
				submode = br.getInt(NB_SUBMODE_BITS);
				
				bitLength = INBAND_SKIP_TABLE[submode];
				
				if (br.remaining() < bitLength)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(bitLength);
				// Restarts the outer loop, which returns OK once fewer than 5 bits remain.
				continue;
			}
			else if(submode == 0xD)
			{
				// character inband - next 5 bits are length in bytes
				if (br.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				
				// A 5-bit byte count times 8. A count of 3 skips 24 bits.
				bitLength = br.getInt(5) << 3;
				
				if (br.remaining() < bitLength)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(bitLength);
				continue;
			}
			else if (submode > 8)
				return VALIDFRAMERESULT_ERROR;
			

			bitLength = NB_SKIP_TABLE[submode];
			
			// skip the bits already read for this frame
			bitLength -= 5;
			if (br.remaining() < bitLength)
				return VALIDFRAMERESULT_ERROR;
			
			br.skip(bitLength);
			frameCount++;
			
			// peekInt leaves the bit unread, so a following zero flag stays available to the next
			// call.
			if (br.remaining() < 1)
				return VALIDFRAMERESULT_GOODFRAME;
			
			if (br.peekInt(1) == 0)
				return VALIDFRAMERESULT_GOODFRAME;
		}
		
		return VALIDFRAMERESULT_OK;
	}
	
	public static boolean validatePacket(byte[] data, int offset, int size)
	{
		boolean isEndSequence = true;
		
		try
		{
			IBitReader br = new BitReaderFast(data,offset,size);
 
			int endSequenceCount = 0;
			int unusedFrameCount = 0;
			
			while(true)
			{
				
				// Stops once fewer than 43 bits remain, which equals NB_SKIP_TABLE[1].
				if (br.remaining() < 43)
					break; // not enough to validate another frame
				
				int result = validateFrame(br);
				
				if (result == VALIDFRAMERESULT_ERROR)
					return false;
				else if (result == VALIDFRAMERESULT_ENDSEQUENCE)
					endSequenceCount++;
				else if(result == VALIDFRAMERESULT_GOODFRAME)
					unusedFrameCount++;
			}
			
			// More than 8 leftover bits makes the result false; 8 or fewer makes it true.
			if (br.remaining() > 8)
				isEndSequence = false;
			else
				isEndSequence = true;

		}
		catch(Exception ex)
		{
			// After an exception the method returns the initial value, true.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(FileChunk.getChars(19 * 57, "") + ex.toString());
			ex.printStackTrace();
		}

		return isEndSequence;
	}
}
