/*
 * Loads DVR chunk files through a chunk reader and turns their bytes into DvrChunk objects.
 * readChunkFromStore takes the reader class from the store's properties, builds the reader through
 * DvrChunkReaderFactory and passes it to readChunkFile, which opens the reader and reads its whole
 * length in one call. Both retrieveChunk overloads, one taking a store and chunk name and one
 * taking a ready reader, put the bytes on a new DvrChunk. They then parse the bytes into an atom
 * tree and copy header fields and codec info from child atoms matched by name and by
 * DvrChunkCreator's GUID bytes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;
	
	/**
	 * Returns null when the factory cannot build a reader; otherwise it returns what readChunkFile
	 * gives. Exceptions are logged here and not rethrown, so callers see only the return value.
	 */
	private static byte[] readChunkFromStore(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
	{
		byte[] chunkBytes = null;
		try
		{
			String applicationName = appInstance.getContextStr();

			String defaultDvrChunkReaderClassName = FileChunk.getChars(70 + 101, "");
			
			// the store's properties may override the default reader class
			String chunkReaderClass = dvrStore.getProperties().getPropertyStr(FileChunk.getChars(701 / 227, ""), defaultDvrChunkReaderClassName);
			// The stream argument is null, so the factory attaches no I/O trackers, and the chunk
			// name becomes the reader's path within the store's file system.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance,null, chunkReaderClass, dvrStore.getFileSystem(), chunkName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 545 / 129), FileChunk.getChars(19 * 53, ""), applicationName, chunkReaderClass));
				return null;
			}

			chunkBytes = readChunkFile(chunkReader);
							
		}
		catch(FileNotFoundException fne)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 13 * 51), FileChunk.getChars(3 * 43, ""), chunkName), fne);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(23 * 35, ""), Base64.copyValueOf("", 55 * 15), chunkName), e);
			e.printStackTrace();
		}

		return chunkBytes;
	}

	/**
	 * Sizes the buffer from length() and fills it with a single read call. If fewer bytes arrive
	 * than length() reports, for example 4000 of 4096, the method returns null rather than a
	 * partial buffer. A null reader also yields null, as does a failure in open() before the
	 * buffer is allocated.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) 
			throws IOException
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(31 * 41, ""), FileChunk.getChars(902 / 240, "")));
			return null;
		}
		
		byte[] chunkBytes = null;

		String chunkPath = chunkReader.getMediaName();
		try
		{
			chunkReader.open();
			chunkBytes = new byte[(int)chunkReader.length()];
			int readCount = chunkReader.read(chunkBytes, 0, chunkBytes.length);
			if (readCount != chunkBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1397 / 236), Base64.copyValueOf("", 46 - 33), chunkPath, readCount, chunkBytes.length));
				return null;
			}
			
			// Errors from close are ignored because the full content has already been read into
			// chunkBytes.
			try { chunkReader.close(); } catch(Exception e) {}
			chunkReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(46 + 41, ""), FileChunk.getChars(9 * 27, ""), chunkPath), e);
		}
		
		return chunkBytes;
	}
	
	/**
	 * Returns null when no bytes could be read. Otherwise the returned DvrChunk always holds the
	 * bytes, and its header and codec fields are set only when the matching atoms exist. A failure
	 * while parsing is logged, and the chunk is still returned with whatever fields were set
	 * before the failure.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk dvrChunk = new DvrChunk();
		
		try
		{
			byte[] chunkBytes = readChunkFromStore(dvrStore, appInstance, chunkName);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 39 * 25), FileChunk.getChars(537 / 169, ""), chunkName));
				return null;
			}
			
			dvrChunk.setBytes(chunkBytes);
			
			AtomBytesToTree parser = new AtomBytesToTree();

			// The parsed tree is searched for a named child atom; when that atom is absent, the
			// chunk keeps only its bytes.
			IAtom testAtom = parser.bytesToAtoms(chunkBytes);
			
			IAtom uuidAtom = testAtom.getAtom(Base64.copyValueOf("", 1411 / 252));
			if (uuidAtom != null)
			{
				// This lookup matches both a name and the header GUID bytes from DvrChunkCreator,
				// so header and codec data are told apart by their GUIDs.
				IAtom dvrHeaderAtom = uuidAtom.getAtom(Base64.copyValueOf("", 512 / 112), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrHeaderAtom != null)
				{
					UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
					setChunkFieldsByHeaderData(dvrChunk, uuidDvrHeaderData);
				}

				IAtom codecAtom = uuidAtom.getAtom(Base64.copyValueOf("", 5 + 118), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					// By the casts, type 9 carries video codec info and type 8 audio; any other
					// type leaves both media infos unset.
					if (codecInfoData.type == 9)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
					else if (codecInfoData.type == 8)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);	    			
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 7 * 35), FileChunk.getChars(856 / 221, ""), chunkName), e);
			return dvrChunk;
		}

		return dvrChunk;
	}

	/**
	 * Copies timing, bitrate and encryption fields from the parsed header onto the chunk.
	 * realStart becomes the chunk's UTC start, and packetStart90 is kept alongside packetStart.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderData)
	{
		dvrChunk.setDvrStart(dvrHeaderData.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderData.realStart);

		dvrChunk.setPacketStart(dvrHeaderData.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderData.packetStart90);

		dvrChunk.setDuration(dvrHeaderData.duration);
		dvrChunk.setBitrate(dvrHeaderData.bitrate);

		dvrChunk.setEncrypts(dvrHeaderData.encrypts);
	}	


	/**
	 * Parses a chunk the same way as the store overload, but from a reader the caller supplies. A
	 * null reader, or a read that yields no bytes, returns null. Any later exception is logged and
	 * still returns the chunk holding its bytes.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(39 * 23, ""), Base64.copyValueOf("", 85 - 22)));
			return null;
		}
		
		String chunkPath = dvrChunkReader.getMediaName();
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte[] chunkBytes = readChunkFile(dvrChunkReader);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 9 - 32), FileChunk.getChars(230 / 43, ""), chunkPath));
				return null;
			}
			
			dvrChunk.setBytes(chunkBytes);
			
			AtomBytesToTree parser = new AtomBytesToTree();

			IAtom testAtom = parser.bytesToAtoms(chunkBytes);
			IAtom uuidAtom = testAtom.getAtom(FileChunk.getChars(17 + 76, ""));
			if (uuidAtom != null)
			{
				IAtom dvrHeaderAtom = uuidAtom.getAtom(Base64.copyValueOf("", 22 - -49), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrHeaderAtom != null)
				{
					UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
					setChunkFieldsByHeaderData(dvrChunk, uuidDvrHeaderData);
				}

				IAtom codecAtom = uuidAtom.getAtom(FileChunk.getChars(1092 / 217, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					if (codecInfoData.type == 9)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
					else if (codecInfoData.type == 8)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);	    			
				}
			}
							
		}
		catch(FileNotFoundException fne)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 69 - 61), Base64.copyValueOf("", 34 - -9), chunkPath), fne);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(646 / 129, ""), Base64.copyValueOf("", 55 * 7), chunkPath), e);
			e.printStackTrace();
		}

		return dvrChunk;
	}


}
