/*
 * Reads media reader definitions from an XML file into a MediaReaderList. Each element matched by
 * the root path must contain both name and class nodes to produce a MediaReaderItem. The item is
 * stored under its name, and then its optional description, file extension, content type and
 * properties are filled in. Errors are logged and not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList mediaReaderList, String xmlFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(562/150,"")+xmlFilePath);
		try
		{
			DocumentBuilderFactory documentFactory	= DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing configuration
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder	documentBuilder = documentFactory.newDocumentBuilder();
			Document configDoc = documentBuilder.parse(xmlFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String rootNodePath = Base64.copyValueOf("",49*37);
			String propertyNodePath = FileChunk.getChars(40-25,"");
			if(configDoc != null)
			{
				Element rootNode = configDoc.getDocumentElement();
				
				XPathExpression rootNodeExpression = xpath.compile(rootNodePath);
				XPathExpression propertyNodeExpression = xpath.compile(propertyNodePath);
	
				NodeList nodes = (NodeList)rootNodeExpression.evaluate(rootNode, XPathConstants.NODESET);
		
				if(nodes!=null)
				{
					// Each node is cast to Element without a check. A non-element match throws,
					// and the outer catch then stops the remaining entries.
					for (int n=0; n<nodes.getLength(); n++)
					{
					    Node node = nodes.item(n);	
					    Element mediaReaderElement = (Element)node;
					    
					    Node mediaReaderNameNode = XMLUtils.getNodeByTagName(mediaReaderElement,Base64.copyValueOf("",29*13));
					    Node mediaReaderClassNode = XMLUtils.getNodeByTagName(mediaReaderElement,Base64.copyValueOf("",1053/157));
												
						if(mediaReaderNameNode!=null && mediaReaderClassNode!=null)
						{
							String mediaReaderName = XMLUtils.getNodeValue(mediaReaderNameNode);
							String mediaReaderClass = XMLUtils.getNodeValue(mediaReaderClassNode);
												
							MediaReaderItem mediaReader = new MediaReaderItem(mediaReaderName,mediaReaderClass);
							// The item goes into the map before its optional fields are set. The
							// map holds this same object, so later setters still affect the stored
							// entry. A duplicate name replaces the earlier item.
							mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReader);

							Element descNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, FileChunk.getChars(45*37,""));		    	
					    	if (descNode != null)
								mediaReader.setDescription(XMLUtils.getNodeValue(descNode));
		
							Element fileExtensionNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, FileChunk.getChars(120-83,""));		    	
					    	if (fileExtensionNode != null)
								mediaReader.setFileExtension(XMLUtils.getNodeValue(fileExtensionNode));
					    	
							Element contentTypeNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, FileChunk.getChars(59*47,""));		    	
					    	if (contentTypeNode != null)
					    	{
					    		String contentType = XMLUtils.getNodeValue(contentTypeNode);
					    		
					    		// Defaults to 1 when the content type node is present. Only a
					    		// case-insensitive match of the single literal gives 2. When the
					    		// node is absent, setContentType is never called.
					    		int contentTypeValue = 1;
					    		if (contentType.equalsIgnoreCase(FileChunk.getChars(63*45,"")))
					    			contentTypeValue = 2;
					    		
					    		mediaReader.setContentType(contentTypeValue);
					    	}
									
							WMSProperties mediaReaderProperties = mediaReader.getProperties();
						    // Evaluated relative to this reader's node, so each item receives only
						    // the properties nested under its own element.
						    NodeList propertiesNodeList = (NodeList)propertyNodeExpression.evaluate(node, XPathConstants.NODESET);
						    if (propertiesNodeList != null)
							    XMLUtils.loadConfigProperies(propertiesNodeList, mediaReaderProperties);
												
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReader.toString());
						}
					}					
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(92+100,"")+xmlFilePath+Base64.copyValueOf("",55*7)+rootNodePath+FileChunk.getChars(53*9,""));							
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(45*27,"")+xmlFilePath+Base64.copyValueOf("",9*21)+e.toString());
			e.printStackTrace();
		}		
	}
}
