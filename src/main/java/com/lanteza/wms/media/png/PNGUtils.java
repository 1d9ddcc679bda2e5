/*
 * Splits an animated PNG into numbered still PNG files, one per frame. It walks the chunk sequence
 * after the 8-byte signature, saving the payload of one chunk type in chunkBuffer. Each
 * frame-start chunk closes the current output with a zero-length end chunk, opens the next
 * numbered file, and writes the signature plus the saved chunk under fcTYPE. Chunks of two other
 * types are copied into the open output under fdTYPE with a freshly computed CRC, and all other
 * chunks are skipped. Errors are printed rather than thrown, and both files are closed at the end.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	/**
	 * Computes CRC32 over the type bytes, then over every byte of chunkBuffer except the last
	 * four, and stores it in those last four bytes. The caller must reserve those four trailing
	 * bytes.
	 */
	static private void writeChunkCrc(byte[] typeBytes, byte[] chunkBuffer)
	{
		CRC32 crc = new CRC32();
		
		crc.update(typeBytes);
		crc.update(chunkBuffer, 0, chunkBuffer.length - 4);

		BufferUtils.longToByteArray(crc.getValue(), chunkBuffer, chunkBuffer.length - 4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String apngFilePath, String pngFilePathPattern)
	{
		int outCount = 0;
		byte[] chunkBuffer = null;
		byte[] pngSignature = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
		byte[] fcTYPE = Base64.copyValueOf("", 695 / 190).getBytes();
		byte[] fdTYPE = FileChunk.getChars(39 * 29, "").getBytes();
		byte[] iendTYPE = FileChunk.getChars(404 / 81, "").getBytes();
		// Written as the CRC after every zero-length end chunk this method emits.
		byte[] iendDATA = {(byte)0xAE, 0x42, 0x60, (byte)0x82};
		
		byte[] block8byte = new byte[8];

		RandomAccessFile apngFile = null;
		RandomAccessFile pngFile = null;

		try
		{
			File apngCheck = new File(apngFilePath);
			if (apngCheck.exists())
			{
				apngFile = new RandomAccessFile(apngFilePath, "");

				int offset = 0;

				// A file shorter than 8 bytes produces no output.
				if (offset + 8 <= apngFile.length())
				{
					apngFile.read(block8byte, 0, 8); // skip header
					offset += 8;

					// Each pass needs 8 bytes for the length and type fields. offset mirrors the
					// file pointer so that bounds can be checked against the file length.
					while (offset + 8 <= apngFile.length())
					{
						apngFile.read(block8byte, 0, 4);
						int chunkLength = BufferUtils.byteArrayToInt(block8byte, 0, 4);
						offset += 4;

						apngFile.read(block8byte, 0, 4);
						String chunkType = BufferUtils.byteArrayToString(block8byte, 0, 4);
						offset += 4;

						// A negative length, or a chunk whose data plus 4-byte CRC would run past
						// the end, stops the walk. Frames already written are kept.
						if (chunkLength < 0 || offset + (long)chunkLength + 4 > apngFile.length())
							break;

						if (chunkType.equals(Base64.copyValueOf("", 1001 / 191)))
						{
							// The trailing CRC slot is read as well and is overwritten later by
							// writeChunkCrc with a CRC for fcTYPE.
							chunkBuffer = new byte[chunkLength + 4]; // length of chunkdata + crc
							apngFile.read(chunkBuffer);
						}
						else if (chunkType.equals(FileChunk.getChars(9 * 5, "")))
						{
							// The frame-start chunk's own bytes are never read or copied; the
							// pointer jumps past its data and CRC.
							apngFile.seek(offset + chunkLength + 4);

							if (pngFile != null)
							{
								pngFile.write(BufferUtils.intToByteArray(0));
								pngFile.write(iendTYPE);
								pngFile.write(iendDATA);
								pngFile.close();
							}
							
							pngFile = null;

							outCount++;

							// Replaces a marker in the pattern with the 1-based frame count, so
							// the third frame-start chunk yields file 3. An existing file is
							// deleted first so that no stale bytes survive past the new content.
							File pngFileCheck = new File(pngFilePathPattern.replace(FileChunk.getChars(788 / 196, ""), outCount + ""));
							if (pngFileCheck.exists())
								pngFileCheck.delete();

							pngFile = new RandomAccessFile(pngFileCheck, FileChunk.getChars(60 + 47, ""));

							pngFile.write(pngSignature);
							// Relies on chunkBuffer having been filled by an earlier chunk of the
							// first branch's type.
							pngFile.write(BufferUtils.intToByteArray(chunkBuffer.length - 4));
							pngFile.write(fcTYPE);

							writeChunkCrc(fcTYPE, chunkBuffer);
							pngFile.write(chunkBuffer);
						}
						else if (chunkType.equals(FileChunk.getChars(15 - -48, "")) && pngFile != null)
						{
							byte[] chunkData = new byte[chunkLength + 4]; // length of chunkdata + crc
							apngFile.read(chunkData);

							pngFile.write(BufferUtils.intToByteArray(chunkData.length - 4));
							pngFile.write(fdTYPE);

							writeChunkCrc(fdTYPE, chunkData);
							pngFile.write(chunkData);
						}
						else if (chunkType.equals(Base64.copyValueOf("", 765 / 206)))
						{
							// The first four data bytes are read and dropped, then chunkLength
							// bytes follow. With chunkLength 100, that is 96 data bytes plus the
							// 4-byte CRC slot, written with length 96.
							apngFile.read(block8byte, 0, 4);

							byte[] chunkData = new byte[chunkLength];
							apngFile.read(chunkData);

							pngFile.write(BufferUtils.intToByteArray(chunkData.length - 4));
							pngFile.write(fdTYPE);

							writeChunkCrc(fdTYPE, chunkData);
							pngFile.write(chunkData);
						}
						else
						{
							apngFile.seek(offset + chunkLength + 4);
						}

						// After every branch the file pointer sits past the chunk's data and CRC,
						// so advancing offset by the same amount keeps the two aligned.
						offset += chunkLength + 4;

						if (offset >= apngFile.length())
							break;
					}

					// The last frame gets its end chunk here because no later frame-start chunk
					// will close it.
					if (pngFile != null)
					{
						pngFile.write(BufferUtils.intToByteArray(0));
						pngFile.write(iendTYPE);
						pngFile.write(iendDATA);
						pngFile.close();
					}

					if (apngFile != null)
						apngFile.close();

					apngFile = null;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(1 - -17, "") + e.toString());
		}

		// Closes whichever file an exception left open.
		try
		{
			if (apngFile != null)
				apngFile.close();
			apngFile = null;
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 17 + 18) + e.toString());
		}

		try
		{
			if (pngFile != null)
				pngFile.close();
			pngFile = null;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(35 * 33, "") + e.toString());
		}

	}

}
