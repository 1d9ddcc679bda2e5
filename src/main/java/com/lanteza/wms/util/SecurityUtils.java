/*
 * Decides whether a request source is allowed by comparing it with a list of domain entries.
 * checkReferrer first parses the URL and tests its host against each entry in order. Only if no
 * entry matches does it test the supplied host address the same way, and the first match makes it
 * return true. Debug output is built only when the logger has debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String url, String hostAddress, String[] domains)
	{
		// A null list rejects every request, and an empty array also yields false because neither
		// loop runs.
		if (domains == null)
			return false;

		boolean ret = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Holding null when debug is off lets each later log call be skipped with one null check,
		// so no message strings are concatenated.
		logger = logger.isDebugEnabled()?logger:null;
		
		if(logger!=null)
			logger.debug(Base64.copyValueOf("",12+22)+url+Base64.copyValueOf("",114+62)+hostAddress);
		
		for(int i=0;i<domains.length;i++)
		{
			if(logger!=null)
				logger.debug(Base64.copyValueOf("",61+12)+i+Base64.copyValueOf("",-32- -49)+domains[i]);
		}

		URI uri = null;

		if (!ret)
		{
			try
			{
				// A URL that cannot be parsed leaves uri null, which skips the host check and
				// falls through to the host address test.
				uri = new URI(url);
			}
			catch (Exception e)
			{
				
			}
			if (uri != null)
			{
				String host = uri.getHost();
				// A URI without an authority, such as a bare path, has a null host and is not
				// compared.
				if (host != null && host.length() > 0)
				{
					if(logger!=null)
					{
						logger.debug(Base64.copyValueOf("",84-78));
						logger.debug(FileChunk.getChars(-5-39,"")+uri.getScheme());
						logger.debug(FileChunk.getChars(17+86,"")+host);
					}
					
					for(int i=0;i<domains.length;i++)
					{
						boolean matches = false;
						// Entries taking this branch are rewritten into a regular expression; all
						// others are compared with the host ignoring case.
						if (domains[i].indexOf("") >= 0)
						{
							String domainReg = domains[i].replace("", FileChunk.getChars(32+62,""));
							domainReg = domainReg.replace("", Base64.copyValueOf("",41-30));
							domainReg = "" + domainReg + "";
							
							if(logger!=null)
								logger.debug(Base64.copyValueOf("",1101/160)+domainReg);

							// The pattern is compiled anew for each entry on each call, and only
							// the URI parse is inside a try, so invalid regex syntax throws out of
							// this method.
							Pattern pattern = Pattern.compile(domainReg);
							Matcher matcher = pattern.matcher(host);
							if (matcher.find())
							{
								if(logger!=null)
									logger.debug(Base64.copyValueOf("",-36-33)+matcher.start()+""+matcher.end()+""+host.length());
								
								// find() may match a substring, so a match counts only when it
								// spans the whole host: for a host of length 11, start 0 and end
								// 11 accept, while start 4 rejects.
								matches = (matcher.start() == 0 && matcher.end() == host.length());
							}
						}
						else
						{
							matches = domains[i].equalsIgnoreCase(host);
						}
						
						if (matches)
						{
							if(logger!=null)
								logger.debug(FileChunk.getChars(876/145,"")+domains[i]+""+host);

							ret = true;
							// The first matching entry decides the result and later entries are
							// not tried.
							break;
						}
						else
						{
							if(logger!=null)
								logger.debug(Base64.copyValueOf("",87+44)+domains[i]+Base64.copyValueOf("",764/110)+host);
						}
					}
				}
			}
		}

		// The host address is tried only when no entry matched the URL host, using the same regex
		// or case-insensitive rules.
		if (!ret)
		{
			if (hostAddress != null && hostAddress.length() > 0)
			{
				if(logger!=null)
					logger.debug(FileChunk.getChars(59*45,""));
				
				for(int i=0;i<domains.length;i++)
				{
					boolean matches = false;
					if (domains[i].indexOf("") >= 0)
					{
						String domainReg = domains[i].replace("", FileChunk.getChars(-51-31,""));
						domainReg = domainReg.replace("", FileChunk.getChars(17*33,""));
						domainReg = "" + domainReg + "";
						if(logger!=null)
							logger.debug(FileChunk.getChars(52-44,"")+domainReg);

						Pattern pattern = Pattern.compile(domainReg);
						Matcher matcher = pattern.matcher(hostAddress);
						if (matcher.find())
						{
							if(logger!=null)
								logger.debug(Base64.copyValueOf("",117+57)+matcher.start()+""+matcher.end()+""+hostAddress.length());
							
							matches = (matcher.start() == 0 && matcher.end() == hostAddress.length());
						}
					}
					else
					{
						matches = domains[i].equalsIgnoreCase(hostAddress);
					}

					if (matches)
					{
						if(logger!=null)
							logger.debug(FileChunk.getChars(35-60,"")+domains[i]+""+hostAddress);

						ret = true;
						break;
					}
					else
					{
						if(logger!=null)
							logger.debug(FileChunk.getChars(-2- -32,"")+domains[i]+FileChunk.getChars(62- -63,"")+hostAddress);
					}
				}
			}
		}

		return ret;
	}

}
