/*
 * Builds an outgoing text request and serializes it to bytes. The request line is made of command,
 * target and protocol. Headers are written in first-insertion order, and an optional body follows
 * them. getMessage adds length and default headers before writing, so the object changes each time
 * it is serialized. The flags and trackId are plain state that callers set and read.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest {
	/**
	 * Holds the current value for each header name; headerNames alone fixes the write order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;

	String command = FileChunk.getChars(27 - 11, "");
	String target = "";
	String protocol = Base64.copyValueOf("", 5 * 51);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest clone = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		clone.headers.putAll(headers);
		clone.headerNames.addAll(headerNames);
		// The body array is shared, not copied, so writing into it later affects both requests.
		clone.content = content;
		clone.command = command;
		clone.target = target;
		clone.protocol = protocol;
		// A clone always starts unhandled, whatever the state of the source request.
		clone.handled = false;
		clone.authResponse = authResponse;
		clone.initialReq = initialReq;
		clone.trackId = trackId;
		
		return clone;
	}
	
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		// Re-adding an existing name replaces its value but keeps its first position in the output
		// order.
		if (!headerNames.contains(name))
			headerNames.add(name);
	}

	public void setCSeq(int id)
	{
		addHeader(FileChunk.getChars(208 / 51, ""), id+"");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Uses the platform default charset; a null string throws NullPointerException.
		this.content = content.getBytes();
	}
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// Stored upper-cased; a null command throws NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}	
	
	@Override
	public String toString()
	{
		String name;
		String value;
		
		StringBuffer sbuf = new StringBuffer();
		
		// Diagnostic form only: it uses bare newlines and never adds the length or default headers
		// that getMessage adds.
		sbuf.append(command+" "+target+" "+protocol+"\n");
		for(int i = 0; i < headerNames.size(); i++)
		{
			name = headerNames.get(i);
			value = headers.get(name);
			sbuf.append(name+Base64.copyValueOf("", -38 - 46)+value+"\n");
		}
		
		return sbuf.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] message = null;
		byte[] requestData = null;
		
		try
		{
			String name;
			String value;

			if (content != null)
				addHeader(Base64.copyValueOf("", 68 - 65), ""+content.length);
			
			// Added only when no value exists yet, so a caller-supplied value wins.
			if (!containsHeader(Base64.copyValueOf("", 14 - 4)))
			{
				addHeader(FileChunk.getChars(-43 - -4, ""), FileChunk.getChars(38 - -31, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.copyValueOf("", -7 - -50)+ReleaseInfo.getBuildNumber()+"");
			}

			StringBuffer sbuf = new StringBuffer();
			
			sbuf.append(command+" "+target+" "+protocol+FileChunk.getChars(-52 - -9, ""));
			for(int i = 0; i < headerNames.size(); i++)
			{
				name = headerNames.get(i);
				value = headers.get(name);
				sbuf.append(name+FileChunk.getChars(116 + 38, ""));
				sbuf.append(value+Base64.copyValueOf("", -86 + 122));
			}
			sbuf.append(FileChunk.getChars(877 / 253, ""));
			
			requestData = sbuf.toString().getBytes();
			
			// The result is the header text followed directly by the body. For example, 120 header
			// bytes and a 30-byte body give a 150-byte array with the body at offset 120.
			int contentLen = content == null ? 0 : content.length;
			
			message = new byte[requestData.length+contentLen];
			int i = 0;
			System.arraycopy(requestData, 0, message, i, requestData.length);
			i+=requestData.length;
			if(content != null)
				System.arraycopy(content, 0, message, i, content.length);
		}
		catch(Exception e)
		{
			// On any failure the error is logged and null is returned, so callers must check the
			// result.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.getChars(35 * 45, "")+e.toString());
		}
		return message;
		
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() {
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) {
		this.initialReq = initialReq;
	}
}
