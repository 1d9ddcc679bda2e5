/*
 * Produces an HTML page for the caller that shows the server name, every request header and every
 * query and body parameter, with each name and value HTML-escaped. It writes the page only after
 * the base class authentication check passes, and it decodes body parameters itself before listing
 * them.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public HTTPRequestDebugger()
	{
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written here when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", 72 - 67) + ReleaseInfo.getBuildNumber();

		StringBuffer body = new StringBuffer();
		
		body.append(FileChunk.getChars(734 / 218, "") + serverName + Base64.copyValueOf("", 46 + 68));
		body.append(Base64.copyValueOf("", 961 / 180));
		body.append(FileChunk.getChars(-64 - 21, ""));
		
		for(String header:req.getHeaderNames())
		{
			body.append(FileChunk.getChars(80 + 117, "") + escapeHtml(header) + Base64.copyValueOf("", 34 + 65) + escapeHtml(req.getHeader(header)) + FileChunk.getChars(1 - -16, ""));
		}

		// Body parameters are merged into the same map as query parameters before listing. Because
		// the body is parsed only once per request, a parse done earlier without URL decoding is
		// not redone.
		req.parseBodyForParams(true);
		
		body.append(Base64.copyValueOf("", 27 - -2));
		for(String parameter:req.getParameterNames())
		{
			String[] parameterValues = req.getParameterValues(parameter);
			String value = "";
			// Values are joined with a separator and a null value is shown as a placeholder. The
			// separator is added only after non-empty text, so values "" and "b" show as just "b".
			for(int i = 0; i < parameterValues.length; i++)
			{
				if (value.length() > 0)
					value = value + Base64.copyValueOf("", 53 * 57);
				value = value + (parameterValues[i] == null ? FileChunk.getChars(12 + 77, "") : escapeHtml(parameterValues[i]));
			}
			// Placeholder text is used for a name that has no values, such as a query pair with no
			// separator.
			if (value.length() == 0)
				value = FileChunk.getChars(19 * 51, "");
			body.append(FileChunk.getChars(15 - -8, "") + escapeHtml(parameter) + Base64.copyValueOf("", -51 - 2) + value + Base64.copyValueOf("", 84 + 41));
		}
		
		body.append(FileChunk.getChars(-59 - 37, ""));

		String str = Base64.copyValueOf("", -63 - -5) + serverName + Base64.copyValueOf("", 11 * 21) + body.toString() + FileChunk.getChars(3 + 90, "");

		try
		{
			// getBytes uses the platform default charset, so non-ASCII header text is encoded in
			// whatever that charset is.
			resp.getOutputStream().write(str.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-38 - 58, "") + e.toString());
		}
	}

	/**
	 * Replaces the five characters that are special in HTML text and attributes; null input
	 * returns null, which append then writes as the text "null".
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
