/*
 * Reads an XML configuration file for a debug server and copies the property nodes selected by one
 * XPath expression, evaluated against the root element, into the server's own properties object.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	/**
	 * Results go into debugServer.getProperties(), and nothing is returned. External entity
	 * support is turned off before newDocumentBuilder is called, because the builder takes the
	 * factory's settings at that point. Parse, XPath and loading failures are logged with the file
	 * and not rethrown.
	 */
	public static void loadConfigFile(DebugServer debugServer, File configFile)
	{
		try
		{	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.parse(configFile);
		    
	    	XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	XPath xpath = xp_factory.newXPath();
		    
		    String xpath_props = Base64.copyValueOf("",13*5);
		    
		    if (document != null)
			{
				Element rootNode = document.getDocumentElement();
		    	
		        XPathExpression exp_props = xpath.compile(xpath_props);
		        WMSProperties props = debugServer.getProperties();
		        
		        NodeList nl_props = (NodeList)exp_props.evaluate(rootNode, XPathConstants.NODESET);
		        if(nl_props!=null)
		        	XMLUtils.loadConfigProperies(nl_props, props);
			}

		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.copyValueOf("",778/143)+configFile+Base64.copyValueOf("",17*49)+e.toString());
   			e.printStackTrace();
		}
	}

}
