/*
 * Answers an HTTP request with the server name, release version and build number after the base
 * class's authentication check passes; the version text is written twice, framed by fixed text
 * pieces, and nothing else is read from the request.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public HTTPServerVersion()
	{
		super();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // A false result means the authentication handler refused the request, so the method
        // returns without writing any body.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
                
        // The version text is rebuilt on every request from the server name, the release version,
        // a separator and the build number.
        String version = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.getChars(-44 - 61, "") + ReleaseInfo.getBuildNumber();
        String strOutput = Base64.copyValueOf("", 15 * 53) + version
						+ Base64.copyValueOf("", 947 / 195) + version
						+ FileChunk.getChars(94 - 17, "");

        try
        {
           // getBytes() with no argument encodes with the JVM's default charset.
           resp.getOutputStream().write(strOutput.getBytes());
        }
        catch (Exception e)
        {
			// A write failure is only logged with the exception text; it does not propagate and no
			// error status is sent.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 45 - -1) + e.toString());
		}
	}

}
