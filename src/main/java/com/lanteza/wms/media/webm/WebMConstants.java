/*
 * Holds the fixed values that WebM/Matroska code in this package shares: document type settings,
 * track type codes, pixel-crop slot indices, a size limit, a time unit and the numeric IDs of EBML
 * and Matroska elements. Every member is static and final, so there is no instance state and no
 * call order to respect. The element IDs are gathered into ALLIDS, and ALLNAMES holds one string
 * per slot in the same order. idToName joins the two by index: it searches ALLIDS for an ID and
 * returns the string at the matching position, or a default string when nothing matches.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * No constructor is declared, so Java supplies the default public one, but every member is static
 * and is read through the class name.
 */
public class WebMConstants
{
	
	public final static String DOCTYPE_WEBM = "";
	/**
	 * Both document type versions are 2, so a reader that supports version 2 of the document type
	 * meets the read requirement these values state.
	 */
	public final static int DOCTYPE_VERSION = 2;
	public final static int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 − 1, the largest number that fits in 56 bits. An 8-byte EBML variable-length
	 * integer spends 8 of its 64 bits on the length marker and keeps 56 for the value, and this
	 * constant has all 56 value bits set.
	 */
	public final static long MAXEBMLGROUPSIZE = 72057594037927935L; // 8 bytes

	/**
	 * Nanoseconds in one second, used to scale between seconds and nanoseconds. For example, 2.5
	 * seconds times NANOSECONDS gives 2,500,000,000 ns, which still fits easily in a long.
	 */
	public final static long NANOSECONDS = 1000000000L;
	
	/**
	 * Codes carried by a TrackType element (MATROSKA_ID_TRACKTYPE). The values are not contiguous:
	 * nothing is defined between 3 and 16 or between 18 and 32, so code that switches on a track
	 * type needs a fallback, and TRACKTYPE_UNKNOWN (0) can serve as that case.
	 */
	public final static int TRACKTYPE_UNKNOWN		= 0;	
	public final static int TRACKTYPE_VIDEO			= 1;	
	public final static int TRACKTYPE_AUDIO			= 2;	
	public final static int TRACKTYPE_COMPLEX		= 3;	
	public final static int TRACKTYPE_LOGO			= 16;	
	public final static int TRACKTYPE_SUBTITLE		= 17;	
	public final static int TRACKTYPE_BUTTONS		= 18;	
	public final static int TRACKTYPE_CONTROL		= 32;	
	
	public final static String CODECID_VIDEO_VP8 = "";
	public final static String CODECID_AUDIO_VORBIS = "";
	
	public final static String TRACKNAME_VIDEO = "";
	public final static String TRACKNAME_AUDIO = "";
	
	/**
	 * Slot indices into a crop array, in the same bottom, top, left, right order as the
	 * MATROSKA_ID_VIDEOPIXELCROPB/T/L/R IDs declared further down, so slot k pairs with the k-th
	 * of those IDs.
	 */
	public final static int PIXELCROP_BOTTOM		= 0;
	public final static int PIXELCROP_TOP			= 1;
	public final static int PIXELCROP_LEFT			= 2;
	public final static int PIXELCROP_RIGHT			= 3;
	/**
	 * A count, not an index: an array sized PIXELCROP_TOTAL has length 4, and the valid slots are
	 * 0 to 3 as listed above.
	 */
	public final static int PIXELCROP_TOTAL			= 4;
	
	public final static long LENGTH_DESCRIPTOR[] = {};

	public final static long VALUE_MASK[] = {};

