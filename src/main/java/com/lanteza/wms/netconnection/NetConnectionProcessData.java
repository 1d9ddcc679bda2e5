/*
 * Reassembles chunked protocol messages from the newest bytes of a network buffer and dispatches
 * each completed message. Bytes are scanned chunk by chunk. Each chunk header names a channel
 * whose AMFObj, cached in the connection's reqAMFObjs list, keeps size, type, source and timecodes
 * between chunks and between calls. When a message's byte count is reached, media types feed an
 * IMediaStream, control types 1, 3 and 4 are handled inline, and function types go to
 * NetConnectionProcessFunctions.processFunctions. An incomplete trailing chunk is saved as the
 * connection's leftover data and prepended on the next call, and partial functions are parked on
 * the connection the same way.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	// parses the chunked messages in the incoming buffer and dispatches them
	public static void processNextRequest(INetConnection netConnection, ByteBuffer byteBuffer, int streamId, int len, List<RequestFunction> requestFunctions)
	{
		// Only the last len bytes of byteBuffer are new, and byteBuffer is released in the finally
		// block whatever happens, so callers must not use it afterwards; after setup,
		// chunk[off..len) holds the bytes to parse.
		try
		{
			int off = 0;

			byte[] chunk = null;

			int chunkOffset = 0;
			int chunkLen = len;

			// Leftover bytes are taken from the connection and cleared first, so they are never
			// parsed twice; the new bytes are appended after them in a fresh array and parsing
			// starts at index 0.
			byte[] leftOverData = netConnection.getLeftOverData();
			netConnection.clearLeftOverData();
			if (leftOverData != null)
			{
				// we have the data from the last time we processed in the buffer
				int newLen = leftOverData.length + chunkLen;
				chunk = new byte[newLen];
				System.arraycopy(leftOverData, 0, chunk, 0, leftOverData.length);

				// get data from the new data remaining in byte buffer
				// position to the last len bytes
				byteBuffer.position(byteBuffer.limit() - chunkLen);

				byteBuffer.get(chunk, leftOverData.length, chunkLen);
				chunkOffset = 0;
				chunkLen = newLen;
			}
			else
			{
				try
				{
					// try to get the underlying array
					chunk = byteBuffer.array();
					// With a backing array, parsing works in place: for limit 1000 and len 300,
					// off becomes 700 and chunkLen 1000, so indexes 700 to 999 are read.
					off = byteBuffer.limit() - chunkLen;
					chunkOffset = off;
					chunkLen += chunkOffset;
				}
				catch (Exception e)
				{
					// If array() throws, off is still 0 and the new bytes are copied into an array
					// of exactly len bytes.
					chunk = null;
				}

				// copy data into byte array if we can't get the underlying array
				if (chunk == null)
				{
					chunk = new byte[chunkLen];
					byteBuffer.position(byteBuffer.limit() - chunkLen);
					byteBuffer.get(chunk);
				}
			}

			// From here len is the end index in chunk, not a byte count.
			len = chunkLen;

			chunkOffset = off;
			chunkLen = len - chunkOffset;

			// this is the collection of function containers that contain partial data
			Map<Integer, RequestFunction> functionsInProgress = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> activePartialFunctions = netConnection.getPartialFunctions();
			// Partial functions from earlier calls are copied into the local map keyed by channel
			// number and re-added to requestFunctions; the connection's table is cleared now and
			// refilled at the end with those still partial.
			for(Integer obj : activePartialFunctions.keySet())
			{
				functionsInProgress.put(obj, activePartialFunctions.get(obj));
				requestFunctions.add(activePartialFunctions.get(obj));
			}
			netConnection.clearPartialFunctions();

			List<AMFObj> reqAMFObjs = netConnection.getReqAMFObjs();
			MediaStreamMap streams = netConnection.getStreams();

			// Local copy, updated by a type 1 message so the rest of this buffer is cut with the
			// new size.
			int receiveChunkSize = netConnection.getReceiveChunkSize();

			IMediaStream stream = null;

			// Source of the last message routed to a stream in this call; the stream lookup is
			// repeated only when the source changes.
			int streamSrc = -1;
			int prevStreamSrc = streamSrc;

			AMFObj amfobj = null;
			int prevWmsNumber = -1;
			
			int prevStreamId = -1;
			
			// Keeps the connection from being closed more than once when several errors occur in
			// one buffer.
			boolean errorLogged = false;
			do
			{
				// pos walks the current chunk while off stays at its start until the chunk is
				// consumed, so each "pos = off; break" leaves the whole unfinished chunk as
				// leftover data.
				int pos = off;

				// header length
				int headerLen = 0;

				// AMF Object
				switch (chunk[pos] & 0xC0)
				{
				// The top two bits of the first byte select the header length, counting that byte:
				// 00 gives 12, 01 gives 8, 10 gives 4, 11 gives 1; for example 0x43 masks to 0x40,
				// an 8-byte header on channel 3.
				case 0x00:
					headerLen = 12;
					break; // 00
				case 0x40:
					headerLen = 8;
					break; // 01
				case 0x80:
					headerLen = 4;
					break; // 10
				case 0xC0:
					headerLen = 1;
					break; // 11
				default:
					String ch = Integer.toHexString(chunk[pos] & 0xff);
					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(38 + 123, "") + ch + Base64.copyValueOf("", 36 + 98) + off);

					if (!errorLogged)
					{
						netConnection.close();
						errorLogged = true;
					}
					break;
				}

				int encodingSize = 0;

				// The low six bits are the channel number; values 0 and 1 announce a one- or
				// two-byte channel number that follows.
				int wmsNumber = (chunk[pos] & 0x3F);
				
				// use extended encoding scheme
				if (wmsNumber <= 1)
				{
					pos += 1;
					encodingSize += wmsNumber + 1;
					// make sure we have the data to compute the size
					if (pos + encodingSize > len)
					{
						pos = off;
						break;
					}

					// Extended channel numbers start at 64: first byte 0x00 followed by 5 gives
					// channel 69. Afterwards pos rests on the last extra byte, so the shared pos
					// += 1 below lands on the header fields.
					wmsNumber = 64 + BufferUtils.byteArrayToInt(chunk, pos, encodingSize, true);

					pos += encodingSize - 1;
				}

				// is next object in stream then used the cached AMFObj
				if (prevWmsNumber != wmsNumber)
				{
					amfobj = null;
					// AMFObj instances persist per channel, so fields left out of shorter headers
					// are inherited from the last header on that channel; the list is padded with
					// nulls up to the channel index.
					if (wmsNumber < reqAMFObjs.size())
					{
						amfobj = reqAMFObjs.get(wmsNumber);
					}
					if (amfobj == null)
					{
						amfobj = new AMFObj(wmsNumber, netConnection.getObjectEncoding());
						while (reqAMFObjs.size() <= wmsNumber)
							reqAMFObjs.add(null);
						reqAMFObjs.set(wmsNumber, amfobj);
					}
					prevWmsNumber = wmsNumber;
				}

				// make sure we have enough data to compute the size
				if ((pos + headerLen + encodingSize) > len)
				{
					pos = off;
					break;
				}

				// start of the payload
				pos += 1;

				long timeCode = -1;

				if (headerLen >= 4)
				{
					// 3 byte time code value
					timeCode = BufferUtils.byteArrayToInt(chunk, pos, 3, false);
					
					// A 3-byte value of 0xFFFFFF (16777215) marks an extended timecode, whose real
					// value follows as 4 more bytes after the header.
					amfobj.setLongTimecode(timeCode == 16777215L);
					
					pos += 3;
				}

				if (headerLen >= 8)
				{
					// 8- and 12-byte headers also carry a 3-byte message length and a 1-byte
					// message type.
					int ablen = BufferUtils.byteArrayToInt(chunk, pos, 3, false);
					pos += 3;

					amfobj.setSize(ablen);
					int type = 0xff & chunk[pos];
					pos += 1;

					amfobj.setType(type);
				}

				if (headerLen == 12)
				{
					// 4 byte reference number
					amfobj.setSrc(BufferUtils.byteArrayToInt(chunk, pos, 4, true));
					pos += 4;
				}

				// Tested on the cached flag, so 1-byte continuation headers on the same channel
				// also read 4 extra bytes until the message completes and the flag is reset.
				if(amfobj.isLongTimecode()) 
				{
					if ((pos + 4) > len)
					{
						pos = off;
						break;
					}

					// read 4 bytes for absolute time
					timeCode = BufferUtils.byteArrayToLong(chunk, pos, 4, false);
					amfobj.setTimecode(timeCode);
					pos += 4;
				}
				
				streamSrc = amfobj.getSrc();
				int type = amfobj.getType();

				// read at most one chunk
				int readLen = receiveChunkSize;

				// a header with a timecode starts a new message
				if (headerLen >= 4)
				{
					amfobj.clearByteContainer();
				}

				// bytes still missing for the current message
				int dif = amfobj.getSize() - amfobj.getByteContainerLevel();
				// A level beyond the declared size means broken framing: the first time, the
				// connection is closed and the loop ends with off at pos.
				if (dif < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", -42 - -24) + dif);
					if (!errorLogged)
					{
						netConnection.close();
						errorLogged = true;
						off = pos;
						break;
					}
					dif = 0;
				}

				// readLen is the smaller of the chunk size and the bytes missing: for size 300,
				// chunk size 128 and 256 bytes stored, dif is 44 and 44 bytes are read.
				if (readLen > dif)
				{
					readLen = dif;
				}

				// A chunk whose payload is not all present is left for the next call.
				if ((pos + readLen) > len)
				{
					pos = off;
					break;
				}

				// without a timecode in the header the stored timecode is used
				if (timeCode == -1)
				{
					timeCode = amfobj.getTimecode();
				}
				else
				{
					// Without an extended value, a 4- or 8-byte header's timecode is stored as the
					// channel's delta for later headers that carry none; a 12-byte header's value
					// is handled as absolute below.
					if (headerLen < 12 && !amfobj.isLongTimecode())
						amfobj.setTimecode(timeCode);
				}

				// If we are about to start a new message, update our absolute
				// time.
				if (amfobj.isByteContainerEmpty())
				{
					// Absolute time changes only at the first chunk of a message: extended values
					// and 12-byte headers set it, shorter headers add their value as a delta.
					long absoluteTimecode = amfobj.getAbsTimecode();
					if (amfobj.isLongTimecode())
					{
						amfobj.setAbsTimecodeLong(timeCode);
						FileChunk.getChars(89 - 53, "");
					}
					else if (headerLen == 12)
					{
						long absTime = amfobj.getAbsTimecode();
						long absTimeMSB = absTime & ~0xffffffL;
						long absTimeCM = absTime & 0xffffffL;
						// roll-over check
						if (absTimeMSB > 0 && absTimeCM <= 250 && timeCode >= 0xFFFF06)
						{
							// A 24-bit stamp within 250 of its maximum while the stored low 24
							// bits are at most 250 is placed in the previous 24-bit period:
							// absTime 0x1000064 with timeCode 0xFFFF10 gives 0x1000000 - 0x1000000
							// + 0xFFFF10 = 0xFFFF10.
							long abstime = absTimeMSB - 0x1000000L + timeCode;
							amfobj.setAbsTimecodeLong(abstime);
							Base64.copyValueOf("", 29 * 19);
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.copyValueOf("", -13 - 30) + absTimeMSB + FileChunk.getChars(875 / 141, "") + absTimeCM + FileChunk.getChars(673 / 208, "") + timeCode + Base64.copyValueOf("", 1137 / 247) + abstime);
						}
						else
						{
							amfobj.setAbsTimecodeShort(timeCode);
							// If the absolute time was still 0, the same value also becomes the
							// stored timecode used by later headers without one.
							if (absoluteTimecode == 0)
								amfobj.setTimecode(timeCode);
							Base64.copyValueOf("", 23 * 35);
						}
					}
					else
					{
						amfobj.incAbsTimecode(timeCode);
						FileChunk.getChars(38 + 31, "");
					}
				}

				List<AMFObjChunk> amfObjChunks = null;

				// first chunk of a completed message
				AMFObjChunk amfObjChunk = null;

				// Now save up our chunk into the AMFObjChunk list
				amfobj.addChunk(chunk, pos, readLen);
				// Chunks are collected per channel until the level reaches the declared size.
				amfobj.incByteContainerLevel(readLen);

				boolean processNow = amfobj.isByteContainerFull();
				if (processNow)
				{
					// The first chunk is kept because control messages read their fields from its
					// start; the container and extended flag are reset so the next header begins a
					// new message.
					amfObjChunks = amfobj.getChunks();

					if (amfObjChunks.size() > 0)
						amfObjChunk = amfObjChunks.get(0);

					amfobj.clearByteContainer();
					
					amfobj.setLongTimecode(false);
				}

				if (processNow)
				{
					// Audio (8), video (9) and data (18, 15) messages with a positive source go to
					// a media stream; types 18 and 15 are also dispatched as functions further
					// down.
					if ((type == 8 || type == 9 || type == 18 || type == 15) && streamSrc > 0)
					{
						if (streamSrc != prevStreamSrc)
						{
							// A target stream set on the connection overrides the lookup by
							// source.
							IMediaStream targetStream = ((NetConnection)netConnection).getTargetStream();
							if(targetStream != null)
								stream = targetStream;
							else
								stream = streams.getStream(netConnection, streamSrc);
						}

						if (stream != null)
						{
							prevStreamSrc = streamSrc;

							int size = amfobj.getSize();

							// Each packet is announced with size and absolute time, then fed chunk
							// by chunk, each chunk's length counted as incoming media bytes.
							if (type == 8)
							{
								stream.setAudioSize(size);
								stream.setAudioTC(amfobj.getAbsTimecode());
								stream.startAudioPacket();
								for (AMFObjChunk chunk1 : amfObjChunks)
								{
									stream.addAudioData(chunk1.buffer, chunk1.offset, chunk1.len);
									((NetConnection)netConnection).incrementMediaInBytes(chunk1.len);
								}
							}
							else if (type == 9)
							{
								stream.setVideoSize(size);
								stream.setVideoTC(amfobj.getAbsTimecode());
								stream.startVideoPacket();
								for (AMFObjChunk chunk1 : amfObjChunks)
								{
									stream.addVideoData(chunk1.buffer, chunk1.offset, chunk1.len);
									((NetConnection)netConnection).incrementMediaInBytes(chunk1.len);
								}
							}
							else if (type == 18 || type == 15)
							{
								stream.setDataType(type);
								stream.setDataSize(size);
								stream.setDataTC(amfobj.getAbsTimecode());
								stream.startDataPacket();
								for (AMFObjChunk chunk1 : amfObjChunks)
								{
									stream.addDataData(chunk1.buffer, chunk1.offset, chunk1.len);
									((NetConnection)netConnection).incrementMediaInBytes(chunk1.len);
								}
							}
						}
						else
						{
							// Forces a fresh lookup for the next media message.
							prevStreamSrc = -1;
						}
					}

					// audio and video are handled above
					if(type == 8 || type == 9)
						;
					else if (type == 1)
					{
						// change the size of the chunk we receive
						if (amfObjChunk != null)
						{
							// The new chunk size is the payload's first four bytes; a value of 0
							// or below keeps the current size.
							int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
							if (newChunkSize > 0)
								receiveChunkSize = newChunkSize;
						}

						netConnection.setReceiveChunkSize(receiveChunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.copyValueOf("", 61 - -22) + receiveChunkSize);
					}
					else if (type == 3)
					{
						// the value is read but not used
						int bytesReceived = 0;
						if (amfObjChunk != null)
							bytesReceived = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
					}
					else if (type == 4)
					{
						// Event messages start with a 2-byte event type; 4-byte parameters follow
						// at offsets 2 and 6.
						int ntype = 0;
						if (amfObjChunk != null)
							ntype = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
					
						// pass the two parameters on as a function call
						if (ntype == 3)
						{
							// get params
							int param1 = 0;
							int param2 = 0;

							if (amfObjChunk != null)
							{
								param1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								param2 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
							}
							
							// The reply is a four-item AMF list, serialized and wrapped as a
							// type-20 function with the first parameter as source, then dispatched
							// at once rather than queued.
							AMFDataList pongMessage = new AMFDataList();
							pongMessage.add(new AMFDataItem(FileChunk.getChars(32 + 11, "")));
							pongMessage.add(new AMFDataItem(0.0));
							pongMessage.add(new AMFDataItem());
							pongMessage.add(new AMFDataItem((double) param2));
							byte[] _result = pongMessage.serialize();
							RequestFunction func = new RequestFunction();
							func.setSize(_result.length);
							func.setSrc(param1);
							func.setType(20);
							func.setTimecode(amfobj.getAbsTimecode());
							func.setWmsNumber(wmsNumber);
							func.addData(_result, 0, _result.length);
							List<RequestFunction> functions = new ArrayList<RequestFunction>();
							functions.add(func);
							NetConnectionProcessFunctions.processFunctions(netConnection, functions);
						}
						// answer with an empty response
						else if (ntype == 6)
						{
							int streamid = 0;
							if (amfObjChunk != null)
								streamid = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

							// Fixed reply whose last four bytes carry streamid high byte first,
							// queued on the connection's response list.
							byte[] res = {0x02, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte)(streamid >> 24), (byte)(streamid >> 16), (byte)(streamid >> 8), (byte)streamid};

							ResponseFunction respFunc = new ResponseFunction(netConnection);
							respFunc.addBytes(res);
							netConnection.getRespFunctions().add(respFunc);
						}
						// ping response
						else if (ntype == 7)
						{
							int param1 = 0;
							if (amfObjChunk != null)
								param1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

							// The 4-byte value at offset 2 is reported as a ping result.
							netConnection.handlePingResult(param1, true);

						}
					}
					else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
					{
						RequestFunction func = functionsInProgress.get(new Integer(wmsNumber));

						// A function message without a positive size counts as a framing error: on
						// the first one the connection is closed and the loop stops.
						if (amfobj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(61 * 23, "") + type + FileChunk.getChars(51 * 39, "") + amfobj.getSize());
							if (!errorLogged)
							{
								netConnection.close();
								errorLogged = true;
								off = pos;
								break;
							}
						}
						
						boolean newFunc = (func == null);

						// a function still in progress is replaced as well
						if (!newFunc)
						{
							newFunc = true;
						}

						if (newFunc)
						{
							// The function takes its header fields from the channel's AMFObj and
							// is tracked by channel number; only a positive size puts it on
							// requestFunctions.
							func = new RequestFunction();
							func.setSize(amfobj.getSize());
							func.setSrc(amfobj.getSrc());
							func.setType(type);
							func.setTimecode(amfobj.getAbsTimecode());
							func.setWmsNumber(wmsNumber);

							functionsInProgress.put(new Integer(wmsNumber), func);
							if (amfobj.getSize() > 0)
								requestFunctions.add(func);
						}
					
						if (func != null)
						{
							for (AMFObjChunk chunk1 : amfObjChunks)
								func.addData(chunk1.buffer, chunk1.offset, chunk1.len);

							if (processNow)
							{
								// Once its chunks are appended, the function is dispatched alone
								// and dropped from both collections, so it is not parked as
								// partial at the end.
								List<RequestFunction> functionsList = new ArrayList<RequestFunction>();
								functionsList.add(func);
								NetConnectionProcessFunctions.processFunctions(netConnection, functionsList);
	
								requestFunctions.remove(func);
								functionsInProgress.remove(new Integer(wmsNumber));
							}
								
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(129 / 40, ""));
						}
					}
				}

				// The next chunk starts right after this chunk's payload.
				off = pos + readLen;
				
			} while (off < len); // out while processing input bytes
			// Bytes from off to len belong to an unfinished chunk and are saved for the next call.
			if (off < len)
			{
				// we have leftover chunk data
				netConnection.setLeftOverData(chunk, off, len - off);
			}

			// Functions still partial are parked on the connection by channel number and removed
			// from requestFunctions, so the caller's list keeps only the rest.
			Iterator<RequestFunction> iter = requestFunctions.iterator();
			while (iter.hasNext())
			{
				RequestFunction requestFunction = iter.next();
				// move the functions which are partial to a reference table so
				// we can use them in the next iteration
				if (requestFunction.isPartial())
				{
					netConnection.addPartialFunction(new Integer(requestFunction.getWmsNumber()), requestFunction);
					iter.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed; leftover data and partial functions already
			// cleared from the connection are then not restored.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.copyValueOf("", 55 * 31) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			byteBuffer.release();
		}
	}
}
