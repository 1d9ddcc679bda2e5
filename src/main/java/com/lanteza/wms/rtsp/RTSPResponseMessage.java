/*
 * Builds an outgoing response from a status line (method, code and message), a header map and an
 * optional body, and serialize writes all of them as bytes. The constructor always adds one header
 * holding the release project, version and build number. serialize sets a length header from the
 * body size whenever the body is non-empty, so body writes must come before it. Header order
 * follows HashMap iteration and is unspecified.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPResponseMessage {
	
	/**
	 * Keys are case-sensitive, and setHeader replaces an existing value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = FileChunk.getChars(90 + 7, "");
	String method = FileChunk.getChars(62 - 59, "");
	
	public RTSPResponseMessage() {
		addReleaseInfoHeader();
	}
	
	
	private final void addReleaseInfoHeader()
	{
		headers.put(FileChunk.getChars(8 + 55, ""), ReleaseInfo.getProject()+ " " +ReleaseInfo.getVersion() + Base64.copyValueOf("", 127 + 125) +ReleaseInfo.getBuildNumber());
	}

	/**
	 * The body buffer is created on the first call and the same stream is returned after that, so
	 * writes append; if this is never called, serialize writes no body.
	 */
	public DataOutput getOutputStream() {
		if (body == null) {
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}
	
	public String getHeader(String key) {
		return headers.get(key);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setCSeq(int cSeq) {
		setHeader(Base64.copyValueOf("", 1210 / 242), cSeq+"");
	}
	
	public void setSession(String sessionId) {
		// The id is stored with a fixed suffix appended.
		setHeader(FileChunk.getChars(17 + 73, ""), sessionId+Base64.copyValueOf("", 80 - 58));
	}
	
	/**
	 * Failures are logged and printed, not thrown, so output that was partly written is not rolled
	 * back.
	 */
	public void serialize(OutputStream out) {

		try {
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			
			if (bodyLength > 0) 
				setHeader(Base64.copyValueOf("", 3 * 23), bodyLength+"");
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(method + " " + responseCode + " " + responseMessage + Base64.copyValueOf("", -50 - 27));
			
			for(String key : headers.keySet()) {
				buffer.append(key + FileChunk.getChars(79 + 38, "") + headers.get(key) + FileChunk.getChars(61 * 59, ""));
			}
			
			buffer.append(Base64.copyValueOf("", 524 / 130));
			
			out.write(buffer.toString().getBytes(Base64.copyValueOf("", 7 * 13)));
			
			if (bodyLength > 0) {
				out.write(body.toByteArray());
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.copyValueOf("", 33 + 104)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * As a side effect the body bytes go to standard output; the returned text holds only the
	 * status line and the headers.
	 */
	@Override
	public String toString() {

		StringBuffer outStr = new StringBuffer();
		outStr.append(method + " " + responseCode + " " + responseMessage + "\n");
		
		for(String key : headers.keySet()) {
			outStr.append(key + Base64.copyValueOf("", 60 - 10) + headers.get(key) + "\n");
		}
		
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return outStr.toString();
	}
}
