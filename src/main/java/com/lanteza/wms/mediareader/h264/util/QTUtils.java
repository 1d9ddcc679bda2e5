/*
 * Parses a box-structured media file from a random-access reader into a tree of QTAtom model
 * objects. Every box starts with a 4-byte size and a 4-byte type, and a size of 1 means an 8-byte
 * size follows. parseQTMediaContainer walks the top-level boxes and hands them to parseAtommoov or
 * parseAtommoof. From there parsing descends through parseAtomtrak to parseAtomtkhd,
 * parseAtomedts, parseAtomudta and parseAtommdia, then parseAtomminf, parseAtomstbl and
 * parseAtomsinf, and from parseAtommoof through parseAtomtraf. Each parser starts with the reader
 * just past a box header, and most restore the position by seeking to the data start and skipping
 * the declared data size. Shared state lives in QTParseContext (track index counter, index reader
 * and reference count) and in the container's per-track fragment data, which keeps fragment sample
 * numbering running across fragments.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Stateless collection of static parsing helpers. All mutable state is passed in as the reader,
 * the parse context and the partly built container or atom objects.
 */
public class QTUtils
{
	public static final boolean debug = false;

	/**
	 * Byte length of a key ID read from fragment and track protection data; parseAtomsinf also
	 * uses it as the length of the extended-type identifier it compares.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16; 

	/**
	 * Fixed 16-byte identifiers compared with Arrays.equals against the bytes that follow an
	 * extended-type box header: UUID_TRACKBOX in parseAtomsinf, UUID_FRAGBOX in parseAtomtraf and
	 * UUID_PROTECTIONBOX in parseAtommoov.
	 */
	public static final byte[] UUID_TRACKBOX = {(byte)0x89, 0x74, (byte)0xDB, (byte)0xCE, 0x7B, (byte)0xE7, 0x4C, 0x51, (byte)0x84, (byte)0xF9, 0x71, 0x48, (byte)0xF9, (byte)0x88, 0x25, 0x54};
	public static final byte[] UUID_FRAGBOX = {(byte)0xA2, 0x39, 0x4F, 0x52, 0x5A, (byte)0x9B, 0x4F, 0x14, (byte)0xA2, 0x44, 0x6C, 0x42, 0x7C, 0x64, (byte)0x8D, (byte)0xF4};
	public static final byte[] UUID_PROTECTIONBOX = {(byte)0xD0, (byte)0x8A, 0x4F, 0x18, 0x10, (byte)0xF3, 0x4A, (byte)0x82, (byte)0xB6, (byte)0xC8, 0x32, (byte)0xD8, (byte)0xAB, (byte)0xA1, (byte)0x83, (byte)0xD3};

