/*
 * Writes media messages to an output stream as RTMP chunks and reads duration and bitrate from
 * stored media files, with one more routine that fills a stream list from an XML file. The length
 * and bitrate routines pick a media reader by file extension, open it on the application's storage
 * path, and turn its millisecond duration into seconds. The two output routines build the chunk
 * header in the caller's scratch array and write it. They then write the payload in pieces of the
 * output chunk size. Each of them reads and updates the per-chunk-stream state kept in the AMFObj,
 * such as source, size, type and timecode, so calls for one chunk stream must arrive in order.
 * Every method catches its own exceptions and logs them, returning whatever it has by then.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils {

	/**
	 * Returns the duration in seconds of the file behind an existing stream, or 0 when no reader
	 * exists for its extension or reading fails.
	 */
	public static double getStreamLength(IMediaStream mediaStream)
	{
		double length = 0;

		IApplicationInstance applicationInstance = mediaStream.getStreams().getAppInstance();

		String streamName = mediaStream.getName();

		try
		{
			// The reader is chosen by the stream's extension among the virtual host's media
			// readers; a null result skips the block, so the method returns 0.
			IMediaReader reader = MediaReaderFactory.getInstance(applicationInstance, applicationInstance.getVHost().getMediaReaders(), mediaStream.getExt());

			if(reader != null)
			{
				String streamStoragePath = applicationInstance.getStreamStoragePath();
				reader.init(applicationInstance, mediaStream, mediaStream.getExt(), streamStoragePath, mediaStream.getName());

				// getDuration is read as milliseconds; 90500 becomes 90.5 seconds.
				length = (double)reader.getDuration() / 1000L;

				reader.close();
			}
		}
		catch (Exception e)
		{
			// If only close throws, length has already been set, so the computed value is still
			// returned after logging.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(103 + 46, "")+applicationInstance+""+streamName+FileChunk.getChars(41 * 5, "")+e.toString());
		}

		return length;
	}

	/**
	 * Returns the file's bitrate as reader length times 8 over duration in seconds; 0 when no
	 * reader exists, the duration is zero, or reading fails.
	 */
	public static double getStreamBitrate(IMediaStream mediaStream)
	{
		double bitrate = 0;

		IApplicationInstance applicationInstance = mediaStream.getStreams().getAppInstance();

		String streamName = mediaStream.getName();

		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(applicationInstance, applicationInstance.getVHost().getMediaReaders(), mediaStream.getExt());

			if(reader != null)
			{
				String streamStoragePath = applicationInstance.getStreamStoragePath();
				reader.init(applicationInstance, mediaStream, mediaStream.getExt(), streamStoragePath, mediaStream.getName());

				double fileLength = (double)reader.getDuration() / 1000L;

				long fileSize = reader.getLength();

				// A zero duration would divide by zero and give infinity or NaN, so bitrate stays
				// 0. Example: length 1000000 and duration 8000 ms give 1000000 * 8 / 8.0 =
				// 1000000.
				if(fileLength != 0)
					bitrate = (fileSize*8.0) / fileLength;

				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 25 * 59)+applicationInstance+""+streamName+FileChunk.getChars(112 + 86, "")+e.toString());
		}

		return bitrate;
	}

	/**
	 * Same result as the stream-based overload, but starts from a name that may carry an
	 * extension, so it has to build a stream object for the reader itself.
	 */
	public static double getStreamLength(IApplicationInstance applicationInstance, String streamNameEx)
	{
		double length = 0;

		String defaultStreamName = Base64.copyValueOf("", 922 / 143);

		String params = "";

		// Index 0 holds the bare name and index 1 the extension; the default is passed in for the
		// case where the name carries none.
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamNameEx, defaultStreamName);
		String streamName = streamNameAndExt[0];
		String streamExt = streamNameAndExt[1];

		// when this marker is present the name is not split into name and params
		boolean noParamSplit = streamName.indexOf(Base64.copyValueOf("", -45 - -25)) >= 0;

		int paramPos = streamName.indexOf("");
		if (!noParamSplit && paramPos >= 0)
		{
			params = streamName.substring(paramPos+1);
			streamName = streamName.substring(0, paramPos);
		}

	    String astartpositionStr = null;

		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(applicationInstance, applicationInstance.getVHost().getMediaReaders(), streamExt);

			if(reader != null)
			{
				MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
				// The reader's init needs an IMediaStream, so a disconnected stream is made on the
				// application's stream map with empty properties and named after the file.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(mediaStreamMap, 0, new WMSProperties());
				mediaStream.setName(streamName, astartpositionStr, streamExt, params, 0.0D, -1.0D, 1);

				String streamStoragePath = applicationInstance.getStreamStoragePath();
				reader.init(applicationInstance, mediaStream, streamExt, streamStoragePath, streamName);

				// Milliseconds to seconds, as in the overload above.
				length = (double)reader.getDuration() / 1000L;

				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(94 + 50, "")+applicationInstance+""+streamName+FileChunk.getChars(-18 - -60, "")+e.toString());
		}

		return length;
	}

	/**
	 * Follows the name-based length routine step for step, then divides length times 8 by the
	 * duration in seconds, as in the stream-based bitrate routine.
	 */
	public static double getStreamBitrate(IApplicationInstance applicationInstance, String streamNameEx)
	{
		double bitrate = 0;

		String defaultStreamName = FileChunk.getChars(13 * 11, "");

		String params = "";

		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamNameEx, defaultStreamName);
		String streamName = streamNameAndExt[0];
		String streamExt = streamNameAndExt[1];

		// when this marker is present the name is not split into name and params
		boolean noParamSplit = streamName.indexOf(FileChunk.getChars(49 * 11, "")) >= 0;

		int paramPos = streamName.indexOf("");
		if (!noParamSplit && paramPos >= 0)
		{
			params = streamName.substring(paramPos+1);
			streamName = streamName.substring(0, paramPos);
		}

		String astartpositionStr = null;

		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(applicationInstance, applicationInstance.getVHost().getMediaReaders(), streamExt);

			if(reader != null)
			{
				MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(mediaStreamMap, 0, new WMSProperties());
				mediaStream.setName(streamName, astartpositionStr, streamExt, params, 0.0D, -1.0D, 1);

				String streamStoragePath = applicationInstance.getStreamStoragePath();
				reader.init(applicationInstance, mediaStream, streamExt, streamStoragePath, streamName);

				double fileLength = (double)reader.getDuration() / 1000L;

				long fileSize = reader.getLength();

				// Guard against a zero duration, which would make the division give infinity or
				// NaN.
				if (fileLength != 0)
					bitrate = (fileSize*8.0) / fileLength;

				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", -57 - 42)+applicationInstance+""+streamName+Base64.copyValueOf("", 35 * 37)+e.toString());
		}

		return bitrate;
	}

	/**
	 * Writes one message as RTMP chunks from raw arguments: deltas holds type, length and timecode
	 * at indexes 0, 1 and 2. The timecode is written as given, not as a delta. It returns the
	 * number of bytes written. outputChunkSize must be positive, because with zero the payload
	 * offset never advances.
	 */
	public static int directOutput(byte[] buf, int[] deltas, boolean newMessageFlag, int src, OutputStream os, AMFObj amfObj, byte[] rtmpHeaderTmp,int outputChunkSize) {

		int chunksize = outputChunkSize;
		int totalLen = 0;

		try
		{
			// Masking with 0xffffffffL reads the int as unsigned, so a negative int becomes a
			// timecode up to 4294967295.
			long timecode = deltas[2] & 0xffffffffL;

			int len = deltas[1];
			int type = deltas[0];

			int id = amfObj.getId();

			boolean newMsg = amfObj.isNew();
			// Either the AMFObj's pending flag or the caller's flag forces the header form that
			// carries the stream id.
			newMsg |= newMessageFlag;

			// Clearing the flag lets later calls on this chunk stream use the shorter header
			// unless something changes.
			amfObj.setNew(false);

			int writeSize = 1;
			rtmpHeaderTmp[0] = (byte)(0xFF & id);
			// Bytes 8 to 11 hold the message stream id little-endian, and a changed source also
			// forces the full header. writeSize ends at 12 here; otherwise it ends at 8.
			if (newMsg || amfObj.getSrc() != src)
			{
				rtmpHeaderTmp[8] = (byte)(0xFF & src);
				rtmpHeaderTmp[9] = (byte)(0xFF & src >> 8);
				rtmpHeaderTmp[10] = (byte)(0xFF & src >> 16);
				rtmpHeaderTmp[11] = (byte)(0xFF & src >> 24);
				amfObj.setSrc(src);

				writeSize += 4;
				newMsg = true;
			}

			boolean sendLenAndType = true;
			if (newMsg || amfObj.getSize() != len)
			{
			}
			else {
				sendLenAndType = false;
			}

			// Length is three bytes big-endian at index 4 and type one byte at index 7. Both are
			// written on every call and saved in the AMFObj.
			rtmpHeaderTmp[4] = (byte)(0xFF & len >> 16);
			rtmpHeaderTmp[5] = (byte)(0xFF & len >> 8);
			rtmpHeaderTmp[6] = (byte)(0xFF & len);
			rtmpHeaderTmp[7] = (byte)type;

			amfObj.setSize(len);
			amfObj.setType(type);

			writeSize += 4;

			boolean writeTimeStamp = true;
			boolean extendedTimecodeFlag = false;
			// Values of 16777215 or more do not fit in three bytes. The field is set to 0xFFFFFF,
			// and the full four-byte value follows the header.
			if (writeTimeStamp || amfObj.getTimecode() != timecode) {
				if (timecode >= 16777215L) {
					rtmpHeaderTmp[1] = -1;
					rtmpHeaderTmp[2] = -1;
					rtmpHeaderTmp[3] = -1;
					extendedTimecodeFlag = true;
				} else {
					rtmpHeaderTmp[1] = (byte)(int)(0xFFL & timecode >> 16);
					rtmpHeaderTmp[2] = (byte)(int)(0xFFL & timecode >> 8);
					rtmpHeaderTmp[3] = (byte)(int)(0xFFL & timecode);
				}
				amfObj.setTimecode(timecode);

				writeSize += 3;
				writeTimeStamp = true;
			}

			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.getChars(760 / 225, "")+writeSize;
				if(writeSize <= 4)
				{
					WMSLoggerFactory.getLogger(null).error(msg);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).info(msg);
				}
			}

			// Chunk stream ids from 64 take a two-byte basic header. The top two bits of the first
			// byte pick the format (0xC0, 0x80, 0x40 or 0), and the second byte is id minus 64.
			// The header then continues from index 1 of the scratch array.
			if (id >= 64)
			{
				byte[] firstChunk = new byte[2];
				switch (writeSize)
				{
				case 1:
					firstChunk[0] = -64;
					break;
				case 4:
					firstChunk[0] = -128;
					break;
				case 8:
					firstChunk[0] = 64;
					break;
				case 12:
					firstChunk[0] = 0;
				}
				firstChunk[1] = (byte)((id - 64) & 0xFF);
				os.write(firstChunk, 0, 2);

				os.write(rtmpHeaderTmp, 1, writeSize - 1);

				totalLen += writeSize + 1;
			}
			else
			{
				// Ids below 64 fit in the low six bits of one byte, and the format bits are ORed
				// in. A 12-byte header keeps format 0, so there is no case for it.
				switch (writeSize) {
				case 1: rtmpHeaderTmp[0] |= 192; break;
				case 4: rtmpHeaderTmp[0] |= 128; break;
				case 8: rtmpHeaderTmp[0] |= 64; break;
				}

				os.write(rtmpHeaderTmp, 0, writeSize);

				totalLen += writeSize;
			}

			// The extended timestamp follows the message header as four big-endian bytes.
			if (extendedTimecodeFlag) {
				rtmpHeaderTmp[0] = (byte)(int)(0xFFL & timecode >> 24);
				rtmpHeaderTmp[1] = (byte)(int)(0xFFL & timecode >> 16);
				rtmpHeaderTmp[2] = (byte)(int)(0xFFL & timecode >> 8);
				rtmpHeaderTmp[3] = (byte)(int)(0xFFL & timecode);

				os.write(rtmpHeaderTmp, 0, 4);

				totalLen += 4;
			}

			// The payload goes out in pieces of at most chunksize. Example: 300 bytes at chunksize
			// 128 go as 128, 128 and 44, with two one-byte continuation headers for an id below
			// 64, giving 12 + 300 + 2 = 314 with a full header.
			if (len > 0)
			{
				int offset = 0;

				int toCopyLen = len;
				do
				{
					// Every chunk after the first starts with a format-3 basic header, which has
					// no message header. It repeats the extended timestamp when one was sent.
					if (offset > 0)
					{
						if (id >= 64)
						{
							rtmpHeaderTmp[0] = -64;
							rtmpHeaderTmp[1] = (byte)((id - 64) & 0xFF);

							os.write(rtmpHeaderTmp, 0, 2);

							totalLen += 2;
						}
						else {
							rtmpHeaderTmp[0] = (byte)(0xFF & id | 0xC0);

							os.write(rtmpHeaderTmp, 0, 1);

							totalLen++;
						}

						if (extendedTimecodeFlag)
						{
							rtmpHeaderTmp[0] = (byte)(int)(0xFFL & timecode >> 24);
							rtmpHeaderTmp[1] = (byte)(int)(0xFFL & timecode >> 16);
							rtmpHeaderTmp[2] = (byte)(int)(0xFFL & timecode >> 8);
							rtmpHeaderTmp[3] = (byte)(int)(0xFFL & timecode);

							os.write(rtmpHeaderTmp, 0, 4);

							totalLen += 4;
						}

					}

					int copyLen = chunksize;
					if (copyLen > toCopyLen - offset) {
						copyLen = toCopyLen - offset;
					}

					os.write(buf, offset, copyLen);

					totalLen += copyLen;

					offset += copyLen;
				}
				while (offset != toCopyLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(105 - 103, "")+e.toString());
			e.printStackTrace();
		}

		return totalLen;
	}

	/**
	 * Same as the full overload with reference writes allowed when the stream supports them.
	 */
	public static int packetOutput(OutputStream os, IMediaStream mediaStream, AMFPacket amfPacket, long newTimecode, AMFObj amfObj, byte[] rtmpHeaderTmp, int outputChunkSize)
	{
		return packetOutput(os, mediaStream, amfPacket, newTimecode, amfObj, rtmpHeaderTmp, outputChunkSize, true);
	}

	/**
	 * Writes an AMFPacket as RTMP chunks and returns the bytes written. The timecode is sent as a
	 * delta from the AMFObj's last absolute timecode. It is sent as an absolute value when the
	 * message is new or time went backwards. outputChunkSize must be positive when the packet is
	 * larger than it.
	 */
	public static int packetOutput(OutputStream os, IMediaStream mediaStream, AMFPacket amfPacket, long newTimecode, AMFObj amfObj, byte[] rtmpHeaderTmp, int outputChunkSize, boolean useRefWrite)
	{
		int chunksize = outputChunkSize;
		int totalLen = 0;

		try {

			byte[] buf = amfPacket.getData();

			int id = amfObj.getId();
			int src = mediaStream.getSrc();


			int len = 0;
			if (buf != null) {
				len = buf.length;
			}

			int type = amfPacket.getType();


			boolean newMsg = amfObj.isNew();

			IFasterByteArrayWriteReference fbaos = null;
			// Writes go through the reference-write interface only when allowed and when the
			// stream implements it; otherwise plain OutputStream writes are used.
			if(useRefWrite && os instanceof IFasterByteArrayWriteReference)
				fbaos = (IFasterByteArrayWriteReference)os;

			// A timecode earlier than the last absolute one cannot be a delta, so the message is
			// treated as new.
			if (!newMsg)
				newMsg = newTimecode < amfObj.getAbsTimecode();


			// Example: last absolute 1000 and new 1040 give delta 40 with an 8-byte header. A new
			// value of 900 gives absolute 900 with a 12-byte header, because newMsg also forces
			// the stream id below.
			long timecode = newMsg ? newTimecode : newTimecode - amfObj.getAbsTimecode();

			amfObj.setAbsTimecodeLong(newTimecode);

			// fullHeader starts as newMsg, so a new message or a changed source gets the 12-byte
			// form, whose timestamp field is absolute.
			boolean fullHeader = newMsg;
			amfObj.setNew(false);

			int writeSize = 1;
			rtmpHeaderTmp[0] = (byte)(0xFF & id);

			if (fullHeader || amfObj.getSrc() != src)
			{
				rtmpHeaderTmp[8] = (byte)(0xFF & src);
				rtmpHeaderTmp[9] = (byte)(0xFF & src >> 8);
				rtmpHeaderTmp[10] = (byte)(0xFF & src >> 16);
				rtmpHeaderTmp[11] = (byte)(0xFF & src >> 24);
				amfObj.setSrc(src);

				writeSize += 4;
				fullHeader = true;
			}

			boolean sendLenAndTypeFlag = true;
			if (fullHeader || amfObj.getSize() != len)
			{
			}
			else {
				sendLenAndTypeFlag = false;
			}

			// Length is taken from the data array and is 0 when the packet has no data. It is
			// written with the type on every call.
			rtmpHeaderTmp[4] = (byte)(0xFF & len >> 16);
			rtmpHeaderTmp[5] = (byte)(0xFF & len >> 8);
			rtmpHeaderTmp[6] = (byte)(0xFF & len);
			rtmpHeaderTmp[7] = (byte)type;
			amfObj.setSize(len);
			amfObj.setType(type);

			writeSize += 4;

			boolean writeTimeStamp = true;
			boolean extendedTimecodeFlag = false;
			if (writeTimeStamp || amfObj.getTimecode() != timecode || amfObj.isLastSentAbsTimecode()) {

				// Only the low 24 bits are sent; 0xFFFFFF would mark an extended timestamp, so
				// that exact value is sent as 0 instead.
				long outputTimecode = timecode & 0xFFFFFFL;

				if (outputTimecode == 0xFFFFFFL)
				{
					outputTimecode = 0L;
				}

				rtmpHeaderTmp[1] = (byte)(int)(0xFFL & outputTimecode >> 16);
				rtmpHeaderTmp[2] = (byte)(int)(0xFFL & outputTimecode >> 8);
				rtmpHeaderTmp[3] = (byte)(int)(0xFFL & outputTimecode);

				// After an absolute send the stored delta is reset to 0; otherwise it keeps the
				// delta just sent.
				amfObj.setTimecode(newMsg ? 0L : timecode);

				writeSize += 3;
				writeTimeStamp = true;
			}

			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.getChars(760 / 168, "")+writeSize;
				if(writeSize <= 4)
				{
					WMSLoggerFactory.getLogger(null).error(msg);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).info(msg);
				}
			}

			// Records whether this send used an absolute timecode, which the timestamp condition
			// above reads on the next call.
			amfObj.setLastSentAbsTimecode(newMsg);

			if (id >= 64)
			{
				int firstChunkN = id - 64;
				// Ids from 320 on need the three-byte basic header. Its low format bits are 1 and
				// the id minus 64 is stored low byte first; example: id 400 gives 336, bytes 0x50
				// then 0x01.
				int firstChunkSize = firstChunkN > 255 ? 3 : 2;

				byte[] firstChunk = new byte[firstChunkSize];
				switch (writeSize) {
				case 1: firstChunk[0] = (byte)(0xC0 + (firstChunkSize - 2)); break;
				case 4: firstChunk[0] = (byte)(0x80 + (firstChunkSize - 2)); break;
				case 8: firstChunk[0] = (byte)(0x40 + (firstChunkSize - 2)); break;
				case 12: firstChunk[0] = (byte)(0x00 + (firstChunkSize - 2)); break;
				}

				firstChunk[1] = (byte)(0xFF & firstChunkN);
				if(firstChunkSize == 3)
					firstChunk[2] = (byte)(0xFF & firstChunkN >> 8);

				// For reference writes each header slice goes in its own new array, so no later
				// reuse of rtmpHeaderTmp in this call changes an array already passed on.
				if(fbaos != null)
				{
					fbaos.write(firstChunk, 0, firstChunkSize, true);			
					byte[] tmpbuf = new byte[writeSize-1];
					System.arraycopy(rtmpHeaderTmp, 1, tmpbuf, 0, writeSize - 1);
					fbaos.write(tmpbuf, 0, tmpbuf.length, true);			
				}
				else
				{
					os.write(firstChunk, 0, firstChunkSize);
					os.write(rtmpHeaderTmp, 1, writeSize - 1);
				}

				totalLen += writeSize + firstChunkSize - 1;
			}
			else
			{
				// One-byte basic header as in directOutput, with the format bits ORed into the id.
				switch (writeSize) {
				case 1: rtmpHeaderTmp[0] |= 192; break;
				case 4: rtmpHeaderTmp[0] |= 128; break;
				case 8: rtmpHeaderTmp[0] |= 64; break;
				}

				if(fbaos != null)
				{
					byte[] tmpbuf = new byte[writeSize];
					System.arraycopy(rtmpHeaderTmp, 0, tmpbuf, 0, writeSize);
					fbaos.write(tmpbuf, 0, tmpbuf.length, true);			
				}
				else
					os.write(rtmpHeaderTmp, 0, writeSize);

				totalLen += writeSize;
			}

			if (extendedTimecodeFlag)
			{
				rtmpHeaderTmp[0] = (byte)(int)(0xFFL & timecode >> 24);
				rtmpHeaderTmp[1] = (byte)(int)(0xFFL & timecode >> 16);
				rtmpHeaderTmp[2] = (byte)(int)(0xFFL & timecode >> 8);
				rtmpHeaderTmp[3] = (byte)(int)(0xFFL & timecode);

				if(fbaos != null)
				{
					byte[] tmpbuf = new byte[4];
					System.arraycopy(rtmpHeaderTmp, 0, tmpbuf, 0, 4);
					fbaos.write(tmpbuf, 0, tmpbuf.length, true);			
				}
				else
					os.write(rtmpHeaderTmp, 0, 4);

				totalLen = 4;
			}

			if (len > 0)
			{
				// A payload no larger than the chunk size goes out in one write after the header.
				if(len <= chunksize)
				{
					if(fbaos != null)
						fbaos.write(buf, 0, len, true);			
					else
						os.write(buf, 0, len);

					totalLen += len;
				}
				else
				{
					// Larger payloads are split as in directOutput, each later chunk led by a
					// format-3 basic header in the one-, two- or three-byte form that matches the
					// id.
					int offset = 0;
					int toCopyLen = buf.length;
					do
					{
						if (offset > 0)
						{
							if (id >= 64)
							{
								int firstChunkN = id - 64;
								int firstChunkSize = firstChunkN > 255 ? 3 : 2;
								rtmpHeaderTmp[0] = (byte)(0xC0 + (firstChunkSize - 2));
								rtmpHeaderTmp[1] = (byte)(0xFF & firstChunkN);
								if(firstChunkSize == 3)
									rtmpHeaderTmp[2] = (byte)(0xFF & firstChunkN >> 8);
								
								if(fbaos != null)
								{
									byte[] tmpbuf = new byte[firstChunkSize];
									System.arraycopy(rtmpHeaderTmp, 0, tmpbuf, 0, firstChunkSize);
									fbaos.write(tmpbuf, 0, tmpbuf.length, true);			
								}
								else
									os.write(rtmpHeaderTmp, 0, firstChunkSize);
								
								totalLen += firstChunkSize;
							}
							else
							{
								rtmpHeaderTmp[0] = (byte)(0xFF & id | 0xC0);

								if(fbaos != null)
								{
									byte[] tmpbuf = new byte[1];
									System.arraycopy(rtmpHeaderTmp, 0, tmpbuf, 0, 1);
									fbaos.write(tmpbuf, 0, tmpbuf.length, true);			
								}
								else
									os.write(rtmpHeaderTmp, 0, 1);

								totalLen++;
							}

							if (extendedTimecodeFlag)
							{
								rtmpHeaderTmp[0] = (byte)(int)(0xFFL & timecode >> 24);
								rtmpHeaderTmp[1] = (byte)(int)(0xFFL & timecode >> 16);
								rtmpHeaderTmp[2] = (byte)(int)(0xFFL & timecode >> 8);
								rtmpHeaderTmp[3] = (byte)(int)(0xFFL & timecode);

								if(fbaos != null)
								{
									byte[] tmpbuf = new byte[4];
									System.arraycopy(rtmpHeaderTmp, 0, tmpbuf, 0, 4);
									fbaos.write(tmpbuf, 0, tmpbuf.length, true);			
								}
								else
									os.write(rtmpHeaderTmp, 0, 4);

								totalLen = 4;
							}
						}

						int copyLen = chunksize;
						if (copyLen > toCopyLen - offset) {
							copyLen = toCopyLen - offset;
						}

						if(fbaos != null)
							fbaos.write(buf, offset, copyLen, true);			
						else
							os.write(buf, offset, copyLen);

						totalLen += copyLen;

						offset += copyLen;
					}
					while (offset != toCopyLen);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(1068 / 215, "")+e.toString());
			e.printStackTrace();
		}

		return totalLen;
	}
	
	/**
	 * Fills the stream list from an XML file. For each node matched by the base expression it
	 * reads three required child tags, an optional description and a property list. Errors are
	 * logged and end the load, and items added before the error stay in the list.
	 */
	public static void loadConfigFile( StreamList streamList, String filename)
	{		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(41 * 35, "") + filename);
		
		try {
			// Both external entity features are turned off before parsing, so the parser does not
			// fetch external general or parameter entities.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document confDoc = documentBuilderFactory.newDocumentBuilder().parse(filename);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String xExpBaseNode = FileChunk.getChars(221 / 66, "");
			String xExpProperties = FileChunk.getChars(3 * 33, "");
			
			if (confDoc != null) {
				Element confDocElement = confDoc.getDocumentElement();
				// Both expressions are compiled once. Properties are then evaluated relative to
				// each stream node rather than the whole document.
				XPathExpression exprBaseNode = xPath.compile(xExpBaseNode);
				XPathExpression exprProperties = xPath.compile(xExpProperties);

				NodeList nodesBaseNode = (NodeList) exprBaseNode.evaluate(
						confDocElement, XPathConstants.NODESET);
				if (nodesBaseNode != null) {

					for (int i = 0; i < nodesBaseNode.getLength(); i++) {
						Node streamNode = nodesBaseNode.item(i);
						// A matched node that is not an element throws here, and the outer catch
						// then stops the whole load.
						Element streamElement = (Element) streamNode;
						Node streamName = XMLUtils.getNodeByTagName(streamElement, FileChunk.getChars(840 / 219, ""));
						Node streamDetail = XMLUtils.getNodeByTagName(streamElement, FileChunk.getChars(63 * 55, ""));
						Node streamOptional = XMLUtils.getNodeByTagName(streamElement, FileChunk.getChars(52 - -32, ""));
							
						// A node missing any of the three required tags is skipped without
						// logging.
						if ((streamName != null) && (streamDetail != null) && (streamOptional != null)) {
							String streamNameStr = XMLUtils.getNodeValue(streamName);
							String streamDetailStr = XMLUtils.getNodeValue(streamDetail);
							String streamOptionalStr = XMLUtils.getNodeValue(streamOptional);

							// A value equal to this marker, ignoring case, is stored as a null
							// optional field.
							if (streamOptionalStr.compareToIgnoreCase(Base64.copyValueOf("", 9 + 14))==0)
								streamOptionalStr = null;
							
							StreamItem streamItem = new StreamItem(streamNameStr, streamDetailStr, streamOptionalStr);
							// Items are keyed by their name in the list's definitions.
							streamList.getStreamDefs().put(streamNameStr, streamItem);					
							
							Element streamDescription = (Element) XMLUtils.getNodeByTagName(streamElement, Base64.copyValueOf("", -26 - 52));
							if (streamDescription != null)
								streamItem.setDescription(XMLUtils.getNodeValue(streamDescription));
							
							WMSProperties properties = streamItem.getProperties();
							// Properties are loaded into the item already placed in the list, so
							// they show up there without a second put.
							NodeList nodesProperties = (NodeList) exprProperties.evaluate(
									streamNode,	XPathConstants.NODESET);
							if (nodesProperties != null) {
								XMLUtils.loadConfigProperies(nodesProperties, properties);
							}
							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				} else {
					// Logs the file name and base expression when the base query gives no node
					// list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(
							Base64.copyValueOf("", 92 - 34) + filename
									+ Base64.copyValueOf("", 613 / 137) + xExpBaseNode + FileChunk.getChars(109 + 51, ""));
				}
			}
		} catch (Exception e) {
			// Parse, XPath and cast failures all land here after logging the file name.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 38 + 76)+filename+Base64.copyValueOf("", 365 / 79)+e.toString());
			e.printStackTrace();
		}
	}

}
