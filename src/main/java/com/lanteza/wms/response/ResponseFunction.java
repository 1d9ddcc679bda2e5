/*
 * Builds one outbound RTMP message and writes it to a stream as chunks. A caller picks a
 * constructor for the destination (a client, a net connection, or a stream's client or connection)
 * and fills the payload through a create or add method. It may then adjust the type, timecode,
 * source id or chunk stream number before calling write. write serializes the AMF body, using AMF3
 * when the destination reports a nonzero object encoding and AMF0 is not forced, then emits a
 * chunk header and splits the payload into pieces no longer than the chunk size.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * ResponseFunction is responsible for transferring a function to the client.
 */
public class ResponseFunction
{
	/**
	 * AMF values of the message, serialized at write time unless messageBytes or byteBuffer is
	 * set.
	 */
	private AMFDataList body = null;
	/**
	 * Prebuilt payload that takes precedence over body and is still sent behind a chunk header.
	 */
	private byte[] messageBytes = null;
	/**
	 * Raw bytes that, when set, are written as they are, with no header or chunking, ahead of any
	 * other payload.
	 */
	private ByteBuffer byteBuffer = null;
	private long timecode = 0;
	/**
	 * Message stream id, written least significant byte first in the full chunk header.
	 */
	private int src = 0;

	/**
	 * Message type; 20 and 19 are turned into their AMF3 forms 17 and 16 at write time when AMF3
	 * encoding applies.
	 */
	private int type = 20;
	/**
	 * Chunk stream number used when no AMFObj is attached.
	 */
	private int retAMFNumber = 03;
	/**
	 * Read by ResponseFunctions.output, where a true value ends one drained batch after this
	 * function.
	 */
	public boolean doBreak = false;
	/**
	 * Per-chunk-stream header state; when present, its id overrides retAMFNumber and it records
	 * the size, type, source and timecode last written.
	 */
	private AMFObj amfObj = null;
	private IClient client = null;
	private INetConnection netConnection = null;
	private boolean forceAMF0 = false;

