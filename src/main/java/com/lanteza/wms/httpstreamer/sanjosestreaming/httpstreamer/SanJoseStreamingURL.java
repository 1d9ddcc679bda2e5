/*
 * Parses the URL once in the constructor into fields that default to empty strings, so a null or
 * too-short URL gives empty names rather than nulls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

// splits a request URL ([scheme://host[:port]]/app[/instance]/stream.../trailing parts[?query]) into its parts;
// trailingCount names how many path parts at the end (manifest or fragment names) are not part of the stream name
public class SanJoseStreamingURL
{
	private String url = null;
	private String appName = "";
	private String appInstanceName = "";	// empty: the application's default instance
	private String streamName = "";
	private String queryStr = "";

	public SanJoseStreamingURL(String url, int trailingCount)
	{
		this.url = url;
		decode(trailingCount);
	}

	private void decode(int trailingCount)
	{
		if (url == null)
			return;

		String path = url;
		// Scheme, host and any port are dropped only when "://" is present; a bare path is used as
		// given.
		int pos = path.indexOf("://");
		if (pos >= 0)
		{
			path = path.substring(pos + 3);
			pos = path.indexOf('/');
			path = (pos >= 0) ? path.substring(pos + 1) : "";
		}

		// Only the first '?' splits off the query.
		pos = path.indexOf('?');
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		List<String> parts = new ArrayList<String>();
		// Empty and blank parts, as from a leading slash or "//", are dropped, and the others are
		// trimmed.
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}

		int count = Math.max(parts.size() - Math.max(trailingCount, 0), 0);
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < count; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(parts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getAppName()
	{
		return this.appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}
}