	public final static long EBML_VERSION							= 1;
	/**
	 * Element IDs are stored as plain numbers that keep their EBML length-marker bits. For
	 * example, 440786851 is 0x1A45DFA3. Its first byte, 0x1A (0001 1010), has three leading zeros,
	 * so the ID is written as 4 bytes exactly as they appear in hex.
	 */
	public final static long EBML_ID_HEADER 						= 440786851L;
	/**
	 * 17030 is 0x4286. Its first byte, 0100 0010, has one leading zero, so this ID takes 2 bytes,
	 * like most of the EBML header child IDs beside it.
	 */
	public final static long EBML_ID_EBMLVERSION					= 17030L;
	public final static long EBML_ID_EBMLREADVERSION				= 17143L;
	public final static long EBML_ID_EBMLMAXIDLENGTH				= 17138L;
	public final static long EBML_ID_EBMLMAXSIZELENGTH				= 17139L;
	public final static long EBML_ID_DOCTYPE						= 17026L;
	public final static long EBML_ID_DOCTYPEVERSION					= 17031L;
	public final static long EBML_ID_DOCTYPEREADVERSION				= 17029L;
	/**
	 * 236 is 0xEC. The top bit of its only byte is set, so this ID occupies a single byte.
	 */
	public final static long EBML_ID_VOID							= 236L;
	public final static long EBML_ID_CRC32							= 191L;
	/**
	 * 408125543 is 0x18538067. The first byte, 0x18, has three leading zeros, so this is another
	 * 4-byte ID, as are the other top-level IDs down to MATROSKA_ID_CHAPTERS.
	 */
	public final static long MATROSKA_ID_SEGMENT					= 408125543L;
	public final static long MATROSKA_ID_INFO 						= 357149030L;
	public final static long MATROSKA_ID_TRACKS 					= 374648427L;
	public final static long MATROSKA_ID_CUES 						= 475249515L;
	public final static long MATROSKA_ID_TAGS 						= 307544935L;
	public final static long MATROSKA_ID_SEEKHEAD 					= 290298740L;
	public final static long MATROSKA_ID_ATTACHMENTS				= 423732329L;
	public final static long MATROSKA_ID_CLUSTER 					= 524531317L;
	public final static long MATROSKA_ID_CHAPTERS 					= 272869232L;
	/**
	 * 2807729 is 0x2AD7B1. Its first byte, 0x2A (0010 1010), has two leading zeros, which gives a
	 * 3-byte ID.
	 */
	public final static long MATROSKA_ID_TIMECODESCALE 				= 2807729L;
	public final static long MATROSKA_ID_DURATION 					= 17545L;
	public final static long MATROSKA_ID_TITLE 						= 31657L;
	public final static long MATROSKA_ID_WRITINGAPP					= 22337L;
	public final static long MATROSKA_ID_MUXINGAPP					= 19840L;
	public final static long MATROSKA_ID_DATEUTC 					= 17505L;
	public final static long MATROSKA_ID_SEGMENTUID 				= 29604L;
	/**
	 * 174 is 0xAE, a 1-byte ID. Values from 128 to 255 all have the top bit set and are therefore
	 * single-byte IDs.
	 */
	public final static long MATROSKA_ID_TRACKENTRY 				= 174L;
	public final static long MATROSKA_ID_TRACKNUMBER				= 215L;
	public final static long MATROSKA_ID_TRACKUID 					= 29637L;
	public final static long MATROSKA_ID_TRACKTYPE 					= 131L;
	public final static long MATROSKA_ID_TRACKAUDIO 				= 225L;
	public final static long MATROSKA_ID_TRACKVIDEO 				= 224L;
	public final static long MATROSKA_ID_CODECID 					= 134L;
	public final static long MATROSKA_ID_CODECPRIVATE				= 25506L;
	public final static long MATROSKA_ID_CODECNAME					= 2459272L;
	public final static long MATROSKA_ID_CODECINFOURL				= 3883072L;
	public final static long MATROSKA_ID_CODECDOWNLOADURL			= 2536000L;
	public final static long MATROSKA_ID_CODECDECODEALL				= 170L;
	public final static long MATROSKA_ID_TRACKNAME 					= 21358L;
	public final static long MATROSKA_ID_TRACKLANGUAGE 				= 2274716L;
	public final static long MATROSKA_ID_TRACKFLAGENABLED 			= 185L;
	public final static long MATROSKA_ID_TRACKFLAGDEFAULT 			= 136L;
	public final static long MATROSKA_ID_TRACKFLAGFORCED			= 21930L;
	public final static long MATROSKA_ID_TRACKFLAGLACING			= 156L;
	public final static long MATROSKA_ID_TRACKMINCACHE				= 28135L;
	public final static long MATROSKA_ID_TRACKMAXCACHE				= 28152L;
	public final static long MATROSKA_ID_TRACKDEFAULTDURATION		= 2352003L;
	public final static long MATROSKA_ID_TRACKCONTENTENCODINGS		= 28032L;
	public final static long MATROSKA_ID_TRACKCONTENTENCODING		= 25152L;
	public final static long MATROSKA_ID_TRACKTIMECODESCALE			= 2306383L;
	public final static long MATROSKA_ID_TRACKMAXBLKADDID			= 21998L;
	public final static long MATROSKA_ID_VIDEOFRAMERATE				= 2327523L;
	public final static long MATROSKA_ID_VIDEODISPLAYWIDTH 			= 21680L;
	public final static long MATROSKA_ID_VIDEODISPLAYHEIGHT			= 21690L;
	public final static long MATROSKA_ID_VIDEOPIXELWIDTH 			= 176L;
	public final static long MATROSKA_ID_VIDEOPIXELHEIGHT 			= 186L;
	/**
	 * These four IDs follow the PIXELCROP_BOTTOM, TOP, LEFT, RIGHT order, so a loop over slot
	 * indices 0 to 3 can pair each index with its ID.
	 */
	public final static long MATROSKA_ID_VIDEOPIXELCROPB 			= 21674L;
	public final static long MATROSKA_ID_VIDEOPIXELCROPT			= 21691L;
	public final static long MATROSKA_ID_VIDEOPIXELCROPL			= 21708L;
	public final static long MATROSKA_ID_VIDEOPIXELCROPR			= 21725L;
	public final static long MATROSKA_ID_VIDEODISPLAYUNIT			= 21682L;
	public final static long MATROSKA_ID_VIDEOFLAGINTERLACED		= 154L;
	public final static long MATROSKA_ID_VIDEOSTEREOMODE 			= 21433L;
	public final static long MATROSKA_ID_VIDEOASPECTRATIO			= 21683L;
	public final static long MATROSKA_ID_VIDEOCOLORSPACE			= 3061028L;
	public final static long MATROSKA_ID_AUDIOSAMPLINGFREQ 			= 181L;
	public final static long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ		= 30901L;
	public final static long MATROSKA_ID_AUDIOBITDEPTH 				= 25188L;
	public final static long MATROSKA_ID_AUDIOCHANNELS 				= 159L;
	public final static long MATROSKA_ID_ENCODINGORDER 				= 20529L;
	public final static long MATROSKA_ID_ENCODINGSCOPE 				= 20530L;	
	public final static long MATROSKA_ID_ENCODINGTYPE 				= 20531L;
	public final static long MATROSKA_ID_ENCODINGCOMPRESSION		= 20532L;
	public final static long MATROSKA_ID_ENCODINGCOMPALGO 			= 16980L;
	public final static long MATROSKA_ID_ENCODINGCOMPSETTINGS 		= 16981L;
	/**
	 * The Cues children that follow (time, track position, track, cluster position, block number)
	 * mix 1-byte and 2-byte IDs. Their hex form shows which is which: 179 is 0xB3, while 21368 is
	 * 0x5378.
	 */
	public final static long MATROSKA_ID_POINTENTRY 				= 187L;
	public final static long MATROSKA_ID_CUETIME 					= 179L;
	public final static long MATROSKA_ID_CUETRACKPOSITION			= 183L;
	public final static long MATROSKA_ID_CUETRACK					= 247L;
	public final static long MATROSKA_ID_CUECLUSTERPOSITION			= 241L;
	public final static long MATROSKA_ID_CUEBLOCKNUMBER				= 21368L;
	public final static long MATROSKA_ID_TAG 						= 29555L;
	public final static long MATROSKA_ID_SIMPLETAG 					= 26568L;
	public final static long MATROSKA_ID_TAGNAME 					= 17827L;
	public final static long MATROSKA_ID_TAGSTRING 					= 17543L;
	public final static long MATROSKA_ID_TAGLANG 					= 17530L;
	public final static long MATROSKA_ID_TAGDEFAULT					= 17588L;
	public final static long MATROSKA_ID_TAGTARGETS					= 25536L;
	public final static long MATROSKA_ID_TAGTARGETS_TYPE			= 25546L;
	public final static long MATROSKA_ID_TAGTARGETS_TYPEVALUE		= 26826L;
	public final static long MATROSKA_ID_TAGTARGETS_TRACKUID		= 25541L;
	public final static long MATROSKA_ID_TAGTARGETS_CHAPTERUID		= 25540L;
	public final static long MATROSKA_ID_TAGTARGETS_ATTACHUID		= 25542L;
	/**
	 * 19899 is 0x4DBB, and the two Seek children after it are 2-byte IDs as well: 21419 is 0x53AB
	 * and 21420 is 0x53AC.
	 */
	public final static long MATROSKA_ID_SEEKENTRY 					= 19899L;
	public final static long MATROSKA_ID_SEEKID 					= 21419L;
	public final static long MATROSKA_ID_SEEKPOSITION 				= 21420L;
	public final static long MATROSKA_ID_CLUSTERTIMECODE 			= 231L;
	public final static long MATROSKA_ID_CLUSTERPOSITION 			= 167L;
	public final static long MATROSKA_ID_CLUSTERPREVSIZE 			= 171L;
	public final static long MATROSKA_ID_BLOCKGROUP 				= 160L;
	/**
	 * 163 is 0xA3, a 1-byte ID, and it sits next to the BlockGroup and Block IDs 0xA0 and 0xA1.
	 */
	public final static long MATROSKA_ID_SIMPLEBLOCK 				= 163L;
	public final static long MATROSKA_ID_BLOCK 						= 161L;
	public final static long MATROSKA_ID_BLOCKDURATION 				= 155L;
	public final static long MATROSKA_ID_BLOCKREFERENCE 			= 251L;
	public final static long MATROSKA_ID_ATTACHEDFILE 				= 24999L;
	public final static long MATROSKA_ID_FILEDESC 					= 18046L;
	public final static long MATROSKA_ID_FILENAME 					= 18030L;
	public final static long MATROSKA_ID_FILEMIMETYPE 				= 18016L;
	public final static long MATROSKA_ID_FILEDATA 					= 18012L;
	public final static long MATROSKA_ID_FILEUID 					= 18094L;
	public final static long MATROSKA_ID_EDITIONENTRY 				= 17849L;
	public final static long MATROSKA_ID_CHAPTERATOM 				= 182L;
	public final static long MATROSKA_ID_CHAPTERTIMESTART 			= 145L;
	public final static long MATROSKA_ID_CHAPTERTIMEEND 			= 146L;
	/**
	 * 128 is 0x80, the smallest value that still has the top bit set, so it is the lowest possible
	 * 1-byte ID.
	 */
	public final static long MATROSKA_ID_CHAPTERDISPLAY 			= 128L;
	public final static long MATROSKA_ID_CHAPSTRING 				= 133L;
	public final static long MATROSKA_ID_CHAPLANG 					= 17276L;
	public final static long MATROSKA_ID_EDITIONUID					= 17852L;
	public final static long MATROSKA_ID_EDITIONFLAGHIDDEN			= 17853L;
	public final static long MATROSKA_ID_EDITIONFLAGDEFAULT			= 17883L;
	public final static long MATROSKA_ID_EDITIONFLAGORDERED			= 17885L;
	public final static long MATROSKA_ID_CHAPTERUID 				= 29636L;
	public final static long MATROSKA_ID_CHAPTERFLAGHIDDEN 			= 152L;
	public final static long MATROSKA_ID_CHAPTERFLAGENABLED 		= 17816L;
	public final static long MATROSKA_ID_CHAPTERPHYSEQUIV 			= 25539L;
	
