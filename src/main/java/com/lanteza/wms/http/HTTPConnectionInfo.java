/*
 * Answers a request with current connection counts written as plain text: the server total first,
 * then optionally counts for listed hosts and for listed applications of the request's host.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The Class HTTPConnectionInfo.
 */
public class HTTPConnectionInfo extends HTTProvider2Base
{
	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTProvider#onHTTPRequest(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.http.IHTTPRequest, com.lanteza.wms.http.IHTTPResponse)
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String method = req.getMethod();
		
		// For one request method, the body is parsed for parameters before the name lists are
		// read.
		if(method.equalsIgnoreCase(Base64.copyValueOf("", 5 + 15)))
			req.parseBodyForParams(true);
	
        StringBuffer sb = new StringBuffer();
        
        Server svr=Server.getInstance();
        sb.append(FileChunk.getChars(892 / 220, "") + svr.getConnectionCounter().getCurrent());
        
        String vhostNamesStr = req.getParameter(FileChunk.getChars(-62 - 45, ""));        
        if(vhostNamesStr != null)
        {
	        // The list is split with String.split, so the separator is a regex; an unknown host
	        // name still contributes a count of 0 instead of being dropped.
	        String []vhostNames = vhostNamesStr.split(Base64.copyValueOf("", 6 - 24));
	        
		    for(int v=0;v < vhostNames.length; v++)
		    {
		    	IVHost vhost2 = VHostSingleton.getInstance(vhostNames[v]);
		    	long openCt = 0;
		    	if(vhost2 != null)
		    		openCt = vhost2.getConnectionCounter().getCurrent();
		    	// Prefix text goes only before the first host count; later counts are appended
		    	// with nothing between them.
		    	if(v == 0)
		    		sb.append(Base64.copyValueOf("", 59 * 11));
		    	else
		    		sb.append("");
		    	sb.append(openCt+"");
		    }
        }

        String appNamesStr = req.getParameter(FileChunk.getChars(89 + 28, ""));
        if(appNamesStr != null)
        {
	        String []appNames = appNamesStr.split(Base64.copyValueOf("", 19 * 5));
		    for(int a=0;a < appNames.length; a++)
		    {
		    	// Applications are looked up on the host passed in, not on any host from the list
		    	// above.
		    	IApplication app = vhost.getApplication(appNames[a]);
		    	long openCt = 0;
		        if(app != null)
		        	openCt = app.getConnectionCounter().getCurrent(); 
		    	if(a == 0)
		    		sb.append(Base64.copyValueOf("", 19 - 61));
		    	else
		    		sb.append("");
		    	sb.append(openCt+"");
		    }
        }

        try
        {
        	// No header is set here, and a write failure is only logged.
        	resp.getOutputStream().write(sb.toString().getBytes());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(1283 / 203, "") + e.toString());
        }
    }
}
