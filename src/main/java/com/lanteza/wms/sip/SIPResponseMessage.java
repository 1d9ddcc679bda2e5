/*
 * Builds a response as a status line, a header map and an optional binary body, then writes them
 * out in one pass. Callers fill the body through getOutputStream, set headers and status, and call
 * serialize last, because serialize reads the body size at that moment to add a length header. The
 * headers live in a HashMap, so they are written in no fixed order.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * Keyed by header name, so setting the same name again replaces its earlier value rather than
	 * adding a second line.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays null until getOutputStream is first called, so a response that never asks for a body
	 * serializes with headers only.
	 */
	ByteArrayOutputStream outputBuffer = null;
	DataOutputStream outputStream = null;
	int responseCode = 200;
	String responseMessage = FileChunk.getChars(-36 - 4, "");
	String method = FileChunk.getChars(180 / 47, "");

	public SIPResponseMessage()
	{
		setDefaultHeaders();
	}

	private final void setDefaultHeaders()
	{
		headers.put(Base64.copyValueOf("", 898 / 223), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", 1402 / 224) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the buffer and its DataOutputStream wrapper together on first use, and returns that
	 * same stream on every later call.
	 */
	public DataOutput getOutputStream()
	{
		if (outputBuffer == null)
		{
			outputBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(outputBuffer);
		}
		return outputStream;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Stores the number and text as a single header value joined by a space, so setCSeq(3, x)
	 * gives the value "3 x".
	 */
	public void setCSeq(int cseq, String value)
	{
		setHeader(FileChunk.getChars(-44 - 33, ""), cseq + " " + value);
	}

	public void setSession(String session)
	{
		setHeader(Base64.copyValueOf("", 432 / 99), session + Base64.copyValueOf("", -51 - -9));
	}

	public void serialize(OutputStream stream)
	{
		try
		{
			// The size is read before any headers are built, so bytes written to the body stream
			// after serialize starts are not counted.
			int size = 0;
			if (outputBuffer != null)
				size = outputBuffer.size();
			// With an empty or absent body no length header is added, and any value set for that
			// name earlier is left unchanged.
			if (size > 0)
				setHeader(FileChunk.getChars(-25 - -33, ""), size + "");
			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + FileChunk.getChars(781 / 136, ""));
			for (String key : headers.keySet())
			{
				sb.append(key + Base64.copyValueOf("", 531 / 127) + headers.get(key) + Base64.copyValueOf("", 70 + 45));
			}
			sb.append(Base64.copyValueOf("", 862 / 139));
			stream.write(sb.toString().getBytes(FileChunk.getChars(55 + 55, "")));
			if (size > 0)
				stream.write(outputBuffer.toByteArray());
		}
		catch (Exception e)
		{
			// Every failure, including a write error on the target stream, is caught, logged and
			// printed, so a caller is never told that output stopped partway.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.copyValueOf("", 978 / 226) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
		{
			sb.append(key + Base64.copyValueOf("", 16 + 22) + headers.get(key) + "\n");
		}
		// Printing the body to standard output is a side effect of toString, and the returned text
		// holds only the status line and headers.
		if (outputBuffer != null)
			System.out.println(DebugUtils.formatBytes(outputBuffer.toByteArray()));
		return sb.toString();
	}
}
