/*
 * Parses RTMP chunks received for one client, joining them to any bytes left over from the
 * previous call, and rebuilds each chunk stream's messages in AMFObj containers kept on the
 * client. Completed audio, video and data messages go to the client's own media stream. Chunk-size
 * and ping control messages are handled inline. Command and data messages become RequestFunction
 * entries appended to client_cmds. An incomplete trailing chunk is saved on the client with
 * setLeftOverData, and partial functions are handed back with addPartialFunction, so the next call
 * resumes where this one stopped. Malformed headers or too much pending data close the session and
 * remove the client from the vhost.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {
	/**
	 * Slack, in timecode units, used for 24-bit timestamp rollover: the stored absolute time's low
	 * 24 bits must be at most this value for a full-header timestamp near 0xFFFFFF to count as one
	 * sent before the wrap.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;

	/**
	 * Reads contentLength bytes from the buffer's backing array, starting at contentIndex. The
	 * buffer is released in the finally block on every path, so the caller must not use it
	 * afterwards. Functions carried over as partial from the previous call are added to
	 * client_cmds before new ones.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buffer, int contentIndex, int contentLength, List client_cmds) {
		boolean error = false;
		try {
			// leftOverSize is the count of new bytes still needed to finish the chunk split at the
			// end of the last call. It was saved as continuousLen, or is 0 when unknown. Clearing
			// at once lets this call save a fresh remainder.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverSize = client.getLeftOverMissing();
			client.clearLeftOverData();

			buffer.position(0);

			// content starts with the current index for the content buffer
			int contentOff = contentIndex;
			byte[] content = buffer.array();

			// chunks to parse, left-over data first
			ContentChunk[] contentChunks = null;
			if (leftOverData != null)
			{
				// Example: 10 left-over bytes, 6 missing, 100 new bytes. Chunk 0 is a 16-byte copy
				// that holds exactly the finished chunk. Chunk 1 parses the original array from
				// contentOff+6. When exactly 6 new bytes arrive, only chunk 0 exists.
				if (leftOverSize > 0 && leftOverSize <= contentLength) {
					int chunkCount = leftOverSize<contentLength?2:1;
					contentChunks = new ContentChunk[chunkCount];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length+leftOverSize;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData,0,contentChunks[0].myData,0,leftOverData.length);
					System.arraycopy(content,contentOff,contentChunks[0].myData,leftOverData.length,leftOverSize);
					if(contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						// myDataLen is an end offset, not a length, because parsing starts at
						// index rather than 0.
						contentChunks[1].myDataLen = contentOff+contentLength;
						contentChunks[1].myData = content;
						contentChunks[1].index = contentOff+leftOverSize;
					}
				} else {
					// When the missing count is unknown or larger than what arrived, everything is
					// joined into one copy parsed from 0. The loop then stops again wherever the
					// data runs out.
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length+contentLength;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData,0,contentChunks[0].myData,0,leftOverData.length);
					System.arraycopy(content,contentOff,contentChunks[0].myData,leftOverData.length,contentLength);
				}
			}
			else
			{
				// Without left-over data the received array is parsed in place, from contentOff to
				// contentOff+contentLength.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = contentOff+contentLength;
				contentChunks[0].myData = content;
				contentChunks[0].index = contentOff;
			}

			int index = 0;

			// Open functions keyed by chunk stream number, seeded with the partial functions
			// carried over. Those functions are re-added to client_cmds so callers see them ahead
			// of new ones.
			Map functions = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			Iterator itr = partialFunctions.keySet().iterator();
			while(itr.hasNext())
			{
				Integer findex = (Integer)itr.next();
				functions.put(findex,partialFunctions.get(findex));
				client_cmds.add(partialFunctions.get(findex));
			}
			client.clearPartialFunctions();

			// Client-owned list indexed by chunk stream id. Its containers persist across calls,
			// so a message split over several reads keeps filling the same AMFObj.
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();

			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream stream = null;
			// Caches the message stream id of the last media lookup so consecutive media messages
			// for the same stream skip streams.getStream.
			int lastCmdSrc = -1;
			AMFObj reqAMFObj = null;
			int lastwmsNumber = -1;
			int cmdFrom = -1;

			int totalLen = 0;

			for(int i = 0; i<contentChunks.length; i++)
			{
				index = contentChunks[i].index;
				content = contentChunks[i].myData;
				contentLength = contentChunks[i].myDataLen;
				int continuousLen;
				
				// Each pass parses one chunk: basic header, message header, optional extended
				// timestamp, then up to receiveChunkSize payload bytes. Whenever the data runs
				// out, index goes back to saveIndex and the loop breaks, so the whole chunk is
				// kept as left over.
				do
				{
					int saveIndex = index;
					continuousLen = 0;
					int headerSize = 1;
					
					// Get RTMP header size
					switch (content[index] & 0xC0)
					{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
						default:
							// Logs the client id, Flash version, the header bits and up to 128
							// bytes of hex from index, then disconnects the client.
							String client_type = client.getFlashVer();
							if(client_type == null)
								client_type = Base64.copyValueOf("", 29 + 112);
							String client_data = "";
							if(index >= 0)
							{
								int dumpsize = 128;
								if(dumpsize > (contentLength-index))
									dumpsize = (contentLength-index);
								if(dumpsize > 0)
									client_data = BufferUtils.encodeHexString(content, index, dumpsize);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 23 * 45)+client.getClientId()+""+client_type+Base64.copyValueOf("", 32 + 41)+(content[index] & 0xC0)+FileChunk.getChars(1364 / 244, "")+client_data);
							if(error == false)
								error = true;
							disconnectClient(vhost, client);
							break;
					}
					
					int selectorLen = 0;
					
					// Get RTMP chunk stream id
					int wmsNumber =  (content[index] & 0x3F);
					// Ids 0 and 1 mean one or two more id bytes follow, and the real id is 64 plus
					// their value. Index is left on the last id byte so that the shared index += 1
					// below moves past it. For ids of 2 and up, that step skips the single
					// basic-header byte instead.
					if(wmsNumber <= 1)
					{
						index++;
						selectorLen += (wmsNumber+1);
						if ((index+selectorLen) > contentLength)
						{
							index = saveIndex;
							break;
						}
						
						wmsNumber = 64+BufferUtils.byteArrayToInt(content, index, selectorLen, true);
						index += (selectorLen-1);
					}
					
					// Load object / encoding information
					if (lastwmsNumber != wmsNumber)
					{
						reqAMFObj = null;
						
						if (wmsNumber < reqAMFObjs.size())
							reqAMFObj = (AMFObj) reqAMFObjs.get(wmsNumber);
						
						if (reqAMFObj == null)
						{
							reqAMFObj = new AMFObj(wmsNumber, client.getObjectEncoding());
							while (reqAMFObjs.size() <= wmsNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(wmsNumber, reqAMFObj);
						}
						
						lastwmsNumber = wmsNumber;
					}
	
					// Checks that the whole header fits before any field is read.
					if ((index + headerSize + selectorLen) > contentLength)
					{
						index = saveIndex;
						break;
					}
					
					index += 1;
					
					long timeCode = -1;
					
					// A 3-byte timestamp: absolute for 12-byte headers, a delta for 4- and 8-byte
					// ones. The value 0xFFFFFF marks an extended timestamp.
					if(headerSize >= 4)
					{
						timeCode = BufferUtils.byteArrayToInt(content, index, 3, false);
						reqAMFObj.setLongTimecode(timeCode == 0xFFFFFFL);
						index += 3;
					} 
					
					// Reads the 3-byte message length and the 1-byte message type id into the
					// container.
					if (headerSize >= 8)
					{
						int cmdSize = BufferUtils.byteArrayToInt(content, index, 3, false);
						index += 3;
						reqAMFObj.setSize(cmdSize);
						reqAMFObj.setType(content[index] & 0xFF);
						index++;
					}

					if (headerSize == 12)
					{
                		int srcID = BufferUtils.byteArrayToInt(content, index, 4, true);
						reqAMFObj.setSrc(srcID);
						index += 4;
					}
					
					// The long-timecode flag stays set until the message completes, so 1-byte
					// continuation chunks of an extended-timestamp message also carry 4 extra
					// bytes.
					if (reqAMFObj.isLongTimecode())
					{
						if ((index + 4) > contentLength)
						{
							index = saveIndex;
							break;
						}
						timeCode = BufferUtils.byteArrayToLong(content, index, 4, false);
						index += 4;
					}

					int cmdSrc = reqAMFObj.getSrc();
					int cmdType = reqAMFObj.getType();

					int sliceLen = receiveChunkSize;
					// A header of 4 bytes or more starts a new message, so anything partly
					// collected on this chunk stream is dropped.
					if(headerSize >= 4)
					{
						reqAMFObj.clearByteContainer();
					}
					int objRemaining = (reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel());

					// A negative value means more bytes were collected than the message declares.
					// The code logs, disconnects, and carries on with nothing left to read.
					if (objRemaining < 0)
					{
						String client_type = client.getFlashVer();
						if(client_type == null)
							client_type = FileChunk.getChars(23 * 45, "");
						String client_data = "";
						
						if(saveIndex >= 0)
						{
							int dumpsize = 128;
							if(dumpsize > (contentLength-saveIndex))
								dumpsize = (contentLength-saveIndex);
							if(dumpsize > 0)
								client_data = BufferUtils.encodeHexString(content, saveIndex, dumpsize);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 17 * 39)+client.getClientId()+""+client_type+FileChunk.getChars(21 * 61, "")+headerSize+""+reqAMFObj.getByteContainerLevel()+""+client_data);
						if(error == false)
							error = true;
						disconnectClient(vhost, client);
						objRemaining = 0;
					}
					
					// Example: chunk size 128, a 300-byte message and 256 bytes already held leave
					// a 44-byte slice.
					if (sliceLen > objRemaining)
					{
						sliceLen = objRemaining;
					}
					
					// continuousLen becomes the number of bytes this chunk still lacks. For
					// example, a 128-byte slice with 50 bytes present gives 78, so the next call
					// knows exactly how many new bytes complete it.
					if ((index + sliceLen) > contentLength)
					{
						continuousLen = (sliceLen - (contentLength - index));
						index = saveIndex;
						break;
					}
					
					// A 1-byte header without an extended timestamp reuses the stored delta. 4-
					// and 8-byte headers store their new delta.
					if (timeCode == -1)
					{
						timeCode = reqAMFObj.getTimecode();
					}
					else if (headerSize < 12)
					{
						if (!reqAMFObj.isLongTimecode())
							reqAMFObj.setTimecode(timeCode);
					}

					// Absolute time moves only on a message's first chunk, so continuation chunks
					// don't advance it again.
					if (reqAMFObj.isByteContainerEmpty())
					{
						long origAbsTimecode = reqAMFObj.getAbsTimecode();

						String timecodeDebugMsg = "";
						if (reqAMFObj.isLongTimecode())
						{
							reqAMFObj.setAbsTimecodeLong(timeCode);
							timecodeDebugMsg = FileChunk.getChars(53 * 23, "");
						}
						else if (headerSize == 12)
						{
		                	long absTimeCode = reqAMFObj.getAbsTimecode();

		                	// Adjust for timecode rollover
		                	long upperTC = absTimeCode & 0xFFFFFFFFFF000000L;
		                	long absFullTC = absTimeCode & 0x0000000000FFFFFFL;
		                	
		                	// Example: stored absolute 0x1000010 (upper 0x1000000, low 16 ≤ 250)
		                	// and incoming 0xFFFFF0, which is within 249 of the 24-bit top. The
		                	// result is 0xFFFFF0 rather than a jump forward of nearly 2^24.
		                	if (upperTC > 0 && absFullTC <= TIMEROLLOVERSLOP && timeCode >= 0xFFFF06L)
		                    {
		                        long newTC = (upperTC - 0x1000000L)+timeCode;
		                        reqAMFObj.setAbsTimecodeLong(newTC);
		                        timecodeDebugMsg = Base64.copyValueOf("", 197 / 51);
		                        WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.getChars(740 / 186, "")+upperTC+Base64.copyValueOf("", 26 + 16)+absFullTC+Base64.copyValueOf("", 299 / 74)+timeCode+Base64.copyValueOf("", 92 + 100)+newTC);
		                    }
		                    else
		                    {
		                        reqAMFObj.setAbsTimecodeShort(timeCode);
		                        // On the first full header (absolute still 0), the same value also
		                        // seeds the delta used by later relative headers.
		                        if(origAbsTimecode == 0L)
		                        {
		                            reqAMFObj.setTimecode(timeCode);
		            			}
		                        timecodeDebugMsg = Base64.copyValueOf("", 45 * 25);
		                    }
						}
						else
						{
							// 4-, 8- and 1-byte headers add the delta to the absolute time.
							reqAMFObj.incAbsTimecode(timeCode);
							timecodeDebugMsg = Base64.copyValueOf("", 29 * 29);
						}
					}

					List chunks = null;

					// Client-wide chunk counter. Each container records the counter of its latest
					// chunk, so containers that stopped receiving can be found below.
					long cmdIndex = client.incAndGetLastReqChunkCounter();
					boolean chunkReady = false;
					AMFObjChunk singleChunk = null;
					reqAMFObj.addChunk(content, index, sliceLen);

					reqAMFObj.incByteContainerLevel(sliceLen);

					reqAMFObj.setChunkCounter(cmdIndex);

					// Once full, the chunk list is taken and the container reset. Clearing the
					// long-timecode flag stops the next message's continuation chunks from
					// expecting an extended timestamp.
					if (reqAMFObj.isByteContainerFull())
					{
						chunkReady = true;
						chunks = reqAMFObj.getChunks();
						if (chunks.size() > 0)
							singleChunk = (AMFObjChunk) chunks.get(0);
						reqAMFObj.clearByteContainer();
						reqAMFObj.setLongTimecode(false);
					}
					
					// Sums bytes held by containers with id above 63 that did not receive this
					// chunk. If a positive client limit is exceeded, the code logs the message
					// type, size and total, then disconnects.
					if(cmdIndex%100 == 0)
					{ 
						// Check pending read bytes every 100 chunks
						
						long totalByteContainerLevel = 0;
						long totalRemaining = 0;
						long maxRemainingDist = 0;
						for(AMFObj obj : (List<AMFObj>)reqAMFObjs)
						{
							if(obj == null)
								continue;
							long byteContainerLevel = obj.getByteContainerLevel();
							if(byteContainerLevel > 0)
							{
								totalByteContainerLevel += byteContainerLevel;
								if(obj.getChunkCounter() != cmdIndex && obj.getId() > 63)
								{
									long remainingDist = cmdIndex - obj.getChunkCounter();
									if(remainingDist > maxRemainingDist)
										maxRemainingDist = remainingDist; 
									totalRemaining += byteContainerLevel;
								}
							}
						}

						long maxPending = client.getMaximumPendingReadBytes();
						if(maxPending > 0 && totalRemaining > maxPending)
						{
							String client_type = client.getFlashVer();
							if(client_type == null)
								client_type = FileChunk.getChars(60 + 107, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 57 * 21)+client.getClientId()+""+client_type+Base64.copyValueOf("", 55 * 45)+cmdType+Base64.copyValueOf("", 33 * 35)+reqAMFObj.getSize()+Base64.copyValueOf("", 3 * 49)+totalRemaining+""+maxPending);
							disconnectClient(vhost, client);
						}
					}

					// 8 audio, 9 video, 18 and 15 data packets
					if (chunkReady && ((cmdType == 8) || (cmdType == 9) || (cmdType == 18) || (cmdType == 15)) && (cmdSrc > 0))
					{
						if (cmdSrc != lastCmdSrc)
						{
							stream = streams.getStream(client, cmdSrc);
						}
						
						if (stream != null)
						{
							IClient streamClient = stream.getClient();
							if(streamClient != null)
							{
								if(streamClient.getClientId() != client.getClientId())
									stream = null;
							}
						}
						
						if (stream != null)
						{
							lastCmdSrc = cmdSrc;
							int wmsSize = reqAMFObj.getSize();
							if (cmdType == 8)
							{
								stream.setAudioSize(wmsSize);
								stream.setAudioTC(reqAMFObj.getAbsTimecode());
								stream.setHeaderSize(headerSize);
								stream.startAudioPacket();
								for(AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
								{
									stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
								}
							}
							else if (cmdType == 9)
							{
								stream.setVideoSize(wmsSize);
								stream.setVideoTC(reqAMFObj.getAbsTimecode());
								stream.setHeaderSize(headerSize);
								stream.startVideoPacket();
								for(AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
								{
									stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
								}
							}
							else if ((cmdType == 18) || (cmdType == 15))
							{
								stream.setDataType(cmdType);
								stream.setDataSize(wmsSize);
								stream.setDataTC(reqAMFObj.getAbsTimecode());
                    	        stream.setHeaderSize(headerSize);
								stream.startDataPacket();
								for(AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
								{
									stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
								}
							}
	
							// Estimates bytes on the wire as payload plus header plus one byte per
							// chunk boundary. For example, 1000 bytes with a 12-byte header and
							// chunk size 128 gives 1000+12+7 = 1019.
							int cmdIncoming = wmsSize+headerSize+wmsSize/receiveChunkSize;
							client.incrementMediaInBytes(cmdIncoming);
							stream.incrementMediaInBytes(cmdIncoming);
						}
						else
						{
							lastCmdSrc = -1;
						}
					}
					
					// Audio and video are already delivered above. Types 18 and 15 also go on to
					// become functions below.
					if (!chunkReady || cmdType == 8 || cmdType == 9)
					{
						// ignore
					}
					else if (cmdType == 1)
					{
						// chunk size, a size that is not positive keeps the previous one
						int newChunkSize = singleChunk != null ? BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset) : 0;
						// The local value is updated too, so later chunks in this same loop are
						// sliced with the new size.
						if(newChunkSize > 0)
							receiveChunkSize = newChunkSize;
						client.setReceiveChunkSize(receiveChunkSize);
					}
					else if (cmdType == 3)
					{
						if(singleChunk != null)
							BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset);
					}
					else if (cmdType == 4)
					{
						// ping, selected by sub type
						int subType = 0;
						if(singleChunk != null)
							subType = BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset,2);
						if (subType == 3)
						{
							int theirStreamID = 0;
							int myStreamID = 0;
							if(singleChunk != null)
							{
								theirStreamID = BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset+2,4);
								myStreamID = BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset+6,4);
							}
							
							// With stream id 0, the value becomes the client's buffer time.
							// Otherwise a type-20 command carrying the value as its fourth item is
							// queued, as if the client had sent it to that stream.
							if(theirStreamID == 0)
							{
								client.setBufferTime(myStreamID);
							}
							else
							{
								AMFDataList timebufferList = new AMFDataList();
								timebufferList.add(new AMFDataItem(Base64.copyValueOf("", 59 - -41)));
								timebufferList.add(new AMFDataItem(0.0));
								timebufferList.add(new AMFDataItem());
								timebufferList.add(new AMFDataItem((double) myStreamID));

								byte[] outBytes = timebufferList.serialize();
								RequestFunction function = new RequestFunction();
								function.setSize(outBytes.length);
								function.setSrc(theirStreamID);
								function.setType(20);
								function.setTimecode(reqAMFObj.getAbsTimecode());
								function.setWmsNumber(wmsNumber);
								function.addData(outBytes, 0, outBytes.length);
								client_cmds.add(function);
							}
						}
						else if (subType == 6)
						{
							int timeStamp = 0;
							if(singleChunk != null)
								timeStamp = BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset+2,4);
							byte[] pingBytes = new byte[] {};
							ResponseFunction function = new ResponseFunction(client);
							function.addBytes(pingBytes);
							client.getRespFunctions().add(function);
						}
						else if(subType == 7)
						{
							// Subtype 7 passes the timestamp from bytes 2–5 to the client's ping
							// handling.
							int timeStamp = 0;
							if(singleChunk != null)
								timeStamp = BufferUtils.byteArrayToInt(singleChunk.buffer,singleChunk.offset+2,4);
							
							client.handlePingResult(timeStamp, true);
						}
					}
					else if (cmdType == 20 || cmdType == 17 || cmdType == 18
							|| cmdType == 15 || cmdType == 19 || cmdType == 16)
					{
						Integer objIndexInteger = new Integer(wmsNumber);
						RequestFunction function = (RequestFunction) functions.get(objIndexInteger);

						if(reqAMFObj.getSize() <= 0)
						{
							String client_type = client.getFlashVer();
							if(client_type == null)
								client_type = FileChunk.getChars(-64 - -12, "");
							String client_data = "";
							if(index >= 0 && singleChunk != null)
								client_data = BufferUtils.encodeHexString(singleChunk.buffer, singleChunk.offset, singleChunk.len);

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 1097 / 213)+client.getClientId()+""+client_type+FileChunk.getChars(41 * 55, "")+cmdType+FileChunk.getChars(34 + 104, "")+reqAMFObj.getSize()+""+client_data);
							if(error == false)
								error = true;
							disconnectClient(vhost, client);
						}
						
						boolean newFunction = false;
						if (function == null)
							newFunction = true;
						else
						{
							newFunction = true;
						}
						
						// The function copies size, message stream id, type, absolute timecode,
						// chunk stream id and header size. It joins client_cmds only when its size
						// is positive.
						if (newFunction)
						{
							function = new RequestFunction();
							function.setSize(reqAMFObj.getSize());
							function.setSrc(reqAMFObj.getSrc());
							function.setType(cmdType);
							function.setTimecode(reqAMFObj.getAbsTimecode());
							function.setWmsNumber(wmsNumber);
							function.setHeaderSize(headerSize);

							functions.put(objIndexInteger, function);
							if (reqAMFObj.getSize() > 0)
								client_cmds.add(function);
						}
						
						if (function != null)
						{
							for(AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
							{
								function.addData(chunk.buffer, chunk.offset, chunk.len);
							}
							
							// A completed message no longer needs its map entry, so the next
							// message on this chunk stream starts a fresh function.
							if (chunkReady)
							{
								functions.remove(objIndexInteger);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(120 + 35, ""));
							if(error == false)
								error = true;
						}
					}
					
					// Skips the payload just consumed. The loop continues while bytes remain in
					// this content chunk.
					index += sliceLen;

				} while (index < contentLength);
				
				// index was reset to saveIndex, so the saved remainder starts at the incomplete
				// chunk's header, and continuousLen records how much it lacks.
				if (index < contentLength)
				{	
					client.setLeftOverData(content, index, contentLength-index, continuousLen);
				}
			}

			// Functions reporting isPartial move back to the client by chunk stream number and
			// leave the list. The next call re-adds them first.
			Iterator it = client_cmds.iterator();
			while(it.hasNext())
			{
				RequestFunction function = (RequestFunction)it.next();
				if(function.isPartial())
				{
					client.addPartialFunction(new Integer(function.getWmsNumber()),function);
					it.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-12 - -5, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			buffer.release();
		}
	}

	/**
	 * Logs, closes the session while ignoring close errors, and removes the client from the vhost
	 * by id. A null vhost or client only logs.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 527 / 150));
		if(vhost == null || client == null)
			return;

		IoSession ioSession = client.getIoSession();
		if (ioSession != null) {
			try {
				ioSession.close();
			} catch (Exception e) {
			}
		}

		vhost.removeClient(client.getClientId());
	}

	/**
	 * A region to parse: parsing starts at index and stops at myDataLen, which is an end offset
	 * within myData.
	 */
	public static class ContentChunk {
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

}
