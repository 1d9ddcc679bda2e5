/*
 * Routes one incoming request to the HTTP providers registered on its host port, in list order. It
 * wraps the request and response once and hands them to the first provider that accepts the path
 * and returns without throwing.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
	{
		HostPort hostPort = req.getHostPort();
		@SuppressWarnings("unchecked")
		List<IHTTPProvider> httpProviders = hostPort == null ? null : hostPort.getHttpProviders();
		// With no host port or no provider list, the method returns without writing any response.
		if (httpProviders == null)
			return;
		
		// These wrappers are shared by every provider tried, so state such as the one-time body
		// parse carries over to the next provider.
		HTTPRequest request = new HTTPRequest(req);
		HTTPResponse response = new HTTPResponse(res);
		
		String reqPath = req.getPath();
		
		for(IHTTPProvider httpProvider:httpProviders)
		{
			try
			{
				if (httpProvider != null)
				{
					// Only IHTTPProvider2 providers can decline a path; plain providers always get
					// the request.
					if (httpProvider instanceof IHTTPProvider2 && !((IHTTPProvider2)httpProvider).canHandle(reqPath))
						continue;
					
					httpProvider.onHTTPRequest(req.getVHost(), request, response);
					return;
				}
			}
			catch (Exception e)
			{
				// If a provider throws, the error is logged and the next provider gets the same
				// response object, which may already hold partial output.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.copyValueOf("", 25 * 41) + e.toString());
				e.printStackTrace();
			}
		}
		
	}
}
