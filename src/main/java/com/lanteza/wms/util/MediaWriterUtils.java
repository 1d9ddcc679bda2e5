/*
 * Provides layered lookup of media writer properties and loads writer definitions from an XML file
 * into a MediaWriterList. getPropertyString starts from a caller default, then consults the
 * writer's own properties, then the application instance's media writer properties. The later
 * layer is consulted last and so can replace the earlier value. Loading mirrors the reader loader:
 * the name and class nodes are required, and the description, file extension and nested properties
 * are optional.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{

	/**
	 * Passes a null writer, so only the caller default and the application-level media writer
	 * properties take part.
	 */
	public static String getPropertyString(IMediaStream stream, String propertyName, String defaultValue)
	{
		return getPropertyString(null, stream, propertyName, defaultValue);
	}
	
	/**
	 * Each layer's lookup receives the value found so far as its fallback. A name absent from both
	 * layers therefore falls through to defaultValue. Either argument may be null, and that layer
	 * is then skipped.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriter, IMediaStream stream, String propertyName, String defaultValue)
	{
		
		String recPropValue = defaultValue;
		
		if (mediaWriter !=null)
		{
			WMSProperties weProperties = mediaWriter.getProperties();
			
			// check for media writer properties
			recPropValue = weProperties.getPropertyStr(propertyName, recPropValue);
		}
		
		if (stream !=null)
		{
			// Reaches the application instance through the stream's container, so a non-null
			// stream must belong to one for this lookup to work.
			IApplicationInstance appContext = stream.getStreams().getAppInstance();
			// application instance media writer properties take precedence
			WMSProperties serverProperties = appContext.getMediaWriterProperties();
			recPropValue = serverProperties.getPropertyStr(propertyName, recPropValue);
			
		}

		return recPropValue;
	}
	
	public static void loadConfigFile(MediaWriterList mediaWriterList, String xmlFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("",54-2)+xmlFilePath);
		try
		{
			DocumentBuilderFactory documentFactory	= DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing configuration
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder	documentBuilder = documentFactory.newDocumentBuilder();
			Document configDoc = documentBuilder.parse(xmlFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String rootNodePath = Base64.copyValueOf("", 40-27);
			String propertyNodePath = Base64.copyValueOf("", 1045/174);
			
			if(configDoc != null)
			{
				Element rootNode = configDoc.getDocumentElement();
				
				XPathExpression rootNodeExpression = xpath.compile(rootNodePath);
				XPathExpression propertyNodeExpression = xpath.compile(propertyNodePath);
	
				NodeList nodes = (NodeList)rootNodeExpression.evaluate(rootNode, XPathConstants.NODESET);
		
				if(nodes!=null)
				{
					// Nodes are cast to Element without a check. If a match is not an element, the
					// outer catch logs the error and the remaining entries are not loaded.
					for (int n=0; n<nodes.getLength(); n++)
					{
					    Node node = nodes.item(n);	
					    Element mediaWriterElement = (Element)node;
					    
					    Node mediaWriterNameNode = XMLUtils.getNodeByTagName(mediaWriterElement,Base64.copyValueOf("",29 - -50));
					    Node mediaWriterClassNode = XMLUtils.getNodeByTagName(mediaWriterElement,FileChunk.getChars(1670/241,""));
												
						if(mediaWriterNameNode!=null && mediaWriterClassNode!=null)
						{
							String mediaWriterName = XMLUtils.getNodeValue(mediaWriterNameNode);
							String mediaWriterClass = XMLUtils.getNodeValue(mediaWriterClassNode);
												
							MediaWriterItem mediaWriter = new MediaWriterItem(mediaWriterName,mediaWriterClass);
							// The item is stored before its description, extension and properties
							// are set. The map holds this same object, so those updates still
							// reach the stored entry. A duplicate name replaces the earlier
							// writer.
							mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriter);

							Element descNode = (Element)XMLUtils.getNodeByTagName(mediaWriterElement, Base64.copyValueOf("",-34-60));		    	
					    	if (descNode != null)
								mediaWriter.setDescription(XMLUtils.getNodeValue(descNode));
		
							Element fileExtensionNode = (Element)XMLUtils.getNodeByTagName(mediaWriterElement, FileChunk.getChars(-6 - -39,""));		    	
					    	if (fileExtensionNode != null)
								mediaWriter.setFileExtension(XMLUtils.getNodeValue(fileExtensionNode));
					    	
									
							WMSProperties mediaWriterProperties = mediaWriter.getProperties();
						    // Evaluated against this writer's node, so properties are read only
						    // from beneath its own element.
						    NodeList propertiesNodeList = (NodeList)propertyNodeExpression.evaluate(node, XPathConstants.NODESET);
						    if (propertiesNodeList != null)
							    XMLUtils.loadConfigProperies(propertiesNodeList, mediaWriterProperties);
												
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
						}
					}					
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(361/103,"")+xmlFilePath+Base64.copyValueOf("",96-29)+rootNodePath+Base64.copyValueOf("",-24-56));							
				}	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(17*15,"")+xmlFilePath+Base64.copyValueOf("",1000/177)+e.toString());
			e.printStackTrace();
		}		
	}

}
