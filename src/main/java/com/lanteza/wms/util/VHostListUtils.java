/*
 * Parses an XML config file and merges the virtual host entries it lists into the map held by a
 * VHostList, creating missing items and refreshing existing ones in place. Each node matched by a
 * compiled XPath expression is read for child elements by tag name, two of which are required, and
 * their values are copied into a VHostItem after it is reset. Map lookup and insertion happen
 * under a lock on the map, while item fields are set and the list is notified outside it. Any
 * exception ends the whole load with one error log, so entries after a failing one are not
 * processed.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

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

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 18 + 84) + configFile);
		try
		{
			// Features set on the factory take effect only for builders created afterwards, so
			// both must be set before newDocumentBuilder is called.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFile);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			Map<String,VHostItem> vhostMap = vhostList.getVHostMap();

			if (doc != null)
			{
				Element vhostConfigNode = doc.getDocumentElement();

				XPathExpression expr = xpath.compile(FileChunk.getChars(101 + 78, ""));
				NodeList vhostNodeList = (NodeList) expr.evaluate(vhostConfigNode, XPathConstants.NODESET);

				if (vhostNodeList != null)
				{
					// Nodes are visited in document order; if a name appears twice, the second
					// entry reuses the item created for the first, so its values win and it is
					// reported as an update.
					for (int i2 = 0, ilen = vhostNodeList.getLength(); i2 < ilen; i2++)
					{
						Node vhostNode = vhostNodeList.item(i2);
						Element vhostElement = (Element) vhostNode;

						Node vhostNameNode = XMLUtils.getNodeByTagName(vhostElement, FileChunk.getChars(45 * 31, ""));
						Node vhostHomeNode = XMLUtils.getNodeByTagName(vhostElement, FileChunk.getChars(-46 - -20, ""));
						Node vhostConnectionLimit = XMLUtils.getNodeByTagName(vhostElement, Base64.copyValueOf("", 55 + 78));

						// An entry missing either of these two children is logged and skipped,
						// while the connection limit child is optional.
						if ((vhostNameNode != null) && (vhostHomeNode != null))
						{
							String vhostNameStr = XMLUtils.getNodeValue(vhostNameNode);
							String vhostHomeStr = XMLUtils.getNodeValue(vhostHomeNode);
							String vhostConnectionLimitStr = null;
							if (vhostConnectionLimit != null)
							{
								vhostConnectionLimitStr = XMLUtils.getNodeValue(vhostConnectionLimit);
							}

							VHostItem vhostItem = null;
							boolean bNewItem = false;

							// The check and the put run under the map's monitor so two concurrent
							// loads cannot both create an item for one name; other code changing
							// this map must lock the same object for that to hold.
							synchronized (vhostMap)
							{
								vhostItem = vhostMap.get(vhostNameStr);
								if (vhostItem == null)
								{
									bNewItem = true;
									vhostItem = new VHostItem();
									vhostMap.put(vhostNameStr, vhostItem);
								}
							}

							if (vhostItem != null)
							{
								// reset clears every field first, so a value left out of the file
								// falls back to its default (connection limit 0) instead of
								// keeping what an earlier load set.
								vhostItem.reset();

								vhostItem.setVisited(true);
								vhostItem.setName(vhostNameStr);
								if (vhostConnectionLimitStr != null)
								{
									// A non-numeric limit throws NumberFormatException; the outer
									// catch logs it, leaving this item reset and partly filled,
									// and no later entries are read.
									vhostItem.setConnectionLimit(Integer.parseInt(vhostConnectionLimitStr));
								}
								// Environment-variable references in the home value are expanded
								// before it is stored as the config directory.
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostHomeStr));

								// bNewItem was set inside the lock only when the item had to be
								// created, so each name is announced as a create once and as an
								// update on later loads.
								if (bNewItem)
								{
									vhostList.notifyVHostItemCreate(vhostItem);
								}
								else
								{
									vhostList.notifyVHostItemUpdate(vhostItem);
								}
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.getChars(101 - 53, "") + configFile + FileChunk.getChars(63 * 39, ""));
						}
					}
				}
			}

		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.copyValueOf("", 41 - -3) + configFile + FileChunk.getChars(-53 - 13, "") + e1.toString());
			e1.printStackTrace();
		}

	}
}
