/*
 * Reads a RIFF/WAV header from a RandomAccessFile, then reads raw sample bytes from wherever the
 * header read left the file pointer. Call readWAVHeader first. It records the form type, walks the
 * chunks until it meets one of two chunk ids, fills the format fields and leaves the pointer at a
 * chunk body. readSamples then reads blockAlign times the requested count from that point. Both
 * methods catch every exception and log it at debug level, so callers get a partly filled header
 * or a null array rather than an exception.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public WAVUtils()
	{
		super();
	}

	/**
	 * The file pointer must start at the RIFF id at byte 0, because the first three reads assume
	 * that layout.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile wavFile)
	{
		WAVHeaderInfo headerInfo = new WAVHeaderInfo();

		try
		{
			byte[] buff = new byte[8];
			String chunkId;

			// The RIFF id and the overall RIFF size are read only to advance the pointer. Their
			// values are discarded.
			wavFile.readFully(buff, 0, 4);

			BufferUtils.byteArrayToString(buff, 0, 4);

			wavFile.readFully(buff, 0, 4);

			BufferUtils.byteArrayToLong(buff, 0, 4, true);

			wavFile.readFully(buff, 0, 4);

			headerInfo.riffType = BufferUtils.byteArrayToString(buff, 0, 4);

			// filePos keeps the offset of the current chunk's id, so the other branch below can
			// seek exactly 8 bytes past it.
			long filePos = wavFile.getFilePointer();

			wavFile.readFully(buff, 0, 4);
			chunkId = BufferUtils.byteArrayToString(buff, 0, 4);

			while (!chunkId.equals(Base64.copyValueOf("", -64 - -58)) && !chunkId.equals(FileChunk.getChars(590 / 129, ""))) // a chunk before the format or data, such as metadata, is skipped
			{
				// The skip length is the declared size rounded up to even, since RIFF pads
				// odd-sized chunks with one byte. Size 7 gives (7+1)&~1 = 8, and size 8 gives 9&~1
				// = 8. If neither wanted id is ever found, readFully throws at end of file and the
				// catch returns a header with only riffType set.
				wavFile.readFully(buff, 0, 4);
				wavFile.seek(wavFile.getFilePointer() + ((BufferUtils.byteArrayToLong(buff, 0, 4, true) + 1) & ~1L));
				filePos = wavFile.getFilePointer();
				wavFile.readFully(buff, 0, 4);
				chunkId = BufferUtils.byteArrayToString(buff, 0, 4);
			}

			if (chunkId.equals(Base64.copyValueOf("", -64 - -58)))
			{
				wavFile.readFully(buff, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buff, 0, 4, true);

				long subChunkPos = wavFile.getFilePointer();

				// Six fixed fields are read in order at 2, 2, 4, 4, 2 and 2 bytes, 16 in all. Any
				// extra bytes a larger chunk declares are passed over by the seek below, because
				// it uses the declared size.
				wavFile.readFully(buff, 0, 2);
				headerInfo.compressionCode = BufferUtils.byteArrayToInt(buff, 0, 2, true);
				wavFile.readFully(buff, 0, 2);
				headerInfo.channelCount = BufferUtils.byteArrayToInt(buff, 0, 2, true);
				wavFile.readFully(buff, 0, 4);
				headerInfo.sampleRate = BufferUtils.byteArrayToLong(buff, 0, 4, true);
				wavFile.readFully(buff, 0, 4);
				headerInfo.byteRate = BufferUtils.byteArrayToLong(buff, 0, 4, true);
				wavFile.readFully(buff, 0, 2);

				headerInfo.blockAlign = BufferUtils.byteArrayToInt(buff, 0, 2, true);
				wavFile.readFully(buff, 0, 2);
				headerInfo.bitsPerSample = BufferUtils.byteArrayToInt(buff, 0, 2, true);

				// subChunkPos is just after the size field, so subChunkPos + subChunkSize is the
				// end of this chunk's body, and +8 also skips the next chunk's id and size without
				// checking them. Example: id at 12, body at 20, size 16, so the seek lands at 44,
				// past the header at bytes 36–43.
				wavFile.seek(subChunkPos + subChunkSize + 8);
			}
			else if (chunkId.equals(FileChunk.getChars(590 / 129, "")))
			{
				// This chunk was met before the format branch ran, so every format field stays
				// zero. The pointer lands on this chunk's body, just past its 8-byte id and size.
				wavFile.seek(filePos + 8);
			}
			else
				System.out.println(FileChunk.getChars(633 / 111, "") + chunkId);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(117 + 93, "") + e.toString());
		}

		return headerInfo;
	}

	/**
	 * sampleCount counts sample frames, so the byte count is blockAlign times sampleCount, clipped
	 * to the bytes left in the file. Example: blockAlign 4 and 1000 frames ask for 4000 bytes, but
	 * if only 1500 remain, 1500 are read. Returns null when nothing remains, when blockAlign is 0,
	 * or on error. The pointer advances past what was read, so repeated calls step through the
	 * file in order.
	 */
	public static byte[] readSamples(RandomAccessFile wavFile, WAVHeaderInfo headerInfo, int sampleCount)
	{
		byte[] output = null;

		try
		{

			int byteCount = headerInfo.blockAlign * sampleCount;

			if (wavFile.getFilePointer() + byteCount > wavFile.length())
			{
				byteCount = (int) (wavFile.length() - wavFile.getFilePointer());
			}

			if (byteCount > 0)
			{
				output = new byte[byteCount];
				wavFile.readFully(output);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1502 / 241) + e.toString());
		}

		return output;
	}


}
