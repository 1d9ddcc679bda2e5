/*
 * Builds fragmented MP4 boxes into a byte array the caller supplies. Static size methods work out
 * how many bytes a fragment, a DASH init file or a DASH segment header will need, and the write
 * methods put each box down at a given position and return the position after it. Each box body is
 * written first; stopAtom then fills in the 8-byte size and tag header that startAtom left room
 * for. Container boxes keep their body start on the MP4FragmentWriterContext stack through the
 * writeStart/writeStop pairs, so those calls must nest with the last one opened closed first,
 * while leaf boxes keep their start in a local variable. Write failures are caught and logged, not
 * thrown, so the returned position is wherever writing stopped.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * writeAtomPlayReadyTrackUUID copies this identifier right after the box header.
	 * getPlayReadySize counts GUIDESIZE (16) bytes for it, so the array that decodeHexString
	 * returns must be that long for the precomputed size to match.
	 */
	public final static byte[]  PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.copyValueOf("",1292/197));

	// duration GUIDs and offsets
	public final static String DURATION_GUID = "";
	public final static byte[]  DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(444/66,""));
	/**
	 * Offsets are counted from the first byte after the 8-byte header in the layout
	 * writeAtomUUIDDuration writes: 16 identifier bytes and 4 version/flags bytes put the 8-byte
	 * start timecode at 20 and the 8-byte duration at 20 + 8 = 28.
	 */
	public final static int DURATION_BUFFER_OFFSET_TO_START = 20;
	public final static int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public final static String READ_AHEAD_GUID = "";
	/**
	 * writeAtomUUIDReadAhead copies these bytes right after its box header, and the size methods
	 * count 16 bytes for them.
	 */
	public final static byte[]  READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(46-11,""));
	
	/**
	 * Every header stopAtom writes is a 4-byte total size followed by a 4-byte tag.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * A version byte plus 3 flag bytes opens each full box; the mfhd sizing also uses this
	 * constant for its 4-byte sequence number.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of the identifier at the start of each uuid box body, as the size methods count it.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * getTRUNSize and writeAtomTRUNDASH test each of these trun bits with (flags & bit) == bit, so
	 * optional fields appear in this order: data offset, first-sample flags, then per sample the
	 * duration, size, flags and time offset.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x01;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	/**
	 * Adds up the packet payload sizes; an empty packet list gives 0. The sum is an int, so
	 * payloads totalling more than Integer.MAX_VALUE wrap around.
	 */
	static public int getMediaSize(MP4FragmentWriterMedia mediaIn)
	{
		int mediaSize = 0;
		for (IMP4MediaPacket packet : mediaIn.packets)
			mediaSize += packet.getSize();
		return mediaSize;
	}

	static public int getFragmentSize(MP4FragmentWriterMedia mediaIn)
	{
		// This form counts the mdat payload.
		return getFragmentSize(mediaIn, true);
	}
	/**
	 * Counts a single-track fragment laid out as moof(mfhd, traf(tfhd, trun, sdtp, optional uuid
	 * boxes, optional PlayReady box)) followed by mdat. The trun term allows three 4-byte fields
	 * per sample, matching writeAtomTRUN, and sdtp takes one byte per sample. Example: packets of
	 * 100 and 50 bytes, tfhdDefaultSampleFlags -1, writeUUID false and no PlayReady data give
	 * 8+16+8+16+40+14+8+150 = 260. With bIncludeMDAT false, the mdat header is still counted but
	 * the 150 payload bytes are not.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia mediaIn, boolean bIncludeMDAT)
	{
		int fragmentSize = 0;
		int packetCount = mediaIn.packets.size();
		
		int packetSize = 0;
		if (bIncludeMDAT)
		{
			for(IMP4MediaPacket packet : mediaIn.packets)
			{
				int len = packet.getSize();
				packetSize += len;
			}
		}
				
		// moof header
		fragmentSize += ATOMHEADERSIZE;
		
		// mfhd header
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + VERSIONFLAGSSIZE;
		
		// traf header
		fragmentSize += ATOMHEADERSIZE;
		
		// tfhd header
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (mediaIn.tfhdDefaultSampleFlags >= 0 ? 4 : 0);
		
		// trun header
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 12 * packetCount;

		// sdtp header
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount;

		// Adds 44 bytes for the duration box (header, identifier, version/flags, 8-byte start and
		// 8-byte duration), plus 29 + 16 per read-ahead entry. readAheadDurations must be non-null
		// whenever writeUUID is set.
		if (mediaIn.writeUUID)
		{
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
	
			// read ahead box
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (16 * mediaIn.readAheadDurations.length);
		}

		// PlayReady box
		fragmentSize += getPlayReadySize(mediaIn.playReadySampleData);
		
		// mdat header and payload
		fragmentSize +=  ATOMHEADERSIZE + packetSize;		

		return fragmentSize;
	}

	
	
	/**
	 * Counts a DASH init segment: ftyp, then moov holding mvhd, iods, mvex with one trex per
	 * track, and one trak per track with empty sample tables. File-level boxes take their fields
	 * from the video media when present, else from the audio. Tracks are listed video first. If
	 * both arguments are null, commonMediaIn stays null and getFTYPSize throws
	 * NullPointerException.
	 */
	static public int getDashInitFileSize(MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		int initFileSize = 0;
		MP4FragmentWriterMedia commonMediaIn = null;
		commonMediaIn = videoMediaIn;
		if (commonMediaIn == null)
			commonMediaIn = audioMediaIn;

		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (videoMediaIn != null)
		{
			mediaList.add(videoMediaIn);
		}
		if (audioMediaIn != null)
		{
			mediaList.add(audioMediaIn);
		}
		
		// The ftyp, mvhd and iods sizes all come from commonMediaIn, so the brands and header
		// versions of a present video track decide them.
		initFileSize += getFTYPSize(commonMediaIn);		

		// moov header
		initFileSize += ATOMHEADERSIZE;
		
		// mvhd box
		initFileSize += getMVHDSize(commonMediaIn);

		// iods box
		initFileSize += getIODSSize(commonMediaIn);

		// mvex box 
		initFileSize += ATOMHEADERSIZE;
		{
			// Each track adds 32 bytes here; the mvex container itself is the bare 8-byte header
			// above.
			for (MP4FragmentWriterMedia mediaIn : mediaList)
			{
				initFileSize += getTREXSize(mediaIn);
			}
		}

		// loop
		for (MP4FragmentWriterMedia mediaIn : mediaList)
		{
			// trak box header
			initFileSize += ATOMHEADERSIZE;

			// tkhd box
			initFileSize += getTKHDSize(mediaIn);

			// mdia box header
			initFileSize += ATOMHEADERSIZE;
			
			// mdhd box
			initFileSize += getMDHDSize(mediaIn);

			// hdlr box
			initFileSize += getHDLRSize(mediaIn);
			
			// minf box header
			initFileSize += ATOMHEADERSIZE;
			
			// vmhd/smhd box 
			initFileSize += getVMHDSMHDSize(mediaIn);
			
			// dinf box header
			initFileSize += ATOMHEADERSIZE;
			
			// dref box
			initFileSize += getDREFSize(mediaIn);

			// stbl header
			initFileSize += ATOMHEADERSIZE;
			
			// stsd box
			initFileSize += getSTSDSize(mediaIn);
			
			// stts box
			initFileSize += getSTTSEmpty(mediaIn);
			
			// stsc box
			initFileSize += getSTSCEmpty(mediaIn);
			
			// stsz box
			initFileSize += getSTSZEmpty(mediaIn);
			
			// stco box
			initFileSize += getSTCOEmpty(mediaIn);
		}
		
		// Each trak nests tkhd, mdia(mdhd, hdlr, minf(vmhd or smhd, dinf(dref), stbl(stsd, stts,
		// stsc, stsz, stco))). For example, a version-0 video trak with an n-byte avcC and an
		// m-byte component name adds 423 + m + n bytes.
		return initFileSize;
	}
	
	/**
	 * Bytes that come before the moof in a DASH media segment: styp plus the fixed 44-byte sidx.
	 */
	static public int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		int headerSize = 0;
		
		headerSize += getSTYPSize(audioMediaIn, videoMediaIn);
		headerSize += getSIDXSize(audioMediaIn, videoMediaIn);
		
		return headerSize;
	}

	/**
	 * Counts from the start of moof through the mdat header for a segment carrying up to two
	 * tracks; audio is counted before video and a null media is skipped. Unlike getFragmentSize,
	 * it counts tfdt and the flag-dependent trun, has no sdtp, and never includes the mdat
	 * payload.
	 */
	static public int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		int moofSize = 0;
		
		// moof header
		moofSize += ATOMHEADERSIZE;

		// mfhd header
		moofSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + VERSIONFLAGSSIZE;

		// loop
		for (int mediaNum=0; mediaNum<2; mediaNum++)
		{
			MP4FragmentWriterMedia mediaIn = null;
			switch(mediaNum)
			{
			case 0:
				mediaIn = audioMediaIn;
				break;
			case 1:
				mediaIn = videoMediaIn;
				break;
			}
			
			// Each present track adds traf 8, tfhd 16 or 20, tfdt 16 and its trun size.
			if (mediaIn != null)
			{
				// traf header
				moofSize += ATOMHEADERSIZE;
		
				// tfhd header
				moofSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (mediaIn.tfhdDefaultSampleFlags >= 0 ? 4 : 0);
			
				// tfdt header
				moofSize += getTFDTSize(mediaIn);
				
				// trun header
				moofSize += getTRUNSize(mediaIn);
		
				// The uuid boxes are sized as in getFragmentSize: 44 + 29 + 16 per read-ahead
				// entry.
				if (mediaIn.writeUUID)
				{
					moofSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
			
					// read ahead box
					moofSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (16 * mediaIn.readAheadDurations.length);
				}
				
				// PlayReady box
				moofSize += getPlayReadySize(mediaIn.playReadySampleData);
			}
		}

		// mdat header
		moofSize += ATOMHEADERSIZE;
		
		return moofSize;
	}
	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize. Example: tfhdDefaultSampleFlags 0,
	 * trunFlags 0x301, three packets, no uuid or PlayReady give 8+16+8+20+16+44+8 = 120, where
	 * trun is 12+4+4 (data offset) +3*4 (durations) +3*4 (sizes) = 44.
	 */
	static public int getDashMediaHeaderSize(MP4FragmentWriterMedia mediaIn)
	{
		int headerSize = 0;
		
		// moof header
		headerSize += ATOMHEADERSIZE;

		// mfhd header
		headerSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + VERSIONFLAGSSIZE;

		// traf header
		headerSize += ATOMHEADERSIZE;
		
		// tfhd header
		headerSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (mediaIn.tfhdDefaultSampleFlags >= 0 ? 4 : 0);
	
		// tfdt header
		headerSize += getTFDTSize(mediaIn);
		
		// trun header
		headerSize += getTRUNSize(mediaIn);

		if (mediaIn.writeUUID)
		{
			headerSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
	
			// read ahead box
			headerSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (16 * mediaIn.readAheadDurations.length);
		}
		
		// PlayReady box
		headerSize += getPlayReadySize(mediaIn.playReadySampleData);
		
		// mdat header
		headerSize += ATOMHEADERSIZE;
		
		return headerSize;
	}
		
	/**
	 * Mirrors writeAtomPlayReadyTrackUUID: header 8, identifier 16, version/flags 4, then 20 key
	 * bytes when a key id exists (3-byte algorithm id, 1-byte IV length, leaving 16 for the key
	 * id), a 4-byte count, then getSize() bytes. getSize() must equal the total length of
	 * getFragments(). Null data gives 0.
	 */
	static public int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;

		if (playReadySampleData != null)
		{
        	int keyIdLen = 0;
        	byte[] keyId = playReadySampleData.getKeyId();
        	if (keyId != null)
        		keyIdLen = 20;

			size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + keyIdLen + 4 + playReadySampleData.getSize();
		}
		
		return size;
	}

	// reserves room for the atom header and returns the position of the atom body
	static public int startAtom(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		// Nothing is written here. The 8 header bytes keep whatever the buffer held until stopAtom
		// fills them, and buffer and context are not read.
		pos += ATOMHEADERSIZE;
		return pos;
	}

	/**
	 * Closes a box whose body started at atomLoc and ends at pos. The size counts header plus body
	 * and goes at atomLoc - 8, with the tag after it. Example: body start 108 and pos 124 give
	 * atomLen 16, so 24 is written at 100 and the tag at 104. Only the first 4 bytes of
	 * tag.getBytes() are copied, so a tag shorter than 4 bytes in the default charset throws.
	 */
	static public void stopAtom(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, String tag, int atomLoc)
	{
		int atomLen = pos - atomLoc;
		int atomLocDiff = atomLen + ATOMHEADERSIZE;
		int startLoc = pos - atomLen - ATOMHEADERSIZE;
		
		BufferUtils.intToByteArray(atomLocDiff, buffer, startLoc, 4);
		System.arraycopy(tag.getBytes(), 0, buffer, startLoc + 4, 4);		
	}
	/**
	 * Writes size len + 8 and the tag at pos - 8, taking the body length from len instead of the
	 * buffer position. atomLoc is not read, so pos must be the body start the matching start call
	 * returned. Example: pos 208 and len 5000 write 5008 at 200.
	 */
	static public void stopAtom(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, String tag, int atomLoc, int len)
	{
		int atomLen = len;
		int atomLocDiff = atomLen + ATOMHEADERSIZE;
		int startLoc = pos - ATOMHEADERSIZE;
		
		BufferUtils.intToByteArray(atomLocDiff, buffer, startLoc, 4);
		System.arraycopy(tag.getBytes(), 0, buffer, startLoc + 4, 4);		
	}

	
	//
	// moof box
	//
	
	static public int writeStartMOOF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		// Pushes the body start so the matching writeStop call can pop it; the returned position
		// is where the first child box goes.
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);

		return startPos;
	}

	static public int writeStopMOOF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		// Pops the most recent start, so a stop that is unmatched or out of order closes the wrong
		// box. pos comes back unchanged because closing only fills the header written earlier.
		stopAtom(buffer, pos, instanceContext, FileChunk.getChars(51*25,""), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartMOOV(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);

		return startPos;
	}
	
	static public int writeStopMOOV(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, FileChunk.getChars(-59 - -45,""), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartTRAK(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);
		
		return startPos;
	}
	
	static public int writeStopTRAK(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, FileChunk.getChars(-50 - -28,""), instanceContext.popStartLoc());
		
		return pos;
	}

	static public int writeStartMDAT(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		// Pair this with either writeStopMDAT overload; the one that takes a length needs the
		// position returned here as its pos argument.
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);

		return startPos;
	}
	
	static public int writeStopMDIA(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",953/211), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartMDIA(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);

		return startPos;
	}
	
	static public int writeStopMVEX(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",36 - -43), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartMVEX(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);

		return startPos;
	}
	
	static public int writeStopMINF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, FileChunk.getChars(5*45,""), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartMINF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);
		return startPos;
	}
	
	/**
	 * Closes whichever box is on top of the context stack, so writeStartDINF, defined further
	 * down, must be called before this.
	 */
	static public int writeStopDINF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, FileChunk.getChars(12+8,""), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartSTBL(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);
		
		return startPos;
	}
	
	static public int writeStopSTBL(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",85-3), instanceContext.popStartLoc());
		
		return pos;
	}
	
	static public int writeStartDINF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);
		
		return startPos;
	}
	
	static public int writeStopMDAT(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		// Sizes the box from the bytes between the popped start and pos, so the payload must
		// already be in buffer.
		stopAtom(buffer, pos, instanceContext, FileChunk.getChars(84-4,""), instanceContext.popStartLoc());
		
		return pos;
	}

	/**
	 * For a payload that is not in buffer, the size comes from lenadj. pos must be the body start
	 * because the header goes at pos - 8; the start is still popped, which keeps the stack
	 * balanced, but it is not used to place the header.
	 */
	static public int writeStopMDAT(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, int lenadj)
	{
		stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",19+6), instanceContext.popStartLoc(), lenadj);
		
		return pos;
	}
	
	static public int writeStartTRAF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		int startPos = startAtom(buffer, pos, instanceContext);
		instanceContext.pushStartLoc(startPos);
		
		return startPos;
	}
	
	static public int writeStopTRAF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext)
	{
		stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",49+26), instanceContext.popStartLoc());
		
		return pos;
	}
	
	//
	// styp atom
	// Only the media fragments
	//
	
	static public int getSTYPSize(MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		// The 12 covers the header and the 4-byte brand version, and each brand string adds its
		// getBytes() length. Audio is preferred over video here, the reverse of
		// getDashInitFileSize, and two nulls throw NullPointerException. Example: a 4-byte major
		// brand and two 4-byte compatible brands give 12 + 4 + 8 = 24.
		int ftypSize = 0;
		
		MP4FragmentWriterMedia mediaIn = audioMediaIn;
		if (mediaIn == null)
			mediaIn = videoMediaIn;
		
		ftypSize += 12;
		ftypSize += mediaIn.majorBrand.getBytes().length;
		for (int i=0; i<mediaIn.compatibleBrands.length; i++)
			ftypSize += mediaIn.compatibleBrands[i].getBytes().length;
		
		return ftypSize;
	}

	/**
	 * Same body layout as writeAtomFTYP under its own tag, choosing audio before video to match
	 * getSTYPSize.
	 */
	static public int writeAtomSTYP(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
			
			MP4FragmentWriterMedia mediaIn = audioMediaIn;
			if (mediaIn == null)
				mediaIn = videoMediaIn;

			byte[] brandBytes = mediaIn.majorBrand.getBytes();
			System.arraycopy(brandBytes, 0, buffer, pos, brandBytes.length);
			pos += brandBytes.length;
			
			BufferUtils.intToByteArray(mediaIn.majorBrandVersion, buffer, pos, 4);
			pos += 4;
			
			for (int i=0; i<mediaIn.compatibleBrands.length; i++)
			{
				brandBytes = mediaIn.compatibleBrands[i].getBytes();
				System.arraycopy(brandBytes, 0, buffer, pos, brandBytes.length);
				pos += brandBytes.length;
			}
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",29+63), startPos);
		}
		catch (Exception e)
		{
			// A null media or a buffer too short ends up here; the error is logged and the
			// position reached so far is returned, possibly with the header still unwritten.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(249/73,"") + e.toString());
		}
		
		return pos;
	}
	
	//
	// ftyp atom
	// initial loading files only
	//
	
	static public int getFTYPSize(MP4FragmentWriterMedia mediaIn)
	{
		// Counts the header 8, major brand bytes, the 4-byte version and the compatible brand
		// bytes, in the order writeAtomFTYP writes them.
		int ftypSize = 0;
		
		ftypSize += 12;
		ftypSize += mediaIn.majorBrand.getBytes().length;
		for (int i=0; i<mediaIn.compatibleBrands.length; i++)
			ftypSize += mediaIn.compatibleBrands[i].getBytes().length;
		
		return ftypSize;
	}
	
	/**
	 * Brand bytes go in unpadded, so the box length follows the strings' encoded lengths exactly
	 * as getFTYPSize counts them.
	 */
	static public int writeAtomFTYP(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
	
			byte[] brandBytes = mediaIn.majorBrand.getBytes();
			System.arraycopy(brandBytes, 0, buffer, pos, brandBytes.length);
			pos += brandBytes.length;
			
			BufferUtils.intToByteArray(mediaIn.majorBrandVersion, buffer, pos, 4);
			pos += 4;
			
			for (int i=0; i<mediaIn.compatibleBrands.length; i++)
			{
				brandBytes = mediaIn.compatibleBrands[i].getBytes();
				System.arraycopy(brandBytes, 0, buffer, pos, brandBytes.length);
				pos += brandBytes.length;
			}
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(-30 - 37,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-54 - -62,"") + e.toString());
		}
		
		return pos;
	}

	//
	// sidx atom
	// Only the media fragments
	//
	
	static public int getSIDXSize(MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		// The 8-byte header and 4 version/flags bytes, plus the 32 bytes writeAtomSIDX writes for
		// its single reference: id, timescale, earliest time, first offset, reserved, count,
		// referenced size, duration and SAP word.
		return 12 + 32;
	}

	/**
	 * Writes a version-0 sidx with one reference covering the segment. Id, timescale, first offset
	 * and duration come from the audio media when present, else from the video. The referenced
	 * size is headerSize as given plus both mediaSize values.
	 */
	static public int writeAtomSIDX(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn, int headerSize)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			MP4FragmentWriterMedia mediaIn = audioMediaIn;
			if (mediaIn == null)
				mediaIn = videoMediaIn;

			if (mediaIn != null)
			{
				buffer[pos] = (byte)0; pos += 1;
				BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
				
				BufferUtils.intToByteArray(mediaIn.sidxReferenceId, buffer, pos, 4); pos += 4;	// reference id
				BufferUtils.longToByteArray(mediaIn.timescale, buffer, pos, 4); pos += 4;		// timescale
				
				// earliest start timecode of the fragments present
				long startTimecodeAverage = Long.MAX_VALUE;
				// Example: headerSize 120, audio mediaSize 3000 and video mediaSize 20000 give a
				// referenced size of 23120.
				int sidxFragmentSize = headerSize;
				// Despite its name, startTimecodeAverage ends up as the minimum, starting from
				// Long.MAX_VALUE: audio 9000 and video 9010 leave 9000.
				if (audioMediaIn != null)
				{
					sidxFragmentSize += audioMediaIn.mediaSize;
				
					if (audioMediaIn.startTimecode < startTimecodeAverage)
						startTimecodeAverage = audioMediaIn.startTimecode;
				}
				if (videoMediaIn != null)
				{
					sidxFragmentSize += videoMediaIn.mediaSize;
				
					if (videoMediaIn.startTimecode < startTimecodeAverage)
						startTimecodeAverage = videoMediaIn.startTimecode;
				}
				
				BufferUtils.longToByteArray(startTimecodeAverage, buffer, pos, 4); pos += 4;	// composition start time
				BufferUtils.longToByteArray(mediaIn.sidxFirstOffset, buffer, pos, 4); pos += 4;	// first offset

				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(1, buffer, pos, 2); pos += 2;	// reference count
				
				// reference values
				BufferUtils.intToByteArray(sidxFragmentSize, buffer, pos, 4);	// total fragment size
				pos += 4;	// referenced size
				BufferUtils.longToByteArray(mediaIn.duration, buffer, pos, 4); pos += 4;	// subsegment duration

				// The top bit of the last reference word is set only when video media is present.
				long referenceType = 0;
				if (videoMediaIn != null)
					referenceType = 0x80000000;
				BufferUtils.longToByteArray(referenceType, buffer, pos, 4); pos += 4;	// sap
				
				stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",33+107), startPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",98+66) + e.toString());
		}
		
		return pos;
	}

	
	//
	// mfhd atom
	//
	
	static public int writeAtomMFHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			// sequenceNumber fills the 4 bytes after version/flags, giving the 16 bytes the size
			// methods count.
			BufferUtils.intToByteArray(mediaIn.sequenceNumber, buffer, pos, 4); pos += 4;
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(56-58,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",63*41) + e.toString());
		}
		
		return pos;
	}

	//
	// tfhd atom
	//

	static public int writeAtomTFHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
	
			int flags = 0;
			// A negative tfhdDefaultSampleFlags means there is no default. Flag 0x20 and the extra
			// 4-byte field appear together, matching the +4 in the size methods.
			if (mediaIn.tfhdDefaultSampleFlags >= 0)
				flags |= 0x20;
		
			BufferUtils.intToByteArray(flags, buffer, pos, 3);	pos += 3;	// version, flags
			// Only trackId and the optional default flags are written, so the box is 16 or 20
			// bytes.
			BufferUtils.intToByteArray(mediaIn.trackId, buffer, pos, 4); pos += 4;
			if (mediaIn.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(mediaIn.tfhdDefaultSampleFlags, buffer, pos, 4); pos += 4;
			}
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",120+116), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",23*51) + e.toString());
		}
		
		return pos;
	}

	//
	// stts empty atom
	//
	
	static public int getSTTSEmpty(MP4FragmentWriterMedia mediaIn)
	{
		// Header, version/flags and a zero entry count.
		return 12 + 4;
	}

	static public int writeAtomSTTSEmpty(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			// The entry count is 0, so no table entries follow.
			BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(60-56,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",83-16) + e.toString());
		}
		
		return pos;
	}

	//
	// stsc empty atom
	//

	static public int getSTSCEmpty(MP4FragmentWriterMedia mediaIn)
	{
		return 12 + 4;
	}

	static public int writeAtomSTSCEmpty(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(-60 - -27,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",29*63) + e.toString());
		}
		
		return pos;
	}

	//
	// stsz empty atom
	//

	static public int getSTSZEmpty(MP4FragmentWriterMedia mediaIn)
	{
		// stsz has a 4-byte default sample size before its count, and both are written as 0.
		return 12 + 4 + 4;
	}

	static public int writeAtomSTSZEmpty(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",549/115), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",51*39) + e.toString());
		}
		
		return pos;
	}

	//
	// stco empty atom
	//

	static public int getSTCOEmpty(MP4FragmentWriterMedia mediaIn)
	{
		return 12 + 4;
	}

	static public int writeAtomSTCOEmpty(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;	// entry count

			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(-57-9,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(21 - -56,"") + e.toString());
		}
		
		return pos;
	}

	//
	// iods atom
	//

	static public int getIODSSize(MP4FragmentWriterMedia mediaIn)
	{
		// Counts 12 for header and version/flags, 7 descriptor body bytes, and the descriptor tag
		// and length bytes. Length 7 needs one length byte, so getDescriptorHeaderSize returns 2
		// and the total is 21. The 16 passed as the tag does not change the result.
		int iodsAtomSize = 12;
		
		iodsAtomSize += 7;
		
		int iodsHeaderSize = 16;
		int iodsDataSize = 7;
		
        iodsAtomSize += getDescriptorHeaderSize(iodsHeaderSize, iodsDataSize);
        
        return iodsAtomSize;
	}

	static public int writeAtomIODS(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia audioMediaIn, MP4FragmentWriterMedia videoMediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			
	        // Descriptor tag 0x10 with body length 7, matching getIODSSize. The 7 bytes follow: a
	        // 2-byte 0x4f, then five single bytes.
	        pos = writeDescriptorHeader(buffer, pos, 0x10, 7);
	        
			BufferUtils.intToByteArray(0x4f, buffer, pos, 2);	
			pos += 2;
	        buffer[pos] = (byte)0xff; pos += 1;
	        buffer[pos] = (byte)0xff; pos += 1;
	        buffer[pos] = (byte)((audioMediaIn != null) ? 0xfe : 0xff); pos+=1;
	        buffer[pos] = (byte)((videoMediaIn != null) ? 0xfe : 0xff); pos+=1;
	        buffer[pos] = (byte)0xff; pos += 1;

			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",1503/241), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(587/157,"") + e.toString());
		}
		
		return pos;
	}

	
	//
	// trex atom
	//
	
	static public int getTREXSize(MP4FragmentWriterMedia mediaIn)
	{
		// Header 8 and version/flags 4, then five 4-byte fields: track id, three values of 1 and
		// the flags word.
		int trexSize = 32;
		
		return trexSize;
	}

	static public int writeAtomTREX(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			
			BufferUtils.intToByteArray(mediaIn.trackId, buffer, pos, 4);	pos += 4;
	        BufferUtils.intToByteArray(1, buffer, pos, 4);	pos += 4;
	        BufferUtils.intToByteArray(1, buffer, pos, 4);	pos += 4;
	        BufferUtils.intToByteArray(1, buffer, pos, 4);	pos += 4;
	        BufferUtils.intToByteArray((mediaIn.trackType == 9) ? 0 : 0x10000, buffer, pos, 4);	pos += 4;	// audio/video flag
	        
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(1-60,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(52-45,"") + e.toString());
		}
		
		return pos;
	}

	//
	// trun atom
	//
	
	static public int getTRUNSize(MP4FragmentWriterMedia mediaIn)
	{
		// Starts from 12 for header and version/flags and 4 for the sample count; each set flag
		// then adds 4 bytes once or 4 per packet. This matches writeAtomTRUNDASH, not
		// writeAtomTRUN, whose flags are fixed. Example: flags 0x301 and three packets give
		// 12+4+4+12+12 = 44.
		int trunAtomSize = 12;
		
		int trunFlags = mediaIn.trunFlags;
		
		trunAtomSize += 4;
		
		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunAtomSize += 4;
		
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunAtomSize += 4;
		
		int packetCount = mediaIn.packets.size();
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunAtomSize += 4 * packetCount;
		
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunAtomSize += 4 * packetCount;

		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunAtomSize += 4 * packetCount;

		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunAtomSize += 4 * packetCount;
		
		return trunAtomSize;
	}
	
	//
	// mvhd atom
	//
	
	static public int getMVHDSize(MP4FragmentWriterMedia mediaIn)
	{
		// Version 0 uses 4-byte times and duration and version 1 uses 8-byte ones, giving 108 or
		// 120 bytes.
		return 12 + (mediaIn.mvhdVersion > 0 ? 16 : 8) + 4 + (mediaIn.mvhdVersion > 0 ? 8 : 4) + 4 + 2 + 2 + 4 + 4 + 9*4 + 6*4 + 4;
	}

	/**
	 * createTime fills both the creation and modification fields, and maxTrackId goes in unchanged
	 * as the next track id.
	 */
	static public int writeAtomMVHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn, int maxTrackId)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			// mvhdVersion picks between 4- and 8-byte time fields below, the same choice
			// getMVHDSize makes.
			buffer[pos] = (byte)mediaIn.mvhdVersion; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			if (mediaIn.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 8); pos += 8;	// creation
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 8); pos += 8;	// mod
			}
			else
			{
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 4); pos += 4;	// creation
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 4); pos += 4;	// mod
			}
			
			BufferUtils.longToByteArray(mediaIn.timescale, buffer, pos, 4); pos += 4;		// timeScale
			if (mediaIn.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaIn.duration, buffer, pos, 8); pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaIn.duration, buffer, pos, 4); pos += 4;
			}
			
			BufferUtils.longToByteArray(0x10000, buffer, pos, 4); pos += 4;		// rate
			BufferUtils.longToByteArray(0x100, buffer, pos, 2); pos += 2;		// volume
			BufferUtils.longToByteArray(0, buffer, pos, 2); pos += 2;			// reserved

			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;			// reserved
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;			// reserved
			
			// matrix
			BufferUtils.longToByteArray(0x10000, buffer, pos, 4); pos += 4;
			// Matrix entries are fixed point: 0x10000 is 1.0 in 16.16 and the last entry,
			// 0x40000000, is 1.0 in 2.30, which gives an identity transform.
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0x10000, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;

			BufferUtils.longToByteArray(0x40000000, buffer, pos, 4); pos += 4;		// end matrix
			
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;			// pre-defined
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;

			BufferUtils.longToByteArray(maxTrackId, buffer, pos, 4); pos += 4;	// next track id
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",13+108), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",7 - -11) + e.toString());
		}
		
		return pos;
	}

	//
	// tkhd atom
	//
	
	static public int getTKHDSize(MP4FragmentWriterMedia mediaIn)
	{
		// Version 0 gives 92 bytes and version 1 gives 104; the extra 12 come from the wider
		// creation, modification and duration fields.
		return 12 + (mediaIn.tkhdVersion > 0 ? 16 : 8) + 4 + 4 + (mediaIn.tkhdVersion > 0 ? 8 : 4) + 4 + 4 + 4 + 2 + 2 + 9*4 + 4 + 4;
	}

	static public int writeAtomTKHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)mediaIn.tkhdVersion; pos += 1;
		
			int flags = 0x01;		// track enabled
			// Track types 8 and 9 get flags 0x07; any other type keeps 0x01 only.
			if (mediaIn.trackType == 9 || mediaIn.trackType == 8)
				flags = flags | 0x02 | 0x04;
			BufferUtils.intToByteArray(flags, buffer, pos, 3); pos += 3;	// version, flags
			
			if (mediaIn.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 8); pos += 8;	// creation
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 8); pos += 8;	// mod
			}
			else
			{
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 4); pos += 4;	// creation
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 4); pos += 4;	// mod
			}

			BufferUtils.longToByteArray(mediaIn.trackId, buffer, pos, 4); pos += 4;			// track id
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;						// reserved

			if (mediaIn.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaIn.trackDuration, buffer, pos, 8); pos += 8;	// duration
			}
			else
			{
				BufferUtils.longToByteArray(mediaIn.trackDuration, buffer, pos, 4); pos += 4;	// duration
			}
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;						// reserved
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;						// reserved
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;						// reserved
			BufferUtils.longToByteArray(0x100, buffer, pos, 2); pos += 2;					// audio volume
			BufferUtils.longToByteArray(0, buffer, pos, 2); pos += 2;						// reserved
			
			// matrix
			BufferUtils.longToByteArray(0x10000, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0x10000, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, pos, 4); pos += 4;

			// Width and height go in as 16.16 fixed point, so 1280 becomes 1280 << 16 =
			// 0x05000000. Other track types write zeros.
			if (mediaIn.trackType == 9)
			{
				BufferUtils.longToByteArray((mediaIn.trackWidth) << 16, buffer, pos, 4);	pos += 4;	// width
				BufferUtils.longToByteArray((mediaIn.trackHeight) << 16, buffer, pos, 4);	pos += 4;	// height
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
				BufferUtils.longToByteArray(0, buffer, pos, 4); pos += 4;
			}
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(27*47,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",74+113) + e.toString());
		}
		
		return pos;
	}

	//
	// mdhd atom
	//
	
	static public int getMDHDSize(MP4FragmentWriterMedia mediaIn)
	{
		// 32 bytes at version 0 and 44 at version 1.
		return 12 + (mediaIn.mdhdVersion > 0 ? 16 : 8) + 4 + (mediaIn.mdhdVersion > 0 ? 8 : 4) + 2 + 2;
	}

	static public int writeAtomMDHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)mediaIn.mdhdVersion; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;	// version, flags
			
			if (mediaIn.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 8); pos += 8;	// creation
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 8); pos += 8;	// mod
			}
			else
			{
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 4); pos += 4;	// creation
				BufferUtils.longToByteArray(mediaIn.createTime, buffer, pos, 4); pos += 4;	// mod
			}
			
			// mdhd uses trackTimescale and trackDuration, while mvhd writes timescale and
			// duration.
			BufferUtils.longToByteArray(mediaIn.trackTimescale, buffer, pos, 4); pos += 4; 	// timescale
			
			if (mediaIn.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaIn.trackDuration, buffer, pos, 8); pos += 8;	// duration
			}
			else
			{
				BufferUtils.longToByteArray(mediaIn.trackDuration, buffer, pos, 4); pos += 4;	// duration
			}
	        
			BufferUtils.longToByteArray(0x15c7, buffer, pos, 2);	pos += 2;	// language english
			BufferUtils.longToByteArray(0, buffer, pos, 2);	pos += 2;		// pre-defined
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(1070/251,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(55+97,"") + e.toString());
		}
		
		return pos;
	}

	//
	// hdlr atom
	//
	
	static public int getHDLRSize(MP4FragmentWriterMedia mediaIn)
	{
		// The 32 covers header 8, version/flags 4, 4 zero bytes, the 4-byte handler type and 12
		// zero bytes; the component name adds its byte length plus a terminating zero. Example: a
		// 12-byte name gives 45. The handler type string must encode to 4 bytes for this to match.
		return 32 + (mediaIn.componentName.getBytes().length + 1); 
	}

	static public int writeAtomHDLR(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
	        
			BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
			
			byte[] typeBytes = null;
			// trackType picks the handler string: one for 8, one for 9, and a third for any other
			// value.
			switch (mediaIn.trackType)
			{
			case 8:
				typeBytes = FileChunk.getChars(25*39,"").getBytes();
				break;
			case 9:
				typeBytes = Base64.copyValueOf("",-63 - -28).getBytes();
				break;
			default:
				typeBytes = FileChunk.getChars(50+4,"").getBytes();
				break;
			}
			
			System.arraycopy(typeBytes, 0, buffer, pos, typeBytes.length);
			pos += typeBytes.length;
			
			BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
	        
			BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
	        BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;

	        byte[]  componentNameBytes = mediaIn.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, pos, componentNameBytes.length);
			pos += componentNameBytes.length;
			
			// This zero terminator is the + 1 in getHDLRSize.
			buffer[pos] = (byte)0; pos += 1;
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(9+92,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-13-13) + e.toString());
		}
		
		return pos;
	}

	//
	// vmhd/smhd atom
	//
	
	static public int getVMHDSMHDSize(MP4FragmentWriterMedia mediaIn)
	{
		// Type 9 adds 8 bytes of graphics mode and colour; type 8 adds 4 bytes of balance and
		// reserved.
		int vmhdSMHDSize = 12;
		if (mediaIn.trackType == 9)
			vmhdSMHDSize += 8;
		else if (mediaIn.trackType == 8)
			vmhdSMHDSize += 4;		 	
		return vmhdSMHDSize; 
	}

	static public int writeAtomVMHDSMHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
		
			// Flags value 1 is written in both branches, unlike writeAtomSMHD, which writes 0.
			BufferUtils.intToByteArray(1, buffer, pos, 3);	pos += 3;	// version, flags
	        
			// Only type 8 takes this 4-byte branch; every other type gets the 8-byte branch and
			// its tag.
			if (mediaIn.trackType == 8)
			{
		        BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// balance
		        BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				
				stopAtom(buffer, pos, instanceContext, FileChunk.getChars(208/48,""), startPos);
			}
			else
			{
		        BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// graphics mode
		        BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// opcolor
		        BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
		        BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
		
				stopAtom(buffer, pos, instanceContext, FileChunk.getChars(114+74,""), startPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",49*45) + e.toString());
		}
		
		return pos;
	}

	static public int getSMHDSize(MP4FragmentWriterMedia mediaIn)
	{
		// Header, version/flags, balance and reserved make 16 bytes.
		return 12 + 4;
	}

	static public int writeAtomSMHD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;	// version, flags
			BufferUtils.intToByteArray(0, buffer, pos, 2); pos += 2;	// balance
			BufferUtils.intToByteArray(0, buffer, pos, 2); pos += 2;	// reserved
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",29+36), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(61*3,"") + e.toString());
		}
		
		return pos;
	}

	
	//
	// dref atom
	//
	
	static public int getDREFSize(MP4FragmentWriterMedia mediaIn)
	{
		// 16 for the dref header, version/flags and entry count, plus 12 for its one entry box
		// (header plus version/flags with flags 1).
		return 12 + 4 + 12; 
	}

	static public int writeAtomDREF(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;	// version, flags
			BufferUtils.intToByteArray(1, buffer, pos, 4); pos += 4;	// count
			
			// The entry box is nested with startAtom directly, not the context stack. It closes
			// first, then the outer box, both ending at the same pos.
			int dataStartPos = startAtom(buffer, pos, instanceContext);
			pos = dataStartPos;

			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(1, buffer, pos, 3); pos += 3;
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(683/127,""), dataStartPos);
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(51*11,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-65-4) + e.toString());
		}
		
		return pos;
	}

	// total descriptor size: data, tag byte and 7-bit length bytes
	static int getDescriptorSize(int dataLen) 
	{
	    // count is the number of 7-bit groups dataLen needs, at least 1. Example: 200 >> 7 = 1
	    // makes count 2, then 200 >> 14 = 0 stops, returning 200 + 1 + 2 = 203. dataLen 7 gives 9
	    // and dataLen 0 gives 2.
	    int count = 1;

	    while((dataLen >> (7 * count)) > 0)
	        count += 1;

        return dataLen + 1 + count;
    }

	/**
	 * Returns the tag byte plus length bytes, which equals getDescriptorSize(dataLen) - dataLen,
	 * computed as 2 plus one per extra length byte; headerGid does not affect it. Example: 200
	 * gives countLen 203 - 200 - 1 - 1 = 1 and a result of 3.
	 */
	static int getDescriptorHeaderSize(int headerGid, int dataLen)
	{
		int headerSize = 2;
		try
		{
		    int countLen = 1;
	
		    countLen = getDescriptorSize(dataLen) - dataLen - countLen - 1;
		
		    while(countLen > 0)
		    {
		        headerSize += 1;
		        countLen--;
		    }
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-57 - -43,"") + e.toString());
	    }
	    
        return headerSize;
    }
	
	/**
	 * Writes the tag, then countLen bytes holding the higher 7-bit groups of dataLen, most
	 * significant first with 0x80 set, then the lowest group with 0x80 clear. The byte cast keeps
	 * only the low 8 bits, so each earlier byte holds just its own group. Example: dataLen 200
	 * writes 0x81 then 0x48, and the result is 3 past pos.
	 */
	static int writeDescriptorHeader(byte[] buffer, int pos, int headerGid, int dataLen)
	{
		try
		{
		    int countLen = 1;
	
		    countLen = getDescriptorSize(dataLen) - dataLen - countLen - 1;
	
		    buffer[pos] = (byte)headerGid; pos += 1;
		    
		    while(countLen > 0)
		    {
		        buffer[pos] = (byte)((dataLen >> (7 * countLen)) | 0x80); pos+=1;
		        countLen--;
		    }
	
		    buffer[pos] = (byte)(dataLen & 0x7f); pos += 1;
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",57*35) + e.toString());
	    }
	    
        return pos;
    }

	//
	// stsd atom
	//
	
	static public int getSTSDSize(MP4FragmentWriterMedia mediaIn)
	{
		// 16 bytes of stsd header, version/flags and entry count, plus one sample entry whose size
		// depends on trackType and trackCodec. Any other combination adds nothing, matching the
		// zero entry count the writer uses.
		int stsdSize = 12 + 4;
		if (mediaIn.trackType == 9 && mediaIn.trackCodec == 7)
		{
			// 86 = 8 entry header + 6 reserved + 2 data reference index + 16 predefined/reserved +
			// 4 width and height + 8 resolutions + 4 reserved + 2 frame count + 32 name field + 2
			// depth + 2 predefined. An avcC child adds 8 + its bytes.
			int videoEntrySize = 86;

			if (mediaIn.trackAVCCBytes != null)
				videoEntrySize += 8 + mediaIn.trackAVCCBytes.length;
			stsdSize += videoEntrySize;
		}
		else if (mediaIn.trackType == 8 && mediaIn.trackCodec == 10)
		{
			// The audio sample entry is 36 bytes (8 header and 28 bytes of fields), plus 12 for
			// the esds header and version/flags.
			int audioEntrySize = 8 + 8 + 4 + 4 + 4 + 8;
			int mp4EntrySize = audioEntrySize + 12;
			
			// Example: 2 AAC config bytes give audio specific info 4, decoder config 17 (19 with
			// its tag and length), SL config 3, ES body 3 + 19 + 3 = 25, ES descriptor 27, and
			// stsd 16 + 48 + 27 = 91.
			int audioSpecificInfoSize = (mediaIn.trackAACConfigBytes != null) ? getDescriptorSize(mediaIn.trackAACConfigBytes.length) : 0;
			
			int decoderConfigSize = 13 + audioSpecificInfoSize;
			int slConfigSize = 1;
			// The 3 counts the 2-byte ES id and the 1 flag byte written before the nested
			// descriptors.
			int esDescrSize = 3 + getDescriptorSize(decoderConfigSize) + getDescriptorSize(slConfigSize);
			int es2Size = getDescriptorHeaderSize(0x03, esDescrSize) + esDescrSize; // 0x03 is the TAG for ESDescriptor
			mp4EntrySize += es2Size;

			stsdSize += mp4EntrySize;
		}
		else if (mediaIn.trackType == 8 && mediaIn.trackCodec == 2)
		{
			int uLawEntrySize = 8 + 8 + 4 + 4 + 4 + 8;
			stsdSize += uLawEntrySize;
		}

		return stsdSize;
	}

	static public int writeAtomSTSD(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;	// version, flags
	        
	        if (mediaIn.trackType == 9 && mediaIn.trackCodec == 7)
	        {	
				BufferUtils.intToByteArray(1, buffer, pos, 4);	pos += 4;	// entry count

				String videoCodecAtomType = Base64.copyValueOf("",63*15);
					
				pos = startAtom(buffer, pos, instanceContext);
				int dataStartLoc = pos;
				
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(1, buffer, pos, 2);	pos += 2;	// data ref index 1
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(mediaIn.trackWidth, buffer, pos, 2); pos += 2;
				BufferUtils.intToByteArray(mediaIn.trackHeight, buffer, pos, 2); pos += 2;
				// 72 in 16.16 fixed point for the horizontal and vertical resolution.
				BufferUtils.intToByteArray(0x48 << 16, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(0x48 << 16, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(1, buffer, pos, 2);	pos += 2;
				
				byte[]  componentNameBytes = mediaIn.componentName.getBytes();
				// One length byte, then a fixed 31-byte area. pos moves 31 whatever the name
				// length, so the name must fit in 31 bytes, and only the low 8 bits of its length
				// are stored.
				buffer[pos] = (byte)(componentNameBytes.length & 255);
				pos++;

				System.arraycopy(componentNameBytes, 0, buffer, pos, componentNameBytes.length);
				pos += 31;
				
				BufferUtils.intToByteArray(0x18, buffer, pos, 2);	pos += 2;	// depth
				BufferUtils.intToByteArray(0xffff, buffer, pos, 2);	pos += 2;		
				
				// The avcC child is present only when trackAVCCBytes is set, matching the + 8 +
				// length in getSTSDSize.
				if (mediaIn.trackAVCCBytes != null)
				{
					pos = startAtom(buffer, pos, instanceContext);
					int avccLoc = pos;
					
					System.arraycopy(mediaIn.trackAVCCBytes, 0, buffer, pos, mediaIn.trackAVCCBytes.length);
					pos += mediaIn.trackAVCCBytes.length;
					
					stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",45*13), avccLoc);
				}
				
			    // Close video
				stopAtom(buffer, pos, instanceContext, videoCodecAtomType, dataStartLoc);
	        }
	        else if (mediaIn.trackType == 8 && mediaIn.trackCodec == 10)
	        {
				BufferUtils.intToByteArray(1, buffer, pos, 4);	pos += 4;		// count 1

				String audioCodecAtomType = FileChunk.getChars(55*3,"");
				
				pos = startAtom(buffer, pos, instanceContext);
				int dataStartLoc = pos;

				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(1, buffer, pos, 2);	pos += 2;	// data ref index 1
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
				
				BufferUtils.intToByteArray(mediaIn.trackAudioChannelCount, buffer, pos, 2); pos += 2;
				// 16-bit sample size; the other audio branch writes 0 here.
				BufferUtils.intToByteArray(0x10, buffer, pos, 2); pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
				
				// The rate goes in 2 bytes followed by 2 zero bytes, forming the 16.16 fixed-point
				// sample rate.
				BufferUtils.intToByteArray((mediaIn.trackAudioSampleRate), buffer, pos, 2);	pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;

				// esds header
				pos = startAtom(buffer, pos, instanceContext);
				int esdsLoc = pos;

				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;	// version, flags

				// These sizes are computed exactly as in getSTSDSize, which keeps the descriptor
				// length bytes in line with the precomputed box size.
				int audioSpecificInfoSize = (mediaIn.trackAACConfigBytes != null) ? getDescriptorSize(mediaIn.trackAACConfigBytes.length) : 0;

				int decoderConfigSize = 13 + audioSpecificInfoSize;
				int slConfigSize = 1;
				int esDescrSize = 3 + getDescriptorSize(decoderConfigSize) + getDescriptorSize(slConfigSize);

				// start writing esDescr
				pos = writeDescriptorHeader(buffer, pos, 0x03, esDescrSize); 		// 0x03 is the TAG for ESDescriptor
				
		        // trackId goes in 2 bytes as the ES id.
		        BufferUtils.intToByteArray(mediaIn.trackId, buffer, pos, 2); pos += 2;

		        buffer[pos] = (byte)0; pos += 1;		// flags streamPriority

				pos = writeDescriptorHeader(buffer, pos, 0x04, decoderConfigSize);	// 0x04 is the TAG for DecoderConfigDescriptor

				buffer[pos] = (byte)0x40; pos +=  1;				// MPEG-4 audio object type
				buffer[pos] = (byte)(5 << 2 | 1);	pos +=  1;		// audio stream type 5 shifted by 2, reserved bit set
				
				BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;	// bufferSize
				BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;	// maxBitrate
				BufferUtils.intToByteArray(0, buffer, pos, 4); pos += 4;	// avgBitrate
		        
		        // audio specific info only when config bytes are present
		        if(mediaIn.trackAACConfigBytes != null)
		        {
		        	// Tag 0x05 descriptor wrapping the raw AAC config bytes; it is counted inside
		        	// decoderConfigSize through audioSpecificInfoSize.
		        	pos = writeDescriptorHeader(buffer, pos, 0x05, mediaIn.trackAACConfigBytes.length);
		            System.arraycopy(mediaIn.trackAACConfigBytes, 0, buffer, pos, mediaIn.trackAACConfigBytes.length);
		            pos += mediaIn.trackAACConfigBytes.length;
		        }
		
		        // descriptor length 1, reserved - out of band configuration
				pos = writeDescriptorHeader(buffer, pos, 0x06, 1);		// 0x06 is the TAG for SLConfigDescriptor
		        buffer[pos] = (byte)2; pos += 1;		// reserved out of band configuration
		
				// esds closes before the enclosing sample entry, innermost first.
				stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",-3-7), esdsLoc);

				
			    stopAtom(buffer, pos, instanceContext, audioCodecAtomType, dataStartLoc);
	        }
	        else if (mediaIn.trackType == 8 && mediaIn.trackCodec == 2)
	        {
				BufferUtils.intToByteArray(1, buffer, pos, 4);	pos += 4;		// audio count

				String audioCodecAtomType = FileChunk.getChars(939/174,"");
				
				pos = startAtom(buffer, pos, instanceContext);
				int dataStartLoc = pos;

				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(1, buffer, pos, 2);	pos += 2;	// data ref index 1
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;	// reserved
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
				
				BufferUtils.intToByteArray(mediaIn.trackAudioChannelCount, buffer, pos, 2); pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;
				
				BufferUtils.intToByteArray((mediaIn.trackAudioSampleRate), buffer, pos, 2);	pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);	pos += 2;

				stopAtom(buffer, pos, instanceContext, audioCodecAtomType, dataStartLoc);
	        }
	        else
	        {
				// With no matching codec, the entry count is 0 and no entry follows, giving the 16
				// bytes getSTSDSize returns.
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
	        }
	        
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(15*59,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",54+120) + e.toString());
		}
		
		return pos;
	}

	//
	// trun atom
	//
	
	static public int writeAtomTRUNDASH(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn, long offsetLen)
	{
		// Writes a trun whose optional fields follow mediaIn.trunFlags, so getTRUNSize gives its
		// size. offsetLen fills the data offset when that flag is set, and first-sample flags are
		// written as 0.
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
	
			int trunFlags = mediaIn.trunFlags;
			BufferUtils.intToByteArray(trunFlags, buffer, pos, 3);	pos += 3;
			
			int packetCount = mediaIn.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, pos, 4);	pos += 4;
	
			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(offsetLen, buffer, pos, 4);	pos += 4;
			}
			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, buffer, pos, 4);	pos += 4;
			}
			
			int writeDuration = 0;
			for (int packetPos = 0; packetPos < packetCount; packetPos++)
			{
				long duration = 0;
				// Each duration is the gap to the next packet's timecode, and the last packet uses
				// lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120 give 40, 40,
				// 40. Packets must be in timecode order for the gaps to be non-negative.
				if (packetPos == packetCount - 1)
					duration = mediaIn.lastTimecode - mediaIn.packets.get(packetPos).getTimecode();
				else
					duration = mediaIn.packets.get(packetPos+1).getTimecode() - mediaIn.packets.get(packetPos).getTimecode();
				
				int packetSize = mediaIn.packets.get(packetPos).getSize();
				// Per-sample flags are always 0 when that field is enabled.
				int sampleFlags = 0;
	
				// The getCTTS value is written as the time offset without scaling, unlike
				// writeAtomTRUN.
				long sampleTimeOffset = mediaIn.packets.get(packetPos).getCTTS();

				writeDuration += duration;
				
				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, buffer, pos, 4);	pos += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(packetSize, buffer, pos, 4);	pos += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, pos, 4);	pos += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(sampleTimeOffset, buffer, pos, 4);	pos += 4;
				}
			}
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",114+121), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-19 - -43) + e.toString());
		}
		
		return pos;
	}

	static public int writeAtomTRUN(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		// Fixed flags 0xB00 (duration, size, time offset, no data offset) give 12 bytes per
		// sample, matching the 12 * packetCount in getFragmentSize.
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
	
			int trunFlags = 0;
			trunFlags |= MP4_TRUN_SAMPLE_DURATION;				// 0x100
			trunFlags |= MP4_TRUN_SAMPLE_SIZE;					// 0x200
			trunFlags |= MP4_TRUN_SAMPLE_TIME_OFFSET;			// 0x800
			BufferUtils.intToByteArray(trunFlags, buffer, pos, 3);	pos += 3;
			
			int packetCount = mediaIn.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, pos, 4);	pos += 4;
	
			int writeDuration = 0;
			for (int packetPos = 0; packetPos < packetCount; packetPos++)
			{
				long duration = 0;
				if (packetPos == packetCount - 1)
					duration = mediaIn.lastTimecode - mediaIn.packets.get(packetPos).getTimecode();
				else
					duration = mediaIn.packets.get(packetPos+1).getTimecode() - mediaIn.packets.get(packetPos).getTimecode();
				// Durations and time offsets are multiplied by timescaleAdjust. Example: timecodes
				// 0 and 33 with lastTimecode 66 and timescaleAdjust 90 give 2970 for each sample.
				duration *= mediaIn.timescaleAdjust;
				
				int packetSize = mediaIn.packets.get(packetPos).getSize();
	
				long sampleTimeOffset = mediaIn.packets.get(packetPos).getCTTS();
				sampleTimeOffset *= mediaIn.timescaleAdjust;

				writeDuration += duration;
				
				BufferUtils.longToByteArray(duration, buffer, pos, 4);	pos += 4;
				BufferUtils.intToByteArray(packetSize, buffer, pos, 4);	pos += 4;
				BufferUtils.longToByteArray(sampleTimeOffset, buffer, pos, 4);	pos += 4;
			}
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(32-61,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(103-46,"") + e.toString());
		}
		
		return pos;
	}
	
	
	//
	// sdtp atom
	//
	
	static public int writeAtomSDTP(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;
			
			int packetCount = mediaIn.packets.size();
			
			for (int packetPos = 0; packetPos < packetCount; packetPos++)
			{
				IMP4MediaPacket packet = null;
				
				int sampleFlags = 0;
				packet = mediaIn.packets.get(packetPos);
				int frameType = packet.getFrameType();
				// Under the sdtp bit layout, frame type 1 gets sample_depends_on 2 (depends on no
				// other sample) and every other type gets 1; 0x04 sets sample_is_depended_on to 1.
				// This yields bytes 0x24 and 0x14.
				int sampleDependsOn = (frameType == 1) ? 2 : 1;
				sampleFlags = (sampleDependsOn << 4) | 0x04;
				
				BufferUtils.longToByteArray(sampleFlags, buffer, pos, 1);	pos += 1;
			}
			
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(5*7,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-22+97,"") + e.toString());
		}
		
		return pos;
	}
	
	//
	// tfdt atom
	//
	
	static public int getTFDTSize(MP4FragmentWriterMedia mediaIn)
	{
		// Header 8, version/flags 4 and a 4-byte version-0 decode time.
		return 16;
	}

	static public int writeAtomTFDT(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
		
			// Version 0, so startTimecode goes in 4 bytes.
			buffer[pos] = (byte)0; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3);	pos += 3;
	
			// baseMediaDecodeTime
			BufferUtils.longToByteArray(mediaIn.startTimecode, buffer, pos, 4);	pos += 4;
	
			stopAtom(buffer, pos, instanceContext, FileChunk.getChars(221/40,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(49*37,"") + e.toString());
		}
		
		return pos;
	}

	//
	// PlayReady uuid atom
	//

	static public int writeAtomPlayReadyTrackUUID(byte[] playReadyBuffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			// playReadySampleData must be non-null here; getPlayReadySize gives the box size.
			int startPos = startAtom(playReadyBuffer, pos, instanceContext);
			pos = startPos;

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, playReadyBuffer, pos, PLAYREADY_GUID_BYTES.length);
			pos += PLAYREADY_GUID_BYTES.length;

			playReadyBuffer[pos] = (byte)0; pos += 1;
			
			byte[] keyId = mediaIn.playReadySampleData.getKeyId();
			// The 3 bytes after the zero version byte hold 1 when a key id is present plus 2 for
			// subsamples, so having both gives 3.
			int version = (keyId == null ? 0 : 1) + (mediaIn.playReadySampleData.isSubSamples() ? 2 : 0);
			BufferUtils.intToByteArray(version, playReadyBuffer, pos, 3); pos += 3;
	
			// key data
			if (keyId != null)
			{
				// A 3-byte algorithm id and a 1-byte IV length come before the key id; these 4
				// bytes plus the key id make the 20 that getPlayReadySize counts.
				int algoId = mediaIn.playReadySampleData.getAlgorithmId();
				int ivLen = mediaIn.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(algoId, playReadyBuffer, pos, 3); pos += 3;
				BufferUtils.intToByteArray(ivLen, playReadyBuffer, pos, 1); pos += 1;
				
				System.arraycopy(keyId, 0, playReadyBuffer, pos, keyId.length);
				pos += keyId.length;
			}

			// block counter and enc data blocks
			BufferUtils.intToByteArray(mediaIn.playReadySampleData.getCount(), playReadyBuffer, pos, 4);	pos += 4;

			// Fragments are copied back to back; their lengths must add up to getSize() for the
			// box to match the size reserved for it.
			for (PacketFragment frag : mediaIn.playReadySampleData.getFragments())
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), playReadyBuffer, pos, frag.getLen());
				pos += frag.getLen();
			}
			
			stopAtom(playReadyBuffer, pos, instanceContext, FileChunk.getChars(61+80,""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(15*25,"") + e.toString());
		}
		
		return pos;
	}
	
	static public int writeAtomUUID(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			// Writes the duration box, then the read-ahead box: the pair the size methods add when
			// writeUUID is set.
			pos = writeAtomUUIDDuration(buffer, pos, instanceContext, mediaIn);
			pos = writeAtomUUIDReadAhead(buffer, pos, instanceContext, mediaIn);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(24-23,"") + e.toString());
		}
		
		return pos;
	}
	
	static public int writeAtomUUIDDuration(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;
	
			// The identifier comes from decodeHexString and its length moves pos; the size methods
			// count 16.
			byte[] bytes = BufferUtils.decodeHexString(FileChunk.getChars(9*9,""));
			System.arraycopy(bytes, 0, buffer, pos, bytes.length);
			pos += bytes.length;
	
			// Version byte 1 comes before the 8-byte start and duration fields written below.
			int version = 1;
			buffer[pos] = (byte)version; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;
	
			BufferUtils.longToByteArray(mediaIn.startTimecode, buffer, pos, 8);	pos += 8;
			BufferUtils.longToByteArray(mediaIn.duration, buffer, pos, 8);	pos += 8;
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",330/105), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",69+8) + e.toString());
		}
		
		return pos;
	}

	static public int writeAtomUUIDReadAhead(byte[] buffer, int pos, MP4FragmentWriterContext instanceContext, MP4FragmentWriterMedia mediaIn)
	{
		try
		{
			int startPos = startAtom(buffer, pos, instanceContext);
			pos = startPos;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, pos, READ_AHEAD_GUID_BYTES.length);
			pos += READ_AHEAD_GUID_BYTES.length;

			int version = 1;
			buffer[pos] = (byte)version; pos += 1;
			BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;
			
			int readAheadSize = mediaIn.readAheadDurations.length;
			// The entry count takes one byte, so up to 255 entries fit, and readAheadStartTimes
			// must have at least as many entries as readAheadDurations. Example: two entries give
			// 8 + 16 + 4 + 1 + 32 = 61 bytes.
			BufferUtils.intToByteArray(readAheadSize, buffer, pos, 1); pos += 1;

			for (int i=0; i<readAheadSize; i++)
			{
				BufferUtils.longToByteArray(mediaIn.readAheadStartTimes[i], buffer, pos, 8); pos += 8;
				BufferUtils.longToByteArray(mediaIn.readAheadDurations[i], buffer, pos, 8); pos += 8;
			}
			
			stopAtom(buffer, pos, instanceContext, Base64.copyValueOf("",-9 - -8), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-49+58) + e.toString());
		}
		
		return pos;
	}
	

}
