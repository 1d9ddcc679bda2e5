/*
 * Reads values from DOM trees, either by descendant tag name or by XPath, and turns the text into
 * ints, booleans or typed WMSProperties entries. Lookups never throw. A failing XPath is logged at
 * debug level and treated as absent, and an unparsable integer is logged as an error and replaced
 * by the caller's default. The config loaders walk property elements and store each Name and Value
 * pair under the Java type that its Type child names.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// first element below parent with the given tag name, or null
	public static Node getNodeByTagName(Element parent, String tagName)
	{
		if (parent == null)
			return null;
		// getElementsByTagName searches all descendants in document order, not just direct
		// children, so a nested element of the same name is returned if it comes first.
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes == null || nodes.getLength() <= 0)
			return null;
		return nodes.item(0);
	}

	// trimmed text of the node, or null when it has none
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		// getTextContent joins the text of all descendants, so an element that has child elements
		// yields their combined text.
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Element parent, String tagName)
	{
		return getNodeValue(getNodeByTagName(parent, tagName));
	}

	private static Node getXMLPropertyNode(XPath xPath, String path, Element element)
	{
		try
		{
			// Evaluating with NODE returns the first matching node in document order, or null when
			// nothing matches.
			return (Node)xPath.evaluate(path, element, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug("XMLUtils.getXMLPropertyNode[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xPath, String path, Element element)
	{
		return getXMLPropertyNode(xPath, path, element) != null;
	}

	public static String getXMLPropertyStr(XPath xPath, String path, Element element, String defaultValue)
	{
		Node node = getXMLPropertyNode(xPath, path, element);
		// Only a missing node gives the default; a node that is present but empty gives an empty
		// string.
		if (node == null)
			return defaultValue;
		return getNodeValue(node);
	}

	public static String getXMLPropertyStr(XPath xPath, String path, Element element)
	{
		return getXMLPropertyStr(xPath, path, element, null);
	}

	public static int getXMLPropertyInt(XPath xPath, String path, Element element, int defaultValue)
	{
		String value = getXMLPropertyStr(xPath, path, element, null);
		// An empty or missing value falls back quietly; only text that is present but not an
		// integer, such as 12a, is logged before falling back.
		if (value == null || value.length() <= 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyInt[" + path + "]: " + e.toString());
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xPath, String path, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xPath, path, element, null);
		if (value == null || value.length() <= 0)
			return defaultValue;
		// Any text other than true, in any case, gives false, so yes or 1 read as false.
		return Boolean.parseBoolean(value);
	}

	// each node is a property element holding Name, Value and an optional Type (Boolean, Integer, Long, Double, String)
	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties properties)
	{
		for (int i = 0; i < propertyNodes.getLength(); i++)
		{
			Node node = propertyNodes.item(i);
			if (!(node instanceof Element))
				continue;
			Element propElement = (Element)node;
			String name = getNodeValueByTagName(propElement, "Name");
			String value = getNodeValueByTagName(propElement, "Value");
			String type = getNodeValueByTagName(propElement, "Type");
			// Entries with no name or no Value element are skipped, but an empty Value is kept as
			// an empty string.
			if (name == null || name.length() <= 0 || value == null)
				continue;
			try
			{
				// Type is matched ignoring case, and an unknown Type falls back to a string. A
				// value that does not parse as Integer, Long or Double is logged, only that
				// property is skipped, and the loop goes on.
				if (type == null || type.equalsIgnoreCase("String"))
					properties.setProperty(name, value);
				else if (type.equalsIgnoreCase("Boolean"))
					properties.setProperty(name, Boolean.valueOf(value));
				else if (type.equalsIgnoreCase("Integer"))
					properties.setProperty(name, Integer.valueOf(value));
				else if (type.equalsIgnoreCase("Long"))
					properties.setProperty(name, Long.valueOf(value));
				else if (type.equalsIgnoreCase("Double"))
					properties.setProperty(name, Double.valueOf(value));
				else
					properties.setProperty(name, value);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + name + "]: " + e.toString());
			}
		}
	}

	public static void loadConfigProperies(Element element, String path, WMSProperties properties)
	{
		try
		{
			// The path has to select a node set. Any evaluation error is logged at debug level,
			// and then no properties are loaded.
			NodeList nodes = (NodeList)newXPathFactory().newXPath().evaluate(path, element, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug("XMLUtils.loadConfigProperies[" + path + "]: " + e.toString());
		}
	}
}
