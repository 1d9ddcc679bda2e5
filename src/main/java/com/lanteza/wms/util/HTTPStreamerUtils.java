/*
 * Reads HTTP streamer definitions from an XML configuration file and registers them on a virtual
 * host. loadConfigFile parses the file and passes the root element to loadHTTPStreamerList, which
 * selects the streamer nodes with an XPath expression and builds one HTTPStreamerItem per node
 * through loadHTTStreamerItem. Each built item goes into both the vhost's definition map and its
 * order list. Nodes lacking a name or type give no item and are skipped. Failures are logged and
 * printed rather than thrown, so callers get a partly filled vhost instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils {
	
	/**
	 * Returns null when the name or type child is missing or when any step throws; otherwise
	 * returns a fully built item, with optional children applied only when present so absent ones
	 * keep the item's defaults.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element container)
	{
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Element element = container;
			Node eName = XMLUtils.getNodeByTagName(element, FileChunk.getChars(39 - -12, ""));
			Node eDescription = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", 997 / 172));
			Node eType = XMLUtils.getNodeByTagName(element, FileChunk.getChars(405 / 118, ""));
			Node eClassName = XMLUtils.getNodeByTagName(element, FileChunk.getChars(1463 / 233, ""));
			Node eRequestFilter = XMLUtils.getNodeByTagName(element, FileChunk.getChars(101 + 47, ""));
			Node eLiveStreamPacketizer = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", 35 + 84));
			Node eLiveStreamRepeater = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", -39 - 63));
			Node eIdleFrequency = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", -15 - 51));

			// The expression is compiled before the required-element check, so a compile failure
			// lands in the catch and yields null even for a complete element.
			XPathExpression xpathTransferProperties = XMLUtils.newXPathFactory().newXPath().compile(FileChunk.getChars(13 * 29, ""));
			
			if (eName != null && eType != null)
			{
				String httpStreamerName = XMLUtils.getNodeValue(eName);
				String descriptionString = XMLUtils.getNodeValue(eDescription);
				String typeString = XMLUtils.getNodeValue(eType);
				String classNameString = XMLUtils.getNodeValue(eClassName);
				String requestFilterString = XMLUtils.getNodeValue(eRequestFilter);
				String liveStreamPacketizerString = XMLUtils.getNodeValue(eLiveStreamPacketizer);
				String liveStreamRepeaterString = XMLUtils.getNodeValue(eLiveStreamRepeater);
				String idleFrequencyString = XMLUtils.getNodeValue(eIdleFrequency);

				httpStreamerItem = new HTTPStreamerItem(httpStreamerName, typeString);
				
				if (classNameString != null)
					httpStreamerItem.setApplicationContextClass(classNameString);
				
				if (descriptionString != null)
					httpStreamerItem.setDescription(descriptionString);
				
				if (requestFilterString != null)
					httpStreamerItem.setRequestFilter(requestFilterString);

				if (liveStreamPacketizerString != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizerString);

				if (liveStreamRepeaterString != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeaterString);

				// Only positive whole numbers are applied: "abc" fails to parse and leaves -1, "0"
				// parses to 0, and neither passes the check below; "500" sets 500.
				if (idleFrequencyString != null)
				{
					int idleFreq = -1;
					try
					{
						idleFreq = Integer.parseInt(idleFrequencyString);
					}
					catch (Exception e)
					{
					}

					if (idleFreq > 0)
						httpStreamerItem.setIdleFrequency(idleFreq);
				}
				
				// Properties load straight into the item's own WMSProperties object, so the
				// returned item already carries them.
				WMSProperties httpStreamerProps = httpStreamerItem.getProperties();

				// Load the properties
				NodeList props = (NodeList) xpathTransferProperties.evaluate(element, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, httpStreamerProps);

				// debug output
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(70 - 3, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 35 - -25) + e.toString());
			e.printStackTrace();
		}

		return httpStreamerItem;
	}

	/**
	 * A definition with a name already present replaces the earlier one in the map, while its name
	 * is appended to the order list again.
	 */
	public static void loadHTTPStreamerList(Element container, String xPathExpStr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression xpathExp = xpath.compile(xPathExpStr);
			NodeList httpStreamerNodes = (NodeList) xpathExp.evaluate(container, XPathConstants.NODESET);
			if (httpStreamerNodes != null)
			{
				for (int i = 0; i < httpStreamerNodes.getLength(); i++)
				{
					// The cast assumes every match is an element; anything else throws, the catch
					// ends the loop, and items registered before it stay on the vhost.
					HTTPStreamerItem httpStreamerItem = HTTPStreamerUtils.loadHTTStreamerItem((Element) httpStreamerNodes.item(i));
					if (httpStreamerItem == null)
						continue;
					// Map and order list are updated together; adapter lookup walks the order list
					// and fetches each adapter by the same name.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 63 * 17) + e.toString());
			
			e.printStackTrace();
		}
	}

	
	/**
	 * DocumentBuilder.parse treats the name as a URI. On any failure nothing new is registered
	 * from the file.
	 */
	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws if the parser lacks a feature, which falls into the catch below
			// and loads nothing.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFileName);
			
			@SuppressWarnings("unused")
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// Streamer nodes are selected relative to the document's root element with a fixed
				// expression.
				HTTPStreamerUtils.loadHTTPStreamerList(doc.getDocumentElement(), Base64.copyValueOf("", 20 - -27), vhost);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 488 / 96) + configFileName + Base64.copyValueOf("", 57 - 46) + e.toString());

			e.printStackTrace();
		}
	}
	
}
