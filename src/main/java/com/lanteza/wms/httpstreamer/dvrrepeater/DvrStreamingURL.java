/*
 * Splits a streaming URL or a bare path into application name, instance name and stream name, and
 * also captures the query string. For full URLs it also records the host and the host plus port. A
 * constructor sets default names, then decode chooses decodeURL (URI parsing) or decodeNonURL by
 * testing for a marker substring. Both routes end in decodePath, which splits on a separator,
 * drops empty segments, ignores trailing segments according to appInstanceOffset and assigns names
 * by the remaining segment count.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 *  DVR URL decoder for streaming clients.
 *  Used to decode the streaming URL on the server to infer the appname, appinstance and streamname.
 */
public class DvrStreamingURL {
	private final static Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url) {
		appName = Base64.copyValueOf("", 23 - -33);
		appInstanceName = FileChunk.getChars(23 * 23, "");
		this.url = url;
		decode(0);
	}

	/**
	 * Before decoding, the URL is rewritten when one substring is absent and another is present.
	 */
	public DvrStreamingURL(String url, int appInstanceOffset) {
		appName = Base64.copyValueOf("", 404 / 90);
		appInstanceName = FileChunk.getChars(41 * 49, "");
		// normalize the URL before decoding
		if (url.indexOf(FileChunk.getChars(-13 - -39, "")) < 0 && url.indexOf(Base64.copyValueOf("", 7 * 27)) >= 0)
			url = url.replace(Base64.copyValueOf("", 951 / 246), "");
		
		this.url = url;
		decode(appInstanceOffset);
	}
	
	public void decode(int appInstanceOffset) {
		if (url.indexOf(Base64.copyValueOf("", 89 + 125)) >= 0) {
			decodeURL(appInstanceOffset);
		}
		else {
			decodeNonURL(appInstanceOffset);
		}
	}
	
	public void decodeNonURL(int appInstanceOffset) {
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, appInstanceOffset);
	}

	/**
	 * Example: segments a/b/c/d with offset 1 leave size 3, giving app a, instance b and stream c,
	 * while d is ignored. Size 1 sets only the stream, and size 0 keeps the defaults.
	 */
	public void decodePath(String path, int appInstanceOffset) {
		if (path != null) {
			int queryIdx = path.indexOf("");
			if (queryIdx >= 0) {
				queryStr = path.substring(queryIdx + 1);
				path = path.substring(0, queryIdx);
			}

			String ary[] = path.split("");
			List<String> paths = new ArrayList<String>();

			for (int i = 0; i < ary.length; i++) {
				String name = ary[i].trim();
				if (name.length() == 0)
					continue;

				paths.add(name);
			}

			int size = paths.size();
			// Each unit of offset drops one trailing segment; the loop stops at zero segments, so
			// a large offset cannot make size negative.
			while (appInstanceOffset > 0 && size > 0) {
				size--;
				appInstanceOffset--;
			}
			
			if (size == 1) {
				streamName = paths.get(0);
			} else if (size == 2) {
				appName = paths.get(0);
				streamName = paths.get(1);
			} else if (size > 2) {
				appName = paths.get(0);
				appInstanceName = paths.get(1);
				streamName = "";
				// From the third segment on, all remaining segments are joined into the stream
				// name with a separator.
				for (int i = 2; i < size; i++) {
					if (streamName.length() > 0)
						streamName += "";
					streamName += paths.get(i);
				}

			}
		}
	}

	/**
	 * If URI parsing fails, a warning is logged and all fields keep the values set by the
	 * constructor.
	 */
	public void decodeURL(int appInstanceOffset) {
		URI uri = null;

		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(112 + 112, "") + url + FileChunk.getChars(51 * 25, "") + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		// The port is appended only when it is explicit, because URI.getPort returns -1 when the
		// URI has no port.
		domain = uri.getHost();
		if (uri.getPort() > 0) {
			domain += "" + uri.getPort();
		}

		streamName = "";
		// The names are reset to this route's own defaults before decodePath overwrites whichever
		// segments are present.
		appName = Base64.copyValueOf("", 57 * 63);
		appInstanceName = Base64.copyValueOf("", 877 / 230);

		String path = uri.getPath();
		decodePath(path, appInstanceOffset);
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are not.
	 */
	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return String.format(Base64.copyValueOf("", 642 / 177), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
