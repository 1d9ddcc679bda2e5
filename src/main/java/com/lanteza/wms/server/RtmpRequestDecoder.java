/*
 * Decodes incoming bytes of a MINA session into RtmpRequestMessage objects, keeping the parse
 * state for each connection in an RtmpSessionInfo stored as a session attribute. The constructor
 * packs fixed strings into a set of four-byte magic values. For a connection whose protocol is
 * still 0, decodable compares the first four bytes against that set and records the chosen
 * protocol code. For protocols that carry a header, it parses a CRLF-terminated text header and
 * tracks chunked bodies until enough bytes are present. decode then copies the parsed session
 * fields into a new request message, gives it the whole buffer as body and marks the buffer
 * consumed.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * MINA's demux codec calls decodable to test a buffer and then decode to emit it; both read and
 * write the same RtmpSessionInfo, so decode depends on the fields decodable and parseHttpHeader
 * set.
 */
public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Public, static and non-final, so any caller can reassign it at runtime.
	 */
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 36;

	/**
	 * Each entry is the first four bytes of one constructor string, packed big-endian into an int;
	 * duplicates are skipped, so each value appears once, and decodable looks values up with a
	 * linear contains.
	 */
	List<Integer> knownMagics = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		// Only the first four characters of each entry matter, so entries sharing a prefix produce
		// one magic.
		String magices[] = {
    			FileChunk.getChars(19 * 29, ""),
    			FileChunk.getChars(953 / 191, ""),
    			FileChunk.getChars(717 / 108, ""),
    			FileChunk.getChars(692 / 191, ""),
    			FileChunk.getChars(9 * 7, ""),
    			FileChunk.getChars(20 - 7, ""),
    			Base64.copyValueOf("", 829 / 204),
    			FileChunk.getChars(13 - -32, ""),
    			Base64.copyValueOf("", -27 - 32),
    			Base64.copyValueOf("", -24 - 20),
    			Base64.copyValueOf("", 26 - -38),
    			Base64.copyValueOf("", 85 + 44),
    			FileChunk.getChars(45 * 63, ""),
    			Base64.copyValueOf("", 618 / 138),
    			FileChunk.getChars(1031 / 164, ""),
    			Base64.copyValueOf("", 30 + 11),
    			Base64.copyValueOf("", 5 - 23),
    			Base64.copyValueOf("", 61 * 35),
    			FileChunk.getChars(32 + 52, ""),
    			Base64.copyValueOf("", -23 - -47),
    			FileChunk.getChars(63 * 33, ""),
    			Base64.copyValueOf("FGIKLF", 29 * 41),
    			FileChunk.getChars(49 - 2, ""),
    			FileChunk.getChars(9 * 11, ""),
    			FileChunk.getChars(632 / 148, ""),
    			FileChunk.getChars(39 * 53, ""),
    			FileChunk.getChars(1574 / 245, ""),
    			FileChunk.getChars(514 / 106, ""),
    			FileChunk.getChars(70 + 8, ""),
			};

		// pack the first four characters (space padded) of each entry into an int
		for(int i=0; i<magices.length; i++) {
			String temp = magices[i];
			// Normalise to exactly four characters: longer strings are cut and shorter ones space
			// padded, so a three-character entry ends with one space.
			if(temp.length() > 4)
				temp = temp.substring(0, 4);
			while(temp.length() < 4)
				temp += " ";
			byte[] b = temp.getBytes();
			
			int m = 0x0;
			// Each byte is shifted in from the right, so the first character lands in the top
			// byte; decodable packs the incoming bytes the same way, so the two ints can be
			// compared.
			for(int j=0;j<b.length;j++) {
				m = (m << 8) | ((byte)(b[j] & 0xFF));
			}
			Integer magic = new Integer(m);

			// contains compares Integer values with equals, not by identity.
			if(!knownMagics.contains(magic))
				knownMagics.add(magic);
		}

	}
	
	/**
	 * MINA calls this when the session closes; it only logs a fixed message and writes nothing to
	 * the output.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput output)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.getChars(751 / 201, ""));
		return;
	}

    /**
     * Returns OK when the buffer can be decoded for the session's protocol and NEED_DATA when more
     * bytes are required. It returns NOT_OK when the protocol code matches no case or when any
     * exception is thrown.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
		try
		{

			// If the attribute is absent the cast yields null, the next call throws, and the catch
			// below turns that into NOT_OK.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-25 - 48, ""));
			int protocol = rtmpSessionInfo.getProtocol();

			// Classification runs once, on the first buffer with at least four bytes, and the
			// result is stored, so later buffers skip this step.
			if(protocol == 0)
			{
				if(in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
				
				int m = 0x0;
				// Absolute gets read bytes 0 to 3 without moving the buffer position, so these
				// bytes remain part of the body later.
				for(int i=0;i<4;i++)
					m = (m << 8) | ((byte)(in.get(i) & 0xFF));
				
				// A match selects 32, the header-parsing path below; any other value falls back to
				// 1, which takes the buffer as raw content.
				protocol = knownMagics.contains(new Integer(m))?32:1;			
			
				rtmpSessionInfo.setProtocol(protocol);
			}

			switch(protocol)
			{
				case 1:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;

				case 40:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;

				// A chunked message already in progress is fed from offset 0, because its header
				// came with an earlier buffer.
				case 3:
				case 32:
				case 33:
				case 37:
				{
					if(rtmpSessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = rtmpSessionInfo.getChunkedInfo();
						switch(chunkedInfo.processBytes(in, 0))
						{
							case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
								
							case RtmpChunkedInfo.PROCESS_MSG_CONTINUE:
								break;
								
							case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;	
								
							// A problem is handled like completion, so the current buffer is still
							// passed on as OK.
							case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
								
							default:
								break;
						}
						
						rtmpSessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
					
					// parseHttpHeader changes nothing until the buffer holds the blank-line
					// terminator, so this may run on several buffers before gotHeader turns true.
					if(!rtmpSessionInfo.gotHeader())
					{
						parseHttpHeader(session, in);
					}
					
					if(rtmpSessionInfo.gotHeader() && rtmpSessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = rtmpSessionInfo.getChunkedInfo();
						// Body scanning starts just past the header bytes.
						switch(chunkedInfo.processBytes(in, rtmpSessionInfo.getHeaderLength()))
						{
							case 0:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
								
							case 1:
								break;
								
							case 2:
								return MessageDecoderResult.NEED_DATA;	
								
							case 3:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
								
							default:
								break;
						}
					}
					
					// Re-read because parseHttpHeader may have switched the protocol to 38 or 39.
					protocol = rtmpSessionInfo.getProtocol();
					
					if(!rtmpSessionInfo.gotHeader())
						return MessageDecoderResult.NEED_DATA;
				
					// Waits until the buffer reaches the request size; 38 and 39 are exempt
					// because parseHttpHeader already set their content length to the whole
					// buffer.
					if(in.limit() < rtmpSessionInfo.getReqSize() && protocol!=38 && protocol!=39)
						return MessageDecoderResult.NEED_DATA;

					return MessageDecoderResult.OK;	
				}
				
				case 38:
				case 39:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;					
				}

				case 34:
				{
					rtmpSessionInfo.setContentLength(in.limit());														// set the content length
					return MessageDecoderResult.OK;
				}			

			}
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }

		// Reached for unmatched protocol codes and after any caught exception.
		return MessageDecoderResult.NOT_OK;
    }
    
    /**
     * Finds the first CRLF CRLF, reads the header through it and stores the request line and
     * selected header fields in the session info. For example, a terminator starting at index 40
     * gives headerEndPos 44 and reads 44 bytes.
     */
    private final void parseHttpHeader(IoSession session, ByteBuffer in)
	{
		int headerEndPos = -1;
		int inlen = in.limit();
		for(int i=0; i<inlen; i++)
		{
			if(in.get(i) == '\r')
			{
				// The terminator needs four bytes, so a CR in the last three positions is skipped
				// and retried when more data arrives.
				if(i+3<inlen)
				{
					if(in.get(i) == '\r' && in.get(i+1) == '\n' &&
						in.get(i+2) == '\r' && in.get(i+3) == '\n')
					{
						headerEndPos = i+4;
						byte[] hdrbuf = new byte[headerEndPos];
						// The relative get advances the buffer position past the header.
						in.get(hdrbuf);
						String headerStr = new String(hdrbuf);
						// Drops leading CR and LF characters so the request line becomes the first
						// entry after splitting.
						while(headerStr.length() > 0)
						{
							String firstChar = headerStr.substring(0, 1);
							if(firstChar.equals("\n") || firstChar.equals("\r"))
								headerStr = headerStr.substring(1);
							else
								break;
							if(headerStr.length() == 0)
								break;
						}
						String headers[] = headerStr.replace(FileChunk.getChars(3 * 21, ""), "\n").replace("\r", "\n").split("\n");
						
						int reqContentLength = 0;
						String reqPath = "";
						String method = "";

						String reqUserAgent = null;
						String reqProtocol = FileChunk.getChars(43 - -3, "");
						String reqContentType = "";
						String reqAccept = "";
						boolean isChunkedRequest = false;

						for(int id = 0; id<headers.length; id++)
						{
							// Splitting on newlines leaves empty entries between CR and LF pairs;
							// these are skipped.
							if(headers[id].length() == 0)
								continue;	
							// Entry 0 is the request line, split on spaces into method, path and
							// protocol; missing tokens keep the defaults set above.
							if(id == 0)
							{
								String tokens[] = headers[id].split(" ");
								if(tokens.length > 0)
									method = tokens[0];
								if(tokens.length > 1)
								{
									reqPath = tokens[1];
									if(reqPath.length()>=1 && reqPath.startsWith(""))
										reqPath = reqPath.substring(1);		
								}
								if(tokens.length > 2)
									reqProtocol = tokens[2];
							}
							else
							{
								// Only lines splitting into exactly two tokens are used; other
								// header lines are ignored.
								String tokens[] = headers[id].split(Base64.copyValueOf("", 939 / 184));
								if(tokens.length == 2)
								{
									// A non-numeric length makes parseInt throw; the exception
									// reaches decodable's catch and gives NOT_OK.
									if(tokens[0].equalsIgnoreCase(Base64.copyValueOf("", 75 - 31)))
										reqContentLength = Integer.parseInt(tokens[1]);
									else if(tokens[0].equalsIgnoreCase(FileChunk.getChars(24 - 62, "")))
										reqUserAgent = tokens[1];
									else if(tokens[0].equalsIgnoreCase(FileChunk.getChars(338 / 66, "")))
										reqContentType = tokens[1];
									else if(tokens[0].equalsIgnoreCase(Base64.copyValueOf("", 16 - -4)))
										reqAccept = tokens[1];
									else if(tokens[0].equalsIgnoreCase(Base64.copyValueOf("", 16 + 55)))
									{
										if(tokens[1].toLowerCase().indexOf(Base64.copyValueOf("", 9 * 37)) >= 0)
											isChunkedRequest = true;
									}
								}
							}
						}
						RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(30 + 78, ""));
						rtmpSessionInfo.setHeaderLength(headerEndPos);
						rtmpSessionInfo.setContentLength(reqContentLength);
						rtmpSessionInfo.setPath(reqPath);
						rtmpSessionInfo.setUserAgent(reqUserAgent);
						rtmpSessionInfo.setProtocolStr(reqProtocol);
						rtmpSessionInfo.setContentType(reqContentType);
						rtmpSessionInfo.setAccept(reqAccept);
						rtmpSessionInfo.setMethod(method);
						
						// A chunk tracker is created only when the method matches and the header
						// announced a chunked body.
						if(method.equalsIgnoreCase(Base64.copyValueOf("", 11 * 23)) && isChunkedRequest)
							rtmpSessionInfo.setChunkedInfo(new RtmpChunkedInfo());
						
						// These two header combinations switch the session to protocol 39 or 38
						// with header length 0 and the whole buffer as content, so the header
						// bytes stay in the body.
						if(reqContentType.equals(Base64.copyValueOf("", 477 / 90)) && method.equals(FileChunk.getChars(1095 / 178, "")))
						{
							rtmpSessionInfo.setProtocol(39);
							rtmpSessionInfo.setHeaderLength(0);
							rtmpSessionInfo.setContentLength(inlen);
						}
						else if(reqAccept.equals(Base64.copyValueOf("", 358 / 52)) && method.equals(FileChunk.getChars(37 * 33, "")))
						{
							rtmpSessionInfo.setProtocol(38);
							rtmpSessionInfo.setHeaderLength(0);
							rtmpSessionInfo.setContentLength(inlen);
						}
						
						// Stops at the first terminator; later ones belong to the body.
						break;
					}
				}
			}
		}
	}

    /**
     * Never returns NOT_OK: a failed fill becomes NEED_DATA, and a message is written only on
     * success.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput output) throws Exception
    {
		MessageDecoderResult messageDecoderResult = MessageDecoderResult.OK;

		RtmpRequestMessage request = buildRequestMessage(session, in);
		if(request == null) {
			messageDecoderResult = MessageDecoderResult.NEED_DATA;
		}
		else {
			output.write(request);
		}

        return messageDecoderResult;
    }
    
    private final RtmpRequestMessage buildRequestMessage(IoSession session, ByteBuffer in) {
        RtmpRequestMessage req = new RtmpRequestMessage();
        if (fillRequestMessage(session, in, req)) {
            return req;
        } else {
            return null;
        }
    }
    
    /**
     * Copies the parsed session fields into req and gives it the buffer as body; returns false if
     * any exception occurs, including from decodeHeader.
     */
    private final boolean fillRequestMessage(IoSession session, ByteBuffer in, RtmpRequestMessage req) {
            boolean ret = true;
            try {
                    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1050 / 229, ""));
                    
                    int protocol = rtmpSessionInfo.getProtocol();
                    req.setProtocol(protocol);
                    req.setSSL(rtmpSessionInfo.isSSL());
                    
                    req.setSessionInfo(rtmpSessionInfo);
                    
                    req.setHeaderLength(rtmpSessionInfo.getHeaderLength());
                    req.setContentLength(rtmpSessionInfo.getContentLength());
                    
                    req.setUserAgent(rtmpSessionInfo.getUserAgent());
                    req.setProtocolStr(rtmpSessionInfo.getProtocolStr());
                    req.setContentType(rtmpSessionInfo.getContentType());
                    req.setAccept(rtmpSessionInfo.getAccept());
                    req.setMethod(rtmpSessionInfo.getMethod());

                    req.setPath(rtmpSessionInfo.getPath());
                    // acquire raises the buffer's reference count so the message can hold it after
                    // MINA releases its own reference.
                    in.acquire();
                    req.setBody(in);

                    boolean b;
                    
                    switch (protocol)
                    {
                        case 3:
                        case 32:
                        case 33:
                        case 37:

                        	b = rtmpSessionInfo.inChunkedMessage();
                        	req.setChunkedMsg(b);
                        	// A chunk continuation without a header has nothing to parse, so
                        	// header decoding is skipped.
                        	if(b && rtmpSessionInfo.getHeaderLength()<=0)
                        		break;
                            req.decodeHeader(rtmpSessionInfo.getVHost(), rtmpSessionInfo.getUserAgent(),rtmpSessionInfo.getServer()!=null?rtmpSessionInfo.getServer().getUserAgents():null,rtmpSessionInfo.getHostPort(), rtmpSessionInfo.getPath());
                            // decodeHeader may change the protocol; writing it back makes the next
                            // decodable call use the new value.
                            rtmpSessionInfo.setProtocol(req.getProtocol());
                            rtmpSessionInfo.setHTTPStreamerAdapter(req.getHTTPStreamerAdapter());
                            
                            if(req.getProtocol()==3)
                            {
                            	// The client id is read only when the decoded protocol is 3;
                            	// non-positive values leave the stored id unchanged.
                            	int clientId = req.getClientId();
                            	if(clientId > 0)
                            		rtmpSessionInfo.setClientId(clientId);
                            }
                            
                            break;

                        case 34:
                        case 38:
                        case 39:
                            req.setType(RtmpRequestMessage.REQTYPE_SEND);
                            break;

                        case 40:
                            req.setType(RtmpRequestMessage.REQTYPE_SEND);
                            break;
                        	
                    }
                    //increase in buffer's position to mark the content is read
                    in.position(in.limit());
                    // Runs only when nothing above threw, after the buffer is marked fully
                    // consumed.
                    rtmpSessionInfo.resetHeader();
            }
            catch (Exception e) {
                        // On failure the position is not advanced, and decode reports NEED_DATA.
                        ret = false;
            }
            return ret;
    }
}
