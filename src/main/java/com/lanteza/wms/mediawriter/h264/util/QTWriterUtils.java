/*
 * Writes QuickTime-style atom trees through a RandomAccessFile and prepares existing files to be
 * appended to. Every atom is written the same way: startAtom reserves an 8-byte zeroed header, the
 * payload is written, then stopAtom seeks back to fill in the size and type. Container atoms whose
 * contents come from separate calls keep their start positions on the context's stack via
 * pushStartLoc/popStartLoc, so start and stop calls must nest in last-in, first-out order. For
 * appending, loadForAppend copies the old movie atom to the end of the output, parses that copy in
 * open mode to seed the tracks, and cuts the input back to the end of its media data;
 * flushForAppend later rewrites the media data size and parses each copied track again in close
 * mode. Failures are logged rather than thrown, so most methods return normally after an error.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;

/**
 * Every method is static and the class holds no state of its own; positions, the work buffer and
 * the atom start stack live in the QTWriterContext passed to each call.
 */
public class QTWriterUtils
{
	/**
	 * Parse mode used when an existing file is first loaded: it reads the movie and media headers,
	 * the handler, the track header, and the time-to-sample, sample description and
	 * sample-to-chunk tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Parse mode used by flushForAppend when the copied movie atom is read again: it registers the
	 * sync, composition offset, sample size and chunk offset tables.
	 */
	public static final int PARSETEMP_CLOSE = 1;
    /**
     * Size of the buffer loadForAppend copies the movie atom through, 48 KiB, so an atom of 100000
     * bytes moves in pieces of 49152, 49152 and 1696 bytes.
     */
    public static final int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Closes an atom opened by startAtom. startLoc is the payload start that startAtom returned,
	 * and the file pointer must sit at the payload end; on return the pointer is back at that end,
	 * so writing can continue. The 8 placeholder bytes before startLoc receive either the 32-bit
	 * size (payload plus 8) and the type, or the extended form handled below.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext context, String type, long startLoc)
	{
		try
		{
			// This is the payload length only, without the header, which is why 8 is added for the
			// stored size.
			long atomSize = out.getFilePointer() - startLoc;
			byte[] buf = context.getWorkBuffer();

			// A 32-bit size field holds at most 0xFFFFFFFF, so a payload whose size with its
			// header would pass that needs the extended header.
			if (atomSize+8 > 0xFFFFFFFFL)
			{
				// a 64 bit size takes over the 8 bytes in front of the atom, which must be a placeholder atom
				out.seek(out.getFilePointer() - atomSize - 8*2 + 4);

				byte[] atomTypeBytes = new byte[4];
				// The read advances the pointer by 4, to startLoc minus 8.
				out.read(atomTypeBytes, 0, 4);
				// This default is kept if the bytes cannot be converted with the requested
				// charset.
				String atomType = Base64.copyValueOf("", 758 / 160);
				try
				{
					atomType = new String(atomTypeBytes, FileChunk.getChars(-6 + 65, ""));
				}
				catch (Exception e)
				{
				}
				// Steps back to startLoc minus 16, the first byte of the preceding 8-byte atom,
				// which is where the 16-byte header is written.
				out.seek(out.getFilePointer() - 8);
				
				// The 8 bytes in front are overwritten only if their atom has one of the two
				// accepted types. writeNewFileHeader places the empty atom from writeAtomWIDE
				// directly in front of the media data header, so for that atom these are the bytes
				// checked.
				if (atomType.equals(FileChunk.getChars(-28 - 55, "")) || atomType.equals(Base64.copyValueOf("", 25 + 39)))
				{
					// A size field of 1 marks an extended header: the type follows, then an 8-byte
					// size that counts the 16-byte header. A payload of 5000000000 bytes is
					// therefore stored as 5000000016.
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(type.getBytes(), 0, buf, 4, 4);
					BufferUtils.longToByteArray(atomSize+8*2, buf, 4*2, 8);
					// The 16 bytes cover both the earlier atom and the placeholder, so the atom
					// now begins 8 bytes earlier than startAtom reserved.
					out.write(buf, 0, 8*2);
					out.seek(out.getFilePointer()+atomSize); // return file pointer back to the end of the write
				}
				else
				{
					// Nothing is rewritten on this path. The pointer jumps past both headers and
					// the payload to the end, the placeholder stays zero, and the warning names
					// the type that was found.
					out.seek(out.getFilePointer()+atomSize+8*2);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(70 + 89, "")+context.getOutPath()+Base64.copyValueOf("", -7 - 27)+atomType);
				}
			}
			else
			{
				// Back to startLoc minus 8, the start of the placeholder.
				out.seek(out.getFilePointer() - atomSize - 8);
				
				// Example: a 20-byte payload is stored with size 28.
				BufferUtils.intToByteArray((int)(atomSize+8), buf, 0, 4);
				// Only the first 4 bytes of the type string's default-charset bytes are used; a
				// type shorter than 4 bytes makes arraycopy throw, which the catch below logs.
				System.arraycopy(type.getBytes(), 0, buf, 4, 4);
				out.write(buf, 0, 8);
				
				out.seek(out.getFilePointer() + atomSize); // return file pointer back to the end of the write
			}
		}
		catch (Exception e)
		{
			// The failure is logged and its stack trace printed; the caller is not told.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(21 + 123, "")+context.getOutPath()+Base64.copyValueOf("", 7 - 41)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves an 8-byte zeroed header and returns the position just after it, which is the
	 * payload start that stopAtom expects. On a write failure it logs the error and returns 0.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
	{
		long pos = 0;
		try
		{
			// writeLong writes eight zero bytes, the size and type fields that stopAtom fills in
			// later.
			out.writeLong(0); // atom size and type
			pos = out.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 625 / 108)+context.getOutPath()+FileChunk.getChars(-45 - 10, "")+e.toString());
			e.printStackTrace();
		}
		return pos;
	}
	
	/**
	 * Writes the brand atom: the major brand's bytes, its version as a 4-byte integer, then each
	 * compatible brand's bytes back to back, all closed by one stopAtom call. Brand strings are
	 * written at their full byte length, with no padding to 4 bytes.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] cbList = context.getCompatibleBrands();
			for (int x = 0; x < cbList.length; x++)
				out.write(cbList[x].getBytes());
			stopAtom(out, context, FileChunk.getChars(20 - -9, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 1035 / 164)+context.getOutPath()+FileChunk.getChars(105 / 33, "")+e.toString());
		}
	}
	
	/**
	 * Writes a header-only atom of 8 bytes. When the media data atom that follows it grows past
	 * the 32-bit limit, the extended-size paths of stopAtom and writeAppendMDAT can take these
	 * bytes over.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(out, context);
			stopAtom(out, context, FileChunk.getChars(49 * 41, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(19 * 11, "")+context.getOutPath()+Base64.copyValueOf("", 37 * 23)+e.toString());
		}
	}

	/**
	 * Opens the media data atom and leaves it open. Its start goes on the context stack for
	 * writeStopMDAT, and the payload start is also stored as the media data location.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(out, context);
			context.pushStartLoc(pos);
			// This is taken right after startAtom, so it equals the pushed start position whenever
			// the header write succeeded.
			context.setMdatLocation(out.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 116 - 59)+context.getOutPath()+Base64.copyValueOf("", -34 - -7)+e.toString());
		}
	}
	
	/**
	 * Rewrites the size of the media data atom that loadForAppend recorded, after new samples have
	 * been appended at the end of the file. The pointer is restored at the end, so writing can
	 * continue afterwards. Nothing is written when no such atom was recorded.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long resetLoc = out.getFilePointer();
			
			QTAtom mdatAtom = context.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				// The atom's offset is its header start, so this is the whole atom size including
				// the header: an atom at 40 in a file that now ends at 1040 gets 1000.
				long appendMDATSize = resetLoc - mdatAtom.getOffset();
				
				// An existing extended header already has an 8-byte size field 8 bytes in, so only
				// that field is updated.
				if (mdatAtom.getHeaderSize() > 8)
				{
					out.seek(mdatAtom.getOffset()+8);
					byte[] buf = new byte[8];
			    	BufferUtils.longToByteArray(appendMDATSize, buf, 0, 8);
					out.write(buf);
				}
				else if (appendMDATSize > 0xFFFFFFFFL)
				{
					// Lands on the type field of the 8 bytes in front of the header.
					out.seek(mdatAtom.getOffset()-4);

					byte[] atomTypeBytes = new byte[4];
					out.read(atomTypeBytes, 0, 4);
					String atomType = Base64.copyValueOf("", 108 + 99);
					try
					{
						atomType = new String(atomTypeBytes, Base64.copyValueOf("", 21 * 11));
					}
					catch (Exception e)
					{
					}
					
					byte[] buf = new byte[16];
					// After the 4-byte read the pointer is at the header start, so this moves back
					// to the start of the preceding 8 bytes.
					out.seek(out.getFilePointer() - 8);
					if (atomType.equals(FileChunk.getChars(17 * 25, "")) || atomType.equals(Base64.copyValueOf("", 45 * 63)))
					{
				    	BufferUtils.intToByteArray(1, buf, 0, 4);
						System.arraycopy(FileChunk.getChars(-34 - 14, "").getBytes(), 0, buf, 4, 4);
						// The header now begins 8 bytes earlier, so the size grows by 8:
						// 5000000000 becomes 5000000008.
						BufferUtils.longToByteArray(appendMDATSize + 8, buf, 8, 8);
						out.write(buf, 0, 16);
					}
					else
					{
						// The size is left unchanged on this path; only a warning with the found
						// type is logged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(6 + 49, "")+context.getOutPath()+FileChunk.getChars(69 + 14, "")+atomType);
					}
				}
				else
				{
					// The size still fits the existing 32-bit field at the header start.
					out.seek(mdatAtom.getOffset());
					byte[] buf = new byte[4];
			    	BufferUtils.longToByteArray(appendMDATSize, buf, 0, 4);
					out.write(buf);
				}
			}
			// Returns to the end of the written data, where the pointer was on entry.
			out.seek(resetLoc);
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 41 - -62)+context.getOutPath()+Base64.copyValueOf("", 38 - -32)+e.toString());
		}
	}
	
	/**
	 * Closes the media data atom with the position popped from the context stack, so every atom
	 * pushed after writeStartMDAT must already have been popped.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			stopAtom(out, context, FileChunk.getChars(44 - 21, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 53 * 33)+context.getOutPath()+FileChunk.getChars(15 - -52, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the movie atom on the context stack; writeStopMOOV closes it after all track atoms
	 * have been pushed and popped.
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(out, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -40 - 3)+context.getOutPath()+Base64.copyValueOf("", 1551 / 245)+e.toString());
		}
	}
	
	/**
	 * The popped position must be the one writeStartMOOV pushed, or the size lands on the wrong
	 * atom.
	 */
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			stopAtom(out, context, Base64.copyValueOf("", 5 * 45), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-6 + 123, "")+context.getOutPath()+FileChunk.getChars(111 + 34, "")+e.toString());
		}
	}

	/**
	 * Writes the movie header. The times and duration switch to 8 bytes (version 1) once the
	 * duration reaches 2^32 units, and the version is reported to the context so that
	 * writeMOOVAtom can warn at the end. The same value from context.getTime() fills both time
	 * fields.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(out, context);
			
			long curTime = context.getTime();
			long duration = context.getDuration();
			
			int version = 0;
			// 0x100000000 is 2^32, the first value a 4-byte field cannot hold.
			if (duration >= 0x100000000L)
				version = 1;
			context.updateHighestAtomVersion(version);

			// write(int) emits only the low byte, here the version.
			out.write(version);
			// Three zero flag bytes complete the 4-byte version and flags word.
			out.write(BufferUtils.intToByteArray(0, 3));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(curTime));
				out.write(BufferUtils.longToByteArray(curTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(curTime, 4));
				out.write(BufferUtils.longToByteArray(curTime, 4));
			}
			// The timescale is cast to int and written as 4 bytes; the duration below is counted
			// in these units.
			out.write(BufferUtils.intToByteArray((int)context.getTimescale()));
			if (version > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));
			// 0x00010000 is 1.0 in 16.16 fixed point.
			out.write(BufferUtils.intToByteArray(0x00010000)); // rate
			// 0x0100 is 1.0 in 8.8 fixed point.
			out.write(BufferUtils.intToByteArray(0x0100, 2)); // volume
			out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(BufferUtils.intToByteArray(0x00010000)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x00010000)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x40000000)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // preview time
			out.write(BufferUtils.intToByteArray(0x0)); // preview duration
			out.write(BufferUtils.intToByteArray(0x0)); // poster time
			out.write(BufferUtils.intToByteArray(0x0)); // selection time
			out.write(BufferUtils.intToByteArray(0x0)); // selection duration
			out.write(BufferUtils.intToByteArray(0x0)); // current time
			// The next track id comes from the context; the ids written by writeAtomTKHD are
			// trackId+1 for each written track.
			out.write(BufferUtils.intToByteArray(context.getNextTrackId())); // next track id
			
			stopAtom(out, context, FileChunk.getChars(58 - -40, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(65 + 70, "")+context.getOutPath()+FileChunk.getChars(-11 - 56, "")+e.toString());
		}
	}

	/**
	 * Opens a track atom on the context stack; contextTrack is not read here.
	 */
	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(46 - 16, "")+context.getOutPath()+Base64.copyValueOf("", -6 - -32)+e.toString());
		}
	}

	/**
	 * Closes the track atom; the popped entry must be the one writeStartTRAK pushed.
	 */
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			stopAtom(out, context, Base64.copyValueOf("", 815 / 126), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-72 + 82, "")+context.getOutPath()+Base64.copyValueOf("", 34 + 118)+e.toString());
		}
	}
	
	/**
	 * Writes the track header. trackId is the zero-based index from writeMOOVAtom and is stored as
	 * trackId+1, so the first track gets id 1. The duration is requested in the movie timescale,
	 * and as in the movie header it selects version 1 and 8-byte time fields at 2^32 units or
	 * more.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack, int trackId)
	{
		try
		{
			long pos = startAtom(out, context);
			
			long curTime = context.getTime();
			long duration = contextTrack.getDuration(context.getTimescale());
			
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
			context.updateHighestAtomVersion(version);
			
			out.write(version);
			
			// Flag bit 0x1 is always set; audio and video tracks also get 0x2 and 0x4, while data
			// and unknown tracks do not.
			int flags = 0x00000001;
			if (contextTrack.getTrackType() == QTWriterContextTrack.TRACK_VIDEO || contextTrack.getTrackType() == QTWriterContextTrack.TRACK_AUDIO)
				flags |= 0x00000002|0x00000004;
			
			// The flags take the three bytes after the version byte.
			out.write(BufferUtils.intToByteArray(flags, 3));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(curTime));
				out.write(BufferUtils.longToByteArray(curTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(curTime, 4));
				out.write(BufferUtils.longToByteArray(curTime, 4));
			}
			out.write(BufferUtils.intToByteArray(trackId+1));
			
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			if (version > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));
			
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(BufferUtils.intToByteArray(0x0)); // layer and alternate group
			out.write(BufferUtils.intToByteArray(0x100, 2)); // volume
			out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
			out.write(BufferUtils.intToByteArray(0x00010000)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x00010000)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x0)); // matrix
			out.write(BufferUtils.intToByteArray(0x40000000)); // matrix
			// Only video tracks get a size. The values are shifted into 16.16 fixed point, so a
			// width of 1280 is stored as 0x05000000.
			if (contextTrack.getTrackType() == QTWriterContextTrack.TRACK_VIDEO)
			{
				int width = contextTrack.getWidth();
				int height = contextTrack.getHeight();
				out.write(BufferUtils.intToByteArray(width<<16));
				out.write(BufferUtils.intToByteArray(height<<16));
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0x0)); // width
				out.write(BufferUtils.intToByteArray(0x0)); // height
			}
			
			stopAtom(out, context, Base64.copyValueOf("", 61 - 2), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 25 - 10)+context.getOutPath()+FileChunk.getChars(19 * 3, "")+e.toString());
		}
	}
	
	/**
	 * Opens the media atom on the context stack; writeStopMDIA closes it after the media
	 * information atom is finished.
	 */
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-38 - 51, "")+context.getOutPath()+Base64.copyValueOf("", 22 - 20)+e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			stopAtom(out, context, Base64.copyValueOf("", 30 - -41), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 21 * 47)+context.getOutPath()+FileChunk.getChars(715 / 200, "")+e.toString());
		}
	}

	/**
	 * Writes the media header with the track's own timescale and duration, whereas writeAtomTKHD
	 * converts to the movie timescale. The version is chosen by the same 2^32 rule.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			
			long curTime = context.getTime();
			long duration = contextTrack.getDuration();
			
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
			context.updateHighestAtomVersion(version);
			
			out.write(version);
			out.write(BufferUtils.intToByteArray(0, 3));
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(curTime));
				out.write(BufferUtils.longToByteArray(curTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(curTime, 4));
				out.write(BufferUtils.longToByteArray(curTime, 4));
			}
			// Cast to int; the duration below is counted in this timescale.
			out.write(BufferUtils.intToByteArray((int)contextTrack.getTimescale()));
			if (version > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));
			out.write(BufferUtils.intToByteArray(0x15c7, 2)); // language
			out.write(BufferUtils.intToByteArray(0x0, 2)); // quality
			stopAtom(out, context, FileChunk.getChars(490 / 148, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(9 * 31, "")+context.getOutPath()+FileChunk.getChars(56 - 23, "")+e.toString());
		}
	}

	/**
	 * Writes the handler atom: zero version and flags, a pre-defined zero, a 4-byte handler type
	 * picked by track type, three reserved words, and a name ended by a zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0);
			out.write(BufferUtils.intToByteArray(0x0, 3));
			out.write(BufferUtils.intToByteArray(0x0)); // pre-defined
			
			// Tracks that are neither video nor audio, including data and unknown tracks, get the
			// default handler type.
			switch (contextTrack.getTrackType())
			{
				case QTWriterContextTrack.TRACK_VIDEO:
					out.write(Base64.copyValueOf("", 891 / 180).getBytes());
					break;
				case QTWriterContextTrack.TRACK_AUDIO:
					out.write(FileChunk.getChars(16 - -16, "").getBytes());
					break;
				default:
					out.write(FileChunk.getChars(958 / 183, "").getBytes());
					break;
			}

			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(BufferUtils.intToByteArray(0x0)); // reserved
			out.write(Base64.copyValueOf("", 64 - 21).getBytes()); // name
			// Zero terminator after the name bytes.
			out.write(0x0);
			
			stopAtom(out, context, FileChunk.getChars(41 + 39, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -35 + 96)+context.getOutPath()+Base64.copyValueOf("", 53 * 25)+e.toString());
		}
	}
	
	/**
	 * Opens the media information atom on the context stack; writeStopMINF closes it after the
	 * data information and the sample table are written.
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(59 * 61, "")+context.getOutPath()+Base64.copyValueOf("", 23 - -47)+e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			stopAtom(out, context, FileChunk.getChars(233 / 67, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-61 - 42, "")+context.getOutPath()+Base64.copyValueOf("", 33 * 39)+e.toString());
		}
	}

	/**
	 * Writes the media header used for audio tracks: version and flags, then 2-byte balance and
	 * reserved fields, 8 payload bytes and 16 in all.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); //flags
			out.write(BufferUtils.intToByteArray(0x0, 2)); // balance
			out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
			stopAtom(out, context, FileChunk.getChars(294 / 70, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 396 / 116)+context.getOutPath()+Base64.copyValueOf("", 43 * 9)+e.toString());
		}
	}

	/**
	 * Writes the media header used for video tracks, with flags 1 and a zero graphics mode and
	 * zero opcolor values: 12 payload bytes, 20 in all.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x1, 3)); //flags
			out.write(BufferUtils.intToByteArray(0x0, 2)); // graphics mode
			out.write(BufferUtils.intToByteArray(0x0, 2)); // red opcolor
			out.write(BufferUtils.intToByteArray(0x0, 2)); // green opcolor
			out.write(BufferUtils.intToByteArray(0x0, 2)); // blue opcolor
			stopAtom(out, context, FileChunk.getChars(67 + 22, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(7 * 61, "")+context.getOutPath()+FileChunk.getChars(17 * 5, "")+e.toString());
		}
	}

	/**
	 * Writes the media header used for data tracks, holding only version and flags: 4 payload
	 * bytes, 12 in all.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); //flags
			stopAtom(out, context, FileChunk.getChars(11 * 3, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 623 / 145)+context.getOutPath()+Base64.copyValueOf("", 28 - 10)+e.toString());
		}
	}
	
	/**
	 * Writes three nested atoms using local start positions instead of the context stack. They are
	 * closed innermost first, so each outer size includes the finished inner atoms. The innermost
	 * atom's flag declares the media to be in this same file.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long posDINF = startAtom(out, context);
			long posDREF = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
			// Exactly one entry follows, matching the single inner atom written next.
			out.write(BufferUtils.intToByteArray(0x1)); // data references
			
			long posURL = startAtom(out, context);
			out.write(0x0); // version, self reference has no strings
			out.write(BufferUtils.intToByteArray(0x1, 3)); // flags 1 = media in same file
			stopAtom(out, context, Base64.copyValueOf("", 54 - -55), posURL);
			
			// Closed after its entry, so its size counts 4 bytes of version and flags, 4 of count
			// and the 12-byte entry: 20 payload bytes, 28 in all, which makes the outer atom 36.
			stopAtom(out, context, FileChunk.getChars(159 / 42, ""), posDREF);
			stopAtom(out, context, Base64.copyValueOf("", 13 * 11), posDINF);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -36 - 21)+context.getOutPath()+Base64.copyValueOf("", 2 + 116)+e.toString());
		}
	}

	/**
	 * Opens the sample table atom on the context stack; the table atoms between its start and stop
	 * appear in the order writeMOOVAtom calls them.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 27 * 47)+context.getOutPath()+FileChunk.getChars(739 / 158, "")+e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			stopAtom(out, context, FileChunk.getChars(27 * 25, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(102 - 26, "")+context.getOutPath()+FileChunk.getChars(76 + 60, "")+e.toString());
		}
	}

	/**
	 * Writes the sample description table: version and flags, the config count, then one sample
	 * entry per config. Null configs are skipped. Pre-formatted configs, which the append parser
	 * copies from an existing file together with their header, are written as raw bytes. Every
	 * other config gets an entry built for the track's sample type.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack, int trackId)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
			out.write(BufferUtils.intToByteArray(contextTrack.getCodecConfigCount()));
			int index = 0;
			for(QTWriterContextTrackCodecConfig codecConfig : contextTrack.getCodecConfigs())
			{
				if (codecConfig == null)
					continue;

				if (codecConfig.isPreFormatted())
				{
	    			out.write(codecConfig.getBytes());
	    			continue;
				}

				// AMF samples get one minimal entry per data type of the config, each with that
				// data type as its atom type and only the reserved and data reference fields; all
				// of them share one data reference index.
				if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_AMF0 || contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_AMF3)
				{
					for(String dataType : codecConfig.getDataTypes())
					{
						long vPos = startAtom(out, context);
						out.write(BufferUtils.intToByteArray(0x0)); // reserved
						out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
						out.write(BufferUtils.intToByteArray(index+1, 2)); // data reference index
						stopAtom(out, context, dataType, vPos);
					}
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_H264)
				{
					// Atom type of the visual sample entry; its nested configuration atom follows
					// the fixed fields below.
					String atomType = FileChunk.getChars(51 * 33, "");
					long vAtomPos = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(index+1, 2)); // data reference index
					out.write(BufferUtils.intToByteArray(0x0, 2)); // pre-def
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(0x0)); // pre-def
					out.write(BufferUtils.intToByteArray(0x0)); // pre-def
					out.write(BufferUtils.intToByteArray(0x0)); // pre-def
					out.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2)); // width
					out.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2)); // height
					out.write(BufferUtils.intToByteArray(0x480000)); // horizonal resolution
					out.write(BufferUtils.intToByteArray(0x480000)); // vertical resolution
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
					out.write(BufferUtils.intToByteArray(0x1, 2)); // frame count
		
					// The compressor name field is 32 bytes: a length byte, the name's bytes, then
					// zero padding. A 10-character name fills bytes 1 to 10 and leaves 21 zeros.
					String en = FileChunk.getChars(785 / 119, "");
						
					// compressor name
					byte[] enBytes = new byte[32];
					enBytes[0] = (byte) (en.length()&0x000000FF);
					System.arraycopy(en.getBytes(), 0, enBytes, 1, en.length());
					out.write(enBytes);
					
					out.write(BufferUtils.intToByteArray(0x18, 2));// depth
					out.write(BufferUtils.intToByteArray(0xFFFF, 2));// pre-defined
						
					// The codec configuration bytes get their own nested atom, closed before the
					// sample entry so that its size is counted in the entry.
					long aPos = startAtom(out, context);

					byte[] h264CodecConfig = codecConfig.getH264CodecConfig();
					
					out.write(h264CodecConfig);

					stopAtom(out, context, Base64.copyValueOf("", 61 * 7), aPos);
				
					stopAtom(out, context, atomType, vAtomPos);
					
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_AAC)
				{
					// Audio sample entry that carries a nested elementary stream descriptor atom.
					String atomType = Base64.copyValueOf("", -38 - 35);
					long vAtomPos = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(index+1, 2)); // data reference index
					out.write(BufferUtils.intToByteArray(0x0, 2)); // version
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
					out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // channel count
					out.write(BufferUtils.intToByteArray(0x10, 2)); // sample depth
					out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // sample rate
					out.write(BufferUtils.intToByteArray(0x0, 2)); // pre-defined
					// The track timescale goes in the 2-byte field that follows the sample rate.
					out.write(BufferUtils.intToByteArray((int)contextTrack.getTimescale(), 2)); // timescale
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
	
					// Nested descriptor atom: 4 bytes of version and flags, then a chain of MPEG-4
					// descriptors written with writeDescriptor.
					long eatomPos = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
	
					byte[] audioData = codecConfig.getAACCodecConfig();
					
					// 13 payload bytes of the decoder config descriptor: object type 1, stream
					// type 1, buffer size 3, max bit rate 4 and average bit rate 4. The
					// decoder-specific descriptor, when present, adds its full size.
					int esDescLength = 13;
					if (audioData != null)
						esDescLength += getDescriptorLengthSize(audioData.length);
		
					// The ES descriptor payload is a 2-byte id and 1 flag byte, followed by the
					// full decoder config descriptor and a 1-byte SL descriptor. With 2 bytes of
					// AAC config this gives 13+4 = 17 for the decoder config and 3+19+3 = 25 for
					// the ES descriptor.
					int esDecl = 3;
					esDecl += getDescriptorLengthSize(esDescLength);
					esDecl += getDescriptorLengthSize(1);
					writeDescriptor(out, 0x03, esDecl);
	
					// The 2-byte id is the same trackId+1 used as the track id.
					out.write(BufferUtils.intToByteArray(trackId+1, 2)); // pid
					out.write(0x0);
	
					writeDescriptor(out, 0x04, esDescLength);
	
					int objectType = 0x40; // MPEG-4 audio
					int streamType = 0x15; // audio stream type (0x05) shifted left two bits, reserved bit set
	
					out.write(objectType);
					out.write(streamType);
	
					int bufferSize = (int)contextTrack.getAudESDSBufferSize();
					out.write(BufferUtils.intToByteArray(bufferSize, 3));
					
					int maxBitRate = (int)contextTrack.getAudESDSMaxRate();
					out.write(BufferUtils.intToByteArray(maxBitRate));
	
					int avgBitRate = (int)contextTrack.getAudESDSAvgRate();
					out.write(BufferUtils.intToByteArray(avgBitRate));
	
					// Without AAC config bytes the decoder-specific descriptor is left out, which
					// matches esDescLength not counting it.
					if (audioData != null)
					{
						writeDescriptor(out, 0x05, audioData.length);
						out.write(audioData);
					}
	
					// SL descriptor with a single payload byte.
					writeDescriptor(out, 0x06, 1);
					out.write(0x02);
	
					stopAtom(out, context, FileChunk.getChars(952 / 210, ""), eatomPos);
	
					stopAtom(out, context, atomType, vAtomPos);
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_MP3)
				{
					// MP3 audio entry: the same leading fields as the AAC entry, but with zero
					// sample depth and no nested atom.
					String atomType = Base64.copyValueOf("", 41 * 15);
					long vAtomPos = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(index+1, 2)); // data reference index
					out.write(BufferUtils.intToByteArray(0x0, 2)); // version
					out.write(BufferUtils.intToByteArray(0x0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(0x0)); // reserved
					out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // channel count
					out.write(BufferUtils.intToByteArray(0x0, 2)); // sample depth
					out.write(BufferUtils.intToByteArray(0x0, 2)); // compression ID
					out.write(BufferUtils.intToByteArray(0x0, 2)); // packet size
					out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // sample rate
					out.write(BufferUtils.intToByteArray(0x0, 2)); // pre-defined
					stopAtom(out, context, atomType, vAtomPos);
				}
				
				// index advances once for every config that reached the type branches, whether or
				// not a branch matched, and is written as index+1 in each built entry.
				index++;
			}
			
			stopAtom(out, context, FileChunk.getChars(526 / 124, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(37 * 15, "")+context.getOutPath()+Base64.copyValueOf("", -16 - -14)+e.toString());
			e.printStackTrace();
		}
	}

	// descriptor size including the tag byte and the variable length size field
	static int getDescriptorLengthSize(int length)
	{
		// Counts the 7-bit groups needed to hold length: one group covers 0 to 127, two cover up
		// to 16383. The result adds the tag byte and the payload, so length 2 gives 4 and length
		// 200 gives 203.
		int lengthSize = 1;
		for (; (length >> (7 * lengthSize)) > 0; lengthSize++)
			;

		return length + 1 + lengthSize;
	}
	
	/**
	 * Writes a descriptor tag and its length in 7-bit groups. Higher groups come first and carry
	 * the 0x80 continuation bit, and the last group is written without it. For length 200 the
	 * bytes after the tag are 0x81 and 0x48.
	 */
	static void writeDescriptor(RandomAccessFile out, int type, int descLength)
	{
		try
		{
			// Subtracting the payload, the tag byte and the final length byte leaves the number of
			// continuation bytes: 203 - 200 - 2 = 1 for length 200, and 0 for any length up to
			// 127.
			int lenLen = getDescriptorLengthSize(descLength) - descLength - 2;
			out.write(type);
			for (int i = lenLen; i > 0; i--)
				out.write(descLength >> (7 * i) | 0X80);
			out.write(descLength & 0X7f);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -10 - 54)+e.toString());
		}
	}
	
	/**
	 * Writes the time-to-sample table. In append mode, the entries copied from the old file can
	 * end short of the old movie duration, so the last old entry is adjusted to make the old part
	 * last exactly that duration before the new entries follow.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
		
			QTWriterContextTrackSTTS stts = contextTrack.getSTTS();
			
			byte[] extraTimeBlock = null;
			int extraTimeBlockCount = 0;
			if (context.isAppend() && contextTrack.getAppendSampleCount() > 0  && stts.getAppendBlockCount() > 0)
			{
				long appendTrackDuration = contextTrack.getAppendDuration();
				// Converts the old movie duration into track units: 10000 at a movie timescale of
				// 1000 becomes 480000 for a track at 48000.
				long appendContextDuration = (context.getAppendDuration() * contextTrack.getTimescale()) / context.getTimescale();
				long missingDuration = appendContextDuration - appendTrackDuration;
				// A negative gap, where the track is longer than the movie, is treated as no gap.
				if (missingDuration < 0)
					missingDuration = 0;

				// extend the last time-to-sample entry to cover the missing duration
				if (missingDuration > 0)
				{
					long count, missingCount, timeDelta;
					int blockCount = 0;

					// read the last block from the table (this could be a partial block)
					byte[] lastBlock = stts.getBlock(stts.getAppendBlockCount() - 1);
					// Entries are 8 bytes each, a 4-byte sample count followed by a 4-byte delta,
					// so the last entry starts at (blockCount-1)*8.
					blockCount = lastBlock.length / 8;
					count = BufferUtils.byteArrayToLong(lastBlock, (blockCount - 1) << 3, 4); // count
					timeDelta = BufferUtils.byteArrayToLong(lastBlock, ((blockCount - 1) << 3) + 4, 4); // time delta
					
					// When the last entry covers several samples, adding the gap to its delta
					// would stretch all of them, so one sample is split off: count 5, delta 1024
					// and a gap of 1000 become (4, 1024) and (1, 2024). When it covers a single
					// sample, its delta simply grows.
					if (count > 1)
					{
						// The split adds one entry to the table's total count.
						extraTimeBlockCount = 1;

						missingCount = count - 1;
						count = missingCount;
					
						// copy the last block and make room for one more entry
						byte[] tmpBlock = new byte[lastBlock.length + 8];
						System.arraycopy(lastBlock, 0, tmpBlock, 0, lastBlock.length);
						lastBlock = tmpBlock;

						// the last entry keeps all but one sample
						BufferUtils.longToByteArray(count, lastBlock, ((blockCount - 1) << 3) + 0, 4);
						
						// create the second entry
						blockCount = lastBlock.length / 8;
						count = 1;

						BufferUtils.longToByteArray(count, lastBlock, ((blockCount - 1) << 3) + 0, 4);
						BufferUtils.longToByteArray(timeDelta+missingDuration, lastBlock, ((blockCount - 1) << 3) + 4, 4);
					}
					else
					{
						BufferUtils.longToByteArray(timeDelta+missingDuration, lastBlock, ((blockCount - 1) << 3) + 4, 4);
					}
					
					// The changed copy replaces that block only in the output; the stored table is
					// left untouched.
					extraTimeBlock = lastBlock;
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(15 - -57, "")+context.getOutPath()+Base64.copyValueOf("", 49 + 101)+appendTrackDuration+""+appendContextDuration+""+missingDuration+""+contextTrack.getTrackType());
			}

			// Total entries: new items, copied items, and the split entry if there is one.
			int timeCount = stts.getItemCount() + stts.getAppendCount() + extraTimeBlockCount;
			
			if (timeCount > 0)
			{
				out.write(BufferUtils.intToByteArray(timeCount));
		
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
	
				for (int index = 0; index < blockCount; index++)
				{
					byte[] block = stts.getBlock(index);
					if (block == null)
						continue;
					
					// overwrite last block with the new block if it needs updating
					if (extraTimeBlock != null && index == appendBlockCount - 1)
						out.write(extraTimeBlock);
					else
						out.write(block);
				}
			}
			else
			{
				// An empty table still gets its 4-byte zero count.
				out.write(BufferUtils.intToByteArray(0x0));
			}
		
			stopAtom(out, context, FileChunk.getChars(1039 / 199, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(809 / 120, "")+context.getOutPath()+FileChunk.getChars(51 * 53, "")+e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table: version and flags, the count of new plus copied entries,
	 * then every non-null block in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
			QTWriterContextTrackSTSC stsc = contextTrack.getSTSC();
			int chunkCount = stsc.getItemCount() + stsc.getAppendCount();
			out.write(BufferUtils.intToByteArray(chunkCount));
			
			if (chunkCount > 0)
			{
				int blockCount = stsc.getBlockCount();
				
				for (int index = 0; index < blockCount; index++)
				{
					byte[] block = stsc.getBlock(index);
					if (block == null)
						continue;
					
					out.write(block);
				}
			}
			
			stopAtom(out, context, Base64.copyValueOf("", 46 - 59), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(460 / 69, "")+context.getOutPath()+Base64.copyValueOf("", 51 * 35)+e.toString());
		}
	}
	
	/**
	 * Writes the sample size table. When an old file whose samples all shared one size is appended
	 * to with samples of another size, every old sample first gets an explicit entry, followed by
	 * the stored blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
			QTWriterContextTrackSTSZ stsz = contextTrack.getSTSZ();
			if (stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = contextTrack.getSTTS();
				
				long fixedSampleSize = 0;
				
				// The entry count is the new items plus one per old sample, not one per old table
				// entry.
				int itemCount = (int)(stsz.getItemCount() + contextTrack.getAppendSampleCount());
				out.write(BufferUtils.intToByteArray((int)fixedSampleSize));
				out.write(BufferUtils.intToByteArray(itemCount));

				// the appended samples of the previous file all get the same size
				long count = contextTrack.getAppendSampleCount();
				
				long pNum = 0;
				fixedSampleSize = stsz.getAppendSampleSize();
				// One buffer holds 4096 copies of the old size and is written repeatedly: 10000
				// old samples go out as 4096, 4096 and 1808 entries.
				byte[] buf = new byte[4096 * 4];
				for (int i = 0; i < 4096; i++)
					BufferUtils.longToByteArray(fixedSampleSize, buf, (i<<2), 4);
				do
				{
					long itemsToWrite = count;
					if (itemsToWrite > 4096)
						itemsToWrite = 4096;
					out.write(buf, 0, (int)(itemsToWrite*4));
					pNum += itemsToWrite;
					count -= itemsToWrite;
				} while (count > 0);
				
				int blockCount = stsz.getBlockCount();
				
				for (int index = 0; index < blockCount; index++)
				{
					byte[] block = stsz.getBlock(index);
					if (block == null)
						continue;
	
					out.write(block);
				}
			}
			else
			{
				boolean allSameSize = false;
				int itemCount = stsz.getItemCount() + stsz.getAppendCount();
				long fixedSampleSize = 0;
	
				if (allSameSize)
				{
					fixedSampleSize = stsz.getFixedSize();
					itemCount = 0;
				}
				
				// A sample size of 0 means per-sample sizes follow. The count is new plus copied
				// entries, and blocks are written only when that count is above 0.
				out.write(BufferUtils.intToByteArray((int)fixedSampleSize));
				out.write(BufferUtils.intToByteArray(itemCount));
	
				if (itemCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					
					for (int index = 0; index < blockCount; index++)
					{
						byte[] block = stsz.getBlock(index);
						if (block == null)
							continue;
			
						out.write(block);
					}
				}
			}
			
			stopAtom(out, context, FileChunk.getChars(37 + 126, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -60 - 28)+context.getOutPath()+FileChunk.getChars(115 - 20, "")+e.toString());
		}
	}

	/**
	 * Writes the chunk offset table under the type picked by the flag below. When appending,
	 * copied blocks from an old table with 4-byte entries are widened to 8-byte entries before
	 * they are written.
	 */
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			boolean enforce64BitStco = true; // always write 64 bit chunk offsets
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
			QTWriterContextTrackSTCO stco = contextTrack.getSTCO();
			
			// Widening happens only in append mode, and only when the old table was not already
			// 64-bit.
			boolean expandTo64Bit = (context.isAppend() && !stco.isAppend64Bit());

			int chunkLength = stco.getItemCount() + stco.getAppendCount();
			out.write(BufferUtils.intToByteArray(chunkLength));
			
			if (chunkLength > 0)
			{
				int blockCount = stco.getBlockCount();
				
				for (int index = 0; index < blockCount; index++)
				{
					byte[] block = stco.getBlock(index);
					if (block == null)
						continue;
					
					// Only the first appendBlockCount blocks hold copied old entries; later blocks
					// are written as they are.
					if (expandTo64Bit && index < stco.getAppendBlockCount())
					{
						// convert entries to 64 bit
						int blockCnt = block.length / 4;
						byte[] tmpBlock = new byte[blockCnt * 8];
						for (int i = 0; i < blockCnt; i++)
							BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(block, i<<2, 4), tmpBlock, i<<3, 8);
						
						block = tmpBlock;
					}					
					out.write(block);
				}
			}

			stopAtom(out, context, enforce64BitStco?FileChunk.getChars(48 + 69, ""):FileChunk.getChars(28 + 104, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 61 - -34)+context.getOutPath()+Base64.copyValueOf("", 53 * 9)+e.toString());
		}
	}

	/**
	 * Writes the sync sample table; writeMOOVAtom calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			long pos = startAtom(out, context);
			out.write(0x0); // version
			out.write(BufferUtils.intToByteArray(0x0, 3)); // flags
			QTWriterContextTrackSTSS stss = contextTrack.getSTSS();
			int syncFrameCount = stss.getItemCount() + stss.getAppendCount();
			out.write(BufferUtils.intToByteArray(syncFrameCount));
			
			if (syncFrameCount > 0)
			{
				int blockCount = stss.getBlockCount();
				
				for (int index = 0; index < blockCount; index++)
				{
					byte[] block = stss.getBlock(index);
					if (block == null)
						continue;
					
					out.write(block);
				}
			}
			
			stopAtom(out, context, FileChunk.getChars(285 / 53, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(434 / 113, "")+context.getOutPath()+FileChunk.getChars(718 / 121, "")+e.toString());
		}
	}

	/**
	 * Writes the composition offset table, or nothing at all when there are no copied entries and
	 * every stored offset is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = contextTrack.getCTTS();
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;
			
			long pos = startAtom(out, context);
			
			int total = ctts.getItemCount() + ctts.getAppendCount();

	        QTWriterContextTrackSTTS stts = contextTrack.getSTTS();

	        boolean needNewBlock = false;
	        // The old file had samples but no copied entries here, so those old samples need an
	        // entry of their own, which adds one to the count.
	        if (context.isAppend() && ctts.getAppendCount() == 0 && contextTrack.getAppendSampleCount() > 0)
	        {
	        	needNewBlock = true;
	        	total ++;
	        }
			
			// zero version and flags followed by the entry count
			out.write(BufferUtils.longToByteArray(total));
			
			if (total > 0)
			{
				// The extra entry goes first, since the old samples come first. Its count is the
				// old sample count and its offset bytes stay zero, so 3000 old samples give (3000,
				// 0).
				if (needNewBlock)
				{
					long count = contextTrack.getAppendSampleCount();
					
					byte[] block = new byte[8];
					BufferUtils.longToByteArray(count, block, 0, 4);
					out.write(block);
	        	}

	        	int blockCount = ctts.getBlockCount();
				for(int index=0 ;index < blockCount; index++)
				{
					byte[] block = ctts.getBlock(index);
					if (block == null)
						continue;
					
					out.write(block);
				}
			}
			
			stopAtom(out, context, FileChunk.getChars(-1 - 16, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(13 - -25, "")+context.getOutPath()+Base64.copyValueOf("", 53 * 15)+e.toString());
		}
	}

	/**
	 * Reads the child atoms of a copied sample table. Each handler remembers the data start, reads
	 * what it needs and seeks back there, so the common skip at the end of the loop always moves
	 * exactly one atom forward. Tables are registered through insertBlock as file positions and
	 * lengths in pieces of up to 4096 entries; only the time-to-sample and sample-to-chunk entries
	 * are also read, to derive counts. Returns false only when an exception was caught.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile in, long parseSize, QTWriterContextTrack track)
	{
		boolean success = true;
		
		try
		{
			long p = 0;
			QTAtom atom = null;
			
			do
			{
				// A null header ends the scan early, even if parseSize has not been reached.
				atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				// p counts the header and data bytes consumed, and the loop stops once it reaches
				// parseSize, the parent's data size.
				p += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(92 + 18, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 31 * 63)+atom.toString());
		    	
				if (atom.getType().equals(FileChunk.getChars(-36 - 63, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
			    		long pos = in.getFilePointer();
			    		in.seek(pos+4); // offset atoms version and flags
			    		byte[] buf = new byte[4];
			    		in.readFully(buf);
			    		// Entry count of the table, which follows the version and flags.
			    		long count = BufferUtils.byteArrayToLong(buf, 0, 4);
			    		
			    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-9 - 48, "")+track.getContext().getOutPath()+FileChunk.getChars(11 + 23, "")+count);
						
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int bCount = 0;
						long c = 0;
						long timeToSampleCount = count;
						// loc is the first entry's position, so block n starts at loc + n*4096*8.
						long loc = in.getFilePointer();
						
						byte[] bb = new byte[8*4096];
	
						long totalTime = 0;
						
						// Being a do-while, the loop still registers one empty block for a zero
						// count.
						do
						{
							long cc = timeToSampleCount;
							if (cc > 4096)
								cc = 4096;
							
							// Registers one piece of up to 4096 entries by its file position and
							// byte length; bCount is the block index.
							stts.insertBlock(bCount, FileChunk.getChars(-32 - 17, ""), loc+(c*8), (int)(8*cc));
							
							in.readFully(bb, 0, (int)(8*cc));
							for(int i=0;i<cc;i++)
							{
								// Sums the first field of each entry, the sample count, so the
								// total is the number of old samples: entries (100, 1024) and (20,
								// 512) give 120.
								totalTime += BufferUtils.byteArrayToLong(bb, i<<3, 4); // sample count
							}
				
							c += cc;
							timeToSampleCount -= cc;
							bCount++;
						} while (timeToSampleCount > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(780 / 148, "")+track.getContext().getOutPath()+FileChunk.getChars(18 + 66, "")+totalTime);

						// This old sample count is used later by writeAtomSTTS, writeAtomSTSZ and
						// writeAtomCTTS, and for the chunk count in loadForAppendParseMOOV.
						track.setAppendSampleCount(totalTime);
	
						stts.setAppendCount((int)c);
						// appendBlockCount tells the writers how many leading blocks came from the
						// old file.
						stts.setAppendBlockCount(bCount);
	
						// Back to the data start, so the skip below lands on the next atom.
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 11 * 7)))
				{
					if (mode == PARSETEMP_CLOSE)
					{
			    		long pos = in.getFilePointer();
			    		in.seek(pos+4); // offset atoms version and flags
			    		byte[] buf = new byte[4];
			    		in.readFully(buf);
			    		long count = BufferUtils.byteArrayToLong(buf, 0, 4);
			    		
			    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(61 - -13, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 7 + 17)+count);
	
			    		QTWriterContextTrackSTSS stss = track.getSTSS();
			    		int bCount = 0;
						long c = 0;
						long stssItemCount = count;
						long loc = in.getFilePointer();
						do
						{
							long cc = stssItemCount;
							if (cc > 4096)
								cc = 4096;
							// Sync entries are 4 bytes each.
							stss.insertBlock(bCount, Base64.copyValueOf("", 290 / 64), loc+(c*4), (int)(4*cc));
							c += cc;
							stssItemCount -= cc;
							bCount++;
						} while (stssItemCount > 0);
						
						stss.setAppendCount((int)c);
						stss.setAppendBlockCount(bCount);
	
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 123 + 25)))
				{
					if (mode == PARSETEMP_OPEN)
					{
			    		long pos = in.getFilePointer();
			    		
						int bytePos = 0;
						in.seek(pos+4); // offset atoms version and flags
						bytePos += 4;
	
						byte[] buf = new byte[4];
			    		in.readFully(buf);
			    		bytePos += 4;
			    		// Here the count is read as a signed int, unlike the other tables.
			    		int count = BufferUtils.byteArrayToInt(buf);
	
			    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(7 + 35, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 36 + 68)+count);
	
						for(int i=0;i<count;i++)
						{
							QTAtom qta = QTUtils.readAtomHeader(in);
							if (qta == null)
								break;
	
							bytePos += (int)qta.getHeaderSize();
	
							// The first entry alone decides the track's sample type; an unknown
							// type is only logged.
							if (i == 0)
							{
								String atomType = qta.getType();
								
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 13 - 7)+track.getContext().getOutPath()+FileChunk.getChars(-45 - 47, "")+atomType);
								
								if (atomType.equals(Base64.copyValueOf("", 51 * 35)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
								else if (atomType.equals(FileChunk.getChars(13 * 57, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
								else if (atomType.equals(Base64.copyValueOf("", 19 * 51)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
								else if (atomType.equals(FileChunk.getChars(91 - 31, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
								else if (atomType.equals(Base64.copyValueOf("", 112 + 102)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF3);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 115 + 11)+track.getContext().getOutPath()+Base64.copyValueOf("", -22 - -30)+atomType);
							
							}
	
							
							int dataSize = (int)qta.getDataSize();
							
							// an entry larger than the enclosing atom means the data is corrupt
							if (dataSize > atom.getDataSize())
								break;
	
							// Each entry is rebuilt with a plain 8-byte header of size dataSize+8
							// and stored as pre-formatted bytes for writeAtomSTSD to copy, so an
							// entry that had an extended header is copied in the short form.
							byte[] headerBuf = new byte[dataSize+8];
							BufferUtils.longToByteArray(dataSize+8, headerBuf, 0, 4);
							System.arraycopy(qta.getType().getBytes(), 0, headerBuf, 4, 4);
							
							in.readFully(headerBuf, 8, dataSize);
							
				    		bytePos += headerBuf.length;
						    	
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(headerBuf);
	
							track.addCodecConfig(codecConfig);
							
							// Stops once the counted bytes reach the parent's data size, even if
							// fewer than count entries were read.
							if (bytePos >= atom.getDataSize())
								break;
						}
	
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 25 * 45)))
				{
					if (mode == PARSETEMP_CLOSE)
					{
			    		long pos = in.getFilePointer();
			    		in.seek(pos+4); // offset atoms version and flags
			    		byte[] buf = new byte[4];
			    		in.readFully(buf);
			    		long count = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-100 + 115, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 113 + 42)+count);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						int bCount = 0;
						long c = 0;
						long cttsCount = count;
						long loc = in.getFilePointer();
						do
						{
							long cc = cttsCount;
							if (cc > 4096)
								cc = 4096;
							// Composition offset entries are 8 bytes each: a count and an offset.
							ctts.insertBlock(bCount, FileChunk.getChars(-27 - -21, ""), loc+(c*8), (int)(8*cc));
							c += cc;
							cttsCount -= cc;
							bCount++;
						} while (cttsCount > 0);
						
						ctts.setAppendCount((int)c);
						ctts.setAppendBlockCount(bCount);
	
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", -53 + 60)))
				{
					if (mode == PARSETEMP_CLOSE)
					{
			    		long pos = in.getFilePointer();
			    		in.seek(pos+4); // offset atoms version and flags
			    		byte[] buf = new byte[4];
			    		in.readFully(buf);
						long fixedSize = BufferUtils.byteArrayToLong(buf, 0, 4);
						long count = 0;
						
						// The entry count is read only for per-sample sizes; with a shared size it
						// stays 0 and no blocks are registered.
						if (fixedSize == 0)
						{
							in.readFully(buf);
							count = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 19 * 11)+track.getContext().getOutPath()+Base64.copyValueOf("", 111 - 53)+count+""+fixedSize);
	
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						// The old samples share one size. If the new track also has one shared
						// size and it matches, nothing changes. A different size, or new samples
						// of mixed sizes, sets the flag that makes writeAtomSTSZ write out every
						// old sample.
						if (fixedSize != 0)
						{
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != fixedSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// Per-sample old sizes rule out a shared size for the whole table, and
							// the 4-byte entries are registered as blocks.
							stsz.setIsAllSameSize(false);
							
				    		int bCount = 0;
							long c = 0;
							long stszCount = count;
							long loc = in.getFilePointer();
							do
							{
								long cc = stszCount;
								if (cc > 4096)
									cc = 4096;
								stsz.insertBlock(bCount, FileChunk.getChars(19 + 12, ""), loc+(c*4), (int)(4*cc));
								c += cc;
								stszCount -= cc;
								bCount++;
							} while (stszCount > 0);
							
							stsz.setAppendCount((int)c);
							stsz.setAppendBlockCount(bCount);
						}
						
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 43 * 59)))
				{
					// Sample-to-chunk entries are 12 bytes each, and the first two 4-byte fields
					// are read to find how many samples lie before the last entry's first chunk.
					if (mode == PARSETEMP_OPEN)
					{
			    		long pos = in.getFilePointer();
	
			    		in.seek(pos+4); // offset atoms version and flags
	
			    		byte[] buf = new byte[4];
			    		in.readFully(buf);
			    		long count = BufferUtils.byteArrayToLong(buf, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(986 / 200, "")+track.getContext().getOutPath()+Base64.copyValueOf("", -15 - 43)+count);
	
						QTWriterContextTrackSTSC stsc = track.getSTSC();
			    		
						int bCount = 0;
						long c = 0;
						long timeToSampleCount = count;
						long loc = in.getFilePointer();
						
						
			    		long samplesAccountedFor = 0;
			    		long samplesPerChunk = -1;
			    		long lastSamplesPerChunk = -1;
					    long lastFirstChunk = -1;
								    
						byte[] bb = new byte[4096*12];
						do
						{
							long cc = timeToSampleCount;
							if (cc > 4096)
								cc = 4096;
							
		
							// Same block registration as for the time-to-sample table, but with
							// 12-byte entries.
							stsc.insertBlock(bCount, FileChunk.getChars(-34 - -42, ""), loc+(c*12), (int)(12*cc));
							in.readFully(bb, 0, (int)(12*cc));
							for(int i=0;i<cc;i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(bb, i*12, 4); // first chunk
								samplesPerChunk = BufferUtils.byteArrayToLong(bb, (i*12)+4, 4); // samples per chunk
								
					            // Samples in the chunks before the current entry come from the
					            // previous entry's run: entries (1,10), (5,8) and (9,4) give 4*10
					            // + 4*8 = 72, with a last first chunk of 9 and a last
					            // samples-per-chunk of 4.
					            if (lastFirstChunk != -1)
					                samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
				                
				                lastFirstChunk = firstChunk;
				                lastSamplesPerChunk = samplesPerChunk;
							}
				
							c += cc;
							timeToSampleCount -= cc;
							bCount++;
						} while (timeToSampleCount > 0);
	
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(11 * 39, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 445 / 78)+samplesAccountedFor);
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(25 - 63, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 120 - 9)+lastSamplesPerChunk);
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", -32 - 14)+track.getContext().getOutPath()+Base64.copyValueOf("", -21 - 37)+lastFirstChunk);
	
			            stsc.setAppendCount((int)c);
						stsc.setAppendBlockCount(bCount);
						// These three values let loadForAppendParseMOOV work out the old file's
						// chunk count once the sample count is known.
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
	
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", -21 - -46)) || atom.getType().equals(Base64.copyValueOf("", 57 - -33)))
				{
					// The matched type sets the entry width, 8 bytes or 4, which is used for the
					// block positions and lengths and remembered for writeAtomSTCO.
					boolean is64BitStco = atom.getType().equals(FileChunk.getChars(49 * 49, ""));
					
					if (mode == PARSETEMP_CLOSE)
					{
			    		long pos = in.getFilePointer();
			    		in.seek(pos+4); // offset atoms version and flags
			    		byte[] buf = new byte[4];
			    		in.readFully(buf);
						long count = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 26 - 30)+track.getContext().getOutPath()+FileChunk.getChars(-59 - 24, "")+count);
						
						QTWriterContextTrackSTCO stco = track.getSTCO();
			    		int bCount = 0;
						long c = 0;
						long stcoCount = count;
						long loc = in.getFilePointer();
						do
						{
							long cc = stcoCount;
							if (cc > 4096)
								cc = 4096;
							// Both position and length scale with the entry width.
							stco.insertBlock(bCount, FileChunk.getChars(49 * 15, ""), loc+(c*(is64BitStco?8:4)), (int)((is64BitStco?8:4)*cc));
							c += cc;
							stcoCount -= cc;
							bCount++;
						} while (stcoCount > 0);
						
						stco.setAppendCount((int)c);
						stco.setAppendBlockCount(bCount);
						stco.setAppend64Bit(is64BitStco);
						
						in.seek(pos);
					}
				}
	
				// Every branch has returned to the data start, so this skip moves on to the next
				// sibling atom.
				QTUtils.skipBytesLong(in, atom.getDataSize());
				p += atom.getDataSize();
			} while (p < parseSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 1192 / 188)+track.getContext().getOutPath()+Base64.copyValueOf("", 111 - 9)+e.toString());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Uses the same scan pattern as loadForAppendParseSTBL. The one branch that does work recurses
	 * with the child's data size as its limit, and the pointer is restored afterwards so that the
	 * common skip lands on the next sibling. Returns false only on a caught exception.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile in, long parseSize, QTWriterContextTrack track) 
	{
		boolean success = true;
		
		try
		{
			long p = 0;
			QTAtom atom = null;
			
			do
			{
				atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				p += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 102 + 87)+track.getContext().getOutPath()+Base64.copyValueOf("", 27 * 31)+atom.toString());
				
				// only the sample table is parsed, the other atoms are skipped
				if (atom.getType().equals(Base64.copyValueOf("", -55 - 36)))
				{
				}
				else if (atom.getType().equals(Base64.copyValueOf("", -61 - -63)))
				{
				}
				else if (atom.getType().equals(Base64.copyValueOf("", -3 - 49)))
				{
				}
				else if (atom.getType().equals(FileChunk.getChars(-26 - 29, "")))
				{
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 12 + 49)))
				{
					long pos = in.getFilePointer();
			    	loadForAppendParseSTBL(mode, in, atom.getDataSize(), track);
	
			    	in.seek(pos);
				}
				
				QTUtils.skipBytesLong(in, atom.getDataSize());
				p += atom.getDataSize();
			} while (p < parseSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 47 - 11)+track.getContext().getOutPath()+FileChunk.getChars(-42 - 18, "")+e.toString());
			success = false;
		}
		
		return success;
	}		

	/**
	 * Reads the children of a media atom. In open mode the media header supplies the track
	 * timescale and old duration, and the handler subtype sets the track type; one further child
	 * recurses into loadForAppendParseMINF in either mode.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile in, long parseSize, QTWriterContextTrack track) 
	{
		boolean success = true;
		
		try
		{
			long p = 0;
			QTAtom atom = null;
			
			do
			{
				atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				p += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 8 - -15)+track.getContext().getOutPath()+FileChunk.getChars(11 - 29, "")+atom.toString());
				
				if (atom.getType().equals(Base64.copyValueOf("", 14 - -42)))
				{
					if (mode == PARSETEMP_OPEN)
					{
			    		long pos = in.getFilePointer();
						
						byte[] buf = new byte[8];
						long mediaCreation = 0, mediaModified = 0, timescale = 0, duration = 0;
						// The version byte decides the field widths: version 0 uses 4-byte times
						// and duration, version 1 uses 8-byte ones.
						int version = in.read() & 0xFF;
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 63 * 51)+track.getContext().getOutPath()+FileChunk.getChars(51 * 13, "")+version);
	
						if (version == 0)
						{
							// In version 0, the 4 bytes of version and flags and two 4-byte times
							// come before the timescale.
							in.seek(pos+4+8); // skip version, flags, creation and modification times
							in.readFully(buf, 0, 4); 
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							in.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							// In version 1, each of the two times takes 8 bytes.
							in.seek(pos+4+16); // skip version, flags, creation and modification times
							in.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							in.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}	
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(103 + 91, "")+track.getContext().getOutPath()+FileChunk.getChars(31 - 47, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 44 - 36)+track.getContext().getOutPath()+FileChunk.getChars(24 + 9, "")+duration);
							
						track.setTimescale(timescale);						
						// This old duration is in the track's timescale; writeAtomSTTS compares it
						// with the old movie duration converted to the same units.
						track.setAppendDuration(duration);
										
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(-23 - 46, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long pos = in.getFilePointer();
						
						// seek past version, flags and component type
						in.seek(pos+8);
						
						// The 4 bytes after the pre-defined field are the handler subtype that
						// selects the track type; an unknown subtype leaves the type unchanged and
						// is only logged.
						byte[] buf = new byte[4];
						in.readFully(buf);
						String subtype = BufferUtils.byteArrayToString(buf);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", -57 - 54)+track.getContext().getOutPath()+Base64.copyValueOf("", 104 - 22)+subtype);
						
						if (subtype.equals(Base64.copyValueOf("", -8 - -46)))
							track.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						else if (subtype.equals(FileChunk.getChars(413 / 84, "")))
							track.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						else if (subtype.equals(FileChunk.getChars(31 * 3, "")))
							track.setTrackType(QTWriterContextTrack.TRACK_DATA);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(57 * 41, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 313 / 52)+subtype);
							
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(43 * 55, "")))
				{
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 25 - 60)))
				{
					long pos = in.getFilePointer();
					loadForAppendParseMINF(mode, in, atom.getDataSize(), track);
	
					in.seek(pos);
				}
				
				QTUtils.skipBytesLong(in, atom.getDataSize());
				p += atom.getDataSize();
			} while (p < parseSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(55 * 9, "")+track.getContext().getOutPath()+FileChunk.getChars(25 * 59, "")+e.toString());
			success = false;
		}

		return success;
	}
	
	/**
	 * Reads a track atom's children. In open mode the track header's width and height go to the
	 * track, but only when both are positive; the media child recurses in either mode.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile in, long parseSize, QTWriterContextTrack track)	
	{
		boolean success = true;
		
		try
		{
			long p = 0;
			QTAtom atom = null;
			do
			{
				atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				p += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-41 + 82, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 58 + 98)+atom.toString());
				
				if (atom.getType().equals(Base64.copyValueOf("", 862 / 247)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long pos = in.getFilePointer();
						int version = in.read() & 0xFF;
	
						// In version 0 the width sits 76 bytes into the data: 4 for version and
						// flags, 8 for two times, 8 for track id and reserved, 4 for duration, 8
						// reserved, 8 for layer, group, volume and reserved, and 36 for the
						// matrix. Version 1 adds 12 more for the wider times and duration, 88 in
						// all.
						if (version == 0)
							in.seek(pos+4 + 8+8 + 4 + 8+8 + 36); // skip to width and height
						else
							in.seek(pos+4 + 16 + 8+8 + 8+8 + 36); // skip to width and height
						
						byte[] buf = new byte[4];
						in.readFully(buf);
						// In 16.16 fixed point the integer part is the upper 16 bits, so
						// 0x05000000 reads as 1280.
						long width = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						in.readFully(buf);
						long height = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
		
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 763 / 110)+track.getContext().getOutPath()+Base64.copyValueOf("", -46 - 46)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(459 / 84, "")+track.getContext().getOutPath()+FileChunk.getChars(16 + 79, "")+height);
						
						in.seek(pos);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(56 + 30, "")))
				{
					long pos = in.getFilePointer();
					loadForAppendParseMDIA(mode, in, atom.getDataSize(), track);
		
					in.seek(pos);
				}
		
				QTUtils.skipBytesLong(in, atom.getDataSize());
				p += atom.getDataSize();
			} while (p < parseSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 211 / 44)+track.getContext().getOutPath()+FileChunk.getChars(116 - 64, "")+e.toString());
			success = false;
		}
		
		return success;
	}	
	
    /**
     * Reads the children of the copied movie atom. In open mode the movie header sets the context
     * timescale and old duration, and each track atom gets a new track whose position in the copy
     * is kept for the later close-mode pass. Only tracks whose handler subtype was recognised are
     * added to the context.
     */
    public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile in, long parseSize, QTWriterContext context)
    {
    	boolean success = true;
    	
    	try
    	{
			long p = 0;
			QTAtom atom = null;
			do
			{
				// Taken before the header is read, so this is the atom's start, used as the track
				// atom's offset.
				long pos = in.getFilePointer();
				atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				p += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(3 * 27, "")+context.getOutPath()+FileChunk.getChars(-41 - -19, "")+atom.toString());
    					
				if (atom.getType().equals(FileChunk.getChars(15 * 37, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long aPos = in.getFilePointer();
						
						long timescale = 0, duration = 0;
	
						byte[] buf = new byte[8];
						int version = in.read() & 0xFF;
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 57 * 37)+context.getOutPath()+FileChunk.getChars(1339 / 211, "")+version);
						
						if (version == 0)
						{
							in.seek(aPos+4 + 8); // skip version, flags, creation and modification times
				    		in.readFully(buf, 0, 4);
				    		timescale = BufferUtils.byteArrayToLong(buf, 0, 4); // timescale
				    		in.readFully(buf, 0, 4);
				    		duration = BufferUtils.byteArrayToLong(buf, 0, 4); // duration
						}
						else
						{
							in.seek(aPos+4 + 16); // skip version, flags, creation and modification times
				    		in.readFully(buf, 0, 4);
				    		timescale = BufferUtils.byteArrayToLong(buf, 0, 4); // timescale
				    		in.readFully(buf, 0, 8);
				    		duration = BufferUtils.byteArrayToLong(buf, 0, 8); // duration
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 29 * 37)+context.getOutPath()+FileChunk.getChars(414 / 67, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(61 * 63, "")+context.getOutPath()+FileChunk.getChars(21 * 13, "")+duration);
						
						context.setTimescale(timescale);
						context.setAppendDuration(duration);
						
						in.seek(aPos);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(49 * 61, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_UNKNOWN);
						// Offset, full size and header size let flushForAppend seek straight to
						// this track's children later.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.getChars(-7 - 44, ""), pos, (int)atom.getSize());
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpItem);
						
						long aPos = in.getFilePointer();
						
						loadForAppendParseTRAK(mode, in, atom.getDataSize(), track);
						in.seek(aPos);

						if (track.getTrackType() != QTWriterContextTrack.TRACK_UNKNOWN)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long appendTrackSampleCount = track.getAppendSampleCount();
							// Samples left after the runs before the last sample-to-chunk entry
							// all sit in chunks of the last entry's size. With 84 samples, 72
							// accounted for and 4 per chunk, 3 chunks remain, and the last chunk
							// index is 9 + 3 - 1 = 11.
							long remainingSamples = appendTrackSampleCount - stsc.getAppendSamplesAccountedFor();
							long remainingChunks = remainingSamples / stsc.getAppendLastSamplesPerChunk();
							// A remainder means the last chunk is not full size; the warning is
							// logged, and integer division leaves that chunk out of the count.
							if (remainingSamples != remainingChunks * stsc.getAppendLastSamplesPerChunk())
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(65 + 103, "")+context.getOutPath()+FileChunk.getChars(15 + 8, "")+remainingSamples+Base64.copyValueOf("", 27 * 13)+remainingChunks+FileChunk.getChars(149 / 31, "")+stsc.getAppendLastSamplesPerChunk()+Base64.copyValueOf("", 19 - 54)+appendTrackSampleCount+FileChunk.getChars(45 * 57, "")+stsc.getAppendSamplesAccountedFor());
								
		                    long lastChunkIndex = stsc.getAppendLastFirstChunk() + remainingChunks - 1;
		                    
		                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 35 * 61)+context.getOutPath()+FileChunk.getChars(21 * 57, "")+lastChunkIndex);

	                    	// Stored as the old chunk count; chunk numbers start at 1, so the last
	                    	// index equals the count.
	                    	track.setAppendChunkCount(lastChunkIndex);
	
	                    	context.addTrack(track);
						}
					}
				}

				// Skipping the data size moves on to the next sibling; for track atoms the pointer
				// was restored after the recursive parse.
				QTUtils.skipBytesLong(in, atom.getDataSize());
				p += atom.getDataSize();
			} while (p < parseSize);
			
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(7 * 3, "")+context.getOutPath()+FileChunk.getChars(81 - 41, "")+e.toString());
			success = false;
    	}
    	
		return success;
    }
    
    /**
     * Finishes the media data. Append mode, which a successful loadForAppend switches on, rewrites
     * the old atom's size and rereads the tables; otherwise the media data atom left open by
     * writeNewFileHeader is closed. Both paths return true.
     */
    public static boolean flush(RandomAccessFile writeFile, RandomAccessFile readFile, QTWriterContext context)
    {
    	if (context.isAppend())
    		return flushForAppend(writeFile,readFile,context);
    	
    	return flushForNew(writeFile,readFile,context);
    }
    
    public static boolean flushForNew(RandomAccessFile writeFile, RandomAccessFile readFile, QTWriterContext context)
    {
		// context.flush runs before the atom is closed, so any bytes it writes to writeFile are
		// counted in the media data size.
		context.flush(writeFile);
		writeStopMDAT(writeFile, context);
		
		return true;
    }
    
    /**
     * readFile must be the file that holds the copied movie atom, since each track's offsets point
     * into that copy.
     */
    public static boolean flushForAppend(RandomAccessFile writeFile, RandomAccessFile readFile, QTWriterContext context)
    {
		context.flush(writeFile);
		writeAppendMDAT(writeFile, context);

		
		// reread the copied moov to update the tables of all tracks
		for (QTWriterContextTrack track : context.getTracks())
		{
			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			if (tmpItem != null)
			{
				try
				{
					readFile.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
					// Close mode picks up the sync, composition offset, sample size and chunk
					// offset tables; a failure for one track is logged and the remaining tracks
					// are still processed.
					loadForAppendParseTRAK(PARSETEMP_CLOSE, readFile, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 27 * 27)+context.getOutPath()+FileChunk.getChars(-50 - -15, "")+e.toString());
				}
			}
		}
		
		return true;
    }
    
    /**
     * Prepares appending to an existing file: it finds the top-level media data and movie atoms of
     * in, copies the movie atom to the end of out, parses the copy in open mode, then cuts in back
     * to the end of its media data. It returns true only when the copy completed and the truncated
     * length matches, and only then is the context switched to append mode.
     */
    public static boolean loadForAppend(RandomAccessFile in, RandomAccessFile out, QTWriterContext context)
    {
    	boolean success = false;
    	QTAtom atomMDAT = null;
    	QTAtom atomMOOV = null;
    	
    	try
    	{
    		long fileSize = in.length();
    		// An empty input returns false at once.
    		if (fileSize == 0)
    		{
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(35 * 49, "")+context.getOutPath()+FileChunk.getChars(1608 / 240, ""));
    			return success;
    		}
    		
			in.seek(0);
			
			int atomCount = 0;
			
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-44 - -49, "")+context.getOutPath()+FileChunk.getChars(39 - 38, "")+atom.toString());
				
				// If the file holds more than one matching atom, the last one found is kept.
				if (atom.getType().equals(FileChunk.getChars(662 / 148, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					atomMDAT = atom;
				}
				else if (atom.getType().equals(FileChunk.getChars(663 / 121, "")))
				{
					context.setMoovAppendOffset(atom.getOffset());
					atomMOOV = atom;
				}
				
				// A negative data size would move the scan backwards, so the scan stops there.
				if (atom.getDataSize() < 0)
				{
		    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(982 / 147, "")+context.getOutPath()+FileChunk.getChars(35 - 43, "")+atom.getDataSize());
					break;
				}
				
				atomCount++;
				// At most 100 top-level atoms are scanned.
				if (atomCount > 100)
				{
		    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(741 / 121, "")+context.getOutPath()+FileChunk.getChars(41 - 10, "")+atomCount);
					break;
				}

				QTUtils.skipBytesLong(in, atom.getDataSize());
    		} while (in.getFilePointer() < fileSize);
    	}
    	catch (Exception e)
    	{
    		// Scan errors are only logged; the missing-atom checks below then decide the result.
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -64 - 59)+context.getOutPath()+FileChunk.getChars(1168 / 252, "")+e.toString());
    	}

    	if (atomMDAT == null)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(11 * 33, "")+context.getOutPath()+Base64.copyValueOf("", 505 / 143));
    		return success;
    	}

    	if (atomMOOV == null)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 700 / 152)+context.getOutPath()+Base64.copyValueOf("", 745 / 130));
    		return success;
    	}
    	
    	// The context decides from the recorded offsets whether the movie atom comes first; such
    	// files are not appended to.
    	if (context.isMoovAboveMDat())
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 59 * 13)+context.getOutPath()+FileChunk.getChars(79 - 8, ""));
    		return success;
    	}
    	
		// Full atom size with its header, since the copy starts at the header.
		long moovSize = atomMOOV.getHeaderSize() + atomMOOV.getDataSize();

		try
		{
			in.seek(atomMOOV.getOffset());
			out.seek(out.length());
			
			// The copy is preceded by an 8-byte header whose 4-byte size field holds moovSize; the
			// whole movie atom, its own header included, follows it.
			byte[] moovBuf = new byte[8];
			System.arraycopy(FileChunk.getChars(117 - 4, "").getBytes(), 0, moovBuf, 0, 4);
			BufferUtils.intToByteArray((int)moovSize, moovBuf, 4, 4);
			out.write(moovBuf);

			// Start of the copied atom's own header.
			long moovTmpOffset = out.getFilePointer();

			int copyLength = 0;
			byte[] workBuffer = new byte[MOOVCOPYBUFFERSIZE];
			do
			{
				// moovSize counts down to 0 on a complete copy; the check further down relies on
				// this to refuse truncation after a partial copy.
				int l = (int)moovSize;
				if (l > workBuffer.length)
					l = workBuffer.length;

				in.readFully(workBuffer, 0, l);
				out.write(workBuffer, 0, l);
				
				moovSize -= l;
				copyLength += l;
			} while (moovSize > 0);

			// This will allow us to reread the existing MOOV atom and update the values to add the new blocks being added
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.getChars(53 + 95, ""), moovTmpOffset, copyLength);
			// The copy keeps its original header size, so offset plus header size is the start of
			// its children.
			tmpItem.setHeaderSize((int)atomMOOV.getHeaderSize());
			context.setMoovAtomTmpItem(tmpItem);

			// This will allow us access to all of the existing MOOV atom values
			out.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
			// Parses from out, where the copy lives, because in is truncated below.
			loadForAppendParseMOOV(PARSETEMP_OPEN, out, atomMOOV.getDataSize(), context);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 1319 / 193)+context.getOutPath()+FileChunk.getChars(984 / 212, "")+e.toString());
		}
		
		// reset the file pointer for the write file
		try
		{
			// Parsing moved the pointer inside the copy, and writing must resume at the end of the
			// file.
			out.seek(out.length());
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 45 * 37)+context.getOutPath()+Base64.copyValueOf("", 720 / 129)+e.toString());
		}
		
		// A copy that stopped early leaves moovSize above zero; the input is then not truncated
		// and false is returned.
		if (moovSize != 0)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(7 - 10, "")+context.getOutPath()+FileChunk.getChars(-48 - -50, ""));
		}
		else
		{
	    	// truncate the file at the end of the mdat atom
			long newFileSize = 0;
			
			// End of the media data atom: for an atom at 40 with a 16-byte header and 1000 data
			// bytes this is 1056, and everything after it, including the old movie atom, is
			// dropped.
			long addressSize = atomMDAT.getOffset() + atomMDAT.getHeaderSize() + atomMDAT.getDataSize();

			try
			{
				in.seek(addressSize);
				in.setLength(addressSize);
				newFileSize = in.length();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 72 + 76)+context.getOutPath()+Base64.copyValueOf("", 35 * 47)+e.toString());
			}
			
			// A length check confirms the cut; a failed or partial truncation leaves append mode
			// off and returns false.
			if (newFileSize != addressSize)
			{
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 91 - 24)+context.getOutPath()+Base64.copyValueOf("", 17 * 63));
			}
			else
			{
				context.setIsAppend(true);
				success = true;
			}
		}
		
		return success;
    }
	
    /**
     * Starts a new file with the brand atom, the empty atom, and then a media data atom whose
     * start stays on the context stack until writeStopMDAT. Because the empty atom sits right
     * before the media data header, stopAtom has 8 bytes it can take over for an extended size.
     */
    public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext context)
    {
    	try
    	{
			writeAtomFTYP(out, context);
			writeAtomWIDE(out, context);
			writeStartMDAT(out, context);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(5 * 41, "")+context.getOutPath()+Base64.copyValueOf("", 33 * 35)+e.toString());
    	}
    }
    
	/**
	 * Writes the whole movie atom: the movie header, then one track atom per track with samples,
	 * each nesting the media, media information, data information and sample table atoms. Every
	 * start call is paired with a stop call in reverse order on the context stack.
	 */
	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			writeStartMOOV(out, context);
			writeAtomMVHD(out, context);
			
			int trackId = 0;
			for(QTWriterContextTrack track : context.getTracks())
			{
				long totalSampleCount = track.getTotalSampleCount();
				// Tracks without samples are skipped and do not advance trackId, so the written
				// ids run 1, 2, 3 with no gaps.
				if (totalSampleCount <= 0)
					continue;
				
				writeStartTRAK(out, context, track);
				writeAtomTKHD(out, context, track, trackId);
				
				writeStartMDIA(out, context, track);
				writeAtomMDHD(out, context, track);
				writeAtomMDIAHDLR(out, context, track);
				
				writeStartMINF(out, context, track);
				
				// Tracks of unknown type get no media header atom.
				switch(track.getTrackType())
				{
					case QTWriterContextTrack.TRACK_AUDIO:
						writeAtomMINFSMHD(out, context, track);
						break;
					case QTWriterContextTrack.TRACK_VIDEO:
						writeAtomMINFVMHD(out, context, track);
						break;
					case QTWriterContextTrack.TRACK_DATA:
						writeAtomMINFNMHD(out, context, track);
						break;
					default:
						break;
				}
				
				writeAtomMINFDINF(out, context, track);
				
				writeStartSTBL(out, context, track);
				
				writeAtomSTSD(out, context, track, trackId);
				writeAtomSTTS(out, context, track);
				writeAtomCTTS(out, context, track);
				writeAtomSTSC(out, context, track);
				writeAtomSTSZ(out, context, track);
				writeAtomSTCO(out, context, track);
				if (track.isVideo())
					writeAtomSTSS(out, context, track);
				
				writeStopSTBL(out, context, track);
				writeStopMINF(out, context, track);
				writeStopMDIA(out, context, track);
				writeStopTRAK(out, context, track);
				
				trackId ++;
			}
			
			writeStopMOOV(out, context);
			
			// At least one header was written in its 8-byte form; the warning is logged once the
			// movie atom is complete.
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(-11 - -36, "")+context.getOutPath()+Base64.copyValueOf("", 63 * 57));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 585 / 100)+context.getOutPath()+Base64.copyValueOf("", 59 - -1)+e.toString());
		}
	}

    /**
     * Builds an MP3 config from everything after the packet's first byte and sets the track's
     * sample type to MP3, so a 418-byte packet passes 417 bytes to extractAudioDataFromMP3Frame.
     * Errors are only logged.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] frameData, QTWriterContextTrack writeTrack)
    {
    	try
    	{
    		int offset = 1;
        	byte[] bodyData = new byte[frameData.length - offset];                	
        	System.arraycopy(frameData, offset, bodyData, 0, bodyData.length);
        	
        	QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();				
        	codecConfig.extractAudioDataFromMP3Frame(bodyData);
        	
        	writeTrack.addCodecConfig(codecConfig);
        	writeTrack.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
        	
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 436 / 98)+codecConfig.getAudioSampleRate()+FileChunk.getChars(21 * 9, "")+codecConfig.getAudioChannelCount());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 61 - 31)+writeTrack.getContext().getOutPath()+FileChunk.getChars(71 + 97, "")+e.toString());
    	}
    }
    
    /**
     * Fetches the audio config packet for the timecode and ignores packets smaller than 4 bytes.
     * The first 2 bytes are dropped, the rest is stored as the AAC config that writeAtomSTSD
     * places in the decoder-specific descriptor, and the track becomes AAC.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack writeTrack, long timecode)
    {
    	try
    	{
			AMFPacket packet = stream.getAudioCodecConfigPacket(timecode);
			if (packet != null && packet.getSize() >= 4)
			{
				int offset = 2;
	            byte [] packetData = packet.getData();
				// The length comes from the data array, not from getSize.
				byte[] aacData = new byte[packetData.length - offset];
				System.arraycopy(packetData, offset, aacData, 0, aacData.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();				
				codecConfig.setAACCodecConfig(aacData);

				writeTrack.addCodecConfig(codecConfig);
				writeTrack.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(27 * 43, "")+codecConfig.getAudioSampleRate()+Base64.copyValueOf("", 590 / 136)+codecConfig.getAudioChannelCount());
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 388 / 109)+writeTrack.getContext().getOutPath()+FileChunk.getChars(90 + 30, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Fetches the video config packet for the timecode and ignores packets smaller than 5 bytes.
     * The first 5 bytes are dropped, the rest is stored as the H.264 config that writeAtomSTSD
     * places in its nested configuration atom, and the track becomes H.264.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack writeTrack, long timecode)
    {
        try
        {
        	int offset = 5;
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(timecode);

			if (videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 5)
            {
	            byte [] packetData = videoCodecConfigPacket.getData();

				byte[] h264Data = new byte[packetData.length - offset];
				System.arraycopy(packetData, offset, h264Data, 0, h264Data.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();				
				codecConfig.setH264CodecConfig(h264Data);
				
				writeTrack.addCodecConfig(codecConfig);
				writeTrack.setSampleType(QTWriterContextTrack.SAMPLE_H264);
				
				// Logged only when the config could be parsed into an info object.
				H264CodecConfigInfo configInfo = codecConfig.getH264CodecConfigInfo();
				if (configInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 54 - 33)+configInfo.toString());
            }
        }
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 1151 / 189)+writeTrack.getContext().getOutPath()+FileChunk.getChars(630 / 104, "")+e.toString());
		}
    }
}
