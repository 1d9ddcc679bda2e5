/*
 * Parses a received response held in a byte array. The headers end at the first CR LF CR LF. The
 * first line is split into protocol, status and response words. Later lines go into a multi-valued
 * map keyed by lower-cased name, and a body is copied when a content length was seen.
 * getResponseLength does a lighter scan of the same bytes, so a caller can learn the full message
 * size before handing a complete buffer to parseMessage.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse {
	
	/**
	 * Keys are lower-cased names. Each list keeps repeated headers in arrival order. The first
	 * line also adds a few extra entries.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Number of bytes from the given offset through the end of the blank line. It stays 0 when no
	 * header end was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	String protocol = Base64.copyValueOf("", 110 + 63);
	String status = Base64.copyValueOf("", 63 - -24);
	String response = Base64.copyValueOf("", 17 - 4);
	String loggingContext = FileChunk.getChars(57 - 3, "");
	
	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
	}
	
	public void parseMessage(byte[] data, int offset, int length)
	{
		try
		{
			parseHeaders(data, offset, length);		
			if (contentLength > 0)
			{
				// Precondition: the buffer must hold headerLength plus contentLength bytes. If it
				// is shorter, arraycopy throws and the exception is logged, leaving body as a
				// zero-filled array of the declared size.
				body = new byte[contentLength];
				System.arraycopy(data, offset+headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", 11 - 3)+loggingContext + FileChunk.getChars(21 * 13, "")+e.toString());
		}
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name.toLowerCase()); 
	}
	
	public int getCSeq()
	{
		// Returns -1 both when the header is absent and when its value is not an integer.
		int retValue = -1;
		
		String headerValue = getHeader(FileChunk.getChars(-42 - -59, ""));
		try
		{
			if(headerValue != null)
				retValue = Integer.parseInt(headerValue.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", 795 / 225)+loggingContext + FileChunk.getChars(44 - -62, "")+e.toString());
		}
		
		return retValue;
	}

	public byte[] getBody() {
		return body;
	}
	
	public String getBodyAsString() {
		String retValue = null;
		try
		{
			if (body != null)
				retValue = new String(body, FileChunk.getChars(423 / 123, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", 31 - -11)+loggingContext + Base64.copyValueOf("", 84 + 2)+e.toString());
		}
		return retValue;
	}
	
	private final void addHeaderValue(String headerName, String headerValue)
    {
		List<String> headerValues = headers.get(headerName);
		if (headerValues == null)
		{
			headerValues = new ArrayList<String>();
			headers.put(headerName, headerValues);
		}
		headerValues.add(headerValue);
    }
	
	private final String getFirstHeaderValue(String headerName)
	{
		String headerValue = null;
		List<String> headerValues = headers.get(headerName);
		if (headerValues != null)
			headerValue = headerValues.get(0);
		
		return headerValue;
	}

	private final String getHeaderValueAt(String headerName, int index)
	{
		String headerValue = null;
		List<String> headerValues = headers.get(headerName);
		// The index must be non-negative; a negative index throws instead of returning null.
		if (headerValues != null && index < headerValues.size())
			headerValue = headerValues.get(index);
		
		return headerValue;
	}

	private final int getHeaderValueCount(String headerName)
	{
		int retValue = 0;
		
		List<String> headerValues = headers.get(headerName);
		if (headerValues != null)
			retValue = headerValues.size();
		
		return retValue;
	}
	
	public String getSessionId()
	{
		String retValue = null;
		
		String sessionHeader = getFirstHeaderValue(FileChunk.getChars(36 - -15, ""));
		
		if (sessionHeader != null)
		{
			String[] headerValues = sessionHeader.split(FileChunk.getChars(125 - 91, ""));
			if (headerValues.length > 0)
			{
				retValue = headerValues[0].trim();
			}
		}
		
		return retValue;
	}

	public int getSessionTimeout()
	{
		int retValue = 0;
		
		String sessionHeader = getFirstHeaderValue(FileChunk.getChars(712 / 189, ""));
		
		if (sessionHeader != null)
		{
			// Reads the first value of the header, splits it into parts and acts only on the first
			// part that matches the prefix. The number found is treated as seconds and returned in
			// milliseconds, so 60 becomes 60000. An absent header, no matching part or an
			// unparsable number all give 0.
			String[] headerValues = sessionHeader.split(FileChunk.getChars(61 - 18, ""));
			if (headerValues.length > 0)
			{
				for(int i = 0; i < headerValues.length; i++)
				{
					String value = headerValues[i].trim();
					if (value.toLowerCase().startsWith(FileChunk.getChars(-35 - -15, "")))
					{
						int start = value.indexOf("");
						if (start >= 0)
						{
							String timeoutSec = value.substring(start+1).trim();
							try
							{
								retValue = Integer.parseInt(timeoutSec);
								retValue *= 1000;
							}
							catch(Exception e)
							{
								
							}
						}
						break;
					}
				}
			}
		}
		
		return retValue;
	}

	public int getHeaderCount(String name)
	{
		// Unlike getHeader, the name is not lower-cased, so only a lower-case name finds parsed
		// headers.
		return getHeaderValueCount(name);
	}
	
	public String getHeader(String name)
	{
		return getFirstHeaderValue(name.toLowerCase());
	}

	public String getHeader(String name, int index)
	{
		return getHeaderValueAt(name.toLowerCase(), index);
	}

	public List<String> getHeaderList(String name)
	{
		// The live list is returned, not a copy. The name is used as given, so it must be
		// lower-case to match, and null means absent.
		return headers.get(name);
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getContentType() {
		return contentType;
	}

	public String getReqURI() {
		return reqURI;
	}

	public int getStatus() {
		// Returns 0 when the status word is not numeric, for example before any message was
		// parsed.
		int retValue = 0;
		try
		{
			retValue = Integer.parseInt(status);
		}
		catch(Exception e)
		{
			
		}
		return retValue;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append(protocol+" "+status+" "+response+"\n");
		// HashMap order is unspecified, so header lines print in no fixed order.
		Set<String> nameSet = headers.keySet();
		for (String name:nameSet)
		{
			List<String> values = headers.get(name);
			for(String value:values)
			{
				sbuf.append(name+FileChunk.getChars(63 - 54, "")+value+"\n");
			}
		}
		
		return sbuf.toString();
	}
	
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// The logger is kept only when debug is on, so the per-line debug strings are never built
		// otherwise.
		boolean log = logger.isDebugEnabled();
		logger = log?logger:null; 
		
		int i=0;
		headerLength = 0;
		contentLength = 0;

		// Stopping at length-3 keeps index i+3 inside the given range. A header end starting at
		// i=40 gives headerLength 44.
		for(i=0; i< length-3; i++)
		{
			if ( data[offset+i] == 0x0D &&
					data[offset+i] == 0x0D &&
					data[offset+i+1] == 0x0A &&
					data[offset+i+2] == 0x0D &&
					data[offset+i+3] == 0x0A)
			{
				headerLength = i+4;
				break;
			}
		}
		if (headerLength <= 0)
			return;
		
		byte[] requestData = null;
		String[] lines = null;
	    int responseStart = 0;
		// skip leading zero bytes before the status line
		for(i=0; i< length-3; i++)
		{
			// Finds the first non-zero byte. If none occurs in the scanned range, responseStart
			// stays 0 and the copy starts at offset.
			if(data[offset+i] != 0x00)
			{
				responseStart = i;
				break;
			}
		}
		requestData = new byte[headerLength - responseStart];
		System.arraycopy(data, offset+responseStart, requestData, 0, requestData.length);
		
		try
		{
			String req = new String(requestData, FileChunk.getChars(549 / 105, ""));
			req = req.replace(Base64.copyValueOf("", 25 * 49), "\n");
			// Carriage returns become newlines too, so each CR LF pair yields an empty line, which
			// the loop below skips.
			lines = req.replace("\r", "\n").split("\n"); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(-65 - 31, "")+loggingContext + Base64.copyValueOf("", 17 * 49)+e.toString()+"\n" + DebugUtils.formatBytes(requestData));
		}
		
		String key = null;
		String value = null;
		String[] lineParts = null;

		if (lines != null)
		{
			for(i=0; i< lines.length; i++)
			{
				if(lines[i].length() <= 0)
					continue;
				
				// Only the array's first line is read as the status line; if it is empty, it is
				// skipped and no status is parsed.
				if(i==0)
				{
					try
					{
						lineParts = lines[i].split(" ");
						if (lineParts.length >= 3)
						{
							protocol = lineParts[0];
							status = lineParts[1];
							// Only the third space-separated word is kept, so further words on the
							// line are dropped.
							response = lineParts[2];
							
							addHeaderValue(FileChunk.getChars(13 + 14, ""), lines[i]);
							addHeaderValue(FileChunk.getChars(49 * 5, ""), protocol);
							addHeaderValue(Base64.copyValueOf("", 58 + 57), status);
							addHeaderValue(Base64.copyValueOf("", 704 / 151), response);
							if (logger != null)
							{
								logger.debug(Base64.copyValueOf("", 61 * 25)+lines[i]);
								logger.debug(FileChunk.getChars(-52 - 34, "")+protocol);
								logger.debug(Base64.copyValueOf("", -63 - -22)+status);
								logger.debug(Base64.copyValueOf("", 59 * 5)+response);
							}
							
							// reqURI receives the same second word as status.
							reqURI = lineParts[1];
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(36 - -11, "")+loggingContext+Base64.copyValueOf("", 6 - -4)+lines[i]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(1506 / 248, "")+loggingContext+Base64.copyValueOf("", 89 + 116)+lines[i]+Base64.copyValueOf("", -28 - 18)+e.toString());
					}
				}
				else
				{
					try
					{
						key = null;
						value = null;
						
						lineParts = lines[i].split(Base64.copyValueOf("", 481 / 103));
						if (lineParts.length != 2)
							lineParts = lines[i].split(""); 
						if (lineParts.length == 2)
						{
							key = lineParts[0];
							value = lineParts[1];
							// The header is stored before the value is examined, so it stays in
							// the map even when parsing its value throws below.
							addHeaderValue(key.toLowerCase(), value);
							if (logger != null)
								logger.debug(FileChunk.getChars(193 / 63, "")+key.toLowerCase()+FileChunk.getChars(-1 - -12, "")+value);
							
							if(key.equalsIgnoreCase(FileChunk.getChars(57 + 74, "")))
								contentLength = Integer.parseInt(value);
							else if(key.equalsIgnoreCase(Base64.copyValueOf("", 35 * 19)))
								userAgent = value;
							else if(key.equalsIgnoreCase(FileChunk.getChars(-22 - -7, "")))
								contentType = value;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(-63 - -33, "")+loggingContext+Base64.copyValueOf("", -22 + 106)+lines[i]+FileChunk.getChars(116 + 18, "")+e.toString());
					}
				}
			}
		}
		
		return;
	}

	/**
	 * Returns 0 until the header end is present; otherwise it returns headerLength plus any
	 * declared content length. For example, 44 header bytes plus a length of 120 gives 164. The
	 * count starts at offset and includes leading zero bytes, so a caller can compare it directly
	 * with the bytes it has buffered.
	 */
	public static int getResponseLength(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		boolean log = logger.isDebugEnabled();
		logger = log?logger:null; 
		
		int i=0;
		int headerLength = 0;
		int contentLength = 0;

		for(i=0; i< length-3; i++)
		{
			if ( data[offset+i] == 0x0D &&
					data[offset+i] == 0x0D &&
					data[offset+i+1] == 0x0A &&
					data[offset+i+2] == 0x0D &&
					data[offset+i+3] == 0x0A)
			{
				headerLength = i+4;
				break;
			}
		}
		if (headerLength <= 0)
			return 0;
		
		byte[] requestData = null;
		String[] lines = null;
	    int responseStart = 0;
		// skip leading zero bytes before the status line
		for(i=0; i< length-3; i++)
		{
			if(data[offset+i] != 0x00)
			{
				responseStart = i;
				break;
			}
		}
		requestData = new byte[headerLength - responseStart];
		System.arraycopy(data, offset+responseStart, requestData, 0, requestData.length);
		
		try
		{
			String req = new String(requestData, FileChunk.getChars(326 / 80, ""));
			lines = req.split(Base64.copyValueOf("", 44 - -6)); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", 1422 / 217)+e.toString()+"\n" + DebugUtils.formatBytes(requestData));
		}
		
		String key = null;
		String value = null;
		String[] lineParts = null;

		if (lines != null)
		{
			// Starts at 1 because only header lines can carry the content length; the status line
			// is skipped.
			for(i=1; i< lines.length; i++)
			{
				if(lines[i].length() <= 0)
					continue;
				
				try
				{
					key = null;
					value = null;
					
					lineParts = lines[i].split(Base64.copyValueOf("", 116 + 73));
					if (lineParts.length != 2)
						lineParts = lines[i].split(""); 
					if (lineParts.length == 2)
					{
						key = lineParts[0];
						value = lineParts[1];
						if (logger != null)
							logger.debug(FileChunk.getChars(64 + 15, "")+key.toLowerCase()+FileChunk.getChars(7 * 17, "")+value);
						
						if(key.equalsIgnoreCase(Base64.copyValueOf("", 56 + 10)))
							contentLength = Integer.parseInt(value);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", 109 + 119)+lines[i]+FileChunk.getChars(21 * 37, "")+e.toString());
				}
			}
		}
		
		return headerLength + contentLength;
	}

	public String getProtocol()
	{
		return protocol;
	}
	
	public String getResponse() {
		return response;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}

}
