/*
 * Wraps one request received on a session as a byte range in a caller's buffer, and parses its
 * header block right away into a key/value map, a method code and a request URI. The end of the
 * header block is found by scanning for CR LF CR LF, and only the bytes before it are decoded. The
 * body is read later from the same buffer, starting just after that block and sized by a header
 * value. Two static helpers parse the same format without building an instance: one returns every
 * line as a map, the other only the header length and one numeric header. Session id, virtual
 * host, peer address and host/port come from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage {

	/**
	 * Returned by methodNameToType when no known name matches, and kept when the request line
	 * cannot be parsed.
	 */
	public static final int METHOD_UNKNOWN = 0;
	
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;	
	public static final int METHOD_TEARDOWN = 11;
	
	public static final int METHOD_GET = 12;
	
	
	/**
	 * Non-first lines are stored under their lowercased names, alongside fixed keys for the
	 * request-line parts; a repeated name keeps its last value.
	 */
	private Map<String, String>		headers = new HashMap<String, String>();
	
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its CR LF CR LF terminator, or 0 if none was found;
	 * the body starts at offset + headerLength.
	 */
	private int headerLength = 0;
	private int numericHeaderValue = 0;
	private String matchedHeaderValue = "";
	private String otherMatchedHeaderValue = "";
	
	/**
	 * Only the reference is stored, so getBodyAsString reads whatever the buffer holds when it is
	 * called.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * These flags are only stored here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	
	/**
	 * Parsing runs during construction, so the getters can be used as soon as the object exists.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		parseRequest(buffer, offset, length);
	}

	/**
	 * Only the headers are parsed, and this.buffer/offset are not updated, so getBodyAsString
	 * still reads the buffer given to the constructor; map entries from earlier parses are not
	 * cleared.
	 */
	public void parseRequest(byte[] buffer, int offset, int length) {
		parseHeaders(buffer, offset, length);
	}
	
	public IVHost getVHost() {
		return this.rtmpRequest.getVHost();
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * methodName must be non-null; the comparisons are exact and case-sensitive, and the first
	 * match in this fixed order wins.
	 */
	public int methodNameToType(String methodName) {
		
		int methodType = RTSPRequestMessage.METHOD_UNKNOWN;
		
		if (methodName.equals(FileChunk.getChars(62 - 41, "")))
			methodType = RTSPRequestMessage.METHOD_DESCRIBE;
		else if (methodName.equals(Base64.copyValueOf("", 218 / 49)))
			methodType = RTSPRequestMessage.METHOD_ANNOUNCE;
		else if (methodName.equals(FileChunk.getChars(47 - 62, "")))
			methodType = RTSPRequestMessage.METHOD_GET_PARAMETER;
		else if (methodName.equals(FileChunk.getChars(95 + 108, "")))
			methodType = RTSPRequestMessage.METHOD_OPTIONS;
		else if (methodName.equals(FileChunk.getChars(9 * 63, "")))
			methodType = RTSPRequestMessage.METHOD_PAUSE;
		else if (methodName.equals(FileChunk.getChars(35 * 25, "")))
			methodType = RTSPRequestMessage.METHOD_PLAY;
		else if (methodName.equals(Base64.copyValueOf("", 37 + 61)))
			methodType = RTSPRequestMessage.METHOD_RECORD;
		else if (methodName.equals(Base64.copyValueOf("", 13 * 23)))
			methodType = RTSPRequestMessage.METHOD_REDIRECT;
		else if (methodName.equals(Base64.copyValueOf("", 43 * 25)))
			methodType = RTSPRequestMessage.METHOD_SETUP;
		else if (methodName.equals(FileChunk.getChars(45 + 78, "")))
			methodType = RTSPRequestMessage.METHOD_SET_PARAMETER;
		else if (methodName.equals(FileChunk.getChars(41 * 7, "")))
			methodType = RTSPRequestMessage.METHOD_TEARDOWN;
		else if (methodName.equals(FileChunk.getChars(17 * 53, "")))
			methodType = RTSPRequestMessage.METHOD_GET;
		
		return methodType;
	}
	
	
	/**
	 * Unlike parseHeaders, this decodes the whole range, body included, and does not stop at the
	 * header terminator, so body lines that split into a pair are also stored.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length) {
		
		Map<String, String> outHeaders = new HashMap<String, String>();
        WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
        if (!logger.isDebugEnabled())
        	logger = null;

		String[] lines = null;
		
        try {
			// If decoding fails, lines stays null and an empty map is returned.
			lines = (new String(buffer, offset, length, FileChunk.getChars(323 / 77, ""))).replace(Base64.copyValueOf("", 474 / 128), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(-24 - 25, "")+e.toString()+"\n"+DebugUtils.formatBytes(buffer));
		}
		
		if (lines != null) {
			// Empty lines are skipped, but the request-line branch is tied to index 0, so a
			// leading blank line means no line is treated as the request line.
			for(int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;
				if (i == 0) {
					try {
						String[] requestArray = lines[i].split(" ");
						outHeaders.put(FileChunk.getChars(311 / 103, ""), lines[i]);
						outHeaders.put(Base64.copyValueOf("", 283 / 49), requestArray[0].toUpperCase());
						// The URI token drops its first character, e.g. "X /a/b Y" stores "a/b";
						// an empty token throws, and the error is caught and logged for that line
						// only.
						outHeaders.put(FileChunk.getChars(59 * 5, ""), requestArray.length > 1 ? requestArray[1].substring(1) : "");
						outHeaders.put(Base64.copyValueOf("", 367 / 60), requestArray.length > 2 ? requestArray[2] : "");
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 1294 / 233)+lines[i]+FileChunk.getChars(61 * 13, "")+e.toString());
					}
				}
				else {
					try {
						String[] keyValue = lines[i].split(FileChunk.getChars(124 - 92, ""));
						// split("") yields one element per character, so this retry produces a
						// pair only for a two-character line.
						if (keyValue.length != 2)
							keyValue = lines[i].split("");
						if (keyValue.length == 2) {
							outHeaders.put(keyValue[0].toLowerCase(), keyValue[1]);
						}
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(40 + 15, "")+lines[i]+FileChunk.getChars(50 - -23, "")+e.toString());
					}
				}
			}
		}
		return outHeaders;
	}

	/**
	 * Returns null when no terminator lies within length; otherwise it returns {headerLength,
	 * value}, with value 0 if the matching header is absent or fails to parse.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length) {

		// find end of headers
		int headerLength = 0;
		int numericValue = 0;
		// The bound length-3 keeps offset+i+3 in range; e.g. "AB\r\n\r\n" (length 6) matches at
		// i=2, giving headerLength 6.
		for(int i = 0; i < length-3; i++) {
			if (buffer[offset+i] == '\r' && buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n' && buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n') {
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength > 0) {
			String[] lines = null;
			// The header bytes are copied so the String is decoded from them alone, excluding the
			// body.
			byte[] headerBuf = new byte[headerLength];
			System.arraycopy(buffer, offset, headerBuf, 0, headerLength);
	        try {
				lines = (new String(headerBuf, FileChunk.getChars(61 * 13, ""))).replace(FileChunk.getChars(112 + 59, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(63 * 55, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBuf));
			}
			
			if (lines != null) {
				for(int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0)
						continue;
					if (i > 0) {
						try {
							String[] keyValue = lines[i].split(FileChunk.getChars(20 - 8, ""));
							if (keyValue.length != 2)
								keyValue = lines[i].split("");
							if (keyValue.length == 2) {
								if (keyValue[0].equalsIgnoreCase(FileChunk.getChars(37 * 17, ""))) {
									numericValue = Integer.parseInt(keyValue[1]);
									// Stops at the first matching header; later lines are not
									// examined.
									break;
								}
							}
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 278 / 67)+lines[i]+FileChunk.getChars(44 + 51, "")+e.toString());
						}
					}
				}
			}

			int[] lengths = new int[2];
			lengths[0] = headerLength;
			lengths[1] = numericValue;
			return lengths;
		}

		return null;
	}
	
	/**
	 * Only headerLength and numericHeaderValue are reset here; methodType, requestUri, the two
	 * matched values and the map keep their earlier contents.
	 */
	private final void parseHeaders(byte[] buffer, int offset, int length) {

        WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
        if (!logger.isDebugEnabled())
        	logger = null;
        
		headerLength = 0;
		numericHeaderValue = 0;

		// find end of headers
		for(int i = 0; i < length-3; i++) {
			if (buffer[offset+i] == '\r' && buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n' && buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n') {
				headerLength = i+4;
				break;
			}
		}
		
		// Without a terminator the method stays METHOD_UNKNOWN and no headers are added.
		if (headerLength <= 0)
			return;
		
		String[] lines = null;
		byte[] headerBuf = new byte[headerLength];
		System.arraycopy(buffer, offset, headerBuf, 0, headerLength);
        try {
			// Unlike the static helpers, line breaks are not normalised; the text is split on one
			// fixed separator.
			lines = (new String(headerBuf, FileChunk.getChars(33 * 39, ""))).split(Base64.copyValueOf("", 91 + 85));
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(1048 / 150, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBuf));
		}
		
		if (lines != null) {
			for(int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;
				if (i == 0) {
					try {
						String[] requestArray = lines[i].split(" ");
						// The request line needs at least three space-separated tokens; otherwise
						// it is only logged, and the method and URI stay unset.
						if (requestArray.length >= 3) {
							String methodString = requestArray[0].toUpperCase();
							headers.put(Base64.copyValueOf("", 228 / 68), lines[i]);
							headers.put(Base64.copyValueOf("", 49 * 11), methodString);
							// Here the URI token is stored whole, unlike fullParseHeader, which
							// strips its first character.
							headers.put(Base64.copyValueOf("", 18 + 8), requestArray[1]);
							headers.put(FileChunk.getChars(-34 + 43, ""), requestArray[2]);
							methodType = methodNameToType(methodString);
							if (logger != null) {
								logger.debug(Base64.copyValueOf("", 542 / 123)+lines[i]);
								logger.debug(Base64.copyValueOf("", 29 * 31)+methodString);
								logger.debug(FileChunk.getChars(41 * 37, "")+requestArray[1]);
								logger.debug(Base64.copyValueOf("", 252 / 59)+requestArray[2]);
							}
							requestUri = requestArray[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 841 / 137)+lines[i]);
						}
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(-8 - -5, "")+lines[i]+Base64.copyValueOf("", 127 + 24)+e.toString());
					}
				}
				else {
					try {
						String[] keyValue = lines[i].split(FileChunk.getChars(397 / 65, ""));
						if (keyValue.length != 2)
							keyValue = lines[i].split("");
						if (keyValue.length == 2) {
							// The entry is stored before any value parsing, so it stays in the map
							// even if the Integer.parseInt below throws and only logs.
							headers.put(keyValue[0].toLowerCase(), keyValue[1]);
							if (logger != null)
								logger.debug(Base64.copyValueOf("", 57 * 53)+keyValue[0].toLowerCase()+Base64.copyValueOf("", 1123 / 189)+keyValue[1]);
							if (keyValue[0].equalsIgnoreCase(Base64.copyValueOf("", 83 - 13)))
								numericHeaderValue = Integer.parseInt(keyValue[1]);
							else if (keyValue[0].equalsIgnoreCase(FileChunk.getChars(78 + 45, "")))
								matchedHeaderValue = keyValue[1];
							else if (keyValue[0].equalsIgnoreCase(FileChunk.getChars(47 + 58, "")))
								otherMatchedHeaderValue = keyValue[1];
						}
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 63 + 122)+lines[i]+FileChunk.getChars(-32 - -13, "")+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Yields 0 when the header is missing or not an integer; a negative value is returned as is,
	 * but getBodyAsString reads only when the value is above 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = headers.get(Base64.copyValueOf("", 52 + 49));
		if (contentLengthStr != null)
		{
			try {
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch(Exception e) {}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String methodString = headers.get(FileChunk.getChars(-41 - 18, ""));
		return (methodString != null ? methodString : FileChunk.getChars(30 - -6, ""));
	}
	
	/**
	 * Yields 0 when the header is absent; a non-numeric value lets NumberFormatException reach the
	 * caller.
	 */
	public int getCSeq()
	{
		int cSeq = 0;
		String cSeqString = headers.get(FileChunk.getChars(55 * 13, ""));
		if (cSeqString != null)
		{
			cSeq = Integer.parseInt(cSeqString);
		}
		return cSeq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * split("") splits the value into single characters, so the result is its last character, ""
	 * for an empty value, or null if the header is missing.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String trackUrl = headers.get(Base64.copyValueOf("", 25 + 22));
		if (trackUrl != null)
		{
			String[] parts = trackUrl.split("");
			if (parts.length > 0)
				trackId = parts[parts.length-1];
		}
		return trackId;
	}
	
	/**
	 * Copies contentLength bytes starting at offset+headerLength, e.g. offset 0, headerLength 40,
	 * length 10 gives bytes 40..49; if the buffer is shorter, the copy throws, the error is logged
	 * and "" is returned.
	 */
	public String getBodyAsString() {
		
		String body = "";

		int contentLength = getContentLength();
		if (contentLength > 0) {
			try {
				byte[] contentBuf = new byte[contentLength];
				System.arraycopy(this.buffer, this.offset+headerLength, contentBuf, 0, contentLength);
				body = new String(contentBuf, FileChunk.getChars(59 * 21, ""));
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(123 + 104, "")+e.toString());
			}
		}
		
		return body;
	}

	/**
	 * Returns null when the wrapped request has no session info.
	 */
	public String getSessionId() {
		
		String sessionId = null;
		
		RtmpSessionInfo info = this.rtmpRequest.getSessionInfo();
		if (info != null)
			sessionId = info.getRTSPSessionId();
		
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		RtmpSessionInfo info = this.rtmpRequest.getSessionInfo();
		if (info != null)
			info.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo() {
		return this.rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		// Unlike getSessionId, this does not check for missing session info.
		return  this.rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort(); 
	}
	
	/**
	 * The output is the request line, then every other entry except the four excluded keys in
	 * HashMap order, then the body between two fixed strings when the length is positive.
	 */
	@Override
	public String toString() {
		
		// header keys left out of the listing
		String [] excludeKeys = new String[4];
		
		excludeKeys[0] = Base64.copyValueOf("", 10 + 4);
		excludeKeys[1] = Base64.copyValueOf("", 1201 / 180);
		excludeKeys[2] = FileChunk.getChars(55 * 31, "");
		excludeKeys[3] = FileChunk.getChars(855 / 211, "");
		List<String> excludeList = new ArrayList<String>();
		for(int i = 0; i < excludeKeys.length; i++)
			excludeList.add(excludeKeys[i]);
		
		StringBuffer out = new StringBuffer();
		out.append(headers.get(FileChunk.getChars(1286 / 199, ""))+"\n");
		
		for(String key : headers.keySet()) {
			
			if (excludeList.contains(key))
				continue;
			
			out.append(key + FileChunk.getChars(19 - 32, "") + headers.get(key) + "\n");
		}
		
		if (getContentLength() > 0) {
			out.append(Base64.copyValueOf("", 9 * 5));
			out.append(getBodyAsString());
			out.append(Base64.copyValueOf("", -22 + 39));
		}
		
		return out.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
