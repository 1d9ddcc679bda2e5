/*
 * Serves a small web page for managing media caster streams on a virtual host: start, stop and
 * reset streams, and drop stream name groups. An authenticated request whose path selects the
 * action resource is parsed for a message code, performs one action through resolveInstance, saves
 * the outcome in pendingMessages under a new counter key and answers with a 302 redirect carrying
 * that key. The following page request takes those messages out of the map and renders them, plus
 * a listing of every application instance's streams and groups, into the lazily cached template.
 * Other resource paths are copied straight from the classpath.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Copies s one character at a time; a character found in escapeChars is replaced by the entry
	 * of escapeReplacements at the same index (first match wins), any other character is kept. A
	 * null s throws on s.length().
	 */
	public static String HTMLEncode(String s)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			boolean append = true;
			char c = s.charAt(i);

			for (int f = 0; f < escapeChars.length; f++)
			{
				if (escapeChars[f] == c)
				{
					out.append(escapeReplacements[f]);
					append = false;
					break;
				}
			}

			if (append)
				out.append(c);
		}

		return out.toString();
	}

	/**
	 * Paired by index with escapeReplacements, so the two arrays must be kept in step when either
	 * is edited.
	 */
	private static final char escapeChars[] = {
			};

	private static final String escapeReplacements[] = {
			Base64.copyValueOf("", 179 / 50),
			FileChunk.getChars(832 / 148, ""),
			FileChunk.getChars(667 / 144, ""),
			Base64.copyValueOf("", 49 - 31)};

	/**
	 * Filled from the content resource on the first page render and reused by every later render;
	 * it is not guarded by a lock, so concurrent first renders each read the resource and the last
	 * assignment stays.
	 */
	private String cachedTemplate = null;
	/**
	 * Only changed inside synchronized (pendingMessages); its string form is the map key handed
	 * out in redirects, so each action gets a fresh key.
	 */
	private int messageCounter = 0;
	/**
	 * An entry is added by each action that built messages and removed by the first page render
	 * that presents its key; a key that never comes back leaves its entry in the map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Collects the outcome of one action for display on the next page load; a field stays null
	 * until a message of that kind is added, which is how rendering decides whether to show that
	 * block.
	 */
	class NextLoadMessages
	{
		String errors = null;
		String infos = null;

		/**
		 * The first error becomes the whole text; each later one is appended after a fixed
		 * separator, e.g. two calls give encoded(a) + separator + encoded(b). Input is escaped
		 * before it is stored.
		 */
		final void addError(String msg)
		{
			String msgE = HTMLEncode(msg);
			if (errors == null)
				errors = msgE;
			else
				errors = errors + FileChunk.getChars(13 * 9, "") + msgE;
		}

		/**
		 * Same accumulation as addError, with its own separator, for the success messages.
		 */
		final void addInfo(String msg)
		{
			String msgE = HTMLEncode(msg);
			if (infos == null)
				infos = msgE;
			else
				infos = infos + FileChunk.getChars(41 * 47, "") + msgE;
		}
	}


	/**
	 * Handles both halves of a post-then-redirect cycle: a request with a message code acts and
	 * redirects, a request without one serves a resource or the rendered page.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails nothing else is done here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String path = getPath(req, false);
		String path2 = getPath(req, true);
		// An empty relative path is answered with a redirect rather than content.
		if (path2.length() <= 0 || path2.equals(""))
		{
			resp.setResponseCode(302);

			String location = ((path2.length() <= 0) ? path + "" : "") + Base64.copyValueOf("", 318 / 101);
			resp.setHeader(FileChunk.getChars(41 * 17, ""), location);
			return;
		}

		// Drops the trailing path2.length() characters of path, e.g. a 20-character path with an
		// 8-character path2 keeps the first 12; the result is the base for the redirect after an
		// action.
		String basePath = path.substring(0, path.length() - path2.length());
		String queryStr = "";

		// Query text after the separator goes to queryStr and is read later for the message key;
		// path2 keeps only the part before it.
		int idx = path2.indexOf("");
		if (idx >= 0)
		{
			queryStr = path2.substring(idx + 1);
			path2 = path2.substring(0, idx);
		}

		if (!path2.startsWith(""))
			path2 = "" + path2;

		String msgCode = "";
		// The action resource parses the request body for parameters, reads the message code, then
		// points path2 at a fixed resource.
		if (path2.startsWith(Base64.copyValueOf("", 15 * 33)))
		{
			req.parseBodyForParams(true);
			msgCode = req.getParameter(FileChunk.getChars(159 / 38, ""));
			path2 = FileChunk.getChars(-56 - -41, "");
		}

		// A missing code is treated as empty so the length test below picks the plain page path.
		if (msgCode == null)
			msgCode = "";

		NextLoadMessages messages = null;
		// Any non-empty code ends in a redirect, even an unknown one; only a recognised code with
		// its required parameters creates messages.
		if (msgCode.length() > 0)
		{
			if (msgCode.equals(Base64.copyValueOf("", 29 * 11)))
			{
				String appName = req.getParameter(Base64.copyValueOf("", 320 / 98));
				String appInstance = FileChunk.getChars(1175 / 182, "");
				String type = req.getParameter(FileChunk.getChars(45 * 11, ""));
				String streamName = req.getParameter(FileChunk.getChars(27 * 27, ""));

				if (appName != null && streamName != null && type != null)
				{
					messages = new NextLoadMessages();

					// An application name may carry an instance name after a separator; without
					// one the default instance name set above is used.
					int appFarmIndex = appName.indexOf("");
					if (appFarmIndex >= 0)
					{
						appInstance = appName.substring(appFarmIndex + 1);
						appName = appName.substring(0, appFarmIndex);
					}

					IApplicationInstance app = resolveInstance(messages, vhost, appName, appInstance);
					if (app != null)
					{
						MediaStreamMap streamMap = app.getStreams();
						boolean startStream = true;
						String ext = Base64.copyValueOf("", 63 * 5);
						if (streamName != null)
						{
							String streamDef = streamName;
							// The name is resolved as a play alias first; a null result records an
							// error and, with streamName null, nothing is started.
							streamName = ((ApplicationInstance) app).internalResolvePlayAlias(streamName);
							if (streamName == null)
								messages.addError(FileChunk.getChars(39 - 23, "") + streamDef + "");
						}

						List<String> streams = new ArrayList<String>();
						if (streamName != null)
						{
							// decodeStreamExtension returns the bare name at index 0 and the
							// extension at index 1, with ext as the default extension.
							String[] p = ModuleUtils.decodeStreamExtension(streamName, ext);
							streamName = p[0];
							ext = p[1];

							// Unless the name contains the marker string, it is cut at the first
							// separator and only the part before it is used.
							boolean skipSplit = streamName.indexOf(Base64.copyValueOf("", 539 / 87)) >= 0;
							idx = streamName.indexOf("");
							if (!skipSplit && idx >= 0)
							{
								streamName.substring(idx + 1);
								streamName = streamName.substring(0, idx);
							}

							// Content type 2 is read as a media list; every other type starts one
							// stream named from the extension and the name.
							switch (app.getMediaReaderContentType(ext))
							{
								case 2:
									try
									{
										MediaList mediaList = MediaListUtils.parseMediaList(app, streamName, ext, null);
										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 120 - 43) + app.getContextStr() + FileChunk.getChars(46 - 15, ""));
										}
										else
										{
											MediaListSegment segment = mediaList.getFirstSegment();
											if (segment == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(13 * 59, "") + app.getContextStr() + FileChunk.getChars(53 - -25, ""));
											}
											else
											{
												// Each rendition of type 9 that is not flagged
												// audio-only is added once by name, both to the
												// start list and to a new name group that is then
												// registered on the stream map.
												List<MediaListRendition> renditions = segment.getRenditions();
												if (renditions.size() <= 0)
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(-2 - 25, "") + app.getContextStr() + FileChunk.getChars(-53 - 50, ""));
												}
												else
												{
													MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
													mapGroup.setName(streamName);
													mapGroup.setMediaList(mediaList);
													for (MediaListRendition rendition : renditions)
													{
														// skip audio only renditions
														if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
														{
															String renditionName = rendition.getName();
															if (!streams.contains(renditionName))
															{
																streams.add(renditionName);
																mapGroup.add(renditionName);
															}
														}
													}
													streamMap.addNameGroup(mapGroup);
												}
											}
										}
									}
									catch (Exception e)
									{
										// A parse failure is only logged; streams stays empty, so
										// the start loop below does nothing and no message is
										// recorded.
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(37 * 43, "") + app.getContextStr() + Base64.copyValueOf("", 21 + 60) + e.toString());
									}

									break;
								default:
									streams.add(ext + "" + streamName);

							}
						}
						else
							startStream = false;

						if (startStream)
						{
							MediaCasterStreamManager manager = app.getMediaCasterStreams().getStreamManager();
							// The requested caster type must be defined on the virtual host,
							// otherwise one error is recorded and no stream is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(type) == null)
							{
								messages.addError(FileChunk.getChars(83 - 30, "") + app.getContextStr() + Base64.copyValueOf("", 924 / 149) + type);
							}
							else
							{
								try
								{
									// Each stream gets its own info or error; an exception stops
									// the loop, keeps the messages already added and is only
									// logged.
									for (String tmpStreamName : streams)
									{
										if (manager.startStream(tmpStreamName, type))
											messages.addInfo(Base64.copyValueOf("", 7 * 63) + app.getContextStr() + Base64.copyValueOf("", 81 + 90) + tmpStreamName);
										else
											messages.addError(FileChunk.getChars(9 + 11, "") + app.getContextStr() + FileChunk.getChars(1600 / 250, "") + tmpStreamName);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", 1 + 2) + app.getContextStr() + FileChunk.getChars(337 / 65, "") + e.toString());
								}
							}
						}
					}
				}
			}
			else if (msgCode.equals(FileChunk.getChars(-22 - 49, "")))
			{
				req.getParameter(FileChunk.getChars(31 * 51, ""));
				String appName = req.getParameter(Base64.copyValueOf("", 41 * 61));
				String appInstance = Base64.copyValueOf("", 7 * 63);
				String streamName = req.getParameter(Base64.copyValueOf("", 52 - -28));

				if (appName != null && streamName != null)
				{
					int appFarmIndex = appName.indexOf("");
					if (appFarmIndex >= 0)
					{
						appInstance = appName.substring(appFarmIndex + 1);
						appName = appName.substring(0, appFarmIndex);
					}

					messages = new NextLoadMessages();
					IApplicationInstance app = resolveInstance(messages, vhost, appName, appInstance);
					if (app != null)
					{
						String[] p = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(43 - 16, ""));
						streamName = p[0];
						String ext = p[1];

						boolean skipSplit = streamName.indexOf(FileChunk.getChars(209 / 53, "")) >= 0;
						idx = streamName.indexOf("");
						if (!skipSplit && idx >= 0)
						{
							streamName.substring(idx + 1);
							streamName = streamName.substring(0, idx);
						}

						// Stops by the decoded and possibly shortened name; the boolean result
						// picks an info or an error message.
						boolean done = app.getMediaCasterStreams().getStreamManager().stopStream(streamName);
						if (done)
							messages.addInfo(Base64.copyValueOf("", 828 / 235) + app.getContextStr() + FileChunk.getChars(91 - 79, "") + streamName);
						else
							messages.addError(Base64.copyValueOf("", 701 / 199) + app.getContextStr() + Base64.copyValueOf("", 66 + 45) + streamName);
					}
				}
			}
			else if (msgCode.equals(FileChunk.getChars(63 + 96, "")))
			{
				req.getParameter(Base64.copyValueOf("", -66 - -36));
				String appName = req.getParameter(Base64.copyValueOf("", 1049 / 150));
				String appInstance = FileChunk.getChars(880 / 252, "");
				String streamName = req.getParameter(FileChunk.getChars(13 * 23, ""));

				if (appName != null && streamName != null)
				{
					int appFarmIndex = appName.indexOf("");
					if (appFarmIndex >= 0)
					{
						appInstance = appName.substring(appFarmIndex + 1);
						appName = appName.substring(0, appFarmIndex);
					}

					messages = new NextLoadMessages();
					IApplicationInstance app = resolveInstance(messages, vhost, appName, appInstance);
					if (app != null)
					{
						String[] p = ModuleUtils.decodeStreamExtension(streamName, Base64.copyValueOf("", 806 / 217));
						streamName = p[0];
						String ext = p[1];

						// Reset needs a running media caster for the name; forceReset is called on
						// it, and a missing caster gives an error.
						MediaCasterStreamItem mc = app.getMediaCasterStreams().getMediaCaster(streamName);
						if (mc != null)
						{
							mc.getMediaCaster().forceReset();
							messages.addInfo(FileChunk.getChars(33 * 11, "") + app.getContextStr() + FileChunk.getChars(1161 / 223, "") + streamName);
						}
						else
							messages.addError(Base64.copyValueOf("", 17 * 37) + app.getContextStr() + Base64.copyValueOf("", 770 / 134) + streamName);
					}
				}
			}
			else if (msgCode.equals(Base64.copyValueOf("", 595 / 137)))
			{
				req.getParameter(Base64.copyValueOf("", 117 + 75));
				String appName = req.getParameter(FileChunk.getChars(-20 - 12, ""));
				String appInstance = Base64.copyValueOf("", 539 / 117);
				String streamGroupIDText = req.getParameter(FileChunk.getChars(91 + 9, ""));

				if (appName != null && streamGroupIDText != null)
				{
					String[] p = ModuleUtils.decodeStreamExtension(streamGroupIDText, FileChunk.getChars(864 / 134, ""));
					String groupIDText = p[0];
					String ext = p[1];

					// A group id that does not parse stays -1 and is still passed to
					// removeNameGroup.
					int groupID = -1;
					try
					{
						groupID = Integer.parseInt(groupIDText);
					}
					catch (Exception e)
					{
						// not a number: keep -1
					}

					int appFarmIndex = appName.indexOf("");
					if (appFarmIndex >= 0)
					{
						appInstance = appName.substring(appFarmIndex + 1);
						appName = appName.substring(0, appFarmIndex);
					}

					messages = new NextLoadMessages();
					IApplicationInstance app = resolveInstance(messages, vhost, appName, appInstance);
					if (app != null)
					{
						// Only a removed group records a message; when no group matches, messages
						// stays empty and the page shows nothing for it.
						MediaStreamMapGroup group = app.getStreams().removeNameGroup(groupID);
						if (group != null)
							messages.addInfo(FileChunk.getChars(35 - -46, "") + app.getContextStr() + FileChunk.getChars(333 / 60, "") + group.getName());
					}
				}
			}

			// Stays empty when required parameters were missing, so the redirect carries no key
			// and the page shows no messages.
			String msgKey = "";
			if (messages != null)
			{
				synchronized (pendingMessages)
				{
					messageCounter++;
					// Example: on the third stored action messageCounter becomes 3, the map key is
					// "3" and msgKey is the fixed prefix followed by 3.
					pendingMessages.put(messageCounter + "", messages);
					msgKey = Base64.copyValueOf("", -49 - 15) + messageCounter;
				}
			}

			resp.setResponseCode(302);
			// The redirect target is basePath, a fixed suffix and msgKey, so the browser reloads
			// the page with the key in its query.
			resp.setHeader(FileChunk.getChars(3 * 11, ""), "" + basePath + Base64.copyValueOf("", 74 + 104) + msgKey);
			return;
		}

		try
		{
			String resource = path2;

			// A resource not found next to this class is replaced by a default resource name.
			if (getClass().getResource(Base64.copyValueOf("", 13 * 39) + resource) == null)
				resource = FileChunk.getChars(-20 + 51, "");

			InputStream is = getClass().getResourceAsStream(FileChunk.getChars(-24 - -57, "") + resource);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();

			// Only the content resource is rendered through the template; any other resource is
			// copied to the response in 4096-byte chunks.
			boolean doContent = resource.equals(Base64.copyValueOf("", 33 * 15));

			if (!doContent)
			{
				byte[] buf = new byte[4096];
				int n;
				while ((n = bis.read(buf)) >= 0)
					os.write(buf, 0, n);
				return;
			}

			Map params = HTTPUtils.splitQueryStr(queryStr);
			String msgID = (String) params.get(FileChunk.getChars(1176 / 197, ""));

			messages = null;
			synchronized (pendingMessages)
			{
				// Removing the entry shows the messages once; a missing or unknown key gives null
				// and no message block.
				messages = pendingMessages.remove(msgID);
			}

			if (cachedTemplate == null)
			{
				byte[] buf = new byte[4096];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				int n;
				while ((n = bis.read(buf)) >= 0)
					dos.write(buf, 0, n);
				// The resource is read to its end and decoded with a named charset; on later
				// renders the opened stream is not read.
				cachedTemplate = new String(baos.toByteArray(), FileChunk.getChars(227 / 51, ""));
			}
			StringBuffer replaceStr = new StringBuffer();

			// Errors are logged at warn level and infos at info level before both are wrapped in
			// fixed markup.
			if (messages != null)
			{
				if (messages.errors != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 29 * 45) + messages.errors);
					replaceStr.append(FileChunk.getChars(895 / 140, "") + messages.errors + Base64.copyValueOf("", 651 / 193));
				}
				if (messages.infos != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.copyValueOf("", 676 / 127) + messages.infos);
					replaceStr.append(FileChunk.getChars(39 + 123, "") + messages.infos + Base64.copyValueOf("", 11 * 41));
				}
			}

			String vhostName = vhost.getName();

			// Escaped once here and reused in every link built below.
			vhostName = HTMLEncode(vhostName);

			replaceStr.append(FileChunk.getChars(24 - 32, ""));

			vhost.getApplicationNames();
			List<String> names2 = vhost.getApplicationFolderNames();
			for (String name : names2)
			{
				String nameE = HTMLEncode(name);

				// Stays true when the application is not loaded or has no live instance, which
				// selects the fallback entry after the instance loop.
				boolean first = true;

				IApplication app = vhost.getApplication(name);
				if (app != null)
				{
					List<String> appNames = app.getAppInstanceNames();
					for (String appName : appNames)
					{
						String appNameE = HTMLEncode(appName);

						IApplicationInstance appInst = app.getAppInstance(appName);
						if (appInst == null)
							continue;

						first = false;

						replaceStr.append(Base64.copyValueOf("", 191 / 35) + nameE + "" + appNameE + Base64.copyValueOf("", -34 - 50));
						MediaCasterStreamManager manager = appInst.getMediaCasterStreams().getStreamManager();
						MediaStreamMap streams = appInst.getStreams();

						boolean bfirst;

						bfirst = true;
						// Copying into a TreeSet lists the stream names sorted and without
						// duplicates; the heading is written only before the first one.
						Set<String> set = new TreeSet<String>(manager.getStreamList());
						for (Iterator<String> i = set.iterator(); i.hasNext(); /**/)
						{
							if (bfirst)
							{
								replaceStr.append(Base64.copyValueOf("", 555 / 145));
								bfirst = false;
							}

							String n = i.next();
							String ne = HTMLEncode(n);
							replaceStr.append(Base64.copyValueOf("", -47 - 34) + ne + FileChunk.getChars(45 * 21, "") + vhostName + FileChunk.getChars(49 * 19, "")
								+ nameE + "" + appNameE + FileChunk.getChars(15 * 47, "") + ne
								+ FileChunk.getChars(90 - 68, "") + vhostName + FileChunk.getChars(292 / 62, "")
								+ nameE + "" + appNameE + Base64.copyValueOf("", 45 * 53) +
								ne + Base64.copyValueOf("", 248 / 53));
						}

						Set<MediaStreamMapGroup> groups = streams.getNameGroups();
						if (groups != null)
						{
							bfirst = true;
							// Each group writes its heading once, then its name and id in links,
							// then every member name escaped.
							for (Iterator<MediaStreamMapGroup> i = groups.iterator(); i.hasNext(); /**/)
							{
								if (bfirst)
								{
									replaceStr.append(FileChunk.getChars(978 / 205, ""));
									bfirst = false;
								}
								MediaStreamMapGroup group = i.next();
								replaceStr.append(FileChunk.getChars(1026 / 150, ""));
								replaceStr.append(FileChunk.getChars(84 - 47, "") + HTMLEncode(group.getName()) + Base64.copyValueOf("", 980 / 142) + vhostName + Base64.copyValueOf("", 7 + 60)
									+ nameE + "" + appNameE + FileChunk.getChars(1690 / 243, "") + HTMLEncode(group.getName()) + FileChunk.getChars(1146 / 196, "") + group.getId() + Base64.copyValueOf("", 79 - 6));

								Set<String> groupNames = group.getNames();
								for (String groupName : groupNames)
								{
									String groupNameE = HTMLEncode(groupName);
									replaceStr.append(Base64.copyValueOf("", 333 / 106) + groupNameE + Base64.copyValueOf("", 344 / 83));
								}

								replaceStr.append(FileChunk.getChars(474 / 77, ""));
							}
						}

						// Closes the block for this instance.
						replaceStr.append(FileChunk.getChars(760 / 141, "") + vhostName + FileChunk.getChars(37 * 21, "") + nameE + "" + appNameE +
							Base64.copyValueOf("", -60 + 69));
					}
				}

				// An application folder with no live instance still gets a row with its name.
				if (first)
				{
					replaceStr.append(Base64.copyValueOf("", 634 / 160) + nameE + Base64.copyValueOf("", 59 * 57));
					replaceStr.append(Base64.copyValueOf("", 35 * 45) + vhostName + Base64.copyValueOf("", 117 - 92) + nameE + FileChunk.getChars(112 + 88, ""));
				}
			}

			replaceStr.append(Base64.copyValueOf("", 47 + 69));

			// The generated text replaces a fixed marker in the template; getBytes() without an
			// argument encodes with the platform default charset.
			os.write(cachedTemplate.replace(FileChunk.getChars(905 / 208, ""), replaceStr.toString()).getBytes());
		}
		catch (Exception e)
		{
			// Any failure while serving is logged with its stack trace; output already written
			// stays in the response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", -14 - 11) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Looks up the application and instance while holding the vhost application write lock; a
	 * found instance is touched, a missing one adds an error to messages, which must therefore be
	 * non-null.
	 */
	private final IApplicationInstance resolveInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstance)
	{
		IApplicationInstance appInst = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
			{
				appInst = application.getAppInstance(appInstance);
				if (appInst != null)
					appInst.touch();
				else
					messages.addError(Base64.copyValueOf("", -51 - -34) + appName + "" + appInstance);
			}
			else
				messages.addError(Base64.copyValueOf("", -65 - -64) + appName);
		}
		catch (Exception e)
		{
			// Exceptions are logged and the method returns null, as it does for a missing
			// application or instance.
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1438 / 241) + e.toString());
		}
		finally
		{
			// Released in finally so the lock is freed on every path, including a thrown
			// exception.
			lock.writeLock().unlock();
		}

		return appInst;
	}
}
