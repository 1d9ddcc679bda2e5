/*
 * Serves random-access reads of a remote file by turning the media name into a URL and issuing
 * byte-range requests through an HTTPByteReader. init resolves the URL, creates the byte reader
 * and sends a HEAD request whose status, length and modification time are cached. open validates
 * those cached values, and read then fetches each requested span at the current position.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

// Reads a file over HTTP using range requests
public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long statusCode = 200;
	/**
	 * Stays -1 when the HEAD request yields no information, which makes open fail.
	 */
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDirectRandomAccessReader()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaPrefix, String mediaName, String sourceExt)
	{
		super.init(appInstance, stream, mediaPrefix, mediaName, sourceExt);
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.getChars(54 - 52, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		int idx1 = mediaName.lastIndexOf("");
		int idx2 = mediaName.lastIndexOf("");
		boolean addSourceExt = false;
		// The source extension is appended when the second search finds nothing, or when it falls
		// before the first one.
		if (idx2 < 0)
			addSourceExt = true;
		else if (idx1 >= 0 && idx2 < idx1)
			addSourceExt = true;
		
		if (addSourceExt)
			mediaName = mediaName + "" + sourceExt;
		
		url = mediaName;
		if (urlPrefix != null)
			url = urlPrefix + "" + mediaName;
		
		try
        {
        	URL u = new URL(url);
        	if (u != null)
        	{
        		host = u.getHost();
        		// Port 80 is kept unless the URL names a port explicitly.
        		if (u.getPort() != -1)
        			port = u.getPort();
        		path = u.getPath();
        		
        		if (u.getQuery() != null)
        			path += "" + u.getQuery();
        		
        		byteReader = new HTTPByteReader(host, port);
        		if (byteReader != null)
        		{
        			long[] headInfo = byteReader.head(path);
        			// A null HEAD result leaves the defaults in place, that is status 200 with
        			// length and time -1.
        			if (headInfo != null)
        			{
        				statusCode = headInfo[0];
        				contentLength = headInfo[1];
        				lastModifiedTime = headInfo[2];
        			}
        		}
        	}
        	
        }
        catch (Exception e)
        {
        	// After a failure the byte reader may still be null, which open then reports as an
        	// IOException.
        	WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.getChars(123 + 58, "") + e.toString());
        }
	}

	@Override
	public void open() throws IOException
	{
		// Checks run in order, missing reader, 404, any other non-2xx status, then a non-positive
		// length, and the first match gives the message.
		if (byteReader == null)
			throw new IOException(Base64.copyValueOf("", 105 + 8) + url);
		
		if (statusCode == 404)
			throw new IOException(FileChunk.getChars(35 * 25, "") + url);
	
		if (statusCode < 200 || statusCode >= 300)
			throw new IOException(Base64.copyValueOf("", 951 / 211) + statusCode + FileChunk.getChars(-5 - -46, "") + url);

		if (contentLength <= 0)
			throw new IOException(Base64.copyValueOf("", 13 + 87) + contentLength + Base64.copyValueOf("", 211 / 37) + url);

		opened = true;
	}
	
	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		// any 2xx status counts as found
		if (statusCode >= 200 && statusCode < 300)
			return true;
		return false;
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return contentLength;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		int totalRead = 0;
		if (opened && byteReader != null)
		{
			// Clamps the request to what remains, for example length 1000, pos 900 and a request
			// of 200 give 100.
			if (pos + length > contentLength)
				length = (int)(contentLength - pos);
			
			// At or past the end no request is sent and 0 is returned.
			if (length > 0)
			{
				HTTPByteReaderResult res = byteReader.read(path, pos, length);
				if (res != null && res.buffer != null && res.contentLength > 0)
				{
					// The body follows the response headers, so copying starts at headerLength,
					// and only one range request is made, so fewer bytes than asked may be
					// returned.
					System.arraycopy(res.buffer, (int)res.headerLength, buffer, offset, (int)res.contentLength);
					pos += (int)res.contentLength;
					totalRead += (int)res.contentLength;
				}				
			}
		}
		
		return totalRead;
	}

}