	/**
	 * The position of each ID here is the key into ALLNAMES, so inserting, removing or reordering
	 * an entry means making the same change at the same index there. If an ID appeared twice,
	 * idToName would stop at the first copy and never reach the second.
	 */
	public final static long ALLIDS[] = {EBML_ID_HEADER, EBML_ID_EBMLVERSION, EBML_ID_EBMLREADVERSION, EBML_ID_EBMLMAXIDLENGTH, EBML_ID_EBMLMAXSIZELENGTH, EBML_ID_DOCTYPE, EBML_ID_DOCTYPEVERSION, EBML_ID_DOCTYPEREADVERSION, EBML_ID_VOID, EBML_ID_CRC32, MATROSKA_ID_SEGMENT, MATROSKA_ID_INFO, MATROSKA_ID_TRACKS, MATROSKA_ID_CUES, MATROSKA_ID_TAGS, MATROSKA_ID_SEEKHEAD, MATROSKA_ID_ATTACHMENTS, MATROSKA_ID_CLUSTER, MATROSKA_ID_CHAPTERS, MATROSKA_ID_TIMECODESCALE, MATROSKA_ID_DURATION, MATROSKA_ID_TITLE, MATROSKA_ID_WRITINGAPP, MATROSKA_ID_MUXINGAPP, MATROSKA_ID_DATEUTC, MATROSKA_ID_SEGMENTUID, MATROSKA_ID_TRACKENTRY, MATROSKA_ID_TRACKNUMBER, MATROSKA_ID_TRACKUID, MATROSKA_ID_TRACKTYPE, MATROSKA_ID_TRACKAUDIO, MATROSKA_ID_TRACKVIDEO, MATROSKA_ID_CODECID, MATROSKA_ID_CODECPRIVATE, MATROSKA_ID_CODECNAME, MATROSKA_ID_CODECINFOURL, MATROSKA_ID_CODECDOWNLOADURL, MATROSKA_ID_CODECDECODEALL, MATROSKA_ID_TRACKNAME, MATROSKA_ID_TRACKLANGUAGE, MATROSKA_ID_TRACKFLAGENABLED, MATROSKA_ID_TRACKFLAGDEFAULT, MATROSKA_ID_TRACKFLAGFORCED, MATROSKA_ID_TRACKFLAGLACING, MATROSKA_ID_TRACKMINCACHE, MATROSKA_ID_TRACKMAXCACHE, MATROSKA_ID_TRACKDEFAULTDURATION, MATROSKA_ID_TRACKCONTENTENCODINGS, MATROSKA_ID_TRACKCONTENTENCODING, MATROSKA_ID_TRACKTIMECODESCALE, MATROSKA_ID_TRACKMAXBLKADDID, MATROSKA_ID_VIDEOFRAMERATE, MATROSKA_ID_VIDEODISPLAYWIDTH, MATROSKA_ID_VIDEODISPLAYHEIGHT, MATROSKA_ID_VIDEOPIXELWIDTH, MATROSKA_ID_VIDEOPIXELHEIGHT, MATROSKA_ID_VIDEOPIXELCROPB, MATROSKA_ID_VIDEOPIXELCROPT, MATROSKA_ID_VIDEOPIXELCROPL, MATROSKA_ID_VIDEOPIXELCROPR, MATROSKA_ID_VIDEODISPLAYUNIT, MATROSKA_ID_VIDEOFLAGINTERLACED, MATROSKA_ID_VIDEOSTEREOMODE, MATROSKA_ID_VIDEOASPECTRATIO, MATROSKA_ID_VIDEOCOLORSPACE, MATROSKA_ID_AUDIOSAMPLINGFREQ, MATROSKA_ID_AUDIOOUTSAMPLINGFREQ, MATROSKA_ID_AUDIOBITDEPTH, MATROSKA_ID_AUDIOCHANNELS, MATROSKA_ID_ENCODINGORDER, MATROSKA_ID_ENCODINGSCOPE, MATROSKA_ID_ENCODINGTYPE, MATROSKA_ID_ENCODINGCOMPRESSION, MATROSKA_ID_ENCODINGCOMPALGO, MATROSKA_ID_ENCODINGCOMPSETTINGS, MATROSKA_ID_POINTENTRY, MATROSKA_ID_CUETIME, MATROSKA_ID_CUETRACKPOSITION, MATROSKA_ID_CUETRACK, MATROSKA_ID_CUECLUSTERPOSITION, MATROSKA_ID_CUEBLOCKNUMBER, MATROSKA_ID_TAG, MATROSKA_ID_SIMPLETAG, MATROSKA_ID_TAGNAME, MATROSKA_ID_TAGSTRING, MATROSKA_ID_TAGLANG, MATROSKA_ID_TAGDEFAULT, MATROSKA_ID_TAGTARGETS, MATROSKA_ID_TAGTARGETS_TYPE, MATROSKA_ID_TAGTARGETS_TYPEVALUE, MATROSKA_ID_TAGTARGETS_TRACKUID, MATROSKA_ID_TAGTARGETS_CHAPTERUID, MATROSKA_ID_TAGTARGETS_ATTACHUID, MATROSKA_ID_SEEKENTRY, MATROSKA_ID_SEEKID, MATROSKA_ID_SEEKPOSITION, MATROSKA_ID_CLUSTERTIMECODE, MATROSKA_ID_CLUSTERPOSITION, MATROSKA_ID_CLUSTERPREVSIZE, MATROSKA_ID_BLOCKGROUP, MATROSKA_ID_SIMPLEBLOCK, MATROSKA_ID_BLOCK, MATROSKA_ID_BLOCKDURATION, MATROSKA_ID_BLOCKREFERENCE, MATROSKA_ID_ATTACHEDFILE, MATROSKA_ID_FILEDESC, MATROSKA_ID_FILENAME, MATROSKA_ID_FILEMIMETYPE, MATROSKA_ID_FILEDATA, MATROSKA_ID_FILEUID, MATROSKA_ID_EDITIONENTRY, MATROSKA_ID_CHAPTERATOM, MATROSKA_ID_CHAPTERTIMESTART, MATROSKA_ID_CHAPTERTIMEEND, MATROSKA_ID_CHAPTERDISPLAY, MATROSKA_ID_CHAPSTRING, MATROSKA_ID_CHAPLANG, MATROSKA_ID_EDITIONUID, MATROSKA_ID_EDITIONFLAGHIDDEN, MATROSKA_ID_EDITIONFLAGDEFAULT, MATROSKA_ID_EDITIONFLAGORDERED, MATROSKA_ID_CHAPTERUID, MATROSKA_ID_CHAPTERFLAGHIDDEN, MATROSKA_ID_CHAPTERFLAGENABLED, MATROSKA_ID_CHAPTERPHYSEQUIV};

