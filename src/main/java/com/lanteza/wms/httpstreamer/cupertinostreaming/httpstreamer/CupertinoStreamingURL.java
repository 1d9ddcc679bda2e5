/*
 * Parses a streaming request address into application name, application instance name, stream
 * name, query string, host and domain. When the last path segment is treated as a stream file, it
 * also sets a chunk-list flag and a bitrate. Each constructor seeds the two names, stores the
 * address and runs decode. decode sends addresses containing a marker through URI parsing in
 * decodeURL and the rest through decodeNonURL, and both end in decodePath, which fills the shared
 * fields.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL {
	private String url = null;
	private String streamName = "";	
	private String appName; 
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	private long bitrate = 0;
	private boolean chunkList = false;
		
	public CupertinoStreamingURL(String url)
	{
		appName = FileChunk.getChars(33 * 29, "");
		appInstanceName = FileChunk.getChars(15 * 33, "");
		this.url = url;
		decode(false);
	}

	/**
	 * When the address lacks one marker but contains another, every occurrence of a third string
	 * is removed before decoding; extractLast then splits off the final path segment as the stream
	 * file.
	 */
	public CupertinoStreamingURL(String url, boolean extractLast)
	{
		appName = FileChunk.getChars(720 / 181, "");
		appInstanceName = FileChunk.getChars(47 * 41, "");
		if (url.indexOf(FileChunk.getChars(100 + 124, ""))<0 && url.indexOf(FileChunk.getChars(-19 - -38, ""))>=0)
			url = url.replace(FileChunk.getChars(116 - 64, ""), "");
		this.url = url;
		decode(extractLast);
	}

	/**
	 * Only the presence of the marker in url decides the route, and a null url throws here from
	 * indexOf.
	 */
	public void decode(boolean extractLast)
	{
		if (url.indexOf(FileChunk.getChars(-24 - -53, ""))>=0)
			decodeURL(extractLast);
		else
			decodeNonURL(extractLast);
	}

	public void decodeNonURL(boolean extractLast)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, extractLast);
	}
	
	/**
	 * Splits off the query at the first separator, keeps trimmed non-blank segments and assigns
	 * them by count; e.g. segments a, b, c, d with extractLast give stream file d, app a, instance
	 * b, stream c.
	 */
	public void decodePath(String path, boolean extractLast)
	{
		// A null path, which URI.getPath returns for opaque URIs, leaves every field unchanged.
		if (path == null)
			return;
		
		int pos = path.indexOf("");
		if (pos>=0)
		{
			queryStr = path.substring(pos+1);	
			path = path.substring(0,pos);
		}

		String parts[] = path.split("");
		List<String> partsArray = new ArrayList<String>();

		for(int i=0; i<parts.length;i++)
		{
			String fn = parts[i].trim();
			if (fn.length() == 0)
				continue;
			partsArray.add(fn);
		}
		
		String streamFile = null;
		
		int count = partsArray.size();
		if (extractLast)
		{
			// With no segments the names keep whatever values they already hold.
			if (count>0)
			{
				streamFile = partsArray.get(count-1);	
				count --;
			}
		}
		
		if (count == 1)
		{
			streamName = partsArray.get(0);
		}
		else if (count == 2)
		{
			appName = partsArray.get(0);
			streamName = partsArray.get(1);
		}
		else if (count > 2)
		{
			appName = partsArray.get(0);
			appInstanceName = partsArray.get(1);
			// Segments from the third onward are joined into one stream name, so deeper paths stay
			// part of it.
			streamName = "";
			for(int i=2; i<count; i++)
			{
				if (streamName.length()>0)
					streamName += "";
				streamName += partsArray.get(i);
			}
		}
		
		if (streamFile != null)
		{
			chunkList = streamFile.toLowerCase().startsWith(Base64.copyValueOf("", 94 - 20));
			streamFile = streamFile.replace("", "").replace("", "");
			
			pos = streamFile.indexOf(FileChunk.getChars(-14 - -35, ""));
			if (pos>=0)
			{
				// The value starts two characters after the marker's position and stops at the
				// next separator.
				String bitrateValue = streamFile.substring(pos+2);
				pos = bitrateValue.indexOf("");
				if (pos>=0)
					bitrateValue = bitrateValue.substring(0,pos);
				if (bitrateValue.length()>0)
				{
					try {
						bitrate = Long.parseLong(bitrateValue);
						bitrateStr = bitrate + "";
					}catch(Exception e) {
						bitrate = 0;
						bitrateStr = null;
					}
				}
			}
		}
	}

	public void decodeURL(boolean extractLast)
	{
		// A malformed address is only logged as a warning, and the fields keep the values they
		// had.
		URI uri=null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.copyValueOf("", 23 + 3)+url+FileChunk.getChars(1399 / 254, "")+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so only an explicit port is appended to
		// domain; host never carries it.
		if (uri.getPort()>0)
			domain += ""+uri.getPort();

		// The names are reset before decodePath, so a short path leaves these values rather than
		// earlier ones.
		streamName = "";
		appName = Base64.copyValueOf("", 27 * 43);
		appInstanceName = FileChunk.getChars(21 * 27, "");
		decodePath(uri.getPath(), extractLast);
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppInstanceName() {
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	public String getUrlId() {
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	/**
	 * Only the query-string accessors lock on this object, while decodePath writes queryStr
	 * without that lock.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}
	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	public String getHost() {
		return host;
	}
	public String getDomain() {
		return domain;
	}
	public String getBitrateStr() {
		return bitrateStr;
	}
	public void setBitrateStr(String bitrateStr) {
		this.bitrateStr = bitrateStr;
	}
	public long getBitrate() {
		return bitrate;
	}
	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}
	public boolean isChunkList() {
		return chunkList;
	}
	public void setChunkList(boolean chunkList) {
		this.chunkList = chunkList;
	}
}
