package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class HTTPClientAccessPolicyHandler.
 */
public class HTTPClientAccessPolicyHandler
{
	
	/** The Constant CLIENTACCESSPOLICY_READ_FREQUENCY. */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	/** The v host. */
	private IVHost vHost = null;
	
	/** The client access policy path. */
	private String clientAccessPolicyPath = FileChunk.getChars(812 / 220, "");
	
	/** The client access policy loaded. */
	private boolean clientAccessPolicyLoaded = false;
	
	/** The last read time. */
	private long lastReadTime = -1;
	
	/** The client access policy content. */
	private String clientAccessPolicyContent = null;
	
	/**
	 * Sets the v host.
	 *
	 * @param vHost the new v host
	 */
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Gets the client access policy file.
	 *
	 * @return the client access policy file
	 */
	public File getClientAccessPolicyFile()
	{
		if (clientAccessPolicyLoaded == false && vHost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.copyValueOf("", 1169 / 245), vHost.getName());
			vars.put(FileChunk.getChars(1044 / 164, ""), vHost.getHomePath());
			
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);

			clientAccessPolicyLoaded = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Sets the properties.
	 *
	 * @param properties the new properties
	 */
	public void setProperties(WMSProperties properties)
	{
		if(properties != null)
		{
			clientAccessPolicyPath = properties.getPropertyStr(FileChunk.getChars(49 * 23, ""), clientAccessPolicyPath);
		}
	}
	
	/**
	 * Checks if is client access policy request.
	 *
	 * @param vhost the vhost
	 * @param req the req
	 * @return true, if is client access policy request
	 */
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String userAgent = req.getHeader(Base64.copyValueOf("", 9 - 8));
		
		if(userAgent == null)
			userAgent = "";
		
		return (userAgent.indexOf(Base64.copyValueOf("", 844 / 144)) >= 0);		
	}
	
	/**
	 * Handle client access policy request.
	 *
	 * @param vHost the v host
	 * @param req the req
	 * @param resp the resp
	 * @return true, if successful
	 */
	public boolean handleClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTimeMillis = System.currentTimeMillis();

		if(clientAccessPolicyContent == null || (currentTimeMillis - lastReadTime) > HTTPClientAccessPolicyHandler.CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessFile = getClientAccessPolicyFile();
			if (clientAccessFile.exists())
			{
				BufferedReader reader = null;
				
				try
				{
					StringBuffer sb = new StringBuffer();
					reader = new BufferedReader(new FileReader(clientAccessFile));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					clientAccessPolicyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				lastReadTime = currentTimeMillis;
			}
		}
		
		if (clientAccessPolicyContent == null)
		{
			clientAccessPolicyContent = "";
			clientAccessPolicyContent += (FileChunk.getChars(56 + 36, ""));
			clientAccessPolicyContent += (FileChunk.getChars(-49 - 54, ""));
			clientAccessPolicyContent += (Base64.copyValueOf("", 37 * 15));
		}

		if (clientAccessPolicyContent.length() == 0)
		{
			return false;
		}
				
		try
		{
			resp.setHeader(Base64.copyValueOf("", -17 - 23), "");
			resp.setHeader(FileChunk.getChars(66 + 81, ""), "");
			resp.setHeader(FileChunk.getChars(95 + 108, ""), "");

			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.getChars(-37 - 18, "") + e.toString());
		}

		return true;
	}

	/** The read frequency. */
	private int readFrequency = HTTPClientAccessPolicyHandler.CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	/**
	 * Gets the read frequency.
	 *
	 * @return the read frequency
	 */
	public int getReadFrequency()
	{
		return readFrequency;
	}

	/**
	 * Sets the read frequency.
	 *
	 * @param readFrequency the new read frequency
	 */
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}


}
