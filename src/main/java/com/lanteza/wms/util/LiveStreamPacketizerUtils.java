/*
 * Builds live stream packetizer definitions from XML configuration and stores them in a virtual
 * host's packetizer definition map, keyed by item name. loadConfigFile parses a file with external
 * entities turned off and passes its root element to loadLiveStreamPacketizerList. That method
 * selects nodes with an XPath expression and builds each one with loadLiveStreamPacketizerItem.
 * Errors are logged and their stack traces printed rather than thrown, so callers get no signal
 * that loading stopped part way.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	private static final Class<LiveStreamPacketizerUtils> logClass = LiveStreamPacketizerUtils.class;

	/**
	 * Looks up six child nodes by tag name and builds an item only when the name and type nodes
	 * exist. The description, class name and two repeater class values are applied only when
	 * present. Returns null when a required node is missing or an exception is thrown before the
	 * item is created.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element container)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Element element = container;
			Node eName = XMLUtils.getNodeByTagName(element, FileChunk.getChars(39 * 61, ""));
			Node eDescription = XMLUtils.getNodeByTagName(element, FileChunk.getChars(1131 / 248, ""));
			Node eType = XMLUtils.getNodeByTagName(element, FileChunk.getChars(10 - 28, ""));
			Node eClassName = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", 588 / 166));
			Node eRepeaterEdgeConnection = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", -2 - -13));
			Node eRepeaterOriginConnection = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", 37 * 11));

			// Get configuration properties
			XPathExpression xpathTransferProperties = XMLUtils.newXPathFactory().newXPath().compile(FileChunk.getChars(419 / 81, ""));
			
			// Without both the name and the type, no item is built; the error is logged and null
			// is returned.
			if (eName != null && eType != null)
			{
				String modulName = XMLUtils.getNodeValue(eName);
				String descriptionString = XMLUtils.getNodeValue(eDescription);
				String typeString = XMLUtils.getNodeValue(eType);
				String classNameString = XMLUtils.getNodeValue(eClassName);
				String repeaterEdgeString = XMLUtils.getNodeValue(eRepeaterEdgeConnection);
				String repeaterOriginString = XMLUtils.getNodeValue(eRepeaterOriginConnection);

				// Once this assignment is done, an exception in any later step still returns the
				// partly configured item, because the catch block does not reset it.
				liveStreamPacketizerItem = new LiveStreamPacketizerItem(modulName, typeString);

				if (repeaterEdgeString != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(repeaterEdgeString);

				if (repeaterOriginString != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(repeaterOriginString);

				if (classNameString != null)
				{
					// The class name is lowercased, so the prefix tests ignore case.
					liveStreamPacketizerItem.setRepeater(classNameString.toLowerCase().startsWith("") || classNameString.toLowerCase().startsWith(""));
				}

				if (descriptionString != null)
					liveStreamPacketizerItem.setDescription(descriptionString);

				WMSProperties modulProps = liveStreamPacketizerItem.getProperties();

				// Load the properties
				NodeList props = (NodeList) xpathTransferProperties.evaluate(element, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, modulProps);

				// debug output
				WMSLoggerFactory.getLogger(logClass).debug(liveStreamPacketizerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-60 - 3, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(35 - 21, "") + e.toString());
			e.printStackTrace();
		}

		return liveStreamPacketizerItem;
	}

	/**
	 * Evaluates the expression against the given container and registers one definition per
	 * matched node, casting each node to Element.
	 */
	public static void loadLiveStreamPacketizerList(Element container, String xPathExpStr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression xpathExp = xpath.compile(xPathExpStr);
			NodeList moduleNodes = (NodeList) xpathExp.evaluate(container, XPathConstants.NODESET);
			if (moduleNodes != null)
			{
				for (int i = 0; i < moduleNodes.getLength(); i++)
				{
					// A null item from a node missing its name or type makes getName throw; the
					// catch below then ends the loop, so later nodes are not registered.
					LiveStreamPacketizerItem liveStreamPacketizerItem = LiveStreamPacketizerUtils.loadLiveStreamPacketizerItem((Element) moduleNodes.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 111 + 68) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The file name is handed to parse as a URI string.
			Document doc = db.parse(configFileName);
			
			@SuppressWarnings("unused")
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// The document root is searched with a fixed expression to find the packetizer
				// entries.
				LiveStreamPacketizerUtils.loadLiveStreamPacketizerList(doc.getDocumentElement(), FileChunk.getChars(71 + 119, ""), vhost);
			}
		}
		catch (Exception e)
		{
			// The message includes the file name and the exception text, so a failed load names
			// its source.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(1656 / 253, "") + configFileName + FileChunk.getChars(103 + 119, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
