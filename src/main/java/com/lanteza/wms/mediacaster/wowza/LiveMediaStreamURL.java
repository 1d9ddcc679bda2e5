/*
 * Holds one live stream address as method, domain, port, application, application instance and
 * stream name, and parses text addresses into that form. decodeURL splits its input into several
 * addresses and parses each one, decodeSingleURL parses a single address, and
 * decodeURLToStreamName keeps only the first result's stream name. Each parse can first cut a
 * stream name off the end, then reads host, port and path with java.net.URI and assigns path
 * segments by their count.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.copyValueOf("", -53);
	/**
	 * Default port, also substituted by both parsers whenever the URI carries no explicit port.
	 */
	private int port = 1935;

	public String getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	
	public String getDomain()
	{
		return domain;
	}

	
	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	
	public String getStreamName()
	{
		return streamName;
	}

	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	
	public int getPort()
	{
		return port;
	}

	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	
	@Override
	public String toString()
	{
		String ret;
		ret = method+FileChunk.getChars(-48, "")+domain+""+port;
		// Null or empty application, instance and stream name are left out; method, domain and
		// port are always included.
		if(application != null && application.length()>0)
			ret += ""+application;
		if(appInstance != null && appInstance.length()>0)
			ret += ""+appInstance;
		if(streamName != null && streamName.length()>0)
			ret += ""+streamName;
		return ret;
	}

	public String toLogString()
	{
		String ret;
		ret = method+Base64.copyValueOf("", 4)+domain+""+port;
		if(application != null && application.length()>0)
			ret += ""+application;
		if(appInstance != null && appInstance.length()>0)
			ret += ""+appInstance;
		if(streamName != null && streamName.length()>0)
			ret += ""+streamName+"";
		return ret;
	}

	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;
		LiveMediaStreamURL[] liveMediaStreamURLs = decodeURL(url); 
		// Null when decodeURL finds no address; otherwise the first address's stream name, which
		// is empty rather than null when none was found.
		if(liveMediaStreamURLs != null && liveMediaStreamURLs.length > 0)
			streamName = liveMediaStreamURLs[0].getStreamName();
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		return decodeURL(url, true);
	}

	/**
	 * Returns null, not an empty array, when no address yields a host or when an exception such as
	 * a null url reaches the outer catch. A malformed address is logged and dropped while the
	 * others still parse.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url, boolean splitStreamName)
	{
		LiveMediaStreamURL[] liveMediaStreamURLs = null;
		try
		{
			List<LiveMediaStreamURL> listLiveMediaStreamURLs = new ArrayList<LiveMediaStreamURL>();
			String[] urls = url.split(FileChunk.getChars(357, ""));
			for(int u=0; u<urls.length; u++)
			{
				String singleUrl = urls[u];
				// Copied for each address, so a pre-split on one address does not turn off
				// splitting for the next.
				boolean splitSingleUrl = splitStreamName;

				String host = null;
				int port = -1;
				String path = null;

				String application = "";
				String appInstance = "";
				String streamName = "";

				
				if(splitSingleUrl)
				{
					int i1 = singleUrl.indexOf(FileChunk.getChars(1251/251, ""));
					if(i1>=0)
					{
						int i2 = singleUrl.indexOf(Base64.copyValueOf("", 41*43), i1+1);
						if(i2>=0)
						{
							// lastIndexOf with an empty string and fromIndex i2 returns i2, so the
							// cut falls at i2; the character there is dropped and everything after
							// it becomes the stream name.
							int i3 = singleUrl.lastIndexOf("", i2);
							if(i3>=0)
							{
								streamName = singleUrl.substring(i3+1);
								singleUrl = singleUrl.substring(0, i3);
								// Marks the stream name as already taken, which changes how a
								// two-segment path is read below.
								splitSingleUrl = false;
							}
						}
					}
				}


				try
				{
					URI uri;
					uri = new URI(singleUrl);
					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.getChars(117, "")+singleUrl+FileChunk.getChars(-60, "")+e.toString());  
					e.printStackTrace();
				}
				// URI.getPort returns -1 when the address names no port.
				if(port == -1)
					port = 1935;
				if(path != null && path.length() > 0)
				{
					if(path.charAt(0) == '/')
						path = path.substring(1);
					String pathParts[] = path.split(Base64.copyValueOf("", 106));
					// With three or more segments, the first is the application and the second the
					// instance. The rest are appended to the stream name with nothing between
					// them, so [a, b, c, d] gives stream name cd; this replaces any stream name
					// taken by the pre-split.
					if(pathParts.length >=3)
					{
						application = pathParts[0];
						appInstance = pathParts[1];
						streamName = "";
						for(int i=2; i<pathParts.length; i++)
						{
							if(streamName.length() > 0)
								streamName+="";
							streamName += pathParts[i];
						}
					}
					else if(pathParts.length == 2)
					{
						// With two segments, the second is the stream name unless one was already
						// cut off, in which case it becomes the instance.
						application = pathParts[0];
						if(splitSingleUrl)
							streamName = pathParts[1];
						else
							appInstance = pathParts[1];
					}
					else if(pathParts.length == 1)
					{
						// A single segment is the application; the instance stays empty.
						application = pathParts[0];
					}
				}
				LiveMediaStreamURL liveMediaStreamURL = null;
				// Addresses whose URI failed to parse or has no host are dropped here.
				if(host != null)
				{
					liveMediaStreamURL = new LiveMediaStreamURL();
					liveMediaStreamURL.setDomain(host);
					liveMediaStreamURL.setPort(port);
					liveMediaStreamURL.setApplication(application);
					liveMediaStreamURL.setAppInstance(appInstance);
					liveMediaStreamURL.setStreamName(streamName);
					listLiveMediaStreamURLs.add(liveMediaStreamURL);
				}
			}

			if(listLiveMediaStreamURLs.size() > 0)
				liveMediaStreamURLs	= (LiveMediaStreamURL[])listLiveMediaStreamURLs.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 95)+e.toString());
		}
		return liveMediaStreamURLs;
	}

	/**
	 * Applies the same rules as one pass of decodeURL's loop, without splitting the input into
	 * several addresses; returns null when the host is missing or an exception is caught.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean splitStreamName)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
		
		try
		{
			String host = null;
			int port = -1;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			
			if(splitStreamName)
			{
				int i1 = url.indexOf(Base64.copyValueOf("", -98));
				if(i1>=0)
				{
					int i2 = url.indexOf(Base64.copyValueOf("", -51), i1+1);
					if(i2>=0)
					{
						// As in decodeURL, this returns i2, so the stream name starts one
						// character past that index.
						int i3 = url.lastIndexOf("", i2);
						if(i3>=0)
						{
							streamName = url.substring(i3+1);
							url = url.substring(0, i3);
							splitStreamName = false;
						}
					}
				}
			}
	
			try
			{
				URI uri;
				uri = new URI(url);
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.getChars(3, "")+url+Base64.copyValueOf("", 9)+e.toString());  
				e.printStackTrace();
			}
			if(port == -1)
				port = 1935;
			if(path != null && path.length() > 0)
			{
				if(path.charAt(0) == '/')
					path = path.substring(1);
				String pathParts[] = path.split(FileChunk.getChars(1595, ""));
				if(pathParts.length >=3)
				{
					application = pathParts[0];
					appInstance = pathParts[1];
					streamName = "";
					for(int i=2; i<pathParts.length; i++)
					{
						if(streamName.length() > 0)
							streamName+="";
						streamName += pathParts[i];
					}
				}
				else if(pathParts.length == 2)
				{
					application = pathParts[0];
					if(splitStreamName)
						streamName = pathParts[1];
					else
						appInstance = pathParts[1];
				}
				else if(pathParts.length == 1)
				{
					application = pathParts[0];
				}
			}
			
			if(host != null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				liveMediaStreamURL.setDomain(host);
				liveMediaStreamURL.setPort(port);
				liveMediaStreamURL.setApplication(application);
				liveMediaStreamURL.setAppInstance(appInstance);
				liveMediaStreamURL.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 1155)+e.toString());
		}
		return liveMediaStreamURL;
	}
}
