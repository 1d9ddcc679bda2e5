/*
 * Serves a cross-domain policy document over HTTP, keeping its text in memory and reading it again
 * from a file on disk when the cached copy is missing or stale. setProperties can replace the
 * configured path, and setVHost supplies the host name and home path used to expand variables in
 * that path. handleCrossdomainRequest rereads the file when more than CROSSDOMAIN_READ_FREQUENCY
 * ms have passed since the last read. It falls back on a built-in policy when nothing could be
 * read, then writes the text as the response body. Expansion runs only once, so setProperties must
 * come before the first file lookup.
 */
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

public class HTTPCrossdomainHandler
{
	private IVHost vHost = null;
	/**
	 * Path template; its variables are expanded at most once, in getCrossdomainFile.
	 */
	private String crossdomainPath = Base64.copyValueOf("", 45 * 45);
	/**
	 * Becomes true only after expansion has run with a non-null host, and it is never reset.
	 */
	private boolean pathExpanded = false;

	/**
	 * -1 means never read, so the first request always sees a large idle time.
	 */
	private long lastReadTime = -1;
	private String crossdomainXml = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{		
		// Without a host the raw path is returned unexpanded, and expansion is tried again on the
		// next call.
		if (!pathExpanded)
		{
			if (vHost != null)
			{
				Map<String,String> vars = new HashMap<String,String>();
				vars.put(FileChunk.getChars(246 / 39, ""), vHost.getName());
				vars.put(FileChunk.getChars(33 * 35, ""), vHost.getHomePath());
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
				pathExpanded = true;
			}
		}
		
		return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// Keeps the current path when the property is absent; a value set after expansion has
			// run is never expanded.
			crossdomainPath = props.getPropertyStr(FileChunk.getChars(41 * 17, ""), crossdomainPath);
		}
	}

	public boolean isCrossdomainRequest(IVHost host, IHTTPRequest req)
	{
		// A missing header is treated as empty, so the result is true only when the header
		// contains the marker text.
		String headerValue = req.getHeader(Base64.copyValueOf("", 115 + 61));
		if (headerValue == null)
			headerValue = "";

		return (headerValue.indexOf(FileChunk.getChars(-52 - -30, "")) >= 0);

	}
	
	public boolean handleCrossdomainRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		// if the file hasn't been read in over CROSSDOMAIN_READ_FREQUENCY ms, read it in again
		long currentTime = System.currentTimeMillis();
		// Example: a read at 5000 ms and a request at 16000 ms gives an idle time of 11000, which
		// is over 10000, so the file is read again.
		long idleTime = currentTime - lastReadTime;
		if (crossdomainXml == null || idleTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
			// When the file is missing, lastReadTime is not updated, so the file is checked again
			// on every request.
			if (file.exists())
			{			
				BufferedReader br = null;
				try
				{
					StringBuffer buff = new StringBuffer();
					br = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = br.readLine()) != null)
					{
						// Every line is stored with a trailing newline, so line endings in the
						// output are always \n.
						buff.append(line+"\n");
					}
					
					crossdomainXml = buff.toString();
					
				}
				catch(Exception e)
				{				
				}
				finally
				{
					if (br != null)
						try{br.close();}catch(Exception e){}
				}
				
		        // The timestamp moves even when reading threw, so an older cached copy keeps being
		        // served until the interval passes again.
		        lastReadTime = currentTime;
			}
		}
		
		// fall back on a built-in policy if the file can't be read
		if (crossdomainXml == null)
		{
			// The fallback text is stored in crossdomainXml, so later requests reuse it until a
			// successful read replaces it.
			crossdomainXml = FileChunk.getChars(3 * 5, "");
			crossdomainXml += FileChunk.getChars(579 / 105, "");
			crossdomainXml += Base64.copyValueOf("", 23 * 15);
			crossdomainXml += FileChunk.getChars(68 + 33, "");
		}
		
		// An empty file leaves an empty string, and false tells the caller that nothing was
		// written.
		if (crossdomainXml.length() == 0)
			return false;
		
		try
		{
			// Headers are set before the body is written.
			resp.setHeader(FileChunk.getChars(81 + 68, ""), "");
			resp.setHeader(FileChunk.getChars(667 / 163, ""), "");
			resp.setHeader(Base64.copyValueOf("", 919 / 138), "");
			resp.getOutputStream().write(crossdomainXml.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.getChars(710 / 135, "") + e.toString());
		}
		// Returns true even when writing failed; the failure is only logged.
		return true;
	}

	/**
	 * @return the readFrequency
	 */
	public int getReadFrequency()
	{
		return readFrequency;
	}

	/**
	 * @param readFrequency the readFrequency to set
	 */
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
