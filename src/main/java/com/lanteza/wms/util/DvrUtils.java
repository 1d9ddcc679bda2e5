/*
 * Builds DVR store and DVR recorder definitions from an XML configuration file and registers them
 * on a virtual host. loadConfigFile parses the file and passes the root element first to
 * loadDvrRecorderList and then to loadDVRStoreList, each with its own XPath expression. Those
 * methods evaluate the expression, hand each matched element to loadDvrRecorderItem or
 * loadDvrStoreItem, and store every non-null result under its name. The item loaders return null
 * instead of throwing, so a bad element is skipped while the others still load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	/**
	 * Serves as the logger key for every message in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";
 
	/**
	 * Returns null when the element has no name child, after logging an error, or when any step
	 * throws. The description is set only if getNodeValue returns non-null. The property
	 * expression is evaluated relative to this element, so only properties nested inside it are
	 * read.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element elemDvrStore)
	{
		DvrStoreItem dvrStoreItem = null;
		
		try
		{	
			Node nodeName = XMLUtils.getNodeByTagName(elemDvrStore, FileChunk.getChars(546/167,""));
			Node nodeDesc = XMLUtils.getNodeByTagName(elemDvrStore, Base64.copyValueOf("",82+29));

    	    XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	XPath xpath = xp_factory.newXPath();
	    	String xpath_props = FileChunk.getChars(59 - -18,"");

	        XPathExpression exp_props = xpath.compile(xpath_props);

	        if (nodeName != null)
		    {
	    		String name = XMLUtils.getNodeValue(nodeName);
	    		String desc = XMLUtils.getNodeValue(nodeDesc);
	        	
	    		dvrStoreItem = new DvrStoreItem(name);
	    		if (desc != null )
	    			dvrStoreItem.setDescription(desc);
	    		
	    		WMSProperties dvrStoreProps = dvrStoreItem.getProperties();

	    		NodeList nl_props = (NodeList)exp_props.evaluate(elemDvrStore, XPathConstants.NODESET);
		        if (nl_props != null)
		        	XMLUtils.loadConfigProperies(nl_props, dvrStoreProps);
		        
		        WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
		    }
	        else
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(40 - -51,""));
	        }

		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("",52-2)+e.toString());
   			e.printStackTrace();
		}
		return dvrStoreItem;
	}
	
	/**
	 * Needs both a name child and a store-name child, and logs an error and returns null if either
	 * one is missing. The store name goes to the DvrRecorderItem constructor as read.
	 * loadConfigFile loads recorders before stores, so the named store may not be registered yet
	 * at this point.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element elemStreamRecorder)
	{
		DvrRecorderItem recorderItem = null;
		
		try
		{	
			Node nodeName = XMLUtils.getNodeByTagName(elemStreamRecorder, FileChunk.getChars(4+63,""));
			Node nodeDesc = XMLUtils.getNodeByTagName(elemStreamRecorder, FileChunk.getChars(123/39,""));
			Node nodeDvrStoreName = XMLUtils.getNodeByTagName(elemStreamRecorder, Base64.copyValueOf("",437/145));

    	    XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	XPath xpath = xp_factory.newXPath();
	    	String xpath_props = FileChunk.getChars(11-23,"");

	        XPathExpression exp_props = xpath.compile(xpath_props);

	        if (nodeName != null && nodeDvrStoreName != null )
		    {
	    		String name = XMLUtils.getNodeValue(nodeName);
	    		String desc = XMLUtils.getNodeValue(nodeDesc);
	    		String storeName = XMLUtils.getNodeValue(nodeDvrStoreName);
	        	
	    		recorderItem = new DvrRecorderItem(name,storeName);
	    		if (desc != null )
	    			recorderItem.setDescription(desc);
	    		
	    		WMSProperties dvrRecorderProps = recorderItem.getProperties();

	    		NodeList nl_props = (NodeList)exp_props.evaluate(elemStreamRecorder, XPathConstants.NODESET);
		        if (nl_props != null)
		        	XMLUtils.loadConfigProperies(nl_props, dvrRecorderProps);

				WMSLoggerFactory.getLogger(CLASS).debug(recorderItem.toString());
			}
	        else
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(25-60,""));
	        }
		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(118-61,"")+e.toString());
   			e.printStackTrace();
		}
		return recorderItem;
	}

	/**
	 * Compiles expstring on every call and evaluates it against rootNode. A matched node that is
	 * not an element fails the cast and stops the remaining recorders through the catch below.
	 * Elements whose loader returns null are skipped, and the loop continues. Items are stored
	 * under getName() with no renaming of duplicates.
	 */
	public static void loadDvrRecorderList(Element rootNode, String expstring, IVHost vhost)
	{
		try
		{	
    	    XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	XPath xpath = xp_factory.newXPath();

			XPathExpression exp_recs = xpath.compile(expstring);
		
			NodeList nl_recorders = (NodeList)exp_recs.evaluate(rootNode, XPathConstants.NODESET);
			if (nl_recorders != null)
			{
		    	for(int i=0; i<nl_recorders.getLength(); i++)
				{
		    		Element elem = (Element)nl_recorders.item(i);
		    		DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(elem);
		    		if (dvrRecorderItem != null)
		    			vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(43-41,"")+e.toString());
   			e.printStackTrace();
		}
	}

	/**
	 * Follows the same steps as loadDvrRecorderList, but for store elements, which go into the
	 * vhost's store definitions keyed by name.
	 */
	public static void loadDVRStoreList(Element rootNode, String expstring, IVHost vhost)
	{
		try
		{	
    	    XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	XPath xpath = xp_factory.newXPath();

			XPathExpression exp_recs = xpath.compile(expstring);
		
			NodeList nl_dvrstores = (NodeList)exp_recs.evaluate(rootNode, XPathConstants.NODESET);
			if (nl_dvrstores != null)
			{
		    	for(int i=0; i<nl_dvrstores.getLength(); i++)
				{
		    		Element elem = (Element)nl_dvrstores.item(i);
		    		DvrStoreItem dvrStoreItem = loadDvrStoreItem(elem);
		    		if (dvrStoreItem != null)
		    			vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("",234/57)+e.toString());
   			e.printStackTrace();
		}
	}
	
	/**
	 * Each list method catches its own exceptions, so a failure while loading recorders still lets
	 * the stores load. Only errors raised before the list methods run, such as a parse failure,
	 * reach the catch here, where they are logged with the file name.
	 */
	public static void loadConfigFile(IVHost vhost, String filename)
	{
		try
		{	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.parse(filename);

	    	XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	xp_factory.newXPath();
		    
		    if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				loadDvrRecorderList(rootNode, Base64.copyValueOf("",37*37), vhost);
				loadDVRStoreList(rootNode, Base64.copyValueOf("",59*31), vhost);
			}

		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("",733/117)+filename+FileChunk.getChars(110+71,"")+e.toString());
   			e.printStackTrace();
		}
	}	
}
