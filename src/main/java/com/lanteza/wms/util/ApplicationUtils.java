/*
 * Static helpers that configure an application instance from an XML file and run a console prompt
 * for a key. loadConfigFile parses the file and fills the instance's property sets. It then calls
 * loadModules and loadAccessSettings and copies scalar settings, each defaulting to the instance's
 * current value, so an absent element leaves that setting unchanged. gs reads lines from standard
 * input until one passes a length test and Server.decodeSS, then writes it to a file under the
 * server home; several failure paths end the JVM with System.exit(0). isGood only reports whether
 * MediaStreamBase.sinfo holds a value for a fixed key. The loaders log their failures instead of
 * throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and no fields, so callers never need an instance and all state lives in
 * the objects passed in or in static accessors.
 */
public class ApplicationUtils
{

	/**
	 * Returns true exactly when MediaStreamBase.sinfo yields a non-null value for the fixed key
	 * used here; there are no side effects and no other checks.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	// Prompts on the console until an accepted key is entered, then writes it to the key file
	public static void gs(String serialNumber)
	{
		// line starts empty, so if reading fails before any input arrives, the write step below
		// sees length 0 and writes nothing.
		String line = "";
		// A null server home, or a path that does not exist, logs an error and ends the JVM with
		// status 0 before any prompt appears; only existence is tested, not whether it is a
		// directory.
		String confDir = Bootstrap.getServerHome(2);
		if (confDir == null)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(23 + 74, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.copyValueOf("", 47 * 39));
			System.exit(0);
		}
		else
		{
			File confDirFile = new File(confDir);
			if (!confDirFile.exists())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(51 * 11, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.getChars(-43 - 17, ""));
				System.exit(0);
			}
		}

		// Path of the key file: server home, a fixed subdirectory name, then a file name from
		// RTMPRequestAdapter.fN(ModuleConnect.getN(0)); the file need not exist yet, since
		// PrintWriter creates it when writing.
		String licFileName = confDir + File.separatorChar + Base64.copyValueOf("", 59 - 46) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File licFile = new File(licFileName);

		try
		{
			boolean isSystemAppNoConsole = false;

			// When this system property is set and equals a fixed value, the isSystemAppNoConsole
			// flag makes the method print a message, log an error and exit with status 0 before
			// reading any input.
			String launcherProcess = System.getProperty(Base64.copyValueOf("", 335 / 51));
			if (launcherProcess != null && launcherProcess.equals(FileChunk.getChars(17 * 57, "")))
				isSystemAppNoConsole = true;

			if (isSystemAppNoConsole)
			{
				System.out.println(Base64.copyValueOf("", 95 - 49));
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 96 + 102));
				System.exit(0);
			}

			// A key file that exists but cannot be written ends the JVM here, before prompting; a
			// file that does not exist yet passes this check.
			if (licFile.exists() && !licFile.canWrite())
			{
				System.out.println(FileChunk.getChars(57 + 28, ""));
				System.out.println(Base64.copyValueOf("", 598 / 92) + licFile.getPath());
				System.out.println(FileChunk.getChars(95 + 42, ""));

				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(2 - -8, ""));
				System.exit(0);
			}

			// serialNumber must be non-null: a null makes the length call throw, the catch below
			// logs it, line stays empty and the method returns without writing. A non-empty value
			// is echoed before the first prompt.
			String userString = serialNumber;

			while (true)
			{
				// A new reader over System.in is built on every pass. At end of input readLine
				// returns null and the length call throws, so the outer catch ends the loop with
				// line null and the write step below then fails into its exit path.
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);

				if (userString.length() > 0)
					System.out.println(FileChunk.getChars(106 - 96, "") + userString);

				System.out.println(FileChunk.getChars(442 / 123, ""));
				System.out.println(FileChunk.getChars(114 + 126, ""));
				line = br.readLine();
				// A line is accepted only if it has at least 35 characters and Server.decodeSS
				// returns true; the length test runs first, so shorter lines never reach decodeSS.
				// A rejected line becomes userString and is echoed on the next pass, e.g. a
				// 20-character entry is shown back before the prompt repeats.
				if (line.length() >= 35 && Server.decodeSS(line))
					break;

				userString = line;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 45 * 21) + e.toString());
		}
		try
		{
			if (line.length() > 0)
			{
				// PrintWriter creates or truncates the file, so any earlier content is replaced by
				// the accepted line plus a line separator. After a normal loop exit line has 35 or
				// more characters, so this branch is taken.
				PrintWriter licpw = new PrintWriter(licFile);
				licpw.println(line);
				licpw.close();
			}
		}
		catch (Exception e)
		{
			// Any failure to open or write the file prints the path, waits ten seconds while
			// ignoring interrupts, then logs and exits with status 0.
			System.out.println(FileChunk.getChars(371 / 71, ""));
			System.out.println(Base64.copyValueOf("", 114 + 78) + licFile.getPath());
			System.out.println(Base64.copyValueOf("", -19 - -13));

			try
			{
				Thread.sleep(10000L);
			}
			catch (Exception ex)
			{
			}

			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(3 * 33, ""));
			System.exit(0);
		}
	}

	/**
	 * Each element matched by a fixed XPath under app becomes one module. The name and class child
	 * elements are required, and an entry missing either is skipped without a message; description
	 * and component are optional. Exceptions are logged with a stack trace, so a failing entry
	 * stops the remaining entries but not the caller.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element app)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String moduleStr = Base64.copyValueOf("", 19 * 3);
			XPathExpression expr = xPath.compile(moduleStr);

			// NODESET evaluation returns the matches in document order, so modules are added in
			// the order they appear in the file.
			NodeList result = (NodeList)expr.evaluate(app, XPathConstants.NODESET);
			if (result != null)
			{
				for (int i = 0; i < result.getLength(); i++)
				{
					Element moduleNode = (Element)result.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(moduleNode, Base64.copyValueOf("", 120 - 18));
					Node classNode = XMLUtils.getNodeByTagName(moduleNode, Base64.copyValueOf("", 90 - 87));
					Node descriptionNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.getChars(1466 / 240, ""));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, Base64.copyValueOf("", 28 + 79));

					ModuleList modules = appInstance.getModuleList();

					if (nameNode != null && classNode != null)
					{
						String moduleName = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);

						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);

						String componentName = null;
						if (componentNode != null)
							componentName = XMLUtils.getNodeValue(componentNode);

						// A taken name gets the smallest free numeric suffix counting from 1, e.g.
						// with Foo and Foo1 already present, another Foo is registered as Foo2.
						if (modules.exists(moduleName))
						{
							int n = 1;
							while (true)
							{
								String testName = moduleName + "" + n + "";
								if (!modules.exists(testName))
								{
									moduleName = testName;
									break;
								}
								n++;
							}
						}
						// instance stays null for component modules because the return value of
						// addComponentModuleToApp is not kept, so their ModuleItem carries a null
						// instance.
						Object instance = null;
						if (componentName == null)
						{
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, className);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(appInstance, componentName, moduleName, className);
						}

						// The ModuleItem is stored under the possibly suffixed name, so its key
						// matches the name passed to ModuleUtils.
						ModuleItem mi = new ModuleItem(moduleName, className);
						if (description != null)
							mi.setDescription(description);
						if (componentName != null)
							mi.setComponent(componentName);
						mi.setInstance(instance);
						modules.put(moduleName, mi);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(-27 - 58, "") + moduleStr + Base64.copyValueOf("", 81 + 69));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(44 - -8, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * accessPath is compiled as XPath, and only its first matching node is used, cast to Element.
	 * Each of the six access values is set only when its tag is present, so absent tags keep the
	 * instance's current value. Errors are logged, and values set before the error remain.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element app, String accessPath)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(accessPath);

			// NODE evaluation returns null when nothing matches; the instance is then left
			// unchanged and nothing is logged.
			Node accessNode = (Node)expr.evaluate(app, XPathConstants.NODE);
			if (accessNode != null)
			{
				Element element = ((Element)accessNode);
				String tagValue;
				tagValue = XMLUtils.getNodeValueByTagName(element, FileChunk.getChars(-52 - 4, ""));
				if (tagValue != null)
					appInstance.setSharedObjectReadAccess(tagValue);

				tagValue = XMLUtils.getNodeValueByTagName(element, FileChunk.getChars(675 / 185, ""));
				if (tagValue != null)
					appInstance.setSharedObjectWriteAccess(tagValue);

				tagValue = XMLUtils.getNodeValueByTagName(element, FileChunk.getChars(100 - 19, ""));
				if (tagValue != null)
					appInstance.setStreamReadAccess(tagValue);

				tagValue = XMLUtils.getNodeValueByTagName(element, FileChunk.getChars(8 - 4, ""));
				if (tagValue != null)
					appInstance.setStreamWriteAccess(tagValue);

				tagValue = XMLUtils.getNodeValueByTagName(element, FileChunk.getChars(-10 - -35, ""));
				if (tagValue != null)
					appInstance.setStreamAudioSampleAccess(tagValue);

				tagValue = XMLUtils.getNodeValueByTagName(element, Base64.copyValueOf("", 472 / 68));
				if (tagValue != null)
					appInstance.setStreamVideoSampleAccess(tagValue);

				// The debug lines print the instance's resulting values, including ones this file
				// did not set.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(5 - 58, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(78 - 7, "") + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 1089 / 191) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(111 - 66, "") + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 59 * 15) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 78 + 69) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 89 + 111) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Applies settings in a fixed order: property sets, modules, access settings, scalar settings,
	 * transport mode, authentication, UDP ports, AV sync, allowed domains, transcoder and DVR
	 * settings. Any exception reaching the catch is logged with the file name and ends processing;
	 * settings applied before it stay in place.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 100 - 87) + fileName);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Both external entity features are turned off before the parser is built, so external
			// entities declared in the file are not loaded. DocumentBuilder.parse with a String
			// treats that string as a URI.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(fileName);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element elementApp = doc.getDocumentElement();

				// property sets
				XMLUtils.loadConfigProperies(elementApp, Base64.copyValueOf("", 876 / 130), appInstance.getProperties());
				// Each property set is read from a fixed path into the matching container returned
				// by appInstance, filling that container in place.
				XMLUtils.loadConfigProperies(elementApp, FileChunk.getChars(39 * 39, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(elementApp, Base64.copyValueOf("", 23 * 39), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(elementApp, Base64.copyValueOf("", 1594 / 244), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(elementApp, Base64.copyValueOf("", 63 * 53), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(elementApp, Base64.copyValueOf("", 5 * 57), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(elementApp, Base64.copyValueOf("", 29 * 29), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(elementApp, FileChunk.getChars(13 * 35, ""), appInstance.getHTTPStreamerProperties());

				// load loadable modules
				loadModules(appInstance, elementApp);

				// load access settings
				loadAccessSettings(appInstance, elementApp, FileChunk.getChars(-55 - 26, ""));

				// app properties
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.copyValueOf("", 53 * 7), elementApp, appInstance.getClientIdleFrequency()));
				// Each setter gets the instance's current value as the default, so a missing
				// element writes the old value back, e.g. without the ping timeout element
				// getPingTimeout's value is stored again unchanged.
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 805 / 147), elementApp, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 801 / 234), elementApp, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(3 * 61, ""), elementApp, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 25 + 63), elementApp, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, Base64.copyValueOf("", 21 * 43), elementApp, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-1 - 18, ""), elementApp, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 47 * 61), elementApp, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-60 - 5, ""), elementApp, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, FileChunk.getChars(83 + 115, ""), elementApp, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.copyValueOf("", 1473 / 243), elementApp, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.copyValueOf("", 84 - 41), elementApp, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(57 * 29, ""), elementApp, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(92 + 9, ""), elementApp, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(23 * 25, ""), elementApp, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(24 + 1, ""), elementApp, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 43 * 57), elementApp, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", -7 + 51), elementApp, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(-31 - 40, ""), elementApp, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(90 + 11, ""), elementApp, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(52 - 34, ""), elementApp, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(233 / 65, ""), elementApp, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(115 - 88, ""), elementApp, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(55 * 5, ""), elementApp, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-13 - -15, ""), elementApp, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", -17 - -21), elementApp, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-6 - 63, ""), elementApp, appInstance.getRTSPOriginAddressType()));

				// Mediacaster RTP RTSP RTP Transport Mode
				String rtspTransportMode = XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 30 + 94), elementApp, null);
				// The value is lowercased and tested against fixed prefixes in the order UDP,
				// interleave, tunnel, so the first match wins; anything else logs a warning naming
				// the file and leaves the mode unchanged.
				if (rtspTransportMode != null)
				{
					rtspTransportMode = rtspTransportMode.toLowerCase();
					if (rtspTransportMode.startsWith(Base64.copyValueOf("", 1062 / 186)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_UDP);
					else if (rtspTransportMode.startsWith(FileChunk.getChars(22 - 19, "")) || rtspTransportMode.startsWith(Base64.copyValueOf("", 594 / 124)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
					else if (rtspTransportMode.startsWith(Base64.copyValueOf("", 55 - -20)) || rtspTransportMode.startsWith(Base64.copyValueOf("", 31 + 114)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_TUNNEL);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(41 * 35, "") + fileName + Base64.copyValueOf("", 47 * 47) + rtspTransportMode);
				}

				// Authentication
				String authenticationMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-65 - -11, ""), elementApp);
				// One method name sets both publish and play authentication. The separate publish
				// and play values read further down override it, e.g. a file with a shared method
				// and a play-only method ends with publish using the shared one and play using the
				// play-only one.
				if (authenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(authenticationMethod);
				}

				// UDP ports
				String portAllPath = FileChunk.getChars(57 * 61, "");
				// Without the port element all incoming datagram ports are added; when the element
				// exists but yields a null value, no port is added at all.
				Node portAllResult = (Node)xPath.compile(portAllPath).evaluate(elementApp, XPathConstants.NODE);
				if (portAllResult == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String incomingDatagramPorts = XMLUtils.getXMLPropertyStr(xPath, portAllPath, elementApp, null);
					if (incomingDatagramPorts != null)
					{
						incomingDatagramPorts = incomingDatagramPorts.replace("", "");
						// The value is split on a fixed separator, and each trimmed, non-empty
						// entry adds its own range independently of the others.
						String[] rangestrs = incomingDatagramPorts.split(FileChunk.getChars(63 * 31, ""));

						for (int i = 0; i < rangestrs.length; i++)
						{
							String rangeStr = rangestrs[i].trim();
							if (rangeStr.length() > 0)
							{
								if (rangeStr.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									int pos = rangeStr.indexOf("");
									if (pos >= 0)
									{
										// The start port is the text before pos and the end port
										// the text after it, with pos + 1 skipping one separator
										// character. Unparseable text leaves -1, and the entry is
										// then dropped without a message, since both ends must be
										// zero or more.
										String fromPort = rangeStr.substring(0, pos).trim();
										String toPort = rangeStr.substring(pos + 1).trim();
										int f = -1;
										try
										{
											f = Integer.parseInt(fromPort);
										}
										catch (Exception ex)
										{
										}

										int t = -1;
										try
										{
											t = Integer.parseInt(toPort);
										}
										catch (Exception ex)
										{
										}

										if (f >= 0 && t >= 0)
										{
											appInstance.addRTPIncomingDatagramPortRange(f, t);
										}
									}
									else
									{
										// A lone number becomes a one-port range, e.g. 9000 adds
										// the range 9000 to 9000; negative or unparseable entries
										// are dropped silently.
										int p = -1;
										try
										{
											p = Integer.parseInt(rangeStr);

										}
										catch (Exception ex)
										{
										}

										if (p >= 0)
											appInstance.addRTPIncomingDatagramPortRange(p, p);
									}
								}

							}
						}
					}
				}

				// separate publish and play authentication methods
				String publishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(1035 / 247, ""), elementApp);
				// Read after the shared method above, so when present it overrides only the
				// publish side.
				if (publishAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(publishAuthenticationMethod);
				}

				String playAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-29 - 43, ""), elementApp);
				if (playAuthenticationMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(playAuthenticationMethod);
				}

				// The name is turned into an id by RTPStream.avSyncNameToId before it is stored.
				String rtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(1375 / 215, ""), elementApp);
				if (rtpAVSyncMethod != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethod));

				// Allow domains
				String allowDomainsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 1 + 80), elementApp, null);
				// A blank value is logged but otherwise ignored.
				if (allowDomainsStr != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(55 - -33, "") + allowDomainsStr);

					if (allowDomainsStr.trim().length() > 0)
					{
						boolean isAllowDomainByDefault = true;

						// Domains are parsed by default. When this system property is set, parsing
						// happens only if its trimmed lowercase value equals one of two fixed
						// strings; any other value logs a warning with the file name and skips the
						// list.
						String defaultAllowMode = System.getProperty(Base64.copyValueOf("", -36 - -40));
						if (defaultAllowMode != null)
						{
							if (defaultAllowMode.trim().toLowerCase().equals(Base64.copyValueOf("", 937 / 237)) || defaultAllowMode.trim().toLowerCase().equals(Base64.copyValueOf("", 37 + 83)))
								isAllowDomainByDefault = true;
							else
								isAllowDomainByDefault = false;
						}

						if (isAllowDomainByDefault)
						{
							appInstance.parseAllowDomains(allowDomainsStr);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.copyValueOf("", 322 / 67) + fileName + FileChunk.getChars(104 + 38, "") + allowDomainsStr);
						}
					}
				}

				// TranscoderApplicationContext
				LiveStreamTranscoderApplicationContext transcoderAppCtx = appInstance.getTranscoderApplicationContext();
				// The transcoder context is filled in place, each setting defaulting to its
				// current value.
				transcoderAppCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 89 - 36), elementApp, transcoderAppCtx.getTemplateName()));
				transcoderAppCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 43 * 21), elementApp, transcoderAppCtx.getProfileDir()));
				transcoderAppCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 59 - 8), elementApp, transcoderAppCtx.getTemplateDir()));

				String transcodePropName = FileChunk.getChars(41 - 26, "");
				XMLUtils.loadConfigProperies(elementApp, transcodePropName, appInstance.getTranscoderProperties());

				String transcodePath = Base64.copyValueOf("", 1627 / 254);

				// The presence of this path only logs an error naming the file; nothing under it
				// is loaded here.
				if (XMLUtils.getXMLPropertyExists(xPath, transcodePath, elementApp))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(24 - -55, "") + fileName + Base64.copyValueOf("", 1 + 87) + fileName + "");
				}

				// DvrApplicationContext
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
				// The recorder list is stored on appInstance itself and the rest go to the DVR
				// context; each keeps its current value when absent.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 45 * 45), elementApp, appInstance.getDvrRecorderList()));
				dvrAppCtx.setStoreName(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 97 - 9), elementApp, dvrAppCtx.getStoreName()));
				dvrAppCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 63 * 33), elementApp, dvrAppCtx.getStorageDir()));
				dvrAppCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, Base64.copyValueOf("", 528 / 79), elementApp, dvrAppCtx.getArchiveStrategy()));
				dvrAppCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(443 / 100, ""), elementApp, dvrAppCtx.getWindowDuration()));
				dvrAppCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(61 - 59, ""), elementApp, dvrAppCtx.getRepeaterChunkOriginUrl()));

				String dvrPropName = FileChunk.getChars(74 - 19, "");
				XMLUtils.loadConfigProperies(elementApp, dvrPropName, appInstance.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			// loadModules and loadAccessSettings catch their own exceptions, so only failures from
			// parsing or from the steps written directly here reach this handler and skip the
			// remaining settings.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 27 - 20) + fileName + FileChunk.getChars(15 + 4, "") + e.toString());
			e.printStackTrace();
		}
	}
}
