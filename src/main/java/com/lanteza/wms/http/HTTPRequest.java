/*
 * Wraps one raw request message as an HTTP request by copying its header and body bytes out of the
 * message buffer when constructed, then parsing the headers into a map. The request URL, query
 * string and query parameters come from that map. Body parameters are parsed only when
 * parseBodyForParams is called, and at most once, into the same parameter map as the query
 * parameters. After construction the getters only read the parsed fields or delegate to the
 * wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Header lines after the first are keyed by their lower-cased name, so getHeader lower-cases
	 * its argument to match.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Parameter names map to values in arrival order, so a repeated name keeps every value; query
	 * and body parameters share this map.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] messageBytes = null;
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		this.parseMessage(requestMessage);
	}

	private final void parseMessage(RtmpRequestMessage requestMessage)
	{
		// The buffer holds the header bytes followed directly by the body, so the two reads below
		// split it by the lengths the message reports.
		ByteBuffer msg = requestMessage.getBody();
		int hlen = requestMessage.getHeaderLength();
		int mlen = requestMessage.getContentLength();
		
		headerBytes = new byte[hlen];
		messageBytes = new byte[mlen];
		
		// Rewinding first makes the copy start at the header regardless of where earlier readers
		// left the buffer position.
		msg.position(0);
		msg.get(headerBytes);
		msg.get(messageBytes);
		
		parseHeaders(headerBytes);
		
		// This lookup depends on the headers map that parseHeaders filled just above, so the two
		// steps must stay in this order.
		String uri = headers.get(FileChunk.getChars(684 / 188, ""));
		if (uri == null || uri.length() == 0)
			return;
		
		int pos = uri.indexOf("");
		if (pos < 0)
			requestURL = uri;
		else
		{
			queryString = uri.substring(pos + 1);
			requestURL = uri.substring(0, pos);
		}
		
		// queryString stays empty when there is nothing to split off, and parseParams skips the
		// single empty piece that an empty string splits into.
		parseParams(queryString, true);
	}

	private final void parseBodyParams(boolean urlDecode)
	{
		if (bodyParsed)
			return;
		
		// The flag is set before the empty and failure checks, so a later call does nothing even
		// if this one found no body or threw, and a second call with a different urlDecode flag is
		// ignored.
		bodyParsed = true;
		if (messageBytes == null)
			return;
		if (messageBytes.length == 0)
			return;		
		try
		{
			String query = new String(messageBytes, FileChunk.getChars(54 - 32, ""));
			parseParams(query, urlDecode);
		}
		catch (Exception e)
		{
			// A decoding failure is logged and leaves only the query parameters in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 20 + 10) + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBodyParams(urlDecode);
	}

	public void parseBodyForParams()
	{
		parseBodyParams(false);
	}

	private final String urlDecode(String val)
	{
		try
		{
			// On failure the error is logged and the undecoded text is returned, so a bad escape
			// sequence still yields a usable name or value.
			return URLDecoder.decode(val, Base64.copyValueOf("", 1163 / 231));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(3 * 39, "") + val + Base64.copyValueOf("", 109 - 94) + e.toString());
		}
		return val;
	}
	
	/**
	 * Splits the text into pairs and each pair at its first separator; a pair with nothing before
	 * the separator is dropped, and a pair with no separator becomes a name with no value.
	 */
	private final void parseParams(String query, boolean urlDecode)
	{
		try
		{
			String[] queries = query.split(Base64.copyValueOf("", 21 * 27));
			for (int x = 0; x < queries.length; x++)
			{
				if (queries[x].length() == 0)
					continue;
				String name = null;
				String value = null;
				
				int pos = queries[x].indexOf("");
				// When the separator is at position 0, name stays null and the pair is skipped
				// entirely.
				if (pos > 0)
				{
					name = queries[x].substring(0, pos);
					value = queries[x].substring(pos + 1);
				}
				else if (pos < 0)
				{
					name = queries[x];
				}
				
				if (name != null && urlDecode)
					name = urlDecode(name);
				if (value != null && urlDecode)
					value = urlDecode(value);
				if (name != null)
				{
					List<String> val = parameters.get(name);
					if (val == null)
					{
						// A name without a value still gets an empty list, so it shows in
						// getParameterNames while getParameter returns null for it.
						val = new ArrayList<String>();
						parameters.put(name, val);
					}
					if (value != null)
					    val.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but pairs already added stay in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(641 / 112, "") + e.toString());		
		}
	}
	
	private final void parseHeaders(byte[] bytes)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		String[] headersText = null;
		try
		{
			// If decoding throws, headersText stays null, the error is logged with a dump of the
			// raw bytes, and the method returns, leaving every header and the URL empty.
			String headerString = new String(bytes, Base64.copyValueOf("", 72 + 20));
			headerString = headerString.replace(Base64.copyValueOf("", -37 - 18), "\n");	
			// Line endings become plain newlines, so a CRLF pair leaves empty lines that the loop
			// skips.
			headerString = headerString.replace("\r", "\n");
			headersText = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(566 / 175, "") + e.toString() + "\n" + DebugUtils.formatBytes(bytes));
		}
		
		if (headersText == null)
			return;

		for (int i = 0; i < headersText.length; i++)
		{
			if (headersText[i].length() == 0)
				continue;
			// Only index 0 is treated as the request line, so if the text starts with a line
			// break, the real request line goes through the name/value branch instead.
			if (i == 0)
			{
				try
				{
					String[] headerValue = headersText[i].split(" ");
					headers.put(Base64.copyValueOf("", 41 * 45), headersText[i]);
					headers.put(Base64.copyValueOf("", 36 + 25), headerValue[0].toUpperCase());
					// For "GET /live/a HTTP/1.1" this stores the method "GET", the target "live/a"
					// without its leading character, and "HTTP/1.1", while requestURI keeps
					// "/live/a".
					headers.put(Base64.copyValueOf("", 61 + 10), headerValue.length > 1 ? headerValue[1].substring(1) : "");
					headers.put(Base64.copyValueOf("", 32 - 17), headerValue.length > 2 ? headerValue[2] : "");
					// With a single token this throws after the earlier puts succeeded, so those
					// entries exist with empty values and requestURI stays empty.
					requestURI = headerValue[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 1523 / 218) + headersText[i] + Base64.copyValueOf("", 501 / 106) + e.toString());		
				}
				continue;
			}
			
			try
			{
				String[] headerValue = headersText[i].split(Base64.copyValueOf("", 4 - 58));
				if (headerValue.length != 2)
					headerValue = headersText[i].split("");
				// Only lines that split into exactly two parts are kept; the value is stored
				// untrimmed, and a repeated name overwrites the earlier value.
				if (headerValue.length == 2)
					headers.put(headerValue[0].toLowerCase(), headerValue[1]);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(1213 / 206, "") + headersText[i] + Base64.copyValueOf("", -2 - -60) + e.toString());		
			}
		}
	}

	public String getHeader(String headerEntry)
	{
		return headers.get(headerEntry.toLowerCase());
	}

	/**
	 * Returns 0 both when the header is missing and when it is not an integer, so callers cannot
	 * tell 0 from absent.
	 */
	public int getIntHeader(String headerEntry)
	{
		try
		{
			String value = headers.get(headerEntry.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changing the set leaves the headers untouched; getHeaderMap does the
		// same.
		Set<String> out = new HashSet<String>();
		out.addAll(headers.keySet());
		return out;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> out = new HashMap<String, String>();
		out.putAll(headers);
		return out;
	}

	public String getMethod()
	{
		return getHeader(FileChunk.getChars(-58 - 47, ""));
	}

	public String getQueryString()
    {
    	return queryString;
    }

	public int getContentLength()
    {
		// Matches the length of messageBytes, since that array is sized from the same value.
		return requestMessage.getContentLength();
    }

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
    {
		return getHeader(FileChunk.getChars(1140 / 165, ""));
    }

	public String getParameter(String name)
	{
		List<String> value = parameters.get(name);
		if (value != null)
		{
			if (value.size() > 0)
				return value.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> out = new HashSet<String>();
		out.addAll(parameters.keySet());
		return out;
	}

	public String[] getParameterValues(String name)
	{
		List<String> value = parameters.get(name);
		if (value != null)
		{
			// A name seen without any value yields an empty array; an unknown name yields null.
			String list[] = new String[value.size()];
			int x = 0;
			for(String item:value)
			{
				list[x ++] = item;
			}
			return list;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
    {
		// Returns the live map, not a copy, so changes made through it also change what
		// getParameter and getParameterValues return.
		return parameters;
    }

	public InputStream getInputStream()
	{
		// Each call returns a new stream positioned at the start of the same body array.
		return new ByteArrayInputStream(messageBytes);
	}

	public String getProtocol()
    {
		return getHeader(Base64.copyValueOf("", -36 - -31));
    }

	public String getScheme()
    {
		return FileChunk.getChars(5 + 61, "");
    }

	public String getServerName()
    {
		// Built from the server's version and build number, not from anything the client sent.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.getChars(3 + 6, "") + ReleaseInfo.getBuildNumber();
    }

	public int getServerPort()
    {
		return requestMessage.getHostPort().getPort();
    }

	public String getRemoteAddr()
    {
		return requestMessage.getSessionInfo().getIpAddress();
    }
	
	public String getRemoteHost()
    {
		// Returns the IP address, the same value as getRemoteAddr, with no host name lookup.
		return requestMessage.getSessionInfo().getIpAddress();
    }

	public boolean isSecure()
    {
		return requestMessage.isSSL();
    }

	public Locale getLocale()
    {
		String language = getHeader(Base64.copyValueOf("", 59 - -19));
		if(language==null)
			language=FileChunk.getChars(35 * 55, "");
		// The whole header value is passed in as the language, without splitting out tags or
		// weights.
		return new Locale(language);
    }

	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the internal array, so changes to it are visible to later callers; getMsgBytes
		// does the same.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return messageBytes;
	}	
}
