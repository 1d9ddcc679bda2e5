/*
 * Builds live stream transcoder definitions from XML configuration for a virtual host.
 * loadConfigFile parses the file with external entities turned off and passes its root to
 * loadLiveStreamTranscoderList. That method first sets the host's maximum number of concurrent
 * transcodes, then builds each selected node with loadLiveStreamTranscoderItem and stores it under
 * its name. Failures are logged with a printed stack trace and never thrown, so loading can stop
 * part way without the caller knowing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds an item from the name, type and optional description child nodes plus its properties.
	 * Returns null when the name or type node is missing or when an exception is thrown before the
	 * item exists.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element container)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;

		try
		{
			Element element = container;

			Node eName = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", 32 + 98));
			Node eDescription = XMLUtils.getNodeByTagName(element, FileChunk.getChars(36 - 34, ""));
			Node eType = XMLUtils.getNodeByTagName(element, FileChunk.getChars(96 + 113, ""));
			XMLUtils.getNodeByTagName(element, FileChunk.getChars(11 + 65, ""));
			XMLUtils.getNodeByTagName(element, Base64.copyValueOf("", -8 - 32));

			// Get configuration properties
			XPathExpression xpathTransferProperties = XMLUtils.newXPathFactory().newXPath().compile(Base64.copyValueOf("", 29 * 39));

			// Both name and type are required; otherwise only an error is logged and the method
			// returns null.
			if (eName != null && eType != null)
			{
				String modulName = XMLUtils.getNodeValue(eName);
				String descriptionString = XMLUtils.getNodeValue(eDescription);
				String typeString = XMLUtils.getNodeValue(eType);

				// After this point an exception still returns the item, possibly without its
				// description or properties.
				liveStreamTranscoderItem = new LiveStreamTranscoderItem(modulName, typeString);

				if (descriptionString != null)
					liveStreamTranscoderItem.setDescription(descriptionString);

				WMSProperties streamProps = liveStreamTranscoderItem.getProperties();

				// Load the properties
				NodeList props = (NodeList) xpathTransferProperties.evaluate(element, XPathConstants.NODESET);
				// Properties are selected relative to this element and loaded into the item's own
				// properties object.
				if (props != null)
					XMLUtils.loadConfigProperies(props, streamProps);

				// debug output
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(55 * 9, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-53 - 44, "") + e.toString());
			e.printStackTrace();
		}

		return liveStreamTranscoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element container, String xPathExpStr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression xpathExp = xpath.compile(xPathExpStr);

			// The same list object receives both the concurrency limit and every definition.
			LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
			// The current limit is passed as the default value, which is used when the
			// configuration has no value for it.
			transcoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 473 / 76), container, transcoderList.getMaximumConcurrentTranscodes()));

			// The limit is set before any item is read, so a failure while reading items leaves
			// the new limit in place.
			NodeList liveStreamTranscoderNodes = (NodeList) xpathExp.evaluate(container, XPathConstants.NODESET);
			if (liveStreamTranscoderNodes != null)
			{
				for (int i = 0; i < liveStreamTranscoderNodes.getLength(); i++)
				{
					// A null item makes the getName call below throw; the catch then skips all
					// remaining nodes.
					LiveStreamTranscoderItem liveStreamTranscoderItem = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, (Element) liveStreamTranscoderNodes.item(i));
					transcoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 61 * 21) + e.toString());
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
			// The file name is treated as a URI by parse.
			Document doc = db.parse(configFileName);

			@SuppressWarnings("unused")
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// The root element is searched with a fixed expression for transcoder entries.
				LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.getChars(-46 - 51, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(1172 / 203, "") + configFileName + FileChunk.getChars(74 + 108, "") + e.toString());
			e.printStackTrace();
		}
	}

}
