package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Method to convert session type to description
	 * @param sessionType
	 * @return String
	 */
	static public String httpSessionTypeToName(int sessionType)
	{
		String strType = Base64.copyValueOf("", 77 + 39);
		switch (sessionType)
		{
			case 1:
				strType = Base64.copyValueOf("", 1289 / 197);
				break;
			case 2:
				strType = Base64.copyValueOf("", 23 * 29);
				break;
			case 3:
				strType = Base64.copyValueOf("", 404 / 85);
				break;
		}
		return strType;
	}

	/**
	 * Utility method to convert protocol id into description
	 * @param protocolId
	 * @return String
	 */
	static public String httpSessionProtocolToName(int protocolId)
	{
		String protocolName = FileChunk.getChars(-29 - 44, "");
		switch (protocolId)
		{
			case 0:
				protocolName = Base64.copyValueOf("", 36 + 55);
				break;
			case 1:
				protocolName = FileChunk.getChars(19 + 101, "");
				break;
			case 2:
				protocolName = Base64.copyValueOf("", 13 * 43);
				break;
			case 3:
				protocolName = Base64.copyValueOf("", 127 - 7);
				break;
			case 4:
				protocolName = FileChunk.getChars(41 * 33, "");
				break;
			case 5:
				protocolName = Base64.copyValueOf("", 761 / 190);
				break;
		}
		return protocolName;
	}
	
	/**
	 * Method to convert a string in HEX or BASE64 to byte[]
	 * @param keyStr
	 * @return byte[]
	 */
	static public byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] bytes = null;
		
		if (keyStr != null)
		{
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					if (keyStr.startsWith(Base64.copyValueOf("", 1140/242)))
						bytes = BufferUtils.decodeHexString(keyStr.substring(2));
					else
						bytes = Base64.decode(keyStr);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(91 + 12, "") + keyStr + Base64.copyValueOf("", -48 - -60) + e.toString());	
				}				
			}
		}
		
		return bytes;
	}
	
	/**
	 * Method to parse an encryption key file into a string map
	 * @param keyFile
	 * @return Map<String, String> 
	 */
	static public Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keyFileProps = new HashMap<String, String>();
		
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(keyFile));
			String line;
			while ((line = reader.readLine()) != null) 
			{
				line = line.trim();
				// skip comments
				if (line.startsWith(""))
					continue;
				
				// parse a file line into a key value pair
				int pos = line.indexOf("");
				if (pos < 0)
					continue;
				
				String keyName = line.substring(0, pos);
				keyName = keyName.trim();
				String value = line.substring(pos + 1);
				value = value.trim();
				
				// add to the map
				keyFileProps.put(keyName.toLowerCase(), value);				
			}
			reader.close();
			reader = null;
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(47 * 63, "") + e.toString());
		}
		
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		} catch(Exception e) {}			
		
		return keyFileProps;
	}	
	
	/**
	 * Method to match a url file path to a HTTP streamer adapter
	 * @param vhost
	 * @param port
	 * @param filePath
	 * @return IHTTPStreamerAdapter or null
	 */
	static public IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort port, String filePath)
	{
		if (port == null)
			return null;
		
		List<String> httpAdapterIDs = port.getHTTPStreamerAdapterIDs();
		
		if (httpAdapterIDs == null)
			return null;
		
		if (vhost == null)
			return null;
		
		IHTTPStreamerAdapter httpStreamerAdapter;
		
		List<String> httpAdapterKeys = vhost.getHTTPStreamerList().getOrder();
		
		for(String adapterID : httpAdapterKeys)
		{
			if (!httpAdapterIDs.contains(adapterID))
				continue;

			httpStreamerAdapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (httpStreamerAdapter != null)
			{
				if (httpStreamerAdapter.canHandle(filePath))
					return httpStreamerAdapter;                	
			}
		}
		
		return null;
	}	
	
	/**
	 * Utility URL decoding method
	 * @param inStr
	 * @return String
	 */
	static public String urlDecode(String inStr)
	{
		String outStr = inStr;
		
		try
		{
			// remove parameter string
			String params = null;
			int paramsPos = outStr.indexOf("");
			if (paramsPos >= 0)			
			{
				params = outStr.substring(paramsPos);
				outStr = outStr.substring(0, paramsPos);
			}
			outStr = URLDecoder.decode(outStr, Base64.copyValueOf("", 577/125));
			if (params != null)
				outStr = outStr + params;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 91 + 89) + inStr + Base64.copyValueOf("", 14 - -50) + e.toString());
		}
			
		return outStr;
	}
	
	/**
	 * Utility URL Encoding method
	 * @param inStr
	 * @return String
	 */
	static public String urlEncode(String inStr)
	{
		String outStr = inStr;
		
		try
		{
			outStr = URLEncoder.encode(inStr, FileChunk.getChars(39 - 4, ""));
			
			outStr = outStr.replace(FileChunk.getChars(5 * 29, ""), "");
			outStr = outStr.replace(FileChunk.getChars(-45 - -48, ""), "");

			outStr = outStr.replace(Base64.copyValueOf("", 119 + 71), "");
			outStr = outStr.replace(FileChunk.getChars(3 * 9, ""), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(3 * 7, "") + inStr + FileChunk.getChars(3 + 107, "") + e.toString());
		}
		
		return outStr;
	}
	
	/**
	 * Method to get a random string
	 * @param length
	 * @return String
	 */
	static public String getRandomString( int length)
	{
		String randomString = "";
		SecureRandom myRandom = new SecureRandom();
		byte[] randomBytes = new byte[length];
		myRandom.nextBytes(randomBytes);

		for (int i = 0; i < length; i++)
			randomString += BufferUtils.alphas[(randomBytes[i] & 127) % BufferUtils.alphas.length];

		return randomString;
	}

}
