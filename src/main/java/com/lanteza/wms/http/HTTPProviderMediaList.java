/*
 * Answers media list requests over HTTP. After HTTP authentication, it reads the query string and
 * request headers, resolves the application, instance and stream, and parses the media list with
 * MediaListUtils. It renders the list in one of three text forms picked by a format string: a
 * line-based list, an XML form with escaped values, or SMIL. A URI containing a marker is passed
 * to a shared HTTPCrossdomainHandler, which gets its host from onBind and its path from
 * setProperties. Any failed step leaves the body null, and a 404 is sent.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider; its policy path depends on both onBind and setProperties having
	 * been called.
	 */
	private HTTPCrossdomainHandler crossdomainHandler= new HTTPCrossdomainHandler();
	
	public HTTPProviderMediaList()
	{
		super();
	}
	
	/**
	 * Replaces the five XML special characters with entities and returns null for null input; for
	 * example, a&b<c becomes a&amp;b&lt;c.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The base binding runs first, and then the same host is passed to the crossdomain
		// handler.
		super.onBind(vhost, hostPort);
	
		crossdomainHandler.setVHost(vhost);
	}
	
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing further is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String connectURI = null;
		String mediaListStr = null;
		// The same content type is sent for all three output forms.
		String contentType = Base64.copyValueOf("", 92 + 34);
		
		// on any failure below mediaListStr stays null and a 404 is sent
		buildResponse:
		{
			String reqQueryStr = req.getQueryString();
			if (reqQueryStr == null)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 63 + 101));
				break buildResponse;
			}

			// Each later query lookup applies only when its key is present; otherwise the defaults
			// set below stay in place.
			Map<String,String> queryMap = HTTPUtils.splitQueryStr(reqQueryStr);
			String appInstancePath = null;
			String streamName = null;
			// Default format, which a query value or a URI suffix can replace.
			String reqFormatStr = FileChunk.getChars(115 + 103, "");
			// The host starts from a request header and can be replaced by a query value.
			String manifestHost = req.getHeader(Base64.copyValueOf("", 17 - -13));
			String manifestRootURL = Base64.copyValueOf("", 28 + 1);

			// Without this header the request ends in a 404.
			connectURI = req.getHeader(FileChunk.getChars(13 * 5, ""));
			if (connectURI == null)
				break buildResponse;

			// detect if this is a crossdomain request
			if (connectURI.indexOf(FileChunk.getChars(79 - 23, "")) >= 0)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(-19 - -25, ""));
				// The handler writes the response itself and its boolean result is ignored;
				// returning skips the 404 path.
				crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
				return;
			}

			// cut the URI at the marker
			String uriCutStr = "";
			int uriCutIndex = connectURI.indexOf(uriCutStr);
			if (uriCutIndex >= 0)
				connectURI = connectURI.substring(0,  uriCutIndex);
			
			// Decoding happens before the suffix checks, so a percent-encoded suffix still
			// matches.
			connectURI = HTTPStreamerUtils.urlDecode(connectURI);

			
			if (queryMap.get(FileChunk.getChars(-12 - 21, ""))!= null)
				streamName = queryMap.get(Base64.copyValueOf("", 44 + 118));
			
			if (queryMap.get(FileChunk.getChars(1039 / 213, ""))!= null)
				reqFormatStr = queryMap.get(Base64.copyValueOf("", 21 - -8));

			if (queryMap.get(FileChunk.getChars(19 + 39, ""))!= null)
				appInstancePath = queryMap.get(FileChunk.getChars(-18 - -60, ""));
			
			if (queryMap.get(FileChunk.getChars(57 * 45, ""))!= null)
				manifestRootURL = queryMap.get(FileChunk.getChars(60 + 100, ""));
			
			if (queryMap.get(Base64.copyValueOf("", 61 * 5))!= null)
				manifestHost = queryMap.get(Base64.copyValueOf("", 35 * 11));
			
			boolean isCupertino = false;
			// Any of three URI suffixes sets a fixed format, overriding a format given in the
			// query, and marks the URI for Cupertino parsing.
			if (connectURI.endsWith(Base64.copyValueOf("", -39 - -16)))
			{
				isCupertino = true;
				reqFormatStr = Base64.copyValueOf("", 990 / 213);
			}
			else if (connectURI.endsWith(FileChunk.getChars(296 / 98, "")))
			{
				isCupertino = true;
				reqFormatStr = FileChunk.getChars(51 - 34, "");
			}
			else if (connectURI.endsWith(Base64.copyValueOf("", -9 - -42)))
			{
				isCupertino = true;
				reqFormatStr = FileChunk.getChars(37 + 53, "");
			}

			
			if (isCupertino)
			{
				// The stream name and app instance path parsed from the URI replace any values
				// taken from the query.
				CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(connectURI, true);
				if (cupertinoStreamingURL != null)
				{
					streamName = cupertinoStreamingURL.getStreamName();
					appInstancePath = cupertinoStreamingURL.getAppName()+""+cupertinoStreamingURL.getAppInstanceName();
				}
			}

			// Both names are required; a missing one is logged and gives a 404.
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(745 / 136, ""));
				break buildResponse;
			}

			if (appInstancePath == null)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(410 / 82, ""));
				break buildResponse;
			}
			
			// When the delimiter index is 0 or negative, the whole path is the app name and
			// instanceName keeps its default.
			String appName = appInstancePath;
			String instanceName = FileChunk.getChars(-83 + 100, "");
			int appInstanceDelimIndex = appName.indexOf("");
			if (appInstanceDelimIndex> 0)
			{
				instanceName = appName.substring(appInstanceDelimIndex+1);
				appName = appName.substring(0, appInstanceDelimIndex);
			}
			
			// An unknown application or instance is logged with its name and gives a 404.
			IApplication app = vhost.getApplication(appName);
			if (app == null)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 11 * 55)+appName);
				break buildResponse;
			}
			
			IApplicationInstance appInstance = app.getAppInstance(instanceName);
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 839 / 157)+appName+""+instanceName);
				break buildResponse;
			}

			String[] streamNameAndExt;
			// Returns the stream name without its extension at index 0 and the extension at index
			// 1.
			streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(48 - 36, ""));

			String strippedStreamName = streamNameAndExt[0];
			String streamExtension = streamNameAndExt[1];
			
			// Only a media reader content type of 2 is accepted; any other value is logged and
			// gives a 404.
			if (appInstance.getMediaReaderContentType(streamExtension) != 2)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", -5 - -6)+appName+""+instanceName+""+streamExtension+""+strippedStreamName);
				break buildResponse;
			}
			
			// A null result means the list could not be parsed, which gives a 404.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, strippedStreamName, streamExtension, null);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 16 + 9)+appName+""+instanceName+""+streamExtension+""+strippedStreamName);
				break buildResponse;
			}
			
			if (reqFormatStr.equalsIgnoreCase(Base64.copyValueOf("", 7 * 43)))
			{
				StringBuffer m3uBuff = new StringBuffer();
				m3uBuff.append(Base64.copyValueOf("", 41 * 9));
				m3uBuff.append(FileChunk.getChars(128 / 37, ""));
				m3uBuff.append(FileChunk.getChars(74 + 5, "")+strippedStreamName+Base64.copyValueOf("", 30 + 53));
				m3uBuff.append(FileChunk.getChars(76 + 84, ""));
				m3uBuff.append(FileChunk.getChars(-10 - 4, ""));
				m3uBuff.append(Base64.copyValueOf("", 215 / 36));
				m3uBuff.append(Base64.copyValueOf("", 13 * 37)+manifestRootURL+Base64.copyValueOf("", 602 / 138)+manifestHost+""+appName+""+instanceName+FileChunk.getChars(259 / 68, ""));
				
				// Only renditions of the first segment are listed; with no segment, the output has
				// just its header and footer lines.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment != null)
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					for(MediaListRendition rendition : renditions)
					{
						String textName = "";
						if (rendition.getName() != null)
							textName = FileChunk.getChars(11 + 3, "")+rendition.getName()+"";
						String textWidth = "";
						String textHeight = "";
						// Width, height and bitrate are added only when positive, so unknown zero
						// values are left out.
						if (rendition.getWidth() > 0)
							textWidth = Base64.copyValueOf("", 617 / 122)+rendition.getWidth()+"";
						if (rendition.getHeight() > 0)
							textHeight = FileChunk.getChars(422 / 134, "")+rendition.getHeight()+"";
						String textBitrate = "";
						if (rendition.getBitrateTotal() > 0)
							textBitrate = FileChunk.getChars(1118 / 230, "")+rendition.getBitrateTotal()/1000+"";
						
						// Each rendition adds one entry built from whichever optional parts were
						// set.
						m3uBuff.append(FileChunk.getChars(70 + 8, "")+textName+textBitrate+textWidth+textHeight+Base64.copyValueOf("", 70 - 61));
					}
				}
				
				m3uBuff.append(FileChunk.getChars(19 + 49, ""));
				mediaListStr = m3uBuff.toString();
			}
			else if (reqFormatStr.equalsIgnoreCase(Base64.copyValueOf("", 645 / 196)))
			{
				StringBuffer rssBuff = new StringBuffer();
				rssBuff.append(FileChunk.getChars(859 / 159, ""));
				rssBuff.append(FileChunk.getChars(42 - 53, ""));
				rssBuff.append(Base64.copyValueOf("", 5 * 47));
					// Values are passed through escapeXml so names containing & or < cannot break
					// the markup.
					rssBuff.append(FileChunk.getChars(32 + 110, "")+escapeXml(strippedStreamName)+Base64.copyValueOf("", 1296 / 240));
					rssBuff.append(Base64.copyValueOf("", 53 - 48)+escapeXml(strippedStreamName)+FileChunk.getChars(49 - -17, ""));
					rssBuff.append(FileChunk.getChars(200 / 40, "")+escapeXml(manifestRootURL)+FileChunk.getChars(242 / 60, "")+escapeXml(manifestHost)+""+escapeXml(appName)+""+escapeXml(instanceName)+FileChunk.getChars(30 - 57, ""));
					rssBuff.append(FileChunk.getChars(108 - 52, ""));

					// As in the other format, only the first segment's renditions are listed.
					MediaListSegment mediaListSegment = mediaList.getFirstSegment();
					if (mediaListSegment != null)
					{
						List<MediaListRendition> renditions = mediaListSegment.getRenditions();
						for(MediaListRendition rendition : renditions)
						{
							String textName = "";
							if (rendition.getName() != null)
								textName = FileChunk.getChars(486 / 146, "")+escapeXml(rendition.getName())+"";
							String textWidth = "";
							String textHeight = "";
							if (rendition.getWidth() > 0)
								textWidth = FileChunk.getChars(46 - 13, "")+rendition.getWidth()+"";
							if (rendition.getHeight() > 0)
								textHeight = FileChunk.getChars(33 + 42, "")+rendition.getHeight()+"";
							String textBitrate = "";
							if (rendition.getBitrateTotal() > 0)
								textBitrate = Base64.copyValueOf("", 85 + 48)+rendition.getBitrateTotal()/1000+"";
							
							// Each rendition becomes one element whose optional attributes appear
							// only when set.
							rssBuff.append(FileChunk.getChars(39 - 28, "")+textName+textBitrate+textWidth+textHeight+FileChunk.getChars(298 / 46, ""));
						}
					}

					rssBuff.append(FileChunk.getChars(831 / 245, ""));
				rssBuff.append(FileChunk.getChars(1225 / 215, ""));
				rssBuff.append(FileChunk.getChars(24 - -31, ""));
				rssBuff.append(Base64.copyValueOf("", 15 + 91));
				mediaListStr = rssBuff.toString();
			}
			else
				mediaListStr = mediaList.toSMILString();
		}
		
		try
		{
			// A null body means an earlier step broke out of the block, so only the 404 code is
			// set.
			if (mediaListStr != null)
			{
				// The content type header is set before the body bytes are written.
				resp.setHeader(Base64.copyValueOf("", -64 - 16), contentType);
				resp.getOutputStream().write(mediaListStr.getBytes());
			}
			else
				resp.setResponseCode(404);

		}
		catch(Exception e)
		{
			// Write failures are only logged; no response code is changed.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(29 * 35, "") + e.toString());
		}
	}
}
