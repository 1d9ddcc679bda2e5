/*
 * Loads the stream's main manifest as text through a text reader built for the configured reader
 * class. It wraps that text in a single root element and parses it with a DOM parser into a flat
 * DvrManifestHolder of name and trimmed text pairs. retrieveManifest is the only entry point.
 * Reading yields null on a missing file or any error, and parsing yields null on any error, so
 * callers get either a complete holder or null. appInstance, readerClass and contextStr come from
 * the superclass.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// reads the main manifest of a stream (one element per field) into a DvrManifestHolder
public class DvrPrimaryManifestParser extends DvrManifestContainerParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		super(appInstance, fileSystem);
		this.fileSystem = fileSystem;
	}

	public DvrManifestHolder retrieveManifest()
	{
		String text = readManifestText();
		if (text == null)
			return null;
		return parseManifest(text);
	}

	private final String readManifestText()
	{
		IDvrTextReader reader = null;
		try
		{
			// A null reader and a missing manifest file both return null without any error being
			// logged.
			reader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, this.fileSystem, DvrManifestUtils.MAIN_MANIFEST_FILENAME, null);
			if (reader == null || !reader.exists())
				return null;

			reader.open();
			// The buffer is sized from reader.length() cast to int, and the loop reads until it is
			// full. A read of zero or less stops early, so a shorter file yields only the chars
			// read: length 100 with reads of 60 and then -1 gives a 60 char string.
			char[] data = new char[(int)reader.length()];
			int total = 0;
			while (total < data.length)
			{
				int len = reader.read(data, total, data.length - total);
				if (len <= 0)
					break;
				total += len;
			}
			return new String(data, 0, total);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPrimaryManifestParser.readManifestText[" + this.contextStr + "]: " + e.toString(), e);
			return null;
		}
		finally
		{
			// Close runs on every path, and a failure while closing is swallowed so it cannot
			// replace the text or null being returned.
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private final DvrManifestHolder parseManifest(String text)
	{
		DvrManifestHolder holder = new DvrManifestHolder();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			// never resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder builder = dbf.newDocumentBuilder();
			// Wrapping lets the text hold several top-level elements and still parse as one
			// document. The wrapper's name never becomes a field because only its descendants are
			// visited.
			String xml = "<dvrmanifest>" + text + "</dvrmanifest>";
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

			// every element that holds only text is one field
			NodeList elements = doc.getDocumentElement().getElementsByTagName("*");
			// The wildcard lookup returns every descendant in document order, so nested leaves are
			// stored under their own tag name only: <a><b>1</b></a> gives b=1 and nothing for a.
			for (int i = 0; i < elements.getLength(); i++)
			{
				Element element = (Element)elements.item(i);
				if (!hasChildElements(element))
					holder.setProperty(element.getTagName(), element.getTextContent().trim());
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a feature the parser does not support or malformed XML, is
			// logged and turns the whole result into null, discarding fields already set.
			WMSLoggerFactory.getLogger(logClass).error("DvrPrimaryManifestParser.parseManifest[" + this.contextStr + "]: " + e.toString(), e);
			return null;
		}
		return holder;
	}

	/**
	 * Only element children count, and text, comments and other nodes are ignored, so
	 * <a>x<!--c--></a> is still a leaf.
	 */
	private static boolean hasChildElements(Element element)
	{
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}
}
