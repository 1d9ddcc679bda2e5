/*
 * Turns a CommandInterfaceResponseMessage into HTTP-style bytes for a MINA demultiplexing encoder.
 * It writes a status line (protocol, numeric code and its text from HTTPUtils), then one line per
 * header and a length line when the body is non-empty. A blank line follows, then the raw body.
 * Everything goes into one growing buffer, which is flipped and passed to the output in a single
 * write.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder {
	
	/**
	 * The demux codec checks this set to send only response message objects here; it is wrapped as
	 * unmodifiable so callers cannot change that routing.
	 */
	private static final Set messageTypes;
	private static final byte crlf[] = {(byte)13, (byte)10};

	static
	{
		Set messages = new HashSet();
		// encodes the response messages sent back to the client
		messages.add(CommandInterfaceResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(messages);
    }	
	
	public Set getMessageTypes() 
	{
		return messageTypes;
	}
	
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
            throws Exception 
    {
    	// Strings are encoded with the platform default charset, and a fresh encoder is made per
    	// call because a CharsetEncoder holds state and is not thread-safe.
    	CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
    	// The buffer starts at 1024 bytes and grows on demand, so a large body or many headers do
    	// not overflow it.
    	ByteBuffer buf = ByteBuffer.allocate(1024);
    	buf.setAutoExpand(true);
    	
    	// The cast relies on the demux filter passing only the types returned by getMessageTypes.
    	CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;

    	// status line
    	buf.putString(response.getProtocolStr()+" ", encoder);
    	buf.putString(String.valueOf(response.getResponseCode()), encoder);
    	buf.putString(" "+HTTPUtils.statusCodeToStr(response.getResponseCode()), encoder);
    	buf.put(crlf);
    	
		// Headers come from a HashSet copy, so their order on the wire is not fixed.
		Set<String> headerNames = response.getHeaderNames();
		for(String headerName : headerNames)
		{
			String headerValue = response.getHeader(headerName);
			buf.putString(headerName, encoder);
			buf.putString(Base64.copyValueOf("", 43 * 21), encoder);
			buf.putString(headerValue, encoder);
			buf.put(crlf);
		}
	
		// A null or empty body writes no length line, only the blank line that ends the headers.
		byte responseBody[] = response.getBody();
		int contentLenth = 0;
		if (responseBody != null)
			contentLenth = responseBody.length;
		
		if (contentLenth > 0)
		{
			buf.putString(Base64.copyValueOf("", 678 / 127), encoder);
			buf.putString(Base64.copyValueOf("", 609 / 159), encoder);
			buf.putString(String.valueOf(contentLenth)+"", encoder);
			buf.put(crlf);
		}
		
		buf.put(crlf); // last line in headers
		
		if (responseBody != null)
			buf.put(responseBody);
		
    	// Flip sets the limit to the bytes written and the position to zero, so the write sends
    	// everything from the start.
    	buf.flip();
        out.write(buf);
    }    
}