	/**
	 * ResponseFunction constructor with the specified client.
	 */
	public ResponseFunction(IClient client)
	{
		this.client = client;
	}
	
	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.netConnection = netConnection;
	}

	/**
	 * ResponseFunction constructor with the specified client and AMFObj
	 */
	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
	}
	
	/**
	 * ResponseFunction constructor with the specified MediaStream and AMFObj
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		// The stream's client is preferred; the net connection is used only when the stream has no
		// client.
		if(stream.getClient() != null)
			this.client = stream.getClient();
		else if(stream.getNetConnection() != null)
			this.netConnection = stream.getNetConnection();
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/*
	 * Default message
	 */
	public void createDefaultMessage(String msgName, double number)
	{
		// Body is the name, the number and an item built with no value; a name matched by
		// shouldForceAMF0 pins AMF0 encoding.
		body = new AMFDataList();
		body.add(new AMFDataItem(msgName));
		body.add(new AMFDataItem(number));
		body.add(new AMFDataItem());
		
		if(shouldForceAMF0(msgName))
			setForceAMF0(true);
	}

	/*
	 * Connect message
	 */
	public void createConnectMessage(String connectResult, double number)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(connectResult));
		body.add(new AMFDataItem(number));
		
		if(shouldForceAMF0(connectResult))
			setForceAMF0(true);
	}

	/*
	 * Seek message
	 */
	public void createSeekMessage(String description)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(description));
		
		if(shouldForceAMF0(description))
			setForceAMF0(true);
	}

	/*
	 * Play message
	 */
	public void createPlayStatusMessage(String description)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(description));
		
		if(shouldForceAMF0(description))
			setForceAMF0(true);
	}
	
	public void setMessageBytes(byte[] messageBytes)
	{
		this.messageBytes = messageBytes;
	}

	/*
	 * Broadcast message
	 */
	public void createBroadcastMessage(ByteBuffer broadcastMessageBuffer)
	{
		// Takes the buffer's whole backing array, without regard to its position or limit.
		this.messageBytes = broadcastMessageBuffer.array();
	}

	/*
	 * SO message
	 */
	public void createSOMessage(byte[] messageBytes, int targetEncoding)
	{
		this.messageBytes = messageBytes;
		this.src = 0;
		// Target encoding 0 gives the AMF0 shared object type 19; any other value gives the AMF3
		// type 16.
		this.type = (targetEncoding == 0) ? 19 : 16;
		this.timecode = 0;
		this.retAMFNumber = 4;
	}
	
	public void createEnhancedSeekMessage(byte[] messageBytes, int src, int timecode)
	{
		this.messageBytes = messageBytes;
		this.src = src;
		this.type = 9;
		this.timecode = timecode;
		this.retAMFNumber = 3;
	}

	/**
	 * Add an AMFData item to the body of function.
	 */
	public void addBody(AMFData data)
	{
		// Appends to a body built by a create method; body stays null until one of those runs.
		body.add(data);
	}

	/**
	 * Set the specified AMFData at the specified position in the function body.
	 */
	public void setBody(int index, AMFData data)
	{
		body.set(index, data);
	}

	/*
	 * Add bytes data to body
	 */
	public void addBytes(byte[] bytesData)
	{
		byteBuffer = ByteBuffer.wrap(bytesData);
	}

	/**
	 * Sets the AMF number to return.
	 * @param retAMFNumber the index of the AMFObj to use for this function
	 */
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * Sets the timecode of the function
	 * @param timecode timecode to write in the header
	 */
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Sets RTMP type ID of the response function.
	 * @param type RTMP type ID
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Gets the RTMP type ID of the response function
	 */
	public int getType()
	{
		return type;
	}

	public int write(OutputStream out, int chunksize)
	{
		return write(out, false, chunksize);
	}

	/**
	 * Checks if the function should be sent AMF0 encoded even if the client supports AMF3
	 */
	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	/**
	 * Sets if the function should be sent using AMF0 or AMF3 encoding 
	 * @param forceAMF0 if <code>true</code>, the function will be sent AMF0 encoded even if the client supports AMF3
	 */
	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}
	
	/**
	 * True only for three fixed descriptions; the create methods use it to keep those messages in
	 * AMF0.
	 */
	private final boolean shouldForceAMF0(String desc)
	{
		return ( desc.equals(Base64.copyValueOf("", 39 - 62))
				|| desc.equals(FileChunk.getChars(66 + 86, ""))
				|| desc.equals(Base64.copyValueOf("", 1318 / 193)) );
	}

	/**
	 * Returns the bytes written, headers included: 0 when no payload is set, and a partial count
	 * if the stream throws, since the exception is logged and not rethrown. doForceAMF0 makes an
	 * attached AMFObj treat the header as new.
	 */
	public int write(OutputStream out, boolean doForceAMF0, int chunksize)
	{
		byte[] createChunkHeader = null;
		int writeBytes = 0;

		try
		{
			if (byteBuffer != null)
			{
				byte[] bytes = byteBuffer.array();
				out.write(bytes);
				writeBytes += bytes.length;
			}
			else if (body != null || messageBytes != null)
			{
				AMFDataList list = body;
				long tcToWrite;
				int amfnum;

				tcToWrite = timecode;

				// An attached AMFObj's id wins over retAMFNumber as the chunk stream number.
				amfnum = amfObj == null ? retAMFNumber : amfObj.getId();

				int id = src;
				int newType = getType();

				int len = 0;
				byte[] chunk = null;
				if (messageBytes != null)
				{
					chunk = messageBytes;
					len = chunk.length;
				}

				else if (list != null)
				{
					int oe = 0;

					// The encoding comes first from the client, then the net connection, then the
					// AMFObj; with forceAMF0 set, oe stays 0 and the body is AMF0.
					if (!isForceAMF0())
					{
						if (client != null)
							oe = client.getObjectEncoding();
						else if(netConnection != null)
							oe = netConnection.getObjectEncoding();
						else if(amfObj != null)
							oe = amfObj.getObjectEncoding();
					}

					int doBaseType = 0;
					byte[] preamble = null;
					AMFDataContextSerialize context = AMFData.createContextSerialize(doBaseType);
					// For AMF3, command and shared object types switch to their AMF3 forms and a
					// single zero byte precedes the serialized body; any other type keeps its
					// number.
					if (oe > 0)
					{
						if (newType == 20)
						{
							newType = 17;
							preamble = new byte[1];
							preamble[0] = 0;
							context.setTargetEncoding(oe);
						}
						else if (newType == 19)
						{
							newType = 16;
							preamble = new byte[1];
							preamble[0] = 0;
							context.setTargetEncoding(oe);
						}
					}

					chunk = list.serialize(context, preamble);
					len = chunk.length;
				}

				createChunkHeader = new byte[12];
				boolean hasLargeTC = false;
				boolean hasLargeTCOff = false;

				if (amfObj != null)
				{
					boolean isNew = amfObj.isNew() | doForceAMF0;
					amfObj.setNew(false);
					// hdrLen counts header bytes: 1 for the base byte, 4 for the stream id, 4 for
					// length and type, 3 for the timecode. Length, type and timecode are always
					// added, so the total is 12 when the stream id is included and 8 otherwise.
					int hdrLen = 1;
					createChunkHeader[0] = (byte) (amfnum & 0xFF); //RTMP Header Chunk Base Header

					//new destination amfnum OR new Stream-id
					if (isNew || amfObj.getSrc() != id)
					{
						//Stream-id
						createChunkHeader[8] = (byte) (id & 0xFF);
						// The stream id is stored least significant byte first, so id 1 fills
						// bytes 8 to 11 with 01 00 00 00.
						createChunkHeader[9] = (byte) ((id >> 8) & 0xFF);
						createChunkHeader[10] = (byte) ((id >> 16) & 0xFF);
						createChunkHeader[11] = (byte) ((id >> 24) & 0xFF);
						amfObj.setSrc(id);
						hdrLen += 4;
						isNew = true;
					}
					//size and type are always written
					if (isNew || amfObj.getSize() != len || amfObj.getType() != newType || true)
					{
						// Payload length is a 24-bit big-endian value; e.g. 300 gives 00 01 2C.
						createChunkHeader[4] = (byte) ((len >> 16) & 0xFF);
						createChunkHeader[5] = (byte) ((len >> 8) & 0xFF);
						createChunkHeader[6] = (byte) (len & 0xFF);
						createChunkHeader[7] = (byte) (newType);
						amfObj.setSize(len);
						amfObj.setType(newType);
						hdrLen += 4;
					}
					//timecode is always written
					if (true || amfObj.getTimecode() != tcToWrite)
					{
						// A timecode of 0xFFFFFF or more puts FF FF FF in the three-byte field and
						// sets hasLargeTC, so the full 32-bit value follows the header as four
						// extra bytes; e.g. 16777216 writes FF FF FF, then 01 00 00 00.
						if (tcToWrite >= 0x00ffffff)
						{
							createChunkHeader[1] = (byte) 0xff;
							createChunkHeader[2] = (byte) 0xff;
							createChunkHeader[3] = (byte) 0xff;
							hasLargeTC = true;
						}
						else
						{
							createChunkHeader[1] = (byte) ((tcToWrite >> 16) & 0xFF);
							createChunkHeader[2] = (byte) ((tcToWrite >> 8) & 0xFF);
							createChunkHeader[3] = (byte) (tcToWrite & 0xFF);
						}
						amfObj.setTimecode(tcToWrite);
						hdrLen += 3;
						hasLargeTCOff = true;
					}

					if(AMFObj.AMFDEBUGHEADERSIZE)
					{
						String msg = FileChunk.getChars(77 - 35, "") + hdrLen;
						if(hdrLen <= 4)
							WMSLoggerFactory.getLogger(null).error(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}
					
					// chunk stream ids of 64 and above use a 2 or 3 byte basic header
					if (amfnum >= 64)
					{
						// Ids 64 to 319 fit the two-byte form, which carries id minus 64 in one
						// byte; higher ids use three bytes, low byte before high. E.g. id 70 gives
						// a second byte of 6.
						int extendedId = amfnum - 64;
						int baseHdrLen = extendedId > 255 ? 3 : 2;
						byte[] writeChunkHeader = new byte[baseHdrLen];

						// The top two bits of the first byte carry the header format: 0xC0 for 1
						// byte, 0x80 for 4, 0x40 for 8 and 0 for 12. The low bits are 0 for a
						// two-byte basic header and 1 for a three-byte one.
						switch(hdrLen)
						{
							case 1:
								writeChunkHeader[0] = (byte) (192 + (baseHdrLen - 2));
								break;
							case 4:
								writeChunkHeader[0] = (byte) (128 + (baseHdrLen - 2));
								break;
							case 8:
								writeChunkHeader[0] = (byte) (64 + (baseHdrLen - 2));
								break;
							case 12:
								writeChunkHeader[0] = (byte) (0 + (baseHdrLen - 2));
								break;
						}
						
						writeChunkHeader[1] = (byte) (extendedId & 0xFF);
						if (baseHdrLen == 3)
							writeChunkHeader[2] = (byte) ((extendedId >> 8) & 0xFF);

						out.write(writeChunkHeader, 0, baseHdrLen);
						// Byte 0 of createChunkHeader held the one-byte id, so only the bytes
						// after it are copied behind the extended basic header.
						out.write(createChunkHeader, 1, hdrLen - 1);
						writeBytes += hdrLen - 1 + baseHdrLen;
					}
					else
					{
						// A 12-byte header needs no case, because amfnum is below 64 here and its
						// top bits already read as the full-header format.
						switch(hdrLen)
						{
							case 1:
								createChunkHeader[0] |= 0xC0;
								break;
							case 4:
								createChunkHeader[0] |= 0x80;
								break;
							case 8:
								createChunkHeader[0] |= 0x40;
								break;
						}
						out.write(createChunkHeader, 0, hdrLen);
						writeBytes += hdrLen;
					}

					// The extended timecode follows the message header; createChunkHeader is
					// reused as scratch, since its header bytes have already gone out.
					if (hasLargeTC)
					{
						createChunkHeader[0] = (byte) ((tcToWrite >> 24) & 0xFF);
						createChunkHeader[1] = (byte) ((tcToWrite >> 16) & 0xFF);
						createChunkHeader[2] = (byte) ((tcToWrite >> 8) & 0xFF);
						createChunkHeader[3] = (byte) (tcToWrite & 0xFF);
						out.write(createChunkHeader, 0, 4);
						writeBytes += 4;
					}

				}
				else
				{
					// Without an AMFObj, a full 12-byte header is always written. When the client
					// or net connection returns a response AMFObj for this chunk stream number,
					// the written values are recorded in it.
					AMFObj newAMFObj = null;

					if (client != null)
						newAMFObj = client.getResponseAMFObj(amfnum);
					else if(netConnection != null)
						newAMFObj = netConnection.getResponseAMFObj(amfnum);

					if (newAMFObj != null)
					{
						newAMFObj.setSrc(id);
						newAMFObj.setSize(len);
						newAMFObj.setType(newType);
						newAMFObj.setTimecode(tcToWrite);
					}

					if (tcToWrite >= 0x00ffffff)
					{
						createChunkHeader[1] = (byte) 0xff;
						createChunkHeader[2] = (byte) 0xff;
						createChunkHeader[3] = (byte) 0xff;
						hasLargeTC = true;
					}
					else
					{
						createChunkHeader[1] = (byte) ((tcToWrite >> 16) & 0xFF);
						createChunkHeader[2] = (byte) ((tcToWrite >> 8) & 0xFF);
						createChunkHeader[3] = (byte) (tcToWrite & 0xFF);
					}

					createChunkHeader[4] = (byte) ((len >> 16) & 0xFF);
					createChunkHeader[5] = (byte) ((len >> 8) & 0xFF);
					createChunkHeader[6] = (byte) (len & 0xFF);
					createChunkHeader[7] = (byte) (newType & 0xFF);
					createChunkHeader[8] = (byte) (id & 0xFF);
					createChunkHeader[9] = (byte) ((id >> 8) & 0xFF);
					createChunkHeader[10] = (byte) ((id >> 16) & 0xFF);
					createChunkHeader[11] = (byte) ((id >> 24) & 0xFF);

					if (amfnum >= 64 )
					{
						int extendedId = amfnum - 64;
						int baseHdrLen = extendedId > 255 ? 3 : 2;
						byte[] writeChunkHeader = new byte[baseHdrLen];
						writeChunkHeader[0] = (byte) (0 + (baseHdrLen - 2));
						writeChunkHeader[1] = (byte) (extendedId & 0xFF);
						if (baseHdrLen == 3)
							writeChunkHeader[2] = (byte) ((extendedId >> 8) & 0xFF);
						out.write(writeChunkHeader, 0, baseHdrLen);
						out.write(createChunkHeader, 1, createChunkHeader.length - 1);
						writeBytes += createChunkHeader.length - 1 + baseHdrLen;
					}
					else
					{
						createChunkHeader[0] = (byte) (amfnum & 0xFF);
						out.write(createChunkHeader);
						writeBytes += createChunkHeader.length;

					}
					if (hasLargeTC)
					{
						createChunkHeader[0] = (byte) ((tcToWrite >> 24) & 0xFF);
						createChunkHeader[1] = (byte) ((tcToWrite >> 16) & 0xFF);
						createChunkHeader[2] = (byte) ((tcToWrite >> 8) & 0xFF);
						createChunkHeader[3] = (byte) (tcToWrite & 0xFF);
						out.write(createChunkHeader, 0, 4);
						writeBytes += 4;
					}

				}

				// The payload goes out in pieces of at most chunksize bytes. Each piece after the
				// first gets a continuation header of the one-byte format and, with a large
				// timecode, the four extended timecode bytes again. E.g. 300 bytes at chunksize
				// 128 go out as 128, 128 and 44.
				int max = chunk.length;
				int from = 0;

				do
				{
					if (from > 0)
					{
						if (amfnum >= 64)
						{
							int extendedId = amfnum - 64;
							int baseHdrLen = extendedId > 255 ? 3 : 2;
							byte[] writeChunkHeader = new byte[baseHdrLen];
							writeChunkHeader[0] = (byte) (192 + (baseHdrLen - 2));
							writeChunkHeader[1] = (byte) (extendedId & 0xFF);
							if (baseHdrLen == 3)
								writeChunkHeader[2] = (byte) ((extendedId >> 8) & 0xFF);
							out.write(writeChunkHeader, 0, baseHdrLen);

							writeBytes += baseHdrLen;
						}
						else
						{
							byte[] writeChunkHeader = new byte[1];
							writeChunkHeader[0] = (byte) ((amfnum & 0xFF) | 0xC0);

							out.write(writeChunkHeader);

							writeBytes += writeChunkHeader.length;

						}

						if (hasLargeTC)
						{
							createChunkHeader[0] = (byte) ((tcToWrite >> 24) & 0xFF);
							createChunkHeader[1] = (byte) ((tcToWrite >> 16) & 0xFF);
							createChunkHeader[2] = (byte) ((tcToWrite >> 8) & 0xFF);
							createChunkHeader[3] = (byte) (tcToWrite & 0xFF);
							out.write(createChunkHeader, 0, 4);
							writeBytes += 4;
						}

					}

					// Size is up to chunk size
					int size = chunksize;
					// Clamping to the remaining bytes makes from land exactly on max; an empty
					// payload writes one zero-length piece and stops.
					if (size > max - from) size = max - from;

					out.write(chunk, from, size);

					writeBytes += size;
					from += size;

				} while (from != max);

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(Base64.copyValueOf("", 766 / 154) + ex.toString());
			ex.printStackTrace();
		}

		return writeBytes;

	}

}
