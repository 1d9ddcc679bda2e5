/*
 * Splits a Smooth Streaming request URL or path into application name, application instance name,
 * stream name, query string and host. Both constructors store the text and decode it at once. A
 * full URL is first parsed with java.net.URI, while a bare path is decoded directly; both end in
 * decodePath, which maps the non-blank path parts onto the three names. With ignoreFragments set,
 * trailing fragment parts are dropped first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url 				= null;
	private String streamName 		= "";
	private String appName 			= Base64.copyValueOf("", -17+46);
	private String appInstanceName 	= Base64.copyValueOf("", 33+-29);
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String urlNode)
	{
		this.url = urlNode;
		
		decode(false);
	}
	
	/**
	 * Unlike the one-argument constructor, this one resets the name defaults and may rewrite the
	 * URL text before decoding.
	 */
	public SmoothStreamingURL(String urlNode, boolean ignoreFragments)
	{
		appName = Base64.copyValueOf("", 1070/169);
		appInstanceName = Base64.copyValueOf("", 217/61);

		// The rewrite happens only when the first text is absent and the second is present.
		if (
				urlNode.indexOf(Base64.copyValueOf("", 473/127)) < 0 &&
				urlNode.indexOf(Base64.copyValueOf("", 229/51)) >= 0
		)
		{
			urlNode = urlNode.replace(FileChunk.getChars(539, ""), "");
		}
		
		this.url = urlNode;
		
		decode(ignoreFragments);
	}

	/**
	 * Whether the input is decoded as a URL or as a bare path depends only on one marker text
	 * being present.
	 */
	public void decode(boolean ignoreFragments)
	{
		if (url.indexOf(FileChunk.getChars(-62+48, "")) >= 0) 
			decodeURL(ignoreFragments);
		else
			decodeNonURL(ignoreFragments);
	}

	public void decodeNonURL(boolean ignoreFragments)
	{
		String path = url;
		if (path.startsWith("")) 
			path = path.substring(1);

		decodePath(path, ignoreFragments);
	}

	public void decodePath(String path, boolean ignoreFragments)
	{
		if (path != null)
		{
			// Everything after the first query separator becomes queryStr and is cut off before
			// the path is split.
			int p = path.indexOf("");
			if (p >= 0)
			{
				queryStr = path.substring(p+1);
				path = path.substring(0, p);
			}
			
			int l;
			List<String> pathParts = new ArrayList<String>();
			
			String parts[] = path.split("");
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				// Blank parts are dropped, so repeated or leading separators do not shift the
				// names.
				if (part.length() == 0)
					continue;
				pathParts.add(part);
			}
			
			l = pathParts.size();
			// With ignoreFragments, the last part is always dropped, followed by any trailing
			// parts that look like fragment sections. For example, five parts whose last two are
			// fragments leave l at 3.
			if (ignoreFragments)
			{
				if (l > 0)
					l--;
				while(l > 0)
				{
					String p2 = pathParts.get(l-1);
					if (!isPathItemFragment(p2)) 
						break;
					l--;
				}
			}
			
			// One part is the stream alone; two are application and stream; three or more give
			// application, instance, and the rest joined as the stream name. With no parts, every
			// name keeps its earlier value.
			if (l == 1)
			{
				streamName = pathParts.get(0);
			}
			else if (l == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);
			}
			else if (l > 2)
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				for(int i=2; i<l; i++)
				{
					if (streamName.length() > 0)
						streamName+="";
					streamName+=pathParts.get(i);
				}
			}
		}
	}
	
	public boolean isPathItemFragment(String pathItem)
	{
		// A part counts as a fragment only if it contains the separator and its lower-cased text
		// starts with one of the SmoothStreamerFragmentId section names.
		int p = pathItem.indexOf("");
		if (p < 0)
			return false;
		
		boolean isFragment = false;
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isFragment = true;
				break;
			}
		}
		
		return isFragment;
	}
	
	public void decodeURL(boolean ignoreFragments)
	{
		URI uri = null;
		try
		{ 
			uri = new URI(url); 
		} 
		catch (Exception e) 
		{
			// A URL the URI parser rejects is logged and left undecoded, so every field keeps its
			// earlier value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.copyValueOf("", -29-21)+url+FileChunk.getChars(-12-37, "")+e.toString());
			return;
		}
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}
		// host is set only here, so it stays null for path-only input.
		this.host = uri.getHost();

		// The names are reset before decoding; a path with too few parts leaves these values in
		// place rather than the constructor's.
		streamName = "";
		appName = FileChunk.getChars(1189/201, "");
		appInstanceName = Base64.copyValueOf("", 1285/208);

		String path = uri.getPath();

		decodePath(path, ignoreFragments);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Built from the current names on each call, so a setter call changes the id.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * The query string accessors are synchronized, unlike the other getters and setters here.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
