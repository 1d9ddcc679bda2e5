/*
 * Builds a virtual host's runtime settings from XML. It parses configuration files with a parser
 * factory set not to fetch external entities or DTDs, then walks the virtual host element with
 * XPath and child-tag lookups to fill host ports, socket options, SSL settings, HTTP providers,
 * HTTP streamer adapters, UDP datagram options, pool sizes, timeouts and startup streams.
 * loadConfigFile is the main path: it calls loadHostPortList and the XPath overload of
 * loadHostPort, which call loadHostPortConfig, loadHostPortSSLConfig and loadHTTPProvider for each
 * port, and then it calls loadHTTPStreamerAdapters and loadDatagramConfig. Each public loader
 * catches its own exceptions and logs them instead of throwing. Element names and log text come
 * from Base64.copyValueOf and FileChunk.getChars calls.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only, with no fields, so nothing is shared between calls; each loader creates its
 * own XPath object from XMLUtils.newXPathFactory instead of reusing one.
 */
public class VHostUtils
{
	/**
	 * Resets the logging context held by the calling thread, but only when that thread is a
	 * VHostWorkerThread; on any other thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread thisThread = Thread.currentThread();
		// instanceof is already false for null, so the null test does not change the outcome; the
		// cast below re-reads the current thread, which is the same object.
		if (thisThread != null && thisThread instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.clear();
		}
	}
	
	// document builder factory that does not resolve external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// One try covers all three features, so if the parser rejects the first setFeature call,
		// the later two are never attempted and the factory keeps its own defaults for them.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(Exception e)
		{
			// parser does not support these features; keep its defaults
		}
		// Set outside the try, so XInclude processing is turned off even when the feature calls
		// above were rejected.
		factory.setXIncludeAware(false);
		return factory;
	}
	
	/**
	 * Builds one HTTP provider from its config element and attaches it to hostPort. It reads a
	 * class name from a child element, instantiates that class through its no-argument
	 * constructor, applies properties from a properties child, and for IHTTPProvider2 also sets
	 * request filters and an authentication method. It then registers the provider on the port and
	 * calls init. Any failure outside the property step is logged by the outer catch, and the port
	 * is left without this provider.
	 */
	public static void loadHTTPProvider(Element httpProviderConfig, IVHost vhost, HostPort hostPort)
	{		
		try
		{
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			// Tag name of the child that holds the provider class; it is passed to
			// getNodeByTagName as a plain tag name, not compiled as an XPath expression, whatever
			// the variable says.
			String xpathStr = Base64.copyValueOf("", 22 - 56);
			Node httpProviderBaseClassNode = XMLUtils.getNodeByTagName(httpProviderConfig, xpathStr);
			
			// A missing class-name child, a null value or a value that is blank after trimming all
			// skip the provider with no log entry.
			if (httpProviderBaseClassNode != null)
			{
				String httpProviderBaseClass = XMLUtils.getNodeValue(httpProviderBaseClassNode);
				if (httpProviderBaseClass != null)
				{
					httpProviderBaseClass = httpProviderBaseClass.trim();
					if (httpProviderBaseClass.length()>0)
					{
						// An unknown class name makes Class.forName throw ClassNotFoundException,
						// which the outer catch logs with the exception text.
						Class<?> httpProviderBase = Class.forName(httpProviderBaseClass);
						if (httpProviderBase != null)
						{
							// newInstance needs an accessible no-argument constructor. A class
							// that does not implement IHTTPProvider fails this cast with
							// ClassCastException, and the outer catch handles that too.
							IHTTPProvider httpProvider = (IHTTPProvider)httpProviderBase.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own try, so a bad properties block is
								// logged but the provider is still configured and registered
								// below, just without those properties.
								try
								{									
									String configPropsName=Base64.copyValueOf("", 1176 / 206);
									WMSProperties httpProviderProps = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderConfig, configPropsName,httpProviderProps);								
									httpProvider.setProperties(httpProviderProps);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(7 * 37, "")+e.toString());
									e.printStackTrace();
								}
								// Each getter result is passed as the default, so a missing
								// filters or authentication element keeps whatever the provider
								// already had instead of clearing it.
								if(httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1127 / 195, ""), httpProviderConfig, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(81 + 17, ""), httpProviderConfig, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								// The provider is registered before init is called. If init
								// throws, the outer catch logs it, but the provider is already
								// attached to the port.
								hostPort.addHttpProvider(httpProvider);
								if(httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("", 119 + 40)+httpProviderBaseClass+FileChunk.getChars(883 / 157, ""));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("", 11 * 5)+httpProviderBaseClass+FileChunk.getChars(35 * 19, ""));
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 629 / 176)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Copies optional UDP socket settings from child elements onto dgConfig. Each setting is
	 * handled on its own: a missing child leaves that field unchanged, and a value that fails to
	 * parse is logged with its raw text while the remaining settings are still applied. All
	 * lookups happen first, so the order of the children in the XML does not matter.
	 */
	public static void loadDatagramConfig(Element dgConfigElem,RTPUDPDatagramConfig dgConfig)
	{
		try
		{						
			Node reuseAddressSetNode = XMLUtils.getNodeByTagName(dgConfigElem,Base64.copyValueOf("", 536 / 83));
			Node multicastBindToAddressSetNode = XMLUtils.getNodeByTagName(dgConfigElem,FileChunk.getChars(15 * 49, ""));
			Node multicastInterfaceAddressSetNode = XMLUtils.getNodeByTagName(dgConfigElem,FileChunk.getChars(19 * 63, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(dgConfigElem,FileChunk.getChars(-40 - -9, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(dgConfigElem, Base64.copyValueOf("", 38 - -13));
			Node trafficClassNode = XMLUtils.getNodeByTagName(dgConfigElem, Base64.copyValueOf("", 115 - 104));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(dgConfigElem, FileChunk.getChars(13 - 25, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(dgConfigElem,Base64.copyValueOf("", 42 + 4));

            // Boolean.parseBoolean never throws. Any text other than true in any letter case, null
            // included, gives false, so an empty or misspelled value turns the option off rather
            // than being logged.
            if (reuseAddressSetNode != null)
            {
            	String reuseAddressSetStr = XMLUtils.getNodeValue(reuseAddressSetNode);
            	try
            	{
            		dgConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressSetStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 59 * 33)+reuseAddressSetStr+Base64.copyValueOf("", 22 - 26)+e.toString());
            	}
            }       
            // Same boolean rule as above: for example, yes or 1 in this element sets multicast
            // bind-to-address to false.
            if (multicastBindToAddressSetNode != null)
            {
            	String multicastBindToAddressSetStr = XMLUtils.getNodeValue(multicastBindToAddressSetNode);
            	try
            	{
            		dgConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressSetStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(37 * 19, "")+multicastBindToAddressSetStr+Base64.copyValueOf("", 27 * 49)+e.toString());
            	}
            }
            // This is the only string option here. It is trimmed and applied only when something
            // is left, so a blank element keeps the earlier interface address.
            if (multicastInterfaceAddressSetNode != null)
            {
            	String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressSetNode);
            	if (multicastInterfaceAddress != null)
            	{
            		multicastInterfaceAddress = multicastInterfaceAddress.trim();
            		if (multicastInterfaceAddress.length()>0)
            			dgConfig.setMulticastInterfaceAddress(multicastInterfaceAddress);
            	}
            }
            // Integer.parseInt accepts only an optional sign followed by digits. Any other text,
            // or null, throws NumberFormatException, which is logged here while the buffer size
            // keeps its previous value.
            if (receiveBufferSizeNode != null)
            {
            	String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
            	try
            	{
            		dgConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 68 + 69)+receiveBufferSizeStr+Base64.copyValueOf("", 23 * 23)+e.toString());
            	}
            }            
            // Same parse-and-log rule as the receive buffer. The two sizes are read separately, so
            // one bad value does not block the other.
            if (sendBufferSizeNode != null)
            {
            	String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
            	try
            	{
            		dgConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(39 - -46, "")+sendBufferSizeStr+Base64.copyValueOf("", -58 - 50)+e.toString());
            	}
            }            
            // The traffic class is parsed as a plain decimal int; a value such as 0x10 fails
            // parseInt and is logged instead of applied.
            if (trafficClassNode != null)
            {
            	String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
            	try
            	{
                    dgConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 287 / 65)+trafficClassStr+Base64.copyValueOf("", 1128 / 172)+e.toString());
            	}
            }
            // The multicast timeout uses the same integer rule; a negative number parses fine and
            // is passed to the setter as is.
            if (multicastTimeoutNode != null)
            {
            	String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
            	try
            	{
            		dgConfig.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 56 - 51)+multicastTimeoutStr+Base64.copyValueOf("", 453 / 72)+e.toString());
            	}
            }
            // The maximum datagram packet size uses the same integer rule. It is the last setting
            // read, so a failure here does not affect the ones above.
            if (datagramMaximumPacketSizeNode != null)
            {
            	String datagramMaximumPacketSizeStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
            	try
            	{
            		dgConfig.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSizeStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -7 - -23)+datagramMaximumPacketSizeStr+FileChunk.getChars(78 - 30, "")+e.toString());
            	}
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(20 - 25, "")+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Applies optional TCP socket options from child elements onto hpConfig, following the same
	 * pattern as loadDatagramConfig. Absent children leave fields untouched, unparseable numbers
	 * are logged and skipped, and boolean text other than true sets false. The vhost argument is
	 * not read here. loadHostPort calls this for each port's own config, and loadConfigFile calls
	 * it for the shared net-connection config.
	 */
	public static void loadHostPortConfig(Element hostPortElem,IVHost vhost,HostPortConfig hpConfig)
	{
		try
		{				
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(55 * 11, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(94 + 124, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.copyValueOf("", 112 - 11));
			Node keepAliveNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.copyValueOf("", 63 * 61));
			Node oobInlineNode = XMLUtils.getNodeByTagName(hostPortElem, FileChunk.getChars(37 * 21, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.copyValueOf("", 536 / 132));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(2 - -38, ""));
			Node reuseAddressSetNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.copyValueOf("", 49 * 21));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.copyValueOf("", 51 * 33));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(31 * 25, ""));
            // The acceptor backlog is parsed as an int, so text such as 100 applies while an empty
            // element is logged and leaves the previous backlog.
            if (acceptorBackLogNode != null)
            {
            	String acceptorBackLogStr = XMLUtils.getNodeValue(acceptorBackLogNode);
            	try
            	{
            		hpConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 19 - -43)+acceptorBackLogStr+FileChunk.getChars(-15 - -49, "")+e.toString());
            	}
            }
            // Boolean option: only true, in any case, enables address reuse; anything else
            // disables it without a log entry.
            if (reuseAddressSetNode != null)
            {
            	String reuseAddressSetStr = XMLUtils.getNodeValue(reuseAddressSetNode);
            	try
            	{
            		hpConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressSetStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 86 - 20)+reuseAddressSetStr+Base64.copyValueOf("", 60 + 30)+e.toString());
            	}
            }            
            // The receive buffer size follows the integer rule: a failed parse is logged with the
            // raw text and the previous size stays.
            if (receiveBufferSizeNode != null)
            {
            	String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
            	try
            	{
            		hpConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 28 - 16)+receiveBufferSizeStr+Base64.copyValueOf("", -26 - -34)+e.toString());
            	}
            }            
            // The send buffer size is handled separately from the receive buffer, so each can fail
            // or succeed on its own.
            if (sendBufferSizeNode != null)
            {
            	String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
            	try
            	{
            		hpConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 13 * 43)+sendBufferSizeStr+Base64.copyValueOf("", 59 * 41)+e.toString());
            	}
            }            
            // Traffic class as a decimal int; parse failures are logged and leave the earlier
            // value.
            if (trafficClassNode != null)
            {
            	String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
            	try
            	{
                    hpConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(20 + 45, "")+trafficClassStr+FileChunk.getChars(121 + 41, "")+e.toString());
            	}
            }
            // Keep-alive is boolean; a missing element keeps the existing setting, while an empty
            // one sets false.
            if (keepAliveNode != null)
            {
            	String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
            	try
            	{
            		hpConfig.setKeepAlive(Boolean.parseBoolean(keepAliveStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 17 * 43)+keepAliveStr+Base64.copyValueOf("", 61 * 59)+e.toString());
            	}
            }  
            // Out-of-band inline is boolean, with the same rule as keep-alive.
            if (oobInlineNode != null)
            {
            	String oobInlineStr = XMLUtils.getNodeValue(oobInlineNode);
            	try
            	{
            		hpConfig.setOobInline(Boolean.parseBoolean(oobInlineStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 27 * 23)+oobInlineStr+FileChunk.getChars(788 / 231, "")+e.toString());
            	}
            }              
            // The linger value is parsed as an int and passed unchanged to setSoLinger, negative
            // values included.
            if (soLingerNode != null)
            {
            	String soLingerSetStr = XMLUtils.getNodeValue(soLingerNode);
            	try
            	{
            		hpConfig.setSoLinger(Integer.parseInt(soLingerSetStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-20 - 60, "")+soLingerSetStr+FileChunk.getChars(3 * 63, "")+e.toString());
            	}
            }
            // TCP no-delay is boolean; only true enables it.
            if (tcpNoDelayNode != null)
            {
            	String tcpNoDelayStr = XMLUtils.getNodeValue(tcpNoDelayNode);
            	try
            	{
            		hpConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 21 * 41)+tcpNoDelayStr+Base64.copyValueOf("", 568 / 94)+e.toString());
            	}
            }
            // The connection timeout is parsed as an int and applied last; a failure here leaves
            // all earlier options applied.
            if (connectionTimeoutNode != null)
            {
            	String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
            	try
            	{
            		hpConfig.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(13 - -39, "")+connectionTimeoutStr+FileChunk.getChars(61 * 3, "")+e.toString());
            	}
            }
					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(33 * 25, "")+e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Builds an SSL config from the element, or returns null when the keystore path or keystore
	 * password child is missing; in that case the optional children are ignored. If an exception
	 * occurs after the object is created, the partly filled config is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element hostPortSSLConfigElem,IVHost vhost)
	{
		HostPortSSLConfig hostPortSLLConfig = null;
		
		try
		{				
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			
			Node keyStoreNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, Base64.copyValueOf("", 5 + 17));
			Node keyStorePasswordNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem,FileChunk.getChars(2 + 85, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, Base64.copyValueOf("", 244 / 47));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem,FileChunk.getChars(20 + 85, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem,FileChunk.getChars(-55 - -3, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem,FileChunk.getChars(800 / 131, ""));
			Node protocolsNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem,FileChunk.getChars(-45 + 98, ""));
            // Both keystore children are required before any object is made, so a config with a
            // path but no password yields null and loadHostPort then attaches no SSL config.
            if (keyStoreNode != null && keyStorePasswordNode != null)
            {
            	hostPortSLLConfig = new HostPortSSLConfig();
            	String keyStorePathStr = XMLUtils.getNodeValue(keyStoreNode);
            	String keyStorePasswordStr = XMLUtils.getNodeValue(keyStorePasswordNode);
            	hostPortSLLConfig.setKeyStorePath(keyStorePathStr);
            	hostPortSLLConfig.setKeyStorePass(keyStorePasswordStr);
            	// Keystore type, SSL protocol and algorithm are copied as their raw node values
            	// when present; they are not trimmed or checked here.
            	if (keyStoreTypeNode != null)
            	{
               		String keyStoreTypeStr = XMLUtils.getNodeValue(keyStoreTypeNode);
               		hostPortSLLConfig.setKeyStoreType(keyStoreTypeStr);
            	}
            	if (sslProtocolNode != null)
            	{
               		String sslProtocolTypeStr = XMLUtils.getNodeValue(sslProtocolNode);
               		hostPortSLLConfig.setSSLProtocol(sslProtocolTypeStr);
            	}
            	if (algorithmNode != null)
            	{
			        String algorithm = XMLUtils.getNodeValue(algorithmNode);
			        hostPortSLLConfig.setAlgorithm(algorithm);
            	}
            	// The list is split, each entry is trimmed and empty entries are dropped. The
            	// setter is called only if at least one entry is left, so an all-blank list keeps
            	// the default cipher suites.
            	if (cipherSuitesNode != null)
            	{
			        String cipherSuites = XMLUtils.getNodeValue(cipherSuitesNode);
			        if (cipherSuites.length()>0)
			        {
				        String[] splitCipherSuites = cipherSuites.split("");
				        
				        List<String> advancedAudios = new ArrayList<String>();
				        for(int i=0;i<splitCipherSuites.length;i++)
				        {
				        	String cipherSuite = splitCipherSuites[i].trim();
				        	if(cipherSuite.length() > 0)
				        		advancedAudios.add(cipherSuite);
				        }
				        if (advancedAudios.size()>0)
				        {
				        	String[] advancedAudioList = advancedAudios.toArray(new String[advancedAudios.size()]);
				        	hostPortSLLConfig.setCipherSuites(advancedAudioList);
				        }
			        }
            	}
            	// Protocols follow the same split, trim and filter steps as cipher suites, and
            	// setProtocols is skipped when nothing non-blank remains.
            	if (protocolsNode != null)
            	{
			        String protocols = XMLUtils.getNodeValue(protocolsNode);
			        if (protocols.length()>0)
			        {
				        String[] splitProtocols = protocols.split("");
				        
				        List<String> redundantPathList = new ArrayList<String>();
				        for(int i=0;i<splitProtocols.length;i++)
				        {
				        	String protocol = splitProtocols[i].trim();
				        	if(protocol.length() > 0)
				        		redundantPathList.add(protocol);
				        }
				        if (redundantPathList.size()>0)
				        {
				        	String[] protocolList = redundantPathList.toArray(new String[redundantPathList.size()]);
				        	hostPortSLLConfig.setProtocols(protocolList);
				        }
			        }
            	}
            }
					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(68 + 93, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPortSLLConfig;
	}
	
	/**
	 * Builds one HostPort from its element. It needs a port child plus a domain-name or IP-address
	 * child, and otherwise logs and returns null. It sets the address, adapter IDs, port, SSL
	 * factory class, optional SSL config, processor count, socket config and every HTTP provider
	 * listed under the element. An exception partway through, such as a non-numeric port, is
	 * logged and the partly built HostPort is returned.
	 */
	public static HostPort loadHostPort(Element hostPortElem,IVHost vhost,int portNumber)
	{
		HostPort hostPort = null;
		try
		{				
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			
			Node domainNameNode = XMLUtils.getNodeByTagName(hostPortElem, FileChunk.getChars(35 * 3, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(63 * 63, ""));
			Node portNode = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(-1 - 22, ""));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.copyValueOf("", 126 + 118));
			Node sslConfigElem = XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(991 / 191, ""));
			Node processorCountNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.copyValueOf("", 98 - 82));
			Node adapterIDListNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.copyValueOf("", 184 / 46));
            // The port child must exist even when portNumber overrides it, so an element without
            // one is rejected for every caller.
            if ((domainNameNode != null || ipAddressNode != null) && portNode != null)
            {
            	String domainName = XMLUtils.getNodeValue(domainNameNode);
            	String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
            	String portStr = XMLUtils.getNodeValue(portNode);
            	String sslFactoryClassName = XMLUtils.getNodeValue(sslFactoryNode);
            	String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
            	String adapterIDList = XMLUtils.getNodeValue(adapterIDListNode);
            	    	
            	hostPort = new HostPort();
            	// When both an IP address and a domain name are present, only the IP address is
            	// used; the domain name is read but never set in that case.
            	if (ipAddressNode != null)
            	{
            		// expand environment variables in the configured value
                	if (ipAddress != null)
                		ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
            		hostPort.setIpAddress(ipAddress);
            	}
            	else 
            	{
            		// expand environment variables in the configured value
                	if (domainName != null)
                		domainName = SystemUtils.expandEnvironmentVariables(domainName);            		
                	hostPort.setDomainName(domainName);
            	}
            	// Each adapter ID is trimmed and added only when non-empty, in list order.
            	if (adapterIDList != null)
            	{
            		adapterIDList = adapterIDList.replace("", "");
            		adapterIDList = adapterIDList.replace("", "");
            		String[] adapterIDs = adapterIDList.split(FileChunk.getChars(11 * 35, ""));
            		for(int i=0;i<adapterIDs.length;i++)
            		{
            			String adapterID = adapterIDs[i].trim();
            			if (adapterID.length() > 0)
            				hostPort.addHTTPStreamerAdapterID(adapterID);
            		}
            	}
            	// A caller-supplied portNumber of zero or more wins over the element. For example,
            	// 8080 from loadHostPortList is used as is, while -1 from the XPath overload makes
            	// the port child be parsed, and a bad port child throws to the outer catch.
            	if (portNumber>=0)
            		hostPort.setPort(portNumber);
            	else
            		hostPort.setPort(Integer.parseInt(portStr));
            	// The SSL factory class is set even when its child is absent, in which case the
            	// value passed is whatever getNodeValue gives for a null node.
            	hostPort.setSslFactoryClass(sslFactoryClassName);
            	if (sslConfigElem != null)
            	{
            		// Passes the same vhost on; a null result leaves the port with no SSL config
            		// rather than an empty one.
            		HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigElem, vhost);
            		if (sslConfig != null)
            			hostPort.setSSLConfig(sslConfig);
            	}
            	// The processor count is optional. An empty value is skipped, but non-numeric text
            	// throws out of the method and the remaining steps, HTTP providers included, are
            	// not run.
            	if (processorCountStr != null && processorCountStr.length()>0)
            		hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
            	        	
            	//HostPortConfig
            	Element hpConfigElem = (Element)XMLUtils.getNodeByTagName(hostPortElem,FileChunk.getChars(741 / 161, ""));
            	// The port's own config object is changed in place by loadHostPortConfig, so
            	// nothing needs to be set back on hostPort afterwards.
            	HostPortConfig hpConfig = hostPort.getConfiguation();
            	if (hpConfigElem != null && hpConfig != null)
            	{
            		loadHostPortConfig(hpConfigElem, vhost, hpConfig);
            	}
            	
            	// HTTPProviders
				NodeList httpProviderNodes = (NodeList) xpath.compile(Base64.copyValueOf("", 787 / 233)).evaluate(hostPortElem, XPathConstants.NODESET);
				if (httpProviderNodes != null)
				{
					for (int iCount=0; iCount<httpProviderNodes.getLength(); iCount++)
					{
						Element httpProviderElem = (Element) httpProviderNodes.item(iCount);
						loadHTTPProvider(httpProviderElem, vhost, hostPort);
					}
				}    	            	
            }
            else
            {
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1 - -5, ""));
            }
					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 22 + 33)+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Finds the first node matching xpathStr under vhostElem and builds one HostPort from it,
	 * taking the port number from its port child by passing -1. Returns null when nothing matches
	 * or when the lookup fails.
	 */
	public static HostPort loadHostPort(Element vhostElem,IVHost vhost,String xpathStr)
	{
		HostPort hostPort = null;
		try
		{
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			
			Node hostPortsElem = (Node) xpath.compile(xpathStr).evaluate(vhostElem, XPathConstants.NODE);
			if (hostPortsElem != null)
			{
				hostPort = loadHostPort((Element)hostPortsElem, null, -1);				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 504 / 131)+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Builds HostPorts for each element matching xpathStr and appends them to the vhost's
	 * host-port list. An element lists one or more ports in a ports child, and every valid entry
	 * produces a separate HostPort built from that same element, so the results differ only in
	 * port number. Entries that are blank, not numeric or negative are skipped without a log
	 * entry.
	 */
	public static void loadHostPortList(Element vhostElem,String xpathStr,IVHost vhost)
	{
		try
		{
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			
			NodeList hostPortsElems = (NodeList) xpath.compile(xpathStr).evaluate(vhostElem, XPathConstants.NODESET);
			if (hostPortsElems != null)
			{
				for(int iCount=0; iCount<hostPortsElems.getLength(); iCount++)
				{
					Element hostPortsElem = (Element)hostPortsElems.item(iCount);
					// An element without a ports child contributes nothing and is skipped.
					Node portsNode = XMLUtils.getNodeByTagName(hostPortsElem,Base64.copyValueOf("", 35 * 57));
					if (portsNode != null)
					{
						String portsList = XMLUtils.getNodeValue(portsNode);
						String[] portsArray = portsList.split("");
						for(int i=0;i<portsArray.length;i++)
						{
							int port = -1;
							String portStr = portsArray[i].trim();
							if (portStr.length() > 0)
							{
								try
								{
									// A failed parse resets the port to -1, which the check below
									// treats the same as a negative number, so the entry is
									// skipped.
									port = Integer.parseInt(portStr);
								}
								catch(Exception e)
								{
									port = -1;
								}
								if (port >= 0)
								{
									// The whole element is re-read for each port, so each HostPort
									// gets its own HTTP provider instances and its own SSL config
									// object.
									HostPort hostPort = loadHostPort(hostPortsElem, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 17 * 49)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file and returns the boolean property read from its root element, defaulting to
	 * false. A missing or malformed file is logged and also yields false, so callers cannot tell a
	 * missing file from a false flag.
	 */
	public static boolean doesApplicationExist(String configFileName)
	{
		boolean exists=false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(27 + 92, "")+configFileName);
		try
		{	
			Document xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(configFileName);
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			if (xmlDoc != null)
			{
				Element appElement = xmlDoc.getDocumentElement();
				exists = XMLUtils.getXMLPropertyBool(xpath,FileChunk.getChars(1227 / 193, ""), appElement, false);
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 790 / 209)+configFileName+FileChunk.getChars(51 - 21, "")+e.toString());
			e.printStackTrace();
		}		
		return exists;
	}
	
	/**
	 * Returns the node value of every node that matches an XPath under the file's root, in
	 * document order, as a raw List. A parse failure is logged and gives an empty list; a failure
	 * partway through returns the values collected so far.
	 */
	public static List getApplicationFolders(String configFileName)
	{
		List appList = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 15 + 32)+configFileName);
		try
		{	
			Document xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(configFileName);
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			if (xmlDoc != null)
			{
				Element vhostElem = xmlDoc.getDocumentElement();
				NodeList appElemList = (NodeList) xpath.compile(Base64.copyValueOf("", -5 - -42)).evaluate(vhostElem, XPathConstants.NODESET);
				if (appElemList != null)
				{
					for (int iCount=0; iCount<appElemList.getLength(); iCount++)
						appList.add(XMLUtils.getNodeValue(appElemList.item(iCount)));
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(37 - -13, "")+configFileName+Base64.copyValueOf("", 56 + 51)+e.toString());
			e.printStackTrace();
		}		
		return appList;
	}
	
	/**
	 * Creates one HTTP streamer adapter from its element. The element must have an ID child and a
	 * class-key child. The key is looked up in the vhost's HTTP streamer list, and the base class
	 * of the matching item is instantiated. The adapter gets its ID, item, vhost and two property
	 * sets. Returns null, with a log entry, when a child is missing, the key is unknown or
	 * instantiation fails.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adapterElem,IVHost vhost)
	{
		IHTTPStreamerAdapter hsAdapter = null;
		try
		{				
			Node adapterIDNode = XMLUtils.getNodeByTagName(adapterElem,Base64.copyValueOf("", 29 + 47));
			Node advancedClassNode = XMLUtils.getNodeByTagName(adapterElem,Base64.copyValueOf("", 1578 / 241));
            if (adapterIDNode != null && advancedClassNode != null)
            {
            	String adapterID = XMLUtils.getNodeValue(adapterIDNode);
            	String advancedClass = XMLUtils.getNodeValue(advancedClassNode);
            	// The class child is a key into the vhost's registered streamer definitions, not a
            	// class name; the class actually loaded comes from the item's base class.
            	HTTPStreamerItem hsItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(advancedClass);
            	if (hsItem != null)
            	{
            		String hsBaseClass = hsItem.getBaseClass();
            		// The inner try keeps a bad base class local: it is logged with the class name
            		// and hsAdapter stays null, so the configuration step below is skipped.
            		try
            		{
            			Class<?> baseClass = Class.forName(hsBaseClass);
            			if (baseClass != null)
            			{
            				hsAdapter = (IHTTPStreamerAdapter)baseClass.newInstance();
            			}
            			else
            			{
            				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-34 - -30, "")+hsBaseClass);
            			}
            		}
            		catch(Exception e)
            		{
            			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(892 / 183, "")+hsBaseClass+Base64.copyValueOf("", 1346 / 218)+e.toString());
            		}
            		
            		if (hsAdapter != null)
            		{
            			String configPropsName=FileChunk.getChars(37 * 23, ""); 
            			WMSProperties adapterProps = new WMSProperties();
            			XMLUtils.loadConfigProperies(adapterElem, configPropsName,adapterProps);
            			
            			hsAdapter.setID(adapterID);
            			hsAdapter.setHTTPStreamerItem(hsItem);
            			hsAdapter.setVHost(vhost);
            			// The item's properties are passed first and the adapter element's own
            			// properties last, so any merge or override done by setProperties favours
            			// the element's values.
            			hsAdapter.setProperties(hsItem.getProperties());
            			hsAdapter.setProperties(adapterProps);
            		}
            	}
            	else
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(16 - 31, "")+advancedClass);
            	}
            }
            else
            {
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(76 + 6, ""));
            }
					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 35 - -22)+e.toString());
			e.printStackTrace();
		}
		
		return hsAdapter;
	}
	
	/**
	 * Loads every adapter element matching xpathStr and registers each successful one on the vhost
	 * under its ID, in document order; failed adapters are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostElem,String xpathStr, IVHost vhost)
	{
		try
		{					
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			NodeList hsAdapterList = (NodeList) xpath.compile(xpathStr).evaluate(vhostElem, XPathConstants.NODESET);
			if (hsAdapterList != null)
			{
				for(int iCount=0; iCount<hsAdapterList.getLength(); iCount++)
				{
					Element adapterElem = (Element)hsAdapterList.item(iCount);
					IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(adapterElem, vhost);
					if (adapter != null)
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 29 * 61)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a StartupStream from the application, type and stream children. All three must be
	 * present, or it logs and returns null. Values are stored exactly as getNodeValue returns
	 * them, without trimming.
	 */
	public static StartupStream loadStartupStream(Element startupElem,IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{				
			Node applicationNode = XMLUtils.getNodeByTagName(startupElem, Base64.copyValueOf("", 909 / 240));
			Node typeNode = XMLUtils.getNodeByTagName(startupElem, Base64.copyValueOf("", 73 - 56));
			Node streamNode = XMLUtils.getNodeByTagName(startupElem, Base64.copyValueOf("", 53 - -44));
            if (applicationNode != null && typeNode != null && streamNode != null)
            {
            	String applicationName = XMLUtils.getNodeValue(applicationNode);
            	String mediaCasterType = XMLUtils.getNodeValue(typeNode);
            	String streamName = XMLUtils.getNodeValue(streamNode);	            	
            	startupStream = new StartupStream();
            	startupStream.setApplicationName(applicationName);
            	startupStream.setMediaCasterType(mediaCasterType);
            	startupStream.setStreamName(streamName);
            }
            else
            {
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(7 - 45, ""));
            }				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 436 / 103)+e.toString());
			e.printStackTrace();
		}	
		return startupStream;
	}
	
	/**
	 * Parses the file and adds a startup stream to the vhost for each matching element that loads,
	 * in document order. A parse failure is logged and leaves the vhost's startup streams
	 * unchanged.
	 */
	public static void loadStartupStreams(IVHost vhost, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 111 + 3)+configFileName);

		try
		{	
			Document xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(configFileName);
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			if (xmlDoc != null)
			{
				Element vhostElem = xmlDoc.getDocumentElement();
				NodeList startupNodeList = (NodeList) xpath.compile(FileChunk.getChars(595 / 149, "")).evaluate(vhostElem, XPathConstants.NODESET);
				if (startupNodeList != null)
				{
						for(int iCount=0; iCount<startupNodeList.getLength(); iCount++)
						{
							Element startupElem = (Element)startupNodeList.item(iCount);
							StartupStream startupStream = loadStartupStream(startupElem, vhost);
							if (startupStream != null)
								vhost.addStartupStream(startupStream);
						}
				}
				
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(15 * 17, "")+configFileName+FileChunk.getChars(21 + 32, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Applies a vhost configuration file to vhost in a fixed order: properties, host-port list,
	 * admin port, HTTP streamer adapters, incoming and outgoing datagram options, net-connection
	 * settings and socket config, output-stream class, thread pool sizes, idle and timeout values,
	 * buffer limits, the startup-stream flag and UDP processor counts. One try covers all of it,
	 * so an exception at any step leaves every later setting at its prior value.
	 */
	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 45 + 70)+configFileName);
		try
		{	
			Document xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(configFileName);
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			if (xmlDoc != null)
			{
				Element vhostElem = xmlDoc.getDocumentElement();
				
				//WMSProperties
				WMSProperties vhostProperties = vhost.getProperties();
				String propertiesElemName=FileChunk.getChars(86 + 20, "");
				// Properties are loaded into the vhost's existing properties object, so they are
				// in place before any of the later steps run.
				XMLUtils.loadConfigProperies(vhostElem,propertiesElemName, vhostProperties);
				
				// HostPorts
				loadHostPortList(vhostElem, Base64.copyValueOf("", -35 - -31), vhost);
				// The admin interface port is set even when no element matches, so a file without
				// one leaves the admin port null.
				HostPort adminPort = loadHostPort(vhostElem, vhost,Base64.copyValueOf("", 59 * 37));
				vhost.setAdminInterfaceHostPort(adminPort);				
				
				// HTTPStreamers
				loadHTTPStreamerAdapters(vhostElem,FileChunk.getChars(-39 - 23, ""), vhost);
				
				// RTPContext
				vhost.getRTPContext();
				Node datagramConfigIncomeElem = null;
				Node datagramConfigOutgoingElem = null;
				
				// DatagramConfig-Incoming
				datagramConfigIncomeElem = (Node) xpath.compile(Base64.copyValueOf("", 67 + 33)).evaluate(vhostElem, XPathConstants.NODE);
				// The incoming and outgoing datagram options are loaded into the vhost's existing
				// config objects, and each is skipped when its element is absent.
				if (datagramConfigIncomeElem != null)
				{
					RTPUDPDatagramConfig dgConfigIngress = vhost.getRTPDatagramConfigIncoming();
					loadDatagramConfig((Element)datagramConfigIncomeElem, dgConfigIngress);
				}						
            
            	//DatagramConfig-Outgoing
				datagramConfigOutgoingElem = (Node) xpath.compile(Base64.copyValueOf("", 31 * 47)).evaluate(vhostElem, XPathConstants.NODE);
				if (datagramConfigOutgoingElem != null)
				{
					RTPUDPDatagramConfig dgConfig = vhost.getRTPDatagramConfigOutgoing();
					loadDatagramConfig((Element)datagramConfigOutgoingElem, dgConfig);
				}						
				
				String xpathStr;

				String connectionProcessorCountStr = Base64.copyValueOf("", 992 / 201);
                // The current vhost value is passed as the default, so a missing element keeps the
                // existing processor count; most settings below follow this pattern.
                vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath,connectionProcessorCountStr, vhostElem,vhost.getNetConnectionProcessorCount()));
                
                String idleFrequencyStr = FileChunk.getChars(51 - 27, "");
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,idleFrequencyStr, vhostElem,vhost.getNetConnectionIdleFrequency()));

				xpathStr = FileChunk.getChars(8 - -60, "");
				Node hostPortConfigElem = (Node)xpath.compile(xpathStr).evaluate(vhostElem, XPathConstants.NODE);
				// The net-connection socket options are written into the vhost's shared config
				// object in place.
				if (hostPortConfigElem != null)
				{
					loadHostPortConfig((Element)hostPortConfigElem, vhost, vhost.getNetConnectionHostPortConfig());
				}

				String byteArrayOutputStreamClassStr = FileChunk.getChars(631 / 116, "");
				String byteArrayOutputStreamClass = XMLUtils.getXMLPropertyStr(xpath,byteArrayOutputStreamClassStr, vhostElem);
				// The output-stream base class is set only when present. This step needs the vhost
				// to be a VHost, and a ClassCastException here would skip every later setting.
				if (byteArrayOutputStreamClass != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamClass);
				}
				
				String keepAliveTimeoutStr = FileChunk.getChars(583 / 164, "");
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath,keepAliveTimeoutStr, vhostElem,vhost.getKeepAliveTimeout()));
				
				int coreThreadPoolSize = 0;
				int transportPoolSize = 0;
				int handlerPoolSize = 0;								
				int fileIOPoolSize = 0;
				
				// When the combined core pool size exists, it is split evenly between the
				// transport and handler pools with integer division. For example, 9 gives 4 and 4,
				// and the remainder is dropped. The separate transport and handler values are then
				// ignored.
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.copyValueOf("", 220 / 44), vhostElem))
				{
					coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1 + 61), vhostElem, 0);
					transportPoolSize = coreThreadPoolSize / 2;
					handlerPoolSize = coreThreadPoolSize / 2;
				}
				else
				{
					// Without the combined size, each pool is read on its own, with the vhost's
					// current pool size as the default.
					transportPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(23 * 49, ""), vhostElem, vhost.getCoreTransportPoolSize());
					handlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-55 - -32, ""), vhostElem, vhost.getCoreHandlerPoolSize());
				}
				
				// The file IO pool size is read in both cases and does not depend on the core pool
				// split.
				fileIOPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(691 / 197, ""), vhostElem, vhost.getFileIOPoolSize());
				
				// All three pool sizes are set together after they are worked out, so an element
				// that is absent and not combined still writes back the current value.
				vhost.setCoreTransportPoolSize(transportPoolSize);
				vhost.setCoreHandlerPoolSize(handlerPoolSize);
				vhost.setFileIOPoolSize(fileIOPoolSize);
				
				// The idle check frequency, idle worker count and idle minimum wait time each
				// default to the vhost's current values.
				int idleCheckFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 414 / 120), vhostElem, vhost.getIdleCheckFrequency());
				vhost.setIdleCheckFrequency(idleCheckFrequency);
				
				int idleWorkerCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-9 - -14, ""), vhostElem, vhost.getIdleWorkerCount());
				vhost.setIdleWorkerCount(idleWorkerCount);
				int idleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(116 + 83, ""), vhostElem, vhost.getIdleMinimumWaitTime());
				vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);
				
				// The client timeout and client idle frequency are read separately, so either one
				// can be absent without affecting the other.
				int clientTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 319 / 61), vhostElem, vhost.getClientTimeout());
				vhost.setClientTimeout(clientTimeout);
				
				int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(55 + 104, ""), vhostElem, vhost.getClientIdleFrequency());
				vhost.setClientIdleFrequency(clientIdleFrequency);
				
				int rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(11 - 14, ""), vhostElem, vhost.getRTPIdleFrequency());
				vhost.setRTPIdleFrequency(rtpIdleFrequency);
				
				// The application timeout, ping timeout and validation frequency follow the same
				// default-to-current rule.
				int applicationTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 15 * 21), vhostElem, vhost.getApplicationTimeout());
				vhost.setApplicationTimeout(applicationTimeout);
				
				int pingTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 47 * 23), vhostElem, vhost.getPingTimeout());
				vhost.setPingTimeout(pingTimeout);
				
				int validationFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1195 / 253), vhostElem, vhost.getValidationFrequency());
				vhost.setValidationFrequency(validationFrequency);
				
				// The pending write and read byte limits are read as ints, so values beyond the
				// int range cannot be represented here.
				int maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", -65 - 27), vhostElem, vhost.getMaximumPendingWriteBytes());
				vhost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);				

				int maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 35 * 53), vhostElem, vhost.getMaximumPendingReadBytes());
				vhost.setMaximumPendingReadBytes(maximumPendingReadBytes);
				
				int maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1686 / 245, ""), vhostElem, vhost.getMaximumSetBufferTime());
				vhost.setMaximumSetBufferTime(maximumSetBufferTime);
				
				// The startup-stream flag defaults to the vhost's current value, which keeps it
				// unchanged when the element is absent.
				boolean startupStreams =XMLUtils.getXMLPropertyBool(xpath,FileChunk.getChars(-44 - 26, ""), vhostElem,vhost.isStartStarupStreams());
				vhost.setStartStarupStreams(startupStreams);
				
				// The four UDP processor counts are changed on the vhost's own transport manager,
				// each with its current count as the default.
				UDPTransportManager udpManager = vhost.getUDPTransportManager();
				udpManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 523 / 135), vhostElem, udpManager.getUnicastIncomingProcessorCount()));
				udpManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(2 - -41, ""), vhostElem, udpManager.getUnicastOutgoingProcessorCount()));
				udpManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 33 * 57), vhostElem, udpManager.getMulticastIncomingProcessorCount()));
				udpManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(562 / 121, ""), vhostElem, udpManager.getMulticastOutgoingProcessorCount()));
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(320 / 77, "")+configFileName+Base64.copyValueOf("", 5 * 57)+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fills mp3Tags from a config file. For each matching entry with both a tag child and a value
	 * child, it stores a two-key HashMap holding the tag and the value, keyed by the value text.
	 * The first entry for a given value wins, and later duplicates are skipped. Parse failures are
	 * logged and leave mp3Tags as it was before the failed step.
	 */
	@SuppressWarnings("unchecked")
	public static void loadMP3TagMap(Map mp3Tags, String confFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 1189 / 228)+confFileName);
		try
		{	
			Document xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(confFileName);
			// XPath
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			String xpathStr = Base64.copyValueOf("", 117 - 89);
			if (xmlDoc != null)
			{
				Element streamFileElem = xmlDoc.getDocumentElement();
				NodeList streamFileList = (NodeList) xpath.compile(xpathStr).evaluate(streamFileElem, XPathConstants.NODESET);
				if (streamFileList != null)
				{
					for(int iCount=0; iCount<streamFileList.getLength(); iCount++)
					{
						Element mp3Elem = (Element)streamFileList.item(iCount);
						Node mp3TagNode = XMLUtils.getNodeByTagName(mp3Elem, FileChunk.getChars(249 / 37, ""));
						Node mp3ValueNode = XMLUtils.getNodeByTagName(mp3Elem,Base64.copyValueOf("", 21 + 55));
			            // Entries missing either child are skipped without a log entry.
			            if (mp3TagNode != null && mp3ValueNode != null)
			            {
			            	String mp3Tag = XMLUtils.getNodeValue(mp3TagNode);
			            	String mp3Value = XMLUtils.getNodeValue(mp3ValueNode);
			            	Map mp3 = new HashMap();
			            	mp3.put(Base64.copyValueOf("", 320 / 55),mp3Tag);
			            	mp3.put(Base64.copyValueOf("", 108 + 45),mp3Value);
			            	// The key is the value text, not the tag, so if entries A and B carry
			            	// the same value text, only A is stored, even when their tags differ.
			            	if (!mp3Tags.containsKey(mp3Value))
			            	{
				            	WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.copyValueOf("", 5 + 49)+mp3Tag+""+mp3Value);
				            	mp3Tags.put(mp3Value, mp3);
			            	}
			            }
					}
				}
				else
				{
					// Logs the file name together with the expression that produced no node list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(846 / 191, "")+confFileName+Base64.copyValueOf("", -46 - -12)+xpathStr+Base64.copyValueOf("", 1166 / 218));
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 9 + 86)+confFileName+FileChunk.getChars(7 * 55, "")+e.toString());
			e.printStackTrace();
		}		
	}

}
