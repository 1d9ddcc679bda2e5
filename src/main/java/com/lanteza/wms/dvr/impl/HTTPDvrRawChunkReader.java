/*
 * Gives a file-like view of one chunk fetched over HTTP. init resolves the URL and creates the
 * byte reader. It then sends a HEAD request to record status, length and modification time. open
 * only checks those values, and read performs a GET and returns the body without the header. init
 * must run before the other methods, whose results come from what it stored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader {
	
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null; 
	private String url = null;
	
	private HTTPDvrByteReader byteReader = null;
	
	private int port = 80;
	private String host = null;
	
	private String path = null;
	
	private boolean open = false;
	
	private long statusCode = 200;
	private long contentLength = -1;
	private long modifiedTime = -1;
	
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
		{
			// When a base URL is present, url is appended to it, so url must be relative to that
			// base.
			this.url = this.baseUrl + ""+url;	
		}
	
		try
		{
			
			URL u = new URL(this.url);
			this.host = u.getHost();
			// The port stays 80 when the URL gives none.
			if (u.getPort() != -1)
				this.port = u.getPort();
			this.path = u.getPath();
			if (u.getQuery() != null)
				this.path += ""+u.getQuery();
		
			this.byteReader = new HTTPDvrByteReader(host, port);
			
			if (this.byteReader != null)
			{
				long[] headInfo = this.byteReader.head(this.path);
				// If the HEAD request returns nothing, the status stays 200 and the length stays
				// -1. In that case exists reports true but open fails on the length check.
				if (headInfo != null)
				{
					this.statusCode = headInfo[HTTPByteReader.HEADINDEX_STATUS];
					this.contentLength = headInfo[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
					this.modifiedTime = headInfo[HTTPByteReader.HEADINDEX_LASTMODIFIED];
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",31*25)+e.toString());
		}
	}

	public void open() throws IOException
	{
		// Checks run in order: no reader, then 404, then any other non-2xx status, then a zero or
		// unknown length.
		if (byteReader == null)
			throw new IOException(FileChunk.getChars(10-(-10),"")+url);
		if (statusCode == 404)
			throw new IOException(FileChunk.getChars(13*7,"")+url);
		if (statusCode < 200 || statusCode >= 300)
			throw new IOException(FileChunk.getChars(37*57,"")+statusCode+Base64.copyValueOf("",400/78)+url);
		if (contentLength <= 0)
			throw new IOException(Base64.copyValueOf("",49+61)+contentLength+FileChunk.getChars(19*5,"")+url);
		
		this.open=true;

	}
	
	public boolean isOpen()
	{
		return this.open;
	}

	
	public void close() throws IOException
	{
		this.open=false;
		if (byteReader != null)
			byteReader.close();
	}
	
	public boolean exists()
	{
		return statusCode>=200 && statusCode<300;
	}
	
	public long lastModified()
	{
		return modifiedTime;
	}
	
	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] bytes = null;
		if (byteReader != null)
		{	
			HTTPByteReaderResult result = byteReader.readDirect(path);
			// A fresh GET is sent on each call, and contentLength bytes are copied from
			// headerLength onward to drop the HTTP header. The method returns null when nothing
			// was read or the body is empty.
			if (result != null && result.buffer != null && result.contentLength > 0)
			{
				bytes = new byte[(int)result.contentLength];
				System.arraycopy(result.buffer, (int)result.headerLength, bytes, 0, (int)result.contentLength);
			}
		}
		return bytes;
	}
}
