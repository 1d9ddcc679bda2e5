/*
 * Reads server settings from an XML configuration file into an IServer. loadConfigFile parses the
 * file and sets the pool sizes, command interface host and port, user agents, admin interfaces and
 * properties. It then hands matching elements to loadJMXRemoteConfiguration, loadServerListener
 * and loadVHostListener, and finally configures the UDP port manager. The listener loaders create
 * a class named in the XML by reflection and register the instance with the server or with
 * VHostSingleton. Each method catches and logs its own exceptions, so a bad listener entry does
 * not stop the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utils for server configuration
 */
public class ServerUtils
{
	
	/**
	 * Finds a child element, loads the class named by its trimmed text, and creates it through its
	 * no-argument constructor. The instance is added to the server as an IServerNotify, and a
	 * class that does not implement that interface fails the cast and is logged as an error.
	 */
	public static void loadServerListener(IServer server, Element rootNode)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(51*59,""));
			if(node != null)
			{
				String cls = XMLUtils.getNodeValue(node).trim();
				
				try
				{
					Class<?> listenerClass = Class.forName(cls);
					if(listenerClass != null)
					{
						IServerNotify serverNotify = (IServerNotify)listenerClass.newInstance();
						if(serverNotify != null)
						{
			    			server.addServerListener(serverNotify);
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.getChars(-19- -34,"")+cls+Base64.copyValueOf("",13*11));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.copyValueOf("",33*31)+cls+Base64.copyValueOf("",41*31));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",-37+91)+cls+Base64.copyValueOf("",47*35)+e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",-7-47));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",25*25)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same reflection steps as loadServerListener, but the instance must implement
	 * IVHostNotify and is registered through VHostSingleton rather than on a particular server.
	 */
	public static void loadVHostListener(Element rootNode)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(rootNode, Base64.copyValueOf("",-26-8));
			if(node != null)
			{
				String cls = XMLUtils.getNodeValue(node).trim();
				
				try
				{
					Class<?> listenerClass = Class.forName(cls);
					if(listenerClass != null)
					{
						IVHostNotify vhostNotify = (IVHostNotify)listenerClass.newInstance();
						if(vhostNotify != null)
							VHostSingleton.addVHostListener(vhostNotify);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",189/36)+cls+Base64.copyValueOf("",25+35));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(303/71,"")+cls+FileChunk.getChars(31*33,""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",13*19)+cls+Base64.copyValueOf("",30+114)+e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(45*17,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",26- -13)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies each JMX remote setting present under rootNode into jmxRemoteConfig, and an absent
	 * element leaves its existing value untouched.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element rootNode)
	{
		try
		{
    		Node tmpnode=XMLUtils.getNodeByTagName(rootNode, Base64.copyValueOf("",978/154));
    		Node ipNode=XMLUtils.getNodeByTagName(rootNode,FileChunk.getChars(19*37,""));
    		Node cpNode=XMLUtils.getNodeByTagName(rootNode, Base64.copyValueOf("",55*63));
    		Node rpNode=XMLUtils.getNodeByTagName(rootNode, Base64.copyValueOf("",31*57));
    		Node hNode=XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(41*53,""));
    		Node aNode=XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(39*25,""));
    		Node passwordNode=XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(66-7,""));
    		Node accessNode=XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(119-47,""));
    		Node sNode=XMLUtils.getNodeByTagName(rootNode, Base64.copyValueOf("",4+78));
    		
    		if(tmpnode!=null)
    			jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(tmpnode).toLowerCase().contains(FileChunk.getChars(191/40,"")));
    		if(sNode!=null)
    			jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sNode).toLowerCase().contains(FileChunk.getChars(1006/201,"")));
    		if(aNode!=null)
    			jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(aNode).toLowerCase().contains(Base64.copyValueOf("",736/150)));
    		if(cpNode!=null)
    		{
	    		String tmpval = XMLUtils.getNodeValue(cpNode);
	    		// The current port is the fallback: unparsable text such as a blank value is
	    		// logged and the old port is written back unchanged.
	    		int tmp = jmxRemoteConfig.getRmiConnectionPort();
	    		try{tmp = Integer.parseInt(tmpval);}catch(Exception e){WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(182/40,"")+tmpval);}
	    		jmxRemoteConfig.setRmiConnectionPort(tmp);
    		}
    		if(rpNode!=null)
    		{
	    		String tmpval = XMLUtils.getNodeValue(rpNode);
	    		int tmp = jmxRemoteConfig.getRmiRegistryPort();
	    		try{tmp = Integer.parseInt(tmpval);}catch(Exception e){WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(33+21,"")+tmpval);}
	    		jmxRemoteConfig.setRmiRegistryPort(tmp);
    		}
    		// Environment variables in file paths are expanded by SystemUtils before being stored.
    		if(passwordNode!=null)
    			jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordNode)));
    		if(accessNode!=null)
    			jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessNode)));
    		if(ipNode!=null)
    		{
    			String tmpval=XMLUtils.getNodeValue(ipNode);
    			if(tmpval != null)
    				tmpval=SystemUtils.expandEnvironmentVariables(tmpval);
    			jmxRemoteConfig.setIpAddress(tmpval);
    		}
    		if(hNode!=null)
    		{
    			String tmpval=XMLUtils.getNodeValue(hNode);
    			if(tmpval != null)
    			{
    				tmpval=SystemUtils.expandEnvironmentVariables(tmpval);
    				// An empty host name after expansion is ignored, so any previously set name is
    				// kept.
    				if(tmpval.length()>0)
    					jmxRemoteConfig.setRmiServerHostName(tmpval);
    			}
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",-11-53)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills server settings from the XML file at path, and a parse or I/O failure is only logged,
	 * never thrown to the caller.
	 */
	public static void loadConfigFile(IServer server, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("",1409/241)+path);
    	try
    	{
	    	DocumentBuilderFactory xmlDocFactory = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities while parsing the configuration
	    	xmlDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xmlDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	xmlDocFactory.setExpandEntityReferences(false);
	    	DocumentBuilder xmlDocBuilder = xmlDocFactory.newDocumentBuilder(); 
	    	// parse(String) treats path as a URI string.
	    	Document xmlDoc = xmlDocBuilder.parse(path);
	    	XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    	
	    	if(xmlDoc != null)
	    	{
	            Element root = xmlDoc.getDocumentElement();
	        	
				// When the combined pool property exists, its value is split evenly: 10 gives 5
				// handler and 5 transport threads, while 7 gives 3 each because of integer
				// division. 0 is passed as the fallback value.
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.copyValueOf("",12-9), root))
				{
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(21+125,""), root, 0);
					server.setCoreHandlerPoolSize(coreThreadPoolSize/2);
					server.setCoreTransportPoolSize(coreThreadPoolSize/2);
				}
				else
				{
					// Otherwise each pool size is read separately, with the server's current size
					// passed as the fallback.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",21*9), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(628/95,""), root, server.getCoreHandlerPoolSize()));
				}
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.getChars(51*3,"")));

				Node jmxRemote = (Node)xpath.compile(FileChunk.getChars(5- -55,"")).evaluate(root, XPathConstants.NODE);
				// The cast requires the IServer to be a Server; any other implementation throws
				// ClassCastException, which the outer catch logs, and every later step is skipped.
				if(jmxRemote != null)
	            	loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element) jmxRemote);

				String rawUserAgents = XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(-32-55,""), root, null);
				if(rawUserAgents != null)
					server.setUserAgents(rawUserAgents.split(Base64.copyValueOf("",19- -14)));
				
		    	String adminInterfaceStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1193/196,""), root, null);
		    	if(adminInterfaceStr != null)
		    	{
			    	String[] aStr = adminInterfaceStr.split(Base64.copyValueOf("",23*49));
			    	
			    	List<String> adminInterfaces = server.getAdminInterfaceObjectList();
			    	// The list is cleared and rebuilt only when the property is present, so an
			    	// absent property keeps existing entries. Each piece is trimmed and
			    	// lower-cased, so " Foo " becomes "foo", and pieces of only spaces are
			    	// dropped.
			    	adminInterfaces.clear();
			    	
			    	for(int i=0;i<aStr.length;i++)
			    	{
			    		String iface = aStr[i].trim().toLowerCase();
			    		if(iface.length()>0)
			    			adminInterfaces.add(iface);
			    	}
		    	}
		    	
	    		// Properties are merged into the server's existing property object.
	    		XMLUtils.loadConfigProperies(root, Base64.copyValueOf("",207/48), server.getProperties());
	            NodeList nroot = (NodeList) xpath.compile(Base64.copyValueOf("",57*23)).evaluate(root, XPathConstants.NODESET);
	            if(nroot != null)
	            {
		        	// Each matching node is cast to Element and given to loadServerListener, so
		        	// one listener is created per element, in document order.
		        	for(int i = 0; i < nroot.getLength(); i++)
		        	{
		            	Element n = (Element)nroot.item(i);
		            	loadServerListener(server, n);
		        	}
	            }
	            
	            NodeList vroot = (NodeList) xpath.compile(Base64.copyValueOf("",-66-(-61))).evaluate(root, XPathConstants.NODESET);
	            if(vroot != null)
	            {
		        	for(int i = 0; i < vroot.getLength(); i++)
		        	{
		            	Element n = (Element)vroot.item(i);
		            	// Each element yields its own vhost listener, registered in document
		            	// order.
		            	loadVHostListener(n);
		        	}
	            }
	            
	            UDPPortManager udpPortManager = server.getUDPPortManager();
	            // The starting port and sharing flag keep their current values as fallbacks.
	            udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(909/222,""), root, udpPortManager.getDatagramStartingPort()));
	            udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("",-27- -13), root, udpPortManager.isDatagramPortSharing()));
	    	}
    	}
    	catch(Exception e)
    	{
    		// Any failure here stops the remaining steps and leaves the settings applied so far in
    		// place.
    		WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",-54-26)+path+FileChunk.getChars(53+32,"")+e.toString());
        	e.printStackTrace();
    	}
	}
}
