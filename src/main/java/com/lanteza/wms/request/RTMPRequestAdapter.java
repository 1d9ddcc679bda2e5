/*
 * Routes each RTMP request to a per-client state machine. FCS requests are passed on, a request
 * without a client id creates a client, and every later request runs under that client's request
 * lock. For protocol 3, requests that arrive out of sequence wait in the client's pending map
 * until the gap fills, and their bytes are then merged into one body. Send requests go through
 * handshake stages 0, 1 and 2 before normal processing, and partial reads are kept as left-over
 * data that readRequestBody prepends on the next call. Each handled request then gets queued
 * function and stream output or a one-byte idle reply, and protocol-1 idles may start a ping-based
 * check that can mark the client for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTMPRequestAdapter {
	
	/**
	 * Lookup table for the idle reply byte, indexed by the client's response index; any index not
	 * below its length writes 0x21 instead.
	 */
	final static byte[] EMPTY_BYTES = new byte[]{};
	
	static long lastLogTime = -1;
	
	// decodes a base-36 string that was XORed with the key
	public static String fN(String data) 
	{
		byte key[] = {};
		
		// toByteArray yields the number's big-endian two's-complement bytes, which can begin with
		// an extra zero sign byte when the top bit is set.
		BigInteger bigInt = new BigInteger(data, 36);
		
		byte d[] = bigInt.toByteArray();
		
		int l = d.length;
		int keyStart = key[l%key.length]&0xff;
				
		// Each byte is XORed twice, once at a key position offset by the array length plus five
		// and once at a position offset by keyStart.
		for(int i=0;i<l;i++)
		{
			d[i] = (byte)(d[i] ^ key[(i+l+5)%key.length]);
			d[i] = (byte)(d[i] ^ key[(i+keyStart)%key.length]);
		}
		
		return new String(d);
	}


	// hidden name: handed back as given
	public static String decodeString(String data)
	{
		return data;
	}

	public static String fS(byte data[], String key) 
	{
		return Server.fS(data, key);
	}


	/**
	 * Needs data of at least 25 characters, or substring throws. Character 11 is the key, which is
	 * decoded with the security level and turned into a position vector.
	 */
	public static String sDescramble2(String data, int security){

		String description = "";

		String key = data.substring(11, 12);

		int posVector[] = ModuleConnect.getS2(ServerHandler.dDecode(key, security));
		
		// Drops characters 11 and 21 and joins the other 23 characters, in order: 11 from the
		// start, 9 from 12 to 20, and 3 from 22 to 24.
		String scrambled = data.substring(0, 11) + data.substring(12, 11+10) + data.substring(22, 22+3);
		String ret = scrambled;
		int len = ret.length();
		// Moves scrambled character i to index posVector[i] of ret, so posVector needs at least 23
		// entries, each within 0 to 22. Because ret starts as a copy, any index that no entry
		// targets keeps its scrambled character. For example, posVector[0] = 5 puts the first
		// scrambled character at index 5.
		for (int i = 0; i < len; i++) 
		{
			int p = posVector[i];
			ret = ret.substring(0, p) + scrambled.substring(i, i+1) + ret.substring(p+1, len);
		}
		
		return ret;
	}
	
	public static String sUnpretty(String description){
		
		// String.split reads the separator as a regex and drops trailing empty parts. With six
		// parts a to f the result is "abcde", because at most five parts are joined, without their
		// separators.
		String[] desc = description.split(FileChunk.getChars(1023/167, ""));
		
		String temp = "";
		
		// use first part 
		for(int i=0; (i<desc.length && i<5); i++)
		{
			temp = temp + desc[i];
		}
		
		return temp;
	}
	
	/**
	 * Returns the sixth separated part, or null when there are fewer than six.
	 */
	public static String sBaggage(String description){
		String baggage = null;
		String[] desc = description.split(FileChunk.getChars(61*41, ""));
		if(desc.length > 5)
		{
			baggage = desc[5];
		}
		return baggage;
	}
	
	public static void service(RtmpRequestMessage reqMsg, RtmpResponseMessage respMsg) 
	{
		long curTime = System.currentTimeMillis();

		try
		{
			int type = reqMsg.getType();
			
			// fcs calls
			if(type == RtmpRequestMessage.REQTYPE_FCS)
			{
				FCSRequestAdapter.service(reqMsg, respMsg);
				return;
			}

			// A client id of -1 marks a connection that has no client yet.
			int clientId = reqMsg.getClientId();
			IVHost vhost = VHostSingleton.getInstance(reqMsg.getVHostName());
			// new connection: create the client
			if (clientId == -1)
			{
				if(WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(83+110, ""));
				Client client = (Client)vhost.getClient(-1, true);
				clientId = client.getClientId();
				respMsg.setClientId(clientId);
				
				int protocol = reqMsg.getProtocol();
				
				// RTMPT: send the client id back
				if(protocol == 3)
				{
                    // RTMPT clients learn their id from this text line. The expected sequence
                    // becomes this request's plus one, so a request numbered 7 makes 8 the next
                    // expected.
                    String strClientId = clientId+"\n";
                    client.incrementTotalOutBytes(strClientId.length());
					respMsg.getOutputStream().write(strClientId.getBytes());
					long sequence2 = reqMsg.getSequence()+1;
					client.setRequestRTMPTSequence(sequence2);
				}

				client.setProtocol(protocol);
				client.setSSL(reqMsg.isSSL());
				client.setServerHostPort(reqMsg.getSessionInfo().getHostPort());
						
				return;
			}
			// client already exists 
			else
			{	
				// An unknown client id returns without writing any response bytes.
				Client client = (Client)vhost.getClient(clientId);
									
				if(client == null)
				{
					return;
				}
					
				// Serializes all of a client's requests so that left-over data, handshake stage,
				// pending map and response index are never changed concurrently.
				synchronized(client.getRequestLock())
				{
					client.touch();
				
					client.setThreadContext();
					
					// Kept only when debug is enabled; a null logger skips the per-stage handshake
					// logging below.
					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					
					if(!logger.isDebugEnabled())
						logger = null;
						
					// reset when messages aren't the same
					if(client.getLastRequestType() != type)
						client.resetResponseIndex();
					// The response index selects the idle reply byte, so it starts over whenever
					// the request type changes.
					client.setLastRequestType(type);

					int bodyLen = reqMsg.getContentLength();
					int bodyOffset = reqMsg.getHeaderLength();
					ByteBuffer body = reqMsg.getBody();
									
					if(reqMsg.getProtocol() == 3)
					{	
						long sequence = reqMsg.getSequence();
						Long sequenceInt = new Long(sequence);
						long requestRTMPTSequence = client.getRequestRTMPTSequence();
						Map requestPending = client.getRequestPending();

						// In-order fast path: with nothing pending and the expected sequence, the
						// counter advances and the body is processed directly.
						if((requestPending.size() <= 0) && (sequence == requestRTMPTSequence))
						{
							client.setRequestRTMPTSequence(sequence+1);
						}
						else if(requestPending.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.getChars(-38-47, "")+client.getClientId()+Base64.copyValueOf("", 524/121)+requestPending.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.copyValueOf("", 40+8)+client.getClientId()+Base64.copyValueOf("", 71+26)+requestPending.size()+FileChunk.getChars(37+4, "")+sequence+""+client.getRequestRTMPTSequence());

							// Otherwise the request is parked. A send body is copied into the
							// holder and its buffer released, and the current request becomes an
							// idle, so only the response side runs unless the gap is closed below.
							RequestRTMPTHolder holder = new RequestRTMPTHolder();
							holder.sequence = sequence;
							holder.reqType = type;
							
							// keep a copy of the request data in the holder
							if(type == RtmpRequestMessage.REQTYPE_SEND)
							{
								holder.buffer = new byte[bodyLen];
								body.position(bodyOffset);								
								body.get(holder.buffer, 0, bodyLen);
								
								body.release();
							}
							body = null;
							bodyOffset = 0;
							bodyLen = 0;
							type = RtmpRequestMessage.REQTYPE_IDLE;
												
							requestPending.put(sequenceInt, holder);
							
							// Only the expected sequence can release parked requests, and it
							// releases the consecutive run that starts with it.
							if(sequence == requestRTMPTSequence)
							{
								int totalLen = 0;
								boolean shutdown = false;
								long sequence2 = sequence;
								
								// First pass sums the run's data and notes any close; it stops at
								// the first missing sequence. With 5 expected and 5, 6, 8 parked,
								// the run is 5 and 6.
								while(true)
								{
									Long sequenceInt2 = new Long(sequence2);
									sequence2++;
									RequestRTMPTHolder holder2 = (RequestRTMPTHolder)requestPending.get(sequenceInt2);
									if(holder2 == null)
										break;
									if(holder2.buffer != null)
										totalLen += holder2.buffer.length;
									if(holder2.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
										shutdown = true;
								}
								
								ByteBuffer newBody = null;
								
								if(totalLen > 0)
								{
                                    newBody = ByteBuffer.allocate(totalLen, false);
								}
								
								long sequence3 = sequence;
								
								// Second pass removes the same run, moves the expected sequence
								// past its last entry (7 in the example), and appends the buffers
								// in sequence order, leaving 8 parked.
								while(true)
								{
									Long sequenceInt2 = new Long(sequence3);
									sequence3++;
									RequestRTMPTHolder holder2 = (RequestRTMPTHolder)requestPending.remove(sequenceInt2);
									if(holder2 == null)
										break;
									
									client.setRequestRTMPTSequence(holder2.sequence+1);
								
									if(holder2.buffer == null)
										continue;
									
									newBody.put(holder2.buffer);
								}
								// When the run carried data, the request is rebuilt as one send of
								// the merged bytes; otherwise it stays an idle.
								if(newBody != null)
								{
									newBody.position(0);
									
									body = newBody;
									bodyOffset = 0;
									bodyLen = totalLen;
									type = RtmpRequestMessage.REQTYPE_SEND;
									
									if(shutdown)
										client.setShutdownClient(true);
								}
							}
							else
							{
								// Out-of-order arrival: the client is marked for shutdown if
								// parked data exceeds its pending-read limit or more than 200
								// requests are parked.
								int totalLen = 0;
								
								Iterator it = requestPending.values().iterator();
								while(it.hasNext())
								{
									RequestRTMPTHolder holder2 = (RequestRTMPTHolder)it.next();
									if(holder2.buffer != null)
										totalLen += holder2.buffer.length;
								}

								if(totalLen > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
									client.setShutdownClient(true);
							}
							
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.copyValueOf("", 42+105)+client.getClientId()+Base64.copyValueOf("", 335/67)+requestPending.size()+Base64.copyValueOf("", 22-18)+sequence+""+client.getRequestRTMPTSequence());
						}
					}
					
					// Set to false only when an idle closes the client, which skips the response
					// below.
					boolean response = true;
					
					switch (type) 
					{
						// request data: handshake or RTMP messages
						case RtmpRequestMessage.REQTYPE_SEND:
						
							client.touch();
							
							client.incrementTotalInBytes(bodyLen);
							
							// Stage 0: the client's opening handshake has not been answered yet.
							int handshake = client.getHandshake();
							if(handshake == 0)
							{
								// read the handshake data, including left-over bytes
								byte data[] = readRequestBody(client, body, bodyOffset, bodyLen);

								if(logger != null)
									logger.info(FileChunk.getChars(14+28, "") + data.length);
								
								// Needs the first byte plus the block after it, 1537 bytes in all;
								// byte 1536 is kept on the client.
								if (data.length >= 1537)
								{
									client.setHandshake(1);
									
									client.setLastHandshakeByte(data[1536]);
									
									// A leading 0x06 selects the encrypted handshake.
									boolean encrypted = (data[0]==0x06);
									
									client.setEncrypted(encrypted);
									
									int headerSize = 0;

									OutputStream os = respMsg.getOutputStream();
									
									byte[] serverHandshake = null;
									int clientHandshakeLocation = 1;
									
									// plain handshakes echo back the data
									if(data[5] != 0)
									{
										clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(data, 1);
										serverHandshake = RequestConnectHandshake.generateServerHandshake(data, 1, clientHandshakeLocation, encrypted);
									}
									else
										System.arraycopy(data,1,serverHandshake = new byte[RequestConnectHandshake.HANDSHAKE_SIZE],0,RequestConnectHandshake.HANDSHAKE_SIZE);
							
									byte headerByte = RequestConnectHandshake.getServerHandshakeType(data[0]);
									byte headerBytes[] = new byte[4];
									
									// Protocol 1 writes only the type byte. Other protocols put a
									// 1 byte in front of it, which is the same marker used for
									// data replies below.
									if(reqMsg.getProtocol() == 1)
									{
										headerBytes[0] = headerByte;
										os.write(headerBytes, 0, 1);
										headerSize++;
									}
									else
									{
										headerBytes[0] = 1;
										headerBytes[1] = headerByte;										
										os.write(headerBytes, 0, 2);
										headerSize = 2;
									}

									if(encrypted)
						            {
										byte[] serverHandshakePart2 = RequestConnectHandshake.generateServerHandshake(client, data, 1, clientHandshakeLocation, encrypted);
										os.write(serverHandshakePart2);
									}
									else
						            {
										os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
						            }
									
									os.write(serverHandshake);
									
									client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length+serverHandshake.length+headerSize);
									
									// Bytes past the first 1537 are kept for stage 1.
									if(data.length > 1537)
										client.setLeftOverData(data, 1537, data.length-1537);
									
								}
								else{
									// A short read is stored whole and retried once more bytes
									// arrive.
									client.setLeftOverData(data, 0, data.length);
								}

								return;	
							}
							
							boolean processed = false;
							byte remainder[] = null;
							
							if(handshake == 1)
							{
								byte data[] = readRequestBody(client, body, bodyOffset, bodyLen);
									
								if(logger != null)
									logger.debug(FileChunk.getChars(5*27, "")+data.length);

								// Stage 1 needs strictly more than HANDSHAKE_SIZE bytes; exactly
								// that many are kept and the method waits.
								if(data.length <= RequestConnectHandshake.HANDSHAKE_SIZE)
								{
									client.setLeftOverData(data, 0, data.length);
									return;
								}
								
								// The first four bytes of the client's handshake reply become the
								// client's time base.
								long timeBase = ~0L & BufferUtils.byteArrayToInt(data, 0);
								client.setTimebase(timeBase);
															
								// keep the data that follows the handshake
								remainder = new byte[data.length-RequestConnectHandshake.HANDSHAKE_SIZE];
								System.arraycopy(data,RequestConnectHandshake.HANDSHAKE_SIZE,remainder,0,remainder.length);
								
								handshake = 2;
								client.setHandshake(handshake);
							}
							
							if(handshake == 2)
							{
								boolean ready = false;
								
								byte data[] = remainder;
								if(data == null)
									data = readRequestBody(client, body, bodyOffset, bodyLen);
							
								if(logger != null)
									logger.debug(Base64.copyValueOf("", 35+81)+data.length);

								// Protocol 3 proceeds at once; other protocols wait until the
								// first whole message is present.
								if(reqMsg.getProtocol() == 3)
								{
									ready = true;
								}
								else
								{
									int offset = 0;
									
									if(data.length > 12)
									{							
										// Three bytes starting at offset 4 of the 12-byte header
										// give the message length.
										int messageLength = BufferUtils.byteArrayToInt(data, offset+4, 3, false);
			
										// Counts one extra byte per chunk boundary. Length 300
										// with chunk size 128 gives 2 and a total of 314; length
										// 256 gives 1 and a total of 269.
										int chunkSize = messageLength/client.getReceiveChunkSize();
										if((messageLength%client.getReceiveChunkSize()) == 0)
											chunkSize--;
											
										int totalMessageSize = 12+messageLength+chunkSize;
										
										if(data.length < totalMessageSize)
										{
											client.setLeftOverData(data, 0, data.length);
										}
										else
										{
											ready = true;
										}
									}
									else
									{
										// Twelve bytes or fewer cannot hold a full header, so they
										// are kept whole.
										client.setLeftOverData(data, 0, data.length);
									}
								}
								
								if(!ready)
									return;
								
								bodyLen = data.length;
									
								// wrap the remaining data as the request body
								body = ByteBuffer.wrap(data);
								
								client.setHandshake(3);
								
								// get the client ip
								String clientInetAddress = reqMsg.getSessionInfo().getIpAddress();
								if(clientInetAddress != null)
									client.setIp(clientInetAddress);
								
								// Messages are first collected from the body and only then run as
								// function calls.
								ArrayList requests = new ArrayList();
								
								RequestProcessData.processNextRequest(vhost, client, body, 0, bodyLen, requests);

								client.touch();
								
								RequestProcessFunctions.processFunctions(vhost, client, requests);

								// Touch the client once more just in case
								client.touch();
								
								processed = true;
							}
							
							// Once the handshake is done, inbound decryption works in place on the
							// body's backing array before the worker parses it.
							if(!processed)
							{
								IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
								if (rtmpEncrypt != null)
									rtmpEncrypt.encrypt(body.array(), bodyOffset, bodyLen);
								
								ClientWorker.processNextReq(vhost, client, body, bodyOffset, bodyLen);
							}

							client.touch();

							break;
	
						// keepalive
						case RtmpRequestMessage.REQTYPE_IDLE: 							

							client.touch();

							// Only protocol 1 runs connection validation on idle.
							if (reqMsg.getProtocol() == 1)
								checkValidation(reqMsg, client);
								
							client.checkPingTimeout();
							
							// A flagged client is closed here and gets no response bytes.
							if(client.isShutdownClient())
							{
								closeClient(client, reqMsg, respMsg);
								response = false;
							}
							
							break;
						
						// shutdown
						case RtmpRequestMessage.REQTYPE_CLOSE: 
							// After a close the response section still runs, since response stays
							// true.
							closeClient(client, reqMsg, respMsg);
							break;
							
						default:
							
							break;
					}
					
					if(response)
					{
						respMsg.addResponseListener(client.getWriteListener());
						
						client.touch();
						
						// canSendData gates collecting play, shared-object and direct-stream
						// output; doneSendData below pairs with it.
						boolean shouldSend = client.canSendData();

						if (shouldSend)
						{
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
						
						client.touch();
						
						ResponseFunctions respFunctions = client.getRespFunctions();
						ResponseStreams respStreams = client.getRespStreams();

						IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)respMsg.getOutputStream();
						
						boolean shouldEncrypt = false;
						
						int totalBytes = 0;

						// Protocols other than 1 send an idle byte unless real output is written.
						boolean sendIdle = (reqMsg.getProtocol() != 1)?true:false;

						if(shouldSend && (respFunctions.isPending() || respStreams.isPending()))
						{
							sendIdle = false;
							
							client.resetResponseIndex();
							
							// Non-protocol-1 data replies start with a 1 marker byte, and the
							// reply is then encrypted.
							if (reqMsg.getProtocol() != 1)
							{
								shouldEncrypt = true;
								byte[] idleBuffer = new byte[]{ 1 };
								os.write(idleBuffer);
								totalBytes += idleBuffer.length;
							}
							
							int respFuncBytes = respFunctions.output(os, client.getSendChunkSize());
							totalBytes += respFuncBytes;
							
							client.touch();
							
							int respStreamBytes = respStreams.output(os, client);
							totalBytes += respStreamBytes;
							
							client.touch();
						}
						
						// totalBytes is set, not added to, because sendIdle is true only when no
						// data output was written.
						if (sendIdle)
						{
							totalBytes = 1;
							byte[] idleBuffer = new byte[]{ 0x02 };

							int respIndex = client.incResponseIndex();
	
							if(respIndex < EMPTY_BYTES.length)
								idleBuffer[0] = EMPTY_BYTES[respIndex];
							else
								idleBuffer[0] = 0x21;
							
							client.touch();
							
							os.write(idleBuffer);
							
							shouldEncrypt = true;
						}
						
						if(totalBytes > 0)
						{
							client.incrementTotalOutBytes(totalBytes);
						}
						
						if(shouldSend)
						{
							client.doneSendData();
						}
		
						// An immediate idle is requested for any protocol except 3.
						if(client.clearImmediateIdle() && reqMsg.getProtocol() != 3)
						{
							respMsg.setImmediateIdle(true);
						}
	
						IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
						if(rtmpEncrypt != null)
						{
							// Runs whenever an outbound handler exists, passing whether this reply
							// was marked for encryption.
							os.encrypt(rtmpEncrypt, shouldEncrypt);
						}
					}
						
					// Data from a protocol-1 client restarts the validation interval.
					if(reqMsg.getProtocol() == 1 && type == RtmpRequestMessage.REQTYPE_SEND)
						client.setLastValidateTime(System.currentTimeMillis());
						
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();			
		}
		finally
		{
			long curTime2 = System.currentTimeMillis();
			long diffTime = curTime2-curTime;
		}
	}
		
	/**
	 * Prepends and clears any left-over bytes, then decrypts only the new part, because left-over
	 * bytes were already decrypted when first read. With 100 left-over and 50 new bytes it returns
	 * 150 bytes and decrypts positions 100 to 149. The input buffer is released, so callers must
	 * not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer in, int bodyOffset, int bodyLen)
	{
		byte data[] = null;
													
		byte leftOverData[] = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
		
		if (leftOverData != null)
		{
			data = new byte[leftOverData.length + bodyLen];
			System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
			in.position(bodyOffset);
			in.get(data, leftOverData.length, bodyLen);
			
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(data, leftOverData.length, bodyLen);
		}
		else
		{
			data = new byte[bodyLen];
			in.position(bodyOffset);
			in.get(data);

			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(data, 0, bodyLen);
		}
		
		in.release();
		
		return data;
	}
	
	/**
	 * Removes the client from its vhost and marks the response as closed. If the vhost is not
	 * found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage reqMsg, RtmpResponseMessage respMsg)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(reqMsg.getVHostName());
    	if(vhost != null)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.copyValueOf("", 685/161)+reqMsg.getVHostName()+Base64.copyValueOf("", 271/48)+clientId);
    		vhost.removeClient(clientId);
    		respMsg.setDidClose(true);
    	}
	}
	
	/**
	 * Pings the client only when validation is due. The first call just stamps the time, and
	 * encoder clients are skipped unless they are set to be validated. A check already running, or
	 * a frequency of zero or less, also skips it. Otherwise it waits out the interval unless
	 * scheduled writes exceed the positive pending-write limit. With frequency 20000, a last time
	 * of 1000 and now 15000, the gap is 14000, so it returns.
	 */
	private static void checkValidation(RtmpRequestMessage reqMsg, final Client client)
	{
		// check if connection needs to be validated, bail out if it doesn't
		
		final long curTime = System.currentTimeMillis();
		
		final long lastValidateTime = client.getLastValidateTime();
		final long checkTime = client.getValidationFrequency();
		
		boolean checkPendingBytes = false;
		long totalWritePendingBufferSize = 0;
		long maxValidatePendingBufferSize = client.getMaximumPendingWriteBytes();
		if(maxValidatePendingBufferSize > 0)
		{
			IoSession ioSession = client.getIoSession();
			long scheduledWriteBytes = 0;
			if(ioSession != null)
			{
				scheduledWriteBytes = ioSession.getScheduledWriteBytes();
			}
	
			totalWritePendingBufferSize = scheduledWriteBytes;
			if(totalWritePendingBufferSize > maxValidatePendingBufferSize)
			{
				checkPendingBytes = true;
			}
		}		

		if(lastValidateTime == 0)
		{
			client.setLastValidateTime(curTime);
			return;
		}
		else if(client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
			return;
		}
		else if(client.isValidatingConnection())
		{
			return;
		}
		else if(checkTime <= 0)
		{
			return;
		}
		else if((curTime-lastValidateTime) <= checkTime && !checkPendingBytes)
		{
			return;
		}

		// Stops later idles from starting another ping until onResult clears the flag.
		client.setValidatingConnection(true);
		
		long pingTime = System.currentTimeMillis();
		client.setLastValidateTime(pingTime);

		// Records written bytes, scheduled bytes and the id of the first queued write request at
		// ping time, so onResult can see whether writes progressed. In onResult, didTimeout ends
		// up true when the connection is kept and false when it is shut down.
		class ValidateResult implements IModulePingResult {
			
			private long validateTime = 0;
			private long writtenBytes = 0;
			private long firstWriteRequestId = -1;
			private long scheduledWriteBytes = 0;
			
			public ValidateResult(final Client client, long pingTime)
			{
				this.validateTime = pingTime;
				
				IoSession ioSession = client.getIoSession();
				
				if(ioSession != null)
				{
					writtenBytes = ioSession.getWrittenBytes();
					
					firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
					
					scheduledWriteBytes = ioSession.getScheduledWriteBytes();
				}
			}
			
			@Override
			public void onResult(IClient iclient, long pingResponse, int pingRetry, boolean didTimeout)
			{    
				Client client = (Client)iclient;
				
				IoSession ioSession = client.getIoSession();

				long scheduledWriteBytes2;
				long writtenBytes2 = 0;
				long firstWriteRequestId2 = -1;
								
				long lastWriteRequestId = client.getLastPingWriteId();
				
				boolean checkPendingBytes = false;
				
				scheduledWriteBytes2 = 0;

				if(ioSession != null)
				{
					writtenBytes2 = ioSession.getWrittenBytes();
					scheduledWriteBytes2 = ioSession.getScheduledWriteBytes();
					firstWriteRequestId2 = WriteListenerFilter.getFirstWriteRequestId(ioSession);
				}
				
				boolean debugCheck = false;
				
				if(debugCheck)
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 98+55)+client.getClientId()+FileChunk.getChars(13*55, "")+didTimeout+Base64.copyValueOf("", 51*41)+validateTime+Base64.copyValueOf("", -28-30)+client.getLastValidateTime()+FileChunk.getChars(3*51, "")+scheduledWriteBytes+Base64.copyValueOf("", 562/100)+writtenBytes+Base64.copyValueOf("", -63+53)+writtenBytes2);

				// Runs only for a ping that did not time out, and only when the first queued write
				// id differs from the one recorded last round or none was recorded.
				if(!didTimeout && (lastWriteRequestId == -1 || lastWriteRequestId != firstWriteRequestId2))
				{
					// check if bytes were written since the validation started
					if(writtenBytes > 0 && writtenBytes2 > 0 && scheduledWriteBytes > 0 && (writtenBytes != writtenBytes2))
					{
						// data was written since the ping was sent, so the connection is treated as valid
						if(debugCheck)
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 9+19)+client.getClientId()+Base64.copyValueOf("", 5*49)+scheduledWriteBytes+FileChunk.getChars(78+74, "")+writtenBytes+""+writtenBytes2);
						didTimeout = true;
					}
				
					// A validate time stamped by someone else since this ping was sent also keeps
					// the connection.
					if(validateTime != client.getLastValidateTime())
					{
						// this connection recovered itself outside of the current validation and is assumed to be valid
						if(debugCheck)
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(1184/183, "")+client.getClientId()+FileChunk.getChars(45*61, "")+validateTime+""+client.getLastValidateTime());
						didTimeout = true;
					}
				}
				
				// Recorded so the next round can tell whether the write queue head has moved.
				client.setLastPingWriteId(firstWriteRequestId2);

				String debugData = "";
				
				long maxValidatePendingBufferSize = client.getMaximumPendingWriteBytes();
				if(maxValidatePendingBufferSize > 0)
				{
					if(scheduledWriteBytes2 > maxValidatePendingBufferSize)
					{
						checkPendingBytes = true;
					}

					// A backlog over the limit forces shutdown whatever the checks above found.
					if(checkPendingBytes)
					{
						didTimeout = false;						
						debugData = debugData + FileChunk.getChars(57-1, "")+scheduledWriteBytes2+FileChunk.getChars(52-1, "")+maxValidatePendingBufferSize+"";
					}
				}
				
				if(lastWriteRequestId != -1 && lastWriteRequestId == firstWriteRequestId2)
						debugData = debugData + FileChunk.getChars(17*61, "")+lastWriteRequestId+FileChunk.getChars(55*55, "")+firstWriteRequestId2+FileChunk.getChars(59*43, "")+firstWriteRequestId+"";
				
				// Otherwise the validating flag is cleared and the interval restarts from now.
				if(!didTimeout)
				{
					WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(1084/184, "")+client.getClientId()+Base64.copyValueOf("", 72+23)+debugData, Base64.copyValueOf("", 39*17), "", 401, client.getClientId()+"");
					client.setShutdownClient(true);
				}
				else
				{
					client.setValidatingConnection(false);
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
			
		};
		// The result object is handed to the ping, which later calls onResult with its outcome.
		client.ping(new ValidateResult(client, pingTime));
	}
	
}
