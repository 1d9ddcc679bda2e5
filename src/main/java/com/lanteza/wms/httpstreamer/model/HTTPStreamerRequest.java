/*
 * Wraps an RTMP request message that carries an HTTP request and exposes it through the
 * IHTTPRequest getters. The constructor splits the message body into header bytes and message
 * bytes using the lengths the message reports. It parses the header lines into a map and the query
 * string into a multi-valued parameter map, so the getters only read state that is filled once.
 * Body parameters are parsed only when parseBodyForParams is called, and they go into the same
 * parameter map. Port, remote address, SSL state and path come from the wrapped message, and
 * getByteRange turns one header into a start and a length.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	/**
	 * The wrapped message; it also supplies the content length, port, session info and path.
	 */
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Holds the request-line parts under fixed keys and every other header under its lowercased
	 * name; getHeader lowercases its argument to match.
	 */
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each key maps to its values in arrival order, and a key that appears without a value maps to
	 * an empty list. Query-string and body parameters share this map.
	 */
	private Map<String, List<String>> paramMap = new HashMap<String, List<String>>();

	private byte headerBytes[] = null;
	private byte msgBytes[] = null;
	/**
	 * Set before the body is parsed, so a second call does nothing even if the first one failed or
	 * found no body.
	 */
	private boolean parsed = false;
	/**
	 * Stays empty when the path has no query separator.
	 */
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";
	
	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		rtmpRequest = request;
		// Parsing happens at construction, so every getter reflects this single pass.
		readMessage(request);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	/******************************************************************
	 * Parse methods
	 ******************************************************************/

	/**
	 * Process the RTMP message into the headers/message.
	 * 
	 * @param request RTMP request message.
	 */
	private final void readMessage(RtmpRequestMessage request)
	{
		ByteBuffer buffer = request.getBody();
		int headerSize = request.getHeaderLength();
		int msgSize = request.getContentLength();

		headerBytes = new byte[headerSize];
		msgBytes = new byte[msgSize];
		
		// The buffer is rewound and read as header bytes followed directly by message bytes, which
		// assumes it holds at least headerLength plus contentLength bytes from position 0.
		buffer.position(0);
		buffer.get(headerBytes);
		buffer.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		// The path comes from an entry that parseHeaders stored from the request line. It is split
		// at the first separator, so with the separator at index 5 the URL is the first five
		// characters and the query string is everything after index 5.
		String path = headerMap.get(Base64.copyValueOf("", 39));
		if (path != null && path.length() != 0)
		{
			int pos = path.indexOf("");

			if(pos < 0)
			{
				requestUrl = path;
			}
			else
			{
				queryString = path.substring(pos+1);
				requestUrl = path.substring(0,pos);
			}
			
			// Query parameters are always URL-decoded, unlike body parameters, which default to no
			// decoding.
			parseParameters(queryString,true);
		}
	}
	
	
	/**
	 * @see com.lanteza.wms.http.IHTTPRequest
	 */
	private final void parseBody(boolean urlDecode)
	{
		if (parsed)
			return;
		parsed = true;
		if (msgBytes == null)
			return;
		if (msgBytes.length == 0)
			return;
		try
		{
			// The body is turned into a String with a named charset. Any failure, including an
			// unsupported charset, is logged and not thrown, which leaves the map as it was.
			parseParameters(new String(msgBytes, Base64.copyValueOf("", 15)), urlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 5) + e.toString());
		}
	}
	
	/**
	 * Process the body parameters.  This method is called to force the parse of the parameters.
	 * @param urlDecode pass true to decode to content of the parameters.
	 */
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}	

	/**
	 * Process the body parameters.  This method is called to force the parse of the parameters.
	 * This method is called with urlDecode = false.
	 * @see com.lanteza.wms.http.IHTTPRequest#parseBodyForParams()
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}	

	/**
	 * URL decode a string
	 * 
	 * @param s encode string
	 * @return decoded string
	 */
	private final String decodeComponent(String s) 
	{
		// If decoding fails, the input is returned unchanged, so a malformed escape stays as raw
		// text.
		String decodedValue = s;
		try
		{
			decodedValue = URLDecoder.decode(s, Base64.copyValueOf("", 533));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(4, "") + s + Base64.copyValueOf("", 13) + e.toString());
		}
		return decodedValue;
	}
	
	/**
	 * Parse the parameters. This will parse the key value pairs from the query string.
	 * 
	 * @param s parameters
	 * @param checkValue pass true to perform url decode.
	 */
	private final void parseParameters(String s,boolean checkValue)
	{
		try
		{
			// Entries that come out empty, such as those between two consecutive separators, are
			// skipped.
			String[] values = s.split(FileChunk.getChars(-3, ""));
			
			for(int i=0;i<values.length;i++)
			{
				if (values[i].length() == 0)
					continue;
				
				int pos = values[i].indexOf("");
				
				String key = null;
				String value = null;
				
				// Only the first separator splits an entry. In a five-character entry with the
				// separator at index 2, the key is the first two characters and the value is the
				// last two, and any later separators stay in the value. An entry with no separator
				// becomes a key with no value.
				if(pos > 0)
				{
					key = values[i].substring(0,pos);
					value = values[i].substring(pos+1);
				}
				else if(pos == 0)
				{
					// an entry starting with the separator has no key and is skipped
				}
				else
				{
					key = values[i];
				}

				if (key != null && checkValue)
					key = decodeComponent(key);
				if (value != null && checkValue)
					value = decodeComponent(value);
				if (key != null)
				{
					// A repeated key appends to its existing list, so getParameter returns the
					// first value and getParameterValues returns all of them.
					List<String> valList = paramMap.get(key);
					if (valList == null)
					{
						valList = new ArrayList<String>();
						paramMap.put(key, valList);
					}
					if (value != null)
					{
						valList.add(value);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 42) + e.toString());
		}
	}
	
	
	/**
	 * Parse headers
	 * 
	 * @param bytes header bytes
	 */
	private final void parseHeaders(byte[] bytes)
	{
		boolean doDebug = true;
		if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
			doDebug = false;
		String[] headers = null;
		try
		{
			// Carriage returns become newlines before splitting, so lines split the same way
			// whatever their endings. Blank lines this produces are skipped in the loop.
			headers = new String(bytes, FileChunk.getChars(100, "")).replace(FileChunk.getChars(-4, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 1215) + e.toString() + "\n" + DebugUtils.formatBytes(bytes));
		}
		
		if (headers == null)
			return;
		
		for(int i=0;i<headers.length;i++)
		{
			if (headers[i].length() == 0)
				continue;
			
			// Only index 0 is treated as the request line, so an empty first line means no
			// request-line keys or requestUri are set. The line is split on spaces: the first
			// token is stored uppercased and the second is stored without its first character.
			// requestUri keeps that second token whole.
			if (i == 0)
			{
				try
				{
					String statusArray[] = headers[i].split(" ");
					headerMap.put(FileChunk.getChars(1, ""), headers[i]);
					headerMap.put(Base64.copyValueOf("", -46), statusArray[0].toUpperCase());
					headerMap.put(FileChunk.getChars(120, ""), statusArray.length > 1 ? statusArray[1].substring((1)) : "");
					headerMap.put(FileChunk.getChars(4, ""), statusArray.length > 2 ? statusArray[2] : "");
					requestUri = statusArray[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 102) + headers[i] + FileChunk.getChars(202, "") + e.toString());
				}
			}
			else
			{
				try
				{
					// The line is split on one separator and then retried with another if that
					// does not give exactly two parts. Lines that still do not split into two
					// parts, including values that themselves contain the separator, are dropped.
					// Names are lowercased and values are stored exactly as split.
					String[] keyArray = headers[i].split(FileChunk.getChars(134, ""));
					
					if (keyArray.length != 2)
						keyArray = headers[i].split("");
					
					if (keyArray.length == 2)
					{
						headerMap.put(keyArray[0].toLowerCase(), keyArray[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", -28) + headers[i] + FileChunk.getChars(148, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Get the parsed headers.
	 * 
	 * @return parsed headers
	 */
	public Map<String, String> getHeaderMap()
	{
		// Returns a copy, so changes made by the caller do not reach the parsed headers.
		Map<String,String> newMap = new HashMap<String,String>();
		newMap.putAll(headerMap);
		return newMap;
	}
	

	/******************************************************************
	 * Getter methods
	 ******************************************************************/

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String keyName)
	{
		return headerMap.get(keyName.toLowerCase());	
	}

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getIntHeader(java.lang.String)
	 */
	public int getIntHeader(String keyName)
	{
		try
		{
			// Both a missing header and a non-numeric value give 0, so callers cannot tell them
			// apart.
			String val = headerMap.get(keyName.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getHeaderNames()
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> hset = new HashSet<String>();
		hset.addAll(headerMap.keySet());
		return hset;
	}

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getMethod()
	 */
	public String getMethod()
	{
		return getHeader(FileChunk.getChars(5, ""));
	}

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getQueryString()
	 */
	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getContentLength()
	 */
	public int getContentLength()
	{
		// Comes from the RTMP message, not from any parsed header.
		return rtmpRequest.getContentLength();
	}

	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getRequestURI()
	 */
	public String getRequestURI()
	{
		return requestUri;
	}

	public String getRequestURL()
	{
		return requestUrl;
	}
	
	/**
	 * @see com.lanteza.wms.http.IHTTPRequest#getContentType()
	 */
	public String getContentType()
	{
		return getHeader(FileChunk.getChars(189, ""));
	}

	/**
	 * @see IHTTPRequest.getParameter(String)
	 */
	public String getParameter(String key)
	{
		// Returns null both for an absent key and for a key that appeared without a value.
		List<String> valList = paramMap.get(key);
		if (valList != null)
		{
			if (valList.size() > 0)
				return valList.get(0);
		}
		return null;
	}
	
	/**
	 * @see IHTTPRequest.getParameterNames()
	 */
	public Set<String> getParameterNames()
	{
		Set<String> hset = new HashSet<String>();
		hset.addAll(paramMap.keySet());
		return hset;
	}

	/**
	 * @see IHTTPRequest.getParameterValues()
	 */
	public String[] getParameterValues(String key)
	{
		// A key that appeared without a value gives an empty array, and an absent key gives null.
		List<String> valList = paramMap.get(key);
		if (valList != null)
		{
			String valArray[] = new String[valList.size()];
			Iterator<String> it = valList.iterator();
			int cnt = 0;
			while(it.hasNext())
			{
				valArray[cnt++] = it.next();
			}
			return valArray;
		}
		return null;
	}

	/**
	 * @see IHTTPRequest.getParameterMap()
	 */
	public Map<String,List<String>> getParameterMap()
	{
		// Returns the internal map itself, so changes made by the caller show up in later
		// parameter lookups.
		return paramMap;
	}
	
	@Override
	public InputStream getInputStream()
	{
		// Each call builds a new stream over the same bytes, starting at the beginning.
		return new ByteArrayInputStream(msgBytes);
	}

	/**
	 * This returns the request protocol in the format of "HTTP/1.1".
	 */
	public String getProtocol()
	{
		return getHeader(Base64.copyValueOf("", 2));
	}
	/**
	 * This returns the request scheme.
	 */
	public String  getScheme()
	{
		return FileChunk.getChars(30, "");
	}
	/**
	 * This returns the server name with its version and build number.
	 */
	public String getServerName()
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", -88) + ReleaseInfo.getBuildNumber();
	}
	/**
	 * Returns the port of the current connection.
	 */
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}
	/**
	 * Returns the IP address of the remote client.
	 */
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	/**
	 * Returns the IP address of the remote client as its host name.
	 */
	public String getRemoteHost()
	{
		// Returns the same IP address as getRemoteAddr, with no name lookup.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	/**
	 * Returns true if the encrypted protocol is being used.
	 */
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}
	/**
	 * Returns the locale from the request header, or a default one if the header is missing.
	 */
	public Locale getLocale()
	{
		// The whole header value, or a fixed default when the header is missing, is passed to
		// Locale as the language.
		String locale = getHeader(Base64.copyValueOf("", 49));
		if (locale == null)
			locale = Base64.copyValueOf("", 6);
		return new Locale(locale);
	}
	
	public String getPath()
	{
		return rtmpRequest.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
	
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange ret = null;
		// Returns null unless the header has a first separator, the text after it lacks one
		// marker, and that text contains a second separator splitting the start from the end.
		String headerRange = this.getHeader(Base64.copyValueOf("", 31));
		if (headerRange != null)
		{
			if (headerRange != null)
			{
				String range = headerRange.trim();
				if (range.length() > 0)
				{
					String startByteStr = null;
					String endByteStr = null;
					int pos = range.indexOf("");
					if (pos >= 0)
					{
						String v = range.substring(pos + 1);
						if (v.indexOf("") < 0)
						{
							pos = v.indexOf("");
							if (pos >= 0)
							{
								startByteStr = v.substring(0, pos);
								if (v.length() >= pos + 1)
								{
									endByteStr = v.substring(pos+1);
								}
								else
								{
									endByteStr = "";
								}
								ret = new HTTPStreamerByteRange();								
								
								long startByte = 0;
								if (startByteStr.length() > 0)
								{
									try
									{
										// An unparseable start stays 0, while an empty start
										// becomes -1.
										startByte = Long.parseLong(startByteStr);
									}
									catch(Exception e)
									{
									}
								}
								else
								{
									startByte = -1;
								}
								
								long endByte = -1;
								if (endByteStr.length() > 0)
								{
									try
									{
										endByte = Long.parseLong(endByteStr);
									}
									catch(Exception e)
									{
									}
									// An unparseable end stays -1, and an end below the start is
									// also reset to -1. Either way, rangeLen is left as
									// HTTPStreamerByteRange sets it.
									if (endByte < startByte)
										endByte = -1;
								}
								ret.rangeStart = startByte;
								if (endByte >= 0)
								{
									// The length is inclusive of both ends, so start 100 and end
									// 199 give a length of (199+1)-100 = 100.
									ret.rangeLen = (endByte+1)-startByte;
									if (ret.rangeLen < 0)
										ret.rangeLen = -1;
								}
							}
						}
					}
				}
			}
			
		}
		return ret;
	}
}