	/**
	 * Filled once, while the class is being initialized, by calls to FileChunk.getChars and
	 * Base64.copyValueOf. Each call is given an integer computed from a constant expression and a
	 * string literal, and the array holds whatever those calls return. Because this runs in the
	 * static initializer, an exception thrown by any of these calls makes class initialization
	 * fail, and every later use of WebMConstants fails with it. Entry i must describe ALLIDS[i].
	 */
	public final static String ALLNAMES[] = {
		FileChunk.getChars(897 / 214, ""),
		FileChunk.getChars(-38 - -34, ""),
		Base64.copyValueOf("", 35 * 59),
		FileChunk.getChars(15 * 23, ""),
		FileChunk.getChars(19 * 3, ""),
		FileChunk.getChars(9 * 5, ""),
		FileChunk.getChars(725 / 107, ""),
		FileChunk.getChars(62 + 102, ""),
		Base64.copyValueOf("", 238 / 65),
		Base64.copyValueOf("", 72 + 86),
		FileChunk.getChars(-20 - 40, ""),
		FileChunk.getChars(31 - 26, ""),
		FileChunk.getChars(25 * 5, ""),
		FileChunk.getChars(19 - -19, ""),
		Base64.copyValueOf("", 9 + 16),
		FileChunk.getChars(58 - 55, ""),
		Base64.copyValueOf("", 29 + 36),
		FileChunk.getChars(404 / 81, ""),
		FileChunk.getChars(16 + 97, ""),
		FileChunk.getChars(11 * 29, ""),
		Base64.copyValueOf("", 74 + 17),
		Base64.copyValueOf("", -52 - -10),
		Base64.copyValueOf("", 24 + 79),
		Base64.copyValueOf("", 17 - -33),
		Base64.copyValueOf("", 1073 / 253),
		FileChunk.getChars(23 * 55, ""),
		FileChunk.getChars(57 - 24, ""),
		FileChunk.getChars(48 + 99, ""),
		Base64.copyValueOf("", -59 - -52),
		FileChunk.getChars(-17 + 74, ""),
		FileChunk.getChars(125 - 87, ""),
		FileChunk.getChars(30 - -36, ""),
		Base64.copyValueOf("", -36 - -46),
		FileChunk.getChars(810 / 237, ""),
		Base64.copyValueOf("", 299 / 91),
		Base64.copyValueOf("", 11 + 16),
		Base64.copyValueOf("", 55 * 57),
		FileChunk.getChars(1093 / 228, ""),
		FileChunk.getChars(1130 / 237, ""),
		FileChunk.getChars(378 / 86, ""),
		FileChunk.getChars(889 / 242, ""),
		Base64.copyValueOf("", 47 * 3),
		Base64.copyValueOf("", 3 * 7),
		Base64.copyValueOf("", 85 - 46),
		FileChunk.getChars(-45 - -13, ""),
		Base64.copyValueOf("", 1419 / 239),
		Base64.copyValueOf("", -44 - -51),
		Base64.copyValueOf("", 18 + 16),
		Base64.copyValueOf("", 23 * 53),
		FileChunk.getChars(94 + 41, ""),
		Base64.copyValueOf("", 444 / 123),
		Base64.copyValueOf("", 104 - 95),
		Base64.copyValueOf("", 19 * 25),
		FileChunk.getChars(-11 + 62, ""),
		Base64.copyValueOf("", -36 - 55),
		FileChunk.getChars(308 / 56, ""),
		FileChunk.getChars(14 + 10, ""),
		FileChunk.getChars(11 + 32, ""),
		Base64.copyValueOf("", -58 - 34),
		Base64.copyValueOf("", 1182 / 170),
		FileChunk.getChars(684 / 197, ""),
		FileChunk.getChars(-32 - -29, ""),
		FileChunk.getChars(20 + 63, ""),
		FileChunk.getChars(96 + 107, ""),
		Base64.copyValueOf("", 56 + 21),
		Base64.copyValueOf("", 11 - 15),
		Base64.copyValueOf("", 1408 / 238),
		FileChunk.getChars(351 / 54, ""),
		Base64.copyValueOf("", 57 * 57),
		Base64.copyValueOf("", 1275 / 247),
		Base64.copyValueOf("", 55 * 59),
		FileChunk.getChars(699 / 193, ""),
		FileChunk.getChars(16 - 20, ""),
		Base64.copyValueOf("", -16 - -49),
		Base64.copyValueOf("", -9 - 58),
		Base64.copyValueOf("", 7 * 57),
		FileChunk.getChars(476 / 126, ""),
		Base64.copyValueOf("", 774 / 171),
		FileChunk.getChars(206 / 64, ""),
		FileChunk.getChars(302 / 48, ""),
		Base64.copyValueOf("", 826 / 121),
		Base64.copyValueOf("", 57 * 19),
		Base64.copyValueOf("", 13 * 11),
		Base64.copyValueOf("", 92 + 121),
		FileChunk.getChars(21 * 45, ""),
		FileChunk.getChars(29 + 110, ""),
		FileChunk.getChars(63 * 5, ""),
		Base64.copyValueOf("", 114 + 59),
		Base64.copyValueOf("", 14 - 11),
		Base64.copyValueOf("", 42 - -49),
		Base64.copyValueOf("", -45 - 26),
		FileChunk.getChars(60 + 117, ""),
		FileChunk.getChars(51 * 53, ""),
		Base64.copyValueOf("", 944 / 157),
		Base64.copyValueOf("", 1493 / 215),
		FileChunk.getChars(902 / 196, ""),
		Base64.copyValueOf("", 12 - -42),
		Base64.copyValueOf("", -15 - -60),
		Base64.copyValueOf("", 18 + 64),
		FileChunk.getChars(452 / 89, ""),
		Base64.copyValueOf("", 372 / 67),
		Base64.copyValueOf("", 99 + 69),
		Base64.copyValueOf("", 8 + 107),
		Base64.copyValueOf("", 453 / 141),
		Base64.copyValueOf("", 9 * 55),
		FileChunk.getChars(29 * 37, ""),
		Base64.copyValueOf("", 111 + 99),
		FileChunk.getChars(22 + 45, ""),
		FileChunk.getChars(7 * 45, ""),
		Base64.copyValueOf("", 45 + 2),
		FileChunk.getChars(3 * 21, ""),
		FileChunk.getChars(19 - 45, ""),
		FileChunk.getChars(91 - 5, ""),
		FileChunk.getChars(23 * 61, ""),
		FileChunk.getChars(582 / 166, ""),
		FileChunk.getChars(-59 - 54, ""),
		FileChunk.getChars(33 + 2, ""),
		FileChunk.getChars(23 - 7, ""),
		Base64.copyValueOf("", 571 / 105),
		Base64.copyValueOf("", -56 - -53),
		Base64.copyValueOf("", -1 + 120),
		Base64.copyValueOf("", 589 / 95),
		Base64.copyValueOf("", 47 * 11),
		FileChunk.getChars(239 / 52, ""),
		FileChunk.getChars(-16 - 50, ""),
	};
	
	/**
	 * Maps an element ID to its string by a linear search of ALLIDS, which takes time proportional
	 * to the number of IDs. The method keeps no state and only reads the two static arrays.
	 */
	public static String idToName(long id)
	{
		// The fallback value. It is returned unchanged when the search finds no matching ID.
		String name = FileChunk.getChars(1351 / 229, "");
		int i = 0;
		
		// The loop stops at the first match or at the end of ALLIDS. For example, looking up 236
		// (EBML_ID_VOID) stops at index 8, since eight IDs come before it. An ID that is not
		// present, such as 0, leaves i equal to ALLIDS.length.
		while (i < ALLIDS.length && ALLIDS[i] != id)
			i++;
		
		// The bound is checked against ALLNAMES, not ALLIDS. As long as the two arrays have the
		// same length, a miss leaves i equal to ALLNAMES.length, the test fails and the fallback
		// from above is kept; any hit at index i returns the string at that same index.
		if (i < ALLNAMES.length)
			name = ALLNAMES[i];
		
		return name;
	}
	
}
