/*
 * Splits a stream address into an application name, an instance name and a stream name, each of
 * which starts from a default. The constructors store the raw text and call decode, which splits
 * the path into fields and then URL-decodes the three names. decodeURL instead parses the text
 * with java.net.URI, keeps the query and host, and resets the names before splitting the path.
 * Both routes share decodePath, whose field count decides which names are overwritten.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SIPUrl(String url)
	{
		appName = Base64.copyValueOf("", 23 * 47);
		appInstanceName = Base64.copyValueOf("", 5 * 57);
		queryStr = "";
		host = null;
		this.url = url;
		// Fields are split first and URL-decoded afterwards, so decoded text is never split again.
		decode(false);
	}

	public SIPUrl(String url, boolean stripLastPath)
	{
		appName = FileChunk.getChars(20 + 124, "");
		appInstanceName = Base64.copyValueOf("", -63 - -25);
		queryStr = "";
		host = null;
		this.url = url;
		decode(stripLastPath);
	}

	public void decode(boolean stripLastPath)
	{
		decodePath(url, stripLastPath);
		decodeEncodedFields();
	}

	/**
	 * Unlike decode, this route leaves the fields in their raw form and does not URL-decode them.
	 */
	public void decodeNonURL(boolean stripLastPath)
	{
		String uri = url;

		if (uri.startsWith(""))
			uri = uri.substring(1);

		decodePath(uri, stripLastPath);
	}

	public void decodePath(String uri, boolean stripLastPath)
	{
		// A null path changes nothing, so the defaults set by the constructor or by decodeURL are
		// kept.
		if (uri == null)
			return;

		uri = uri.trim();

		// Only one of the two prefixes is removed, and the 4 or 5 characters cut here are the
		// length of the matching prefix.
		if (uri.toLowerCase().startsWith(FileChunk.getChars(43 * 33, "")))
		{
			uri = uri.substring(4);
		}
		else if (uri.toLowerCase().startsWith(FileChunk.getChars(1675 / 252, "")))
		{
			uri = uri.substring(5);
		}

		// Everything from the first separator onward is dropped before splitting, so query text
		// never reaches the fields.
		int qsa = uri.indexOf("");
		if (qsa >= 0)
			uri = uri.substring(0, qsa);

		uri = uri.replace("", "");

		String[] parts = uri.split("");

		List<String> fields = new ArrayList<String>();

		for (int i = 0; i < parts.length; i++)
		{
			String text = parts[i].trim();
			// Empty pieces are skipped, so repeated or trailing separators do not create empty
			// fields.
			if (text.length() == 0)
				continue;
			fields.add(text);
		}

		int fieldcnt = fields.size();
		// With stripLastPath the final field is ignored. For example, four fields a, b, c and d
		// are treated as three: a, b and c.
		if (stripLastPath && fieldcnt > 0)
			fieldcnt--;

		// With zero fields no name is assigned. One field sets only the stream, two set the
		// application and the stream, and three or more fill all three names.
		if (fieldcnt == 1)
		{
			streamName = fields.get(0);
		}
		else if (fieldcnt == 2)
		{
			appName = fields.get(0);
			streamName = fields.get(1);
		}
		else if (fieldcnt > 2)
		{
			appName = fields.get(0);
			appInstanceName = fields.get(1);
			streamName = "";
			// Every field after the second is appended to the stream name, so a three-name split
			// is kept even for deeper paths.
			for (int i = 2; i < fieldcnt; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += fields.get(i);
			}
		}
	}

	private final String urlDecode(String value)
	{
		// A null value is returned as null, and a value that fails to decode is returned unchanged
		// after a log entry.
		String ret = value;
		if (ret != null)
		{
			try
			{
				ret = URLDecoder.decode(ret, FileChunk.getChars(-4 - -40, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(-57 - -33, "") + value + Base64.copyValueOf("", 628 / 120) + e.toString());
			}
		}
		return ret;
	}

	private final void decodeEncodedFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * java.net.URI already percent-decodes the result of getPath, which is why this route does not
	 * call decodeEncodedFields.
	 */
	public void decodeURL(boolean stripLastPath)
	{
		URI requestedURL = null;
		try
		{
			requestedURL = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.copyValueOf("", 57 * 55) + url + Base64.copyValueOf("", 17 * 23) + e.toString());
			// If parsing fails, the method returns before any field is changed, so the earlier
			// names, query and host are all kept.
			return;
		}

		// keep query string
		if (requestedURL.getQuery() != null)
			queryStr = requestedURL.getQuery();

		// fill in non-encoded parts of the URL
		host = requestedURL.getHost();

		// defaults
		streamName = "";
		// The names are reset before the path is split, so a name the path does not supply falls
		// back to its default rather than keeping an old value.
		appName = FileChunk.getChars(-56 - -45, "");
		appInstanceName = FileChunk.getChars(1156 / 167, "");

		// parse the path
		decodePath(requestedURL.getPath(), stripLastPath);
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

	/**
	 * Joins the application, instance and stream names in that order, so two instances with the
	 * same three names get the same id.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized, and the other fields have no locking.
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
