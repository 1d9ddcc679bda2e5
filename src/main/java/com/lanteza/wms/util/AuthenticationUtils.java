/*
 * Loads user name and password entries from an XML configuration file into a virtual host's
 * authentication list. It also provides smaller helpers: creating a username/password provider
 * from a class name, splitting a header value into key/value pairs, and mapping password file
 * format names to numeric ids. loadConfigFile parses the file with external entities turned off
 * and passes the root element to loadAuthenticationItems, which walks the matching item elements,
 * gives each one a unique name and attaches its properties. The loading and provider methods log
 * their exceptions instead of throwing them, so a caller sees only a null result or a partly
 * filled list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Loads the named class and creates an instance through its public no-argument constructor.
	 * The cast is unchecked, so a class that does not implement the provider interface fails only
	 * when the new instance is assigned, with a ClassCastException. That exception, a missing
	 * class or a failing constructor is caught and logged with the class name, and the method then
	 * returns null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String passwordProviderClassName)
	{
		IAuthenticateUsernamePasswordProvider passwordProvider = null;
		
		try
		{
			Class<IAuthenticateUsernamePasswordProvider> clzz= (Class<IAuthenticateUsernamePasswordProvider>)Class.forName(passwordProviderClassName);
			if (clzz != null)
			{
				passwordProvider = clzz.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.copyValueOf("",43*37)+passwordProviderClassName+"");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.getChars(530/82,"")+passwordProviderClassName+Base64.copyValueOf("",775/156)+e.toString());
		}

		return passwordProvider;
	}

	/**
	 * Treats only a leading double quote as a quote.
	 */
	private static String unquote(String value)
	{
		return unquote(value, false);
	}
	
	/**
	 * Returns the value unchanged unless it starts with a double quote, or with a single quote
	 * when allowSingleQuote is set. A quoted value longer than two characters loses its first and
	 * last characters, so "abc" in quotes becomes abc. A quoted value of one or two characters
	 * gives an empty string, and so does an empty value.
	 */
	private static String unquote(String value, boolean allowSingleQuote)
	{
		if (value.length() > 0 && value.charAt(0) != '\"' && !(allowSingleQuote && value.charAt(0) == '\''))
			return value;
		
		if (value.length() > 2)
			return value.substring(1, value.length()-1);
		
		return new String();
	}

	// Splits the header value into lower-cased keys and unquoted values
	public static Map<String, String> parseAuthenticationValues(String contentType)
	{
		Map<String, String> valueList = new HashMap<String, String>();

		String[] pragmas = HTTPUtils.splitPragmas(contentType);
		for (int i = 0; i < pragmas.length; i++)
		{
			String pragma = pragmas[i];
			int idx = pragma.indexOf('=');
			if (idx >= 0)
			{
				String key = pragma.substring(0, idx).trim().toLowerCase();
				String value = pragma.substring(idx + 1).trim();
				if (key.length() > 0)
				{
					// One particular key also accepts single-quoted values, and every other key
					// strips only double quotes. A repeated key overwrites the earlier value in
					// the map.
					if (FileChunk.getChars(51*5,"").equals(key))
						value = unquote(value, true);
					else
						value = unquote(value);
					valueList.put(key, value);
				}
			}
		}
		return valueList;
	}
	
	/**
	 * Compares the lower-cased name with one fixed format name. It returns 1 on a match and 0 for
	 * any other name, and a null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int fmt=0;
		if (name.toLowerCase().equals(Base64.copyValueOf("",43*9)))
			fmt=1;
		return fmt;
	}

	/**
	 * Id 1 yields one fixed name, and every other id, including 0, takes the default branch.
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		String name;
		switch (id)
		{
			case 1:
			name=FileChunk.getChars(62-32,"");
			break;
			default:
			name=Base64.copyValueOf("",1020/154);
			break;
		}
		return name;
	}

	/**
	 * Both XPath expressions are compiled once and reused. The first is evaluated against the root
	 * to find item elements, and the second against each item to find its property nodes. Items
	 * without a name or password child are skipped without a log entry. Any exception, such as a
	 * matched node that is not an element, ends the loop, but items already added stay in the
	 * list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element rootNode)
	{
		try
		{	
	    	XPathFactory xp_factory = XMLUtils.newXPathFactory();
	    	XPath xpath = xp_factory.newXPath();
	
	    	String xpath_authenitems = FileChunk.getChars(61*63,"");
	    	String xpath_props = Base64.copyValueOf("",40+60);
	
	        XPathExpression exp_ais = xpath.compile(xpath_authenitems);
	        XPathExpression exp_aprops = xpath.compile(xpath_props);
	
	        NodeList nl_authenitems = (NodeList)exp_ais.evaluate(rootNode, XPathConstants.NODESET);
	        if (nl_authenitems != null)
		    {
	        	for(int i=0; i<nl_authenitems.getLength(); i++)
	        	{
	        		Element elemAi = (Element)nl_authenitems.item(i);

	        		Node nameNode = XMLUtils.getNodeByTagName(elemAi, Base64.copyValueOf("",364/96));
	        		Node passwordNode = XMLUtils.getNodeByTagName(elemAi, Base64.copyValueOf("",327/100));
	        		Node descriptionNode = XMLUtils.getNodeByTagName(elemAi, Base64.copyValueOf("",22 - -62));
	
	        		if (nameNode != null && passwordNode != null)
	        		{
		        		String name = XMLUtils.getNodeValue(nameNode);
		        		String password = XMLUtils.getNodeValue(passwordNode);
		        		String description = null;
		        		if (descriptionNode != null)
	        				description = XMLUtils.getNodeValue(descriptionNode);
		        		int cnt = 1;
		        		// make the name unique by appending a counter
		        		if (authenticationList.exists(name))
		        		{
		        			// The counter restarts at 1 for each item, and the first free
		        			// candidate is used: if alice and alice1 exist, the item is stored as
		        			// alice2.
		        			do
		        			{
		        				String tmpname = name+""+cnt+""; 
		        				if (!authenticationList.exists(tmpname))
		        				{
		        					name =tmpname;
		        					break;
		        				}
		        				cnt++;
		        			}
		        			while(true);
		        		}
		        		
		        		AuthenticationItem authenticationItem = new AuthenticationItem(name,password);
		        		if (description != null)
		        			authenticationItem.setDescription(description);
		        		
		        		WMSProperties authenticationProps   = authenticationItem.getProperties();
		        		
		        		// get properties
		                NodeList nl_authprop = (NodeList)exp_aprops.evaluate(elemAi, XPathConstants.NODESET);
		    	        if (nl_authprop != null)
		    	        	XMLUtils.loadConfigProperies(nl_authprop, authenticationProps);
	        			
		    	        authenticationList.put(name, authenticationItem);
	        		}
	        		
	        	}
		    }
	        else
	        {
	        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("",22-59)+xpath_authenitems+FileChunk.getChars(59 - -40,""));
	        }
		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("",9*21)+e.toString());
   			e.printStackTrace();
		}
		
	}

	/**
	 * The filename string goes to DocumentBuilder.parse, which treats it as a URI. Parse or I/O
	 * failures are logged with the file name and then discarded, so the caller gets no sign that
	 * nothing was loaded.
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
				loadAuthenticationItems(vhost.getAuthenticationList(), rootNode);
			}

		}
   		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("",827/162)+filename+Base64.copyValueOf("",21 - -51)+e.toString());
   			e.printStackTrace();
		}
	}	
}
