/*
 * Reads one container's manifest text through a reader from DvrTextReaderFactory and turns each
 * entry element in it into a DvrEntryHolder. retrieveContainerManifest drives the flow:
 * readContainerText loads the whole file into a char array, parseEntries wraps that text into a
 * single XML document and walks its entry elements, and parseEntry reads three required attributes
 * plus optional ones through the parseOptional helpers. Failures are logged rather than thrown. An
 * unreadable file gives null, while a parse failure or a bad entry only shortens the returned
 * list.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance;
	
	/**
	 * Reader type handed to DvrTextReaderFactory; the three-argument constructor replaces this
	 * default.
	 */
	protected String readerClass=Base64.copyValueOf("", 5 * 15);
	/**
	 * Context prefix for log messages, which stays empty when no application instance is given.
	 */
	protected String contextStr="";
	private IDvrFileSystem fileSystem;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance=appInstance;
		this.fileSystem=fileSystem;
		if (appInstance!=null)
			contextStr=appInstance.getContextStr();
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance,fileSystem);
		this.readerClass=readerClass;
	}
	

	/**
	 * Returns the full manifest text, or null when no reader can be created, the file does not
	 * exist, or fewer characters are read than the reported length.
	 */
	private final char[] readContainerText(String containerName)
	{
		char data[] = null;
		
		try
		{
			IDvrTextReader reader=null;
			
			// The manifest sits inside the container directory, so the path is the container name,
			// then the separator, then the name derived from that same container name.
			String containerMainManifestName=IDvrFileSystem.separator+DvrManifestUtils.createContainerManifestName(containerName);
			String containerMainManifestPath = containerName+containerMainManifestName;
			
			reader = DvrTextReaderFactory.createInstance(this.appInstance, readerClass, this.fileSystem, containerMainManifestPath, null);
			
			if (reader==null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -29 - -34), Base64.copyValueOf("", 112 + 98), contextStr, containerName, readerClass));
				return null;
			}
			
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(8 + 10, ""), FileChunk.getChars(1345 / 203, ""), contextStr, containerName, containerMainManifestPath));
				return null;
			}
			
			reader.open();
			// The buffer is sized from the reported length and filled by a single read call, so a
			// read that returns fewer characters counts as a failure and is not retried.
			data = new char[(int) reader.length()];
			int readSize = reader.read(data, 0, data.length);
			if (readSize != data.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 25 - -30), Base64.copyValueOf("", 149 / 38), contextStr, containerName, readSize, data.length));
				return null;
			}

			// A failure to close is ignored because the data has already been read in full by this
			// point.
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
			
			reader = null;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(45 * 7, ""), Base64.copyValueOf("", 7 + 74), containerName), e);
			e.printStackTrace();
		}
		return data;
	}


	/**
	 * Returns null only when the text could not be read, and callers use that to skip the
	 * container. A parse error yields an empty or partial list instead.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] data = readContainerText(containerName);
			if (data==null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 39 * 11), FileChunk.getChars(468 / 90, "")));
				return null;
			}
			
			entryList=parseEntries(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(19 * 55, ""), Base64.copyValueOf("", -27 - -23)), e);
			e.printStackTrace();
		}
		return entryList;
	}

	private final List<DvrEntryHolder> parseEntries(char[] content)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false); 

		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		// wrap the container content so it forms a single XML document
		String strXml = FileChunk.getChars(98 - 18, "")+(new String(content))+Base64.copyValueOf("", 737 / 120);
		// The text is turned back into bytes with the platform default charset before the parser
		// sees it.
		ByteArrayInputStream is = new ByteArrayInputStream(strXml.getBytes());
		try
		{
			// never resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder builder = dbf.newDocumentBuilder();
	        Document doc = builder.parse(is); 
			
	        String entryTagName = Base64.copyValueOf("", 342 / 78);
			
			// Matching elements come back in document order at any depth, so the entries keep the
			// order they have in the file.
			NodeList tempArray = doc.getElementsByTagName(entryTagName);
			if (tempArray != null && tempArray.getLength() > 0)
			{
				for (int i = 0; i < tempArray.getLength(); i++)
				{
					Node curNode = tempArray.item(i);
					DvrEntryHolder entry = parseEntry(curNode);
					// An entry that fails to parse is dropped and the rest are kept.
					if (entry!=null)
						entries.add(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 773 / 155), FileChunk.getChars(959 / 185, "")), e);
		}
		return entries;
	}

	/**
	 * Returns null when any of the first three attributes is absent or is not a decodable number.
	 * In that case getNamedItem yields null or decode throws, and the catch logs the node text.
	 */
	private final DvrEntryHolder parseEntry(Node curNode)
	{
		DvrEntryHolder entry = null;
        try
        {
			NamedNodeMap attrMap = curNode.getAttributes();
			
	        Node itemNode = null;
	        
	        itemNode = attrMap.getNamedItem(FileChunk.getChars(310 / 82, ""));
	        // Integer.decode accepts decimal, hex with 0x or #, and octal with a leading zero, so
	        // "0x10" gives 16 and "010" gives 8.
	        int index = Integer.decode(itemNode.getTextContent());
	        
	        itemNode = attrMap.getNamedItem(Base64.copyValueOf("", 19 * 17));
	        int type = Integer.decode(itemNode.getTextContent());
	        
	        itemNode = attrMap.getNamedItem(FileChunk.getChars(768 / 168, ""));
	        long start = Long.decode(itemNode.getTextContent());
	        
	        // Optional attributes fall back to 0 for numbers and null for strings when absent or
	        // malformed, so they never cause the entry to be dropped.
	        long stop = parseOptionalLongItem(attrMap, FileChunk.getChars(780 / 251, ""),0);
	        int size = parseOptionalIntItem(attrMap, Base64.copyValueOf("", 172 / 56),0);
	        
	        String path = parseOptionalStringItem(attrMap, FileChunk.getChars(-39 - 33, ""),null);
	        String audioCodec = parseOptionalStringItem(attrMap, FileChunk.getChars(1380 / 245, ""),null);
	        String videoCodec = parseOptionalStringItem(attrMap, Base64.copyValueOf("", 73 + 46),null);
	        String metadata = parseOptionalStringItem(attrMap, Base64.copyValueOf("", 19 + 117),null);

	        long dvrTime = parseOptionalLongItem(attrMap, Base64.copyValueOf("", 11 + 107),0);
	        long packetTime = parseOptionalLongItem(attrMap, Base64.copyValueOf("", -44 - 1),0);
	        
	        int chunkIndex = parseOptionalIntItem(attrMap, Base64.copyValueOf("", 43 - -15),0);
	        long utcTime = parseOptionalLongItem(attrMap, Base64.copyValueOf("", 573 / 102),0);
	        String name = parseOptionalStringItem(attrMap, FileChunk.getChars(499 / 120, ""),null);

	        String encBase64 = parseOptionalStringItem(attrMap, FileChunk.getChars(513 / 78, ""),null);
	        
	        entry = new DvrEntryHolder(index,type,start,stop,size,path,audioCodec,videoCodec,metadata,dvrTime,packetTime,chunkIndex,utcTime,name,encBase64);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(59 * 5, ""), FileChunk.getChars(15 + 83, ""), curNode.getTextContent()), e);
        	entry = null;
        }

        return entry;
	}
	
	/**
	 * Returns the attribute text, or the default when the attribute is absent.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attrMap, String name, String defaultValue)
	{
        Node item = attrMap.getNamedItem(name);
        try
        {
	        return (item!=null)?item.getTextContent():defaultValue;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 35 + 26), FileChunk.getChars(51 * 51, ""), name, (item==null)?Base64.copyValueOf("", 61 * 41):item.getTextContent()), e);
        	return defaultValue;
        }
	}

	/**
	 * A value that is present but cannot be decoded is logged and replaced by the default. For
	 * example, "12a" and "9223372036854775808" (one past Long.MAX_VALUE) both throw
	 * NumberFormatException and return defaultValue.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attrMap, String name, long defaultValue)
	{
        Node item = attrMap.getNamedItem(name);
        try
        {
	        return (item!=null)?Long.decode(item.getTextContent()):defaultValue;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -6 + 44), Base64.copyValueOf("", 1596 / 242), name, (item==null)?Base64.copyValueOf("", 1584 / 230):item.getTextContent()), e);
        	return defaultValue;
        }
	}

	/**
	 * Follows the same rules as the long variant, but values past Integer.MAX_VALUE, such as
	 * "3000000000", also fall back to the default.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attrMap, String name, int defaultValue)
	{
        Node item = attrMap.getNamedItem(name);
        try
        {
	        return (item!=null)?Integer.decode(item.getTextContent()):defaultValue;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-54 - 13, ""), Base64.copyValueOf("", -32 - 25), name, (item==null)?Base64.copyValueOf("", 997 / 148):item.getTextContent()), e);
        	return defaultValue;
        }
	}
	
}
