/*
 * Turns a requested stream name into the origin URL string used to repeat the stream. First it
 * decides whether to map at all, from the resolved alias and substring checks on the name. If so,
 * it takes the repeater origin URL template and expands two placeholders with host values taken
 * from the client. It then decodes the result into LiveMediaStreamURL entries, fills in any
 * missing application and instance names, sets the stream name and joins the entries' string
 * forms. getRepeaterOriginURLs runs the same decode-and-fill on a given template with fixed
 * placeholder values and returns the entries. The IMediaStream overload maps a file path and wraps
 * it, along with the play parameters, in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	static public String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean mapName = true;

			if (mapName)
			{
				// The cast needs the concrete ApplicationInstance. A different implementation
				// throws here, which the outer catch turns into returning the name unchanged.
				String aliasStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
				// Mapping is skipped when the resolved alias contains one marker while the
				// requested name lacks another.
				if (aliasStreamName.indexOf(FileChunk.getChars(117 - 56, "")) >= 0 && streamName.indexOf(FileChunk.getChars(18 - -19, "")) < 0)
				{
					mapName = false;
				}
			}

			// The marker checks run on a lowercased copy, and a match on any of the five turns
			// mapping off.
			String streamNameLower = streamName.toLowerCase();
			if (mapName)
			{
				if (streamNameLower.indexOf(Base64.copyValueOf("", 240 / 61)) >= 0)
					mapName = false;
				if (streamNameLower.indexOf(FileChunk.getChars(41 * 5, "")) >= 0)
					mapName = false;
				if (streamNameLower.indexOf(FileChunk.getChars(95 + 119, "")) >= 0)
					mapName = false;

				if (streamNameLower.indexOf(FileChunk.getChars(34 + 8, "")) >= 0)
					mapName = false;

				if (streamNameLower.indexOf(Base64.copyValueOf("", 39 + 103)) >= 0)
					mapName = false;
			}

			if (mapName)
			{
				// a client's own origin URL takes precedence over the application instance's
				String repeaterOriginURL = appInstance.getRepeaterOriginUrl();
				// When a client is present, its origin URL replaces the instance's outright. A
				// null from the client then skips mapping entirely.
				if (client != null)
				{
					repeaterOriginURL = client.getRepeaterOriginUrl();
				}

				if (repeaterOriginURL != null)
				{
					// Placeholder value kept when there is no client, no client property, or the
					// property fails to parse as a URI.
					String originHost = Base64.copyValueOf("", 685 / 149);
					if (client != null)
					{
						String originURLStr = client.getProperties().getPropertyStr(Base64.copyValueOf("", -33 - 13));
						if (originURLStr != null)
						{
							URI originURI = null;
							try
							{
								originURI = new URI(originURLStr);
								originHost = originURI.getHost();
								// getPort() is -1 when the URI has no port, so the port is
								// appended only when one is present.
								if (originURI.getPort() >= 0)
									originHost += "" + originURI.getPort();
							}
							catch (Exception ex)
							{
							}
						}
					}

					String originReferrer = Base64.copyValueOf("", 33 * 27);
					if (client != null)
					{
						String originURLStr = client.getReferrer();
						if (originURLStr != null)
						{
							URI originURI = null;
							try
							{
								originURI = new URI(originURLStr);
								originReferrer = originURI.getHost();
								if (originURI.getPort() >= 0)
									originReferrer += "" + originURI.getPort();
							}
							catch (Exception ex)
							{}
						}
					}

					// These two entries fill the matching placeholders in the origin URL template
					// before it is decoded.
					Map<String, String> env = new HashMap<String, String>();
					env.put(Base64.copyValueOf("", 56 + 15), originHost);
					env.put(FileChunk.getChars(42 + 32, ""), originReferrer);

					repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, env);
					// decodeURL can return null or an empty array. Both cases are logged, and
					// mappedName then stays the original stream name.
					LiveMediaStreamURL[] originURLs = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					String mappedName = streamName;
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					if (originURLs != null)
					{
						if (originURLs.length > 0)
						{
							// Reset to empty only once at least one URL exists, so the result
							// holds nothing but the entries' string forms, in array order.
							mappedName = "";
							for (int i = 0; i < originURLs.length; i++)
							{
								LiveMediaStreamURL originURL = originURLs[i];
								// An empty application or instance is filled from this application
								// instance. The stream name is always overwritten with the
								// requested one.
								if (originURL.getApplication().length() <= 0 && appName != null)
									originURL.setApplication(appName);
								if (originURL.getAppInstance().length() <= 0 && appInstanceName != null)
									originURL.setAppInstance(appInstanceName);
								originURL.setStreamName(streamName);
								if (mappedName.length() > 0)
									mappedName += "" + "";
								mappedName += originURL.toString();
							}

							WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(565 / 89, "") + streamName + Base64.copyValueOf("", 59 * 47) + repeaterOriginURL + Base64.copyValueOf("", 75 + 120) + mappedName);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(55 - -38, "") + repeaterOriginURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 27 * 15) + repeaterOriginURL);
					}

					// Returned once an origin URL template exists, even when decoding failed.
					return mappedName;
				}
			}

			return streamName;
		}
		catch (Exception e)
		{
			// Any exception during mapping is logged and falls back to the unchanged stream name.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 50 - -25) + e.toString());
			e.printStackTrace();
		}

		return streamName;
	}

	/**
	 * getRepeaterOriginURLs
	 * 
	 * @param originURLStr origin URL string
	 * @param appInstance application instance
	 * @param streamName stream name
	 * @return {@link LiveMediaStreamURL} array with application, appInstance and stream name filled in
	 */
	static public LiveMediaStreamURL[] getRepeaterOriginURLs(String originURLStr, IApplicationInstance appInstance, String streamName)
	{
		// Stays null for a null template, a null decode result, or an exception. An empty array is
		// logged but returned as is.
		LiveMediaStreamURL[] originURLs = null;

		try
		{
			if (originURLStr != null)
			{
				// These placeholder values are fixed here rather than taken from a client as in
				// mapMediaCasterName.
				String originHost = Base64.copyValueOf("", 11 * 49);
				String originReferrer = FileChunk.getChars(37 - -61, "");

				Map<String, String> env = new HashMap<String, String>();
				env.put(FileChunk.getChars(961 / 152, ""), originHost);
				env.put(FileChunk.getChars(15 * 31, ""), originReferrer);

				originURLStr = SystemUtils.expandEnvironmentVariables(originURLStr, env);
				originURLs = LiveMediaStreamURL.decodeURL(originURLStr, false);
				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
				if (originURLs != null)
				{
					if (originURLs.length > 0)
					{
						for (int i = 0; i < originURLs.length; i++)
						{
							LiveMediaStreamURL originURL = originURLs[i];
							if (originURL.getApplication().length() <= 0 && appName != null)
								originURL.setApplication(appName);
							if (originURL.getAppInstance().length() <= 0 && appInstanceName != null)
								originURL.setAppInstance(appInstanceName);
							// The decoded entries are changed in place, and those same objects are
							// returned.
							originURL.setStreamName(streamName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(18 + 20, "") + originURLStr);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(37 - -47, "") + originURLStr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 113 - 20) + e.toString());
			e.printStackTrace();
		}

		return originURLs;
	}

	public static MediaCasterMappedName mapMediaCasterName(IMediaStream playBackStream, String filePath, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = playBackStream.getClient();
		// The path is mapped against the playback stream's application instance and client. The
		// other fields below are copied into the result unchanged.
		filePath = mapMediaCasterName(playBackStream.getStreams().getAppInstance(), client, filePath);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = filePath;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;

		return mappedName;
	}
}
