/*
 * Encodes RtmpResponseMessage objects into bytes for a MINA session. The output is the status
 * line, one line per header, an optional length line and a blank line, followed by the body
 * buffers. encode reads the session info stored under a fixed attribute key. For SSL sessions it
 * merges header and body into one buffer through encodeExpand. Other sessions get the header
 * buffer written first, then each body buffer on its own. outputHeader is static, writes only the
 * header part, and returns the buffer position reached.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Returned by getMessageTypes so the demultiplexer routes RtmpResponseMessage to this encoder;
	 * it is wrapped as unmodifiable so callers cannot change it.
	 */
	private static final Set messageTypes;
	
	static 
	{
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class); 
		messageTypes = Collections.unmodifiableSet(set);
	}

    private static final byte[] crlf = new byte[]{'\r', '\n'};

	public RtmpResponseEncoder()
	{
	}

	public static int outputHeader(RtmpResponseMessage response, ByteBuffer out)
	{
		// With a null out, the header is written to a fresh auto-expanding buffer that is not
		// returned; only its position comes back.
		if (out == null)
		{
			out = ByteBuffer.allocate(1024);
    		out.setAutoExpand(true);
		}

		// When headers are turned off nothing is written and 0 is returned.
		if (!response.isSendHeader())
		    return 0;
		
		try
		{
			// Text is encoded with the platform default charset, so the header bytes depend on it.
			CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();
			out.putString(response.getProtocolStr()+" ",ce);
		    
		    out.putString(String.valueOf(response.getResponseCode()),ce);
		    
		    String responseCodeStr = HTTPUtils.statusCodeToStr(response.getResponseCode());
		    	
		    out.putString(" "+responseCodeStr,ce);
		    out.put(crlf);

		    String v;
			// getHeaders creates the default header map when none exists. A HashMap gives no fixed
			// order for these lines.
			Set<Entry<String, String>> headerSet = response.getHeaders().entrySet();
			Iterator<Entry<String, String>> hit = headerSet.iterator();
			while(hit.hasNext())
			{
				Entry<String, String> he = hit.next();
				String hk = he.getKey();
				out.putString(hk ,ce);
				out.putString(Base64.copyValueOf("", -49 - 56),ce);
				
				String hv = he.getValue(); 
				out.putString(hv,ce);
				
				out.put(crlf);
			}

			// Without a forced length, the line is always written: body length if the body is
			// sent, else 0. A forced length is written only when above zero. For example, forced 0
			// omits the line, forced -1 falls back to the body length, and a 10-byte body writes
			// 10.
			boolean isFixedLength = false;
	    	long contentLen = 0;
	    	if (response.isSendBody())
	    		contentLen = response.getBodyLength();
	    	
	    	long contentLenForced = response.getForcedContentLength();
	    	if (contentLenForced >= 0)
	    	{
	    		contentLen = contentLenForced; 
	    		isFixedLength = true;
	    	}

	    	if ((!isFixedLength && contentLen >= 0) || (isFixedLength && contentLen > 0))
			{
				out.putString(FileChunk.getChars(1661 / 253, ""),ce);
				
				v = String.valueOf(contentLen);
				out.putString(v,ce);
				
				out.put(crlf);
			}
			
		    // The blank line ends the header block.
		    out.put(crlf);
		}
		catch(Exception ex) 
		{
			// Any exception is only printed, and the position of whatever was already written is
			// still returned.
			ex.printStackTrace();
		}
		
		return out.position();
	}
	
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)message;
		
		// Sized to the body plus 1024 bytes for the header; auto-expand covers anything larger.
		ByteBuffer mout = ByteBuffer.allocate(response.getContentLength() + 1024);
    	mout.setAutoExpand(true);

    	try
		{
			outputHeader(response, mout);
			
			// Each body buffer is appended in list order after the header.
			if (response.isSendBody())
			{
				int bodyPos = 0;
				List<ByteBuffer> bufList = response.getBodyList();
				Iterator<ByteBuffer> iter = bufList.iterator();
				while(iter.hasNext()) 
				{
					ByteBuffer buf = iter.next();
					int lim = buf.limit()-buf.position();
					mout.put(buf);
					bodyPos = bodyPos + lim;
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		
		// Flipped so the single merged buffer is read from its start.
		mout.flip();
		out.write(mout);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out)	throws Exception
	{
		// HTTPS
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 9 + 111));
		boolean ssl = sessionInfo.isSSL();
		
		if (ssl)
		{
			encodeExpand(session, message, out);
			return;
		}
		
    	try
		{
			RtmpResponseMessage response = (RtmpResponseMessage)message;
	    	ByteBuffer mout = ByteBuffer.allocate(1024);
	    	mout.setAutoExpand(true);
	    	
			int pos = outputHeader(response, mout);
			int contentLen = response.getContentLength() + pos;
			
			mout.flip();

			List<ByteBuffer> bufList = response.getBodyList();
			// When the body is skipped, the list is emptied so only the header goes out.
			if (response.isSendBody() == false)
				bufList.clear();
			
			// The header buffer is put at index 0 so it is written before the body buffers.
			if (response.isSendHeader())
				bufList.add(0,mout);
			
			for (ByteBuffer buf : bufList)
				out.write(buf);
	    }
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