	/**
	 * Moves the reader by a relative amount; a negative skip moves backwards. Any exception is
	 * printed to standard output and swallowed, so callers get no error and carry on parsing from
	 * wherever the reader ended up.
	 */
	public static void skipBytesLong(IRandomAccessReader rar, long skip)
	{
		try
		{
			rar.seek(rar.getFilePointer() + skip);
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 1767) + e.toString());
		}
	}
	
	/**
	 * RandomAccessFile form of the relative skip. RandomAccessFile.seek throws on a negative
	 * target position, and that exception, like any other, is printed and swallowed here.
	 */
	public static void skipBytesLong(RandomAccessFile rf, long skip)
	{
		try
		{
			rf.seek(rf.getFilePointer() + skip);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(44, "") + e.toString());
		}		
	}

	
	/**
	 * Reads one box header at the current position and leaves the reader on the first payload
	 * byte. The last QTAtom argument is the header length actually consumed: 8 normally, or 16
	 * when the 32-bit size field holds 1 and a 64-bit size follows. For example, the bytes 00 00
	 * 00 01, a type, then an 8-byte size of 5000 give size 5000 and header length 16. A size of 0
	 * is returned unchanged, and the calling loops reject it after use. The method returns a new
	 * atom or throws, so callers' null checks do not fire on this path.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader rf) throws Exception
	{
		QTAtom rc = null;

		try
		{
			// The start offset is taken before any bytes are read, so the atom records where its
			// header begins, not its payload.
			long fstart = rf.getFilePointer();
			int totalRead = 0;
			
			byte[] buf = new byte[4];
			rf.read(buf, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(buf, 0, 4);
			totalRead += 4;
			
			rf.read(buf, 0, 4);
			totalRead += 4;
			String atomType = new String(buf, FileChunk.getChars(4, ""));

			if (atomSize == 1)
			{
				buf = new byte[8];
				rf.read(buf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(buf, 0, 8);
				totalRead += 8;
			}

			rc = new QTAtom(atomType, fstart, atomSize, totalRead);
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}
	
	/**
	 * Same header logic as the IRandomAccessReader overload. readFully throws EOFException if the
	 * file ends inside the header instead of returning a partial buffer.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile rf) throws Exception
	{
		QTAtom rc = null;

		try
		{
			long fstart = rf.getFilePointer();
			int totalRead = 0;
			
			byte[] buf = new byte[4];
			rf.readFully(buf, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(buf, 0, 4);
			totalRead += 4;
			
			rf.readFully(buf, 0, 4);
			totalRead += 4;
			String atomType = new String(buf, Base64.copyValueOf("", -40));

			if (atomSize == 1)
			{
				buf = new byte[8];
				rf.readFully(buf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(buf, 0, 8);
				totalRead += 8;
			}

			rc = new QTAtom(atomType, fstart, atomSize, totalRead);
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}
	
	/**
	 * Scans top-level boxes across rdSize bytes and builds a QTMediaContainer. The branch calling
	 * parseAtommoov fills the movie atom, the branch calling parseAtommoof marks the container
	 * fragmented, and the third recognised type marks where sample payload data starts. A movie
	 * atom is required: without one the method throws. rc.flush runs only after every top-level
	 * box has been seen.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader rf, long rdSize, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer rc = null;

		try
		{
			rc = new QTMediaContainer(FileChunk.getChars(4, ""), rf.getFilePointer(), rdSize, 0);
	
			boolean foundMOOV = false;
			boolean foundMOOF = false;
			QTAtommoof moofAtom = null;
			// -1 means no payload box has been seen yet. foundMDATBeforeMOOF is fixed at the first
			// fragment and decides, for the rest of the file, which direction payload offsets are
			// paired with fragments.
			long mdatFileOffset = -1;
			boolean foundMDATBeforeMOOF = false;
	
			long rdTotal = 0;
			// Stops when fewer than 8 bytes remain, because a header needs at least 8, so trailing
			// padding shorter than a header is ignored.
			while (rdTotal < rdSize && (rdSize - rdTotal) >= 8)
			{
				QTAtom atom = readAtomHeader(rf);
				if (atom == null)
					break;
	
				if (atom.isType(FileChunk.getChars(120, "")))
				{
					rc.setMoovAtom(parseAtommoov(rf, atom, parseContext));
					foundMOOV = true;
				}
				else if (atom.isType(Base64.copyValueOf("", 59)))
				{
					
					// Pairing example: in the order payload D1, fragment F1, D2, F2, the first
					// fragment sees mdatFileOffset >= 0, so every fragment is handed the latest
					// payload offset as soon as it is parsed (F1 gets D1, F2 gets D2). In the
					// order F1, D1, F2, D2 the flag stays false, and each payload box instead
					// assigns its offset to the most recently parsed fragment.
					moofAtom = parseAtommoof(rf, atom, parseContext, rc);
					if (!foundMOOF)
						foundMDATBeforeMOOF = (mdatFileOffset >= 0);
					foundMOOF = true;

					if (foundMDATBeforeMOOF)
					{
						if (moofAtom != null)
							moofAtom.setMdatFileOffset(mdatFileOffset, rc);
					}
					rc.setFragmented(true);
				}
				else if (atom.isType(FileChunk.getChars(50, "")))
				{
					// The recorded offset is the reader position after the header, which is the
					// first payload byte, not the box start.
					mdatFileOffset = rf.getFilePointer();

					if (!foundMDATBeforeMOOF)
					{
						if (moofAtom != null)
							moofAtom.setMdatFileOffset(mdatFileOffset, rc);
					}
					skipBytesLong(rf, atom.getDataSize());
				}
				else
				{
					skipBytesLong(rf, atom.getDataSize());
				}
				// The size is added before it is checked. A zero or negative size would never
				// advance the scan, so it aborts the parse with an exception instead of looping.
				rdTotal += atom.getSize();
				long atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.getChars(24, "") + atomSize);
			}
			if (!foundMOOV)
				throw new Exception(FileChunk.getChars(18, ""));
			rc.flush();
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}

	/**
	 * Parses a user-data box whose children are each a 4-byte size and a 4-byte name followed by a
	 * payload. Three child names are handled: one whose sub-boxes are only size-checked and
	 * skipped, one whose sub-boxes are stored through addHinfData (with one special record feeding
	 * setPaytType and setPaytStr), and one read as the atom's name. Other children are skipped.
	 * Whatever the children consumed, the final seek to the data start plus the declared data size
	 * leaves the reader exactly at the end of the box.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomudta rc = null;
		
		try
		{
			rc = new QTAtomudta(atom);
							
			byte[] buf = new byte[4];
			long atomDataStart = rf.getFilePointer();
			long atomDataSize = atom.getDataSize();
			long totalAtomRead = 0;
			
			while (totalAtomRead < atomDataSize)
			{
				rf.read(buf, 0, 4);
				totalAtomRead += 4;
	
				int boxSize = BufferUtils.byteArrayToInt(buf);
				// A child size of 4 or less cannot hold a name, so scanning stops there. The
				// closing seek still repositions the reader correctly.
				if (boxSize <= 4)
					break;
	
				rf.read(buf, 0, 4);
				totalAtomRead += 4;
	
				String boxName = new String(buf, Base64.copyValueOf("", 174));
	
				// Sub-boxes here are only validated: a size of zero or less, or one larger than
				// the whole user-data payload, throws. Otherwise the sub-box body is skipped and
				// counted.
				if (boxName.equals(FileChunk.getChars(3, "")))
				{
					// sub boxes are validated and skipped
					int bytesRead = 0;
					while (bytesRead < boxSize - 8)
					{
						rf.read(buf, 0, 4);
						bytesRead += 4;
	
						int subBoxSize = BufferUtils.byteArrayToInt(buf);
						rf.read(buf, 0, 4);
						bytesRead += 4;
	
						String subBoxName = new String(buf, FileChunk.getChars(135, ""));
						if (subBoxSize <= 0 || subBoxSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 665) + subBoxSize + "" + atom.getDataSize());

						skipBytesLong(rf, subBoxSize - 8);
						bytesRead += subBoxSize - 8;
					}
					totalAtomRead += boxSize - 8;
				}
				else if (boxName.equals(Base64.copyValueOf("", 55)))
				{
					// Walks sub-boxes within this child's boxSize - 8 payload bytes. bytesRead
					// counts header and body bytes together, so the loop ends once the sizes add
					// up to the payload.
					int bytesRead = 0;
					while (bytesRead < boxSize - 8)
					{
						rf.read(buf, 0, 4);
						bytesRead += 4;
	
						int subBoxSize = BufferUtils.byteArrayToInt(buf);
						rf.read(buf, 0, 4);
						bytesRead += 4;
	
						String subBoxName = new String(buf, Base64.copyValueOf("", 51));
						if (subBoxSize < 0 || subBoxSize > atom.getDataSize())
							throw new Exception(FileChunk.getChars(18, "") + subBoxName + Base64.copyValueOf("", 423) + subBoxSize + "" + atom.getDataSize());

						// This sub-box has a fixed layout: a 4-byte type value, one skipped byte,
						// then a string filling the rest. The string length is subBoxSize - 13 (8
						// header + 4 + 1), so a sub-box of size 20 yields 7 string bytes. continue
						// keeps it out of the addHinfData table.
						if (subBoxName.equals(Base64.copyValueOf("", -12)))
						{
							rf.read(buf, 0, 4);
							bytesRead += 4;
							int typeValue = BufferUtils.byteArrayToInt(buf);

							rf.read(buf, 0, 1);
							bytesRead += 1;

							if (subBoxSize < 13 || subBoxSize > boxSize)
								throw new Exception(FileChunk.getChars(18, "") + subBoxName + Base64.copyValueOf("", 423) + subBoxSize + "" + atom.getDataSize());

							byte[] strBytes = new byte[subBoxSize - 13];
							rf.read(strBytes, 0, subBoxSize - 13);
							bytesRead += subBoxSize - 13;
							String strValue = new String(strBytes, Base64.copyValueOf("", 38));

							rc.setPaytType(typeValue);
							rc.setPaytStr(strValue);
							continue;
						}

						if (subBoxSize < 0 || subBoxSize > atom.getDataSize())
							throw new Exception(FileChunk.getChars(62, "") + subBoxName + Base64.copyValueOf("", 129) + subBoxSize + "" + atom.getDataSize());

						// Every other sub-box has its whole body, subBoxSize - 8 bytes, copied and
						// stored under its name through addHinfData.
						byte[] subBoxData = new byte[subBoxSize - 8];
						rf.read(subBoxData, 0, subBoxSize - 8);
						bytesRead += subBoxSize - 8;
							
						rc.addHinfData(subBoxName, subBoxData);
	
						if (subBoxName.equals(FileChunk.getChars(54, "")))
						{
							@SuppressWarnings("unused")
							int val = BufferUtils.byteArrayToInt(subBoxData);
							val = BufferUtils.byteArrayToInt(subBoxData, 4);
						}
						else if (subBoxSize - 8 == 4)
						{
							@SuppressWarnings("unused")
							int val = BufferUtils.byteArrayToInt(subBoxData);
						}
						else if (subBoxSize - 8 == 8)
						{
							@SuppressWarnings("unused")
							long val = BufferUtils.byteArrayToLong(subBoxData, 0, 8);
						}
					}
					totalAtomRead += boxSize - 8;
				}
				else if (boxName.equals(FileChunk.getChars(34, "")))
				{
					// The name child's payload must fit in what is left of the user-data box,
					// otherwise the method throws before allocating. The whole payload becomes the
					// name string.
					if (boxSize - 8 > atomDataSize - totalAtomRead)
						throw new Exception(Base64.copyValueOf("", 665) + boxSize + "" + atom.getDataSize());
					byte[] nameBytes = new byte[boxSize - 8];
					rf.read(nameBytes, 0, boxSize - 8);
					totalAtomRead += boxSize - 8;
					rc.setName(new String(nameBytes, Base64.copyValueOf("", 5)));
				}
				else
				{
					skipBytesLong(rf, boxSize - 8);
					totalAtomRead += boxSize - 8;
				}
			}
			// Reposition by absolute data start plus declared size, independent of how many bytes
			// the loop actually read.
			rf.seek(atomDataStart);
			skipBytesLong(rf, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}
	

	/**
	 * Parses one fragment box. It records the offset of the fragment's first payload byte, which
	 * parseAtomtraf uses as a fallback data base, and passes each child of the type handled by
	 * parseAtomtraf to that method. All other children are skipped by their data size. The loop
	 * ends when child sizes add up to the fragment's data size, and a non-positive child size
	 * throws.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof rc = null;

		try
		{
			rc = new QTAtommoof(atom);
			rc.setMoofFileOffset(rf.getFilePointer());

			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			while (rdTotal < atomSize)
			{
				QTAtom moofSubAtom = readAtomHeader(rf);
				if (moofSubAtom == null)
					break;

				if (moofSubAtom.isType(Base64.copyValueOf("", 176)))
				{
					parseAtomtraf(rf, moofSubAtom, parseContext, rc, mediaContainer);
				}
				else if (moofSubAtom.isType(Base64.copyValueOf("", 4)))
				{
					skipBytesLong(rf, moofSubAtom.getDataSize());
				}
				else
					skipBytesLong(rf, moofSubAtom.getDataSize());

				rdTotal += moofSubAtom.getSize();
				long moofSubSize = moofSubAtom.getSize();
				if (moofSubSize <= 0)
					throw new Exception(FileChunk.getChars(3213, "") + moofSubSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}
	

	public static QTAtommfhd parseAtommfhd(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd rc = null;

		try
		{
			rc = new QTAtommfhd(atom);

			byte[] buf = new byte[4];
			
			long atomDataSize = atom.getDataSize();			
			long atomDataStart = rf.getFilePointer();
	
			rf.seek(atomDataStart);
			
			skipBytesLong(rf, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}

	
	
	/**
	 * Parses one track-fragment box and appends its samples to the container's per-track
	 * QTFragmentTrakData (fragTrak), tracking per-fragment defaults and offsets in the
	 * QTFragmentMfhdData (fragMfhd) held by the fragment atom. The first branch reads the track id
	 * and looks both objects up, so a child of that type must come before the sample-run,
	 * per-sample-byte and protection children, which dereference them. The track's stbl atom is
	 * found through the container's movie atom, so a movie atom parsed before this fragment is
	 * needed for protection defaults and index registration.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext, QTAtommoof atommoof, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf rc = null;

		try
		{
			rc = new QTAtomtraf(atom);

			byte[] buf = new byte[4];
			
			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			
			QTFragmentMfhdData fragMfhd = null;
			QTFragmentTrakData fragTrak = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;
			
			while (rdTotal < atomSize)
			{
				QTAtom trafSubAtom = readAtomHeader(rf);
				if (trafSubAtom == null)
					break;

				long atomDataStart = rf.getFilePointer();
				
				// Reads the 24 flag bits from bytes 1 to 3 of the version/flags word, then the
				// track id.
				if (trafSubAtom.isType(Base64.copyValueOf("", 3)))
				{
					rf.read(buf, 0, 4);	// version and flags
					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);

					rf.read(buf, 0, 4);	// track id
					int trackId = BufferUtils.byteArrayToInt(buf, 0, 4);
					
					fragMfhd = atommoof.getFragmentTrakData(trackId);
					fragTrak = mediaContainer.getFragmentTrakData(trackId);
					// Samples of this fragment are numbered from the container's running sample
					// count, captured before any run in this fragment advances it.
					fragMfhd.startSampleOffset = fragTrak.getCurrentSample();
					
					QTAtommoov moov = mediaContainer.getMoovAtom();
					if (moov != null)
					{
						trakAtom = moov.getTrackById(trackId);
						if (trakAtom != null)
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}

					// Optional fields are packed in flag-bit order, so each must be read only when
					// its bit is set. For example, flags 0x18 reads the default duration and then
					// the default size, and skips the base offset, description index and default
					// flags.
					if ((flags & 1) == 1)
					{
						byte[] buf8 = new byte[8];
						rf.read(buf8, 0, 8);
						fragMfhd.base_data_offset = BufferUtils.byteArrayToLong(buf8);
					}

					if ((flags & 2) == 2)
					{
						rf.read(buf, 0, 4);
						fragMfhd.sample_description_index = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					if ((flags & 8) == 8)
					{
						rf.read(buf, 0, 4);
						fragMfhd.default_sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					if ((flags & 0x10) == 0x10)
					{
						rf.read(buf, 0, 4);
						fragMfhd.default_sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					if ((flags & 0x20) == 0x20)
					{
						rf.read(buf, 0, 4);
						fragMfhd.default_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}					
					
					// Seeking back and skipping the declared size makes the position independent
					// of which optional fields were present.
					rf.seek(atomDataStart);
					skipBytesLong(rf, trafSubAtom.getDataSize());
				}
				else if (trafSubAtom.isType(Base64.copyValueOf("", 4)))
				{
					rf.read(buf, 0, 4);	// version and flags
					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);
					int dataOffset = 0;
					int firstSampleFlags = 0;
					
					// sample_count
					rf.read(buf, 0, 4);
					// This value is the run's sample count. It also bounds the per-sample loop and
					// advances trunSampleOffset after it.
					int sampleIndex = BufferUtils.byteArrayToInt(buf, 0, 4);

					// The container's running count advances by the whole run before the loop,
					// while numbering inside the loop uses the startSampleOffset captured earlier,
					// so both stay consistent.
					fragTrak.incCurrentSample(sampleIndex);
					
					if ((flags & 1) == 1)
					{
						// data_offset
						rf.read(buf, 0, 4);
						dataOffset = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					if ((flags & 4) == 4)
					{
						// first_sample_flags
						rf.read(buf, 0, 4);
						firstSampleFlags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					// Per-sample fields appear only when their flag bit is set (0x100 duration,
					// 0x200 size, 0x400 flags, 0x800 composition offset), otherwise the fragment
					// defaults apply. For example, flags 0x301 means a data offset follows the
					// count, and each sample then carries a duration and a size, with flags taken
					// from the defaults.
					for (int n = 0; n < sampleIndex; n++)
					{
						// sample_duration
						int sampleDuration = fragMfhd.default_sample_duration;
						if ((flags & 0x100) == 0x100)
						{
							rf.read(buf, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						fragTrak.addTimeToSample(sampleDuration);

						// sample_size
						int sampleSize = fragMfhd.default_sample_size;
						if ((flags & 0x200) == 0x200)
						{
							rf.read(buf, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						fragTrak.addSampleSize(sampleSize);

						int thisSampleFlags = fragMfhd.default_sample_flags;
						// The first-sample flags replace the default only for sample 0. A
						// per-sample flags field, read next when bit 0x400 is set, still takes
						// priority.
						if (n == 0 && (flags & 4) == 4)
							thisSampleFlags = firstSampleFlags;

						// sample_flags
						if ((flags & 0x400) == 0x400)
						{
							rf.read(buf, 0, 4);
							thisSampleFlags = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
					
						// A sample counts as sync when bits 24 to 25 of its flags equal 2. Its
						// index adds trunSampleOffset, so several runs in one track fragment
						// number continuously: with startSampleOffset 100 and an earlier run of 30
						// samples, sample n=2 of this run becomes 132.
						if (((thisSampleFlags >> 24) & 3) == 2)
							fragTrak.addSyncSample(fragMfhd.startSampleOffset + fragMfhd.trunSampleOffset + n);
						
						int cttsValue = 0;
						if ((flags & 0x800) == 0x800)
						{
							rf.read(buf, 0, 4);
							cttsValue = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						// A composition value is appended for every sample, 0 when the run carries
						// none, so the composition list stays one entry per sample.
						fragTrak.addCTTS(cttsValue);
					}
					
					fragMfhd.trunSampleOffset += sampleIndex;
					
					// add to the chunk/sample table.
					fragTrak.addChunk(sampleIndex, fragMfhd.sample_description_index);
					
					// Without a base offset but with a positive data offset, the chunk is placed
					// relative to the fragment box. moofFileOffset points past an 8-byte header,
					// so subtracting 8 gives the box start. Example: header at 1000,
					// moofFileOffset 1008, data offset 500, chunk at 1500. When the sum is not
					// positive, no chunk offset is added and doFileoffset is set on fragMfhd
					// instead.
					long chunkStart = fragMfhd.base_data_offset;
					
					if (dataOffset > 0 && chunkStart <= 0)
					{
						// no offset so assume it's within this moof
						chunkStart = atommoof.getMoofFileOffset() - 8;
					}
					
					if (chunkStart + dataOffset > 0)
						fragTrak.addChunkFileOffset(chunkStart + dataOffset);
					else
						fragMfhd.doFileoffset = true;
					
					rf.seek(atomDataStart);
					skipBytesLong(rf, trafSubAtom.getDataSize());
				}
				else if (trafSubAtom.isType(FileChunk.getChars(-51, "")))
				{
					// version and flags
					rf.read(buf, 0, 4);
					
					// Per-sample dependency bytes are collected by default. They are ignored only
					// when the movie atom exists, holds a track at position trakId - 1, and that
					// track is not the first video track.
					boolean foundSyncSamples = true;
					QTAtommoov moov = mediaContainer.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trak = moov.getTrak(fragMfhd.trakId - 1);
						if (trak != null)
						{
							if (!trak.equals(moov.getVideoTrack(0)))
								foundSyncSamples = false;
						}
					}

					if (foundSyncSamples)
					{
						// One byte per sample follows the 4-byte version/flags. The byte count is
						// bounded by the enclosing track-fragment data size before allocation.
						int byteCount = (int)trafSubAtom.getDataSize() - 4;
						if (byteCount < 0 || byteCount > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 5) + byteCount);
						byte[] sampleBytes = new byte[byteCount];
						rf.read(sampleBytes, 0, byteCount);

						for (int n = 0; n < byteCount; n++)
						{
							// Bits 4 to 5 of each byte equal to 2 mark sample n as sync. Unlike
							// the run branch, no trunSampleOffset is added, so the index is
							// relative to the fragment's start.
							int val = (sampleBytes[n] >> 4) & 3;
							
							if (val == 2)
								fragTrak.addSyncSample(fragMfhd.startSampleOffset + n);
						}
					}
					rf.seek(atomDataStart);
					skipBytesLong(rf, trafSubAtom.getDataSize());
				}
				else if (trafSubAtom.isType(Base64.copyValueOf("", 1275)))
				{
					// Extended-type child: a 16-byte identifier, a version byte and 3 flag bytes.
					// Only a match with UUID_FRAGBOX is interpreted; anything else is skipped by
					// the seek at the end of the branch.
					int count = 16;
					byte[] uuidBytes = new byte[count];
					rf.read(uuidBytes, 0, count);

					// version (8) and flags (24)
					rf.read(buf, 0, 1);	// version
					
					rf.read(buf, 0, 3);	// flags
					int flags = BufferUtils.byteArrayToInt(buf, 0, 3);

					if (Arrays.equals(UUID_FRAGBOX, uuidBytes))
					{
						PlayReadySampleIndex playReadyIndex = new PlayReadySampleIndex();
						playReadyIndex.setFlags(flags);
						
						// Flag bit 1 means algorithm id (3 bytes), IV size (1 byte) and a 16-byte
						// key ID are carried inline and marked local. Otherwise they are copied
						// from the track's PlayReadyTrackInfo when the stbl atom and that info
						// exist, and left unset when not.
						if ((flags & 0x01) == 0x01)
						{
							rf.read(buf, 0, 3);	// algorithm id
							int algID = BufferUtils.byteArrayToInt(buf, 0, 3);

							rf.read(buf, 0, 1);	// iv size
							int ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							rf.read(keyID, 0, keyID.length);
							
							playReadyIndex.setAlgorithmID(algID);
							playReadyIndex.setIvSize(ivSize);
							playReadyIndex.setKeyID(keyID);			        		
							playReadyIndex.setLocalKeyId(true);
						}
						else
						{
							// use algID, keyID and ivSize from stbl
							if (stblAtom != null)
							{
								PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null)
								{
									playReadyIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
									playReadyIndex.setIvSize(playReadyTrackInfo.getIvSize());
									playReadyIndex.setKeyID(playReadyTrackInfo.getKeyID());
								}
							}				        		
						}	
						
						// sample count
						rf.read(buf, 0, 4);
						
						// The per-sample entries are not read now. Their file position and byte
						// count are stored for later reading. Example: with data size 60 and no
						// inline key data, 16+4+4 bytes precede them, so remain is 36; with bit 1
						// set, 44 bytes precede them and remain is 16.
						long offset = rf.getFilePointer();
						int remain = (int)(trafSubAtom.getDataSize() - (offset - atomDataStart));
						
						playReadyIndex.setFilePos(offset);
						playReadyIndex.setSize(remain);
						
						// The index is attached to the track keyed by the fragment's first sample
						// number. The context's reference count rises only when it is attached,
						// which needs a track found by id.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(fragMfhd.startSampleOffset, playReadyIndex);
							parseContext.incIndexRefCount();
						}
					}
					
					rf.seek(atomDataStart);
					skipBytesLong(rf, trafSubAtom.getDataSize());
				}				
				else
				{
					skipBytesLong(rf, trafSubAtom.getDataSize());
				}

				// Same non-positive size guard as the other box loops; without it a zero-size
				// child would repeat forever.
				rdTotal += trafSubAtom.getSize();
				long trafSubAtomSize = trafSubAtom.getSize();
				if (trafSubAtomSize <= 0)
					throw new Exception(Base64.copyValueOf("", 5) + trafSubAtomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}
	
	/**
	 * Parses the movie box. Children of the track type go through parseAtomtrak, children of the
	 * user-data type go to parseAtomudta, and one extended-type child may carry protection header
	 * data. Unknown children are skipped by their data size. Track filtering by media kind comes
	 * from the parse context flags.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov rc = null;

		try
		{
			rc = new QTAtommoov(atom);

			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			while (rdTotal < atomSize)
			{
				QTAtom moovSubAtom = readAtomHeader(rf);
				if (moovSubAtom == null)
					break;

				long atomDataStart = rf.getFilePointer();
				
				if (moovSubAtom.isType(FileChunk.getChars(5, "")))
				{
					// parseAtomtrak already registered the track by id through putTrack, so a
					// track filtered out below can still be found with getTrackById. The ordered
					// list gets null in its place, which keeps later tracks at the list positions
					// that getTrak(trakId - 1) in parseAtomtraf relies on.
					QTAtomtrak trakAtom = parseAtomtrak(rf, rc, moovSubAtom, parseContext);
					if (trakAtom.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							rc.addTrak(trakAtom);
						else
							rc.addTrak(null);
					}
					else if (trakAtom.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							rc.addTrak(trakAtom);							
						else
							rc.addTrak(null);
					}
					else
						rc.addTrak(trakAtom);
				}
				else if (moovSubAtom.isType(Base64.copyValueOf("", 1749)))
				{
					rc.setUdtaAtom(parseAtomudta(rf, moovSubAtom, parseContext));
				}
				else if(moovSubAtom.isType(FileChunk.getChars(22, "")))
				{
					// Reads the 16-byte identifier and 4 bytes of version/flags. Only a match with
					// UUID_PROTECTIONBOX is decoded; the closing seek skips any other payload.
					int count = 16;
					byte[] uuidBytes = new byte[count];
					rf.read(uuidBytes, 0, uuidBytes.length);
					
					byte[] dataBuf = new byte[4];
					rf.read(dataBuf, 0, 4);

					if (Arrays.equals(uuidBytes, UUID_PROTECTIONBOX))
					{
						byte[] systemId = new byte[16];
						rf.read(systemId, 0, systemId.length);
	
						rf.read(dataBuf, 0, 4);
						// A 16-byte system id is followed by a 4-byte length and that many extra
						// bytes. The length must fit in what remains of this child, otherwise the
						// method throws. A length of zero or less leaves extraData null.
						int subTypeDataLen = BufferUtils.byteArrayToInt(dataBuf, 0, 4);

						byte[] extraData = null;
						if (subTypeDataLen > 0)
						{
							long remainingData = moovSubAtom.getDataSize() - (rf.getFilePointer() - atomDataStart);
							if (subTypeDataLen > remainingData)
								throw new Exception(Base64.copyValueOf("", 693) + subTypeDataLen);
							extraData = new byte[subTypeDataLen];
							rf.read(extraData, 0, subTypeDataLen);
						}

						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemId);
						playReadyInfo.setExtraData(extraData);
						rc.setPlayReadyInfo(playReadyInfo);		            		
					}			            
					rf.seek(atomDataStart);
					skipBytesLong(rf, moovSubAtom.getDataSize());
				}
				else
					skipBytesLong(rf, moovSubAtom.getDataSize());

				rdTotal += moovSubAtom.getSize();
				long moovSubAtomSize = moovSubAtom.getSize();
				if (moovSubAtomSize <= 0)
					throw new Exception(Base64.copyValueOf("", 693) + moovSubAtomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}

	/**
	 * Parses one track box by dispatching its children to parseAtommdia, parseAtomudta,
	 * parseAtomtkhd and parseAtomedts, and skipping the rest. When the header child is parsed, the
	 * track gets its id, the next sequential index from the parse context, and a registration in
	 * the movie atom's id map, before any filtering by media kind in parseAtommoov.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader rf, QTAtommoov atommoov, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak rc = null;

		try
		{
			rc = new QTAtomtrak(atom);

			byte[] buf = new byte[4];
			
			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			while (rdTotal < atomSize)
			{
				QTAtom trakSubAtom = readAtomHeader(rf);
				if (trakSubAtom == null)
					break;

				if (trakSubAtom.isType(Base64.copyValueOf("", -82)))
				{
					rc.setMdiaAtom(parseAtommdia(rf, trakSubAtom, parseContext));
				}
				else if(trakSubAtom.isType(FileChunk.getChars(4, "")))
				{
					rc.setUdtaAtom(parseAtomudta(rf, trakSubAtom, parseContext));
				}				
				else if (trakSubAtom.isType(Base64.copyValueOf("", 63)))
				{
					QTAtomtkhd tkhdAtom = parseAtomtkhd(rf, trakSubAtom, parseContext);
					rc.setTkhdAtom(tkhdAtom);
					
					int trackId = (int)tkhdAtom.getTrackId();
					rc.setTrackId(trackId);
					rc.setTrackIndex(parseContext.getAndIncTrackIndex());
					atommoov.putTrack(trackId, rc);
				}
				else if (trakSubAtom.isType(FileChunk.getChars(-73, "")))
				{
					parseAtomedts(rf, trakSubAtom, rc, parseContext);
				}
				else
				{
					skipBytesLong(rf, trakSubAtom.getDataSize());
				}

				rdTotal += trakSubAtom.getSize();
				long trakSubAtomSize = trakSubAtom.getSize();
				if (trakSubAtomSize <= 0)
					throw new Exception(FileChunk.getChars(1377, "") + trakSubAtomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}

	/**
	 * Parses an edit box and adds one QTEditListEntry per entry of its list child to the track.
	 * Entries are read as three 4-byte fields (duration, media time, rate) whatever the version
	 * byte says. The rate is 16.16 fixed point, so 0x00010000 becomes 1.0. The finally block
	 * restores the position to the end of the box even when parsing throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader rf, QTAtom atom, QTAtomtrak trackAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomedts rc = null;
		
		long atomdp = rf.getFilePointer();

		try
		{
			rc = new QTAtomedts(atom);

			byte[] buf = new byte[4];
			
			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			while (rdTotal < atomSize)
			{
				QTAtom edtsSubAtom = readAtomHeader(rf);
				if (edtsSubAtom == null)
					break;

				if (edtsSubAtom.isType(Base64.copyValueOf("", -30)))
				{
					rf.read(buf, 0, 1);	// version
					@SuppressWarnings("unused")
					int version = buf[0] & 0x000000ff;

					rf.read(buf, 0, 3);	// flags
					@SuppressWarnings("unused")
					int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
					
					rf.read(buf, 0, 4);	// entrycount
					int entryCount = BufferUtils.byteArrayToInt(buf, 0, 4);
					
					for (int i = 0; i < entryCount; i++)
					{
						QTEditListEntry editListEntry = new QTEditListEntry();
						
						rf.read(buf, 0, 4);	// segmentDuration
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						rf.read(buf, 0, 4);	// mediaTime
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(buf, 0, 4);

						rf.read(buf, 0, 4);	// mediaRate
						long mediaRate = BufferUtils.byteArrayToInt(buf, 0, 4);
						editListEntry.mediaRate = (double) mediaRate / 65536.0D;
						trackAtom.addEditListEntry(editListEntry);
					}
				}
				else
					skipBytesLong(rf, edtsSubAtom.getDataSize());						

				rdTotal += edtsSubAtom.getSize();
				long size = edtsSubAtom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.getChars(5, "") + size);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			rf.seek(atomdp);
			skipBytesLong(rf, atom.getDataSize());
		}

		return rc;
	}


	/**
	 * Reads a track header. The loop body runs once because of the break. Version above 0 selects
	 * 8-byte creation time, modification time and duration fields; otherwise they are 4 bytes.
	 * Width and height are 16.16 fixed point, and the shift keeps the integer part, so 0x01400000
	 * becomes 320. The finally block always leaves the reader at the end of the box.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd rc = null;

		long atomdp = rf.getFilePointer();

		try
		{
			rc = new QTAtomtkhd(atom);

			byte[] buf = new byte[4];
			byte[] buf8 = new byte[8];
			
			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			while (rdTotal < atomSize)
			{
				rf.read(buf, 0, 1);	// version
				int version = buf[0] & 0x000000ff;

				rf.read(buf, 0, 3);	// flags
				int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
				rc.setFlags(flags);

				if (version > 0)
				{
					rf.read(buf8, 0, 8);	// creationTime;
					long val = BufferUtils.byteArrayToLong(buf8, 0, 8);
					rc.setCreationTime(val);

					rf.read(buf8, 0, 8);	//modification time
					val = BufferUtils.byteArrayToLong(buf8, 0, 8);
					rc.setModificationTime(val);

					rf.read(buf, 0, 4);	// trackID
					long trackId = BufferUtils.byteArrayToLong(buf, 0, 4);
					rc.setTrackId(trackId);

					// Skips the 4 reserved bytes between the track id and the duration.
					rf.seek(rf.getFilePointer() + 4);	// reserved
									
					rf.read(buf8, 0, 8);	// duration 
					long duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
					rc.setDuration(duration);
				}				
				else
				{
					rf.read(buf, 0, 4);	// creationTime;
					long val4 = BufferUtils.byteArrayToLong(buf, 0, 4);
					rc.setCreationTime(val4);

					rf.read(buf, 0, 4);	// modificationTime
					val4 = BufferUtils.byteArrayToLong(buf, 0, 4);
					rc.setModificationTime(val4);
					
					rf.read(buf, 0, 4);	// trackID
					long trackId = BufferUtils.byteArrayToLong(buf, 0, 4);
					rc.setTrackId(trackId);

					rf.seek(rf.getFilePointer() + 4);	// reserved
									
					rf.read(buf, 0, 4);	// duration
					long dlong = BufferUtils.byteArrayToLong(buf, 0, 4);
					rc.setDuration(dlong);
				}
				
				// Skips 8 reserved bytes before layer, alternate group and volume; after volume, 2
				// reserved bytes and a 36-byte matrix are skipped.
				rf.seek(rf.getFilePointer() + 8);	// reserved		    	        
				
				rf.read(buf, 0, 2);	// layer
				int layer = BufferUtils.byteArrayToInt(buf, 0, 2);
				rc.setLayer(layer);

				rf.read(buf, 0, 2);	// alternate group
				int alternateGroup = BufferUtils.byteArrayToInt(buf, 0, 2);
				rc.setAlternateGroup(alternateGroup);
				
				rf.read(buf, 0, 2);	// volume
				int volume = BufferUtils.byteArrayToInt(buf, 0, 2);
				rc.setVolume(volume);

				rf.seek(rf.getFilePointer() + 2);	// reserved
				rf.seek(rf.getFilePointer() + 36);	// matrix
				
				rf.read(buf, 0, 4);	// track width
				long width = BufferUtils.byteArrayToLong(buf, 0, 4);
				width = width >> 16;
				rc.setTrackWidth(width);
				
				rf.read(buf, 0, 4);	// track height
				long height = BufferUtils.byteArrayToLong(buf, 0, 4);
				height = height >> 16;
				rc.setTrackHeight(height);
				
				break;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			rf.seek(atomdp);
			skipBytesLong(rf, atom.getDataSize());
		}

		return rc;
	}

	/**
	 * Parses a media box. The first handled child supplies timescale, duration and language, the
	 * second supplies the handler subtype, and the third is passed to parseAtomminf. Each
	 * fixed-layout child is left by seeking to its data start and skipping its declared size.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia rc = null;
		
		try
		{
			rc = new QTAtommdia(atom);

			byte[] buf = new byte[4];
			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			while (rdTotal < atomSize)
			{
				QTAtom mdiaSubAtom = readAtomHeader(rf);
				if (mdiaSubAtom == null)
					break;

				if (mdiaSubAtom.isType(Base64.copyValueOf("", 42)))
				{
					long atomdp = rf.getFilePointer();					
					rf.read(buf, 0, 1);	// version
					int version = buf[0] & 0x000000ff;
					rf.seek(rf.getFilePointer() + 3);	// flags

					// Version 1 uses 8-byte creation and modification times and an 8-byte
					// duration; any other version uses 4 bytes for each. The timescale is 4 bytes
					// in both layouts.
					if (version == 1)
						rf.seek(rf.getFilePointer() + 16);	// create and mod timestamps
					else
						rf.seek(rf.getFilePointer() + 8);	// create and mod timestamps

					rf.read(buf, 0, 4);	// timescale
					long timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
					long duration = 0;
					if (version == 1)
					{
						byte[] buf8 = new byte[8];
						rf.read(buf8, 0, 8); // duration
						duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
					}
					else
					{
						rf.read(buf, 0, 4); // duration
						duration = BufferUtils.byteArrayToLong(buf, 0, 4);
					}
					rc.setTimescale(timeScale);
					rc.setDuration(duration);
					  
					rf.read(buf, 0, 2); // language
					int language = BufferUtils.byteArrayToInt(buf, 0, 2);
					rc.setLanguage(language);
					
					rf.seek(atomdp);
					skipBytesLong(rf, mdiaSubAtom.getDataSize());
				}
				else if (mdiaSubAtom.isType(Base64.copyValueOf("", 4)))
				{
					long atomdp = rf.getFilePointer();

					// skip version/flags and pre_defined
					rf.seek(rf.getFilePointer() + 8);
					rf.read(buf, 0, 4);
					rc.setSubType(new String(buf, FileChunk.getChars(6, "")));

					rf.seek(atomdp);
					skipBytesLong(rf, mdiaSubAtom.getDataSize());
				}
				else if (mdiaSubAtom.isType(FileChunk.getChars(495, "")))
				{
					QTAtomminf minfAtom = parseAtomminf(rf, mdiaSubAtom, parseContext);
					rc.setMinfAtom(minfAtom);
				}
				else
				{
					skipBytesLong(rf, mdiaSubAtom.getDataSize());
				}

				rdTotal += mdiaSubAtom.getSize();
				long mdiaSubAtomSize = mdiaSubAtom.getSize();
				if (mdiaSubAtomSize <= 0)
					throw new Exception(FileChunk.getChars(4, "") + mdiaSubAtomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}

	/**
	 * Parses a media information box in two passes over the same children. The first pass sets
	 * minfType from whichever recognised media-header child is present (a later match overrides an
	 * earlier one). The second pass, after rewinding to atomdp, parses the stbl child with that
	 * type. Running the passes in this order lets the stbl child be decoded correctly even when it
	 * comes before the media-header child.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader rf, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf rc = null;

		try
		{
			rc = new QTAtomminf(atom);
			
			long atomdp = rf.getFilePointer();
			long rdTotal = 0;
			long atomSize = atom.getDataSize();

			// first pass determines the media type
			while (rdTotal < atomSize)
			{
				QTAtom minfSubAtom = readAtomHeader(rf);

				if (minfSubAtom.isType(Base64.copyValueOf("", 4)))
				{
					rc.setMinfType(Base64.copyValueOf("", 123));
				}
				else if (minfSubAtom.isType(Base64.copyValueOf("", -15)))
				{
					rc.setMinfType(FileChunk.getChars(106, ""));
				}
				else if (minfSubAtom.isType(Base64.copyValueOf("", -59)))
				{
					rc.setMinfType(Base64.copyValueOf("", 181));
				}
				else if (minfSubAtom.isType(FileChunk.getChars(4, "")))
				{
					rc.setMinfType(FileChunk.getChars(1071, ""));
				}
				else if (minfSubAtom.isType(Base64.copyValueOf("", 765)))
				{
					rc.setMinfType(FileChunk.getChars(5, ""));
				}
				skipBytesLong(rf, minfSubAtom.getDataSize());

				rdTotal += minfSubAtom.getSize();
				long minfSubAtomSize = minfSubAtom.getSize();
				if (minfSubAtomSize <= 0)
					throw new Exception(Base64.copyValueOf("", 627) + minfSubAtomSize);
			}
			rf.seek(atomdp);

			// Second pass: only the child passed to parseAtomstbl is parsed, and everything else
			// is skipped by its data size.
			rdTotal = 0;
			while (rdTotal < atomSize)
			{
				QTAtom minfSubAtom = readAtomHeader(rf);
				if (minfSubAtom == null)
					break;

				if (minfSubAtom.isType(Base64.copyValueOf("", -63)))
				{
					QTAtomstbl stblAtom = parseAtomstbl(rf, minfSubAtom, rc.getMinfType(), parseContext);
					rc.setStblAtom(stblAtom);
				}
				else
					skipBytesLong(rf, minfSubAtom.getDataSize());

				rdTotal += minfSubAtom.getSize();
				long minfSubAtomSize = minfSubAtom.getSize();
				if (minfSubAtomSize <= 0)
					throw new Exception(FileChunk.getChars(325, "") + minfSubAtomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}

	/**
	 * Parses a sample table box into the stbl atom's tables. Each table is either read whole into
	 * a direct buffer or, when the context has an index reader and the table is larger than the
	 * context's buffer size, wrapped in a buffered table that reads on demand from that reader.
	 * The buffered table starts at the first entry's file position, and every buffered table adds
	 * one to the context's index reference count. Entry counts times record sizes are checked
	 * against the stbl data size, so a product that overflows to a negative value is rejected.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader rf, QTAtom atom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl rc = null;

		try
		{
			rc = new QTAtomstbl(atom);
			
			byte[] buf = new byte[4];
			byte[] buf8 = new byte[8];

			long atomDataSize = atom.getDataSize();
			long rdTotal = 0;
			while (rdTotal < atomDataSize)
			{
				QTAtom stblSubAtom = readAtomHeader(rf);
				if (stblSubAtom == null)
					break;
				
				if (stblSubAtom.isType(FileChunk.getChars(1247, "")))
				{
					long atomdp = rf.getFilePointer();
					rf.seek(rf.getFilePointer() + 4);	// version and flags
					rf.read(buf, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(buf);	
					if (numEntries > 0)
					{
						// sttsData entries are 8 bytes holding two 4-byte ints. Example: 1000
						// entries is 8000 bytes; with an index reader and a buffer size of 4096 it
						// is buffered, otherwise read directly.
						int recordSize = 8;
						int totalSize = numEntries * recordSize;
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 66) + stblSubAtom + FileChunk.getChars(143, "") + totalSize + "" + atom.getDataSize());
							
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();
						
						IFastIntBuffer sttsData = null;
						if (indexFilePtr == null || totalSize <= bufferSize)
						{
							sttsData = new FastIntDirect();
							sttsData.setName(minfType + FileChunk.getChars(63, ""));
							sttsData.setEntrySize(recordSize);
							sttsData.setDataSize(recordSize / 2);
							byte[] byteBuffer = new byte[totalSize];
							rf.read(byteBuffer, 0, byteBuffer.length);
							sttsData.setData(byteBuffer);
						}
						else
						{
							FastIntBuffer sttsInd = new FastIntBuffer();
							sttsInd.setName(minfType + FileChunk.getChars(6, ""));
							sttsInd.setEntrySize(recordSize);
							sttsInd.setDataSize(recordSize / 2);
							sttsInd.setBufferSize(bufferSize);
							sttsInd.setRandomAccessReader(indexFilePtr);
							sttsInd.setRandomAccessReaderStartPos(rf.getFilePointer());
							sttsInd.setTotalSize(totalSize);
							sttsInd.allocateBuffer();
							parseContext.incIndexRefCount();
							sttsData = sttsInd;
						}
						rc.setTimeToSample(sttsData);
					}
					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(Base64.copyValueOf("", 4)))
				{
					long atomdp = rf.getFilePointer();
					rf.seek(rf.getFilePointer() + 4);	// version and flags
					rf.read(buf, 0, 4);					
					int numEntries = BufferUtils.byteArrayToInt(buf);
					// A zero entry count is replaced by one derived from the payload: (dataSize -
					// 8) / 4, so 48 data bytes give 10 entries of 4 bytes. The buffered variant of
					// this table also calls generateIndex.
					if (numEntries == 0)
						numEntries = (int) ((stblSubAtom.getDataSize() - 8) / 4);
					if (numEntries > 0)
					{
						int recordSize = 4;
						int totalSize = numEntries * recordSize;

						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", -5) + stblSubAtom + Base64.copyValueOf("", 825) + totalSize + "" + atom.getDataSize());
							
						IFastLongBuffer syncData = null;
						if (indexFilePtr == null || totalSize <= bufferSize)
						{
							syncData = new FastLongDirect();
							syncData.setName(minfType + Base64.copyValueOf("", -52));
							syncData.setEntrySize(recordSize);
							syncData.setDataSize(recordSize);	
							byte[] byteBuffer = new byte[totalSize];
							rf.read(byteBuffer, 0, byteBuffer.length);
							syncData.setData(byteBuffer);
						}
						else
						{
							FastLongBuffer syncInd = new FastLongBuffer();
							syncInd.setName(minfType + FileChunk.getChars(32, ""));
							syncInd.setEntrySize(recordSize);
							syncInd.setDataSize(recordSize);
							syncInd.setBufferSize(bufferSize);
							syncInd.setRandomAccessReader(indexFilePtr);
							syncInd.setRandomAccessReaderStartPos(rf.getFilePointer());
							syncInd.setTotalSize(totalSize);
							syncInd.allocateBuffer();
							syncInd.generateIndex();								
							parseContext.incIndexRefCount();
							syncData = syncInd;
						}						
						rc.setSyncSamples(syncData);
					}
					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(FileChunk.getChars(95, "")))
				{
					long atomdp = rf.getFilePointer();
					rf.seek(rf.getFilePointer() + 4);	// version and flags
					rf.read(buf, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(buf);			
					if (numEntries > 0)
					{
						// sample-to-chunk entries are 12 bytes holding three 4-byte ints.
						int recordSize = 12;
						int totalSize = numEntries * recordSize;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 539) + stblSubAtom + Base64.copyValueOf("", 88) + totalSize + "" + atom.getDataSize());
							
						IFastIntBuffer stscData = null;
						if (indexFilePtr == null || totalSize <= bufferSize)
						{
							stscData = new FastIntDirect();
							stscData.setName(minfType + FileChunk.getChars(189, ""));
							stscData.setEntrySize(recordSize);
							stscData.setDataSize(recordSize / 3);
							byte[] byteBuffer = new byte[totalSize];
							rf.read(byteBuffer, 0, byteBuffer.length);
							stscData.setData(byteBuffer);
						}
						else
						{
							FastIntBuffer stscInd = new FastIntBuffer();
							stscInd.setName(minfType + FileChunk.getChars(112, ""));
							stscInd.setEntrySize(recordSize);
							stscInd.setDataSize(recordSize / 3);
							stscInd.setBufferSize(bufferSize);
							stscInd.setRandomAccessReader(indexFilePtr);
							stscInd.setRandomAccessReaderStartPos(rf.getFilePointer());
							stscInd.setTotalSize(totalSize);
							stscInd.allocateBuffer();
							parseContext.incIndexRefCount();
							stscData = stscInd;
						}						
						rc.setSampleToChunk(stscData);
					}
					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(Base64.copyValueOf("", 2961)) || stblSubAtom.isType(Base64.copyValueOf("", 5)))
				{
					long atomdp = rf.getFilePointer();

					rf.seek(rf.getFilePointer() + 4);	// version and flags
					
					rf.read(buf, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(buf);

					// Two box types share this branch, and one of them selects 8-byte chunk
					// offsets instead of 4-byte ones. Both are stored as long buffers with
					// matching entry and data size.
					boolean is64bit = stblSubAtom.isType(FileChunk.getChars(4, ""));
					int recordSize = 4;
					if (is64bit)
						recordSize = 8;
					
					if (numEntries > 0)
					{
						int totalSize = numEntries * recordSize;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 33) + stblSubAtom + FileChunk.getChars(118, "") + totalSize + "" + atom.getDataSize());
							
						IFastLongBuffer stcoData = null;
						if (indexFilePtr == null || totalSize <= bufferSize)
						{
							stcoData = new FastLongDirect();
							stcoData.setName(minfType + FileChunk.getChars(6, ""));
							stcoData.setEntrySize(recordSize);
							stcoData.setDataSize(recordSize);
							byte[] byteBuffer = new byte[totalSize];
							rf.read(byteBuffer, 0, byteBuffer.length);
							stcoData.setData(byteBuffer);							
						}
						else
						{
							FastLongBuffer stcoInd = new FastLongBuffer();
							stcoInd.setName(minfType + FileChunk.getChars(39, ""));									
							stcoInd.setEntrySize(recordSize);
							stcoInd.setDataSize(recordSize);
							stcoInd.setBufferSize(bufferSize);
							stcoInd.setRandomAccessReader(indexFilePtr);
							stcoInd.setRandomAccessReaderStartPos(rf.getFilePointer());
							stcoInd.setTotalSize(totalSize);
							stcoInd.allocateBuffer();
							parseContext.incIndexRefCount();
							stcoData = stcoInd;									
						}
						
						rc.setChunkOffsets(stcoData);
					}
					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(FileChunk.getChars(1037, "")))
				{
					long atomdp = rf.getFilePointer();
					rf.seek(rf.getFilePointer() + 4);	// version and flags

					rf.read(buf, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(buf);
					// A nonzero common size means every sample has that size and no per-sample
					// table follows. Only a zero common size makes the method read an entry count
					// and a 4-byte-per-sample table.
					if (sampleSize != 0)
					{
						rc.setSampleSize(sampleSize);		
					}
					else
					{
						rf.read(buf, 0, 4);
						int numEntries = BufferUtils.byteArrayToInt(buf);
						
						int recordSize = 4;
						int totalSize = numEntries * recordSize;

						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 4) + stblSubAtom + Base64.copyValueOf("", 99) + totalSize + "" + atom.getDataSize());
							
						if (numEntries > 0)
						{							
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int bufferSize = parseContext.getIndexBufferSize();

							IFastIntBuffer stsz = null;
							if (indexFilePtr == null || totalSize <= bufferSize)
							{
								stsz = new FastIntDirect();
								stsz.setName(minfType + FileChunk.getChars(2709, ""));
								stsz.setEntrySize(recordSize);
								stsz.setDataSize(recordSize);
								byte[] byteBuffer = new byte[totalSize];
								rf.read(byteBuffer, 0, byteBuffer.length);
								stsz.setData(byteBuffer);								
							}
							else
							{
								FastIntBuffer stszInd = new FastIntBuffer();
								stszInd.setName(minfType + Base64.copyValueOf("", 4));
								stszInd.setEntrySize(recordSize);
								stszInd.setDataSize(recordSize);
								stszInd.setBufferSize(bufferSize);
								stszInd.setRandomAccessReader(indexFilePtr);
								stszInd.setRandomAccessReaderStartPos(rf.getFilePointer());
								stszInd.setTotalSize(totalSize);
								stszInd.allocateBuffer();
								parseContext.incIndexRefCount();
								stsz = stszInd;								
							}
							rc.setSampleSizes(stsz);
						}
					}				
					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());					
				}
				else if (stblSubAtom.isType(Base64.copyValueOf("", 2365)))
				{
					// Each description record starts with a 4-byte size and a 4-byte type, and its
					// type is recorded through addDataType. tempPtr marks the first byte after
					// those 8, and the closing seek goes to tempPtr + recordSize - 8, so a record
					// is left by its declared size however much of it was parsed.
					long atomdp = rf.getFilePointer();
					rf.seek(rf.getFilePointer() + 4);	// version and flags

					rf.read(buf, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(buf);
					
					for (int i = 0; i < numEntries; i++)
					{
						int totalRead = 0;
						rf.read(buf, 0, 4);
						totalRead += 4;
						int recordSize = BufferUtils.byteArrayToInt(buf);
						rf.read(buf, 0, 4);
						totalRead += 4;
						String recordType = new String(buf, Base64.copyValueOf("", 2065));

						rc.addDataType(recordType);

						long tempPtr = rf.getFilePointer();
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						// Text-description records fill a QTTX3GData with fixed fields (reserved
						// values, reference index, display flags, justification, colours, text
						// box, style record) and then an optional font table.
						if (recordType.equals(FileChunk.getChars(227, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();

							rf.read(buf, 0, 4);
							totalRead += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(buf, 0, 4);

							rf.read(buf, 0, 2);
							totalRead += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(buf, 0, 2);

							rf.read(buf, 0, 2);
							totalRead += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rf.read(buf, 0, 4);
							totalRead += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(buf, 0, 4);

							rf.read(buf, 0, 1);
							totalRead += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(buf, 0, 1);

							rf.read(buf, 0, 1);
							totalRead += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(buf, 0, 1);
							
							rf.read(buf, 0, 4);
							totalRead += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(buf, 0, 4);
							
							for (int ii = 0; ii < tx3gData.textBox.length; ii++)
							{
								rf.read(buf, 0, 2);
								totalRead += 2;
								tx3gData.textBox[ii] = BufferUtils.byteArrayToInt(buf, 0, 2);
							}
							rf.read(buf, 0, 2);
							totalRead += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 2);
							totalRead += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 2);
							totalRead += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 1);
							totalRead += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(buf, 0, 1);
							rf.read(buf, 0, 1);
							totalRead += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(buf, 0, 1);
							rf.read(buf, 0, 4);
							totalRead += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(buf, 0, 4);
														
							// font table
							if (recordSize - totalRead >= 8)
							{
								rf.read(buf, 0, 4);
								totalRead += 4;
								@SuppressWarnings("unused")
								int ftabSize = BufferUtils.byteArrayToInt(buf);
								rf.read(buf, 0, 4);
								totalRead += 4;
								@SuppressWarnings("unused")
								String ftab = new String(buf, FileChunk.getChars(2183, ""));
	
								rf.read(buf, 0, 2);
								totalRead += 2;
								int fontCount = BufferUtils.byteArrayToInt(buf, 0, 2);
								for (int ii = 0; ii < fontCount; ii++)
								{
									try
									{
										QTTX3GFont fontData = new QTTX3GFont();
										
										rf.read(buf, 0, 2);
										totalRead += 2;
										fontData.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);
										
										rf.read(buf, 0, 1);
										totalRead += 1;
										int fontNameLen = BufferUtils.byteArrayToInt(buf, 0, 1);
										
										byte[] fontNameBuf = new byte[fontNameLen];
										rf.read(fontNameBuf, 0, fontNameLen);
										fontData.fontName = new String(fontNameBuf, FileChunk.getChars(45, ""));
	
										tx3gData.fonts.put(new Integer(fontData.fontId), fontData);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.getChars(6, "") + parseContext.getClientId() + Base64.copyValueOf("", 885) + e.toString());
									}
								}
							}
							rc.setTX3GData(tx3gData);
						}
						
						// For video media the fixed fields, counted from the record start, total
						// 86 bytes: 8 header, 24 skipped, 4 frame size, 8 resolution, 4 reserved,
						// 2 frame count, 32 name and 4 more. Child boxes are parsed only while
						// recordSize - totalRead is at least 8. Display size starts equal to frame
						// size and may be overridden by the decoded configuration.
						if (minfType.equals(FileChunk.getChars(172, "")))
						{
							rf.seek(rf.getFilePointer() + 24);	// reserved, data reference index and pre-defined fields
							totalRead += 24;
	
							rf.read(buf, 0, 2);
							totalRead += 2;
							
							int frameWidth = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 2);
							totalRead += 2;						    
							int frameHeight = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rf.read(buf, 0, 4);
							totalRead += 4;
							int horizontalResolution = BufferUtils.byteArrayToInt(buf, 0, 4);
							// Resolutions are 16.16 fixed point; the shift keeps the integer part,
							// so 0x00480000 becomes 72.
							horizontalResolution = horizontalResolution >> 16;
							
							rf.read(buf, 0, 4);
							totalRead += 4;
							int verticalResolution = BufferUtils.byteArrayToInt(buf, 0, 4);
							verticalResolution = verticalResolution >> 16;
							
							rf.seek(rf.getFilePointer() + 4); // reserved
							totalRead += 4;
							
							rf.read(buf, 0, 2);	// frame count
							totalRead += 2;
							int framesPerSample = BufferUtils.byteArrayToInt(buf, 0, 2);						    
							
							rc.setFrameWidth(frameWidth);
							rc.setFrameHeight(frameHeight);
							rc.setDisplayWidth(frameWidth);
							rc.setDisplayHeight(frameHeight);
							rc.setHorizontalResolution(horizontalResolution);
							rc.setVerticalResolution(verticalResolution);
							rc.setFramesPerSample(framesPerSample);
							
							rf.seek(rf.getFilePointer() + 32);	// compressor name (32 bytes)
							totalRead += 32;

							rf.seek(rf.getFilePointer() + 4);	// depth and pre-defined
							totalRead += 4;
		
							// parse additional videotrack atoms
							int ii = 0;
							while (recordSize - totalRead >= 8)
							{
								rf.read(buf, 0, 4);
								totalRead += 4;
								int atomSize = BufferUtils.byteArrayToInt(buf);
								rf.read(buf, 0, 4);
								totalRead += 4;
								String atomType = new String(buf, FileChunk.getChars(5, ""));
		
								long atomSEEK = rf.getFilePointer();
		
								// ii counts child boxes in this record and triggers a single
								// warning at the 100th. Parsing continues after the warning.
								ii++;
								if (ii == 100)
								{									
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 45) + rf.getPath() + Base64.copyValueOf("", 935) + atomType + "" + ii + FileChunk.getChars(-75, "") + minfType);
								}
	
								if (atomType.equals(FileChunk.getChars(3, "")))
								{
									long tmpPtr = rf.getFilePointer();
									
									if (atomSize < 0 || atomSize > atom.getDataSize())
										throw new Exception(Base64.copyValueOf("", 90) + atomType + Base64.copyValueOf("", 5) + atomSize + "" + atom.getDataSize());
									// The whole config payload is kept, and then the reader
									// re-seeks to payload byte 1 to pick out the profile,
									// profile-compatibility and level bytes.
									byte[] avccBytes = new byte[atomSize - 8];									
									rf.read(avccBytes, 0, atomSize - 8);
		
									rf.seek(tmpPtr + 1);
									rf.read(buf, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(buf, 0, 1);
									rf.read(buf, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(buf, 0, 1);
									rf.read(buf, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(buf, 0, 1);
			
									avccData = new AVCCData();
									avccData.setAvccBytes(avccBytes);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
	
									try
									{
										if (avccBytes != null)
										{
											// A frame rate and display size from the decoded
											// configuration replace the values set earlier only
											// when they are positive. Any decoding exception is
											// ignored, so a bad config still leaves the raw bytes
											// stored.
											H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avccBytes, 0);
											if (configInfo != null)
											{
												if (configInfo.frameRate > 0)
													rc.setFrameRate(configInfo.frameRate);
												if (configInfo.displayWidth > 0 && configInfo.displayHeight > 0)
												{
													rc.setDisplayWidth(configInfo.displayWidth);
													rc.setDisplayHeight(configInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception avce)
									{										
									}
								}
								else if (atomType.equals(FileChunk.getChars(897, "")))
								{
									// The protection child is handed to parseAtomsinf as a
									// synthesized atom whose header starts 8 bytes back with an
									// 8-byte header length, matching the header just read by hand.
									long sinfOfd = rf.getFilePointer() - 8;
									QTAtom sinfAtom = new QTAtom(atomType, sinfOfd, atomSize, 8);									
									QTAtomsinf sinf = parseAtomsinf(rf, sinfAtom, minfType, parseContext);
									rc.setSinfAtom(sinf);
								}

								// Each child is left at its payload start plus atomSize - 8,
								// whatever the sub-parser consumed. A size of 8 or less would not
								// advance, so the loop warns and stops.
								rf.seek(atomSEEK + (atomSize - 8));
								totalRead += (atomSize - 8);
								
								if (atomSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 285) + rf.getPath() + Base64.copyValueOf("", -13) + minfType + "" + atomType);
									break;
								}
							}
						}
						else if (minfType.equals(FileChunk.getChars(2451, "")))
						{
							// Audio fixed fields: 8 skipped bytes, a 2-byte version, 6 skipped
							// bytes, then channels, bits per sample, compression id, packet size
							// and a 4-byte sample rate. That is 36 bytes from the record start for
							// version 0, 52 for version 1 (16 more) and 72 for version 2 (36
							// more).
							rf.seek(rf.getFilePointer() + 8);
							totalRead += 8;
							rf.read(buf, 0, 2);
							totalRead += 2;
							int version = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.seek(rf.getFilePointer() + 6);
							totalRead += 6;
							
							rf.read(buf, 0, 2);
							totalRead += 2;
							int channels = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 2);
							totalRead += 2;
							@SuppressWarnings("unused")
							int bitsPerSample = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 2);
							totalRead += 2;
							@SuppressWarnings("unused")
							int compressionId = BufferUtils.byteArrayToInt(buf, 0, 2);
							rf.read(buf, 0, 2);
							totalRead += 2;
							@SuppressWarnings("unused")
							int packetSize = BufferUtils.byteArrayToInt(buf, 0, 2);

							rf.read(buf, 0, 4);	// sample rate
							totalRead += 4;
							int sampleRate = BufferUtils.byteArrayToInt(buf, 0, 4);
	
							if (version == 1)
							{
								rf.seek(rf.getFilePointer() + 16);
								totalRead += 16;
							}
							else if (version == 2)
							{
								// The version-2 extension is 36 bytes: 4 skipped, an 8-byte double
								// sample rate, and a 4-byte channel count that replaces the
								// earlier one. The last seek skips the 20 bytes not yet read.
								int versionSize = 36;	// size of the version 2 extension
								int versionRead = 0;
								
								rf.seek(rf.getFilePointer() + 4);
								versionRead += 4;
								totalRead += 4;
								
								rf.read(buf8, 0, 8);
								versionRead += 8;
								totalRead += 8;
								
								@SuppressWarnings("unused")
								double sampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf8, 0, 8));
								
								rf.read(buf, 0, 4);
								versionRead += 4;
								totalRead += 4;
								channels = BufferUtils.byteArrayToInt(buf, 0, 4);
								
								rf.seek(rf.getFilePointer() + versionSize - versionRead);
								totalRead += versionSize - versionRead;
							}
							
							rc.setAudioChannels(channels);
							rc.setSampleRate(sampleRate);
	
							// parse additional audiotrack atoms
							int ii = 0;	// infinite loop detection
							while (recordSize - totalRead >= 8)
							{
								rf.read(buf, 0, 4);
								int atomSize = BufferUtils.byteArrayToInt(buf);
								totalRead += 4;
								rf.read(buf, 0, 4);
								totalRead += 4;
								String atomType = new String(buf, FileChunk.getChars(765, ""));
	
								long atomSEEK = rf.getFilePointer();
								ii++;
								if (ii == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(1113, "") + rf.getPath() + FileChunk.getChars(209, "") + atomType + "" + ii + Base64.copyValueOf("", 3) + minfType);
		
								// One child type is parsed directly by MP4Utils.parseESDS. Another
								// is a container whose own children are scanned for the type
								// handed to parseESDS, each nested child left by its declared
								// size. A third is passed to parseAtomsinf like in the video
								// branch.
								if (atomType.equals(Base64.copyValueOf("", 194)))
								{
									esdsData = MP4Utils.parseESDS(rf);							
								}
								else if (atomType.equals(Base64.copyValueOf("", 3)))
								{
									int atomRead = 0;
									while (atomSize - atomRead >= 8)
									{
										rf.read(buf, 0, 4);
										atomRead += 4;
										int esdsSize = BufferUtils.byteArrayToInt(buf);
										rf.read(buf, 0, 4);
										atomRead += 4;
										String esdsType = new String(buf, Base64.copyValueOf("", 120));
										
										long subatomSeek = rf.getFilePointer();
										
										if (esdsType.equals(FileChunk.getChars(101, "")))
										{
											esdsData = MP4Utils.parseESDS(rf);										
										}
										
										rf.seek(subatomSeek + (esdsSize - 8));
										atomRead += esdsSize - 8;
										
										if (esdsSize - 8 <= 0)
											break;
									}									
								}
								else if(atomType.equals(Base64.copyValueOf("", 91)))
								{
									long sinfOfd = rf.getFilePointer() - 8;
									QTAtom sinfAtom = new QTAtom(atomType, sinfOfd, atomSize, 8);
									QTAtomsinf sinf = parseAtomsinf(rf, sinfAtom, minfType, parseContext);
									rc.setSinfAtom(sinf);
								}
								
								rf.seek(atomSEEK + (atomSize - 8));
								totalRead += (atomSize - 8);
								
								if (atomSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 142) + rf.getPath() + Base64.copyValueOf("", -28) + minfType + "" + atomType);
									break;
								}
							}
						}
	
						// Config data is added for every description record when minfType matches,
						// null if no config child was found, so there is one entry per record.
						if (minfType.equals(FileChunk.getChars(194, "")))
							rc.addAVCCData(avccData);
						
						if (minfType.equals(FileChunk.getChars(799, "")))
							rc.addESDSData(esdsData);						
		
						rf.seek(tempPtr + recordSize - 8);
						
						// A record size of 8 or less cannot hold a body and would leave the reader
						// in place, so the description loop warns and stops.
						if (recordSize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 287) + rf.getPath() + Base64.copyValueOf("", -114));
							break;
						}
					}								

					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());					
				}
				else if (stblSubAtom.isType(Base64.copyValueOf("", 134)))
				{
					long atomdp = rf.getFilePointer();
					// The 8 skipped bytes are version/flags and the entry count. The count comes
					// instead from the payload length, dataSize - 8, read as 8-byte entries with
					// 4-byte values. This table always goes into a direct buffer and never uses
					// the index reader.
					rf.seek(atomdp + 8);	// version, flags and entry count
					
					int byteCount = (int) stblSubAtom.getDataSize() - 8;

					if (byteCount < 0 || byteCount > atom.getDataSize())
						throw new Exception(Base64.copyValueOf("", 2451) + stblSubAtom + Base64.copyValueOf("", 5) + byteCount + "" + atom.getDataSize());
						
					byte[] byteBuffer = new byte[byteCount];
					rf.read(byteBuffer, 0, byteBuffer.length);	
					IFastIntBuffer cttsData = new FastIntDirect();
					cttsData.setData(byteBuffer);
					cttsData.setEntrySize(8);
					cttsData.setDataSize(4);
					
					rc.setCttsValues(cttsData);
					
					rf.seek(atomdp);
					skipBytesLong(rf, stblSubAtom.getDataSize());										
				}				
				else
				{
					skipBytesLong(rf, stblSubAtom.getDataSize());
				}

				rdTotal += stblSubAtom.getSize();
				long stblSubAtomSize = stblSubAtom.getSize();
				if (stblSubAtomSize <= 0)
				{
					throw new Exception(Base64.copyValueOf("", 957) + stblSubAtomSize);
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}
	

	/**
	 * Parses a protection-scheme box into a PlayReadyTrackInfo, which is created only when
	 * something relevant is found and attached at the end. Each child is left by seeking back to
	 * its header start and skipping its full size, not its data size, because subatomDataStart is
	 * taken before the header is read. The size is checked before the child is handled, so a
	 * non-positive size throws before any payload is read.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader rf, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomsinf rc = null;
		
		try
		{
			rc = new QTAtomsinf(atom);

			long rdTotal = 0;
			long atomSize = atom.getDataSize();
			rf.getFilePointer();
			
			byte[] buf = new byte[4];
			
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			while (rdTotal < atomSize)
			{
				long subatomDataStart = rf.getFilePointer();
				QTAtom sinfSubAtom = readAtomHeader(rf);
				if (sinfSubAtom == null)
					break;
			
				long sinfSubAtomSize =  sinfSubAtom.getSize();
				if (sinfSubAtomSize <= 0)
					throw new Exception(FileChunk.getChars(104, "") + sinfSubAtomSize);				

				if (sinfSubAtom.isType(Base64.copyValueOf("", -48)))
				{
					// A child with at most 4 data bytes is read into the 4-byte buffer and kept as
					// the data type string; a larger one is ignored.
					if (sinfSubAtom.getDataSize() <= 4)
					{
						rf.read(buf, 0, (int)sinfSubAtom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(buf, 0, (int)sinfSubAtom.getDataSize());
						}
						catch(Exception e)
						{							
						}

						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();

							playReadyTrackInfo.setDataType(dataType);	
						}
					}
				}
				else if (sinfSubAtom.isType(Base64.copyValueOf("", 28)))
				{
					// ignored
				}
				else if (sinfSubAtom.isType(Base64.copyValueOf("", -83)))
				{
					// Only the first nested child of the scheme-information box is examined. It
					// must be an extended-type box whose 16-byte identifier matches UUID_TRACKBOX,
					// followed by 4 skipped bytes, a 3-byte algorithm id, a 1-byte IV size and a
					// 16-byte key ID.
					QTAtom schiSubAtom = readAtomHeader(rf);
					if (schiSubAtom == null)
						break;
					
					if (schiSubAtom.isType(Base64.copyValueOf("", 45)))
					{
						byte[] uuidBytes = new byte[PLAYREADY_KEYIDSIZE];
						rf.read(uuidBytes, 0, PLAYREADY_KEYIDSIZE);

						rf.read(buf, 0, 4);

						if (Arrays.equals(UUID_TRACKBOX, uuidBytes))
						{
							rf.read(buf, 0, 3);	// algorithm id
							int algID = BufferUtils.byteArrayToInt(buf, 0, 3);

							rf.read(buf, 0, 1);	// iv size
							int ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							rf.read(keyID, 0, keyID.length);

							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}
					}
				}
				rdTotal += sinfSubAtomSize;
				rf.seek(subatomDataStart);
				skipBytesLong(rf, sinfSubAtomSize);
			}
			if (playReadyTrackInfo != null)
				rc.setPlayReadyTrackInfo(playReadyTrackInfo);
		}
		catch (Exception e)
		{
			throw e;
		}

		return rc;
	}	
}
