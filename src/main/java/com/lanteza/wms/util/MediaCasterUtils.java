/*
 * Resolves stream names through alias files kept in the application's stream storage folder, and
 * loads media caster definitions from an XML configuration file into a virtual host. The three
 * alias handlers follow the same steps and differ only in the suffix they test and in their log
 * text. Each one first checks that the resolved path stays inside the storage folder, then reads
 * the file. On the configuration side, loadConfigFile parses the document, updates the host's
 * media caster settings, then calls loadMediaCasterList, which builds each entry with
 * loadMediaCaster and stores it by name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	
	public static final String REPEATALIASEXTENSION = "";

	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
	 * A null storage path is treated as an empty path, which resolves to the working directory.
	 * Throws IOException if either path cannot be canonicalized.
	 */
	private static boolean isInStorageFolder(String storagePath, File file) throws IOException
	{
		String basePath = new File(storagePath == null ? "" : storagePath).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps sibling folders from matching. With base "/data/content",
		// a file at "/data/content2/x" fails because it does not start with "/data/content/",
		// while "/data/content/x" passes.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
    /**
     * Returns destStreamName unchanged unless it ends with the play alias suffix and names an
     * existing file in storage whose contents yield a mapped line. Read or I/O errors are logged
     * rather than thrown, and the name held at that point is returned.
     */
    public static String handlePlayAliasFile(IApplicationInstance appInstance, String destStreamName)
    {
		String newDestStreamName = destStreamName;
		
    	BufferedReader br = null;
		try
		{
	    	// Lowercasing the name makes the suffix test case-insensitive for the stream name.
	    	if (destStreamName.toLowerCase().endsWith(FileChunk.getChars(666 / 198, "")))
			{
				String srcStreamPathName = appInstance.getStreamStoragePath()+""+destStreamName;
				// A name that resolves outside the storage folder is returned as given and its
				// file is never opened.
				if (!isInStorageFolder(appInstance.getStreamStoragePath(), new File(srcStreamPathName)))
					return newDestStreamName;
				
	    		File mapFile = new File(srcStreamPathName);
	    		if (mapFile.exists())
	    		{
	    			br = new BufferedReader(new FileReader(mapFile));
	    			
	    			boolean isMapped=false;
	    			
		    		// Only the first trimmed, non-empty line that passes the skip test replaces
		    		// the name; the loop stops there. If no line qualifies, isMapped stays false
		    		// and a warning is logged.
		    		for(String line; (line = br.readLine()) != null;)
		    		{
		    			line=line.trim();
		    			if (line.startsWith("") || line.length() == 0)
		    				continue;
		    			
		    			newDestStreamName = line;
		    			isMapped=true;
		    			break;
		    		}
					
	    			br.close();
	    			// Clearing the reference after a normal close stops the cleanup block below
	    			// from closing the reader a second time.
	    			br = null;
	    			
					if (!isMapped)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("",61*55)+destStreamName+Base64.copyValueOf("",35+96)+srcStreamPathName);
					}	    			
	    		}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("",121-120)+destStreamName+Base64.copyValueOf("",21*37) + e.toString());
		}

		// Only reached with a live reader when an exception interrupted the read, so the file
		// handle is still released on that path.
		if (br != null)
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("",-26-56)+destStreamName+Base64.copyValueOf("",20+115) + e.toString());		
			}
			br = null;
		}
    	
    	return newDestStreamName;
    }

    /**
     * Same steps as handlePlayAliasFile, but tests the stream alias suffix.
     */
    public static String handleStreamAliasFile(IApplicationInstance appInstance, String destStreamName)
    {
		String newDestStreamName = destStreamName;
		
    	BufferedReader br = null;
		try
		{
	    	if (destStreamName.toLowerCase().endsWith(FileChunk.getChars(100 - 17, "")))
			{
				String srcStreamPathName = appInstance.getStreamStoragePath()+""+destStreamName;
				if (!isInStorageFolder(appInstance.getStreamStoragePath(), new File(srcStreamPathName)))
					return newDestStreamName;
				
	    		File mapFile = new File(srcStreamPathName);
	    		if (mapFile.exists())
	    		{
	    			br = new BufferedReader(new FileReader(mapFile));
	    			
	    			boolean isMapped=false;
	    			
		    		for(String line; (line = br.readLine()) != null;)
		    		{
		    			line=line.trim();
		    			if (line.startsWith("") || line.length() == 0)
		    				continue;
		    			
		    			
		    			newDestStreamName = line;
		    			isMapped=true;
		    			break;
		    		}
					
	    			br.close();
	    			br = null;
	    			
					if (!isMapped)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("",16-56)+destStreamName+Base64.copyValueOf("",1118/194)+srcStreamPathName);
					}	    			
	    		}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(21*37,"")+destStreamName+Base64.copyValueOf("",-48-13) + e.toString());
		}

		if (br != null)
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(55*59,"")+destStreamName+Base64.copyValueOf("",206/55) + e.toString());		
			}
			br = null;
		}
    	
    	return newDestStreamName;
    }

    /**
     * Same steps as handlePlayAliasFile, but tests the repeat alias suffix.
     */
    public static String handleRepeatAliasFile(IApplicationInstance appInstance, String destStreamName)
    {
		String newDestStreamName = destStreamName;
		
    	BufferedReader br = null;
		try
		{
	    	if (destStreamName.toLowerCase().endsWith(FileChunk.getChars(27 - -51, "")))
			{
				String srcStreamPathName = appInstance.getStreamStoragePath()+""+destStreamName;
				if (!isInStorageFolder(appInstance.getStreamStoragePath(), new File(srcStreamPathName)))
					return newDestStreamName;
				
	    		File mapFile = new File(srcStreamPathName);
	    		if (mapFile.exists())
	    		{
	    			br = new BufferedReader(new FileReader(mapFile));
	    			
	    			boolean isMapped=false;
	    			
		    		for(String line; (line = br.readLine()) != null;)
		    		{
		    			line=line.trim();
		    			if (line.startsWith("") || line.length() == 0)
		    				continue;
		    			
		    			
		    			newDestStreamName = line;
		    			isMapped=true;
		    			break;
		    		}
					
	    			br.close();
	    			br = null;
	    			
					if (!isMapped)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("",-1-42)+destStreamName+FileChunk.getChars(125-25,"")+srcStreamPathName);
					}	    			
	    		}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-36-31,"")+destStreamName+FileChunk.getChars(25*27,"") + e.toString());
		}

		if (br != null)
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(9+71,"")+destStreamName+FileChunk.getChars(215/65,"") + e.toString());		
			}
			br = null;
		}
    	
    	return newDestStreamName;
    }
    
    /**
     * Returns null when any of the name, stream name or URI nodes is missing, or when an exception
     * occurs before the item is built. An exception after construction, for example while
     * evaluating the properties expression, still returns the partly filled item.
     */
    public static MediaCasterItem loadMediaCaster(Element mediacasterNode)
    {
    	MediaCasterItem mediaCasterItem = null;
		
		try
		{
		    Element rootNode = mediacasterNode;
		    
		    Node mediaCasterNameNode = XMLUtils.getNodeByTagName(rootNode,FileChunk.getChars(1214/235,""));
		    Node mediaCasterStreamNameNode = XMLUtils.getNodeByTagName(rootNode,FileChunk.getChars(-54+76,""));
		    Node mediaCasterUriNode = XMLUtils.getNodeByTagName(rootNode,Base64.copyValueOf("",55*17));
		    Node mediaCasterConnectionTimeoutNode = XMLUtils.getNodeByTagName(rootNode,Base64.copyValueOf("",809/198));
		    Node mediaCasterKeepAliveTimeNode = XMLUtils.getNodeByTagName(rootNode,FileChunk.getChars(39*25,""));
		    
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Compiled before the required-node check, so a compile failure lands in the outer
			// catch and the method returns null.
			XPathExpression mediaCasterConfigExpression = xpath.compile(FileChunk.getChars(876/130,""));
		    
			if(mediaCasterNameNode!=null && mediaCasterStreamNameNode!=null && mediaCasterUriNode!=null)
			{
				String mediaCasterItemName = XMLUtils.getNodeValue(mediaCasterNameNode);
				String mediaCasterItemStreamName = XMLUtils.getNodeValue(mediaCasterStreamNameNode);
				String mediaCasterUri = XMLUtils.getNodeValue(mediaCasterUriNode);
				
				mediaCasterItem = new MediaCasterItem(mediaCasterItemName,mediaCasterItemStreamName,mediaCasterUri);
				
				if (mediaCasterConnectionTimeoutNode != null)
				{
					String connectionTimeoutValue = XMLUtils.getNodeValue(mediaCasterConnectionTimeoutNode);
					// A value that is not an integer is logged and the setter is skipped, so the
					// item keeps whatever timeout it already had. The keep-alive block below
					// behaves the same way.
					try
					{
						mediaCasterItem.setConnectionTimeout(Integer.parseInt(connectionTimeoutValue));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-32+36,"")+e.toString());					
					}
				}
				
				if (mediaCasterKeepAliveTimeNode != null)
				{
					String keepAliveTimeValue = XMLUtils.getNodeValue(mediaCasterKeepAliveTimeNode);
					try
					{
						mediaCasterItem.setKeepAliveTime(Integer.parseInt(keepAliveTimeValue));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(295/79,"")+e.toString());					
					}
				}
				
				Element descNode = (Element)XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(3+57,""));	
		    	if (descNode != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(descNode));
		    	
		    	WMSProperties mediaCasterItemProperties = mediaCasterItem.getProperties();
				
				NodeList configNodeList = (NodeList)mediaCasterConfigExpression.evaluate(rootNode, XPathConstants.NODESET);
			    if (configNodeList != null)
				    XMLUtils.loadConfigProperies(configNodeList, mediaCasterItemProperties);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(51*31,""));							
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(61*15,"")+e.toString());
			e.printStackTrace();
		}
		
		return mediaCasterItem;
    }
    
    
    /**
     * Each element selected by mediaCastersNodePath, evaluated relative to mediaCastersRootNode,
     * becomes an entry in the host's definitions map keyed by item name. A later entry with the
     * same name replaces an earlier one. Entries that loadMediaCaster returns as null are skipped.
     */
    public static void loadMediaCasterList(Element mediaCastersRootNode, String mediaCastersNodePath, IVHost vhost)
    {
    	MediaCasterItem mediaCasterItem = null;
    	
    	try
    	{
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression expr = xpath.compile(mediaCastersNodePath);
			NodeList mediaCastersNodes = (NodeList)expr.evaluate(mediaCastersRootNode, XPathConstants.NODESET);
	
			if(mediaCastersNodes!=null)
			{
				for (int n=0; n<mediaCastersNodes.getLength(); n++)
				{
					// A selected node that is not an Element throws here, and the outer catch then
					// abandons the remaining nodes.
					Element mediaCasterNode = (Element)mediaCastersNodes.item(n);
					
					mediaCasterItem = MediaCasterUtils.loadMediaCaster(mediaCasterNode);
					
					if (mediaCasterItem != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}					
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("",42-6)+e.toString());
			e.printStackTrace();
		}
    }
    	
    /**
     * Settings are applied in order: processor count, then the optional host-port block, then the
     * caster list. A failure part way through leaves earlier changes in place.
     */
    public static void loadConfigFile(IVHost vhost, String xmlFilePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(1027/223,"")+xmlFilePath);
		try
		{		
			DocumentBuilderFactory	documentFactory	= DocumentBuilderFactory.newInstance();		
			// external entities are not resolved while parsing configuration
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder 		documentBuilder = documentFactory.newDocumentBuilder();
			Document configDoc = documentBuilder.parse(xmlFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
		    	    
			if(configDoc != null)
			{
				Element rootNode = configDoc.getDocumentElement();
				
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// The current processor count is passed as the fallback, so the setting is left as
				// it was when the property is absent.
				int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",27*47), rootNode, mediaCasterSettings.getMediaCasterProcessorCount());
				mediaCasterSettings.setMediaCasterProcessorCount(mediaCasterProcessorCount);

				XPathExpression hostPortsExpr = xpath.compile(Base64.copyValueOf("",-26-38));	
				Node hostPortsNode = (Node)hostPortsExpr.evaluate(rootNode, XPathConstants.NODE);
				if(hostPortsNode!=null)
				{
					VHostUtils.loadHostPortConfig((Element)hostPortsNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}
				
				loadMediaCasterList(rootNode, Base64.copyValueOf("",-4 - -51), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("",21*51)+xmlFilePath+FileChunk.getChars(7+125,"")+e.toString());
			e.printStackTrace();
		}				
   	}
}
