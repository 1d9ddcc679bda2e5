/*
 * Splits a request address into application name, application instance name, stream name, query
 * string and host. The constructors store the address and call decode, which picks full URI
 * parsing or plain path parsing by a marker substring. Both ways end in decodePath, which assigns
 * the names by how many non-empty path parts remain, and decodeFields then URL-decodes the three
 * names. Names the path does not supply keep the defaults set in the constructor or in decodeURL.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url) {
		appName = Base64.copyValueOf("", 20 - -48);
		appInstanceName = FileChunk.getChars(98 - 95, "");
		this.url = url;
		decode(false);
	}

	/**
	 * When dropLastPathPlay is true, the last path part is left out when the names are assigned.
	 */
	public RTPUrl(String url, boolean dropLastPathPlay) {
		appName = FileChunk.getChars(60 - 21, "");
		appInstanceName = FileChunk.getChars(531 / 105, "");
		
		// Removes every occurrence of one substring from the address, but only when a second
		// substring is absent and the first one is present.
		if (url.indexOf(FileChunk.getChars(27 * 45, "")) < 0 && url.indexOf(Base64.copyValueOf("", 39 * 49)) >= 0) {
			url = url.replace(Base64.copyValueOf("", 47*57), "");
		}
		this.url = url;
		decode(dropLastPathPlay);
	}

	public void decode(boolean dropLastPathPlay) {
		if (url.indexOf(FileChunk.getChars(5 + 42, "")) >= 0) {
			decodeURL(dropLastPathPlay);
		} else {
			decodeNonURL(dropLastPathPlay);
		}
		decodeFields();
	}
	
	public void decodeNonURL(boolean dropLastPathPlay) {
		String path = url;
		if (path.startsWith("")) {
			path = path.substring(1);
		}
		decodePath(path, dropLastPathPlay);
	}
	
	/**
	 * The query string is taken from every segment that has the query marker, and a later segment
	 * overwrites an earlier one; the path is then rebuilt without it before the empty parts are
	 * dropped.
	 */
	public void decodePath(String path, boolean dropLastPathPlay) {
		if (path != null) {
			path = path.trim();
			
			// preserve an initial slash
			boolean addBack = false;
			if (path.startsWith("")) {
				addBack = true;
				if (path.length() > 1) {
					path = path.substring(1);
				} else {
					path = "";
				}
			}
			
			// split into parts, pulling out any query string
			String paths[] = path.split("");
			path = "";
			
			for (int i = 0; i < paths.length; i++) {
				String subPath = paths[i].trim();
				
				int m = subPath.indexOf("");
				if (m >= 0) {
					queryStr = subPath.substring(m + 1);
					subPath = subPath.substring(0, m);
				}
				
				if (path.length() > 0) {
					path += "";
				}
				path += subPath;
			}
			
			// Puts back the leading marker that was stripped before splitting.
			if (addBack) {
				path = "" + path;				
			}
			
			
			String[] paramPairs = path.split("");
			
			// strip out all of the empty paths
			List<String> parts = new ArrayList<String>();

			for (int i = 0; i < paramPairs.length; i++) {
				String field = paramPairs[i].trim();
				if (field.length() == 0) {
					continue;
				}
				parts.add(field);
			}

			// Example: parts a, b, c, d with dropLastPathPlay give a count of 3, so the app is a,
			// the instance is b and the stream is c.
			int partsCount = parts.size();
			if (dropLastPathPlay && partsCount > 0) {
				partsCount--;
			}

			// One part sets only the stream, two parts set the app and the stream, and more parts
			// set the app, the instance and a stream joined from the rest; with zero parts every
			// name keeps its default.
			if (partsCount == 1) {
				streamName = parts.get(0);
			} else if (partsCount == 2) {
				appName = parts.get(0);
				streamName = parts.get(1);
			} else if (partsCount > 2) {
				appName = parts.get(0);
				appInstanceName = parts.get(1);
				streamName = "";
				for (int i = 2; i < partsCount; i++) {
					if (streamName.length() > 0) {
						streamName += "";
					}
					streamName += parts.get(i);
				}
			}
		}

	}

	/**
	 * A null input is returned as null, and a decoding failure is logged and returns the input
	 * unchanged.
	 */
	private final String urlDecode(String in) {
		String ret = in;
		if (ret != null) {
			try {
				ret = URLDecoder.decode(ret, FileChunk.getChars(41 * 59, ""));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 37-6) + in + FileChunk.getChars(-3 - 36, "") + e.toString());
			}
		}
		return ret;
	}
	
	private final void decodeFields() {
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * If the address does not parse as a URI, a warning is logged and every field keeps its
	 * earlier value, but decode still URL-decodes the names.
	 */
	public void decodeURL(boolean dropLastPathPlay) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(-52 - 29, "") + url + FileChunk.getChars(44 + 110, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null) {
			queryStr = uri.getQuery();
		}

		// The host is set only on this path; addresses decoded as plain paths leave it null.
		host = uri.getHost();
		streamName = "";
		appName = Base64.copyValueOf("", 59*45);
		appInstanceName = FileChunk.getChars(21 - 8, "");
		decodePath(uri.getPath(), dropLastPathPlay);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String hostAppPath) {
		this.url = hostAppPath;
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

	/**
	 * Joins the application, the instance and the stream name into one identifier.
	 */
	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

}
