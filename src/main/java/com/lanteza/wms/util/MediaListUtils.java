/*
 * Finds the file under the application instance's stream storage path and parses it with the JDK
 * DOM parser. meta elements that carry a name become list properties. Every switch element
 * anywhere under the root becomes one segment, and its direct video, audio and textstream children
 * become renditions, with a type code chosen by tag. A missing file, or any parse or number error,
 * is logged and yields null, so callers get a whole list or none.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a media list (SMIL file in the stream storage folder) into a MediaList:
 * each switch element is a segment, each video/audio/textstream element a rendition.
 */
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = new File(appInstance.getStreamStoragePath() + File.separatorChar + streamName);
		// The bare stream name is tried first, then the name with "." and the extension: name show
		// and extension smil try <storage>/show, then <storage>/show.smil.
		if (!file.isFile())
			file = new File(appInstance.getStreamStoragePath() + File.separatorChar + streamName + "." + streamExt);
		if (!file.isFile())
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn("parseMediaList: file not found: " + file.getPath());
			return null;
		}

		MediaList mediaList = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before the builder is made,
			// so the parser does not load the files or URLs such entities name.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = factory.newDocumentBuilder().parse(file);
			Element root = document.getDocumentElement();

			mediaList = new MediaList();
			mediaList.setName(streamName);

			// getElementsByTagName searches all descendants, not only direct children. A meta
			// without a name is ignored, and a missing content attribute gives an empty string.
			NodeList metas = root.getElementsByTagName("meta");
			for (int i = 0; i < metas.getLength(); i++)
			{
				Element meta = (Element)metas.item(i);
				if (meta.hasAttribute("name"))
					mediaList.getProperties(true).setProperty(meta.getAttribute("name"), meta.getAttribute("content"));
			}

			// The search is recursive, so a switch nested inside another switch also forms its own
			// segment.
			NodeList switches = root.getElementsByTagName("switch");
			for (int i = 0; i < switches.getLength(); i++)
			{
				MediaListSegment segment = new MediaListSegment();
				mediaList.addSegment(segment);

				// Only direct children are walked. Text and comment nodes are skipped, and other
				// tags are dropped without a rendition.
				for (Node node = switches.item(i).getFirstChild(); node != null; node = node.getNextSibling())
				{
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;

					Element elem = (Element)node;
					String tag = elem.getTagName();
					int type;
					if (tag.equals("video"))
						type = 9;
					else if (tag.equals("audio"))
						type = 8;
					else if (tag.equals("textstream"))
						type = 18;
					else
						continue;

					segment.addRendition(parseRendition(elem, type));
				}
			}
		}
		catch (Exception e)
		{
			// A failure anywhere discards the partly built list, including segments already added.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + file.getPath() + ": " + e.toString());
			mediaList = null;
		}

		return mediaList;
	}

	private static MediaListRendition parseRendition(Element elem, int type)
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setType(type);
		// A missing src gives an empty name, since getAttribute returns an empty string for an
		// absent attribute.
		rendition.setName(elem.getAttribute("src"));
		if (elem.hasAttribute("begin"))
			rendition.setPlayStart(toMillis(elem.getAttribute("begin")));
		if (elem.hasAttribute("dur"))
			rendition.setPlayDuration(toMillis(elem.getAttribute("dur")));
		if (elem.hasAttribute("system-bitrate"))
			rendition.setBitrateTotal(Integer.parseInt(elem.getAttribute("system-bitrate").trim()));
		// The size is set only when both width and height are present.
		if (elem.hasAttribute("width") && elem.hasAttribute("height"))
			rendition.setSize(Integer.parseInt(elem.getAttribute("width").trim()), Integer.parseInt(elem.getAttribute("height").trim()));

		// The search is recursive here too, so param elements at any depth under the rendition
		// count.
		NodeList params = elem.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++)
		{
			Element param = (Element)params.item(i);
			String name = param.getAttribute("name");
			String value = param.getAttribute("value");
			// Known names set typed fields, and any other non-empty name becomes a property. A
			// param without a name comes back as an empty string and is ignored.
			if (name.equals("audioBitrate"))
				rendition.setBitrateAudio(Integer.parseInt(value.trim()));
			else if (name.equals("videoBitrate"))
				rendition.setBitrateVideo(Integer.parseInt(value.trim()));
			else if (name.equals("videoCodecId"))
				rendition.setVideoCodecId(value);
			else if (name.equals("audioCodecId"))
				rendition.setAudioCodecId(value);
			else if (name.length() > 0)
				rendition.getProperties(true).setProperty(name, value);
		}
		return rendition;
	}

	// SMIL clock value in seconds ("12.5" or "12.5s") to milliseconds
	private static long toMillis(String value)
	{
		value = value.trim();
		if (value.endsWith("s"))
			value = value.substring(0, value.length() - 1);
		// "12.5s" becomes "12.5", then 12500. The cast truncates, so "0.0015" gives 1.
		return (long)(Double.parseDouble(value) * 1000.0);
	}
}
