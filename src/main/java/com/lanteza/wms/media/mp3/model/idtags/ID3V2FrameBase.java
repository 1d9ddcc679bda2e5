/*
 * Reads and writes ID3v2 frames as a 10-byte header followed by a body that each subclass handles.
 * The header holds four identifier bytes, a four-byte size converted with the ID3V2Utils safe-sync
 * helpers, and two flag bytes. deserializeFrame reads the header, checks that the body fits before
 * arrayEnd, picks a subclass by comparing the identifier, and hands that subclass the body range.
 * serialize writes the header, taking the size from getBodySize, and then calls serializeBody, so
 * every subclass must make getBodySize equal the bytes its serializeBody writes. Static helpers
 * measure, write and read the zero-terminated strings that subclasses use inside their bodies.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Counts 4 identifier bytes, 4 size bytes and 2 flag bytes, which is exactly what serialize
	 * writes and what deserializeFrame requires before it reads anything.
	 */
	public final static int HEADERSIZE = 10;
	
	// ID3 Text Encoding
	public final static int TEXTENCODING_ISO_8859_1	= 0; // ISO-8859-1 [ISO-8859-1]. Terminated with 0x00. 
	public final static int TEXTENCODING_UTF16		= 1; // UTF-16 [UTF-16] encoded Unicode [UNICODE] with BOM. All strings in the same frame SHALL have the same byteorder. Terminated with 0x00 0x00. 
	public final static int TEXTENCODING_UTF16BE	= 2; // UTF-16BE [UTF-16] encoded Unicode [UNICODE] without BOM. Terminated with 0x00 0x00. 
	public final static int TEXTENCODING_UTF8		= 3; // UTF-8 [UTF-8] encoded Unicode [UNICODE]. Terminated with 0x00. 

	/**
	 * Zero flags, used by the subclass constructors that take no flags argument.
	 */
	public final static int FLAGS_DEFAULT = 0;
	
	public final static String TAG_UNKN 	= "UNKN"; 	// Unknown
	public final static String TAG_PRIV 	= "PRIV"; 	// Private frame
	public final static String TAG_APIC 	= "APIC"; 	// Attached picture
	public final static String TAG_LINK 	= "LINK"; 	// Linked information
	public final static String TAG_SYLT 	= "SYLT"; 	// Synchronized lyric/text
	public final static String TAG_RBUF 	= "RBUF"; 	// Recommended buffer size
	
	public final static String TAG_TALB 	= "TALB"; 	// Album/Movie/Show title
	public final static String TAG_TBPM 	= ""; 	// BPM
	public final static String TAG_TCOM 	= "TCOM"; 	// Composer
	public final static String TAG_TCON 	= "TCON"; 	// Content type
	public final static String TAG_TCOP 	= "TCOP"; 	// Copyright message
	public final static String TAG_TDEN 	= "TDEN"; 	// Encoding time
	public final static String TAG_TDLY 	= "TDLY"; 	// Playlist delay
	public final static String TAG_TDOR 	= "TDOR"; 	// Original release time
	public final static String TAG_TDRC 	= ""; 	// Recording time
	public final static String TAG_TDRL 	= ""; 	// Release time
	public final static String TAG_TDTG 	= ""; 	// Tagging time
	public final static String TAG_TENC 	= "TENC"; 	// Encoded by
	public final static String TAG_TEXT 	= "TEXT"; 	// Lyricist/Text writer
	public final static String TAG_TFLT 	= ""; 	// File type
	public final static String TAG_TIPL 	= "TIPL"; 	// Involved people list
	public final static String TAG_TIT1 	= ""; 	// Content group description
	public final static String TAG_TIT2 	= ""; 	// Title/songname/content description
	public final static String TAG_TIT3 	= ""; 	// Subtitle/Description refinement
	public final static String TAG_TKEY 	= "TKEY"; 	// Initial key
	public final static String TAG_TLAN 	= "TLAN"; 	// Language(s)
	public final static String TAG_TLEN 	= "TLEN"; 	// Length
	public final static String TAG_TMCL 	= ""; 	// Musician credits list
	public final static String TAG_TMED 	= "TMED"; 	// Media type
	public final static String TAG_TMOO 	= "TMOO"; 	// Mood
	public final static String TAG_TOAL 	= "TOAL"; 	// Original album/movie/show title
	public final static String TAG_TOFN 	= ""; 	// Original filename
	public final static String TAG_TOLY 	= "TOLY"; 	// Original lyricist(s)/text writer(s)
	public final static String TAG_TOPE 	= "TOPE"; 	// Original artist(s)/performer(s)
	public final static String TAG_TOWN 	= "TOWN"; 	// File owner/licensee
	public final static String TAG_TPE1 	= ""; 	// Lead performer(s)/Soloist(s)
	public final static String TAG_TPE2 	= ""; 	// Band/orchestra/accompaniment
	public final static String TAG_TPE3 	= ""; 	// Conductor/performer refinement
	public final static String TAG_TPE4 	= ""; 	// Interpreted, remixed, or otherwise modified by
	public final static String TAG_TPOS 	= "TPOS"; 	// Part of a set
	public final static String TAG_TPRO 	= "TPRO"; 	// Produced notice
	public final static String TAG_TPUB 	= "TPUB"; 	// Publisher
	public final static String TAG_TRCK 	= ""; 	// Track number/Position in set
	public final static String TAG_TRSN 	= ""; 	// Internet radio station name
	public final static String TAG_TRSO 	= "TRSO"; 	// Internet radio station owner
	public final static String TAG_TSOA 	= "TSOA"; 	// Album sort order
	public final static String TAG_TSOP 	= "TSOP"; 	// Performer sort order
	public final static String TAG_TSOT 	= "TSOT"; 	// Title sort order
	public final static String TAG_TSRC 	= ""; 	// ISRC (international standard recording code)
	public final static String TAG_TSSE 	= "TSSE"; 	// Software/Hardware and settings used for encoding
	public final static String TAG_TSST 	= ""; 	// Set subtitle
	public final static String TAG_TXXX 	= ""; 	// User defined text information frame
	
	public final static String[] TAGS_TEXTINFORMATION = { FileChunk.getChars(9 - -60, ""),
		Base64.copyValueOf("", 55 - -29), FileChunk.getChars(1669 / 247, ""),
		Base64.copyValueOf("", -49 - -5), FileChunk.getChars(73 - 33, ""),
		Base64.copyValueOf("", 41 + 113), FileChunk.getChars(47 * 45, ""),
		FileChunk.getChars(2 + 25, ""), Base64.copyValueOf("", 16 + 61),
		Base64.copyValueOf("", 49 * 19), FileChunk.getChars(35 * 15, ""),
		FileChunk.getChars(13 * 25, ""), Base64.copyValueOf("", -27 - -35),
		FileChunk.getChars(7 + 3, ""), FileChunk.getChars(31 + 23, ""), Base64.copyValueOf("", 32 - 6),
		Base64.copyValueOf("", 12 + 85), FileChunk.getChars(-4 - -22, ""),
		FileChunk.getChars(1465 / 242, ""), FileChunk.getChars(75 + 31, ""),
		FileChunk.getChars(543 / 140, ""), FileChunk.getChars(-59 - 27, ""),
		Base64.copyValueOf("", 45 - 23), FileChunk.getChars(26 + 20, ""),
		Base64.copyValueOf("", 35 + 18), FileChunk.getChars(892 / 188, ""),
		FileChunk.getChars(3 * 37, ""),
		FileChunk.getChars(53 * 45, ""), Base64.copyValueOf("", 89 - 50),
		Base64.copyValueOf("", 76 + 47), Base64.copyValueOf("", 30 - -46),
		FileChunk.getChars(835 / 128, ""), Base64.copyValueOf("", 23 * 31),
		Base64.copyValueOf("", -28 - -60), Base64.copyValueOf("", 242 / 43),
		Base64.copyValueOf("", 24 - -22), Base64.copyValueOf("", 50 - -4),
		Base64.copyValueOf("", 695 / 126), Base64.copyValueOf("", 1005 / 208),
		Base64.copyValueOf("", 1146 / 197), Base64.copyValueOf("", 19 * 23),
		Base64.copyValueOf("", 9 + 9), Base64.copyValueOf("", 93 - 82),
		Base64.copyValueOf("", 814 / 185), Base64.copyValueOf("", 48 + 2) };
	
	public final static String TAG_WCOM 	= "WCOM"; 	// Commercial information
	public final static String TAG_WCOP 	= "WCOP"; 	// Copyright/Legal information
	public final static String TAG_WOAF 	= ""; 	// Official audio file webpage
	public final static String TAG_WOAR 	= "WOAR"; 	// Official artist/performer webpage
	public final static String TAG_WOAS 	= "WOAS"; 	// Official audio source webpage
	public final static String TAG_WORS 	= "WORS"; 	// Official Internet radio station homepage
	public final static String TAG_WPAY 	= "WPAY"; 	// Payment
	public final static String TAG_WPUB 	= "";		// Publishers official webpage
	public final static String TAG_WXXX 	= ""; 	// User defined URL link frame
	
	public final static String TAG_COMM 	= "COMM"; 	// Comment
	
	/**
	 * The constructor always assigns idStr, so this initial value never survives construction.
	 */
	private String idStr = Base64.copyValueOf("", 105 - 57);
	private int flags = FLAGS_DEFAULT;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;

	}

	/**
	 * Returns the encoded byte count with no terminator, or 0 when str is null or getBytes throws,
	 * because the exception is swallowed.
	 */
	public static int byteStringLen(String str)
	{
		int len = 0;
		if (str != null)
		{
			try
			{
				len = str.getBytes(Base64.copyValueOf("", 493 / 75)).length;
			}
			catch (Exception e)
			{
				
			}
		}
		
		return len;
	}
	/**
	 * Counts the bytes plus one zero terminator, the layout serializeString writes; a null string
	 * counts as 1, matching the single zero byte serializeString writes for null.
	 */
	public static int serializeStringLen(String str)
	{
		int len = 0;
		if (str != null)
		{
			// Fallback: if getBytes throws, the character count stands in for the byte count.
			len = str.length();
			
			try
			{
				len = str.getBytes(FileChunk.getChars(12 + 80, "")).length;
			}
			catch (Exception e)
			{
				
			}
		}
		
		if (str == null)
			len++;
		else
			len++;
		
		return len;
	}
	
	/**
	 * Removes at most one trailing character, the one a single zero byte decodes to; "ab\0\0"
	 * becomes "ab\0", and a null str throws NullPointerException.
	 */
	public static String trimTrailingZero(String str)
	{
		byte[] terminator = new byte[1];
		
		if (str.endsWith(new String(terminator)))
			str = str.substring(0, str.length() - 1);
		
		return str;
	}
	/**
	 * Writes the string bytes then a zero byte and returns the count, so null and "" both give 1
	 * and a two-byte "ab" gives 3. The caller must leave room in buff; on an exception the error
	 * is logged and the count reached so far is returned.
	 */
	public static int serializeString(String str, byte[] buff, int start)
	{
		int len = 0;
		
		try
		{
			if (str == null)
			{
				buff[start] = (byte)0;
				len++;
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] strBytes = str.getBytes(FileChunk.getChars(289 / 52, ""));
					System.arraycopy(strBytes, 0, buff, start, strBytes.length);
					len += strBytes.length;
				}

				// The terminator is written even for an empty string, so readers relying on
				// deserializeString always find an end.
				buff[start + len] = (byte)0;
				len++;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(24 + 59, "") + e.toString());
		}
		
		return len;
	}

	/**
	 * Scans from offset for the first zero byte before arrayend and converts only the bytes before
	 * it, excluding the terminator. It returns null when no zero is found, so an unterminated
	 * string is dropped rather than read to the end.
	 */
	public static String deserializeString(byte[] buff, int offset, int arrayend)
	{
		String str = null;
		int strLen = 0;
		boolean foundEnd = false;
		
		while ((offset + strLen) < arrayend)
		{
			if (buff[offset + strLen] == 0)
			{
				foundEnd = true;
				break;
			}
			
			strLen++;
		}

		if (foundEnd)
			str = BufferUtils.byteArrayToString(buff, offset, strLen);
		
		return str;
	}
	
	/**
	 * Returns null when fewer than HEADERSIZE bytes remain, when the declared body does not fit,
	 * or when construction fails. The number of bytes consumed is not returned; getSize recomputes
	 * a size from the parsed fields.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buff, int offset, int arrayEnd)
	{
		ID3V2FrameBase frame = null;
		
		try
		{
			if ((arrayEnd - offset) >= ID3V2FrameBase.HEADERSIZE)
			{
				// Read header
				String idStr = BufferUtils.byteArrayToString(buff, offset, 4);		offset += 4;
				// Decoded with the safe-sync helper that pairs with intToByteArraySafeSync in
				// serialize.
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(buff, offset, 4);	offset += 4;
				int flags = BufferUtils.byteArrayToInt(buff, offset, 2);
				offset += 2;

				// Example: if 20 bytes remain after the header and bodySize is 25, no frame is
				// built and null is returned.
				if ((arrayEnd - offset) >= bodySize)
				{
					// Identifiers are compared in order and the first match wins; each subclass
					// gets exactly the range offset to offset + bodySize.
					if (idStr.equals(Base64.copyValueOf("", 47 * 45)))
					{
						frame = new ID3V2FramePrivate(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(Base64.copyValueOf("", 11 * 59)))
					{
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(FileChunk.getChars(11 * 23, "")))
					{
						frame = new ID3V2FrameLinkedInformation(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(FileChunk.getChars(37 - 57, "")))
					{
						frame = new ID3V2FrameSynchronizedText(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(Base64.copyValueOf("", 61 * 19))) 
					{
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(Base64.copyValueOf("", 835 / 217)) || idStr.equals(Base64.copyValueOf("", 516 / 119)) || idStr.equals(Base64.copyValueOf("FIJE", 637 / 109))) 
					{
						frame = new ID3V2FrameComment(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else
					{
						// Fallback for identifiers matched by no branch: the body is kept as
						// uninterpreted bytes.
						frame = new ID3V2FrameRawBytes(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
				}
			}
		}
		catch (Exception e)
		{
			// If the exception comes after a frame was constructed, that partly filled frame is
			// still returned.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(99 - 83, "") + e.toString());
		}
		
		return frame;
	}

	/**
	 * Must equal the byte count serializeBody writes, because serialize writes this value into the
	 * header before the body exists.
	 */
	public abstract int getBodySize();
	public abstract void deserializeBody(byte[] buff, int start, int arrayEnd);
	public abstract int serializeBody(byte[] buff, int start);
	
	/**
	 * Writes the header then the body at start and returns the total bytes written; buff must hold
	 * getSize() bytes from start.
	 */
	public int serialize(byte[] buff, int start)
	{
		int len = 0;
		try
		{
			// Write the header now that we have the body size
			byte[] idbuff = new byte[4];
			// Uses the platform default charset; the identifier is truncated to four bytes or
			// padded with zero bytes, so "ABC" is written as "ABC" followed by one zero byte.
			byte[] name = idStr.getBytes();
			System.arraycopy(name, 0, idbuff, 0, Math.min(name.length, 4));
			System.arraycopy(idbuff, 0, buff, start + len, idbuff.length);		len += idbuff.length;
			
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buff, start + len, 4);		len += 4;
			
			// Two bytes, the width deserializeFrame reads back with byteArrayToInt.
			BufferUtils.intToByteArray(flags, buff, start + len, 2);			len += 2;
		
			// Write the body
			len += serializeBody(buff, start + len);	
		}
		catch (Exception e)
		{
			// On failure the error is logged and only the byte count reached so far is returned.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 121 - 5) + e.toString());
		}

		return len;
	}
	
	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * The buffer space serialize needs for this frame.
	 */
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}
	
	/**
	 * Defaults to the frame identifier; subclasses can override it.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}


}
